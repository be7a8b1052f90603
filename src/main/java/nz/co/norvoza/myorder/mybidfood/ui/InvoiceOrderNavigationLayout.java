/*
 * Draws a navigation bar with previous, up and next arrow icons for the invoice or order detail
 * screen. The shared records object decides which arrows are usable: invoices are checked when its
 * current content is INVOICE, and orders are checked otherwise. Prev and next ask MainActivity to
 * load the neighbouring record, and up switches records back to the matching list display and
 * refreshes the RecordsLayout. While viewing an invoice, all three actions are blocked by a modal
 * dialog when the current invoice's resetCreditRequestStatus() returns REQUESTED. setEnabled
 * re-applies the same neighbour checks so a disabled arrow is not turned back on.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.widget.ImageView;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class InvoiceOrderNavigationLayout extends android.support.constraint.ConstraintLayout {
    private MainActivity mainActivity;
    /**
     * Shared navigation state, read again on every click and on setEnabled, so the arrows follow
     * its current content at the time of use.
     */
    private OnlineShop.PrevPurchase records;
    private RecordsLayout recordsLayout;
    private OnlineShop onlineShop;

    private ImageView prevImgView;
    private ImageView upImgView;
    private ImageView nextImgView;

    /**
     * Builds the three icons, attaches their click handlers and lays them out in one pass. The
     * arrow images are chosen only here, from the records state at construction time.
     */
    public InvoiceOrderNavigationLayout(final MainActivity mainActivity, RecordsLayout recordsLayout, OnlineShop.PrevPurchase records, OnlineShop onlineShop) {
        super(mainActivity);

        this.mainActivity = mainActivity;
        this.recordsLayout = recordsLayout;
        this.records = records;
        this.onlineShop = onlineShop;

        // Fills the parent's width so the up arrow can centre and the side arrows can sit at the
        // edges; the height wraps the icons plus their margins.
        LayoutParams params = generateDefaultLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        params.width = LayoutParams.MATCH_PARENT;
        setLayoutParams(params);

        // An id is required because the ConstraintSet calls below address views by id.
        // View.generateViewId exists only from API 17, so older devices use the Helper
        // counterpart.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            setId(View.generateViewId());
        else setId(Helper.generateViewId());

        prevImgView = new ImageView(mainActivity);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            prevImgView.setId(View.generateViewId());
        else prevImgView.setId(Helper.generateViewId());

        prevImgView.setClickable(true);
        // The listener is attached even when the arrow starts disabled; a disabled View does not
        // deliver clicks, so the enabled flag alone gates navigation.
        prevImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatePrev();
            }
        });

        // In invoice mode the previous arrow depends on the invoice list, otherwise on the order
        // list; the disabled drawable and the enabled flag are set together so the look matches
        // the behaviour.
        if (records.getCurrentContent().equals(OnlineShop.PrevPurchase.CurrentContent.INVOICE)) {
            if (records.hasPrevInvoice()) {
                prevImgView.setImageResource(R.drawable.navigate_prev);
                prevImgView.setEnabled(true);
            } else {
                prevImgView.setImageResource(R.drawable.navigate_prev_disabled);
                prevImgView.setEnabled(false);
            }
        } else {
            if (records.hasPrevOrder()) {
                prevImgView.setImageResource(R.drawable.navigate_prev);
                prevImgView.setEnabled(true);
            } else {
                prevImgView.setImageResource(R.drawable.navigate_prev_disabled);
                prevImgView.setEnabled(false);
            }
        }

        addView(prevImgView);

        upImgView = new ImageView(mainActivity);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            upImgView.setId(View.generateViewId());
        else upImgView.setId(Helper.generateViewId());
        upImgView.setClickable(true);
        // Up always has a target (the list), so it gets no disabled image here.
        upImgView.setImageResource(R.drawable.navigate_up);
        addView(upImgView);
        upImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });

        nextImgView = new ImageView(mainActivity);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            nextImgView.setId(View.generateViewId());
        else nextImgView.setId(Helper.generateViewId());

        nextImgView.setClickable(true);
        if (records.getCurrentContent().equals(OnlineShop.PrevPurchase.CurrentContent.INVOICE)) {
            if (records.hasNextInvoice()) {
                nextImgView.setImageResource(R.drawable.navigate_next);
                nextImgView.setEnabled(true);
            } else {
                nextImgView.setImageResource(R.drawable.navigate_next_disabled);
                nextImgView.setEnabled(false);
            }
        } else {
            if (records.hasNextOrder()) {
                nextImgView.setImageResource(R.drawable.navigate_next);
                nextImgView.setEnabled(true);
            } else {
                nextImgView.setImageResource(R.drawable.navigate_next_disabled);
                nextImgView.setEnabled(false);
            }
        }
        addView(nextImgView);
        nextImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateNext();
            }
        });

        // Each clone copies the constraints already applied to this layout, so the three
        // clone/connect/apply rounds add up instead of replacing each other. ConstraintSet margins
        // are raw pixels, not dp.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        // Prev is pinned 60 px from the start edge; the 30 px top and 20 px bottom margins give
        // the wrap-content bar its vertical spacing around the icons.
        constraintSet.connect(prevImgView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 60);
        constraintSet.connect(prevImgView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 30);
        constraintSet.connect(prevImgView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);


        constraintSet.clone(this);
        // Up is centred horizontally and uses the same vertical margins as prev and next, so all
        // three line up.
        constraintSet.centerHorizontally(upImgView.getId(), getId());
        constraintSet.connect(upImgView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 30);
        constraintSet.connect(upImgView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        constraintSet.clone(this);
        // Next mirrors prev, pinned 60 px from the end edge.
        constraintSet.connect(nextImgView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 60);
        constraintSet.connect(nextImgView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 30);
        constraintSet.connect(nextImgView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);
    }

    /**
     * Returns to the list that matches the current content. For an invoice whose
     * resetCreditRequestStatus() returns REQUESTED, it shows the dialog and returns without
     * changing the display. Orders go straight to ORDER_LIST.
     */
    private void navigateUp() {
        if (records.getCurrentContent().equals(OnlineShop.PrevPurchase.CurrentContent.INVOICE)) {
            Invoice invoice = records.getCurrentInvoice();
            // Short-circuit evaluation means resetCreditRequestStatus() is called only when a
            // current invoice exists; with no current invoice the move to the list is allowed.
            if (invoice != null && invoice.resetCreditRequestStatus() == Invoice.CreditRequest.Status.REQUESTED) {
                // setCancelable(false) makes the user tap OK rather than dismiss the dialog with
                // back or an outside touch.
                AlertDialog.Builder creditRequestSubmissionAlertDialog = new AlertDialog.Builder(mainActivity)
                        .setCancelable(false)
                        .setMessage("Please submit credit request first")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                creditRequestSubmissionAlertDialog.show();
                return;
            }
            records.setCurrentDisplay(OnlineShop.PrevPurchase.CurrentDisplay.INVOICE_LIST);
        } else records.setCurrentDisplay(OnlineShop.PrevPurchase.CurrentDisplay.ORDER_LIST);
        // Runs after either display value is set, so the records layout is rebuilt for the list
        // that was just selected.
        recordsLayout.update();
    }

    /**
     * Loads the previous invoice or order through MainActivity and uses the same credit-request
     * gate as navigateUp. This view does not change records itself; any change in the current
     * record has to come from MainActivity's loading.
     */
    private void navigatePrev() {
        if (records.getCurrentContent().equals(OnlineShop.PrevPurchase.CurrentContent.INVOICE)) {
            Invoice invoice = records.getCurrentInvoice();
            if (invoice != null && invoice.resetCreditRequestStatus() == Invoice.CreditRequest.Status.REQUESTED) {
                AlertDialog.Builder creditRequestSubmissionAlertDialog = new AlertDialog.Builder(mainActivity)
                        .setCancelable(false)
                        .setMessage("Please submit credit request first")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                creditRequestSubmissionAlertDialog.show();
                return;
            }
            // Checking hasPrevInvoice again means getPrevInvoice is only called when a previous
            // invoice exists, even if the arrow's enabled state is stale.
            if (records.hasPrevInvoice()) mainActivity.readInvoiceDetails(records.getPrevInvoice(), false);
        } else {
            if (records.hasPrevOrder()) mainActivity.readOrderDetails(records.getPrevOrder());
        }
    }

    /**
     * The mirror of navigatePrev, for the next invoice or order.
     */
    private void navigateNext() {
        if (records.getCurrentContent().equals(OnlineShop.PrevPurchase.CurrentContent.INVOICE)) {
            Invoice invoice = records.getCurrentInvoice();
            if (invoice != null && invoice.resetCreditRequestStatus() == Invoice.CreditRequest.Status.REQUESTED) {
                AlertDialog.Builder creditRequestSubmissionAlertDialog = new AlertDialog.Builder(mainActivity)
                        .setCancelable(false)
                        .setMessage("Please submit credit request first")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                creditRequestSubmissionAlertDialog.show();
                return;
            }
            if (records.hasNextInvoice()) mainActivity.readInvoiceDetails(records.getNextInvoice(), false);
        } else {
            if (records.hasNextOrder()) mainActivity.readOrderDetails(records.getNextOrder());
        }
    }

    /**
     * Enabling the bar does not blindly enable every arrow. For example, with content INVOICE,
     * hasPrevInvoice false and hasNextInvoice true, setEnabled(true) leaves prev disabled and
     * enables next and up. Only the enabled flags change here; the arrow drawables chosen in the
     * constructor stay as they are.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            if (records.getCurrentContent().equals(OnlineShop.PrevPurchase.CurrentContent.INVOICE)) {
                if (records.hasPrevInvoice()) prevImgView.setEnabled(enabled);
                else prevImgView.setEnabled(false);
                if (records.hasNextInvoice()) nextImgView.setEnabled(enabled);
                else nextImgView.setEnabled(false);

            } else {
                if (records.hasPrevOrder()) prevImgView.setEnabled(enabled);
                else prevImgView.setEnabled(false);
                if (records.hasNextOrder()) nextImgView.setEnabled(enabled);
                else nextImgView.setEnabled(false);
            }
        } else {
            // Disabling turns off both arrows regardless of whether neighbours exist.
            prevImgView.setEnabled(false);
            nextImgView.setEnabled(false);
        }
        // Up has no neighbour condition, so it follows the flag directly.
        upImgView.setEnabled(enabled);
    }
}
