/*
 * Shows every order form of the shop as a horizontally scrolling strip of
 * ProductSettingOrderFormLayout tabs. The tabs are built once in the constructor from
 * onlineShop.getOrderFormsList() and placed in a single LinearLayout, because a
 * HorizontalScrollView holds only one direct child. Clicking a tab makes its form the shop's
 * current setting order form and restyles all tabs through update, so only that tab is
 * highlighted. It then calls the activity's showProductsSetting. setEnabled passes the state on to
 * each tab.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;

public class ProductSettingOrderFormListLayout extends HorizontalScrollView {
    MainActivity mainActivity;
    OnlineShop onlineShop;
    LinearLayout linearLayout;

    public ProductSettingOrderFormListLayout(MainActivity mainActivity, OnlineShop onlineShop){
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;

        FrameLayout.LayoutParams scrollViewLP = generateDefaultLayoutParams();
        scrollViewLP.width = FrameLayout.LayoutParams.MATCH_PARENT;
        scrollViewLP.height = FrameLayout.LayoutParams.MATCH_PARENT;
        setLayoutParams(scrollViewLP);

        if(Build.VERSION.SDK_INT > 17){
            setId(View.generateViewId());
        }else{
            setId(Helper.generateViewId());
        }

        linearLayout = new LinearLayout(mainActivity);
        LinearLayout.LayoutParams linearLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(linearLayoutLP);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        if(Build.VERSION.SDK_INT > 17)
            linearLayout.setId(View.generateViewId());
        else
            linearLayout.setId(Helper.generateViewId());
        // 10 px at each end keeps the first and last tabs away from the edges of the strip.
        linearLayout.setPadding(10, 0, 10, 0);
        addView(linearLayout);

        // Tabs are built only here, so forms added to the shop later do not appear until a new
        // strip is made.
        ArrayList<OrderForm> orderForms = onlineShop.getOrderFormsList();
        for(OrderForm orderForm:orderForms){
            ProductSettingOrderFormLayout orderFormLayout = new ProductSettingOrderFormLayout(mainActivity, orderForm, onlineShop);
            orderFormLayout.setClickable(true);
            orderFormLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    orderFormLayoutClicked(v);
                }
            });
            linearLayout.addView(orderFormLayout);
        }
        // Styles the tabs for whichever form is current when the strip is created.
        update();
    }

    /**
     * The current form is set before update so that the clicked tab is the one highlighted, and
     * the activity is called only after the tabs are restyled.
     */
    private void orderFormLayoutClicked(View v){
        if(v != null && v instanceof ProductSettingOrderFormLayout){
            ProductSettingOrderFormLayout orderFormLayout = (ProductSettingOrderFormLayout) v;

            onlineShop.setCurrentSettingOrderForm(orderFormLayout.getOrderForm());

            update();

            mainActivity.showProductsSetting();
        }
    }

    /**
     * Only restyles the existing tabs and does not rebuild them from the shop's list.
     */
    public void update(){
        int count = linearLayout.getChildCount();
        for(int i = 0; i < count; i++){
            View child = linearLayout.getChildAt(i);
            if(child != null && child instanceof ProductSettingOrderFormLayout){
                ProductSettingOrderFormLayout orderFormLayout = (ProductSettingOrderFormLayout)child;
                orderFormLayout.update();
            }
        }

    }

    @Override
    public void setEnabled(boolean enable){
        super.setEnabled(enable);
        int count = linearLayout.getChildCount();
        for(int i = 0; i < count; i++){
            View child = linearLayout.getChildAt(i);
            if(child != null && child instanceof ProductSettingOrderFormLayout){
                ProductSettingOrderFormLayout orderFormLayout = (ProductSettingOrderFormLayout)child;
                orderFormLayout.setEnabled(enable);
            }
        }
    }
}
