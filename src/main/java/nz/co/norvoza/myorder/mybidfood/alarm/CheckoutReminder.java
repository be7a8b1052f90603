/*
 * Shows the checkout reminder screen when a reminder alarm fires. onReceive restores the alarm's
 * cutoff from JSON, reads the stored credentials and starts a GetReminderContentTask for that
 * cutoff's warehouse account, passing itself as the listener. setReminderContent then decides
 * whether to open MainActivity with the checkout reminder action. The context, cutoff and
 * credentials saved in onReceive are read again in that callback, so onReceive must run first on
 * the same instance.
 */
package nz.co.norvoza.myorder.mybidfood.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.util.HashMap;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.InvalidLoginException;
import nz.co.norvoza.myorder.mybidfood.http.asynctask.GetReminderContentTask;

public class CheckoutReminder extends BroadcastReceiver implements GetReminderContentTask.GetReminderContentListener
{
    /**
     * Kept so the callback can build default reminder content when the task returns none.
     */
    private ReminderContent.Cutoff cutoff;
    private Context context;
    private String username;
    private String password;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        try
        {
            // A null intent, or any failure below, is caught and only logged, so no reminder task
            // starts.
            String alarmType = intent.getStringExtra("alarmType");
            if (alarmType==null)
                Log.e("MyOrder", "NULL AlarmType");
            else if (alarmType.equals("checkoutReminderAlarm"))
            {
                String cutoffJson = intent.getStringExtra("cutoff");
                Gson gson = new Gson();
                cutoff = gson.fromJson(cutoffJson, ReminderContent.Cutoff.class);

                DatabaseManager db = new DatabaseManager(context);
                HashMap<String,String> usernamePassword = db.readUsernamePassword();
                username = usernamePassword.get("username");
                password = usernamePassword.get("password");
                Log.e("MyOrder", "Username: "+username);

                // The account number, not the warehouse code, picks which warehouse's content is
                // fetched.
                GetReminderContentTask getReminderContentTask = new GetReminderContentTask(username, password, cutoff.getWarehouseAccNumber(), this);
                getReminderContentTask.execute();
            }
        }
        catch (Exception exp)
        {
            Log.e("MyOrder", "Exception", exp);
        }
    }

    @Override
    public void setReminderContent(ReminderContent reminderContent, int warehouseAccNumber, Exception exp)
    {
        Log.e("MyOrder", "Reminder Contents Listener ");
        if (exp!=null)
        {
            Log.e("MyOrder", "Exception", exp);
            Intent fullReminderActvity = new Intent(context, MainActivity.class);
            fullReminderActvity.setAction("checkoutReminderAction");
            // The new task flag is needed because a receiver's context is not an activity.
            fullReminderActvity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // After an invalid login the credentials are left out, so the activity receives none;
            // other errors still pass them on.
            if (!(exp instanceof InvalidLoginException))
            {
                fullReminderActvity.putExtra("username", username);
                fullReminderActvity.putExtra("password", password);
            }
            context.startActivity(fullReminderActvity);
        }
        else
        {
            if (reminderContent!=null)
            {
                // Only a basket that is not loaded combined with an order already submitted
                // suppresses the screen. With loaded=false and submitted=true the test is
                // false||false, so nothing opens; with loaded=true and submitted=true the screen
                // still shows.
                if (reminderContent.isBasketLoaded() || !reminderContent.isOrderSubmitted())    // Show reminder if basket is loaded OR has not been submitted
                {
                    Intent fullReminderActvity = new Intent(context, MainActivity.class);
                    fullReminderActvity.setAction("checkoutReminderAction");
                    fullReminderActvity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fullReminderActvity.putExtra("username", username);
                    fullReminderActvity.putExtra("password", password);
                    Log.e("MyOrder", "Reminder Contents "+reminderContent.toString());
                    // The content travels as its Gson JSON string, which ReminderContent.fromJson
                    // can turn back into an object.
                    fullReminderActvity.putExtra("reminderContent", reminderContent.toString());
                    context.startActivity(fullReminderActvity);
                }
            }
            else
            {
                Log.e("MyOrder", "Reminder Contents NULL ");
                Intent fullReminderActvity = new Intent(context, MainActivity.class);
                fullReminderActvity.setAction("checkoutReminderAction");
                fullReminderActvity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fullReminderActvity.putExtra("username", username);
                fullReminderActvity.putExtra("password", password);
                // With no content from the task, a default built from the saved cutoff is sent,
                // with both flags false.
                ReminderContent reminderContents = new ReminderContent(cutoff);
                Log.e("MyOrder", "Reminder Contents "+reminderContents.toString());
                fullReminderActvity.putExtra("reminderContent", reminderContents.toString());
                context.startActivity(fullReminderActvity);
            }
        }
    }
}
