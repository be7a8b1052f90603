/*
 * Builds the body of a checkout reminder dialog: a message describing the order state for one
 * warehouse cutoff, and a checkbox asking whether to repeat the reminder. The constructor chooses
 * the text and the checkbox's initial state from the ReminderContent and the OnlineShop, and the
 * caller reads the choice back through isReminderRepeat.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.alarm.ReminderContent;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class CheckoutReminderDialogLayout extends LinearLayout {

    private Activity activity;
    private ReminderContent reminderContent;
    private CheckBox repeatBox;
    private TextView txtView;

    public CheckoutReminderDialogLayout(Activity activity, ReminderContent reminderContent, OnlineShop onlineShop) {
        super(activity);

        this.activity = activity;
        this.reminderContent = reminderContent;

        Helper.setViewId(this);
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lp = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(lp);

        String msg;
        // The first matching case wins. Null content gives a generic cutoff warning; otherwise a
        // loaded basket is reported as not finalized, a missing submission as no order, and a
        // submitted order as a prompt to check its status. Each non-null case then appends the
        // warehouse, the delivery date and the cutoff time.
        if (reminderContent == null) {
            msg = "Failed to check your order status. Please make sure to submit orders before cutoff time.";
        } else if (reminderContent.isBasketLoaded()) {
            msg = "You haven't finalized your orders for ";
        } else if (!reminderContent.isOrderSubmitted()) {
            msg = "You haven't put an order for ";
        } else {
            msg = "Please check your order status for ";
        }
        if (reminderContent != null) {
            ReminderContent.Cutoff cutoff = reminderContent.getCutoff();
            msg += cutoff.getWarehouseShortName()+", delivery date is "+MainActivity.DATE_FORMAT.format(cutoff.getDeliverDate().getTime())+"\nCutoff Time is "+MainActivity.DATE_TIME_FORMAT.format(cutoff.getCutoffTime().getTime());
        }
        txtView = new TextView(activity);
        txtView.setPadding(40, 20, 10, 10);
        txtView.setText(msg);
        txtView.setTextColor(Color.BLACK);
        txtView.setSingleLine(false);
        txtView.setGravity(Gravity.TOP | Gravity.LEFT);
        Helper.setViewId(txtView);
        this.addView(txtView);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        repeatBox = new CheckBox(activity);
        repeatBox.setText("Repeat checkout reminder later");
        repeatBox.setPadding(30, 10, 10, 10);
        repeatBox.setTextColor(Color.BLACK);
        repeatBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        Helper.setViewId(repeatBox);
        repeatBox.setChecked(false);
        this.addView(repeatBox);

        // Repeat starts ticked when the content, the shop or the warehouse is missing. On a
        // deliver day the box is hidden when the cutoff is less than 30 minutes away or past: with
        // a 16:00 cutoff, 15:45 hides it and 15:00 ticks it. On a date that is not a deliver day,
        // it stays unticked.
        if (reminderContent == null) {
            repeatBox.setChecked(true);
        } else if (onlineShop == null) {
            repeatBox.setChecked(true);
        } else {
            ReminderContent.Cutoff cutoff = reminderContent.getCutoff();
            WarehouseAccount warehouseAccount = onlineShop.getWarehouse(cutoff.getWarehouseAccNumber());
            if (warehouseAccount == null) {
                repeatBox.setChecked(true);
            } else if (warehouseAccount.isDeliverDay(cutoff.getDeliverDate())){
                Calendar now = Calendar.getInstance();
                now.add(Calendar.MINUTE, 30);
                if (now.after(cutoff.getCutoffTime())) {
                    repeatBox.setVisibility(View.GONE);
                } else {
                    repeatBox.setChecked(true);
                }
            }
        }
    }

    /**
     * A hidden box is never ticked, so this returns false in that case.
     */
    public boolean isReminderRepeat() {
        return repeatBox.isChecked();
    }

}
