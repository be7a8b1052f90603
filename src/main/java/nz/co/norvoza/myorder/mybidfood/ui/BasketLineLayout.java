/*
 * Builds one editable basket row. The left column stacks the product abbreviation, pack size and
 * price per unit of measure. A quantity field sits at mid-screen with a delete icon to its right,
 * and a back-order or unavailable badge can fill the remaining width. Edits go back to the shop
 * through MainActivity.changeProductQtyInBasket using the line's product code and UOM. Pressing
 * Enter submits the typed quantity and the delete icon submits zero. Focus changes swap the
 * field's border and turn the product name red while the row is being edited.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.Basket;

public class BasketLineLayout extends ConstraintLayout {

    private MainActivity mainActivity;
    /**
     * The basket line shown in this row. It supplies every displayed value, and changeQuantity
     * compares against its current quantity.
     */
    private Basket.Line line;

    private TextView packSizeTxtView;
    private TextView uomTxtView;
    private TextView priceTxtView;
    private TextView subTotalTxtView;
    private TextView productNameTxtView;
    /**
     * The only input in the row. The text labels move focus here, and its key and focus listeners
     * drive quantity edits and row highlighting.
     */
    private EditText qtyEditText;
    private ImageView deleteImgView;
    /**
     * Created only when the line is on back order or unavailable, and left null otherwise.
     */
    private TextView alertTxtView;

    public BasketLineLayout(final MainActivity mainActivity, Basket.Line line) {
        super(mainActivity);
        this.line = line;
        this.mainActivity = mainActivity;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The full display width in pixels, not the parent's width. The left texts are fixed at
        // half of it and the quantity field starts 8 px past that half. On a 1080 px screen, for
        // example, the name is 540 px wide and the field starts at 548 px.
        int screenWidth = displayMetrics.widthPixels;

        ConstraintLayout.LayoutParams linesLayoutParams = generateDefaultLayoutParams();
        linesLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        linesLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(linesLayoutParams);

        int layoutId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutId = View.generateViewId();
        } else {
            layoutId = Helper.generateViewId();
        }

        this.setId(layoutId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The bottom border drawable draws the separator between consecutive rows in
            // BasketLayout.
            this.setBackground(mainActivity.getDrawable(R.drawable.bottom_border));
        } else {
            this.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.bottom_border));
        }

        productNameTxtView = new TextView(mainActivity);
        productNameTxtView.setText(line.getAbbr());
        productNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        productNameTxtView.setTypeface(null, Typeface.BOLD);
        productNameTxtView.setTextColor(Color.BLACK);

        int nameTxtViewId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            nameTxtViewId = View.generateViewId();
        } else {
            nameTxtViewId = Helper.generateViewId();
        }

        productNameTxtView.setId(nameTxtViewId);

        ConstraintLayout.LayoutParams nameTxtViewLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        productNameTxtView.setLayoutParams(nameTxtViewLp);

        addView(productNameTxtView);
        // setWidth runs after the WRAP_CONTENT params and fixes the label at half the screen, so
        // long names wrap instead of pushing into the quantity column.
        productNameTxtView.setWidth(screenWidth / 2);

        packSizeTxtView = new TextView(mainActivity);
        packSizeTxtView.setText(line.getPackSize());
        packSizeTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);

        int packSizeTxtViewId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            packSizeTxtViewId = View.generateViewId();
        } else {
            packSizeTxtViewId = Helper.generateViewId();
        }

        packSizeTxtView.setId(packSizeTxtViewId);

        ConstraintLayout.LayoutParams packSizeTxtViewLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        packSizeTxtView.setLayoutParams(packSizeTxtViewLp);

        addView(packSizeTxtView);
        packSizeTxtView.setWidth(screenWidth / 2);

        double price = line.getPrice();
        String uom = line.getUOMDescription();

        // The price uses two fixed decimals plus the unit description. For example, price 12.5
        // with uom "EA" gives "$12.50/EA".
        String priceString = "$" + new DecimalFormat("0.00").format(price) + "/" + uom;

        priceTxtView = new TextView(mainActivity);
        priceTxtView.setText(priceString);
        priceTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);

        int priceTxtViewId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            priceTxtViewId = View.generateViewId();
        } else {
            priceTxtViewId = Helper.generateViewId();
        }

        priceTxtView.setId(priceTxtViewId);

        ConstraintLayout.LayoutParams priceTxtViewLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        priceTxtView.setLayoutParams(priceTxtViewLp);

        addView(priceTxtView);

        // qtyEditText
        qtyEditText = new EditText(mainActivity);
        ConstraintLayout.LayoutParams orderQtyEditTxtLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        qtyEditText.setLayoutParams(orderQtyEditTxtLp);
        // The field is 55 dp wide, converted to pixels by Helper.
        qtyEditText.setWidth(Helper.getPixelFromDp(mainActivity, 55));
        // The decimal flag is set only when the line allows fractional quantities. Otherwise the
        // keyboard offers whole numbers.
        if (line.allowDecimalQuantity()) {
            qtyEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            qtyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // "0.##" drops trailing zeros and keeps at most two decimals, so 3.0 shows as "3" and 1.25
        // shows as "1.25".
        qtyEditText.setText(new DecimalFormat("0.##").format(line.getQuantity()));

        int orderQtyEditTxtId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            orderQtyEditTxtId = View.generateViewId();
        } else {
            orderQtyEditTxtId = Helper.generateViewId();
        }

        qtyEditText.setId(orderQtyEditTxtId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            qtyEditText.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
        } else {
            qtyEditText.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
        }
        qtyEditText.setGravity(Gravity.RIGHT);
        qtyEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        qtyEditText.setSingleLine(true);

        addView(qtyEditText);

        // delete image
        deleteImgView = new ImageView(mainActivity);
        // The icon is limited to 15 dp in each direction.
        deleteImgView.setMaxWidth(Helper.getPixelFromDp(mainActivity, 15));
        deleteImgView.setMaxHeight(Helper.getPixelFromDp(mainActivity, 15));

        int deleteImgViewId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            deleteImgViewId = View.generateViewId();
        } else {
            deleteImgViewId = Helper.generateViewId();
        }

        deleteImgView.setId(deleteImgViewId);
        deleteImgView.setImageResource(R.drawable.red_clear);
        addView(deleteImgView);

        deleteImgView.setClickable(true);
        // Tapping the icon removes the line through the same quantity path, with no confirmation.
        deleteImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLine();
            }
        });

        // The left column is a vertical chain. The name's top is tied to the row top, the name's
        // bottom to the pack size's top, the pack size's bottom to the price's top, and the
        // price's bottom to the row bottom. Each block clones the current state, so constraints
        // applied by earlier blocks are kept.
        ConstraintSet constraintSet;

        constraintSet = new ConstraintSet();
        constraintSet.clone(this);

        constraintSet.connect(productNameTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, Helper.getPixelFromDp(mainActivity, 3));
        constraintSet.connect(productNameTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 5));
        constraintSet.connect(productNameTxtView.getId(), ConstraintSet.BOTTOM, packSizeTxtView.getId(), ConstraintSet.TOP, Helper.getPixelFromDp(mainActivity, 1));
        constraintSet.applyTo(this);

        constraintSet = new ConstraintSet();
        constraintSet.clone(this);

        constraintSet.connect(packSizeTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 5));
        constraintSet.connect(packSizeTxtView.getId(), ConstraintSet.BOTTOM, priceTxtView.getId(), ConstraintSet.TOP, Helper.getPixelFromDp(mainActivity, 1));
        constraintSet.applyTo(this);

        constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(priceTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 5));
        constraintSet.connect(priceTxtView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, Helper.getPixelFromDp(mainActivity, 3));
        constraintSet.applyTo(this);

        constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        // The start margin is in pixels and equals half the screen width plus 8, so the field sits
        // just right of the fixed-width left column. Its bottom aligns with the row bottom, 3 dp
        // up.
        constraintSet.connect(qtyEditText.getId(), ConstraintSet.START, getId(), ConstraintSet.START, (screenWidth / 2) + 8);
        constraintSet.connect(qtyEditText.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, Helper.getPixelFromDp(mainActivity, 3));
        constraintSet.applyTo(this);

        constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(deleteImgView.getId(), ConstraintSet.START, qtyEditText.getId(), ConstraintSet.END, Helper.getPixelFromDp(mainActivity, 3));
        // The delete icon sits 3 dp right of the quantity field and is centred vertically on it.
        constraintSet.centerVertically(deleteImgView.getId(), qtyEditText.getId());
        constraintSet.applyTo(this);

        // Only the Enter key's ACTION_UP submits the edit. Returning false lets the EditText still
        // process the key itself.
        qtyEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    changeQuantity();
                }
                return false;
            }
        });

        // On focus the field gets the focused border and the product name turns red, and both
        // revert when focus leaves.
        qtyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setQtyEditTextBorder(hasFocus);
            }
        });

        // Tapping any of the three left-column labels moves focus to the quantity field, which
        // also triggers the focus highlight.
        productNameTxtView.setClickable(true);
        productNameTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qtyEditText.requestFocus();
            }
        });

        packSizeTxtView.setClickable(true);
        packSizeTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qtyEditText.requestFocus();
            }
        });

        priceTxtView.setClickable(true);
        priceTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qtyEditText.requestFocus();
            }
        });

        // Back order is checked first, so a line flagged both back-ordered and unavailable shows
        // only the BO badge.
        if (line.isBackOrder()) {
            alertTxtView = new TextView(mainActivity);
            Helper.setViewId(alertTxtView);
            alertTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            alertTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
            alertTxtView.setGravity(Gravity.CENTER);

            // Width 0 combined with start and end constraints makes the badge fill the space
            // between the delete icon and the row's right edge, with 5 dp margins on each side.
            ConstraintLayout.LayoutParams alertLp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            alertTxtView.setLayoutParams(alertLp);
            alertTxtView.setTypeface(null, Typeface.BOLD);

            // The back-order quantity uses the same "0.##" format; a back order of 4.0 shows as
            // "BO (4)".
            String txt = "BO (" + new DecimalFormat("0.##").format(line.getBackOrderQuantity()) + ")";
            alertTxtView.setText(txt);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alertTxtView.setBackground(mainActivity.getDrawable(R.drawable.basket_back_order_alert_bk));
            } else {
                alertTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.basket_back_order_alert_bk));
            }
            addView(alertTxtView);

            constraintSet = new ConstraintSet();
            constraintSet.clone(this);

            constraintSet.connect(alertTxtView.getId(), ConstraintSet.START, deleteImgView.getId(), ConstraintSet.END, Helper.getPixelFromDp(mainActivity, 5));
            constraintSet.connect(alertTxtView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, Helper.getPixelFromDp(mainActivity, 5));
            constraintSet.centerVertically(alertTxtView.getId(), deleteImgView.getId());
            constraintSet.applyTo(this);

        } else if (line.isUnavailable()) {
            // Unavailable lines get a red "N/A" badge in the same position and size as the
            // back-order badge.
            alertTxtView = new TextView(mainActivity);
            Helper.setViewId(alertTxtView);
            alertTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            alertTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_red));
            alertTxtView.setGravity(Gravity.CENTER);

            ConstraintLayout.LayoutParams alertLp = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            alertTxtView.setLayoutParams(alertLp);
            alertTxtView.setTypeface(null, Typeface.BOLD);

            String txt = "N/A";
            alertTxtView.setText(txt);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alertTxtView.setBackground(mainActivity.getDrawable(R.drawable.basket_not_available_alert_bk));
            } else {
                alertTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.basket_not_available_alert_bk));
            }
            addView(alertTxtView);

            constraintSet = new ConstraintSet();
            constraintSet.clone(this);

            constraintSet.connect(alertTxtView.getId(), ConstraintSet.START, deleteImgView.getId(), ConstraintSet.END, Helper.getPixelFromDp(mainActivity, 5));
            constraintSet.connect(alertTxtView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, Helper.getPixelFromDp(mainActivity, 5));
            constraintSet.centerVertically(alertTxtView.getId(), deleteImgView.getId());
            constraintSet.applyTo(this);
        }
    }

    /**
     * Reads the trimmed field text and replaces a comma with a dot, so "1,5" parses as 1.5. Empty
     * or unparsable text leaves qty at 0, which removes the line when its quantity is nonzero.
     */
    private void changeQuantity() {
        String qtyText = qtyEditText.getText().toString().trim();

        double qty = 0;
        if (qtyText.length() > 0) {
            try {
                qty = Double.parseDouble(qtyText.replace(',', '.'));
            } catch (Exception exp) {

            }
        }

        // The activity is called only when the parsed value differs exactly from the line's
        // quantity. For example, with a stored 2, typing "2" sends nothing, while typing "2.5"
        // sends 2.5.
        if (qty != line.getQuantity()) {
            mainActivity.changeProductQtyInBasket(line.getProductCode(), line.getUOM(), qty);
        }
    }

    /**
     * Deleting is a quantity change to 0 through the same activity call used for edits.
     */
    private void deleteLine() {
        mainActivity.changeProductQtyInBasket(line.getProductCode(), line.getUOM(), 0);
    }

    private void setQtyEditTextBorder(boolean hasFocus) {
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                qtyEditText.setBackground(mainActivity.getDrawable(R.drawable.focused_edittext_border));
            } else {
                qtyEditText.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
            }

            // Re-insert the text so the cursor ends up after it
            String s = qtyEditText.getText().toString();
            qtyEditText.setText("");
            qtyEditText.append(s);

            // The red name marks which row is being edited, and the else branch restores black
            // when focus leaves.
            productNameTxtView.setTextColor(Color.RED);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                qtyEditText.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            } else {
                qtyEditText.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            }

            productNameTxtView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Locks only the quantity field and delete icon. The labels stay clickable and can still
     * request focus.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        qtyEditText.setEnabled(enabled);
        deleteImgView.setEnabled(enabled);
    }
}
