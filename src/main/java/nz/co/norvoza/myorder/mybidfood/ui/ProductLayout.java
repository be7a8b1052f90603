/*
 * Builds one row of a product ordering list as a ConstraintLayout. The row shows a product's name,
 * order target, pack description and unit price, small oval badges for basket, previous-order and
 * back-order quantities, and an entry field for the quantity to order now. The constructor creates
 * the child views and gives each an id, then links them with a series of ConstraintSets, each
 * cloned from the layout's current state so that earlier connections are kept. Typing in the entry
 * field writes the parsed quantity into the Product, and losing focus reconciles it with the
 * basket according to the shop's basket-conflict setting. Long-pressing a row starts a drag whose
 * local state is the row itself, and the row receiving the drop hands both rows to the parent
 * ProductListLayout. update() redraws every text from the current Product, so setProduct() can
 * swap the backing product without rebuilding views.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.ClipData;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Product;

/**
 * Constraint Layout To display Product Details
 * <p>TextView productNameTxtView # Product name
 * <p>TextView  descTxtView # Pack size, brand and code
 * <p>TextView  priceTxtView # Unit Product Price
 * <p>TextView  qtyInBasketTxtView  # Quantity in basket
 * <p>TextView  qtyInPrevOrderTxtView  # Quantity already placed in previous order
 * <p>EditText  orderQtyEditTxt  # Quantity for this new order
 */

public class ProductLayout extends ConstraintLayout{
    /**
     * Always two decimal places, so a unit price of 4.5 renders as "4.50" and 12 renders as
     * "12.00".
     */
    private static final DecimalFormat PRICE_FORMAT = new DecimalFormat("0.00");
    /**
     * Up to two decimals with trailing zeros dropped: 3.0 gives "3", 2.50 gives "2.5", and 1.256
     * is rounded to "1.26".
     */
    private static final DecimalFormat QUNTITY_FORMAT = new DecimalFormat("0.##");

    //Private members
    private MainActivity mainActivity;
    /**
     * Owning list, shared by every row; drops and Enter-key focus moves are delegated to it, and
     * its own parent is looked up as the ScrollView whenever a drag starts.
     */
    private ProductListLayout parent;
    /**
     * Read during a drag for the current scroll offset and visible height; it starts as the
     * constructor argument and is replaced in longClicked() when the parent's parent is a
     * ScrollView.
     */
    private ScrollView scrollView;
    /**
     * Supplies the checkout setting that decides how a typed quantity is merged with a quantity
     * already in the basket.
     */
    private OnlineShop onlineShop;
    private TextView productNameTxtView;
    private TextView orderTargetTxtView;
    private TextView descTxtView;
    private TextView priceTxtView;
    private TextView qtyInPrevOrderTxtView; //Quantity already placed in previous order
    private TextView qtyInBasketTxtView; //Quantity already added in basket
    private EditText orderQtyEditTxt; //To be order quantity
    private TextView qtyInPrevBackOrderTxtView; // quantity placed in previous order and stored as back order
    private TextView qtyInBasketBackOrderTxtView; //quantity to order as back order
    /**
     * Every displayed value is read from this product, and the entry field writes its to-order
     * quantity back into it.
     */
    private Product product;
    /**
     * Tracked separately from the framework flag; both setSelected() and the entry field's focus
     * listener write it, and isSelected() returns it.
     */
    private boolean selected;

    /**
     * Child views, constraints and tap listeners are built inside one try block; an exception
     * there is only logged, yet the row-level long-click and drag listeners after the block are
     * still attached.
     */
    public ProductLayout(MainActivity mainActivity, ScrollView scrollView, ProductListLayout parent, Product product, OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity=mainActivity;
        this.parent=parent;
        this.scrollView = scrollView;
        this.onlineShop=onlineShop;
        selected=false;

        // Screen width in pixels is read once and used to give the name and description columns
        // half the screen each.
        DisplayMetrics displayMetrics =  new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        this.product=product;

        try {
            // The row spans the parent's width, and its height wraps its children.
            ConstraintLayout.LayoutParams clLayoutParms = generateDefaultLayoutParams();
            clLayoutParms.width= ConstraintLayout.LayoutParams.MATCH_PARENT;
            clLayoutParms.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            setLayoutParams(clLayoutParms);
            int layoutId;
            // View.generateViewId exists only from API 17, so older devices use Helper's
            // generator; the row needs its own id before the ConstraintSets below, because they
            // connect children to getId().
            if(Build.VERSION.SDK_INT >=17){
                layoutId=generateViewId();
            }else{
                layoutId= Helper.generateViewId();
            }
            setId(layoutId);
            // Context.getDrawable needs API 21; the deprecated Resources.getDrawable call covers
            // older versions, and the same branch is repeated for every background below.
            if(Build.VERSION.SDK_INT >= 21) {
                setBackground(mainActivity.getDrawable(R.drawable.bottom_border));
            }else{
                setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.bottom_border));
            }

            /*
            Product name at top-left corner
             */
            productNameTxtView = new TextView(mainActivity);
            productNameTxtView.setText(product.getAbbr());
            productNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            productNameTxtView.setTypeface(null, Typeface.BOLD);
            productNameTxtView.setTextColor(Color.BLACK);
            int productNameTxtViewId;
            if(Build.VERSION.SDK_INT >=17){
                productNameTxtViewId=View.generateViewId();
            }else{
                productNameTxtViewId= Helper.generateViewId();
            }
            productNameTxtView.setId(productNameTxtViewId);

            ConstraintLayout.LayoutParams nameParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            productNameTxtView.setLayoutParams(nameParams);
            addView(productNameTxtView);
            // The cap is a maximum width rather than a fixed width, so short names shrink and
            // leave room for the order target placed just to their right, while longer names wrap
            // onto more lines.
            productNameTxtView.setMaxWidth(screenWidth/2);
            productNameTxtView.setLongClickable(true);
            productNameTxtView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });

            /*
            Order Target
             */
            orderTargetTxtView = new TextView(mainActivity);

            ConstraintLayout.LayoutParams targetParms =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            orderTargetTxtView.setLayoutParams(targetParms);
            // Target and unit are joined with no space and bracketed: a target of 12.5 with unit
            // string "u" shows "[12.5u]", and a target of 3.0 shows "[3u]".
            double targetQty = product.getCurrentOrderTarget();
            String uom = product.getParLevelUom();
            String targetStr = "["+QUNTITY_FORMAT.format(targetQty)+uom+"]";
            orderTargetTxtView.setText(targetStr);
            orderTargetTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            orderTargetTxtView.setTypeface(null, Typeface.BOLD);
            if(Build.VERSION.SDK_INT >= 23){
                orderTargetTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green,null));
            }else{
                orderTargetTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
            }
            if(Build.VERSION.SDK_INT >=17){
                orderTargetTxtView.setId(View.generateViewId());
            }else{
                orderTargetTxtView.setId(Helper.generateViewId());;
            }
            addView(orderTargetTxtView);
            // Tapping the target shows a toast explaining how many par-level units one unit UOM
            // holds.
            orderTargetTxtView.setClickable(true);
            orderTargetTxtView.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    showParLevelUOMDesc();
                }
            });

            /*
            Pack size, brand and code placed at left and under product name
             */
            descTxtView = new TextView(mainActivity);
            String description=product.getPackSize();
            // The brand is inserted only when it is non-null and not blank. Pack "P", brand "B"
            // and code "C" give "P (B) [C]"; without a brand the result is "P[C]", with no space
            // before the bracket.
            if(product.getBrandDescription()!=null && product.getBrandDescription().trim().length()>0){
                description = description+" ("+product.getBrandDescription()+") [" +product.getProductCode()+"]";
            }else{
                description = description+"[" +product.getProductCode()+"]";
            }
            descTxtView.setText(description);
            descTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            int descTxtViewId;
            if(Build.VERSION.SDK_INT >=17){
                descTxtViewId=View.generateViewId();
            }else{
                descTxtViewId= Helper.generateViewId();
            }
            descTxtView.setId(descTxtViewId);
            ConstraintLayout.LayoutParams descParams =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            descTxtView.setLayoutParams(descParams);
            addView(descTxtView);
            // Unlike the name's maximum width, setWidth fixes the description at exactly half the
            // screen, so the price below lines up under a column of constant width.
            descTxtView.setWidth(screenWidth/2);

            /*
            Product Unit uom price
             */
            Product.UOM unitUom = product.getUnitUOM();
            // The price uses two fixed decimals followed by the UOM description: a price of 4.5
            // with description "D" shows "$4.50/D".
            double unitPrice = unitUom.getPrice();
            String uomDescription = unitUom.getUomDescription();
            String priceStr =  "$"+ PRICE_FORMAT.format(unitPrice)+"/"+uomDescription;
            priceTxtView = new TextView(mainActivity);
            priceTxtView.setText(priceStr);
            priceTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            int priceTxtViewId;
            if(Build.VERSION.SDK_INT >=17){
                priceTxtViewId=View.generateViewId();
            }else{
                priceTxtViewId= Helper.generateViewId();
            }
            priceTxtView.setId(priceTxtViewId);
            ConstraintLayout.LayoutParams priceParams =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            priceTxtView.setLayoutParams(priceParams);
            addView(priceTxtView);

            /*
            quantity already in basket
             */
            qtyInBasketTxtView = new TextView(mainActivity);
            qtyInBasketTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            // Zero shows a single space on a white oval, a blank badge; any other amount shows
            // white text on a red oval. A whole number prints through the int cast, so 3.0 gives
            // "3", while 2.5 goes through QUNTITY_FORMAT and gives "2.5".
            double qty = product.getUnitUomQtyInBasket();
            if(qty==0){
                qtyInBasketTxtView.setText(" ");
                if(Build.VERSION.SDK_INT >= 21) {
                    qtyInBasketTxtView.setBackground(mainActivity.getDrawable(R.drawable.white_oval_bk));
                }else{
                    qtyInBasketTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk));
                }
            }else{
                if(qty == (int)qty){
                    int qtyInt=(int)qty;
                    qtyInBasketTxtView.setText(String.valueOf(qtyInt));
                }else {
                    qtyInBasketTxtView.setText(QUNTITY_FORMAT.format(qty));
                }
                if(Build.VERSION.SDK_INT >= 21) {
                    qtyInBasketTxtView.setBackground(mainActivity.getDrawable(R.drawable.red_oval_bk));
                }else{
                    qtyInBasketTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.red_oval_bk));
                }
            }

            if(Build.VERSION.SDK_INT >=17){
                qtyInBasketTxtView.setId(View.generateViewId());
            }else{
                qtyInBasketTxtView.setId(Helper.generateViewId());
            }
            qtyInBasketTxtView.setTextColor(Color.WHITE);
            ConstraintLayout.LayoutParams qtyInBasketParams =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            qtyInBasketTxtView.setLayoutParams(qtyInBasketParams);
            addView(qtyInBasketTxtView);

            /*
            quantity already ordered in previous order
             */
            qtyInPrevOrderTxtView = new TextView(mainActivity);
            qtyInPrevOrderTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            // Same badge rules as the basket quantity, except that a non-zero previous-order
            // quantity sits on a green oval.
            double prevQty = product.getUnitUomQtyAlreadyOrdered();
            if(prevQty==0){
                qtyInPrevOrderTxtView.setText(" ");
                if(Build.VERSION.SDK_INT >= 21) {
                    qtyInPrevOrderTxtView.setBackground(mainActivity.getDrawable(R.drawable.white_oval_bk));
                }else{
                    qtyInPrevOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk));
                }
            }else{
                if(prevQty == (int)prevQty){
                    int qtyInt=(int)prevQty;
                    qtyInPrevOrderTxtView.setText(String.valueOf(qtyInt));
                }else {
                    qtyInPrevOrderTxtView.setText(QUNTITY_FORMAT.format(prevQty));
                }
                if(Build.VERSION.SDK_INT >= 21) {
                    qtyInPrevOrderTxtView.setBackground(mainActivity.getDrawable(R.drawable.green_oval_bk));
                }else{
                    qtyInPrevOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.green_oval_bk));
                }
            }
            if(Build.VERSION.SDK_INT >=17){
                qtyInPrevOrderTxtView.setId(View.generateViewId());
            }else{
                qtyInPrevOrderTxtView.setId(Helper.generateViewId());
            }
            qtyInPrevOrderTxtView.setTextColor(Color.WHITE);
            ConstraintLayout.LayoutParams qtyInPrevOrderParams =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            qtyInPrevOrderTxtView.setLayoutParams(qtyInPrevOrderParams);
            addView(qtyInPrevOrderTxtView);

            /*
            quantity placed in back order in previous order
             */
            qtyInPrevBackOrderTxtView = new TextView(mainActivity);
            // This badge gets its id from Helper.setViewId instead of the inline API-level branch
            // used for the other children.
            Helper.setViewId(qtyInPrevBackOrderTxtView);
            qtyInPrevBackOrderTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            double qtyInPrevBackOrder = product.getUnitUomQtyInBackOrder();
            // A zero amount is blanked as for the other badges. A non-zero amount always goes
            // through QUNTITY_FORMAT and is drawn in toolbar green on its own background rather
            // than white on an oval.
            if(qtyInPrevBackOrder==0){
                qtyInPrevBackOrderTxtView.setText(" ");
                qtyInPrevBackOrderTxtView.setTextColor(Color.WHITE);
                if(Build.VERSION.SDK_INT >= 21) {
                    qtyInPrevBackOrderTxtView.setBackground(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk,null));
                }else{
                    qtyInPrevBackOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk));
                }
            }else{
                qtyInPrevBackOrderTxtView.setText(QUNTITY_FORMAT.format(qtyInPrevBackOrder));
                qtyInPrevBackOrderTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
                if(Build.VERSION.SDK_INT >= 21) {
                    qtyInPrevBackOrderTxtView.setBackground(mainActivity.getResources().getDrawable(R.drawable.prev_order_back_order_bk,null));
                }else{
                    qtyInPrevBackOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.prev_order_back_order_bk));
                }
            }
            ConstraintLayout.LayoutParams qtyPrevBackOrderParams =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            qtyInPrevBackOrderTxtView.setLayoutParams(qtyPrevBackOrderParams);
            addView(qtyInPrevBackOrderTxtView);

            /*
            quantity for back order
             */
            qtyInBasketBackOrderTxtView = new TextView(mainActivity);
            qtyInBasketBackOrderTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            // The qty variable is reused for the back-order quantity in the basket. A non-zero
            // value is drawn in toolbar red on the basket back-order background, and whole numbers
            // print without decimals.
            qty = product.getUnitUomQtyInBasketBackOrder();
            if(qty==0){
                qtyInBasketBackOrderTxtView.setText(" ");
                qtyInBasketBackOrderTxtView.setTextColor(Color.WHITE);
                if(Build.VERSION.SDK_INT >= 21) {
                    qtyInBasketBackOrderTxtView.setBackground(mainActivity.getDrawable(R.drawable.white_oval_bk));
                }else{
                    qtyInBasketBackOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk));
                }
            }else{
                qtyInBasketBackOrderTxtView.setTextColor(getResources().getColor(R.color.toolbar_red));
                if(qty == (int)qty){
                    int qtyInt=(int)qty;
                    qtyInBasketBackOrderTxtView.setText(String.valueOf(qtyInt));
                }else{
                    qtyInBasketBackOrderTxtView.setText(QUNTITY_FORMAT.format(qty));
                }
                if(Build.VERSION.SDK_INT >= 21) {
                    qtyInBasketBackOrderTxtView.setBackground(mainActivity.getDrawable(R.drawable.basket_back_order_bk));
                }else{
                    qtyInBasketBackOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.basket_back_order_bk));
                }
            }
            if(Build.VERSION.SDK_INT >=17){
                qtyInBasketBackOrderTxtView.setId(View.generateViewId());
            }else{
                qtyInBasketBackOrderTxtView.setId(Helper.generateViewId());
            }
            ConstraintLayout.LayoutParams qtyBackOrderParams =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            qtyInBasketBackOrderTxtView.setLayoutParams(qtyBackOrderParams);
            addView(qtyInBasketBackOrderTxtView);

            /*
            To be ordered quantity entry
             */
            orderQtyEditTxt = new EditText(mainActivity);
            ConstraintLayout.LayoutParams orderQtyParms =  new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            orderQtyEditTxt.setLayoutParams(orderQtyParms);
            // Width is fixed at 55dp, converted to pixels by Helper, so the badges anchored to the
            // field's start edge stay at a constant horizontal position.
            orderQtyEditTxt.setWidth(Helper.getPixelFromDp(mainActivity,55));
            orderQtyEditTxt.setText("");
            // A decimal keypad is offered only when the unit UOM allows decimals. Parsing still
            // swaps a comma for a dot, so "1,5" from a keyboard with a comma separator is read as
            // 1.5.
            if(product.getUnitUOM().isDecimalAllowed()){
                orderQtyEditTxt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            }else{
                orderQtyEditTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            int orderQtyEditTxtId ;
            if(Build.VERSION.SDK_INT >=17){
                orderQtyEditTxtId=View.generateViewId();
            }else{
                orderQtyEditTxtId= Helper.generateViewId();
            }
            orderQtyEditTxt.setId(orderQtyEditTxtId);
            if(Build.VERSION.SDK_INT >= 21) {
                orderQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            }else{
                orderQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            }
            orderQtyEditTxt.setGravity(Gravity.RIGHT);
            orderQtyEditTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            orderQtyEditTxt.setSingleLine(true);
            addView(orderQtyEditTxt);
            // Enter is acted on only at ACTION_UP, where focusNext()'s result is returned as the
            // consumed flag; Enter key-down and every other key return false and are left to the
            // EditText.
            orderQtyEditTxt.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret=false;
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {//Enter key pressed
                        //check for soft key event and focus to next edit box
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            ret = focusNext();
                        }
                    }
                    return ret;
                }
            });
            // Each change re-runs setOrderQuantity(), including programmatic setText calls in
            // update() and updateBasketQuantity(), so clearing the field also resets the product's
            // to-order quantity to 0.
            orderQtyEditTxt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    setOrderQuantity();
                }
            });

            // Gaining focus marks the row selected and highlights it. Losing focus deselects it,
            // restores the border and runs the basket reconciliation.
            orderQtyEditTxt.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    selected = hasFocus;
                    setOrderQtyEditTxtBorder(hasFocus);
                }
            });

            /*
            Constraint Layout
             */
            ConstraintSet prodNameConstraintSet = new ConstraintSet();
        // Each ConstraintSet clones the constraints already applied before adding its own, so
        // applying it keeps the earlier ones; every child must already be added and have an id at
        // this point.
        prodNameConstraintSet.clone(this);
        /*
            Left
         */
        prodNameConstraintSet.connect(productNameTxtView.getId(),ConstraintSet.TOP ,getId(),ConstraintSet.TOP,Helper.getPixelFromDp(mainActivity,3));
        prodNameConstraintSet.connect(productNameTxtView.getId(),ConstraintSet.START ,getId(),ConstraintSet.START,Helper.getPixelFromDp(mainActivity,5));
        prodNameConstraintSet.connect(productNameTxtView.getId(),ConstraintSet.BOTTOM ,descTxtView.getId(),ConstraintSet.TOP,Helper.getPixelFromDp(mainActivity,1));
        prodNameConstraintSet.applyTo(this);

            /*
                Order Target
             */
            ConstraintSet targetConstraintSet = new ConstraintSet();
            targetConstraintSet.clone(this);
            //set up top
            targetConstraintSet.connect(orderTargetTxtView.getId(),ConstraintSet.TOP ,getId(),ConstraintSet.TOP,Helper.getPixelFromDp(mainActivity,3));
            // The target shares the name's 3dp top margin and starts 5dp after the name's end, so
            // its horizontal position follows the name's width.
            targetConstraintSet.connect(orderTargetTxtView.getId(),ConstraintSet.START ,productNameTxtView.getId(),ConstraintSet.END,Helper.getPixelFromDp(mainActivity,5));
            targetConstraintSet.applyTo(this);
            /*
            Desc to left
         */
            ConstraintSet descConstraintSet = new ConstraintSet();
            descConstraintSet.clone(this);
            descConstraintSet.connect(descTxtView.getId(),ConstraintSet.START ,getId(),ConstraintSet.START,Helper.getPixelFromDp(mainActivity,5));
        descConstraintSet.connect(descTxtView.getId(),ConstraintSet.BOTTOM ,priceTxtView.getId(),ConstraintSet.TOP,Helper.getPixelFromDp(mainActivity,1));
        descConstraintSet.applyTo(this);

            /*
            Price
         */
            ConstraintSet priceConstraintSet = new ConstraintSet();
            priceConstraintSet.clone(this);
            priceConstraintSet.connect(priceTxtView.getId(),ConstraintSet.START ,getId(),ConstraintSet.START,Helper.getPixelFromDp(mainActivity,5));
            priceConstraintSet.connect(priceTxtView.getId(),ConstraintSet.BOTTOM ,getId(),ConstraintSet.BOTTOM,Helper.getPixelFromDp(mainActivity,3));
            priceConstraintSet.applyTo(this);

            /*
            Back order qty in basket
             */
            ConstraintSet qtyBasketBackOrderConstraintSet = new ConstraintSet();
            qtyBasketBackOrderConstraintSet.clone(this);
            // The basket back-order badge sits 5dp left of the entry field on the bottom line, and
            // the basket badge is stacked 2dp above it, forming the right-hand column of badges.
            qtyBasketBackOrderConstraintSet.connect(qtyInBasketBackOrderTxtView.getId(),ConstraintSet.END,orderQtyEditTxt.getId(),ConstraintSet.START,Helper.getPixelFromDp(mainActivity,5));
            qtyBasketBackOrderConstraintSet.connect(qtyInBasketBackOrderTxtView.getId(),ConstraintSet.BOTTOM,getId(),ConstraintSet.BOTTOM,Helper.getPixelFromDp(mainActivity,3));
            qtyBasketBackOrderConstraintSet.applyTo(this);

            /*
            qty in basket for immediate order
         */
            ConstraintSet qtyBasketConstraintSet = new ConstraintSet();
            qtyBasketConstraintSet.clone(this);
            qtyBasketConstraintSet.connect(qtyInBasketTxtView.getId(),ConstraintSet.END,orderQtyEditTxt.getId(),ConstraintSet.START,Helper.getPixelFromDp(mainActivity,5));
            qtyBasketConstraintSet.connect(qtyInBasketTxtView.getId(),ConstraintSet.BOTTOM,qtyInBasketBackOrderTxtView.getId(),ConstraintSet.TOP,Helper.getPixelFromDp(mainActivity,2));
            qtyBasketConstraintSet.applyTo(this);

        /*
            Back order qty previous order
         */
            ConstraintSet qtyPrevBackOrderConstraintSet = new ConstraintSet();
            qtyPrevBackOrderConstraintSet.clone(this);
          // ConstraintSet.centerVertically(view, toView) centres the first view on the second's
          // top and bottom. That puts each previous-order badge level with its basket counterpart
          // and 5dp to its left.
          qtyPrevBackOrderConstraintSet.connect(qtyInPrevBackOrderTxtView.getId(),ConstraintSet.END,qtyInBasketBackOrderTxtView.getId(),ConstraintSet.START,Helper.getPixelFromDp(mainActivity,5));
            qtyPrevBackOrderConstraintSet.centerVertically(qtyInPrevBackOrderTxtView.getId(), qtyInBasketBackOrderTxtView.getId());
            qtyPrevBackOrderConstraintSet.applyTo(this);

            /*
            qty in previous order
         */
            ConstraintSet qtyPrevConstraintSet = new ConstraintSet();
            qtyPrevConstraintSet.clone(this);
            qtyPrevConstraintSet.connect(qtyInPrevOrderTxtView.getId(),ConstraintSet.END,qtyInBasketTxtView.getId(),ConstraintSet.START,Helper.getPixelFromDp(mainActivity,5));
            qtyPrevConstraintSet.centerVertically(qtyInPrevOrderTxtView.getId(), qtyInBasketTxtView.getId());
            qtyPrevConstraintSet.applyTo(this);


        /*
            To be order qty
         */
            ConstraintSet toOrderConstraintSet = new ConstraintSet();
            toOrderConstraintSet.clone(this);
        // The entry field is pinned 10dp from the row's end and 3dp above its bottom; every badge
        // chains back from its start edge, so moving it moves all of them.
        toOrderConstraintSet.connect(orderQtyEditTxt.getId(),ConstraintSet.END,getId(),ConstraintSet.END,Helper.getPixelFromDp(mainActivity,10));
        toOrderConstraintSet.connect(orderQtyEditTxt.getId(),ConstraintSet.BOTTOM ,getId(),ConstraintSet.BOTTOM,Helper.getPixelFromDp(mainActivity,3));
        toOrderConstraintSet.applyTo(this);

        /*
            Set up listeners for product name and description
         */
        productNameTxtView.setClickable(true);
        // Tapping the name, description or price selects the row, and setSelected(true) moves
        // focus to the entry field.
        productNameTxtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductLayout.this.setSelected(true);

            }
        });
        descTxtView.setClickable(true);
        descTxtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductLayout.this.setSelected(true);
            }
        });
        priceTxtView.setClickable(true);
        priceTxtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductLayout.this.setSelected(true);
            }
        });
        }catch (Exception exp){
            // A failure while building is logged with its message only; the row stays in place
            // with whatever children were created before the exception.
            Log.e("MyOrder", "Exception in set layout parameters:"+exp.getMessage());
        }

        /*
        Handle long click event and start drag and drop
         */
        setLongClickable(true);
        // Long press starts a drag with this row as both the shadow and the local state. Returning
        // false leaves the long-press event unconsumed.
        setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                ProductLayout.this.longClicked();
                return false;
            }
        });

        /*
        Handle drag event
         */
        setOnDragListener(new View.OnDragListener(){

            // Returning true for drags carrying a ProductLayout or StateCircleButton, including at
            // ACTION_DRAG_STARTED, keeps this row receiving that drag's later events. Any other
            // local state returns false, so the row stops receiving events for that drag.
            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean ret=true;

                // The local state is the view passed to startDrag in longClicked(), so it
                // identifies which row is being moved.
                Object objState = event.getLocalState();
                if( objState!= null &&objState instanceof ProductLayout){
                    if(event.getAction()==DragEvent.ACTION_DROP) {
                        ClipData.Item item = event.getClipData().getItemAt(0);
                        item.getText().toString();
                        // Both auto-scrolls are stopped before the reorder, so the list does not
                        // keep scrolling after the drop.
                        ProductLayout.this.stopScrollDown();
                        ProductLayout.this.stopScrollUp();
                        ProductLayout.this.dropProductLayout((ProductLayout)objState);
                    }

                    // Location events go to the row under the drag point; that row's position,
                    // taken relative to its parent and offset by the ScrollView's scrollY, decides
                    // whether auto-scroll starts or stops.
                    if(event.getAction()==DragEvent.ACTION_DRAG_LOCATION){
                        int yPosition = scrollView.getScrollY();
                        int scrollHeight = scrollView.getHeight();

                        // With scrollY 400, a row at y 450 is 450-400=50 pixels below the visible
                        // top. That is under 100, so scrollDown() is called, and moving to a row
                        // further down stops it again.
                        if(getY()-yPosition<100){
                            ProductLayout.this.scrollDown();
                        }else{
                            ProductLayout.this.stopScrollDown();
                        }

                        // With scrollY 400 and a visible height of 800, a row at y 1100 with
                        // height 90 has its bottom at 1100+90-400=790. That exceeds 800-100=700,
                        // so scrollUp() is called.
                        if(getY()+getHeight()-yPosition>scrollHeight-100){
                            ProductLayout.this.scrollUp();
                        }else{
                            ProductLayout.this.stopScrollUp();
                        }
                    }

                }else if(objState!= null &&objState instanceof StateCircleButton) {
                    // When a StateCircleButton is dropped on a row, the button is only made
                    // visible again and no reorder happens.
                    if (event.getAction() == DragEvent.ACTION_DROP) {
                        Log.e("MyOrder", "Not product layout been dropped");
                        StateCircleButton button = (StateCircleButton) objState;
                        button.setVisibility(View.VISIBLE);
                    }
                }else{
                    ret=false;
                }

                return ret;
            }
        });
    }


    /**
     * With UOM description "D", 6 unit UOMs per par-level unit and par unit "P", the toast reads
     * "One D contains 6 P".
     */
    private void showParLevelUOMDesc(){
        String txt ="One "+product.getUnitUOM().getUomDescription()+" contains "+QUNTITY_FORMAT.format(product.getUnitUomQtyOfParLevelUom())+" "+product.getParLevelUom();
        Toast toast = Toast.makeText(mainActivity, txt, Toast.LENGTH_LONG);
        View view = toast.getView();
        // The toast's default view is restyled with a green background and its
        // android.R.id.message text set to white, bold, 15dp.
        view.setBackgroundResource(R.drawable.green_button_bk);
        TextView text = (TextView) view.findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setTypeface(null, Typeface.BOLD);
        toast.show();
    }
    /**
     * Scrolling itself is done by MainActivity; the row only decides when to start and stop it in
     * each direction.
     */
    private void scrollDown(){
        mainActivity.scrollDown();
    }
    private void stopScrollDown(){
        mainActivity.stopScrollDown();
    }
    private void scrollUp(){
        mainActivity.scrollUp();
    }
    private void stopScrollUp(){
        mainActivity.stopScrollUp();
    }

    private void editProductAbbr(){
        Log.i("MyOrder","Edit abbr");
    }

    /**
     * Besides the framework flag, this records the selection and, when selecting, requests focus
     * for the entry field; the focus listener then highlights the row and sets the flag again.
     */
    public void setSelected(boolean sel){
        super.setSelected(sel);
        this.selected=sel;
        if(sel) {
            orderQtyEditTxt.requestFocus();
        }
    }

    /**
     * Returns the tracked flag, which the entry field's focus listener can change without going
     * through setSelected().
     */
    public boolean isSelected(){
        return selected;
    }
    /*
        Start drag and drop
     */
    private void longClicked(){

        // The clip is plain text labelled "id" with empty content; the receiving row identifies
        // the dragged row from the local state instead. startDragAndDrop replaces startDrag from
        // API 24.
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(this);
        ClipData data = ClipData.newPlainText("id", "");
        if(Build.VERSION.SDK_INT >=24) {
            startDragAndDrop(data,shadowBuilder,this,0);
        }else{
            startDrag(data,shadowBuilder,this,0);
        }
        //find the ScrollView holding the parent ProductListLayout
        ViewParent grand = parent.getParent();
        if(grand instanceof ScrollView){
            scrollView=(ScrollView) grand;
        }else {
            Log.i("MyOrder", "not Scroll");
        }

    }

    /**
     * Rows are compared through Product.equals. Dropping a row on its own product only logs, and
     * any other drop asks the parent to move the dragged layout relative to this one.
     */
    private void dropProductLayout(ProductLayout layout){
        if(layout.getProduct().equals(product)){
            Log.i("MyOrder","Drop self");
        }else {
            parent.dropProductLayout(layout, this);
        }
    }

    /*
        When enter key pressed at quantity to order edit text
     */
    private boolean focusNext(){
        // The parent chooses the row after this product, and its boolean result becomes the key
        // listener's consumed flag.
        return parent.focusNext(product);
    }

    /*
       Update basket quantity if necessary
     */
    private void updateBasketQuantity(){
        //check if basket has quantity
        if(product.getUnitUomQtyInBasket()>0){
            //get shop checking conflict basket operation
            CheckoutSetting.BasketConflictOperation op = onlineShop.getCheckoutSetting().getBasketConflictOperation();

            //check retain mode only and just clear up
            if(op.equals(CheckoutSetting.BasketConflictOperation.RETAIN_BASKET)){
                // Reconciliation runs only when the basket already holds this product; with an
                // empty basket the typed quantity just stays as the to-order quantity. In retain
                // mode the field is cleared, and through the text watcher that also resets the
                // to-order quantity to 0.
                orderQtyEditTxt.setText("");
            }else {
                // Blank text is left as it is in both remaining modes; only a non-empty entry is
                // parsed, with a comma accepted as the decimal point.
                String str = orderQtyEditTxt.getText().toString().trim();
                if (str.length() > 0) {
                    try {
                        double value = Double.parseDouble(str.replace(',', '.'));
                        // check for apply mode and update the basket (update product to the basket in the main activity) or clear up
                        if (op.equals(CheckoutSetting.BasketConflictOperation.APPLY_ORDER_FORM)) {
                            // In apply mode the typed value replaces the basket quantity. With 2
                            // in the basket, typing 3 sets the basket to 3, while typing 2 changes
                            // nothing and clears the field.
                            if (value != product.getUnitUomQtyInBasket()) {
                                mainActivity.changeProductQtyInBasket(product,product.getUnitUOM().getUomName(),value);
                            } else {
                                orderQtyEditTxt.setText("");
                            }
                        } else {
                            //add mode: add to the basket quantity or clear up
                            if (value > 0) {
                                // Any mode other than retain or apply adds the typed value to the
                                // basket: with 2 in the basket, typing 3 sets it to 5, and typing
                                // 0 just clears the field.
                                mainActivity.changeProductQtyInBasket(product,product.getUnitUOM().getUomName(),product.getUnitUomQtyInBasket() + value);
                            } else {
                                orderQtyEditTxt.setText("");
                            }
                        }
                    } catch (Exception exp) {
                        // An unparsable entry is logged and cleared, which resets the product's
                        // to-order quantity to 0.
                        Log.e("MyOrder", "Exception when parse order quantity" + exp.getMessage());
                        orderQtyEditTxt.setText("");
                    }
                }
            }
        }
    }

    /*
        Set display appearance when order quantity edit text gain or lost the focus
     */
    private void setOrderQtyEditTxtBorder(boolean focused){
        // Gaining focus draws the focused border and turns the name red. Losing focus restores the
        // plain border and black name, then reconciles the typed quantity with the basket.
        if(focused){
            //set border
            if(Build.VERSION.SDK_INT >= 21) {
                orderQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.focused_edittext_border));
            }else{
                orderQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.focused_edittext_border));
            }
            //change product name color
            productNameTxtView.setTextColor(Color.RED);
            orderQtyEditTxt.requestFocus();
        }else{
            //set border
            if(Build.VERSION.SDK_INT >= 21) {
                orderQtyEditTxt.setBackground(mainActivity.getDrawable(R.drawable.edittext_border));
            }else{
                orderQtyEditTxt.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.edittext_border));
            }
            //change product name color
            productNameTxtView.setTextColor(Color.BLACK);

            //check if basket conflict
            updateBasketQuantity();
        }
    }

    /*
        Update the main activity order quantity list
     */
    private void setOrderQuantity(){
        // Blank or unparsable text yields 0, so the product's to-order quantity is reset rather
        // than left at its previous value. Otherwise a comma is read as a decimal point, so "2,5"
        // becomes 2.5.
        double qty=0;
        String str = orderQtyEditTxt.getText().toString();
        if(str.trim().length()!=0) {
            try {
                qty = Double.parseDouble(str.replace(',', '.'));
            } catch (Exception exp) {

            }
        }
            // This runs after every text change, so MainActivity refreshes its bottom button state
            // on each keystroke.
            product.setUintUomQtyToOrder(qty);
            mainActivity.setBottomCircleBtnState();
    }

    public Product getProduct(){
        return product;
    }

    /**
     * All labels and badges are redrawn from the current product using the same formats and
     * backgrounds as the constructor. The basket back-order badge always goes through
     * QUNTITY_FORMAT here, which still prints 3.0 as "3".
     */
    public void update(){
        productNameTxtView.setText(product.getAbbr());
        double targetQty = product.getCurrentOrderTarget();
        String uom = product.getParLevelUom();
        String targetStr = "["+QUNTITY_FORMAT.format(targetQty)+uom+"]";
        orderTargetTxtView.setText(targetStr);

        String description=product.getPackSize();
        if(product.getBrandDescription()!=null&&product.getBrandDescription().trim().length()>0){
            description = description+" ("+product.getBrandDescription()+") ["+ product.getProductCode()+"]";
        }else{
            description = description+"["+ product.getProductCode()+"]";
        }
        descTxtView.setText(description);

        Product.UOM unitUom = product.getUnitUOM();
        double unitPrice = unitUom.getPrice();
        String uomDescription = unitUom.getUomDescription();
        String priceStr =  "$"+ PRICE_FORMAT.format(unitPrice)+"/"+uomDescription;
        priceTxtView.setText(priceStr);

        // Setting this text fires the text watcher, which parses it back into the product. Without
        // decimals 2.7 is shown as "2" and stored as 2, and with decimals 1.256 is shown as "1.26"
        // and stored as 1.26.
        double qty = product.getUnitUomQtyToOrder();
        if(qty==0){
            orderQtyEditTxt.setText("");
        }else if(product.getUnitUOM().isDecimalAllowed()){
            orderQtyEditTxt.setText(QUNTITY_FORMAT.format(qty));
        } else{
                int qtyInt=(int)qty;
                orderQtyEditTxt.setText(String.valueOf(qtyInt));
        }

        qty = product.getUnitUomQtyInBasket();
        if(qty==0){
            qtyInBasketTxtView.setText(" ");
            if(Build.VERSION.SDK_INT  >= 21) {
                qtyInBasketTxtView.setBackground(mainActivity.getDrawable(R.drawable.white_oval_bk));
            }else{
                qtyInBasketTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk));
            }
        }else{
            if(qty == (int)qty){
                int qtyInt=(int)qty;
                qtyInBasketTxtView.setText(String.valueOf(qtyInt));
            }else {
                qtyInBasketTxtView.setText(QUNTITY_FORMAT.format(qty));
            }
            if(Build.VERSION.SDK_INT  >= 21) {
                qtyInBasketTxtView.setBackground(mainActivity.getDrawable(R.drawable.red_oval_bk));
            }else{
                qtyInBasketTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.red_oval_bk));
            }
        }

        qty = product.getUnitUomQtyAlreadyOrdered();
        if(qty==0){
            qtyInPrevOrderTxtView.setText(" ");
            if(Build.VERSION.SDK_INT  >= 21) {
                qtyInPrevOrderTxtView.setBackground(mainActivity.getDrawable(R.drawable.white_oval_bk));
            }else{
                qtyInPrevOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk));
            }

        }else{
            if(qty == (int)qty){
                int qtyInt=(int)qty;
                qtyInPrevOrderTxtView.setText(String.valueOf(qtyInt));
            }else {
                qtyInPrevOrderTxtView.setText(QUNTITY_FORMAT.format(qty));
            }
            if(Build.VERSION.SDK_INT  >= 21) {
                qtyInPrevOrderTxtView.setBackground(mainActivity.getDrawable(R.drawable.green_oval_bk));
            }else{
                qtyInPrevOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.green_oval_bk));
            }
        }

        /*
            Back order in previous order handled
         */
        double qtyInPrevBackOrder = product.getUnitUomQtyInBackOrder();
        if(qtyInPrevBackOrder==0){
            qtyInPrevBackOrderTxtView.setText(" ");
            qtyInPrevBackOrderTxtView.setTextColor(Color.WHITE);
            if(Build.VERSION.SDK_INT  >= 21) {
                qtyInPrevBackOrderTxtView.setBackground(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk,null));
            }else{
                qtyInPrevBackOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk));
            }

        }else{
            qtyInPrevBackOrderTxtView.setText(QUNTITY_FORMAT.format(qtyInPrevBackOrder));
            qtyInPrevBackOrderTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
            if(Build.VERSION.SDK_INT  >= 21) {
                qtyInPrevBackOrderTxtView.setBackground(mainActivity.getResources().getDrawable(R.drawable.prev_order_back_order_bk,null));
            }else{
                qtyInPrevBackOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.prev_order_back_order_bk));
            }
        }

        qty = product.getUnitUomQtyInBasketBackOrder();
        if(qty==0){
            qtyInBasketBackOrderTxtView.setText(" ");
            qtyInBasketBackOrderTxtView.setTextColor(Color.WHITE);
            if(Build.VERSION.SDK_INT >= 21) {
                qtyInBasketBackOrderTxtView.setBackground(mainActivity.getDrawable(R.drawable.white_oval_bk));
            }else{
                qtyInBasketBackOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_oval_bk));
            }

        }else{
                qtyInBasketBackOrderTxtView.setTextColor(getResources().getColor(R.color.toolbar_red));
                qtyInBasketBackOrderTxtView.setText(QUNTITY_FORMAT.format(qty));
            if(Build.VERSION.SDK_INT  >= 21) {
                qtyInBasketBackOrderTxtView.setBackground(mainActivity.getDrawable(R.drawable.basket_back_order_bk));
            }else{
                qtyInBasketBackOrderTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.basket_back_order_bk));
            }
        }
    }

    /**
     * The listeners read the product field, so after the swap they act on the new product;
     * update() then redraws every view, and rewriting the entry field stores the new product's
     * to-order quantity back through the text watcher.
     */
    public void setProduct(Product product){
        this.product = product;
        update();
    }

    /*
        Focus to order quantity edit text
     */
    protected void focus(){
        // Requesting focus triggers the focus listener, which selects the row and highlights the
        // entry field.
        orderQtyEditTxt.requestFocus();
    }

    /**
     * Only the entry field and the basket badge follow the row's enabled state; the other children
     * keep their own.
     */
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        orderQtyEditTxt.setEnabled(enabled);
        qtyInBasketTxtView.setEnabled(enabled);
    }
}
