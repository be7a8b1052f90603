/*
 * Fills the screen with a vertical stack of WarehouseSettingLayout panels, one for each warehouse
 * account held by the shop. The accounts are taken from onlineShop.getWarehouses(), sorted by
 * WarehouseAccount's natural ordering, and added in that order. Every panel receives the same
 * activity and shop.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class WarehouseSettingListLayout extends LinearLayout {
    MainActivity mainActivity;
    OnlineShop onlineShop;

    public WarehouseSettingListLayout(MainActivity activity, OnlineShop onlineShop) {
        super(activity);
        this.mainActivity = activity;
        this.onlineShop = onlineShop;

        if (Build.VERSION.SDK_INT > 17) {
            setId(View.generateViewId());
        }
        else {
            setId(Helper.generateViewId());
        }

        LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
        lp.height = LayoutParams.MATCH_PARENT;
        lp.width = LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
        setOrientation(LinearLayout.VERTICAL);

        // The map's values are copied into an ArrayList because Collections.sort needs a List.
        // Sorting requires WarehouseAccount to be Comparable. An empty map leaves the layout with
        // no children.
        ArrayList<WarehouseAccount> warehouseAccounts = new ArrayList<>(onlineShop.getWarehouses().values());
        Collections.sort(warehouseAccounts);
        for (WarehouseAccount warehouseAccount: warehouseAccounts) {
            WarehouseSettingLayout layout = new WarehouseSettingLayout(mainActivity, warehouseAccount, onlineShop);
            addView(layout);
        }
    }
}
