/*
 * Builds one bordered vertical panel per warehouse account: a bold heading from the account's
 * description, a fixed "delivering on" label, then a deliver-days sub-layout and a contact
 * sub-layout, added in that order so they stack top to bottom. Both sub-layouts are given the same
 * account and shop objects as this panel. A private handler keeps the account's deliver-day list
 * in step with a DeliverDayCheckBox and saves the list through DatabaseManager for the shop's
 * current user.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class WarehouseSettingLayout extends LinearLayout {
    MainActivity mainActivity;
    WarehouseAccount warehouseAccount;
    OnlineShop onlineShop;

    TextView nameTxtView;
    TextView deliverOnTxtView;
    TextView contactTxtView;

    public WarehouseSettingLayout(MainActivity activity, WarehouseAccount warehouseAccount, OnlineShop onlineShop) {
        super(activity);
        this.mainActivity = activity;
        this.onlineShop = onlineShop;
        this.warehouseAccount = warehouseAccount;

        LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.width = LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
        setPadding(5, 30, 0, 40);
        setOrientation(LinearLayout.VERTICAL);
        // Above API level 17 the platform generates the view id; on level 17 and below,
        // Helper.generateViewId supplies it instead.
        if (Build.VERSION.SDK_INT > 17) {
            setId(View.generateViewId());
        } else {
            setId(Helper.generateViewId());
        }
        // Context.getDrawable only exists from API 21, so older versions load the border through
        // Resources and the older setBackgroundDrawable call.
        if (Build.VERSION.SDK_INT >= 21) {
            setBackground(activity.getDrawable(R.drawable.bottom_border));
        } else {
            setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bottom_border));
        }

        nameTxtView = new TextView(activity);
        nameTxtView.setText(warehouseAccount.getWarehouseDescription());
        nameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameTxtView.setTypeface(null, Typeface.BOLD);
        nameTxtView.setTextColor(Color.BLACK);
        if (Build.VERSION.SDK_INT > 17) {
            nameTxtView.setId(View.generateViewId());
        } else {
            nameTxtView.setId(Helper.generateViewId());
        }
        nameTxtView.setPadding(20, 15, 0, 5);
        addView(nameTxtView);

        deliverOnTxtView = new TextView(activity);
        deliverOnTxtView.setText("Delivering On The Following Days");
        deliverOnTxtView.setTypeface(null, Typeface.BOLD);
        deliverOnTxtView.setTextColor(Color.BLACK);
        if (Build.VERSION.SDK_INT > 17) {
            deliverOnTxtView.setId(View.generateViewId());
        } else {
            deliverOnTxtView.setId(Helper.generateViewId());
        }
        deliverOnTxtView.setPadding(30, 0, 0, 20);
        addView(deliverOnTxtView);

        // The deliver-days block goes directly under the label that introduces it, and the contact
        // block comes last.
        WarehouseSettingDeliverDaysLayout deliverDaysLayout = new WarehouseSettingDeliverDaysLayout(activity, warehouseAccount, onlineShop);
        addView(deliverDaysLayout);

        WarehouseSettingContactLayout contactLayout = new WarehouseSettingContactLayout(activity, warehouseAccount, onlineShop);
        addView(contactLayout);
    }

    /**
     * Takes the day number and checked state from the box, adds or removes that day in the
     * account's list, then writes the whole list with updateDeliverDays. A null target or any view
     * that is not a DeliverDayCheckBox does nothing. Any exception, including one from the
     * database, is only logged. The in-memory list may therefore already be changed when the save
     * fails.
     */
    private void deliverDayCheckBoxClicked(View target) {
        if (target == null) {
        } else if (target instanceof DeliverDayCheckBox) {
            int dayOfWeek = ((DeliverDayCheckBox)target).getDayOfWeek();
            boolean deliver = ((DeliverDayCheckBox)target).isChecked();
            try {
                DatabaseManager dbManager = new DatabaseManager(mainActivity);
                if (deliver) {
                    Log.i("MyOrder", "Add deliver day " + dayOfWeek);
                    // The contains check stops duplicates, so checking day 3 twice still leaves a
                    // single 3 in the list.
                    if (!warehouseAccount.getDeliverDaysOfWeek().contains(new Integer(dayOfWeek))) {
                        warehouseAccount.getDeliverDaysOfWeek().add(new Integer(dayOfWeek));
                    }
                    dbManager.updateDeliverDays(warehouseAccount, onlineShop.getUserInfo());
                } else {
                    Log.i("MyOrder", "Delete deliver day " + dayOfWeek);
                    // Passing a boxed Integer means a List removes by value, not by position;
                    // removing day 2 from [5, 2] gives [5].
                    if (warehouseAccount.getDeliverDaysOfWeek().contains(new Integer(dayOfWeek))) {
                        warehouseAccount.getDeliverDaysOfWeek().remove(new Integer(dayOfWeek));
                    }
                    dbManager.updateDeliverDays(warehouseAccount, onlineShop.getUserInfo());
                }
                dbManager.close();
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception when update deliver day ", exp);
            }
        }
    }
}
