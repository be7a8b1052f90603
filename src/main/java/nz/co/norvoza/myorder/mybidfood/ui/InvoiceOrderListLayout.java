/*
 * A horizontal bar of two option views, invoice and order, that switches which kind of previous
 * purchase the activity lists. Tapping invoice switches at once. Tapping order first checks
 * whether the activity's history records hold a credit request still to submit, and if so shows a
 * message that must be acknowledged instead of switching. A switch stores the choice on the
 * history records, resets the activity's type spinner, refreshes both options and then has the
 * activity redraw its records.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class InvoiceOrderListLayout extends LinearLayout {
    private OnlineShop.PrevPurchase records;
    private InvoiceOrderOptionLayout invoiceLayout;
    private InvoiceOrderOptionLayout orderLayout;
    private MainActivity mainActivity;
    private OnlineShop onlineShop;

    public InvoiceOrderListLayout(MainActivity mainActivity, OnlineShop onlineShop) {
        super(mainActivity);
        this.mainActivity = mainActivity;

        records = null;
        this.onlineShop = onlineShop;

        LinearLayout.LayoutParams lp = generateDefaultLayoutParams();
        lp.height = LayoutParams.MATCH_PARENT;
        lp.width = LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);

        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);

        if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            setId(View.generateViewId());
        }
        else {
            setId(Helper.generateViewId());
        }
        // Each option view is told which content kind it stands for. The bar's update and
        // setEnabled calls are passed on to both options.
        invoiceLayout = new InvoiceOrderOptionLayout(mainActivity,
                OnlineShop.PrevPurchase.CurrentContent.INVOICE, onlineShop);

        addView(invoiceLayout);
        invoiceLayout.setClickable(true);
        invoiceLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentContent(OnlineShop.PrevPurchase.CurrentContent.INVOICE);
            }
        });

        orderLayout = new InvoiceOrderOptionLayout(mainActivity,
                OnlineShop.PrevPurchase.CurrentContent.ORDER, onlineShop);
        addView(orderLayout);
        orderLayout.setClickable(true);
        orderLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrder();
            }
        });
    }

    /**
     * Blocks leaving the invoice view while a credit request still waits to be submitted. With no
     * history records the switch is attempted anyway, and it then does nothing.
     */
    private void showOrder() {
        OnlineShop.PrevPurchase historyRecords = mainActivity.getHistoryRecords();
        if( historyRecords != null && historyRecords.hasCreditRequestToSubmit() ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setCancelable(false).
                    setMessage("Please submit credit request first").
                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                          dialogInterface.dismiss();
                        }
                    }).show();
        }
        else {
            setCurrentContent(OnlineShop.PrevPurchase.CurrentContent.ORDER);
        }
    }

    /**
     * Does nothing when the activity has no history records. Otherwise the new content kind is
     * stored before the spinner reset, the option refresh and the record redraw, so each of those
     * reads the new choice.
     */
    private void setCurrentContent(OnlineShop.PrevPurchase.CurrentContent currentContent) {
        OnlineShop.PrevPurchase historyRecords = mainActivity.getHistoryRecords();
        if( historyRecords != null ) {
            historyRecords.setCurrentContent(currentContent);
            mainActivity.resetInvoiceOrderTypeSpinner();
            update();
            mainActivity.updateRecordsShow();
        }
    }

    /**
     * Refreshes both option views so they match the current content kind.
     */
    public void update() {
        invoiceLayout.update();
        orderLayout.update();
    }

    /**
     * Passes the enabled state on to both options, so disabling the bar also stops taps on invoice
     * and order.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invoiceLayout.setEnabled(enabled);
        orderLayout.setEnabled(enabled);
    }
}
