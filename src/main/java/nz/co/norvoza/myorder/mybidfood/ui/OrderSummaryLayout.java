/*
 * Builds a one-line summary row for an order as a ConstraintLayout. From the left come the order
 * number, order date and delivery date, each sized as a fraction of the screen width, then a
 * one-letter status badge on a coloured circle; the warehouse short name sits at the right edge.
 * Each text view gets a generated id and is added, then constrained by cloning the layout's
 * current constraints, connecting the new view and applying the set back. That way each view can
 * anchor to the one added before it. getOrder lets callers map a row back to its order.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Order;

public class OrderSummaryLayout extends ConstraintLayout {

    MainActivity mainActivity;
    Order order;
    OnlineShop.PrevPurchase records;
    OnlineShop onlineShop;

    TextView orderNumberTxtView;
    TextView totalTxtView;
    TextView orderDateTxtView;
    TextView deliverDateTxtView;
    TextView orderStatusTxtView;
    TextView warehouseTxtView;

    /**
     * Shared by every instance; the pattern gives an abbreviated weekday and day/month in the
     * default locale, such as "Mon 05/03" in an English locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EE dd/MM");

    public Order getOrder() {
        return this.order;
    }

    public OrderSummaryLayout(MainActivity mainActivity, Order order, OnlineShop.PrevPurchase records, OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.order = order;
        this.records = records;
        this.onlineShop = onlineShop;

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(layoutParams);

        // Ids come from View.generateViewId only above API 17, otherwise from Helper; the
        // connections below use this id as their parent target.
        if (Build.VERSION.SDK_INT > 17) {
            this.setId(View.generateViewId());
        } else {
            this.setId(Helper.generateViewId());
        }

        // Context.getDrawable exists from API 21; older builds load the same drawable through
        // Resources.
        if (Build.VERSION.SDK_INT >= 21) {
            this.setBackground(mainActivity.getDrawable(R.drawable.bottom_border));
        } else {
            this.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.bottom_border));
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = mainActivity.getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;

        // One ConstraintSet is reused: each clone replaces its contents with the layout's current
        // constraints, so earlier connections carry forward before the next view is connected.
        ConstraintSet initialSet = new ConstraintSet();

        orderNumberTxtView = new TextView(mainActivity);

        if(Build.VERSION.SDK_INT > 17) {
            orderNumberTxtView.setId(View.generateViewId());
        } else {
            orderNumberTxtView.setId(Helper.generateViewId());
        }

        orderNumberTxtView.setText(this.order.getOrderNumber());
        orderNumberTxtView.setTextColor(Color.BLACK);
        orderNumberTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Padding values are raw pixels, and so are the 20 margins below, as none of them is
        // converted from dp.
        orderNumberTxtView.setPadding(10, 5 , 0, 5);
        orderNumberTxtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        this.addView(orderNumberTxtView);

        initialSet.clone(this);

        initialSet.connect(orderNumberTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, 0);
        // Tying top and bottom to the parent with equal 20-pixel margins centres the text
        // vertically and sets the gap above and below it.
        initialSet.connect(orderNumberTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
        initialSet.connect(orderNumberTxtView.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM, 20);

        initialSet.applyTo(this);

        // Column widths are fractions of the screen width in pixels, cut down by the int cast: on
        // a 1080-pixel display the order number gets 270, the order date 237 (from 237.6) and the
        // delivery date 216.
        orderNumberTxtView.setWidth((int)(screenWidth * 0.25));

        orderDateTxtView = new TextView(mainActivity);

        if(Build.VERSION.SDK_INT > 17) {
            orderDateTxtView.setId(View.generateViewId());
        } else {
            orderDateTxtView.setId(Helper.generateViewId());
        }

        // Formats what getOrderDate().getTime() returns with DATE_FORMAT, so getOrderDate must not
        // return null; the delivery date below follows the same rule.
        orderDateTxtView.setText(DATE_FORMAT.format(order.getOrderDate().getTime()));
        orderDateTxtView.setTextColor(Color.BLACK);
        orderDateTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        orderDateTxtView.setWidth((int)(screenWidth * 0.22));
        orderDateTxtView.setPadding(0, 5 , 0, 5);
        orderDateTxtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        this.addView(orderDateTxtView);

        initialSet.clone(this);

        // Each date column starts where the previous view ends, so the columns run left to right
        // without gaps.
        initialSet.connect(orderDateTxtView.getId(), ConstraintSet.START, orderNumberTxtView.getId(), ConstraintSet.END, 0);
        initialSet.connect(orderDateTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
        initialSet.connect(orderDateTxtView.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM, 20);

        initialSet.applyTo(this);

        deliverDateTxtView = new TextView(mainActivity);

        if(Build.VERSION.SDK_INT > 17) {
            deliverDateTxtView.setId(View.generateViewId());
        } else {
            deliverDateTxtView.setId(Helper.generateViewId());
        }

        deliverDateTxtView.setText(DATE_FORMAT.format(order.getDeliveryDate().getTime()));
        deliverDateTxtView.setTextColor(Color.BLACK);
        deliverDateTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        deliverDateTxtView.setPadding(0, 5 , 0, 5);
        deliverDateTxtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        this.addView(deliverDateTxtView);

        deliverDateTxtView.setWidth((int)(screenWidth * 0.20));

        initialSet.clone(this);

        initialSet.connect(deliverDateTxtView.getId(), ConstraintSet.START, orderDateTxtView.getId(), ConstraintSet.END, 0);
        initialSet.connect(deliverDateTxtView.getId(), ConstraintSet.TOP, this.getId(), ConstraintSet.TOP, 20);
        initialSet.connect(deliverDateTxtView.getId(), ConstraintSet.BOTTOM, this.getId(), ConstraintSet.BOTTOM, 20);

        initialSet.applyTo(this);

        orderStatusTxtView = new TextView(mainActivity);

        if(Build.VERSION.SDK_INT > 17) {
            orderStatusTxtView.setId(View.generateViewId());
        } else {
            orderStatusTxtView.setId(Helper.generateViewId());
        }

        orderStatusTxtView.setTextColor(Color.WHITE);
        orderStatusTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

        // getOrderStatus is dereferenced, so it must not be null. INVOICED shows "I" on green,
        // CANCELLED "X" on red, UNRECOGNISED_STATUS "?" on red, and every other status "P" on
        // blue.
        if (order.getOrderStatus().equals(Order.Status.INVOICED)) {
            orderStatusTxtView.setText("I");

            if (Build.VERSION.SDK_INT >= 21) {
                orderStatusTxtView.setBackground(mainActivity.getDrawable(R.drawable.green_circle_bk));
            } else {
                orderStatusTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.green_circle_bk));
            }
        } else if (order.getOrderStatus().equals(Order.Status.CANCELLED)) {
            orderStatusTxtView.setText("X");

            if (Build.VERSION.SDK_INT >= 21) {
                orderStatusTxtView.setBackground(mainActivity.getDrawable(R.drawable.red_circle_bk));
            } else {
                orderStatusTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.red_circle_bk));
            }
        } else if (order.getOrderStatus().equals(Order.Status.UNRECOGNISED_STATUS)) {
            orderStatusTxtView.setText("?");

            if (Build.VERSION.SDK_INT >= 21) {
                orderStatusTxtView.setBackground(mainActivity.getDrawable(R.drawable.red_circle_bk));
            } else {
                orderStatusTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.red_circle_bk));
            }
        } else {
            orderStatusTxtView.setText("P");

            if (Build.VERSION.SDK_INT >= 21) {
                orderStatusTxtView.setBackground(mainActivity.getDrawable(R.drawable.blue_circle_bk));
            } else {
                orderStatusTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.blue_circle_bk));
            }

        }

        orderStatusTxtView.setGravity(Gravity.CENTER);

        this.addView(orderStatusTxtView);

        initialSet.clone(this);

        // The badge follows the delivery date with a 1 margin, and centerVertically centres it on
        // the row's height.
        initialSet.connect(orderStatusTxtView.getId(), ConstraintSet.START, deliverDateTxtView.getId(), ConstraintSet.END, 1);
        initialSet.centerVertically(orderStatusTxtView.getId(), this.getId());

        initialSet.applyTo(this);

        warehouseTxtView = new TextView(mainActivity);

        if(Build.VERSION.SDK_INT > 17) {
            warehouseTxtView.setId(View.generateViewId());
        } else {
            warehouseTxtView.setId(Helper.generateViewId());
        }

        // The warehouse is looked up by the order's warehouse account code; the lookup and its
        // short name must be non-null, and trim strips surrounding whitespace before display.
        warehouseTxtView.setText(onlineShop.getWarehouse(order.getWarehouseAccCode()).getWarehouseShortName().trim());
        warehouseTxtView.setTextColor(Color.BLACK);
        warehouseTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        warehouseTxtView.setPadding(0, 5 , 5, 5);
        warehouseTxtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        this.addView(warehouseTxtView);

        initialSet.clone(this);

        // Anchored only at the parent's end, the warehouse name is right-aligned and centred
        // vertically like the badge.
        initialSet.connect(warehouseTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, 1);
        initialSet.centerVertically(warehouseTxtView.getId(), this.getId());

        initialSet.applyTo(this);

    }


}
