/*
 * Builds a single tab-like label for one kind of purchase history content (invoices or orders),
 * named by that content's display name. update() re-reads the history records from MainActivity
 * and restyles the label. The background is white when the records' current content is this tab's
 * content and green otherwise. The text is red whenever this tab's list is non-empty; otherwise it
 * uses colours that contrast with the background. equals treats two tabs with the same content as
 * equal.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.constraint.ConstraintSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class InvoiceOrderOptionLayout extends android.support.constraint.ConstraintLayout {
    /**
     * The content this tab stands for; it is set once and is the only field equals compares.
     */
    private OnlineShop.PrevPurchase.CurrentContent currentContent;
    private MainActivity mainActivity;
    /**
     * Replaced on every update() from MainActivity and may be null, which update() treats as
     * "nothing selected".
     */
    private OnlineShop.PrevPurchase records;
    private OnlineShop onlineShop;

    private TextView nameTxtView;

    public OnlineShop.PrevPurchase.CurrentContent getCurrentContent() {
        return currentContent;
    }

    public InvoiceOrderOptionLayout(final MainActivity mainActivity, OnlineShop.PrevPurchase.CurrentContent currentContent, OnlineShop onlineShop) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.currentContent = currentContent;
        this.onlineShop = onlineShop;

        // Takes the parent's full height and only as much width as the label needs.
        LayoutParams params = generateDefaultLayoutParams();
        params.height = LayoutParams.MATCH_PARENT;
        params.width = LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            setId(View.generateViewId());
        else setId(Helper.generateViewId());


        nameTxtView = new TextView(mainActivity);
        nameTxtView.setText(currentContent.getDisplayName());
        nameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        nameTxtView.setTypeface(null, Typeface.BOLD);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            nameTxtView.setId(View.generateViewId());
        else nameTxtView.setId(Helper.generateViewId());
        addView(nameTxtView);

        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(this);
        // Unlike the navigation bar, these margins are converted from dp (1 dp start, 3 dp end),
        // so the spacing scales with screen density.
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, Helper.getPixelFromDp(mainActivity, 1));
        constraintSet.connect(nameTxtView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, Helper.getPixelFromDp(mainActivity, 3));
        constraintSet.centerVertically(nameTxtView.getId(), getId());
        constraintSet.applyTo(this);

        // The tab's own green background lets the unselected green label blend into it, while the
        // white selected label stands out.
        setBackgroundColor(mainActivity.getResources().getColor(R.color.toolbar_green));

        // Called here so the tab shows the correct colours as soon as it is created, not only
        // after the first external refresh.
        update();
    }

    /**
     * Recomputes both the label's background and its text colour from the latest records. It can
     * be called again whenever selection or list sizes change.
     */
    public void update() {
        records = mainActivity.getHistoryRecords();
        if (records != null) {
            if (records.getCurrentContent().equals(currentContent)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    nameTxtView.setBackground(mainActivity.getDrawable(R.drawable.white_textview_bk));
                else nameTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.white_textview_bk));
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    nameTxtView.setBackground(mainActivity.getDrawable(R.drawable.green_textview_bk));
                else nameTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.green_textview_bk));
            }
            // Counts the list belonging to this tab's content, not to the records' current
            // content, so an unselected tab still reflects its own list.
            int size;
            if (currentContent.equals(OnlineShop.PrevPurchase.CurrentContent.INVOICE))
                size = records.getInvoiceList().size();
            else size = records.getOrderList().size();
            // A non-empty list wins over selection: an INVOICE tab with three invoices shows red
            // text whether or not it is selected.
            if (size > 0) nameTxtView.setTextColor(Color.RED);
            else {
                // For an empty list, the selected tab uses green text on its white background, and
                // an unselected tab uses white text on green.
                if (records.getCurrentContent().equals(currentContent)) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        nameTxtView.setTextColor(mainActivity.getColor(R.color.toolbar_green));
                    else //noinspection deprecation
                        nameTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
                } else nameTxtView.setTextColor(Color.WHITE);
            }
        } else {
            // With no records, the tab falls back to the unselected look: green background with
            // white text.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                nameTxtView.setBackground(mainActivity.getDrawable(R.drawable.green_textview_bk));
            else nameTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.green_textview_bk));
            nameTxtView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Two tabs are equal exactly when they represent the same content; the activity, shop and
     * cached records are ignored.
     */
    @Override
    public boolean equals(Object that) {
        boolean isEquals;
        if (that != null && that instanceof InvoiceOrderOptionLayout) {
            InvoiceOrderOptionLayout invoiceOrderOptionLayout = (InvoiceOrderOptionLayout) that;
            isEquals = currentContent.equals(invoiceOrderOptionLayout.currentContent);
        } else isEquals = false;
        return (isEquals);
    }
}
