/*
 * Builds one row of an invoice list. From left to right it shows the invoice date, the invoice
 * number, a one-letter type badge, the warehouse short name and the total. The column widths are
 * fixed fractions of the screen's pixel width, read once at construction. The invoice number is
 * coloured by its credit-request status. The invoice's type picks the badge letter and colour and
 * also decides whether the total is shown in parentheses. All the content is set in the
 * constructor from the invoice passed in, which getInvoice returns.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;

public class InvoiceSummaryLayout extends android.support.constraint.ConstraintLayout {
    /**
     * Always prints two decimals and at least one integer digit, e.g. 12.5 becomes "12.50" and 0.5
     * becomes "0.50".
     */
    private static final DecimalFormat DF_2 = new DecimalFormat("0.00");
    /**
     * Abbreviated weekday followed by day/month with no year. This single static instance is
     * shared by every row.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("EEE dd/MM");

    private MainActivity mainActivity;
    private Invoice invoice;
    private OnlineShop.PrevPurchase records;
    private OnlineShop onlineShop;

    private TextView invoiceTypeTxtView;
    private TextView invoiceDateTxtView;
    private TextView invoiceNumberTxtView;
    private TextView warehouseTxtView;
    private TextView totalTxtView;

    public Invoice getInvoice() {
        return invoice;
    }

    public InvoiceSummaryLayout(MainActivity mainActivity, Invoice invoice, OnlineShop.PrevPurchase records, OnlineShop onlineShop) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.invoice = invoice;
        this.records = records;
        this.onlineShop = onlineShop;

        // Each row spans the list's width, and its height follows its text plus the vertical
        // margins set below.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        setLayoutParams(params);

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            setId(View.generateViewId());
        else setId(Helper.generateViewId());

        // The bottom border drawable draws the divider between consecutive rows.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            setBackground(mainActivity.getDrawable(R.drawable.bottom_border));
        else setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.bottom_border));

        // The screen width in pixels drives the column widths. On a 1080 px wide screen, date gets
        // 270 px, number 216 px and warehouse 324 px; the badge and total have no set width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;

        invoiceDateTxtView = new TextView(mainActivity);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            invoiceDateTxtView.setId(View.generateViewId());
        else invoiceDateTxtView.setId(Helper.generateViewId());
        // The formatted text comes from the invoice date's getTime() result, so every row uses the
        // same weekday and day/month pattern.
        invoiceDateTxtView.setText(DATE_FORMAT.format(invoice.getInvoiceDate().getTime()));
        invoiceDateTxtView.setTextColor(Color.BLACK);
        invoiceDateTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Plain TextView.setWidth takes pixels, matching the pixel-based screen width.
        invoiceDateTxtView.setWidth((int) (screenWidth * 0.25));
        invoiceDateTxtView.setPadding(10, 5, 0, 5);
        invoiceDateTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(invoiceDateTxtView);

        invoiceNumberTxtView = new TextView(mainActivity);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            invoiceNumberTxtView.setId(View.generateViewId());
        else invoiceNumberTxtView.setId(Helper.generateViewId());
        invoiceNumberTxtView.setText(invoice.getInvoiceNumber());
        invoiceNumberTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        //noinspection SuspiciousNameCombination
        invoiceNumberTxtView.setWidth((int) (screenWidth * 0.2));
        // NO_REQUEST shows black, REQUESTED red, CREDITED green and EMAILED blue. Any other status
        // leaves the TextView's default colour. The two-argument getColor overload is used from
        // API 23, the older one below that.
        Invoice.CreditRequest.Status creditRequestStatus = invoice.getCreditRequestStatus();
        if (creditRequestStatus.equals(Invoice.CreditRequest.Status.NO_REQUEST)) invoiceNumberTxtView.setTextColor(Color.BLACK);
        else if (creditRequestStatus.equals(Invoice.CreditRequest.Status.REQUESTED)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                invoiceNumberTxtView.setTextColor(getResources().getColor(R.color.toolbar_red,null));
            else invoiceNumberTxtView.setTextColor(getResources().getColor(R.color.toolbar_red));
        }
        else if (creditRequestStatus.equals(Invoice.CreditRequest.Status.CREDITED)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                invoiceNumberTxtView.setTextColor(getResources().getColor(R.color.toolbar_green,null));
            else invoiceNumberTxtView.setTextColor(getResources().getColor(R.color.toolbar_green));
        }
        else if (creditRequestStatus.equals(Invoice.CreditRequest.Status.EMAILED)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                invoiceNumberTxtView.setTextColor(getResources().getColor(R.color.toolbar_blue,null));
            else invoiceNumberTxtView.setTextColor(getResources().getColor(R.color.toolbar_blue));
        }
        invoiceNumberTxtView.setPadding(0, 5, 0, 5);
        invoiceNumberTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(invoiceNumberTxtView);

        invoiceTypeTxtView = new TextView(mainActivity);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            invoiceTypeTxtView.setId(View.generateViewId());
        else invoiceTypeTxtView.setId(Helper.generateViewId());
        invoiceTypeTxtView.setTextColor(Color.WHITE);
        invoiceTypeTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // INVOICE rows get a green "I" badge; every other type gets a red "C" badge.
        if (invoice.getType().equals(Invoice.Type.INVOICE)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                invoiceTypeTxtView.setBackground(mainActivity.getDrawable(R.drawable.green_circle_bk));
            else invoiceTypeTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.green_circle_bk));
            invoiceTypeTxtView.setText("I");
        }
        else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                invoiceTypeTxtView.setBackground(mainActivity.getDrawable(R.drawable.red_circle_bk));
            else invoiceTypeTxtView.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.red_circle_bk));
            invoiceTypeTxtView.setText("C");
        }
        invoiceTypeTxtView.setGravity(Gravity.CENTER);
        addView(invoiceTypeTxtView);

        warehouseTxtView = new TextView(mainActivity);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            warehouseTxtView.setId(View.generateViewId());
        else warehouseTxtView.setId(Helper.generateViewId());
        // The warehouse is looked up by the invoice's account code and its short name is trimmed
        // of surrounding spaces. The lookup must find a warehouse, because its result is used
        // without a null check.
        warehouseTxtView.setText(onlineShop.getWarehouse(invoice.getWarehouseAccountCode()).getWarehouseShortName().trim());
        warehouseTxtView.setTextColor(Color.BLACK);
        warehouseTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        //noinspection SuspiciousNameCombination
        warehouseTxtView.setWidth((int) (screenWidth * 0.3));
        warehouseTxtView.setPadding(10, 5, 0, 5);
        warehouseTxtView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(warehouseTxtView);

        totalTxtView = new TextView(mainActivity);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            totalTxtView.setId(View.generateViewId());
        else totalTxtView.setId(Helper.generateViewId());
        // Non-invoice totals are wrapped in parentheses; a total of 12.5 shows as "$12.50" for an
        // invoice and "($12.50)" otherwise. The sign of getTotalInc itself is not changed.
        if (invoice.getType().equals(Invoice.Type.INVOICE))
            totalTxtView.setText("$" + DF_2.format(invoice.getTotalInc()));
        else totalTxtView.setText("($" + DF_2.format(invoice.getTotalInc()) + ")");
        totalTxtView.setTextColor(Color.BLACK);
        totalTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        totalTxtView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        totalTxtView.setPadding(0, 5, 10, 5);
        addView(totalTxtView);

        // The columns form a left-to-right chain: each one after the date starts at the previous
        // one's end. As in the other layouts, each clone keeps the constraints already applied,
        // and the margins are in pixels.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(invoiceDateTxtView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        constraintSet.connect(invoiceDateTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 20);
        constraintSet.connect(invoiceDateTxtView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        constraintSet.clone(this);
        constraintSet.connect(invoiceNumberTxtView.getId(), ConstraintSet.START, invoiceDateTxtView.getId(), ConstraintSet.END, 0);
        constraintSet.connect(invoiceNumberTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 20);
        constraintSet.connect(invoiceNumberTxtView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        constraintSet.clone(this);
        // The badge sits 1 px after the number and is centred vertically rather than given
        // top/bottom margins, so its circle is not stretched to the row's height.
        constraintSet.connect(invoiceTypeTxtView.getId(), ConstraintSet.START, invoiceNumberTxtView.getId(), ConstraintSet.END, 1);
        constraintSet.centerVertically(invoiceTypeTxtView.getId(), getId());
        constraintSet.applyTo(this);


        constraintSet.clone(this);
        // The 15 px gap separates the warehouse name from the badge circle.
        constraintSet.connect(warehouseTxtView.getId(), ConstraintSet.START, invoiceTypeTxtView.getId(), ConstraintSet.END, 15);
        constraintSet.connect(warehouseTxtView.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP, 20);
        constraintSet.connect(warehouseTxtView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM, 20);
        constraintSet.applyTo(this);

        constraintSet.clone(this);
        // The total is anchored only to the end edge and right-aligned, so the amounts line up
        // along the row's right side whatever their length.
        constraintSet.connect(totalTxtView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
        constraintSet.centerVertically(totalTxtView.getId(), getId());
        constraintSet.applyTo(this);
    }
}
