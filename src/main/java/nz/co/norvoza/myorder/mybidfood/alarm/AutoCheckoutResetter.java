package nz.co.norvoza.myorder.mybidfood.alarm;

import android.content.Context;
import android.util.Log;

import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * Takes its alarm as CheckoutReminderResetter does (stored credentials, then the warehouses), and
 * sets that warehouse's next auto checkout and its next reset instead of the reminder.
 */
public class AutoCheckoutResetter extends CheckoutReminderResetter
{
    @Override
    protected void setupCheckoutReminder(Context context, final WarehouseAccount warehouseAccount)
    {
        try
        {
            ReminderManager.initAutoCheckout(context, warehouseAccount, setting);
        }
        catch (Exception exp)
        {
            Log.e("MyOrder", "Exception", exp);
        }
    }
}
