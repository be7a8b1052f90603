/*
 * A tab for one WarehouseAccount: a bold label with the warehouse description on a toolbar-green
 * tab. update sets two things separately. The label background is white when this warehouse's
 * account code equals the shop's current checkout warehouse code, and green otherwise. The text
 * color is red when the basket has lines for this account; if it has none, the text is green when
 * selected and white when not. Equality and enabling are tied to the account code and to the
 * label.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class WarehouseAccountLayout extends ConstraintLayout {
    private Context context;
    private WarehouseAccount warehouse;
    private OnlineShop shop;
    private TextView nameTxtView;
    public WarehouseAccountLayout(Context context, WarehouseAccount warehouse, final OnlineShop shop) {
        super(context);
        this.context = context;
        this.warehouse = warehouse;
        this.shop = shop;

        // Inside this class, LayoutParams resolves to ConstraintLayout.LayoutParams; the tab fills
        // the strip's height and wraps its label's width.
        LayoutParams parameters = this.generateDefaultLayoutParams();
        parameters.height = LayoutParams.MATCH_PARENT;
        parameters.width = LayoutParams.WRAP_CONTENT;
        this.setLayoutParams(parameters);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.setId(View.generateViewId());
        else
            this.setId(Helper.generateViewId());

        this.nameTxtView = new TextView(context);
        this.nameTxtView.setText(this.warehouse.getWarehouseDescription());
        this.nameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.nameTxtView.setTypeface(null, Typeface.BOLD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.nameTxtView.setId(View.generateViewId());
        else
            this.nameTxtView.setId(Helper.generateViewId());
        this.addView(nameTxtView);

        // The set is cloned only after the label has been added and both views have ids, so that
        // connect can reference them.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);

        // The 1dp and 3dp margins leave a thin band of the tab's own green around the label's
        // drawable.
        constraintSet.connect(this.nameTxtView.getId(), ConstraintSet.START, this.getId(), ConstraintSet.START, Helper.getPixelFromDp(context, 1));
        constraintSet.connect(this.nameTxtView.getId(), ConstraintSet.END, this.getId(), ConstraintSet.END, Helper.getPixelFromDp(context, 3));
        constraintSet.centerVertically(this.nameTxtView.getId(), this.getId());
        constraintSet.applyTo(this);

        this.setBackgroundColor(context.getResources().getColor(R.color.toolbar_green));

        this.update();
    }

    public WarehouseAccount getWarehouseAccount() {
        return this.warehouse;
    }
    public void update() {

        // Selection is matched on the account code, and the shop's current checkout code must be
        // non-null because equals is called on it.
        boolean selected = this.shop.getCurrentCheckoutWarehouseCode().equals(this.warehouse.getAccountCode());
        if(selected) {
            if (Build.VERSION.SDK_INT >= 21)
                this.nameTxtView.setBackground(context.getDrawable(R.drawable.white_textview_bk));
            else
                this.nameTxtView.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.white_textview_bk));
        } else {
            if (Build.VERSION.SDK_INT >= 21)
                this.nameTxtView.setBackground(context.getDrawable(R.drawable.green_textview_bk));
            else
                this.nameTxtView.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.green_textview_bk));
        }

        // Warehouses with lines in the basket are highlighted in red
        if(this.shop.getBasket().getLinesForWarehouseAccount(this.warehouse.getAccountCode()).size() > 0) {
            this.nameTxtView.setTextColor(Color.RED);
        } else {
            if(selected) {
                if( Build.VERSION.SDK_INT >= 23)
                    this.nameTxtView.setTextColor(this.context.getColor(R.color.toolbar_green));
                else
                    this.nameTxtView.setTextColor(this.context.getResources().getColor(R.color.toolbar_green));
            } else
                this.nameTxtView.setTextColor(Color.WHITE);
        }
    }
    /**
     * Two layouts are equal when their warehouses have the same account code, even if they are
     * different views. Null or any other type gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o != null && o instanceof WarehouseAccountLayout) {

            WarehouseAccountLayout layout = (WarehouseAccountLayout) o;
            result = this.warehouse.getAccountCode().equals(layout.warehouse.getAccountCode());
        }
        return result;
    }
    /**
     * The enabled state is passed on to the label as well, so its drawing follows the tab's state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.nameTxtView.setEnabled(enabled);
    }
}
