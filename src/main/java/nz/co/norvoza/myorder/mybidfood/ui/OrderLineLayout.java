/*
 * Builds the row for one order line as a ConstraintLayout. The product description in bold, the
 * pack size, and the unit price with its unit of measure are stacked at the left, and the quantity
 * sits at the bottom right. Every child gets a generated id and is added before any ConstraintSet
 * step, because constraints are keyed by view id. Each step clones the layout's current
 * constraints, adds connections and applies them back, so the constraints build up. The row fills
 * the parent's width, wraps its height and has a bottom-border drawable as background.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.DecimalFormat;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Order;

public class OrderLineLayout extends ConstraintLayout {

    private TextView qtyTxtView;
    private TextView productNameTxtView;
    private TextView packSizeTxtView;
    private TextView priceTxtView;
    private TextView subTotalTxtView;

    Order.Line line;
    Order order;
    OnlineShop onlineShop;
    MainActivity mainActivity;

    public OrderLineLayout(MainActivity mainActivity, Order.Line line, Order order, OnlineShop onlineShop) {
        super(mainActivity);

        this.order = order;
        this.line = line;
        this.onlineShop = onlineShop;
        this.mainActivity = mainActivity;

        // The screen width in pixels sizes the description and pack size: on a 1080-pixel-wide
        // display each is set to 540 pixels, and their text wraps within that width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = mainActivity.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;

        LayoutParams layoutParams = this.generateDefaultLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;

        this.setLayoutParams(layoutParams);

        int tmpId;

        // API 17 and above use View.generateViewId; older builds take an id from Helper.
        if(Build.VERSION.SDK_INT >= 17) {
            tmpId =  View.generateViewId();
        } else {
            tmpId = Helper.generateViewId();
        }

        this.setId(tmpId);

        // Context.getDrawable exists from API 21; older builds load the same drawable through
        // Resources.
        if (Build.VERSION.SDK_INT >= 21) {
            this.setBackground(mainActivity.getDrawable(R.drawable.bottom_border));
        } else {
            this.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.bottom_border));
        }

        productNameTxtView = new TextView(mainActivity);
        productNameTxtView.setText(line.getDescription());
        productNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        productNameTxtView.setTypeface(null, Typeface.BOLD);
        productNameTxtView.setTextColor(Color.BLACK);

        if(Build.VERSION.SDK_INT >= 17) {
            tmpId =  View.generateViewId();
        } else {
            tmpId = Helper.generateViewId();
        }

        productNameTxtView.setId(tmpId);
        productNameTxtView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        this.addView(productNameTxtView);

        productNameTxtView.setWidth(screenWidth/2);

        packSizeTxtView = new TextView(mainActivity);
        packSizeTxtView.setText(line.getPackSize());
        packSizeTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        if(Build.VERSION.SDK_INT >= 17) {
            tmpId =  View.generateViewId();
        } else {
            tmpId = Helper.generateViewId();
        }

        packSizeTxtView.setId(tmpId);
        packSizeTxtView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        this.addView(packSizeTxtView);

        packSizeTxtView.setWidth(screenWidth/2);

        double unitPrice = line.getUnitPrice();

        String uom = line.getUom();

        // Shows the unit price with two decimals between a dollar sign and the unit of measure;
        // for example, 4.5 with uom "kg" gives "$4.50/kg".
        String price = "$" + new DecimalFormat("0.00").format(unitPrice) + "/" + uom;

        priceTxtView = new TextView(mainActivity);
        priceTxtView.setText(price);
        priceTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        if(Build.VERSION.SDK_INT >= 17) {
            tmpId =  View.generateViewId();
        } else {
            tmpId = Helper.generateViewId();
        }

        priceTxtView.setId(tmpId);
        priceTxtView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        this.addView(priceTxtView);

        qtyTxtView = new TextView(mainActivity);

        // The "0.##" pattern drops trailing zeros and keeps at most two decimals: 3.0 shows as
        // "3", 2.5 as "2.5", and 1.256 as "1.26".
        String qty = new DecimalFormat("0.##").format(line.getQuantity());

        qtyTxtView.setText(qty);
        qtyTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        qtyTxtView.setTypeface(null, Typeface.BOLD);
        qtyTxtView.setTextColor(Color.BLACK);

        if(Build.VERSION.SDK_INT >= 17) {
            tmpId =  View.generateViewId();
        } else {
            tmpId = Helper.generateViewId();
        }

        qtyTxtView.setId(tmpId);
        qtyTxtView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        this.addView(qtyTxtView);

        // Gravity.END right-aligns the digits within the view, matching its anchor on the parent's
        // end edge.
        qtyTxtView.setGravity(Gravity.END);

        ConstraintSet initialSet = new ConstraintSet();

        initialSet.clone(this);

        // The description hangs from the top edge, and its bottom is tied to the pack size's top,
        // so the three left texts form a vertical stack; every margin here is passed through
        // Helper.getPixelFromDp with the activity.
        initialSet.connect(productNameTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, Helper.getPixelFromDp(mainActivity, 3));
        initialSet.connect(productNameTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 5));
        initialSet.connect(productNameTxtView.getId(), ConstraintSet.BOTTOM, packSizeTxtView.getId(), ConstraintSet.TOP, Helper.getPixelFromDp(mainActivity, 1));

        initialSet.applyTo(this);

        initialSet.clone(this);

        initialSet.connect(packSizeTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 5));
        // The pack size gets no top constraint; its place comes from its bottom tie to the price
        // and the description tied above it.
        initialSet.connect(packSizeTxtView.getId(), ConstraintSet.BOTTOM, priceTxtView.getId(), ConstraintSet.TOP, Helper.getPixelFromDp(mainActivity, 1));

        initialSet.applyTo(this);

        initialSet.clone(this);

        initialSet.connect(priceTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 5));
        // The price's bottom ties to the parent's bottom, which closes the left stack between the
        // row's top and bottom edges.
        initialSet.connect(priceTxtView.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM, Helper.getPixelFromDp(mainActivity, 3));

        initialSet.applyTo(this);

        initialSet.clone(this);

        // The quantity sits 15 in from the right edge, and its bottom uses the same 3 margin from
        // the parent's bottom as the price, so the two bottoms line up.
        initialSet.connect(qtyTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, Helper.getPixelFromDp(mainActivity, 15));
        initialSet.connect(qtyTxtView.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM, Helper.getPixelFromDp(mainActivity, 3));

        initialSet.applyTo(this);


    }

}
