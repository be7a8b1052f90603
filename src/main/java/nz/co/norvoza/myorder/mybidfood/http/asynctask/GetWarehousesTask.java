/*
 * Loads the warehouse accounts for a login in the background through the static
 * OnlineShop.getWarehouses. The result map, any exception and a cancelled flag go to the listener.
 * A progress dialog is shown only when an activity is given and the flag allows it, so the
 * activity-less constructor runs with no UI at all.
 */
package nz.co.norvoza.myorder.mybidfood.http.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;
import nz.co.norvoza.myorder.mybidfood.ui.ProgressDialog;

public class GetWarehousesTask extends AsyncTask<Void,Void,Void> {
    private String username, password;

    private GetWarehousesListener listener;

    private HashMap<String, WarehouseAccount> warehouseMap;

    private Exception exp;

    private ProgressDialog progressDialog;

    private Activity activity;

    private boolean showProgressDialog;

    /**
     * Shows the progress dialog by default.
     */
    public GetWarehousesTask(Activity activity, String username, String password, GetWarehousesListener listener){
        this(activity, username, password, true, listener);
    }

    /**
     * constructor
     * @param username user name, used to login
     * @param password password
     */
    public GetWarehousesTask(Activity activity, String username, String password, boolean showProgressDialog,GetWarehousesListener listener){
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.showProgressDialog = showProgressDialog;
        this.listener = listener;
    }

    /**
     * With no activity, no dialog is shown, so this form can be used where no activity is
     * available.
     */
    public GetWarehousesTask(String username, String password, GetWarehousesListener listener){
        this(null, username, password, false, listener);
    }

    @Override
    protected void onPreExecute() {
        // The dialog needs an activity, so both conditions must hold. Otherwise progressDialog
        // stays null.
        if(activity != null && showProgressDialog) {
            progressDialog = new ProgressDialog(activity,this,"");
            progressDialog.show("Reading warehouses...");
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            warehouseMap = OnlineShop.getWarehouses(username, password);

        }catch (Exception exp) {
            // On failure warehouseMap stays null and exp is set, so the listener should check exp
            // before using the map.
            Log.e("MyOrder", "Exception", exp);
            this.exp = exp;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The guard covers the case where onPreExecute created no dialog.
        if(progressDialog!= null)
            progressDialog.dismiss();

        if(listener!= null)
            listener.SetWarehouseAccounts(warehouseMap, exp, false);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(progressDialog!= null)
            progressDialog.dismiss();

        if(listener!= null)
            listener.SetWarehouseAccounts(warehouseMap, exp, true);
    }

    public interface GetWarehousesListener{
        public void SetWarehouseAccounts(HashMap<String, WarehouseAccount> warehouseMap, Exception exp, boolean cancelled);
    }
}
