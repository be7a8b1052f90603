/*
 * Builds one tab-like view that shows an order form's abbreviation. Its colours are set by
 * update() from two facts: whether the shop's current order form is this one, and whether any
 * basket line belongs to this form. The constructor builds the layout and label and then calls
 * update() once. Callers call update() again whenever the selection or the basket changes.
 * Equality is delegated to the wrapped order form, so two layouts for the same form compare equal.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseException;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.Basket;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;

public class OrderFormLayout extends ConstraintLayout {
    private Context context;
    private OrderForm orderForm;
    private OnlineShop shop;
    private TextView nameTxtView;

    public OrderForm getOrderForm() {
        return orderForm;
    }

    public OrderFormLayout(Context context, OrderForm orderForm, OnlineShop shop) {
        super(context);
        this.context = context;
        this.orderForm = orderForm;
        this.shop = shop;

        // Width wraps content so each tab is only as wide as its label, while height fills the row
        // it sits in.
        LayoutParams lp = generateDefaultLayoutParams();
        lp.height = LayoutParams.MATCH_PARENT;
        lp.width = LayoutParams.WRAP_CONTENT;
        setLayoutParams(lp);

        // View.generateViewId exists only from API 17, so older platforms take an id from Helper
        // instead. The id must be set before the ConstraintSet calls below, because constraints
        // link views by id.
        if (Build.VERSION.SDK_INT >= 17) {
            setId(View.generateViewId());
        }else {
            setId(Helper.generateViewId());
        }

        nameTxtView = new TextView(context);
        nameTxtView.setText(orderForm.getAbbr());
        nameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        nameTxtView.setTypeface(null, Typeface.BOLD);

        if (Build.VERSION.SDK_INT >= 17) {
            nameTxtView.setId(View.generateViewId());
        }else {
            nameTxtView.setId(Helper.generateViewId());
        }

        // The label has to be a child before clone(this), since clone copies constraints only for
        // the views already added.
        addView(nameTxtView);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        // Margins of 1dp at the start and 3dp at the end are converted to pixels, and the label is
        // centred vertically in the tab.
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, Helper.getPixelFromDp(context, 1));
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, Helper.getPixelFromDp(context, 3));
        constraintSet.centerVertically(nameTxtView.getId(), getId());
        constraintSet.applyTo(this);

        setBackgroundColor(context.getResources().getColor(R.color.toolbar_green));
        // update() runs last so the first colours already match the shop's selection and basket.
        update();
    }

    /**
     * Reads the selection and basket state from the shop on every call, so it always reflects the
     * latest current form and basket lines rather than any cached value.
     */
    public void update() {
        nameTxtView.setText(orderForm.getAbbr());

        boolean isSelected = false;
        boolean isInBasket = false;
        OrderForm selectedOrderForm = shop.getCurrentOrderForm();
        if(orderForm.equals(selectedOrderForm))
            isSelected = true;

        // Any exception while reading the basket is logged and swallowed. isInBasket then keeps
        // whatever value it had reached, which is false unless a match was already found.
        try {
            Basket basket = shop.getBasket();

            DatabaseManager dbManager = null;
            // The basket lines are sorted through the database before the scan. A
            // DatabaseException is only logged and the scan still runs in the current order. The
            // manager is closed in finally whenever its constructor succeeded.
            try {
                dbManager = new DatabaseManager(context);
                dbManager.sortBasketLines(basket, shop.getUserInfo());
            }catch (DatabaseException dbExp) {
                Log.e("MyOrder", "Database exception " + dbExp.getErrorMessage());
            }finally {
                if (dbManager != null)
                    dbManager.close();
            }

            ArrayList<Basket.Line> basketLines = basket.getAllLines();
            // Stops at the first line whose order form id matches this form. An empty basket
            // leaves isInBasket false.
            for(Basket.Line line : basketLines) {
                if(line.getOrderFormId() == orderForm.getOrderFormId()){
                    isInBasket = true;
                    break;
                }
            }
        }catch (Exception exp) {
            Log.e("MyOrder", "Exception when update orderFormLayout: " + exp.getMessage());
        }

        // The background shows selection only: white for the current form, green for every other
        // form.
        if(isSelected){
            if (Build.VERSION.SDK_INT >= 21) {
                nameTxtView.setBackground(context.getDrawable(R.drawable.white_textview_bk));
            }else {
                nameTxtView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_textview_bk));
            }

        }else {
            if (Build.VERSION.SDK_INT >= 21) {
                nameTxtView.setBackground(context.getDrawable(R.drawable.green_textview_bk));
            }else {
                nameTxtView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_textview_bk));
            }
        }

        // Text colour gives the basket precedence. A form with basket lines is red whether or not
        // it is selected. Otherwise the selected form gets green text on its white background, and
        // the rest get white text on green. Example: selected and in basket gives white background
        // and red text.
        if(isInBasket) {
            nameTxtView.setTextColor(Color.RED);
        }else if(isSelected) {
            // Context.getColor(int) exists only from API 23, so older platforms go through
            // Resources.
            if (Build.VERSION.SDK_INT >= 23) {
                nameTxtView.setTextColor(context.getColor(R.color.toolbar_green));
            }else {
                nameTxtView.setTextColor(context.getResources().getColor(R.color.toolbar_green));
            }

        }else {
            nameTxtView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Two layouts are equal when their order forms are equal. Null or any object that is not an
     * OrderFormLayout gives false.
     */
    @Override
    public boolean equals(Object orderFormLayout) {
        boolean equal = false;

        if(orderFormLayout != null && orderFormLayout instanceof OrderFormLayout) {
            OrderFormLayout layout = (OrderFormLayout)orderFormLayout;
            equal = this.orderForm.equals(layout.orderForm);
        }

        return equal;
    }

    /**
     * Passes the enabled state down to the label so the text reflects it as well.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        nameTxtView.setEnabled(isEnabled);
    }
}
