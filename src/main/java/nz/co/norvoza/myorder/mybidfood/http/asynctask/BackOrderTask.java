/*
 * Runs a back-order checkout in the background. It first copies the unavailable quantity of each
 * conflict item that allows back order onto the matching product in the shop's order forms. It
 * then loads every order form that now has something to order into the shop and calls
 * backOrderCheckout. Exceptions are logged and stored rather than thrown, so the listener receives
 * the result, the exception and a cancelled flag on the UI thread. The optional progress dialog is
 * created in the constructor, shown in onPreExecute and dismissed in onPostExecute or onCancelled.
 */
package nz.co.norvoza.myorder.mybidfood.http.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;
import nz.co.norvoza.myorder.mybidfood.ui.ProgressDialog;

public class BackOrderTask extends AsyncTask<Void,Void,Void> {
    private OnlineShop onlineShop;

    private ArrayList<Product> products;

    private ArrayList<Checkout.ConflictItem> backOrderItems;

    private Activity activity;

    private ProgressDialog dlg;

    private BackOrderListener listener;

    private Checkout.CheckoutResult checkoutResult;

    private Exception exp;

    private boolean showProgress;


    /**
     * The dialog is created here only when showProgress is true, and the later callbacks check it
     * for null. The conflict list is kept by reference and read later in doInBackground.
     */
    public BackOrderTask(Activity activity, ArrayList<Checkout.ConflictItem> conflictItems, OnlineShop onlineShop, boolean showProgress,
                         BackOrderListener listener){
        this.activity = activity;
        this.onlineShop = onlineShop;
        this.showProgress = showProgress;
        this.products = new ArrayList<Product>();

        this.backOrderItems = conflictItems;
        this.listener = listener;
        if(showProgress){
            dlg = new ProgressDialog(activity,this, "");
        }
    }

    /**
     * Constructor. Shows a progress dialog while running.
     * @param activity The current activity
     * @param backOrderItems The current conflict items, they are the back order items which the order quantity greater than available quantity.
     */
    public BackOrderTask(Activity activity, ArrayList<Checkout.ConflictItem> backOrderItems, OnlineShop onlineShop,
                         BackOrderListener listener){
        // Shows a progress dialog by default.
        this(activity, backOrderItems, onlineShop, true,listener);
    }

    @Override

    protected Void doInBackground(Void... params) {
        try{

            ArrayList<OrderForm> orderForms = onlineShop.getOrderFormsList();
            for(Checkout.ConflictItem backOrderItem : backOrderItems ) {
                // for back order check out, order quantity is set as unavailable quantity
                if(backOrderItem.isBackOrderAvailable()) {
                    // Items without back order available are skipped, and their products keep
                    // their current order quantity.
                    String productCode = backOrderItem.getProductCode();
                    double backOrderQty = backOrderItem.getUnavailableQuantity();
                    String uomName = backOrderItem.getUomName();
                    // Forms are searched in list order, and the break stops at the first form
                    // holding the product code. If no form has the code, the item is silently
                    // ignored.
                    for (OrderForm orderForm : orderForms) {
                        Product product = orderForm.getProductByProductCode(productCode);
                        if (product != null) {
                            product.setOrderQuantity(backOrderQty, uomName);
                            break;
                        }
                    }
                }
            }

            // Only forms with something to order are loaded, one at a time, each made current just
            // before loadOrder is called.
            for(OrderForm orderForm : orderForms){
                if(orderForm.hasProductToOrder()){
                    onlineShop.setCurrentOrderForm(orderForm);
                    onlineShop.loadOrder();
                }
            }

            // If anything above throws, this line is not reached and checkoutResult stays null.
            checkoutResult = onlineShop.backOrderCheckout();

        }catch (Exception exp) {
            // Quantities already set before a failure are not rolled back.
            Log.e("MyOrder", "Exception", exp);
            this.exp = exp;
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        if(dlg!= null)
            dlg.show("Back order checkout...");

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(dlg!= null && dlg.isShowing()){
            dlg.dismiss();
        }

        if(listener!= null){
            listener.setCheckoutResult(checkoutResult, exp, false);
        }
    }

    @Override
    protected void onCancelled() {
        if(dlg!= null && dlg.isShowing()){
            dlg.dismiss();
        }
        if(listener!= null){
            // This runs instead of onPostExecute. checkoutResult and exp hold whatever
            // doInBackground set before the cancel, so either may be null.
            listener.setCheckoutResult(checkoutResult, exp, true);
        }
    }

    public interface BackOrderListener{
        public void setCheckoutResult(Checkout.CheckoutResult checkoutResult, Exception exp, boolean cancelled);
    }

}
