/*
 * Logs in and checks out the basket in the background with no UI, applying the given
 * CheckoutSetting first. The checkout result and any exception go to the listener. When the basket
 * total is zero, nothing is checked out and both values stay null.
 */
package nz.co.norvoza.myorder.mybidfood.http.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;

import nz.co.norvoza.myorder.mybidfood.http.Basket;
import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class SilentCheckoutTask extends AsyncTask<Void,Void,Void> {
    private String username, password;

    private Exception exp;

    private Checkout.CheckoutResult result;

    private Calendar deliverDate;

    private CheckoutSetting setting;

    private SilentCheckoutListener listener;

    public SilentCheckoutTask(String username, String password, CheckoutSetting checkoutSetting,
                              SilentCheckoutListener listener){
        this.username = username;
        this.password = password;

        this.setting = checkoutSetting;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            OnlineShop onlineShop = OnlineShop.login(username, password, true);

            Basket basket = onlineShop.getBasket();
            // A zero total skips checkout, so the listener gets a null result and a null
            // exception, meaning there was nothing to submit.
            if(basket.getTotal() != 0){
                // The setting is applied to the shop before checkout is called.
                onlineShop.setCheckoutSetting(setting);
                result = onlineShop.checkout(null);
            }

        }catch (Exception exp) {
            // Exceptions from login, reading the basket or checkout all end up here, and result
            // stays null.
            Log.e("MyOrder", "Exception", exp);
            this.exp = exp;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // There is no onCancelled override, so a cancelled task never calls the listener.
        if(listener!= null){
            listener.setCheckoutResult(result, exp);
        }
    }


    public interface SilentCheckoutListener{
        public void setCheckoutResult(Checkout.CheckoutResult checkoutResult, Exception exp);
    }
}
