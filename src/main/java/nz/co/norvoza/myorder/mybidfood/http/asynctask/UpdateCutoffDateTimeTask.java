package nz.co.norvoza.myorder.mybidfood.http.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.ui.ProgressDialog;

/**
 * Refreshes the cut-off date time on the given shop in the background, with an optional progress
 * dialog.
 */
public class UpdateCutoffDateTimeTask extends AsyncTask<Void,Void,Void> {
    private CutOffDateTimeListener listener;

    private ProgressDialog progressDialog;

    private Activity activity;

    private boolean showProgress;

    private OnlineShop onlineShop;

    private Exception exp;

    /**
     * Constructor.
     * @param activity current activity
     * @param onlineShop current onlineShop
     * @param showProgreess whether show progress bar or not during update cut off date time
     * @param listener listener use to set return value
     */
    public UpdateCutoffDateTimeTask(Activity activity, OnlineShop onlineShop, boolean showProgreess,
                                    CutOffDateTimeListener listener){
        this.activity = activity;
        this.onlineShop = onlineShop;
        this.listener = listener;
        this.showProgress = showProgreess;
    }

    @Override
    public void onPreExecute(){
        // The dialog is made before the background work starts. Otherwise progressDialog is reset
        // to null so the dismiss steps skip it.
        if(showProgress){
            progressDialog = new ProgressDialog(activity, this, "");
            progressDialog.show("Updating cut off date time...");
        }else
            progressDialog = null;
    }
    @Override
    protected Void doInBackground(Void... voids) {

        try {
            onlineShop.updateCutOffDateTime();
        }catch(Exception exp){
            Log.e("MyOrder", "Exception", exp);
            this.exp = exp;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void v){
        if(progressDialog != null){
            progressDialog.dismiss();
            // Cleared after dismiss so no later step dismisses the same dialog again.
            progressDialog=null;
        }

        if(listener != null){
            listener.cutOffDateTimeUpdated(exp,false);
        }
    }

    @Override
    protected void onCancelled() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog=null;
        }

        if(listener != null){
            listener.cutOffDateTimeUpdated(exp, true);
        }
    }

    public interface CutOffDateTimeListener{
        /**
         * Callback used to set back update result after cutoff date time is updated.
         * @param exp e exception.null if there is no exception.
         * @param cancelled whether this task is cancelled
         */
        void cutOffDateTimeUpdated(Exception exp, boolean cancelled);
    }
}
