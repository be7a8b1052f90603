/*
 * Restores reminders and automatic checkout after the device restarts. On boot it reads the stored
 * credentials and that user's checkout setting from the database, then fetches the warehouse
 * accounts. The listener uses the setting that was read before the fetch started. If the fetch
 * fails, the login screen opens with the boot action and the stored credentials instead.
 */
package nz.co.norvoza.myorder.mybidfood.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import nz.co.norvoza.myorder.mybidfood.LoginActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;
import nz.co.norvoza.myorder.mybidfood.http.asynctask.GetWarehousesTask;

public class DeviceBootReceiver extends BroadcastReceiver
{
    /**
     * Action put on the login intent when warehouses cannot be loaded after boot.
     */
    public static final String ACTION_ON_DEVICE_BOOT = "actionOnDeviceBoot";
    private String username;
    private String password;
    private CheckoutSetting setting;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // Broadcasts with any other action are ignored; the match ignores letter case.
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
        {
            Log.e("MyOrder", "Boot");
            try
            {
                // Read Checkout Reminder Setting and Username & Password
                DatabaseManager db = new DatabaseManager(context);
                HashMap<String,String> usernamePassword = db.readUsernamePassword();
                username = usernamePassword.get("username");
                password = usernamePassword.get("password");
                // The setting is looked up by the username just read, so both come from the same
                // stored account.
                setting = db.readCheckoutSetting(username);

                // Load warehouses for reminders and auto checkout, each set again only when it is on
                {
                    GetWarehousesTask.GetWarehousesListener listener = new GetWarehousesTask.GetWarehousesListener()
                    {
                        @Override
                        public void SetWarehouseAccounts(HashMap<String, WarehouseAccount> warehouseMap, Exception exp, boolean cancelled)
                        {
                            // A cancelled fetch does nothing: it neither reschedules nor opens the
                            // login screen.
                            if (!cancelled)
                            {
                                if (exp != null)
                                {
                                    failedGetWarehouses(context, exp);
                                }
                                else
                                {
                                    // The two checks are independent, so with both options on,
                                    // reminders are set and the auto checkout service starts.
                                    if (setting.isCheckoutReminder())
                                        ReminderManager.initCheckoutReminder(context, warehouseMap, setting);
                                    if (setting.isAutoCheckout())
                                        ReminderManager.startAutoCheckoutService(context, warehouseMap, setting);
                                }
                            }
                        }
                    };
                    GetWarehousesTask getWarehousesTask = new GetWarehousesTask(username, password, listener);
                    getWarehousesTask.execute();
                }
            }
            catch (Exception exp)
            {
                // A failure before the fetch starts is only logged; nothing is rescheduled and no
                // screen opens.
                Log.e("MyOrder", "Exception", exp);
            }
        }
    }


    /**
     * Opens LoginActivity as a new task, since a receiver has no activity to start it from.
     */
    private void failedGetWarehouses(Context context, Exception exp)
    {
        Intent loginActvity = new Intent(context, LoginActivity.class);
        loginActvity.setAction(ACTION_ON_DEVICE_BOOT);
        loginActvity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginActvity.putExtra("username", username);
        loginActvity.putExtra("password", password);
        context.startActivity(loginActvity);
    }
}
