/*
 * Lists an order form's products as a vertical stack of ProductSettingLayout rows, one per product
 * in the form's list order. update removes every row and builds new ones. The constructor and
 * setOrderForm both call it, so any change of form rebuilds the whole list. focusNext moves focus
 * to the row of the product that follows in the form's list, and setEnabled passes the state to
 * every child.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;

public class ProductSettingListLayout extends LinearLayout {
    MainActivity mainActivity;
    ScrollView scrollView;
    OnlineShop onlineShop;
    OrderForm orderForm;

    public OrderForm getOrderForm(){
        return orderForm;
    }

    public void setOrderForm(OrderForm orderForm){
        this.orderForm = orderForm;
        update();
    }

    public ProductSettingListLayout(MainActivity mainActivity, ScrollView scrollView, OrderForm orderForm, OnlineShop onlineShop){

        super(mainActivity);

        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;
        // Set before update runs at the end of the constructor, because update reads the form's
        // products.
        this.orderForm = orderForm;
        this.scrollView = scrollView;

        // The test is strictly greater than 17, so API 17 itself takes the Helper path here.
        if(Build.VERSION.SDK_INT > 17)
            setId(View.generateViewId());
        else
            setId(Helper.generateViewId());

        LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
        setOrientation(LinearLayout.VERTICAL);

        update();
    }

    public void update(){
        // Removing the old rows first keeps them from piling up on each rebuild.
        removeAllViews();

        ArrayList<Product> products = orderForm.getAllProducts();
        for(Product product:products){
            ProductSettingLayout productSettingLayout = new ProductSettingLayout(mainActivity, scrollView, this, product, onlineShop);
            addView(productSettingLayout);
        }
    }

    @Override
    public void setEnabled(boolean enable){
        super.setEnabled(enable);
        int count = getChildCount();
        for(int i = 0; i < count; i++)
            getChildAt(i).setEnabled(enable);
    }

    /**
     * Uses the same lookup as the product list: the next product by list order, index 0 when the
     * product is not in the list, and false at the end or when no row matches.
     */
    protected boolean focusNext(Product currentProduct){
        boolean hasNextProduct = false;
        ArrayList<Product> products = orderForm.getAllProducts();
        int nextProductIndex = products.indexOf(currentProduct) + 1;
        if(nextProductIndex < products.size()){
            Product nextProduct = products.get(nextProductIndex);

            int count = getChildCount();
            for(int i = 0; i < count; i++){
                View child = getChildAt(i);
                if(child instanceof ProductSettingLayout){
                    ProductSettingLayout productLayout = (ProductSettingLayout)child;
                    if(productLayout.getProduct().equals(nextProduct)){
                        productLayout.focus();
                        hasNextProduct = true;
                        break;
                    }
                }
            }
        }
        return hasNextProduct;
    }
}
