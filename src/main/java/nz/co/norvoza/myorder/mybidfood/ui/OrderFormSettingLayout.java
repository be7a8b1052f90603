/*
 * Builds one editable row of an order-form settings list. The row shows the form's name, an edit
 * box for its display abbreviation, and an icon that opens the products settings for that form.
 * Leaving the box or pressing Enter saves the abbreviation through updateAbbr. That method rejects
 * blanks and case-insensitive clashes with other forms, writes to the database, and only then
 * updates the in-memory form. A long press starts a drag that carries this row as local state. The
 * row under the drag asks the parent list to reorder on drop, and asks MainActivity to start or
 * stop scrolling while the drag nears the scroll view's edges.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.ClipData;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;

public class OrderFormSettingLayout extends ConstraintLayout {

    /**
     * These fields are package-private and are set once in the constructor, except orderForm,
     * which setOrderForm can replace.
     */
    OrderForm orderForm;
    OnlineShop onlineShop;
    OrderFormSettingListLayout parent;
    MainActivity mainActivity;
    private ScrollView scrollView;
    TextView nameTxtView, abbrTxtView;
    EditText abbrEditTxt;
    ImageView productsImgView;

    public OrderFormSettingLayout(MainActivity mainActivity, ScrollView scrollView, OrderFormSettingListLayout parent, OrderForm orderForm, OnlineShop onlineShop) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.orderForm = orderForm;
        this.onlineShop = onlineShop;
        this.scrollView = scrollView;
        this.parent = parent;

        // The screen width is read only to size the edit box to half the screen.
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        LayoutParams lp = generateDefaultLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.width = LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);

        // Each view gets an id before it is constrained, because ConstraintSet works by id.
        if (Build.VERSION.SDK_INT > 17) {
            setId(View.generateViewId());
        }else {
            setId(Helper.generateViewId());
        }

        if (Build.VERSION.SDK_INT >= 21) {
            setBackground(mainActivity.getDrawable(R.drawable.bottom_border));
        }else {
            setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.bottom_border));
        }

        nameTxtView = new TextView(mainActivity);
        nameTxtView.setText(orderForm.getName());
        nameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameTxtView.setTypeface(null, Typeface.BOLD);
        nameTxtView.setTextColor(Color.BLACK);

        if (Build.VERSION.SDK_INT > 17) {
            nameTxtView.setId(View.generateViewId());
        }else {
            nameTxtView.setId(Helper.generateViewId());
        }

        addView(nameTxtView);

        // These margins are raw pixels, not dp: the name sits 20px from the start and 30px from
        // the top.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 20);
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 30);
        constraintSet.applyTo(this);

        abbrTxtView = new TextView(mainActivity);
        abbrTxtView.setText("Display As");
        abbrTxtView.setGravity(Gravity.RIGHT);
        abbrTxtView.setTextColor(Color.BLACK);

        if (Build.VERSION.SDK_INT > 17) {
            abbrTxtView.setId(View.generateViewId());
        }else {
            abbrTxtView.setId(Helper.generateViewId());
        }

        addView(abbrTxtView);

        // The set is cloned again after each addView so the new child is included. "Display As"
        // sits 20px below the name and 40px above the bottom edge, which sets the row's height
        // since the row wraps its content.
        constraintSet.clone(this);
        constraintSet.connect(abbrTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 20);
        constraintSet.connect(abbrTxtView.getId(), ConstraintSet.TOP, nameTxtView.getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.connect(abbrTxtView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 40);
        constraintSet.applyTo(this);

        abbrEditTxt = new EditText(mainActivity);
        // The box is emptied and the abbreviation appended; the input capitalises words and stays
        // on one line.
        abbrEditTxt.setText("");
        abbrEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        abbrEditTxt.append(orderForm.getAbbr());
        abbrEditTxt.setTextColor(Color.BLACK);
        abbrEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        abbrEditTxt.setSingleLine(true);

        if (Build.VERSION.SDK_INT > 17) {
            abbrEditTxt.setId(View.generateViewId());
        }else {
            abbrEditTxt.setId(Helper.generateViewId());
        }

        if (Build.VERSION.SDK_INT >= 21) {
            abbrEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
        }else {
            abbrEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
        }

        abbrEditTxt.setGravity(Gravity.RIGHT);
        // Example: a 1080px-wide screen gives a 540px edit box.
        abbrEditTxt.setWidth(screenWidth/2);
        addView(abbrEditTxt);

        constraintSet.clone(this);
        // The edit box sits 10px after the label, vertically centred on it.
        constraintSet.connect(abbrEditTxt.getId(), ConstraintSet.START, abbrTxtView.getId(), ConstraintSet.END, 10);
        constraintSet.centerVertically(abbrEditTxt.getId(), abbrTxtView.getId());
        constraintSet.applyTo(this);

        // Tapping the name or the label moves focus into the edit box, which in turn runs
        // focus(true).
        nameTxtView.setClickable(true);
        nameTxtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                abbrEditTxt.requestFocus();
            }
        });

        abbrTxtView.setClickable(true);
        abbrTxtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                abbrEditTxt.requestFocus();
            }
        });

        // Gaining focus highlights the row, and losing focus saves the abbreviation.
        abbrEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View edittext, boolean isFocused) {
                focus(isFocused);
            }
        });

        abbrEditTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean ret = false;

                // Acts only on the release of Enter, and returns the inverse of updateAbbr. A
                // successful save leaves the key event unconsumed, while a failed one consumes it.
                // Every other key returns false.
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    ret = updateAbbr();
                    ret = !ret;
                }

                return ret;
            }
        });

        setLongClickable(true);
        // Returning false reports the long press as not consumed.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                longClicked();

                return false;
            }
        });

        // Only drags whose local state is an OrderFormSettingLayout, as set by longClicked, are
        // handled. The listener returns true for every event, so this row keeps receiving the rest
        // of the drag.
        setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                Object object = dragEvent.getLocalState();
                if (object != null) {
                    if (object instanceof OrderFormSettingLayout) {
                        OrderFormSettingLayout layout = (OrderFormSettingLayout) object;
                        // On drop, both edge scrolls are stopped before the parent moves the
                        // dragged row relative to this target row.
                        if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
                            stopScrollDown();
                            stopScrollUp();
                            parent.dropOrderFormSettingLayout(layout, OrderFormSettingLayout.this);
                        }
                        if (dragEvent.getAction() == DragEvent.ACTION_DRAG_LOCATION) {

                            if(OrderFormSettingLayout.this.scrollView == null) {
                                Log.e("MyOrder", "NULL scrollview");
                            }

                            // Uses a 100px band at each edge, comparing the row's y position with
                            // the scroll offset. Example: scrollY 400, height 800, row at y 450
                            // with height 120 gives 50 < 100, so scrollDown; its bottom gives 170,
                            // which is not above 700, so stopScrollUp. A row at y 1100 gives 820 >
                            // 700, so scrollUp.
                            int scrollViewY = scrollView.getScrollY();
                            int scrollViewHeight = scrollView.getHeight();

                            if (OrderFormSettingLayout.this.getY() - scrollViewY < 100) {
                                OrderFormSettingLayout.this.scrollDown();
                            }else {
                                OrderFormSettingLayout.this.stopScrollDown();
                            }

                            if (OrderFormSettingLayout.this.getY() + OrderFormSettingLayout.this.getHeight() - scrollViewY > scrollViewHeight - 100) {
                                OrderFormSettingLayout.this.scrollUp();
                            }else {
                                OrderFormSettingLayout.this.stopScrollUp();
                            }
                        }
                    }
                }
                return true;
            }
        });

        // The folder icon gets an id from Helper and is placed 5px after the edit box, vertically
        // centred on it.
        productsImgView = new ImageView(mainActivity);
        Helper.setViewId(productsImgView);
        productsImgView.setImageResource(R.drawable.folder_open_24dp);
        productsImgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        productsImgView.setBackgroundColor(Color.TRANSPARENT);
        productsImgView.setPadding(0, 0, 0, 0);
        productsImgView.setClickable(true);
        productsImgView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                productsImgViewClicked();
            }
        });
        addView(productsImgView);

        constraintSet.clone(this);
        constraintSet.connect(productsImgView.getId(), ConstraintSet.START, abbrEditTxt.getId(), ConstraintSet.END, 5);
        constraintSet.centerVertically(productsImgView.getId(), abbrEditTxt.getId());
        constraintSet.applyTo(this);
    }

    /**
     * Stores this form as the shop's current setting form, then asks MainActivity to show the
     * products settings.
     */
    private void productsImgViewClicked() {
        onlineShop.setCurrentSettingOrderForm(orderForm);
        mainActivity.showProductsSettingProducts();
    }

    private void focus(boolean isFocused){
        if (isFocused) {
            if (Build.VERSION.SDK_INT >= 21) {
                abbrEditTxt.setBackground(mainActivity.getDrawable(R.drawable.focused_edittext_border));
            }else {
                abbrEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
            }

            nameTxtView.setTextColor(Color.RED);
            // Puts the cursor at the end of the text when the box gains focus.
            abbrEditTxt.setSelection(abbrEditTxt.getText().length());
        }else {
            if (Build.VERSION.SDK_INT >= 21) {
                abbrEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            }else {
                abbrEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            }

            nameTxtView.setTextColor(Color.BLACK);
            // Saves when focus leaves the box. The result is not used here, because any failure is
            // already shown as an error on the box.
            updateAbbr();
        }
    }

    /**
     * Returns true when nothing needed saving or the save succeeded. It returns false, with an
     * error on the box, for a blank entry, a clash, a database refusal or an exception. The change
     * test ignores case, so changing only the case is never saved. Example: stored "Dry" and typed
     * " dry " trim to "dry", which matches and returns true without a save.
     */
    private boolean updateAbbr(){
        boolean ret = true;

        String abbr = abbrEditTxt.getText().toString().trim();
        if(abbr.length() == 0) {
            // A blank or whitespace-only entry clears the box.
            abbrEditTxt.setText("");
            abbrEditTxt.setError("Please input the display name");
            ret = false;
        }else if(!abbr.toLowerCase().equals(orderForm.getAbbr().toLowerCase())){
            //Check to determine if it is a repeat name
            ArrayList<OrderForm> orderForms = onlineShop.getOrderFormsList();
            // Compares against every other form ignoring case, skipping this form via equals. On a
            // clash it selects all the text so the user can retype it.
            for (OrderForm aOrderForm : orderForms) {
                if(!aOrderForm.equals(orderForm)) {
                    if (abbr.equalsIgnoreCase(aOrderForm.getAbbr())) {
                        abbrEditTxt.setError("Is used by another Order Form");
                        abbrEditTxt.setSelection(0, abbrEditTxt.getText().length());
                        ret = false;
                        break;
                    }
                }
            }

            if(ret) {
                try {
                    // The database is written only after the in-memory checks pass. The form's
                    // abbreviation changes only when the database reports success, and a false
                    // result is shown as a clash.
                    DatabaseManager dbManager = new DatabaseManager(mainActivity);
                    ret = dbManager.updateOrderFormAbbr(orderForm, abbr, onlineShop.getUserInfo());
                    dbManager.close();

                    if (ret) {
                        orderForm.setAbbr(abbr);
                    }else {
                        ret = false;
                        abbrEditTxt.setError("Is used by another Order Form");
                        abbrEditTxt.setSelection(0, abbrEditTxt.getText().length());
                    }
                }catch(Exception exp){
                    ret = false;
                    Log.e("MyOrder", "Exception when update OrderForm Abbr", exp);
                    abbrEditTxt.setError("Failed to update the display name");
                }
            }
        }

        return ret;
    }

    /**
     * The scroll helpers only forward to MainActivity, which performs the actual scrolling.
     */
    private void scrollDown() {
        mainActivity.scrollDown();
    }

    private void stopScrollDown() {
        mainActivity.stopScrollDown();
    }

    private void scrollUp() {
        mainActivity.scrollUp();
    }

    private void stopScrollUp() {
        mainActivity.stopScrollUp();
    }

    /**
     * Starts a drag with this row as its shadow, an empty plain-text clip, and this row as local
     * state, which onDrag reads back. startDragAndDrop exists from API 24, and startDrag is used
     * before that.
     */
    private void longClicked() {
        DragShadowBuilder builder = new DragShadowBuilder(this);
        ClipData data = ClipData.newPlainText("id", "");

        if (Build.VERSION.SDK_INT >= 24) {
            startDragAndDrop(data, builder, this, 0);
        }else {
            startDrag(data, builder, this, 0);
        }
    }

    /**
     * Rebinds the row to another form and refreshes the name and the edit box text; nothing is
     * written to the database.
     */
    public void setOrderForm(OrderForm orderForm) {
        this.orderForm = orderForm;
        nameTxtView.setText(orderForm.getName());
        abbrEditTxt.setText(orderForm.getAbbr());
    }

    public OrderForm getOrderForm() { return  this.orderForm;}

    /**
     * isSelected reports whether the edit box has focus. setSelected ignores its argument and
     * always requests focus on the box.
     */
    @Override
    public boolean isSelected() {
        return abbrEditTxt.isFocused();
    }

    @Override
    public void setSelected(boolean isSelected) {
        abbrEditTxt.requestFocus();
    }
}
