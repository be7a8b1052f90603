/*
 * Builds one editable card for a single product and writes each accepted edit straight to the
 * local database. The constructor stacks rows with ConstraintSet: name, pack/brand/code/price, the
 * "Display as" abbreviation, par level UOM, par UOM quantity per unit UOM, a manual-par-level
 * checkbox and a 2x7 grid of weekday par levels. Pressing Enter in a field validates it, saves it
 * through a fresh DatabaseManager opened with the user info from onlineShop, and moves focus. The
 * focus chain runs abbreviation, par UOM, quantity, then Monday to Sunday when par levels are
 * manual. After Sunday, or after the quantity when par levels are automatic, focus passes to
 * parent.focusNext(product); focus() starts the chain.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseException;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Product;

/**
 * Layout used to update individual products
 */
public class ProductSettingLayout extends ConstraintLayout
{
    /**
     * Always two decimals, so a price of 4.5 shows as "4.50".
     */
    private static final DecimalFormat PRICE_FORMAT =new DecimalFormat("0.00");
    /**
     * Up to two decimals with trailing zeros dropped: 3.0 shows as "3", 2.5 as "2.5", 1.234 as
     * "1.23". It uses the default locale's symbols, so the decimal mark may be a comma; the
     * parsers below turn commas back into dots.
     */
    private static final DecimalFormat QUANTITY_FORMAT =new DecimalFormat("0.##");
    /**
     * Indexed 0 to 6 from Monday. The day number sent to the product and database is index + 1, so
     * Monday is 1 and Sunday is 7.
     */
    private final String DAY_OF_WEEK_SHORT[] = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
    /**
     * Full day names used in the daily par level error messages, with the same indexing as
     * DAY_OF_WEEK_SHORT.
     */
    private final String DAY_OF_WEEK[] = {"Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"};
    MainActivity mainActivity;
    OnlineShop onlineShop;
    Product product;
    ScrollView scrollView;
    /**
     * List that owns this card; it receives focusNext(product) when the focus chain leaves this
     * product.
     */
    ProductSettingListLayout parent;
    private TextView productNameTxtView;
    private TextView descTxtView;
    private TextView abbrTxtView;
    private EditText abbrEditTxt;
    private EditText parLevelUomEditTxt;
    private TextView parLevelUomTxtVew;
    private EditText unitUomQtyEditTxt;
    private TextView unitUomQtyTxtView;
    private CheckBox autoParLevelCheckBox;
    private TextView parLevelTxtView;
    /**
     * Weekday headers, one per column of the grid; slot i matches dailyParLevelEditTxt[i].
     */
    private TextView[] dayOfWeekTxtViews=new TextView[7];
    /**
     * Daily par level inputs, Monday at index 0. The grid adapter hands out these same instances,
     * so listeners and text set here are what the grid shows.
     */
    private EditText[] dailyParLevelEditTxt = new EditText[7];
    private ExpandableHeightGridView gridView;

    /**
     * Builds every row, fills it from product, then sets the daily inputs enabled or greyed from
     * product.isOrderTargetAuto(). Each row block adds its view first, then clones the current
     * constraints, connects the new view to rows that already exist, and applies the set. A view
     * has to be added before the clone so the set includes it.
     */
    public ProductSettingLayout(MainActivity mainActivity, ScrollView scrollView, ProductSettingListLayout parent, Product product, OnlineShop onlineShop)
    {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;
        this.product=product;
        this.scrollView = scrollView;
        this.parent=parent;

        // Reads the screen width in pixels; the value is kept in a local.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        ConstraintLayout.LayoutParams lp =generateDefaultLayoutParams();
        lp.height=ConstraintLayout.LayoutParams.WRAP_CONTENT;
        lp.width=ConstraintLayout.LayoutParams.MATCH_PARENT;
        // Margins are raw pixels: 5 left, 10 top, 5 right and 20 bottom.
        lp.setMargins(5,10,5,20);
        setLayoutParams(lp);

        // Rows are constrained against this layout's own id, so it needs one. The SDK version
        // decides whether the platform generator or Helper supplies it.
        if(Build.VERSION.SDK_INT>17)
            setId(View.generateViewId());
        else
            setId(Helper.generateViewId());

        if(Build.VERSION.SDK_INT>=21)
            setBackground(mainActivity.getDrawable(R.drawable.white_textview_bk));
        else
            setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_textview_bk));

        //////PRODUCT NAME ROW /////////////////////////////////////////////
        //the first row in the layout will display the product description
        {
            // Product description in bold black. The abbreviation, par UOM and quantity fields
            // turn it red while they hold focus.
            productNameTxtView = new TextView(mainActivity);
            productNameTxtView.setText(product.getDescription());
            productNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            productNameTxtView.setTypeface(null, Typeface.BOLD);
            productNameTxtView.setTextColor(Color.BLACK);
            int id;
            if (Build.VERSION.SDK_INT >= 17)
                id = View.generateViewId();
            else
                id = Helper.generateViewId();
            productNameTxtView.setId(id);
            ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            productNameTxtView.setLayoutParams(lp2);
            addView(productNameTxtView);

            // Pins the name 10 from the top and start of the card; the other rows hang below it.
            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            set.connect(id, ConstraintSet.TOP, getId(), ConstraintSet.TOP, 10);
            set.connect(id, ConstraintSet.START, getId(), ConstraintSet.START, 10);
            set.applyTo(this);
        }
        //////////////////////////////////////////////////////////////////

        //////DESC ROW ///////////////////////////////////////////////////
        //the second row in the layout will display pack size, brand, product code and unit price
        {
            descTxtView = new TextView(mainActivity);
            String desc = product.getPackSize();
            // A brand counts only when it is non-null and not blank after trimming. Pack "6x1L",
            // brand "House", code "A100", price 4.5 and UOM "each" give "6x1L (House) [A100]
            // $4.50/each". With no brand the code is added with no space: "6x1L[A100] $4.50/each".
            if (product.getBrandDescription() != null && product.getBrandDescription().trim().length() > 0) {
                desc += " (" + product.getBrandDescription() + ") [" + product.getProductCode() + "]";
            } else
                desc += "[" + product.getProductCode() + "]";
            // Price and UOM text both come from the unit UOM.
            Product.UOM uom = product.getUnitUOM();
            double price = uom.getPrice();
            String uomDescription = uom.getUomDescription();

            desc += " $" + PRICE_FORMAT.format(price) + "/" + uomDescription;
            descTxtView.setText(desc);
            int id;
            if (Build.VERSION.SDK_INT >= 17)
                id = View.generateViewId();
            else
                id = Helper.generateViewId();
            descTxtView.setId(id);
            ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            descTxtView.setLayoutParams(lp2);
            addView(descTxtView);

            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            // Second row sits 5 below the product name.
            set.connect(id, ConstraintSet.TOP, productNameTxtView.getId(), ConstraintSet.BOTTOM, 5);
            set.connect(id, ConstraintSet.START, getId(), ConstraintSet.START, 10);
            set.applyTo(this);
        }
        //////////////////////////////////////////////////////////////////

        //////THIRD ROW - ABBREVIATION ///////////////////////////////////
        //abbreviate label
        {
            abbrTxtView=new TextView(mainActivity);
            abbrTxtView.setTextColor(Color.BLACK);
            abbrTxtView.setText("Display as");
            Helper.setViewId(abbrTxtView);
            abbrTxtView.setGravity(Gravity.RIGHT);
            addView(abbrTxtView);
            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            // Label is indented 20 from the start and placed 30 below the description row; the
            // abbreviation field lines up with it.
            set.connect(abbrTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 20);
            set.connect(abbrTxtView.getId(), ConstraintSet.TOP, descTxtView.getId(), ConstraintSet.BOTTOM, 30);
            set.applyTo(this);
        }

        //abbreviate editText
        {
            abbrEditTxt=new EditText(mainActivity);
            abbrEditTxt.setTextColor(Color.BLACK);
            abbrEditTxt.setText(product.getAbbr());
            abbrEditTxt.setSingleLine(true);
            // Plain text that capitalises each word as it is typed.
            abbrEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            Helper.setViewId(abbrEditTxt);
            abbrEditTxt.setGravity(Gravity.RIGHT);
            abbrEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            // Width 0 with both start and end connected lets ConstraintLayout stretch the field
            // across the space between the label and the card's right edge.
            ConstraintLayout.LayoutParams lp2=new ConstraintLayout.LayoutParams(
                    0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            abbrEditTxt.setLayoutParams(lp2);
            if(Build.VERSION.SDK_INT>=21)
                abbrEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            else
                abbrEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            addView(abbrEditTxt);

            // Focus swaps the field's border drawable and colours the product name.
            abbrEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    abbrEditTxtFocused(hasFocus);
                }
            });

            // Acts on Enter key release only. abbrValidate returns true, so the Enter is consumed
            // whether or not the text was accepted; other keys return false and pass through.
            abbrEditTxt.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_UP) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        return abbrValidate();
                    }
                    return false;
                }
            });

            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            set.connect(abbrEditTxt.getId(), ConstraintSet.START, abbrTxtView.getId(), ConstraintSet.END, 10);
            set.connect(abbrEditTxt.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 10);
            // Vertical centring on the label keeps the label and field on one line.
            set.centerVertically(abbrEditTxt.getId(), abbrTxtView.getId());
            set.applyTo(this);
        }
        //////////////////////////////////////////////////////////////////

        //////FOURTH ROW -PAR LEVEL UOM //////////////////////////////////
        //par level UOM editText
        {
            // Fixed 60dp field aligned to the right edge; its label sits to its left.
            parLevelUomEditTxt=new EditText(mainActivity);
            parLevelUomEditTxt.setLayoutParams(new ConstraintLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            parLevelUomEditTxt.setWidth(Helper.getPixelFromDp(mainActivity,60));
            parLevelUomEditTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            parLevelUomEditTxt.setText(product.getParLevelUom());
            if(Build.VERSION.SDK_INT>=17)
                parLevelUomEditTxt.setId(View.generateViewId());
            else
                parLevelUomEditTxt.setId(Helper.generateViewId());
            if(Build.VERSION.SDK_INT>=21)
                parLevelUomEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            else
                parLevelUomEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            parLevelUomEditTxt.setGravity(Gravity.RIGHT);
            parLevelUomEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            parLevelUomEditTxt.setSingleLine(true);
            addView(parLevelUomEditTxt);

            parLevelUomEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    parLevelUomEditTxtFocused(hasFocus);
                }
            });

            // On Enter release the UOM is checked and saved and focus moves to the quantity field;
            // other keys pass through.
            parLevelUomEditTxt.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_UP) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        return parUomValidate();
                    }
                    return false;
                }
            });

            ConstraintSet set=new ConstraintSet();
            set.clone(this);
            // Hangs 20 below the abbreviation field, so this row's position follows that field's
            // height.
            set.connect(parLevelUomEditTxt.getId(), ConstraintSet.TOP, abbrEditTxt.getId(), ConstraintSet.BOTTOM,20);
            set.connect(parLevelUomEditTxt.getId(),ConstraintSet.END,getId(),ConstraintSet.END,10);
            set.applyTo(this);
        }

        {
            // Right-aligned label whose end touches the par UOM field's start; it has no start
            // constraint.
            parLevelUomTxtVew=new TextView(mainActivity);
            parLevelUomTxtVew.setText("Par level UOM (Unit Of Measurement) ");
            parLevelUomTxtVew.setGravity(Gravity.RIGHT);
            if(Build.VERSION.SDK_INT>=17)
                parLevelUomTxtVew.setId(View.generateViewId());
            else
                parLevelUomTxtVew.setId(Helper.generateViewId());
            parLevelUomTxtVew.setTextColor(Color.BLACK);
            addView(parLevelUomTxtVew);
            ConstraintSet set=new ConstraintSet();
            set.clone(this);
            set.connect(parLevelUomTxtVew.getId(),ConstraintSet.END,parLevelUomEditTxt.getId(),ConstraintSet.START,5);
            set.centerVertically(parLevelUomTxtVew.getId(),parLevelUomEditTxt.getId());
            set.applyTo(this);
        }
        //////////////////////////////////////////////////////////////////

        //////FIFTH ROW - Quantity of par level uom in one unit uom //////
        {
            // Shows the stored quantity through QUANTITY_FORMAT: 12.0 appears as "12".
            unitUomQtyEditTxt=new EditText(mainActivity);
            unitUomQtyEditTxt.setLayoutParams(new ConstraintLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            unitUomQtyEditTxt.setWidth(Helper.getPixelFromDp(mainActivity,60));
            unitUomQtyEditTxt.setText(QUANTITY_FORMAT.format(product.getUnitUomQtyOfParLevelUom()));
            if(Build.VERSION.SDK_INT>=17)
                unitUomQtyEditTxt.setId(View.generateViewId());
            else
                unitUomQtyEditTxt.setId(Helper.generateViewId());
            if(Build.VERSION.SDK_INT>=21)
                unitUomQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            else
                unitUomQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            unitUomQtyEditTxt.setGravity(Gravity.RIGHT);
            unitUomQtyEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            unitUomQtyEditTxt.setSingleLine(true);
            // Numeric keypad with a decimal point. The text is still parsed and checked in
            // parUomQtyOfUnitUomValidate.
            unitUomQtyEditTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            unitUomQtyEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    unitUomQtyEditTxtFocused(hasFocus);
                }
            });
            // Enter release runs parUomQtyOfUnitUomValidate, which validates, saves and decides
            // where focus goes next.
            unitUomQtyEditTxt.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if((event.getAction()==KeyEvent.ACTION_UP)&&(keyCode==KeyEvent.KEYCODE_ENTER))
                    {
                        return parUomQtyOfUnitUomValidate();
                    }
                    return false;
                }
            });


            addView(unitUomQtyEditTxt);
            ConstraintSet set=new ConstraintSet();
            set.clone(this);
            // Same right-aligned 60dp layout as the par UOM row, 20 below it.
            set.connect(unitUomQtyEditTxt.getId(),ConstraintSet.TOP,parLevelUomEditTxt.getId(),ConstraintSet.BOTTOM,20);
            set.connect(unitUomQtyEditTxt.getId(),ConstraintSet.END,getId(),ConstraintSet.END,10);
            set.applyTo(this);
        }

        {
            unitUomQtyTxtView=new TextView(mainActivity);
            unitUomQtyTxtView.setText("Quantity of par level UOM in one unit UOM ");
            unitUomQtyTxtView.setGravity(Gravity.RIGHT);
            if(Build.VERSION.SDK_INT>=17)
                unitUomQtyTxtView.setId(View.generateViewId());
            else
                unitUomQtyTxtView.setId(Helper.generateViewId());
            unitUomQtyTxtView.setTextColor(Color.BLACK);
            addView(unitUomQtyTxtView);
            ConstraintSet set=new ConstraintSet();
            set.clone(this);
            set.connect(unitUomQtyTxtView.getId(),ConstraintSet.END,unitUomQtyEditTxt.getId(),ConstraintSet.START,5);
            set.centerVertically(unitUomQtyTxtView.getId(),unitUomQtyEditTxt.getId());
            set.applyTo(this);
        }
        //////////////////////////////////////////////////////////////////

        //////SIXTH ROW CHECKBOX ////////////////////////////////////////
        {
            // Checked means daily par levels are set by hand, the opposite of
            // product.isOrderTargetAuto().
            autoParLevelCheckBox = new CheckBox(mainActivity);
            Helper.setViewId(autoParLevelCheckBox);
            autoParLevelCheckBox.setTextColor(Color.BLACK);
            autoParLevelCheckBox.setText("Setup daily par level manually");
            // The initial state is set before the listener is attached, so building the card
            // doesn't trigger autoParLevelCheckBoxChanged or a database write.
            autoParLevelCheckBox.setChecked(!product.isOrderTargetAuto());
            addView(autoParLevelCheckBox);
            autoParLevelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    autoParLevelCheckBoxChanged(isChecked);
                }
            });
            ConstraintSet set = new ConstraintSet();
            set.clone(this);
            set.connect(autoParLevelCheckBox.getId(), ConstraintSet.TOP, unitUomQtyEditTxt.getId(), ConstraintSet.BOTTOM, 20);
            set.connect(autoParLevelCheckBox.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 10);
            set.applyTo(this);
        }
        //////////////////////////////////////////////////////////////////

        //////SEVENTH ROW PARLEVEL TEXT LABEL //////////////////////////
        {
            parLevelTxtView=new TextView(mainActivity);
            parLevelTxtView.setText("Daily par level");
            if(Build.VERSION.SDK_INT>=17)
                parLevelTxtView.setId(View.generateViewId());
            else
                parLevelTxtView.setId(Helper.generateViewId());
            parLevelTxtView.setTextColor(Color.BLACK);
            addView(parLevelTxtView);
            ConstraintSet set=new ConstraintSet();
            set.clone(this);
            // Label sits 20 below the checkbox; the grid goes 10 below it.
            set.connect(parLevelTxtView.getId(), ConstraintSet.TOP, autoParLevelCheckBox.getId(), ConstraintSet.BOTTOM,20);
            set.connect(parLevelTxtView.getId(),ConstraintSet.START,getId(),ConstraintSet.START,10);
            set.applyTo(this);
        }
        //////////////////////////////////////////////////////////////////

        //////ROW DAYS OF THE WEEK AND PAR LEVEL ///////////////////////
        {
                /*
                [Mon][Tue][Wed][Thu][Fri][Sat][Sun]
                [   ][   ][   ][   ][   ][   ][   ]
                */
            for(int i=0;i<7;i++)
            {
                // Builds all 14 grid cells up front. The adapter returns these instances by
                // position and never builds its own.
                dayOfWeekTxtViews[i]=new TextView(mainActivity);
                Helper.setViewId(dayOfWeekTxtViews[i]);
                dayOfWeekTxtViews[i].setTextColor(Color.BLACK);
                dayOfWeekTxtViews[i].setBackgroundColor(Color.WHITE);
                dayOfWeekTxtViews[i].setText(DAY_OF_WEEK_SHORT[i]);
                dayOfWeekTxtViews[i].setGravity(Gravity.CENTER_HORIZONTAL);

                dailyParLevelEditTxt[i]=new EditText(mainActivity);
                Helper.setViewId(dailyParLevelEditTxt[i]);
                dailyParLevelEditTxt[i].setTextColor(Color.BLACK);
                dailyParLevelEditTxt[i].setBackgroundColor(Color.WHITE);
                // Seeds each input from product.getOrderTarget(day) with day 1 to 7, so index 0 is
                // Monday.
                dailyParLevelEditTxt[i].setText(QUANTITY_FORMAT.format(product.getOrderTarget(i+1)));
                dailyParLevelEditTxt[i].setGravity(Gravity.RIGHT);
                dailyParLevelEditTxt[i].setSingleLine(true);
                // Small padding keeps the white cells slightly inset inside the black grid lines.
                dailyParLevelEditTxt[i].setPadding(0,2,2,5);
                dailyParLevelEditTxt[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                dailyParLevelEditTxt[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Each day gets its own listener objects holding its index, which decides the
                // colours, the error text, the database day and the next focus target.
                dailyParLevelEditTxt[i].setOnFocusChangeListener(new FocusChangedListener(i,dayOfWeekTxtViews,dailyParLevelEditTxt));
                dailyParLevelEditTxt[i].setOnKeyListener(new KeyListener(i,dayOfWeekTxtViews,dailyParLevelEditTxt));
            }

            // Black backing behind the grid. With the 2px spacing and 2px inset below, the white
            // cells appear to have black grid lines.
            ConstraintLayout bkLayout = new ConstraintLayout(mainActivity);
            bkLayout.setLayoutParams(new ConstraintLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            bkLayout.setBackgroundColor(Color.BLACK);
            Helper.setViewId(bkLayout);
            gridView = new ExpandableHeightGridView(mainActivity);
            gridView.setExpanded(true);
            Helper.setViewId(gridView);
            // Seven columns split the adapter's 14 cells into a header row and an input row.
            gridView.setNumColumns(7);
            gridView.setVerticalSpacing(2);
            gridView.setHorizontalSpacing(2);
            gridView.setScrollContainer(false);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setColumnWidth(-1);
            gridView.setLayoutParams(new ConstraintLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            // Adapter serves the prebuilt header and input views.
            gridView.setAdapter(new GridViewAdapter(mainActivity,product,dayOfWeekTxtViews,dailyParLevelEditTxt));
            bkLayout.addView(gridView);
            addView(bkLayout);
            ConstraintSet set1=new ConstraintSet();
            // The grid's constraints live inside bkLayout, so they come from cloning bkLayout, not
            // this card.
            set1.clone(bkLayout);
            set1.connect(gridView.getId(),ConstraintSet.TOP,bkLayout.getId(),ConstraintSet.TOP,2);
            set1.connect(gridView.getId(),ConstraintSet.BOTTOM,bkLayout.getId(),ConstraintSet.BOTTOM,2);
            set1.connect(gridView.getId(),ConstraintSet.START,bkLayout.getId(),ConstraintSet.START,2);
            set1.connect(gridView.getId(),ConstraintSet.END,bkLayout.getId(),ConstraintSet.END,2);
            set1.applyTo(bkLayout);

            ConstraintSet set=new ConstraintSet();
            set.clone(this);
            set.connect(bkLayout.getId(),ConstraintSet.TOP,parLevelTxtView.getId(),ConstraintSet.BOTTOM,10);
            set.connect(bkLayout.getId(),ConstraintSet.START,getId(),ConstraintSet.START,0);
            set.connect(bkLayout.getId(),ConstraintSet.END,getId(),ConstraintSet.END,0);
            // Tying the grid's bottom to the card's bottom closes the chain from the name row
            // down, so the wrap-content card takes the height of all rows.
            set.connect(bkLayout.getId(),ConstraintSet.BOTTOM,getId(),ConstraintSet.BOTTOM,10);
            set.applyTo(this);
        }
        //////////////////////////////////////////////////////////////////

        //initial enabled state of the daily par levels
        if(product.isOrderTargetAuto())
        {
            // Matches what autoParLevelCheckBoxChanged applies for each checkbox state, but
            // without touching the database.
            for(int i=0;i<7;i++)
            {
                dailyParLevelEditTxt[i].setEnabled(false);
                dailyParLevelEditTxt[i].setTextColor(Color.LTGRAY);
                dayOfWeekTxtViews[i].setTextColor(Color.LTGRAY);
            }
        }
        else
        {
            for(int i=0;i<7;i++)
            {
                dailyParLevelEditTxt[i].setEnabled(true);
                dailyParLevelEditTxt[i].setTextColor(Color.BLACK);
                dayOfWeekTxtViews[i].setTextColor(Color.BLACK);
            }
        }
    }

    public Product getProduct()
    {
        return product;
    }

    /**
     * Saves the auto flag as !isChecked, then enables or greys the seven daily inputs and headers.
     * Checking the box saves auto = false and enables the inputs; unchecking saves auto = true and
     * greys them. The UI changes run after the database call inside the same try, so any exception
     * from opening, updating or closing the DatabaseManager skips them and is only logged.
     */
    private void autoParLevelCheckBoxChanged(boolean isChecked)
    {
        try
        {
            DatabaseManager databaseManager=new DatabaseManager(this.mainActivity);
            databaseManager.updateProductAutoOrderTarget(product,!isChecked,onlineShop.getUserInfo());
            databaseManager.close();
            if(isChecked)
            {
                for(int i=0;i<7;i++)
                {
                    dailyParLevelEditTxt[i].setEnabled(true);
                    dailyParLevelEditTxt[i].setTextColor(Color.BLACK);
                    dayOfWeekTxtViews[i].setTextColor(Color.BLACK);
                }
            }
            else
            {
                for(int i=0;i<7;i++)
                {
                    dailyParLevelEditTxt[i].setEnabled(false);
                    dailyParLevelEditTxt[i].setTextColor(Color.LTGRAY);
                    dayOfWeekTxtViews[i].setTextColor(Color.LTGRAY);
                }
            }
        }
        catch(Exception exp)
        {
            Log.e("MyOrder","Exception",exp);
        }
    }

    /**
     * Highlights one weekday's header and input in red while it holds focus and puts the cursor at
     * the end of the text. On losing focus both go back to black.
     */
    private class FocusChangedListener implements OnFocusChangeListener
    {
        private int index;
        private TextView[] dayOfWeeks;
        private EditText[] dailyParLevels;

        private FocusChangedListener(int index, TextView[] dayOfWeeks, EditText[] dailyParLevels)
        {
            this.index=index;
            this.dayOfWeeks=dayOfWeeks;
            this.dailyParLevels=dailyParLevels;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if(hasFocus)
            {
                dayOfWeeks[index].setTextColor(Color.RED);
                dailyParLevels[index].setTextColor(Color.RED);
                // Cursor goes after the last character so typing appends to the existing value.
                dailyParLevels[index].setSelection(dailyParLevels[index].getText().length());
            }
            else
            {
                dayOfWeeks[index].setTextColor(Color.BLACK);
                dailyParLevels[index].setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Handles Enter on one weekday input: it validates and saves that day, then moves focus to the
     * next day or hands off to the parent list.
     */
    private class KeyListener implements OnKeyListener
    {
        private int index;
        private TextView[] dayOfWeeks;
        private EditText[] dailyParLevels;

        private KeyListener(int index, TextView[] dayOfWeeks, EditText[] dailyParLevels)
        {
            this.index=index;
            this.dayOfWeeks=dayOfWeeks;
            this.dailyParLevels=dailyParLevels;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Only Enter release is consumed. Other keys, including the Enter press, return false
            // so normal typing goes on.
            boolean result=true;
            if((event.getAction()==KeyEvent.ACTION_UP)&&(keyCode==KeyEvent.KEYCODE_ENTER))
            {
                dailyParLevelValidate();
            }
            else
                result=false;

            return result;
        }

        /**
         * Reads the outer dailyParLevelEditTxt array. The constructor passes that same array in,
         * so it matches dailyParLevels. On blank or unparsable input it sets an error and returns
         * without saving or moving focus.
         */
        private void dailyParLevelValidate()
        {
            String qtyStr=dailyParLevelEditTxt[index].getText().toString().trim();
            if(qtyStr.length()==0)
            {
                // Clears whitespace-only input so the error shows against an empty field, e.g.
                // "Please input Monday par level" when index is 0.
                dailyParLevelEditTxt[index].setText("");
                dailyParLevelEditTxt[index].setError("Please input " + DAY_OF_WEEK[index] + " par level");
                return;
            }
            else
            {
                double qty=-1;
                try
                {
                    // Commas become dots before parsing, so "2,5" saves as 2.5, which also covers
                    // values shown in a comma-decimal locale.
                    qty=Double.parseDouble(qtyStr.replace(',', '.'));
                }
                catch (Exception exp)
                {
                    Log.e("MyOrder","Exception",exp);
                    // Selecting all lets the next keystroke replace the bad text.
                    dailyParLevelEditTxt[index].selectAll();
                    dailyParLevelEditTxt[index].setError("Invalid " + DAY_OF_WEEK[index] + " par level");
                    return;
                }

                //update database
                try
                {
                    DatabaseManager databaseManager=new DatabaseManager(mainActivity);
                    // Day is index + 1: index 4 saves Friday as day 5. A database failure is only
                    // logged and focus still moves on.
                    databaseManager.updateProductDailyParLevelQty(product,index+1,qty,onlineShop.getUserInfo());
                    databaseManager.close();
                }
                catch(Exception exp)
                {
                    Log.e("MyOrder","Exception",exp);
                }

                // Indexes 0 to 5 move to the next day; Sunday (index 6) returns control to the
                // parent list for the next product.
                if(index<6)
                {
                    dailyParLevelEditTxt[index+1].requestFocus();
                }
                else
                {
                    parent.focusNext(product);
                }
            }
        }
    }
    /**
     * Serves a fixed 14 cells to the 7-column grid from the prebuilt arrays. Position 0 to 6 gives
     * the weekday header, and position p from 7 to 13 gives the input p - 7, so position 9 is
     * Wednesday's input. convertView is ignored and the same instances always come back, so text,
     * enabled state and listeners survive grid re-layouts. getItem and getItemId carry no data,
     * because nothing in this class reads them.
     */
    private class GridViewAdapter extends BaseAdapter
    {
        private MainActivity activity;
        private Product product;
        private TextView[] txtViews;
        private EditText[] editTxts;
        private GridViewAdapter(MainActivity activity,Product product,TextView[] txtViews,EditText[] editTxts)
        {
            this.txtViews=txtViews;
            this.activity=activity;
            this.product=product;
            this.editTxts=editTxts;
        }

        @Override
        public int getCount()
        {
            return 14;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            if(position<7)
                view=txtViews[position];
            else
                view=editTxts[position-7];

            return view;
        }
    }

    /**
     * Swaps in the focused border and turns the product name red while the abbreviation field has
     * focus, with the cursor at the end; on blur it restores both. Any exception is logged so a
     * drawable or view problem can't break focus handling.
     */
    private void abbrEditTxtFocused(boolean hasFocus)
    {
        try
        {
            if(hasFocus)
            {
                if(Build.VERSION.SDK_INT>=21)
                    abbrEditTxt.setBackground(mainActivity.getDrawable(R.drawable.focused_edittext_border));
                else
                    abbrEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
                productNameTxtView.setTextColor(Color.RED);
                abbrEditTxt.setSelection(abbrEditTxt.getText().length());
            }
            else
            {
                if(Build.VERSION.SDK_INT>=21)
                    abbrEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
                else
                    abbrEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
                productNameTxtView.setTextColor(Color.BLACK);
            }
        }
        catch(Exception exp)
        {
            Log.e("MyOrder","Exception",exp);
        }
    }

    /**
     * Same focus treatment as the abbreviation field, for the par UOM field, without the
     * try/catch.
     */
    private void parLevelUomEditTxtFocused(boolean hasFocus)
    {
        if(hasFocus)
        {
            if(Build.VERSION.SDK_INT>=21)
                parLevelUomEditTxt.setBackground(mainActivity.getDrawable(R.drawable.focused_edittext_border));
            else
                parLevelUomEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
            productNameTxtView.setTextColor(Color.RED);
            parLevelUomEditTxt.setSelection(parLevelUomEditTxt.getText().length());
        }
        else
        {
            if(Build.VERSION.SDK_INT>=21)
                parLevelUomEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            else
                parLevelUomEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            productNameTxtView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Same focus treatment for the quantity field.
     */
    private void unitUomQtyEditTxtFocused(boolean hasFocus)
    {
        if(hasFocus)
        {
            if(Build.VERSION.SDK_INT>=21)
                unitUomQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.focused_edittext_border));
            else
                unitUomQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
            productNameTxtView.setTextColor(Color.RED);
            unitUomQtyEditTxt.setSelection(unitUomQtyEditTxt.getText().length());
        }
        else
        {
            if(Build.VERSION.SDK_INT>=21)
                unitUomQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            else
                unitUomQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            productNameTxtView.setTextColor(Color.BLACK);
        }
    }

    /**
     * Disabling the card also disables every direct child. The daily inputs sit inside the grid
     * inside bkLayout and aren't direct children, so the second loop reaches them, because
     * enabling a container does not cascade to its children. Enabling the card turns the daily
     * inputs on even when par levels are automatic, and their colours are left as they are.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        int count=getChildCount();
        for(int i=0;i<count;i++)
            getChildAt(i).setEnabled(enabled);

        for(int i=0;i<7;i++)
            dailyParLevelEditTxt[i].setEnabled(enabled);
    }

    /**
     * Blank input gets an error. Otherwise the trimmed text is saved, and a false result from
     * updateProductAbbreviation is shown as the abbreviation being taken by another product. Only
     * a successful save moves focus to par UOM. Database exceptions are logged and focus stays
     * here. Always returns true so the Enter key is consumed.
     */
    private boolean abbrValidate()
    {
        String abbr = abbrEditTxt.getText().toString().trim();
        if (abbr.length() == 0)
        {
            // Empties whitespace-only text so the error appears against an empty field.
            abbrEditTxt.setText("");
            abbrEditTxt.setError("Please input product abbreviation");
        }
        else
        {
            try
            {
                DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                boolean result = databaseManager.updateProductAbbreviation(product, abbr, onlineShop.getUserInfo());
                databaseManager.close();
                if (!result)
                {
                    abbrEditTxt.selectAll();
                    abbrEditTxt.setError("[" + abbr + "] is used by another product");
                }
                else
                {
                    parLevelUomEditTxt.requestFocus();
                }
            }
            catch (Exception exp)
            {
                Log.e("MyOrder", "Exception ", exp);
            }
        }
        return true;
    }

    /**
     * Blank input gets an error. Otherwise focus moves on to the quantity field before the save.
     * The database is written only when the trimmed text differs, ignoring case, from
     * product.getParLevelUom(), so changing "box" to "Box" doesn't count as a change. Only
     * DatabaseException is caught here.
     */
    private boolean parUomValidate()
    {
        String uom=parLevelUomEditTxt.getText().toString().trim();
        if(uom.length()==0)
        {
            parLevelUomEditTxt.setText("");
            parLevelUomEditTxt.setError("Please input par level UOM");
        }
        else
        {
            unitUomQtyEditTxt.requestFocus();
            if(!uom.equalsIgnoreCase(this.product.getParLevelUom()))
            {
                try
                {
                    DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                    databaseManager.updateProductParUOM(product, uom, onlineShop.getUserInfo());
                    databaseManager.close();
                }
                catch (DatabaseException exp)
                {
                    Log.e("MyOrder","Exception update par uom",exp);
                }
            }
        }
        return true;
    }

    /**
     * Validates the quantity of par level UOM in one unit UOM and saves it if it changed. Blank
     * gives an inline error and non-numeric text a modal dialog, zero or negative values an inline
     * error; in all three cases focus stays. A valid value moves focus to Monday's input when par
     * levels are manual, otherwise to the parent's next product. Always returns true to consume
     * Enter.
     */
    private boolean parUomQtyOfUnitUomValidate()
    {
        String qtyStr = unitUomQtyEditTxt.getText().toString().trim();
        if (qtyStr.length() == 0)
        {
            unitUomQtyEditTxt.setText("");
            unitUomQtyEditTxt.setError("Please input quantity of par level UOM in one unit UOM");
        }
        else
        {
            double qty;
            try
            {
                // Commas become dots, so "0,5" parses as 0.5.
                qty = Double.parseDouble(qtyStr.replace(',', '.'));
            }
            catch (Exception exp)
            {
                // Parse failures get a non-cancelable dialog with one OK button that dismisses it;
                // the text stays selected for retyping.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle("Invalid Input")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        })
                        .setMessage("Invalid quantity value");
                unitUomQtyEditTxt.selectAll();
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            }

            // Values of 0 or below are rejected: "0" and "-3" both get the inline error.
            if (qty <= 0)
            {
                unitUomQtyEditTxt.selectAll();
                unitUomQtyEditTxt.setError("Invalid quantity value");
            }
            else
            {
                // Exact double comparison with the stored value: entering "12" when 12.0 is stored
                // skips the write.
                if (qty != this.product.getUnitUomQtyOfParLevelUom())
                {
                    try
                    {
                        DatabaseManager databaseManager = new DatabaseManager(mainActivity);
                        databaseManager.updateParUomQtyOfUnitUom(product, qty, onlineShop.getUserInfo());
                        databaseManager.close();
                    }
                    catch (DatabaseException exp)
                    {
                        Log.e("MyOrder", "Exception update par uom", exp);
                    }
                }

                //move on to the daily par levels when they are set manually
                if(product.isOrderTargetAuto())
                {
                    parent.focusNext(product);
                }
                else
                {
                    // Sets Monday's red highlight directly, then requests focus and puts the
                    // cursor at the end of Monday's value.
                    dayOfWeekTxtViews[0].setTextColor(Color.RED);
                    dailyParLevelEditTxt[0].requestFocus();
                    dailyParLevelEditTxt[0].setSelection(dailyParLevelEditTxt[0].getText().length());
                }
            }
        }
        return true;
    }

    /**
     * Entry point of the card's focus chain. The cursor goes to the end of the abbreviation before
     * focus is requested, so typing appends.
     */
    protected void focus()
    {
        abbrEditTxt.setSelection(abbrEditTxt.getText().length());
        abbrEditTxt.requestFocus();
    }
}
