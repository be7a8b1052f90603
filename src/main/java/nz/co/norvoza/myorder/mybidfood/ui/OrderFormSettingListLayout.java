/*
 * Builds a vertical list holding one OrderFormSettingLayout row for each of the shop's order
 * forms, in sorted order, and handles dropping one row onto another. Each row is given this list,
 * so a row can call dropOrderFormSettingLayout. A drop never moves the child views. Instead it
 * re-binds order forms to rows and rewrites their index values, so the dragged form lands on the
 * drop row and the forms between shift one place. The changed indexes, keyed by order form id, are
 * then written through DatabaseManager with the shop's user info.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;

public class OrderFormSettingListLayout extends LinearLayout {

    /**
     * Kept so the drop handler can open a DatabaseManager on the activity.
     */
    MainActivity mainActivity;
    OnlineShop onlineShop;

    public OrderFormSettingListLayout(final MainActivity mainActivity,
                                      final ScrollView scrollView,
                                      final OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;

        // View.generateViewId is used here only above API 17; other builds take an id from Helper.
        if (Build.VERSION.SDK_INT > 17) {
            this.setId(View.generateViewId());
        } else {
            this.setId(Helper.generateViewId());
        }

        LinearLayout.LayoutParams lp = this.generateDefaultLayoutParams();
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(lp);

        this.setOrientation(LinearLayout.VERTICAL);

        ArrayList<OrderForm> orderForms = onlineShop.getOrderFormsList();

        // Sorts the list returned by getOrderFormsList in place with OrderForm's compareTo, which
        // fixes the first row order.
        Collections.sort(orderForms);

        for (OrderForm orderForm : orderForms) {
            OrderFormSettingLayout formSettingLayout = new OrderFormSettingLayout(mainActivity, scrollView, this, orderForm, onlineShop);

            this.addView(formSettingLayout);
        }
    }

    public void dropOrderFormSettingLayout(OrderFormSettingLayout dragLayout, OrderFormSettingLayout dropAtLayout) {
        // Dropping a row onto a row bound to the same order form id does nothing, not even a
        // database write.
        if (dragLayout.getOrderForm().getOrderFormId() != dropAtLayout.getOrderForm().getOrderFormId()) {
            int orderFormId = 0;

            int count = this.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = this.getChildAt(i);

                if (view != null && view instanceof OrderFormSettingLayout) {
                    OrderFormSettingLayout layout = (OrderFormSettingLayout) view;

                    if (layout.isSelected()) {
                        orderFormId = layout.getOrderForm().getOrderFormId();

                        break;
                    }
                }
            }

            HashMap<Integer, Integer> indexes = new HashMap<Integer, Integer>();

            // lowerIndex is the dragged row's position and upperIndex the drop row's; lowerIndex
            // is the larger one when dragging upward.
            int lowerIndex = this.indexOfChild(dragLayout);
            int upperIndex = this.indexOfChild(dropAtLayout);

            // Holds the index the next shifted form takes; it starts as the dragged form's own
            // index and is handed on form by form.
            int currentIndex = dragLayout.getOrderForm().getIndex();

            OrderForm dropOrderForm = dropAtLayout.getOrderForm();
            OrderForm dragOrderForm = dragLayout.getOrderForm();

            dropAtLayout.setOrderForm(dragOrderForm);

            dragOrderForm.setIndex(dropOrderForm.getIndex());

            indexes.put(Integer.valueOf(dragOrderForm.getOrderFormId()), Integer.valueOf(dragOrderForm.getIndex()));

            // Dragging down: the forms between shift up one row. Example: rows A,B,C,D with
            // indexes 10,20,30,40, drag A onto D gives B 10, C 20, D 30, A 40, shown as B,C,D,A.
            if (lowerIndex < upperIndex) {
                // Each pass moves the form in row i+1 into row i, gives it currentIndex and hands
                // on its old index; the casts rely on every child being an OrderFormSettingLayout,
                // as the constructor adds.
                for (int i = lowerIndex; i < upperIndex - 1; i++) {
                    OrderFormSettingLayout lowerViewLayout = (OrderFormSettingLayout)this.getChildAt(i);
                    OrderFormSettingLayout upperViewLayout = (OrderFormSettingLayout)this.getChildAt(i + 1);

                    OrderForm orderForm = upperViewLayout.getOrderForm();

                    int nIndex = orderForm.getIndex();

                    orderForm.setIndex(currentIndex);

                    indexes.put(Integer.valueOf(orderForm.getOrderFormId()), Integer.valueOf(orderForm.getIndex()));

                    currentIndex = nIndex;

                    lowerViewLayout.setOrderForm(upperViewLayout.getOrderForm());
                }

                // The row just above the drop row receives the drop form with the last index
                // handed on; for adjacent rows the loop is skipped and the two forms swap indexes.
                OrderFormSettingLayout tmpOrderFormSettingLayout = (OrderFormSettingLayout)this.getChildAt(upperIndex - 1);

                dropOrderForm.setIndex(currentIndex);

                indexes.put(Integer.valueOf(dropOrderForm.getOrderFormId()), Integer.valueOf(dropOrderForm.getIndex()));

                tmpOrderFormSettingLayout.setOrderForm(dropOrderForm);
            } else {
                // Dragging up is the mirror case: in the same example, dragging D onto A gives D
                // 10, A 20, B 30, C 40, each form between moving down one row.
                for (int i = lowerIndex; i > upperIndex + 1; i--) {
                    OrderFormSettingLayout upperViewLayout = (OrderFormSettingLayout)this.getChildAt(i);
                    OrderFormSettingLayout lowerViewLayout = (OrderFormSettingLayout)this.getChildAt(i - 1);

                    OrderForm orderForm = lowerViewLayout.getOrderForm();

                    int nIndex = orderForm.getIndex();

                    orderForm.setIndex(currentIndex);

                    currentIndex = nIndex;

                    indexes.put(Integer.valueOf(orderForm.getOrderFormId()), Integer.valueOf(orderForm.getIndex()));

                    upperViewLayout.setOrderForm(orderForm);
                }

                OrderFormSettingLayout tmpOrderFormSettingLayout = (OrderFormSettingLayout)this.getChildAt(upperIndex + 1);

                dropOrderForm.setIndex(currentIndex);

                indexes.put(Integer.valueOf(dropOrderForm.getOrderFormId()), Integer.valueOf(dropOrderForm.getIndex()));

                tmpOrderFormSettingLayout.setOrderForm(dropOrderForm);
            }

            // The map holds only the forms whose index changed; a failure is logged and not
            // rethrown, and the rows keep their new order on screen.
            try {
                DatabaseManager dbManager = new DatabaseManager(this.mainActivity);

                dbManager.updateOrderFormIndexes(indexes, onlineShop.getUserInfo());

                dbManager.close();
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception when setting order forms", exp);
            }
        }


    }

}
