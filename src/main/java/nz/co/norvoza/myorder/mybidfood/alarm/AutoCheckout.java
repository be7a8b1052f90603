package nz.co.norvoza.myorder.mybidfood.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.asynctask.SilentCheckoutTask;

public class AutoCheckout extends BroadcastReceiver
{
    private String username;
    private String password;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            String alarmType = intent.getStringExtra("alarmType");
            if (alarmType!=null && alarmType.equals("checkoutReminderAlarm"))
            {
                String checkoutSettingJson = intent.getStringExtra("checkoutSetting");
                Gson gson = new Gson();
                CheckoutSetting checkoutSetting = gson.fromJson(checkoutSettingJson, CheckoutSetting.class);

                SilentCheckoutTask checkoutTask = new SilentCheckoutTask(username, password, checkoutSetting, new SilentCheckoutTask.SilentCheckoutListener()
                {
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
