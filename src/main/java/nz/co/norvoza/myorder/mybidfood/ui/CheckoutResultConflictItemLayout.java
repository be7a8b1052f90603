/*
 * Lists the items that a checkout result reports as conflicting, one checkbox each, so the user
 * can tick which ones to place on back order. Ticking and unticking update backOrderItems, which
 * the caller reads through getBackOrderItems.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.Checkout;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class CheckoutResultConflictItemLayout extends LinearLayout {

    private MainActivity mainActivity;
    private Checkout.CheckoutResult checkoutResult;
    private OnlineShop onlineShop;
    /**
     * Holds the ticked items in tick order, without duplicates; only enabled checkboxes can add to
     * it.
     */
    private ArrayList<Checkout.ConflictItem> backOrderItems;


    public CheckoutResultConflictItemLayout(final MainActivity context, Checkout.CheckoutResult checkoutResult, OnlineShop onlineShop) {
        super(context);

        this.mainActivity = context;
        this.checkoutResult = checkoutResult;
        this.onlineShop = onlineShop;
        backOrderItems = new ArrayList<>();
        int backOrderCount = 0;

        Helper.setViewId(this);
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lp = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 10, 10, 10);
        this.setLayoutParams(lp);

        TextView msgTxtView = new TextView(context);
        msgTxtView.setText("Please tick the products for back order");
        Helper.setViewId(msgTxtView);
        msgTxtView.setTextColor(Color.BLACK);
        msgTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        msgTxtView.setTypeface(null, Typeface.BOLD);
        this.addView(msgTxtView);

        int count = checkoutResult.getConflictItemCount();
        for (int i=0; i < count; i++) {
            final Checkout.ConflictItem item = checkoutResult.getConflictItem(i);
            final CheckBox checkBox;
            checkBox = new CheckBox(context);
            checkBox.setTextColor(Color.BLACK);
            // The unavailable quantity is shown with up to two decimals and no trailing zeros: 2.5
            // shows as 2.5, 3.0 as 3 and 1.234 as 1.23.
            String text = item.getProductDescription()+" "+new DecimalFormat("0.##").format(item.getUnavailableQuantity())+" "+item.getUomName();
            // Items that cannot be back ordered get a disabled box and are not counted, so they
            // never enter backOrderItems.
            if (!item.isBackOrderAvailable()) {
                text += " (Unavailable)";
                checkBox.setEnabled(false);
            } else {
                backOrderCount++;
            }
            checkBox.setText(text);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b == true) {
                        // The contains check keeps the list free of repeats if the listener fires
                        // with true again for the same item.
                        if (!backOrderItems.contains(item)) {
                            backOrderItems.add(item);
                        }
                    } else {
                        backOrderItems.remove(item);
                    }
                }
            });
            this.addView(checkBox);
        }

        // When no item can be back ordered, every box is disabled, so the instruction to tick is
        // replaced.
        if (backOrderCount == 0) {
            msgTxtView.setText("Those products are unavailable now and can't put them in back order");
        }
    }

    /**
     * Returns the live list, so it also reflects ticks made after this call.
     */
    public ArrayList<Checkout.ConflictItem> getBackOrderItems() {
        return backOrderItems;
    }
}
