/*
 * Shows a horizontal row of OrderFormLayout tabs, one per order form in the shop, sorted by
 * OrderForm's natural ordering. Tapping a tab hands its order form to the hosting MainActivity.
 * update() and setEnabled() are passed on to the children. The tabs are built once, from the
 * constructor.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;

public class OrderFormListLayout extends LinearLayout {
    private Context context;
    private OnlineShop shop;

    public OrderFormListLayout(Context context, OnlineShop shop ) {
        super(context);

        this.context = context;
        LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);

        if (Build.VERSION.SDK_INT >= 17) {
            setId(View.generateViewId());
        }else {
            setId(Helper.generateViewId());
        }

        // shop must be assigned before setOrderFormList(), which reads the order forms from it.
        this.shop = shop;
        setOrderFormList();
    }

    private void  setOrderFormList() {
        // Clears any existing tabs first so that building the list again cannot leave duplicates.
        removeAllViews();

        // Copies the map's values into a list so they can be sorted; Collections.sort needs
        // OrderForm to be Comparable.
        ArrayList<OrderForm> orderforms = new ArrayList<>(shop.getOrderForms().values());
        Collections.sort(orderforms);
        for (OrderForm orderForm : orderforms) {
            OrderFormLayout orderFormLayout = new OrderFormLayout(context, orderForm, shop);
            orderFormLayout.setClickable(true);
            orderFormLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is attached to the tab itself, so the clicked view is that
                    // OrderFormLayout.
                    if (view != null && view instanceof  OrderFormLayout) {
                        setSelectedOrderFormLayout((OrderFormLayout)view);
                    }
                }
            });

            addView(orderFormLayout);
        }
    }

    /**
     * Only acts when the context is a MainActivity; for any other context a tap does nothing. The
     * tabs' colours change only when update() is called.
     */
    private void setSelectedOrderFormLayout(OrderFormLayout layout) {
        if(context instanceof MainActivity) {
            ((MainActivity) context).setSelectedOrderForm(layout.getOrderForm());
        }
    }

    /**
     * Asks each tab to re-read the selection and basket state. Children that are not
     * OrderFormLayout are skipped.
     */
    public void update() {
        int count = getChildCount();
        for(int index = 0; index < count; ++index) {
            View view = getChildAt(index);
            if(view != null && view instanceof OrderFormLayout) {
                OrderFormLayout layout = (OrderFormLayout)view;
                layout.update();

            }
        }
    }

    /**
     * A disabled clickable view takes touches without running its click listener, so disabling the
     * row also stops selection. Each tab in turn disables its label.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);

        int count = getChildCount();
        for(int index = 0; index < count; ++index) {
            View view = getChildAt(index);
            view.setEnabled(isEnabled);
        }
    }
}
