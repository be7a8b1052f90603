package nz.co.norvoza.myorder.mybidfood.http.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import nz.co.norvoza.myorder.mybidfood.http.Authorization;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.ui.ProgressDialog;

/**
 * Validates a username and password through the shop and hands the Authorization to onPostExecute,
 * with an optional progress dialog.
 */
public class ValidatePasswordTask extends AsyncTask<Void,Void,Authorization> {

    private Exception exp;

    private Activity activity;

    private ProgressDialog dlg;

    private String username,password;

    private boolean succeed;

    private ValidatePasswordTaskListener listener;

    private boolean storeLocal;

    private boolean showProgressBar;

    /**
     * On cancel only onTaskCancelled is called, so a listener gets one of the two callbacks, not
     * both.
     */
    public interface ValidatePasswordTaskListener{
        public void onPasswordValidated(Authorization authorization,String password, Exception exp);
        public void onTaskCancelled();
    }

    /**
     * Constructor. Shows a progress bar while validating.
     * @param listener listener to get result of value validation call back
     * @param username user name
     * @param password password
     */
    public ValidatePasswordTask(Activity activity, ValidatePasswordTaskListener listener,
                                String username, String password, boolean storeLocal){
        this(activity, listener, username, password,storeLocal, true);
    }

    /**
     * Constructor.
     * @param activity The activity this login happens.
     * @param listener listener to get result of value validation call back
     * @param username user name
     * @param password password
     * @param storeLocal whether the authorization token is saved to the local file for the next start
     * @param showProgressBar whether progress bar should show during validating password.
     */
    public ValidatePasswordTask(Activity activity, ValidatePasswordTaskListener listener,
                                String username, String password,
                                boolean storeLocal, boolean showProgressBar){
        this.listener = listener;
        this.username = username;
        this.password = password;
        this.activity = activity;
        this.storeLocal = storeLocal;
        this.showProgressBar = showProgressBar;
    }

    @Override
    protected void onPreExecute() {
        // The same flag guards the message update in onProgressUpdate, so dlg is non-null whenever
        // that update runs.
        if(showProgressBar){
            dlg = new ProgressDialog(activity,this,"");
            dlg.show("Starting validation...");
        }else
            dlg = null;
    }

    @Override
    protected Authorization doInBackground(Void... voids) {
        Authorization authorization = null;
        try {
            // Replaces the starting message once the background work begins, on the UI thread.
            if(showProgressBar)
                publishProgress();

            // storeLocal is passed on unchanged. Per the constructor notes, it decides whether the
            // authorization token is saved locally.
            authorization = OnlineShop.validatePassword(username, password, storeLocal);
            return authorization;
        }catch(Exception exp){
            this.exp = exp;
        }
        return authorization;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        dlg.show("Validating password...");
    }

    @Override
    protected void onPostExecute(Authorization authorization) {
        if(dlg!= null){
            dlg.dismiss();
            dlg = null;
        }

        if(listener != null)
            listener.onPasswordValidated(authorization,password,exp);
    }

    @Override
    protected void onCancelled() {
        if(dlg!= null)
            dlg.dismiss();

        if(listener!= null)
            listener.onTaskCancelled();

    }

}
