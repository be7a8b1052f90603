/*
 * Re-arms one warehouse's checkout reminder when a reset alarm fires. The alarm carries the
 * checkout setting and a cutoff as JSON, and the cutoff supplies the warehouse code. The stored
 * credentials are used to fetch the warehouse accounts. The account with that code is then passed
 * to setupCheckoutReminder along with the setting.
 */
package nz.co.norvoza.myorder.mybidfood.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;

import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;
import nz.co.norvoza.myorder.mybidfood.http.asynctask.GetWarehousesTask;

public class CheckoutReminderResetter extends BroadcastReceiver
{
    /**
     * Protected so a subclass such as AutoCheckoutResetter can pass it to its own scheduling call.
     */
    protected CheckoutSetting setting;
    private String warehouseCode;
    private String username;
    private String password;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        String alarmType = intent.getStringExtra("alarmType");
        if (alarmType!=null && alarmType.equals("checkoutReminderResetAlarm"))
        {
            String cutOffJson = intent.getStringExtra("cutoff");
            String settingJson = intent.getStringExtra("checkoutSetting");

            try
            {
                // A parse failure here, or later in this block, is logged and no warehouses are
                // fetched.
                setting = CheckoutSetting.fromJson(settingJson);

                Gson gson = new Gson();
                ReminderContent.Cutoff cutOff = gson.fromJson(cutOffJson, ReminderContent.Cutoff.class);
                warehouseCode = cutOff.getWarehouseCode();

                DatabaseManager db = new DatabaseManager(context);
                HashMap<String, String> usernamePassword = db.readUsernamePassword();
                username = usernamePassword.get("username");
                password = usernamePassword.get("password");

                GetWarehousesTask getWarehousesTask = new GetWarehousesTask(username, password, new GetWarehousesTask.GetWarehousesListener()
                {
                    @Override
                    public void SetWarehouseAccounts(HashMap<String, WarehouseAccount> warehouseMap, Exception exp, boolean cancelled)
                    {
                        // On an error nothing is rescheduled. If no account has the code, get
                        // returns null and that null is passed on.
                        if (exp == null)
                            setupCheckoutReminder(context, warehouseMap.get(warehouseCode));
                    }
                });
                getWarehousesTask.execute();
            }
            catch (Exception exp)
            {
                Log.e("MyOrder", "Exception", exp);
            }
        }
    }

    /**
     * Hook that subclasses override to schedule something else for the same account. Exceptions
     * are logged here, so a failure stays inside this method.
     */
    protected void setupCheckoutReminder(Context context, final WarehouseAccount warehouseAccount)
    {
        try
        {
            ReminderManager.initCheckoutReminder(context, warehouseAccount, setting);
        }
        catch (Exception exp)
        {
            Log.e("MyOrder", "Exception", exp);
        }
    }
}
