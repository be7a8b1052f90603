/*
 * A horizontal strip of WarehouseAccountLayout tabs, one for each warehouse the shop returns,
 * sorted by WarehouseAccount's natural order. Clicking a tab only passes that warehouse to
 * MainActivity.setSelectedWarehouseForCheckout; the strip does not restyle itself. Callers must
 * call update to refresh every tab from the shop's current state. setEnabled cascades to every
 * tab, and each tab passes it on to its label.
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
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class WarehouseAccountListLayout extends LinearLayout {

    private Context context;
    private OnlineShop shop;

    public WarehouseAccountListLayout(Context context, OnlineShop shop) {
        super(context);
        this.context = context;

        LinearLayout.LayoutParams parameters = this.generateDefaultLayoutParams();
        parameters.height = LayoutParams.MATCH_PARENT;
        parameters.width = LayoutParams.MATCH_PARENT;
        this.setLayoutParams(parameters);

        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setOrientation(HORIZONTAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.setId(View.generateViewId());
        else
            this.setId(Helper.generateViewId());

        // shop must be assigned before setWarehouseAccountList runs, because that method reads it.
        this.shop = shop;
        this.setWarehouseAccountList();

    }

    private void setWarehouseAccountList() {
        // The map's values are copied into a list so they can be sorted; Collections.sort needs
        // WarehouseAccount to be Comparable. The tabs are built once, in the constructor, so
        // warehouses added to the shop later get no tab.
        ArrayList<WarehouseAccount> warehouses = new ArrayList<>(shop.getWarehouses().values());
        Collections.sort(warehouses);

        for(WarehouseAccount warehouse: warehouses) {
            WarehouseAccountLayout warehouseLayout = new WarehouseAccountLayout(
                    this.context, warehouse, shop);

            warehouseLayout.setClickable(true);
            warehouseLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v){
                    // Each listener receives the clicked tab and passes only that tab's warehouse
                    // on.
                    if(v != null && v instanceof WarehouseAccountLayout)
                        setSelectedWarehouseAccountLayout((WarehouseAccountLayout)v);
                }
            });
            this.addView(warehouseLayout);
        }
    }

    /**
     * If the context is not a MainActivity, a click has no effect.
     */
    private void setSelectedWarehouseAccountLayout(WarehouseAccountLayout warehouseLayout) {
        if(this.context instanceof MainActivity)
            ((MainActivity)this.context).setSelectedWarehouseForCheckout(warehouseLayout.getWarehouseAccount());
    }

    /**
     * Only WarehouseAccountLayout children are refreshed; any other child view is skipped.
     */
    public void update() {
        int count = this.getChildCount();
        View child;
        for(int iCnt = 0; iCnt < count; iCnt++) {
            child = this.getChildAt(iCnt);
            if(child != null && child instanceof WarehouseAccountLayout) {

                WarehouseAccountLayout warehouseAccountLayout = (WarehouseAccountLayout) child;
                warehouseAccountLayout.update();
            }
        }
    }
    /**
     * Every child view is enabled or disabled along with the strip, whatever its type.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        View view = null;
        int count = this.getChildCount();
        for(int iCnt = 0; iCnt < count; iCnt++) {
            view = this.getChildAt(iCnt);
            view.setEnabled(enabled);
        }
    }
}
