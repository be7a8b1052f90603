/*
 * Renders one of four purchase-history screens into a vertical LinearLayout: an invoice list, an
 * order list, one invoice's details or one order's details. update() reads the current display
 * from the PrevPurchase that MainActivity holds and calls the matching show method. Each show
 * method clears every child view and rebuilds the screen from the records. Clicking a list entry
 * stores the chosen invoice or order and the next display in that same PrevPurchase, then asks
 * MainActivity to read its details. The records object is therefore the shared state that decides
 * what the next update() draws.
 */
package nz.co.norvoza.myorder.mybidfood.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseManager;
import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.Invoice.Line;
import nz.co.norvoza.myorder.mybidfood.http.Invoice.Type;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop.PrevPurchase;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop.PrevPurchase.CurrentDisplay;
import nz.co.norvoza.myorder.mybidfood.http.Order;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;

/**
 * Each screen is rebuilt from scratch with removeAllViews() followed by fresh addView() calls. The
 * only child view kept between rebuilds is invoiceTotalTxtView.
 */
public class RecordsLayout extends LinearLayout
{
    /**
     * Formats money with exactly two decimals and no grouping separators, so 1234.5 becomes
     * "1234.50". DecimalFormat rounds HALF_EVEN by default.
     */
    private static final DecimalFormat DF_2 = new DecimalFormat("0.00");
    /**
     * Shared by both detail screens. It prints an abbreviated weekday followed by
     * day/month/two-digit year, in the default locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE dd/MM/yy");

    /**
     * Used as the Context for every child view. It is also the source of the PrevPurchase records
     * and the target of the detail-read and credit-email calls.
     */
    private MainActivity mainActivity;
    /**
     * Passed to every child layout. It supplies the order forms used to group detail lines and the
     * user info used for the unknown-line lookup.
     */
    private OnlineShop onlineShop;
    private TextView orderTotalTxtView;
    /**
     * Created lazily on the first non-empty invoice list and reused afterwards. It can be added
     * again on later rebuilds because removeAllViews() detaches it from this layout first.
     */
    private TextView invoiceTotalTxtView;

    /**
     * Both fields must be assigned before update() runs at the end, because every show method
     * reads mainActivity and onlineShop.
     */
    public RecordsLayout(MainActivity mainActivity, OnlineShop onlineShop)
    {
        super(mainActivity);
        this.mainActivity = mainActivity;
        this.onlineShop = onlineShop;

        // Starts from LinearLayout's default params and overrides both dimensions so the layout
        // fills its parent.
        LayoutParams lp  = super.generateDefaultLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);

        setOrientation(LinearLayout.VERTICAL);
        // View.generateViewId() only exists from API 17. On older devices the id comes from
        // Helper.generateViewId() instead. The same choice is repeated for every view created
        // below.
        if (Build.VERSION.SDK_INT >= 17)
            this.setId(View.generateViewId());
        else
            this.setId(Helper.generateViewId());

        // Fills the layout straight away from whatever display state the records already hold.
        update();
    }

    /**
     * Redraws according to records.getCurrentDisplay(). If the records are null, or the display
     * matches none of the four values, nothing is removed and the current children stay on screen.
     */
    public void update()
    {
        PrevPurchase records = mainActivity.getHistoryRecords();
        if(records != null)
        {
            // Each branch compares the enum with equals. The first match wins, and only one show
            // method runs per call.
            if(records.getCurrentDisplay().equals(CurrentDisplay.INVOICE_LIST))
                showInvoiceList();
            else if(records.getCurrentDisplay().equals(CurrentDisplay.ORDER_LIST))
                showOrderList();
            else if(records.getCurrentDisplay().equals(CurrentDisplay.SELECTED_INVOICE))
                showSelectedInvoice();
            else if(records.getCurrentDisplay().equals(CurrentDisplay.SELECTED_ORDER))
                showSelectedOrder();
        }
    }

    /**
     * Lists every invoice from records.getCurrentInvoiceList() as a clickable
     * InvoiceSummaryLayout. A net total row goes underneath, or a centred "No Result Found"
     * message appears when the list is empty.
     */
    private void showInvoiceList()
    {
        // Clearing first makes repeated calls idempotent. It also detaches invoiceTotalTxtView so
        // the addView at the end does not fail on a view that already has a parent.
        removeAllViews();
        PrevPurchase records = mainActivity.getHistoryRecords();
        if(records != null)
        {
            ArrayList<Invoice> invoices = records.getCurrentInvoiceList();
            // An empty list gets only the bold message, with the layout's gravity switched to
            // CENTER. The non-empty branch switches gravity back to TOP.
            if(invoices.size() == 0)
            {
                setGravity(Gravity.CENTER);
                TextView txtView = new TextView(mainActivity);
                txtView.setText("No Result Found");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                txtView.setLayoutParams(params);
                txtView.setGravity(Gravity.CENTER_HORIZONTAL);
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txtView.setTypeface(null, Typeface.BOLD);
                txtView.setTextColor(Color.BLACK);
                if (Build.VERSION.SDK_INT >= 17)
                    txtView.setId(View.generateViewId());
                else
                    txtView.setId(Helper.generateViewId());
                addView(txtView);
            }
            else
            {
                // Running net total of getTotalInc() over all listed invoices.
                double total = 0;
                setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                for(Invoice invoice : invoices)
                {
                    final InvoiceSummaryLayout summaryLayout = new InvoiceSummaryLayout(mainActivity, invoice, records, onlineShop);
                    addView(summaryLayout);
                    // Type INVOICE adds its amount and every other type subtracts it. For example,
                    // invoices of 100.00 and 30.00 plus a 150.00 credit give a total of -20.0.
                    if(invoice.getType().equals(Invoice.Type.INVOICE))
                        total += invoice.getTotalInc();
                    else
                        total -= invoice.getTotalInc();
                    summaryLayout.setClickable(true);
                    // The listener passes the clicked view, which is this summary layout, to
                    // invoiceSummaryClicked. That method reads the invoice back from the layout
                    // rather than capturing the loop variable.
                    summaryLayout.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            invoiceSummaryClicked(view);
                        }
                    });
                }

                // Configured only once, so later calls just update its text and add it back as the
                // last child.
                if(invoiceTotalTxtView == null)
                {
                    invoiceTotalTxtView = new TextView(mainActivity);
                    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    invoiceTotalTxtView.setLayoutParams(params);
                    invoiceTotalTxtView.setTextColor(Color.BLACK);
                    invoiceTotalTxtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    // setPadding takes raw pixels, so this spacing is not scaled by screen
                    // density.
                    invoiceTotalTxtView.setPadding(0, 15, 10, 15);
                    if (Build.VERSION.SDK_INT >= 17)
                        invoiceTotalTxtView.setId(View.generateViewId());
                    else
                        invoiceTotalTxtView.setId(Helper.generateViewId());
                }
                // negative totals are shown in parentheses, so the sign itself is dropped
                String str = "$" + DF_2.format(Math.abs(total));
                // Continuing the example, -20.0 becomes "$20.00" and then "($20.00)". A zero total
                // stays "$0.00".
                if (total < 0)
                    str = "(" + str + ")";
                invoiceTotalTxtView.setText(str);
                // Added after all the summaries so the total is always the bottom row.
                addView(invoiceTotalTxtView);
            }
        }
    }

    /**
     * Handles a tap on an invoice summary. Anything that is not an InvoiceSummaryLayout is
     * ignored, as are null records or a null invoice.
     */
    private void invoiceSummaryClicked(View view)
    {
        if(view != null && view instanceof InvoiceSummaryLayout)
        {
            InvoiceSummaryLayout layout = (InvoiceSummaryLayout) view;
            Invoice invoice = layout.getInvoice();
            PrevPurchase records =  mainActivity.getHistoryRecords();
            if(records != null && invoice != null)
            {
                // The selection and the SELECTED_INVOICE display are stored before the details
                // request. The next update() then routes to showSelectedInvoice, which reads
                // getCurrentInvoice().
                records.setCurrentInvoice(invoice);
                records.setCurrentDisplay(CurrentDisplay.SELECTED_INVOICE);
                // Hands the chosen invoice to MainActivity to load its details. This layout is not
                // redrawn here.
                mainActivity.readInvoiceDetails(invoice, false);
            }
        }
    }

    /**
     * Same structure as showInvoiceList, but with OrderSummaryLayout rows and no total row.
     */
    private void showOrderList()
    {
        removeAllViews();
        PrevPurchase records = mainActivity.getHistoryRecords();
        if(records != null)
        {
            ArrayList<Order> orders = records.getCurrentOrderList();
            if(orders.size() == 0)
            {
                setGravity(Gravity.CENTER);
                TextView txtView = new TextView(mainActivity);
                txtView.setText("No Result Found");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                txtView.setLayoutParams(params);
                txtView.setGravity(Gravity.CENTER_HORIZONTAL);
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txtView.setTypeface(null, Typeface.BOLD);
                txtView.setTextColor(Color.BLACK);
                if (Build.VERSION.SDK_INT >= 17)
                    txtView.setId(View.generateViewId());
                else
                    txtView.setId(Helper.generateViewId());
                addView(txtView);
            }
            else
            {
                // Gravity is reset to TOP because an earlier empty list may have left it at
                // CENTER.
                setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                for(Order order : orders)
                {
                    final OrderSummaryLayout summaryLayout = new OrderSummaryLayout(mainActivity, order, records, onlineShop);
                    addView(summaryLayout);
                    summaryLayout.setClickable(true);
                    // As for invoices, the tapped view itself carries the order and is handed to
                    // orderSummaryClicked.
                    summaryLayout.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            orderSummaryClicked(view);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles a tap on an order summary: stores the order and the SELECTED_ORDER display, then
     * asks MainActivity to read the order details.
     */
    private void orderSummaryClicked(View view)
    {
        if(view != null && view instanceof OrderSummaryLayout)
        {
            OrderSummaryLayout layout = (OrderSummaryLayout) view;
            Order order = layout.getOrder();
            PrevPurchase records = mainActivity.getHistoryRecords();
            if(records != null && order != null)
            {
                // Stored before readOrderDetails, so a following update() shows this order through
                // showSelectedOrder.
                records.setCurrentOrder(order);
                records.setCurrentDisplay(CurrentDisplay.SELECTED_ORDER);
                mainActivity.readOrderDetails(order);
            }
        }
    }

    /**
     * Detail screen for records.getCurrentInvoice(). It shows a navigation bar, six header rows,
     * the lines grouped by order form, an optional "Unknown" group read from the database, and
     * finally the credit-email button. If the current invoice is null, the layout is left empty.
     */
    public void showSelectedInvoice()
    {
        removeAllViews();
        PrevPurchase records = mainActivity.getHistoryRecords();
        if(records != null)
        {
            Invoice invoice = records.getCurrentInvoice();
            if(invoice != null)
            {
                setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                // The navigation layout receives this RecordsLayout along with the records and
                // shop.
                InvoiceOrderNavigationLayout navigationLayout = new InvoiceOrderNavigationLayout(mainActivity, this, records, onlineShop);
                addView(navigationLayout);

                // The four header rows are created and added in a fixed order first. Their text is
                // filled in afterwards, because the labels depend on whether the document is an
                // invoice or a credit.
                TextView invoiceNumberView = new TextView(mainActivity);
                invoiceNumberView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    invoiceNumberView.setId(View.generateViewId());
                else
                    invoiceNumberView.setId(Helper.generateViewId());
                invoiceNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                invoiceNumberView.setTypeface(null, Typeface.BOLD);
                invoiceNumberView.setTextColor(Color.BLACK);
                invoiceNumberView.setPadding(20, 5, 0, 5);
                addView(invoiceNumberView);

                TextView invoicedateView = new TextView(mainActivity);
                invoicedateView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
               if (Build.VERSION.SDK_INT >= 17)
                    invoicedateView.setId(View.generateViewId());
                else
                    invoicedateView.setId(Helper.generateViewId());
                invoicedateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                invoicedateView.setTypeface(null, Typeface.BOLD);
                invoicedateView.setTextColor(Color.BLACK);
                invoicedateView.setPadding(20, 5, 0, 5);
                addView(invoicedateView);

                TextView orderNumberView = new TextView(mainActivity);
                orderNumberView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    orderNumberView.setId(View.generateViewId());
                else
                    orderNumberView.setId(Helper.generateViewId());
                orderNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                orderNumberView.setTypeface(null, Typeface.BOLD);
                orderNumberView.setTextColor(Color.BLACK);
                orderNumberView.setPadding(20, 5, 0, 5);
                addView(orderNumberView);

                TextView orderDateView = new TextView(mainActivity);
                orderDateView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    orderDateView.setId(View.generateViewId());
                else
                    orderDateView.setId(Helper.generateViewId());
                orderDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                orderDateView.setTypeface(null, Typeface.BOLD);
                orderDateView.setTextColor(Color.BLACK);
                orderDateView.setPadding(20, 5, 0, 5);
                addView(orderDateView);

                // A real invoice shows its own number and date followed by its order number and
                // order date. Each row whose value is null shows only its label.
                if(invoice.getType().equals(Type.INVOICE))
                {
                    invoiceNumberView.setText("Invoice Number " + invoice.getInvoiceNumber());
                    Calendar invoiceDate = invoice.getInvoiceDate();
                    if(invoiceDate != null)
                        invoicedateView.setText("Invoice Date " + DATE_FORMAT.format(invoiceDate.getTime()));
                    else
                        invoicedateView.setText("Invoice Date");

                    String orderNumber = invoice.getOrderNumber();
                    if(orderNumber != null)
                        orderNumberView.setText("Order Number " + orderNumber);
                    else
                        orderNumberView.setText("Order Number");

                    Calendar orderDate = invoice.getOrderDate();
                    if(orderDate != null)
                        orderDateView.setText("Order Date " + DATE_FORMAT.format(orderDate.getTime()));
                    else
                        orderDateView.setText("Order Date");
                }
                else
                {
                    // Any non-INVOICE type is laid out as a credit. The same four rows are
                    // relabelled: credit number and date, the original invoice number, and the
                    // deliver date.
                    invoiceNumberView.setText("Credit Number " + invoice.getInvoiceNumber());
                    Calendar invoiceDate = invoice.getInvoiceDate();
                    if(invoiceDate != null)
                        invoicedateView.setText("Credit Date " + DATE_FORMAT.format(invoiceDate.getTime()));
                    else
                        invoicedateView.setText("Credit Date");

                    // Rows three and four hold the credited invoice's number and the delivery date
                    // instead of order data, again falling back to the bare label when the value
                    // is null.
                    if(invoice.getOriginalInvoiceNumber() != null)
                        orderNumberView.setText("Invoice Number " + invoice.getOriginalInvoiceNumber());
                    else
                        orderNumberView.setText("Invoice Number");

                    Calendar deliverDate = invoice.getDeliverDate();
                    if(deliverDate != null)
                        orderDateView.setText("Deliver Date " + DATE_FORMAT.format(deliverDate.getTime()));
                    else
                        orderDateView.setText("Deliver Date");
                }

                TextView customerRefView = new TextView(mainActivity);
                customerRefView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    customerRefView.setId(View.generateViewId());
                else
                    customerRefView.setId(Helper.generateViewId());
                customerRefView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                customerRefView.setTypeface(null, Typeface.BOLD);
                customerRefView.setTextColor(Color.BLACK);
                customerRefView.setPadding(20, 5, 0, 5);
                addView(customerRefView);
                // The reference is concatenated as returned, with no null handling unlike the rows
                // above.
                customerRefView.setText("Reference " + invoice.getCustomerReference());

                TextView instructionView = new TextView(mainActivity);
                instructionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    instructionView.setId(View.generateViewId());
                else
                    instructionView.setId(Helper.generateViewId());
                instructionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                instructionView.setTypeface(null, Typeface.BOLD);
                instructionView.setTextColor(Color.BLACK);
                instructionView.setPadding(20, 5, 0, 5);
                addView(instructionView);
                String instruction = invoice.getSpecialInstructions();
                // A null instruction, or one that reads "null" in any letter case after trimming
                // (for example " NULL "), is shown as empty. The row then reads just "Instruction
                // ".
                if(instruction == null || instruction.toLowerCase().trim().equals("null"))
                    instruction = "";
                instructionView.setText("Instruction " + instruction);

                // Sorts the list returned by getOrderFormsList() in place using OrderForm's
                // natural ordering, so the groups appear in that order.
                ArrayList<OrderForm> orderForms = onlineShop.getOrderFormsList();
                Collections.sort(orderForms);
                for(OrderForm orderForm : orderForms)
                {
                    // Forms with no matching lines on this invoice are skipped entirely, so no
                    // empty headings appear.
                    ArrayList<Line> lines = invoice.linesInOrderForm(orderForm);
                    if(lines.size() != 0)
                    {
                        TextView orderFormNameTxtView = new TextView(mainActivity);
                        orderFormNameTxtView.setText(orderForm.getName());
                        orderFormNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        orderFormNameTxtView.setTypeface(null, Typeface.BOLD);
                        // Above API 23 the colour comes from Context.getColor. Otherwise it comes
                        // from Resources.getColor, which needs no theme.
                        if (Build.VERSION.SDK_INT > 23)
                            orderFormNameTxtView.setTextColor(mainActivity.getColor(R.color.toolbar_green));
                        else
                            orderFormNameTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
                        orderFormNameTxtView.setPadding(20, 15, 0, 10);
                        if (Build.VERSION.SDK_INT >= 17)
                            orderFormNameTxtView.setId(View.generateViewId());
                        else
                            orderFormNameTxtView.setId(Helper.generateViewId());
                        addView(orderFormNameTxtView);

                        for(Line line : lines)
                        {
                            InvoiceLineLayout layout = new InvoiceLineLayout(mainActivity, line, invoice, onlineShop);
                            addView(layout);
                        }
                    }
                }

                // The database lookup is wrapped so that a failure only drops the "Unknown" group.
                // The rest of the screen and the credit-email button are still shown.
                try
                {
                    DatabaseManager dbManager = new DatabaseManager(mainActivity);
                    // Lines returned here are shown under an "Unknown" heading after all the
                    // order-form groups. Nothing is added when the list is empty.
                    ArrayList<Line> unknownLines = dbManager.getUnkownInvoiceLines(invoice, onlineShop.getUserInfo());
                    if (unknownLines.size() > 0)
                    {
                        TextView unknownTxtView = new TextView(mainActivity);
                        unknownTxtView.setText("Unknown");
                        unknownTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        unknownTxtView.setTypeface(null, Typeface.BOLD);
                        if (Build.VERSION.SDK_INT > 23)
                            unknownTxtView.setTextColor(mainActivity.getColor(R.color.toolbar_green));
                        else
                            unknownTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
                        unknownTxtView.setPadding(20, 15, 0, 10);
                        if (Build.VERSION.SDK_INT >= 17)
                            unknownTxtView.setId(View.generateViewId());
                        else
                            unknownTxtView.setId(Helper.generateViewId());
                        addView(unknownTxtView);

                        for(Line unknownLine : unknownLines)
                        {
                            InvoiceLineLayout layout = new InvoiceLineLayout(mainActivity, unknownLine, invoice, onlineShop);
                            addView(layout);
                        }
                    }
                }
                catch(Exception e)
                {
                    // The exception is logged under the "MyOrder" tag and the screen is otherwise
                    // left as built.
                    Log.e("MyOrder", "Failed to read unknown invoice lines", e);
                }
                // Runs after the try block, so it is reached whether or not the unknown-line
                // lookup succeeded, but only when a current invoice exists.
                mainActivity.showCreditEmailBtn();
            }
        }
    }

    /**
     * Detail screen for the current order. It has a navigation bar, six header rows, and the
     * lines grouped by order form. If the current order is null, the layout is left empty.
     */
    private void showSelectedOrder()
    {
        // Clears the previous screen first, as every show method does, so the rows below start
        // from an empty layout.
        removeAllViews();
        PrevPurchase records = mainActivity.getHistoryRecords();
        if(records != null)
        {
            Order order = records.getCurrentOrder();
            if(order != null)
            {
                setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                InvoiceOrderNavigationLayout navigationLayout = new InvoiceOrderNavigationLayout(mainActivity, this, records, onlineShop);
                addView(navigationLayout);

                // Unlike the invoice screen, the order header rows have fixed labels, so each
                // row's text is set right after it is added.
                TextView orderNumberView = new TextView(mainActivity);
                orderNumberView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    orderNumberView.setId(View.generateViewId());
                else
                    orderNumberView.setId(Helper.generateViewId());
                orderNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                orderNumberView.setTypeface(null, Typeface.BOLD);
                orderNumberView.setTextColor(Color.BLACK);
                orderNumberView.setPadding(20, 5, 0, 5);
                addView(orderNumberView);
                orderNumberView.setText("Order Number " + order.getOrderNumber());

                TextView orderDateView = new TextView(mainActivity);
                orderDateView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    orderDateView.setId(View.generateViewId());
                else
                    orderDateView.setId(Helper.generateViewId());
                orderDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                orderDateView.setTypeface(null, Typeface.BOLD);
                orderDateView.setTextColor(Color.BLACK);
                orderDateView.setPadding(20, 5, 0, 5);
                addView(orderDateView);
                // The order date and delivery date are formatted without null checks. Both must be
                // non-null for this screen to build.
                orderDateView.setText("Order Date " + DATE_FORMAT.format(order.getOrderDate().getTime()));

                TextView deliverDateView = new TextView(mainActivity);
                deliverDateView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    deliverDateView.setId(View.generateViewId());
                else
                    deliverDateView.setId(Helper.generateViewId());
                deliverDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                deliverDateView.setTypeface(null, Typeface.BOLD);
                deliverDateView.setTextColor(Color.BLACK);
                deliverDateView.setPadding(20, 5, 0, 5);
                addView(deliverDateView);
                deliverDateView.setText("Deliver Date " + DATE_FORMAT.format(order.getDeliveryDate().getTime()));

                TextView statusView = new TextView(mainActivity);
                statusView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    statusView.setId(View.generateViewId());
                else
                    statusView.setId(Helper.generateViewId());
                statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                statusView.setTypeface(null, Typeface.BOLD);
                statusView.setTextColor(Color.BLACK);
                statusView.setPadding(20, 5, 0, 5);
                addView(statusView);
                // The status row shows the display name of getOrderStatus(), which must also be
                // non-null.
                statusView.setText("Status " + order.getOrderStatus().getDisplayName());

                TextView customerRefView = new TextView(mainActivity);
                customerRefView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    customerRefView.setId(View.generateViewId());
                else
                    customerRefView.setId(Helper.generateViewId());
                customerRefView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                customerRefView.setTypeface(null, Typeface.BOLD);
                customerRefView.setTextColor(Color.BLACK);
                customerRefView.setPadding(20, 5, 0, 5);
                addView(customerRefView);
                customerRefView.setText("Reference " + order.getCustomerReference());

                TextView instructionView = new TextView(mainActivity);
                instructionView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (Build.VERSION.SDK_INT >= 17)
                    instructionView.setId(View.generateViewId());
                else
                    instructionView.setId(Helper.generateViewId());
                instructionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                instructionView.setTypeface(null, Typeface.BOLD);
                instructionView.setTextColor(Color.BLACK);
                instructionView.setPadding(20, 5, 0, 5);
                addView(instructionView);
                String instruction = order.getInstructions();
                // Same rule as for invoices: a null or literal "null" instruction is shown as
                // empty.
                if(instruction == null || instruction.toLowerCase().trim().equals("null"))
                    instruction = "";
                instructionView.setText("Instruction " + instruction);

                ArrayList<OrderForm> orderForms = onlineShop.getOrderFormsList();
                Collections.sort(orderForms);
                for(OrderForm orderForm : orderForms)
                {
                    // The type is fully qualified because the imported name Line refers to
                    // Invoice.Line.
                    ArrayList<nz.co.norvoza.myorder.mybidfood.http.Order.Line> lines = order.linesInOrderForm(orderForm);
                    if(lines.size() != 0)
                    {
                        TextView orderFormNameTxtView = new TextView(mainActivity);
                        orderFormNameTxtView.setText(orderForm.getName());
                        orderFormNameTxtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        orderFormNameTxtView.setTypeface(null, Typeface.BOLD);
                        if (Build.VERSION.SDK_INT > 23)
                            orderFormNameTxtView.setTextColor(mainActivity.getColor(R.color.toolbar_green));
                        else
                            orderFormNameTxtView.setTextColor(mainActivity.getResources().getColor(R.color.toolbar_green));
                        orderFormNameTxtView.setPadding(20, 15, 0, 10);
                        if (Build.VERSION.SDK_INT >= 17)
                            orderFormNameTxtView.setId(View.generateViewId());
                        else
                            orderFormNameTxtView.setId(Helper.generateViewId());
                        addView(orderFormNameTxtView);

                        for(nz.co.norvoza.myorder.mybidfood.http.Order.Line line : lines)
                        {
                            // Order lines use OrderLineLayout. This screen has no unknown-line
                            // group and no credit-email button.
                            OrderLineLayout layout = new OrderLineLayout(mainActivity, line, order, onlineShop);
                            addView(layout);
                        }
                    }
                }
            }
        }
    }

    /**
     * Propagates the enabled state to the current direct children. Views created by a later
     * rebuild start with their own default state and are not affected by an earlier call.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        int count = getChildCount();
        // Only one level deep. Whether grandchildren follow depends on each child's own
        // setEnabled.
        for(int i = 0; i < count; ++i)
        {
            View view = getChildAt(i);
            view.setEnabled(enabled);
        }
    }
}
