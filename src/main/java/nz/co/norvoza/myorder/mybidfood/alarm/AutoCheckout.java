/*
 * Runs an order checkout with no user interaction when a checkout alarm fires. It turns the
 * alarm's JSON checkout setting back into an object and reads the stored username and password
 * from the local database. It hands all three to a SilentCheckoutTask, and the outcome that task
 * reports back is not acted on.
 */
package nz.co.norvoza.myorder.mybidfood.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;

import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.asynctask.SilentCheckoutTask;

public class AutoCheckout extends BroadcastReceiver
{
    /**
     * Set from the database on each broadcast, before the task is built.
     */
    private String username;
    private String password;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            String alarmType = intent.getStringExtra("alarmType");
            // Any other alarm type, or no alarm type at all, leaves the receiver doing nothing.
            if (alarmType!=null && alarmType.equals("checkoutReminderAlarm"))
            {
                String checkoutSettingJson = intent.getStringExtra("checkoutSetting");
                Gson gson = new Gson();
                CheckoutSetting checkoutSetting = gson.fromJson(checkoutSettingJson, CheckoutSetting.class);

                try
                {
                    DatabaseManager db = new DatabaseManager(context);
                    HashMap<String,String> usernamePassword = db.readUsernamePassword();
                    username = usernamePassword.get("username");
                    password = usernamePassword.get("password");
                }
                catch (Exception exp)
                {
                    Log.e("MyOrder", "Exception", exp);
                    // Returning here means no checkout is attempted without credentials.
                    return;
                }

                SilentCheckoutTask checkoutTask = new SilentCheckoutTask(username, password, checkoutSetting, new SilentCheckoutTask.SilentCheckoutListener()
                {
                    // The result and any exception end here; nothing is shown or stored.
                    @Override
                    public void setCheckoutResult(Checkout.CheckoutResult checkoutResult, Exception exp)
                    {

                    }
                });
                checkoutTask.execute();
            }
        }
    }
}
