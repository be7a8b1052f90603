/*
 * Shows an order form's products as a vertical stack of ProductLayout rows and keeps their order,
 * focus and enabled state in step. setOrderForm builds one row per product of the form and then
 * refreshes them through update. focusNext moves focus to the row of the product that follows in
 * the form's list. When a row is dragged onto another, dropProductLayout hands products to the
 * existing rows instead of moving views, rewrites each shifted product's sort index, and saves the
 * changed indexes to the database for the shop's user.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseException;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;

public class ProductListLayout extends LinearLayout{
    private MainActivity mainActivity;
    private OnlineShop onlineShop;
    private OrderForm orderForm;
    private ScrollView scrollView;

    public ProductListLayout(MainActivity mainActivity, ScrollView scrollView, OrderForm orderForm, OnlineShop onlineShop){
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.scrollView = scrollView;
        this.onlineShop = onlineShop;

        LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
        lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
        setOrientation(LinearLayout.VERTICAL);
        // View.generateViewId exists only from API 17, so older devices take an id from Helper
        // instead.
        if(Build.VERSION.SDK_INT >=17)
            setId(View.generateViewId());
        else
            setId(Helper.generateViewId());

        // Must run after the fields above are set, because each row it builds is given the
        // activity, scroll view and shop.
        setOrderForm(orderForm);

    }

    /**
     * Rebuilds every row from scratch. Removing the old rows first keeps them from piling up when
     * the form changes. The rows then show the quantities kept on the form's products.
     */
    public void setOrderForm(OrderForm orderForm){
        this.orderForm = orderForm;

        removeAllViews();

        ArrayList<Product> products = orderForm.getAllProducts();
        for(Product product:products){
            ProductLayout productLayout = new ProductLayout(mainActivity, scrollView, this, product, onlineShop);
            addView(productLayout);
        }
        update();
    }

    /**
     * Refreshes each row in place without rebuilding it, and skips any child that is not a
     * ProductLayout.
     */
    public void update(){
        int count = getChildCount();
        for(int i = 0; i < count; i++){
            View child = getChildAt(i);
            if(child instanceof ProductLayout)
                ((ProductLayout)child).update();
        }
    }

    /**
     * Puts the dragged product in the drop row and shifts every product in between one row toward
     * the dragged row's old place, each taking its neighbour's sort index. For rows 0..3 holding
     * A,B,C,D with indexes a,b,c,d, dropping row 0 on row 3 gives B,C,D,A with a,b,c,d; dropping
     * row 3 on row 0 gives D,A,B,C with a,b,c,d. The selection state travels with its product.
     */
    protected void dropProductLayout(ProductLayout dragged, ProductLayout dropAt){
        // Maps product code to new sort index for every product whose index changes, so the
        // database is written once at the end.
        HashMap<String, Integer> hashMap = new HashMap<>();

        int indexDragged = indexOfChild(dragged);
        int indexDropAt = indexOfChild(dropAt);

        Product tempDragged;

        // Carries the index to hand to the next shifted product, starting with the dragged
        // product's old index.
        int tempIndex = dragged.getProduct().getIndex();
        Product tempDroppedAt = dropAt.getProduct();
        // Saved before the drop row is overwritten, so the displaced product and its selection can
        // be placed last.
        boolean tempSelect = dropAt.isSelected();

        tempDragged = dragged.getProduct();
        dropAt.setProduct(tempDragged);
        dropAt.setSelected(dragged.isSelected());

        tempDragged.setIndex(tempDroppedAt.getIndex());
        hashMap.put(tempDragged.getProductCode(), tempDragged.getIndex());

        // Dragged row above the drop row: each row from the dragged one down to just above the
        // drop row takes the product from the row below it.
        if(indexDragged < indexDropAt) {
            int tempIndex2;
            for (int i = indexDragged; i < indexDropAt - 1; i++) {
                ProductLayout layout = (ProductLayout)getChildAt(i);
                ProductLayout layoutNext = (ProductLayout)getChildAt(i+1);

                Product tempProduct = layoutNext.getProduct();
                tempIndex2 = tempProduct.getIndex();
                tempProduct.setIndex(tempIndex);
                hashMap.put(tempProduct.getProductCode(), tempProduct.getIndex());
                tempIndex = tempIndex2;

                layout.setProduct(layoutNext.getProduct());
                layout.setSelected(layoutNext.isSelected());
            }
            // The row just above the drop row gets the displaced product, with the index left over
            // from the shift.
            ProductLayout layout = (ProductLayout)getChildAt(indexDropAt - 1);
            tempDroppedAt.setIndex(tempIndex);
            hashMap.put(tempDroppedAt.getProductCode(), tempDroppedAt.getIndex());
            layout.setProduct(tempDroppedAt);
            layout.setSelected(tempSelect);
        }else {
            int tempIndex2;
            for (int i = indexDragged; i > indexDropAt + 1; i--) {
                ProductLayout layout = (ProductLayout)getChildAt(i);
                ProductLayout layoutPrevious = (ProductLayout)getChildAt(i-1);

                Product tempProduct = layoutPrevious.getProduct();
                tempIndex2 = tempProduct.getIndex();
                tempProduct.setIndex(tempIndex);
                tempIndex = tempIndex2;
                hashMap.put(tempProduct.getProductCode(), tempProduct.getIndex());

                layout.setProduct(tempProduct);
                layout.setSelected(layoutPrevious.isSelected());
            }
            ProductLayout layout = (ProductLayout)getChildAt(indexDropAt + 1);
            tempDroppedAt.setIndex(tempIndex);
            hashMap.put(tempDroppedAt.getProductCode(), tempDroppedAt.getIndex());
            layout.setProduct(tempDroppedAt);
            layout.setSelected(tempSelect);
        }

        // A database failure is only logged, and the reordered rows and in-memory indexes stay as
        // they are.
        try{
            DatabaseManager dbManager = new DatabaseManager(mainActivity);
            try{
                dbManager.updateProductIndexes(hashMap, onlineShop.getUserInfo());
            }finally{
                dbManager.close();
            }
        }catch(DatabaseException de){
            Log.e("MyOrder", "Database Exception");
        }
    }

    /**
     * The next product is found by the order form's list order, not by row order. If
     * currentProduct is not in the list, indexOf gives -1 and the first product is focused.
     * Returns false at the last product or when no row shows the next product.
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
                if(child instanceof ProductLayout){
                    ProductLayout productLayout = (ProductLayout)child;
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

    @Override
    public void setEnabled(boolean enable){
        super.setEnabled(enable);
        int count = getChildCount();
        for(int i = 0; i < count; i++){
            View child = getChildAt(i);
            if(child instanceof ProductLayout){
                ProductLayout productLayout = (ProductLayout)child;
                productLayout.setEnabled(enable);
            }
        }
    }
}
