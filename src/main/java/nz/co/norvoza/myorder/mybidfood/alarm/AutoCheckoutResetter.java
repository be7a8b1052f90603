package nz.co.norvoza.myorder.mybidfood.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoCheckoutResetter extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
