/*
 * Fetches reminder content for one warehouse account in the background through the static
 * OnlineShop.getReminderContents, using the given credentials. It then passes the content, the
 * account number and any exception to the listener on the UI thread.
 */
package nz.co.norvoza.myorder.mybidfood.http.asynctask;

import android.os.AsyncTask;

import nz.co.norvoza.myorder.mybidfood.alarm.ReminderContent;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class GetReminderContentTask extends AsyncTask<Void,Void,Void> {
    private GetReminderContentListener listener;

    private String username, password;

    private int warehouseAccountNumber;

    private ReminderContent reminderContent;

    private Exception exp;

    public GetReminderContentTask(String username, String password, int warehouseAccountNumber,
                                  GetReminderContentListener listener){
        this.username = username;
        this.password = password;
        this.warehouseAccountNumber = warehouseAccountNumber;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            reminderContent = OnlineShop.getReminderContents(username, password, warehouseAccountNumber);
        }catch(Exception exp){
            // The exception is stored, not logged, and reminderContent stays null. There is no
            // onCancelled override, so a cancelled task never calls the listener.
            this.exp = exp;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(listener!= null){
            // The account number is returned with the result so the listener can match the content
            // to its account.
            listener.setReminderContent(reminderContent, warehouseAccountNumber, exp);
        }
    }

    public interface GetReminderContentListener{
        public void setReminderContent(ReminderContent reminderContent, int warehouseAcccountNumber, Exception exp);
    }
}
