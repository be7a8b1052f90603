/*
 * Renders the basket for the shop's current checkout warehouse as one vertical list. Lines are
 * sorted through DatabaseManager and bucketed by order form id. Each bucket is then emitted as a
 * bold green header followed by one BasketLineLayout per line. Groups follow the sorted order of
 * the shop's order forms, and lines whose id equals Basket.Line.UNDEFINED come last under an
 * "Undefined" header. refresh() rebuilds everything from the shop state, and setEnabled passes the
 * flag down to every line row.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.Basket;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;

public class BasketLayout extends LinearLayout {

    private MainActivity mainActivity;
    private OnlineShop shop;

    public BasketLayout(MainActivity mainActivity, OnlineShop shop) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.shop = shop;

        LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        setLayoutParams(lp);
        setOrientation(LinearLayout.VERTICAL);

        // View.generateViewId exists only from API 17 (JELLY_BEAN_MR1), so older devices fall back
        // to Helper's generator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.setId(View.generateViewId());
        } else {
            this.setId(Helper.generateViewId());
        }

        // The constructor fills the list once, and later callers use refresh() to redraw it.
        refresh();
    }

    /**
     * Removes every child first, so repeated calls replace the rows rather than append to them. It
     * then re-reads the warehouse code, basket and order forms from the shop on each call.
     */
    public void refresh() {

        removeAllViews();

        String warehouseCode = shop.getCurrentCheckoutWarehouseCode();
        Basket basket = shop.getBasket();

        // A failure while sorting is logged and swallowed, so the list still renders in whatever
        // order the basket already holds. The DatabaseManager is closed in the finally block even
        // when sorting throws.
        try {
            DatabaseManager databaseManager = new DatabaseManager(mainActivity);
            try {
                databaseManager.sortBasketLines(basket, shop.getUserInfo());
            } finally {
                databaseManager.close();
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
        }

        // Only lines belonging to the current checkout warehouse code are shown.
        ArrayList<Basket.Line> lines = basket.getLinesForWarehouseAccount(warehouseCode);
        // Keys are order form ids converted to strings. For example, lines with ids 3, 3 and 7
        // give "3" → [first, second] and "7" → [third].
        HashMap<String, ArrayList<Basket.Line>> linesInOrderForms = new HashMap<String, ArrayList<Basket.Line>>();



        for (Basket.Line line: lines) {
            int orderFormId = line.getOrderFormId();

            ArrayList<Basket.Line> linesInOrderForm = linesInOrderForms.get(String.valueOf(orderFormId));

            if (linesInOrderForm == null) {
                linesInOrderForm = new ArrayList<Basket.Line>();
                linesInOrderForms.put(String.valueOf(orderFormId), linesInOrderForm);
            }

            linesInOrderForm.add(line);
        }

        // Order forms are copied from the shop's map and ordered by OrderForm's own compareTo.
        // Forms with no lines in this basket are skipped just below, so they get no header.
        ArrayList<OrderForm> orderForms = new ArrayList<OrderForm>(shop.getOrderForms().values());
        Collections.sort(orderForms);

        for (OrderForm orderForm: orderForms) {
            ArrayList<Basket.Line> linesInOrderForm = linesInOrderForms.get(String.valueOf(orderForm.getOrderFormId()));



            if (linesInOrderForm == null || linesInOrderForm.size() == 0) {
                continue;
            }

            // Each group is sorted again by Basket.Line's natural order before its rows are added.
            Collections.sort(linesInOrderForm);

            TextView orderFormNameTxtView = new TextView(mainActivity);
            orderFormNameTxtView.setText(orderForm.getName());
            orderFormNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            orderFormNameTxtView.setTypeface(null, Typeface.BOLD);


            // Context.getColor(int) exists from API 23. The other branch uses the older Resources
            // overload for the same colour.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                orderFormNameTxtView.setTextColor(mainActivity.getColor(R.color.toolbar_green));
            } else {
                orderFormNameTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
            }

            // Padding is given in pixels: 1 left, 15 top, 0 right and 10 bottom.
            orderFormNameTxtView.setPadding(1,15,0, 10);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                orderFormNameTxtView.setId(View.generateViewId());
            } else {
                orderFormNameTxtView.setId(Helper.generateViewId());
            }

            addView(orderFormNameTxtView);



            // Rows are added as siblings right after their header, so a header and its lines stay
            // next to each other in this vertical layout.
            for (Basket.Line line: linesInOrderForm) {
                BasketLineLayout basketLineLayout = new BasketLineLayout(mainActivity, line);
                addView(basketLineLayout);
            }
        }

        // Lines having orderFormId = undefined
        String unkownOrderFormId = String.valueOf(Basket.Line.UNDEFINED);
        // The UNDEFINED bucket is handled after the loop, so it always appears after every order
        // form group and uses a fixed header text.
        ArrayList<Basket.Line> linesUnknownOrderForm = linesInOrderForms.get(unkownOrderFormId);
        if (linesUnknownOrderForm != null && linesUnknownOrderForm.size() > 0) {
            Collections.sort(linesUnknownOrderForm);

            TextView orderFormNameTxtView = new TextView(mainActivity);
            orderFormNameTxtView.setText("Undefined");
            orderFormNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            orderFormNameTxtView.setTypeface(null, Typeface.BOLD);


            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                orderFormNameTxtView.setTextColor(mainActivity.getColor(R.color.toolbar_green));
            } else {
                orderFormNameTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
            }

            orderFormNameTxtView.setPadding(1,15,0, 10);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                orderFormNameTxtView.setId(View.generateViewId());
            } else {
                orderFormNameTxtView.setId(Helper.generateViewId());
            }

            addView(orderFormNameTxtView);

            for (Basket.Line line: linesUnknownOrderForm) {
                BasketLineLayout basketLineLayout = new BasketLineLayout(mainActivity, line);
                addView(basketLineLayout);
            }
        }
    }

    /**
     * Passes the flag only to BasketLineLayout children. Header TextViews keep their own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int total = getChildCount();
        for (int i = 0; i < total; i++) {
            View v = getChildAt(i);
            if (v instanceof BasketLineLayout) {
                ((BasketLineLayout) v).setEnabled(enabled);
            }
        }
    }
}
