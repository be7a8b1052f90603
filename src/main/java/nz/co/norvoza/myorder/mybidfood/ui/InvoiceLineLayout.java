/*
 * Builds one row of an invoice listing for a single invoice line: the product description and pack
 * size, the unit price with its unit of measure, and the quantity, positioned with ConstraintSet
 * inside a row with a bottom border. A double tap on a line with a non-zero extended price opens a
 * popup menu. Its view item opens the line's credit request in a CreditRequestViewerLayout dialog,
 * and any other item opens a CreditRequestCreatorLayout dialog for the product read from the local
 * database. Closing either dialog calls update, which recolours the product name by request status
 * and refreshes the invoice-wide request state and the activity's email button. The line, invoice,
 * shop and activity passed to the constructor are shared by all of these callbacks.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.GravityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.DecimalFormat;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Product;

/**
 * The row keeps the invoice line it shows, so later taps and dialogs always act on the same line
 * and invoice that built it.
 */
public class InvoiceLineLayout extends ConstraintLayout {
    private TextView productNameTxtView;
    private TextView packSizeTxtView;
    private TextView priceTxtView;
    private TextView qtyTxtView;
    private TextView subTotalTxtView;
    /**
     * Package-visible state that the gesture, menu and dialog callbacks read. The line is read
     * again on every update, so its colour follows changes made to its credit request elsewhere.
     */
    Invoice.Line line;
    Invoice invoice;
    OnlineShop onlineShop;
    MainActivity mainActivity;

    /**
     * Returns the line given to the constructor, so a caller holding the row can find the invoice
     * line behind it.
     */
    public Invoice.Line getLine() {
        return line;
    }

    public InvoiceLineLayout(MainActivity mainActivity, Invoice.Line line, Invoice invoice,
                             OnlineShop onlineShop) {
        super(mainActivity);

        this.invoice = invoice;
        this.line = line;
        this.onlineShop = onlineShop;
        this.mainActivity = mainActivity;


        // The screen width in pixels is read once here. The name and pack size views are later
        // fixed at half of it, for example 540 px on a 1080 px wide screen, which leaves the right
        // half for the quantity.
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        // A width of MATCH_PARENT lets the end-anchored quantity reach the right edge of the
        // parent. WRAP_CONTENT height makes the row as tall as its stacked text views.
        ConstraintLayout.LayoutParams lp = generateDefaultLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(lp);
        // ConstraintSet.connect refers to views by id, so the row and each child need a unique id.
        // View.generateViewId exists only from API 17, and Helper.generateViewId is used below
        // that.
        int layoutId;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutId = View.generateViewId();
        }
        else {
            layoutId = Helper.generateViewId();
        }
        setId(layoutId);
        // Context.getDrawable is API 21. Older releases load the same drawable through the
        // deprecated Resources call.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setBackground(mainActivity.getDrawable(R.drawable.bottom_border));
        }
        else {
            setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.bottom_border));
        }

        productNameTxtView = new TextView(mainActivity);
        productNameTxtView.setText(line.getDescription());
        productNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        productNameTxtView.setTypeface(null, Typeface.BOLD);
        productNameTxtView.setTextColor(Color.BLACK);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            productNameTxtView.setId(View.generateViewId());
        }
        else {
            productNameTxtView.setId(Helper.generateViewId());
        }
        productNameTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(productNameTxtView);
        // setWidth after addView fixes the text view at half the screen width, so a long
        // description wraps onto more lines instead of running into the quantity column.
        productNameTxtView.setWidth(screenWidth/2);

        packSizeTxtView = new TextView(mainActivity);
        packSizeTxtView.setText(line.getPackSize());
        packSizeTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        int packSizeTxtViewId;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            packSizeTxtViewId = View.generateViewId();
        }
        else {
            packSizeTxtViewId = Helper.generateViewId();
        }
        packSizeTxtView.setId(packSizeTxtViewId);
        packSizeTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(packSizeTxtView);
        // The pack size uses the same half-screen width as the name, so the two left-hand lines
        // wrap at the same edge.
        packSizeTxtView.setWidth(screenWidth/2);

        double price = line.getUnitPrice();
        String uomDescription = line.getUOM();
        DecimalFormat priceFormatter = new DecimalFormat("0.00");
        // The price always shows two decimals, then a slash and the unit of measure. For example,
        // 12.5 per "kg" becomes "$12.50/kg".
        String priceStr = "$" + priceFormatter.format(price) + "/" + uomDescription;
        priceTxtView = new TextView(mainActivity);
        priceTxtView.setText(priceStr);
        priceTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        int priceTxtViewId;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            priceTxtViewId = View.generateViewId();
        }
        else {
            priceTxtViewId = Helper.generateViewId();
        }
        priceTxtView.setId(priceTxtViewId);
        priceTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(priceTxtView);

        qtyTxtView = new TextView(mainActivity);
        // The pattern "0.##" drops trailing zeros, so 2.0 shows as "2" and 1.50 shows as "1.5". It
        // keeps at most two decimals.
        DecimalFormat qtyFormat = new DecimalFormat("0.##");
        String qtyStr = qtyFormat.format(line.getQuantity());
        qtyTxtView.setText(qtyStr);
        qtyTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        qtyTxtView.setTypeface(null, Typeface.BOLD);
        qtyTxtView.setTextColor(Color.BLACK);

        int qtyTxtViewId;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            qtyTxtViewId = View.generateViewId();
        }
        else {
            qtyTxtViewId = Helper.generateViewId();
        }
        qtyTxtView.setId(qtyTxtViewId);
        qtyTxtView.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(qtyTxtView);
        // END gravity aligns the quantity text to the trailing side of its own box.
        qtyTxtView.setGravity(GravityCompat.END);


        // The left column is stacked from the bottom up. Price is tied to the row bottom, pack
        // size sits just above price, and the name sits just above pack size and is also tied to
        // the row top. Each block clones the layout's current constraints, adds its connections
        // and applies them back, so connections made by earlier blocks are kept.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(productNameTxtView.getId(),
                ConstraintSet.TOP,
                getId(),
                ConstraintSet.TOP,
                Helper.getPixelFromDp(mainActivity, 3));
        constraintSet.connect(productNameTxtView.getId(),
                ConstraintSet.START,
                getId(),
                ConstraintSet.START,
                Helper.getPixelFromDp(mainActivity, 5));
        constraintSet.connect(productNameTxtView.getId(),
                ConstraintSet.BOTTOM,
                packSizeTxtView.getId(),
                ConstraintSet.TOP,
                Helper.getPixelFromDp(mainActivity, 1));
        constraintSet.applyTo(this);

        // Pack size gets the same start margin as the name, and its bottom is linked to the top of
        // the price view. The name's bottom hangs from its top.
        constraintSet.clone(this);
        constraintSet.connect(packSizeTxtView.getId(),
                ConstraintSet.START,
                getId(),
                ConstraintSet.START,
                Helper.getPixelFromDp(mainActivity, 5));
        constraintSet.connect(packSizeTxtView.getId(),
                ConstraintSet.BOTTOM,
                priceTxtView.getId(),
                ConstraintSet.TOP,
                Helper.getPixelFromDp(mainActivity, 1));
        constraintSet.applyTo(this);

        // Price is the base of the left stack. Its bottom is tied to the row bottom with the same
        // margin that the name uses at the top.
        constraintSet.clone(this);
        constraintSet.connect(priceTxtView.getId(),
                ConstraintSet.START,
                getId(),
                ConstraintSet.START,
                Helper.getPixelFromDp(mainActivity, 5));
        constraintSet.connect(priceTxtView.getId(),
                ConstraintSet.BOTTOM,
                getId(),
                ConstraintSet.BOTTOM,
                Helper.getPixelFromDp(mainActivity, 3));
        constraintSet.applyTo(this);


        // The quantity is anchored only to the row's end and bottom, so it sits at the bottom
        // right, level with the price's bottom margin. Its 15 dp end margin keeps it clear of the
        // row edge.
        constraintSet.clone(this);
        constraintSet.connect(qtyTxtView.getId(),
                ConstraintSet.END,
                getId(),
                ConstraintSet.END,
                Helper.getPixelFromDp(mainActivity, 15));
        constraintSet.connect(qtyTxtView.getId(),
                ConstraintSet.BOTTOM,
                getId(),
                ConstraintSet.BOTTOM,
                Helper.getPixelFromDp(mainActivity, 3));
        constraintSet.applyTo(this);

        // Runs once at construction, so a line that already has a credit request shows the
        // matching colour straight away.
        update();
        // Raw touches go to a GestureDetectorCompat. onDown returns true, so the listener consumes
        // ACTION_DOWN and keeps getting the rest of the gesture. Without that, the second tap of a
        // double tap would never reach the detector.
        setOnTouchListener(new OnTouchListener() {
            private GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(mainActivity,
                    new GestureDetector.SimpleOnGestureListener(){
                       @Override
                       public boolean onDown(MotionEvent evemt) {
                           return true;
                       }

                       @Override
                       public boolean onDoubleTap(MotionEvent event) {
                           doubleTapped();
                           return false;
                       }
                    });

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetectorCompat.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * A line whose extended price is exactly 0.0 opens no menu. Otherwise the popup is anchored to
     * this row, and the view item is enabled only when the line has a credit request whose status
     * is not NO_REQUEST.
     */
    private void doubleTapped() {
        if( line.getExtendedPrice() != 0.0) {
            PopupMenu creditRequestOptionMenu = new PopupMenu(mainActivity, this);
            creditRequestOptionMenu.getMenuInflater().inflate(R.menu.credit_request_popup_menu,
                    creditRequestOptionMenu.getMenu());
            creditRequestOptionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Routes the chosen item to the view or create flow. Returning false leaves
                    // the click unconsumed by this listener.
                    creditRequestPopupMenuClicked(menuItem);
                    return false;
                }
            });

            MenuItem menuItem = creditRequestOptionMenu.getMenu().findItem(R.id.view_credit_request_menu_item);
            // If the inflated menu has no view item, the enabling step is skipped and the menu
            // still shows.
            if (menuItem != null) {
                Invoice.CreditRequest creditRequest = line.getCreditRequest();
                if( creditRequest == null) {
                    menuItem.setEnabled(false);
                }
                else {
                    Invoice.CreditRequest.Status status = creditRequest.getStatus();
                    if (status.equals(Invoice.CreditRequest.Status.NO_REQUEST)) {
                        menuItem.setEnabled(false);
                    } else {
                        menuItem.setEnabled(true);
                    }
                }
            }
            // show returns without waiting for a choice, so the update right after it reflects the
            // line's state before any item is picked.
            creditRequestOptionMenu.show();
            update();
        }
    }

    /**
     * Only the view item opens the viewer. Every other item in the menu starts the create flow.
     */
    private void creditRequestPopupMenuClicked(MenuItem menuItem) {
        if( menuItem.getItemId() == R.id.view_credit_request_menu_item ) {
            showCreditRequest();
        }
        else {
            createCreditRequest();
        }
    }

    /**
     * The product is looked up by the line's product code and the shop's user info, and the
     * database is closed before any dialog is built. If no product is found, nothing is shown. Any
     * exception thrown while building or showing the dialog is logged and leaves the row
     * unchanged.
     */
    private void createCreditRequest() {
        try {
            DatabaseManager dbManager = new DatabaseManager(mainActivity);
            Product product = dbManager.readProduct(line.getProductCode(), onlineShop.getUserInfo());
            dbManager.close();
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            if (product != null) {
                // The line's existing credit request, which may be null, is passed in, so the
                // creator layout can start from a request that was saved earlier.
                final CreditRequestCreatorLayout layout =
                        new CreditRequestCreatorLayout(mainActivity, line.getCreditRequest(), line,
                                product, invoice, onlineShop);
                // Email Now and Save are registered with null listeners and rewired in onShow.
                // AlertDialog dismisses itself after its own button listeners run, and this lets
                // the dialog stay open while the layout decides whether to close. Cancel uses a
                // normal listener and always closes.
                final AlertDialog dlg = builder.setTitle("Credit Request").
                        setCancelable(false).
                        setPositiveButton("Email Now", null)
                        .setNegativeButton("Save", null)
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setView(layout).create();
                // getButton only returns usable buttons once the dialog is shown, so the
                // overriding click listeners are attached in onShow.
                dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button emailNowBtn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button saveBtn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                        emailNowBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestCreditDlgPositiveBtnClicked(dlg, layout);
                            }
                        });
                        saveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Save closes the dialog only when saveCreditRequest reports
                                // success. Otherwise the dialog stays open with the entered data.
                                if (requestCreditDlgNegativeBtnClicked(dlg, layout)) {
                                    dlg.dismiss();
                                }
                            }
                        });
                    }
                });
                // setCancelable(false) blocks the back key and outside touches. This listener only
                // logs a cancel that still happens.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Log.e("MyOrder", "Dialog cancelled");
                    }
                });
                // Every way of closing, whether Email Now, Save or Cancel, ends here, so the name
                // colour and the email button are refreshed after any change.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        update();
                    }
                });
                dlg.show();
            }
        }
        catch( Exception exp ) {
            Log.e("MyOrder", "Exception", exp);
        }

    }

    /**
     * The dialog itself is handed to saveAndEmail, so closing after an email is left to the
     * layout, unlike Save.
     */
    private void requestCreditDlgPositiveBtnClicked(AlertDialog dlg,
                                                    CreditRequestCreatorLayout layout) {
        Log.e("MyOrder", "Email button pressed");
        layout.saveAndEmail(dlg);
    }

    /**
     * True from the layout means the request was saved and the caller may dismiss the dialog.
     */
    private boolean requestCreditDlgNegativeBtnClicked(AlertDialog dlg,
                                                    CreditRequestCreatorLayout layout) {
        return layout.saveCreditRequest();
    }

    /**
     * Reached from the view menu item, which is enabled only when the line has a credit request
     * with a status other than NO_REQUEST. The request is therefore used below without a null
     * check.
     */
    private void showCreditRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        final CreditRequestViewerLayout layout =
                new CreditRequestViewerLayout(mainActivity, line.getCreditRequest(), line, invoice,
                        onlineShop);
        builder.setTitle("Credit Request").
                setCancelable(false).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                       dialogInterface.dismiss();
                    }
                }).setView(layout);
        // Remove and Change Status are offered only while the request is REQUESTED or EMAILED. Any
        // other status, such as CREDITED, gives a read-only dialog with just OK.
        if( line.getCreditRequest().getStatus().equals(Invoice.CreditRequest.Status.REQUESTED) ||
                line.getCreditRequest().getStatus().equals(Invoice.CreditRequest.Status.EMAILED)) {
            builder.setNegativeButton("Remove", null).setNeutralButton("Change Status", null);
        }
        final AlertDialog dlg = builder.create();
        // As in the create dialog, the button listeners are attached after show.
        // removeCreditRequest gets the dialog so it can close it, while changeStatus is not given
        // the dialog. The null checks cover statuses where those buttons were never added.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button negativeBtn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button neutralBtn = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
                if( negativeBtn != null) {
                    negativeBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            layout.removeCreditRequest(dlg);
                        }
                    });
                }
                if( neutralBtn != null) {
                    neutralBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            layout.changeStatus();
                        }
                    });
                }
            }
        });
        // Closing the viewer refreshes the row, so a removed or changed request is reflected in
        // the name colour.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                update();
            }
        });
        dlg.show();
    }

    /**
     * Maps the request status to the name colour: null or NO_REQUEST gives black, CREDITED green,
     * EMAILED blue and REQUESTED red. Any other status keeps the current colour. getColor with a
     * theme is API 23, and older releases use the deprecated one-argument form.
     */
    private void update() {
        Invoice.CreditRequest creditRequest = line.getCreditRequest();
        if( creditRequest == null) {
            productNameTxtView.setTextColor(Color.BLACK);
        }
        else {
            Invoice.CreditRequest.Status status = creditRequest.getStatus();
            if (status.equals(Invoice.CreditRequest.Status.NO_REQUEST)) {
                productNameTxtView.setTextColor(Color.BLACK);
            } else if (status.equals(Invoice.CreditRequest.Status.CREDITED)) {
                if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
                    productNameTxtView.setTextColor(getResources().getColor(R.color.toolbar_green, null));
                }
                else {
                    productNameTxtView.setTextColor(getResources().getColor(R.color.toolbar_green));
                }
            } else if (status.equals(Invoice.CreditRequest.Status.EMAILED)) {
                if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
                    productNameTxtView.setTextColor(getResources().getColor(R.color.toolbar_blue, null));
                }
                else {
                    productNameTxtView.setTextColor(getResources().getColor(R.color.toolbar_blue));
                }
            } else if (status.equals(Invoice.CreditRequest.Status.REQUESTED)) {
                if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
                    productNameTxtView.setTextColor(getResources().getColor(R.color.toolbar_red, null));
                }
                else {
                    productNameTxtView.setTextColor(getResources().getColor(R.color.toolbar_red));
                }
            }
        }
        // Runs for every row, also when the row is constructed and after its request is removed.
        // Each row therefore resets the invoice status and refreshes the email button.
        invoice.resetCreditRequestStatus();
        mainActivity.showCreditEmailBtn();
    }
}
