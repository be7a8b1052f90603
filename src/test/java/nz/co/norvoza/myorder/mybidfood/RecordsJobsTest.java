/*
 * Drives MainActivity's Records screen under Robolectric. The tests cover order and invoice/credit
 * lists filtered by date, account and status or type, record details with previous, up and next
 * arrows, and credit requests made on invoice lines. Each test logs in and opens Records with the
 * From date 40 days back. It then checks row numbers, screen text, and rows read straight from the
 * app's SQLite database through query. Credit request tests double-tap an invoice line to reach a
 * popup menu, fill the request dialog, and answer the camera intent with a written file. They then
 * check the email intent and the stored status. Several tests then make the shop unavailable, to
 * show that details are read back from the database.
 */
package nz.co.norvoza.myorder.mybidfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import nz.co.norvoza.myorder.R;
import nz.co.norvoza.myorder.mybidfood.database.DatabaseHelper;
import nz.co.norvoza.myorder.mybidfood.http.Order;
import nz.co.norvoza.myorder.mybidfood.ui.InvoiceLineLayout;
import nz.co.norvoza.myorder.mybidfood.ui.InvoiceOrderNavigationLayout;
import nz.co.norvoza.myorder.mybidfood.ui.InvoiceSummaryLayout;
import nz.co.norvoza.myorder.mybidfood.ui.OrderSummaryLayout;
import nz.co.norvoza.myorder.mybidfood.ui.WarehouseSettingLayout;

/**
 * Records: orders, invoices and credits, and credit requests on invoice lines, from
 * MainActivity's "Records" screen against the stand-in's seed records of cafe1.
 */
@Config(shadows = RecordsJobsTest.DeviceCamera.class)
public class RecordsJobsTest extends AppTest {

    /** The device's camera, which reports JPEG thumbnail sizes as real cameras do. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            // The shadow's parameters are extended with a thumbnail-size list. Any code reading
            // that key gets these three sizes.
            Camera.Parameters parameters = super.getParameters();
            parameters.set("jpeg-thumbnail-size-values", "0x0,160x120,320x240");
            return parameters;
        }
    }

    /**
     * Entered as the warehouse's contact email, then expected as the first EXTRA_EMAIL recipient
     * of each credit request email.
     */
    private static final String CONTACT_EMAIL = "orders.wlg@example.co.nz";

    /** FileProvider keeps each authority's roots in a static cache; every test has its own files folder. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void ordersListByDatesWarehouseAndStatusWithLinesTotalsAndNavigation() {
        MainActivity main = loginToMain();
        View root = openRecords(main, 40);
        tab(root, "Order");
        // The expected order is the list's display order, not numeric order: 812305 comes after
        // 812301.
        assertRows(root, OrderSummaryLayout.class, "812304", "812303", "812302", "812301", "812305", "812290");

        // The first spinner filters by account code and the second by status. HARB02 leaves two
        // orders.
        select(spinners(root).get(0), "HARB02");
        assertRows(root, OrderSummaryLayout.class, "812302", "812305");
        select(spinners(root).get(0), "All");
        select(spinners(root).get(1), Order.Status.INVOICED.getDisplayName());
        assertRows(root, OrderSummaryLayout.class, "812302", "812301", "812290");
        // A narrower date range asks again: only the last week's orders
        setDate(main, "From ", 7);
        assertRows(root, OrderSummaryLayout.class, "812302");
        // Setting From back to 40 days restores the longer list, so 812301 can be opened.
        setDate(main, "From ", 40);

        openRecord(main, OrderSummaryLayout.class, "812301");
        String screen = texts(root);
        assertTrue(screen, screen.contains("Order Number 812301\n"));
        assertTrue(screen, screen.contains("Status Invoiced\n"));
        assertTrue(screen, screen.contains("Instruction Leave at the back door\n"));
        assertTrue(screen, screen.contains("Daily Fresh\nMilk Standard 2L\n2L\n$3.95/EA\n12\n"));
        assertTrue(screen, screen.contains("Toast Bread White 700g\n700g\n$3.20/EA\n10\n"));
        assertTrue(screen, screen.contains("Eggs Size 7 Tray 20\n20\n$12.90/TRAY\n3\n"));
        Order order = main.getHistoryRecords().getCurrentOrder();
        // 12 × 3.95 + 10 × 3.20 + 3 × 12.90 = 47.40 + 32.00 + 38.70 = 118.10. The incl-GST total
        // is 17.72 higher.
        assertEquals(118.10, order.getTotalExclGst(), 0.001);
        assertEquals(135.82, order.getTotalInclGst(), 0.001);

        // prev / next walk the Invoiced orders, up goes back to the list
        navigate(root, 0);
        waitFor(() -> texts(root).contains("Order Number 812302\n"));
        navigate(root, 2);
        waitFor(() -> texts(root).contains("Order Number 812301\n"));
        navigate(root, 2);
        waitFor(() -> texts(root).contains("Order Number 812290\n"));
        navigate(root, 1);
        // Up returns to the list, and the Invoiced filter is still applied.
        assertRows(root, OrderSummaryLayout.class, "812302", "812301", "812290");
    }

    @Test
    public void invoicesAndCreditsListWithTypeFilterTotalsLinesAndNavigation() {
        MainActivity main = loginToMain();
        View root = openRecords(main, 40);
        assertRows(root, InvoiceSummaryLayout.class, "500102", "900011", "500101", "500090");
        // The credit's amount is shown in parentheses.
        assertTrue(texts(root).contains("($14.84)\n"));
        // The footer total of all four records, 387.15, is the invoices' 401.99 minus the 14.84
        // credit.
        assertTrue(texts(root).endsWith("$387.15\nMyOrder\n"));
        // On the invoice tab, the second spinner filters by type.
        select(spinners(root).get(1), "Credit");
        assertRows(root, InvoiceSummaryLayout.class, "900011");
        assertTrue(texts(root).endsWith("($14.84)\n($14.84)\nMyOrder\n"));
        select(spinners(root).get(1), "Invoice");
        assertRows(root, InvoiceSummaryLayout.class, "500102", "500101", "500090");
        assertTrue(texts(root).endsWith("$401.99\nMyOrder\n"));
        select(spinners(root).get(0), "HARB02");
        assertRows(root, InvoiceSummaryLayout.class, "500102");
        select(spinners(root).get(0), "All");
        select(spinners(root).get(1), "All");
        // the lists found are stored
        assertEquals("4", query(main, "SELECT count(*) FROM Invoices WHERE loginId=?", USER));
        assertEquals("6", query(main, "SELECT count(*) FROM Orders WHERE loginId=?", USER));

        openRecord(main, InvoiceSummaryLayout.class, "500101");
        String screen = texts(root);
        assertTrue(screen, screen.contains("Invoice Number 500101\nInvoice Date "));
        assertTrue(screen, screen.contains("Order Number 812301\n"));
        assertTrue(screen, screen.contains("Daily Fresh\nMilk Standard 2L\n2L\n$3.95/EA\n12\n"
                + "Toast Bread White 700g\n700g\n$3.20/EA\n10\nEggs Size 7 Tray 20\n20\n$12.90/TRAY\n3\n"));
        // Opening an invoice stores its lines, three for 500101.
        assertEquals("3", query(main, "SELECT count(*) FROM InvoiceLines WHERE invoiceNumber=?", "500101"));

        navigate(root, 0);
        // Previous from 500101 lands on the credit 900011, so credits and invoices share one
        // sequence.
        waitFor(() -> texts(root).contains("Credit Number 900011\n"));
        navigate(root, 2);
        waitFor(() -> texts(root).contains("Invoice Number 500101\n"));
        navigate(root, 2);
        waitFor(() -> texts(root).contains("Invoice Number 500090\n"));
        navigate(root, 1);
        assertRows(root, InvoiceSummaryLayout.class, "500102", "900011", "500101", "500090");

        // an invoice read before comes from the database: the shop is not asked again
        shop.setUnavailable(true);
        openRecord(main, InvoiceSummaryLayout.class, "500101");
        assertTrue(texts(root).contains("Toast Bread White 700g\n"));
        assertNoDialog("Service Unavailable. Please try again later.");
    }

    @Test
    public void creditRequestWithCameraPhotoIsStoredAndEmailedFromTheRecordsScreen() throws Exception {
        MainActivity main = loginToMain();
        // A contact email on the Wellington warehouse is needed, because the request email is
        // addressed to it.
        addContactPerson(main, "Wellington Distribution Centre", "Rawiri Orders", CONTACT_EMAIL);
        View root = openRecords(main, 40);
        openRecord(main, InvoiceSummaryLayout.class, "500101");

        InvoiceLineLayout eggs = line(root, "Eggs Size 7 Tray 20");
        PopupMenu menu = doubleTap(eggs);
        // With no request on the line yet, the view item is disabled and only create is offered.
        assertFalse(menu.getMenu().findItem(R.id.view_credit_request_menu_item).isEnabled());
        Dialog dlg = chooseMenuItem(menu, R.id.create_credit_request_menu_item, "Request credit for ");
        View form = dlg.getWindow().getDecorView();
        // The form's header shows the product with its pack, and the invoiced 3 TRAY.
        assertTrue(texts(form).contains("Eggs Size 7 Tray 20(20)\nInvoiced 3TRAY\n"));
        List<EditText> edits = views(form, EditText.class);
        edits.get(0).setText("2");
        edits.get(1).setText("Two trays cracked");
        String photo = takePhoto(main, form);
        // "1/1" is the photo counter after one photo is taken.
        assertTrue(texts(form).contains("1/1\n"));
        click(form, "Save");
        idleMain();
        assertFalse(dlg.isShowing());
        // The stored row holds invoiced 3.0, requested 2.0, reason 0 (the spinner's first item),
        // the note, the photo path and status 3. Status 3 is shown as not submitted.
        assertEquals("3.0|2.0|0|Two trays cracked|" + photo + "|3", query(main,
                "SELECT invoicedQty, qty, reason, note, CAST(photo AS TEXT), status FROM CreditRequest"
                        + " WHERE invoiceNumber=? AND productCode=?", "500101", "EGG4001"));

        Button emailBtn = (Button) viewWithText(root, "Email Credit Request");
        // Earlier started intents are dropped, so getNextStartedActivity returns the email intent.
        forgetStarted(main);
        emailBtn.performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(CONTACT_EMAIL, sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Credit request--Invoice Number 500101", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("500101"));
        ArrayList<Uri> photos = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, photos.size());
        // The photo is shared as a FileProvider content uri under /photos/ with the file's own
        // name.
        assertEquals("content://nz.co.norvoza.myorder.provider/photos/" + new File(photo).getName(),
                photos.get(0).toString());
        click(waitForDialog("Email sent successfully?").getWindow().getDecorView(), "YES");
        idleMain();
        // Confirming the email was sent sets the status to 2 (submitted), and the email button is
        // hidden.
        assertEquals("2", query(main, "SELECT status FROM CreditRequest WHERE invoiceNumber=?", "500101"));
        assertEquals(View.GONE, emailBtn.getVisibility());
    }

    @Test
    public void creditRequestValidationMessagesInOrderAndNothingStoredUntilValid() {
        MainActivity main = loginToMain();
        View root = openRecords(main, 40);
        openRecord(main, InvoiceSummaryLayout.class, "500101");
        Dialog dlg = chooseMenuItem(doubleTap(line(root, "Toast Bread White 700g")),
                R.id.create_credit_request_menu_item, "Request credit for ");
        View form = dlg.getWindow().getDecorView();
        List<EditText> edits = views(form, EditText.class);
        Spinner reason = views(form, Spinner.class).get(0);

        // Each case gives the quantity text, the reason and the expected message. Each case
        // differs from the valid input in one field, so the message shows which check refused it.
        String[][] cases = {
                {"  ", "Damaged Product", "Please input the quantity"},
                {"1.2.3", "Damaged Product", "Invalid quantity value"},
                {"0", "Damaged Product", "Quantity must be greater than zero"},
                {"1", "Others", "Please provide description for Others reason"},
                {"1", "Damaged Product", "Please take photo(s) of the delivered product"},
                {"1", "Faulty Product", "Please take photo(s) of the delivered product"},
                {"1", "Expired Product", "Please take photo(s) of the delivered product"},
                {"1", "Wrong Product", "Please take photo(s) of the delivered product"},
        };
        for (String[] c : cases) {
            edits.get(0).setText(c[0]);
            // The previous case's error is cleared so it can't satisfy this case's text check.
            edits.get(0).setError(null);
            select(reason, c[1]);
            click(form, "Save");
            idleMain();
            // Missing photos are reported in a separate dialog, while the other messages show on
            // the form itself.
            if (c[2].startsWith("Please take photo")) {
                Dialog msg = waitForDialog(c[2]);
                click(msg.getWindow().getDecorView(), "OK");
            } else {
                assertTrue(c[2] + " in " + texts(form), texts(form).contains(c[2]));
            }
            assertTrue(dlg.isShowing());
            // No row is stored after any refused Save.
            assertEquals("0", query(main, "SELECT count(*) FROM CreditRequest WHERE invoiceNumber=?", "500101"));
        }
        // short quantity needs neither note nor photo
        select(reason, "Short Quantity");
        click(form, "Save");
        idleMain();
        assertFalse(dlg.isShowing());
        assertEquals("1.0|1", query(main, "SELECT qty, reason FROM CreditRequest WHERE invoiceNumber=?", "500101"));
    }

    @Test
    public void requestedCreditRequestMustBeSubmittedBeforeLeavingItsInvoice() {
        MainActivity main = loginToMain();
        View root = openRecords(main, 40);
        openRecord(main, InvoiceSummaryLayout.class, "500101");
        saveShortQuantityRequest(root, "Toast Bread White 700g");

        // Arrows 0, 1 and 2 (previous, up, next) are all refused while the request is unsubmitted,
        // and the invoice stays on screen.
        for (int arrow = 0; arrow < 3; arrow++) {
            navigate(root, arrow);
            click(waitForDialog("Please submit credit request first").getWindow().getDecorView(), "OK");
            assertTrue(texts(root).contains("Invoice Number 500101\n"));
        }
        tab(root, "Order");
        // Switching to the Order tab is refused the same way.
        click(waitForDialog("Please submit credit request first").getWindow().getDecorView(), "OK");
        assertTrue(texts(root).contains("Invoice Number 500101\n"));

        // The app started again opens the records on that invoice, read from the database
        shop.setUnavailable(true);
        // A new MainActivity built from the same intent must open Records on that invoice. The
        // shop is unavailable, so it can only come from the database.
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class, main.getIntent())
                .setup().get();
        View root2 = again.getWindow().getDecorView();
        click(root2, "Records");
        waitFor(() -> texts(root2).contains("Invoice Number 500101\n"));
        assertTrue(texts(root2).contains("Toast Bread White 700g\n"));
        assertEquals(View.VISIBLE, viewWithText(root2, "Email Credit Request").getVisibility());
        navigate(root2, 1);
        waitForDialog("Please submit credit request first");
    }

    @Test
    public void creditRequestViewChangeStatusRemoveAndEmailNow() throws Exception {
        MainActivity main = loginToMain();
        addContactPerson(main, "Wellington Distribution Centre", "Rawiri Orders", CONTACT_EMAIL);
        View root = openRecords(main, 40);
        openRecord(main, InvoiceSummaryLayout.class, "500101");
        saveShortQuantityRequest(root, "Toast Bread White 700g");

        // view, then change status to submitted on a date and back
        PopupMenu menu = doubleTap(line(root, "Toast Bread White 700g"));
        assertTrue(menu.getMenu().findItem(R.id.view_credit_request_menu_item).isEnabled());
        Dialog viewer = chooseMenuItem(menu, R.id.view_credit_request_menu_item, "Not submitted yet");
        View viewerRoot = viewer.getWindow().getDecorView();
        assertTrue(texts(viewerRoot), texts(viewerRoot).contains("Note\nMissing one\n"));
        click(viewerRoot, "Change Status");
        // Confirming the status change leads to the submit date picker.
        click(waitForDialog("change this credit request status to submitted?").getWindow().getDecorView(), "Ok");
        DatePickerDialog picker = (DatePickerDialog) waitForDialog("Select the submit date");
        // Yesterday is before the request was created today, so that date is refused.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        View early = waitForDialog("Submitted date can't be earlier than the created date").getWindow().getDecorView();
        // The refusal offers Cancel as well as OK. OK reopens the picker.
        assertTrue(texts(early).contains("Cancel\n"));
        click(early, "OK");
        picker = (DatePickerDialog) waitForDialog("Select the submit date");
        // The reopened picker is accepted as it stands, and the viewer then shows today's date.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertTrue(texts(viewerRoot).contains("Submitted on " + MainActivity.DATE_FORMAT.format(Calendar.getInstance().getTime())));
        // Status 2 is submitted. Changing back to not submitted stores 3.
        assertEquals("2", query(main, "SELECT status FROM CreditRequest WHERE invoiceNumber=?", "500101"));
        click(viewerRoot, "Change Status");
        click(waitForDialog("change this credit request status to not submitted?").getWindow().getDecorView(), "Ok");
        idleMain();
        assertTrue(texts(viewerRoot).contains("Not submitted yet\n"));
        assertEquals("3", query(main, "SELECT status FROM CreditRequest WHERE invoiceNumber=?", "500101"));

        // remove
        click(viewerRoot, "Remove");
        // The confirm dialog's button is labelled Remove as well.
        click(waitForDialog("Do you want to remove this credit request?").getWindow().getDecorView(), "Remove");
        idleMain();
        assertFalse(viewer.isShowing());
        assertEquals("0", query(main, "SELECT count(*) FROM CreditRequest WHERE invoiceNumber=?", "500101"));
        // nothing is left to submit: the email button goes and the Order tab is not refused
        assertFalse(texts(root).contains("Email Credit Request"));
        tab(root, "Order");
        assertNoDialog("Please submit credit request first");
        tab(root, "Invoice");
        openRecord(main, InvoiceSummaryLayout.class, "500101");

        // "Email Now" from the creator stores, sends and marks it emailed
        Dialog dlg = chooseMenuItem(doubleTap(line(root, "Toast Bread White 700g")),
                R.id.create_credit_request_menu_item, "Request credit for ");
        View form = dlg.getWindow().getDecorView();
        // Quantity 3 with the default reason needs a photo, which takePhoto supplies.
        views(form, EditText.class).get(0).setText("3");
        String photo = takePhoto(main, form);
        forgetStarted(main);
        click(form, "Email Now");
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(CONTACT_EMAIL, sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A request emailed from its own form names the product and its code in the subject, not
        // just the invoice.
        assertEquals("Credit request--Invoice Number 500101, Product Toast Bread White 700g(BAK3001)",
                sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("\nPlease see the attached photo(s)\n"));
        ArrayList<Uri> photos = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(photos.get(0).toString().endsWith("/photos/" + new File(photo).getName()));
        click(waitForDialog("Email sent successfully?").getWindow().getDecorView(), "YES");
        idleMain();
        assertFalse(dlg.isShowing());
        // Email Now both stores the request and, after YES, marks it 2 with qty 3.0.
        assertEquals("3.0|2", query(main, "SELECT qty, status FROM CreditRequest WHERE invoiceNumber=?", "500101"));
    }

    @Test
    public void orderHeaderTotalsReadBackFromTheDatabase() {
        MainActivity main = loginToMain();
        View root = openRecords(main, 40);
        tab(root, "Order");
        openRecord(main, OrderSummaryLayout.class, "812302");
        // Up goes back after the order's details have been read once.
        navigate(root, 1);
        // a new search gives new orders without details; the details now come from the database
        setDate(main, "From ", 39);
        shop.setUnavailable(true);
        openRecord(main, OrderSummaryLayout.class, "812302");
        assertNoDialog("Service Unavailable. Please try again later.");
        Order order = main.getHistoryRecords().getCurrentOrder();
        // 155.05 + 23.26 = 178.31, and 3 lines come back with the header.
        assertEquals(155.05, order.getTotalExclGst(), 0.001);
        assertEquals(23.26, order.getTotalGst(), 0.001);
        assertEquals(178.31, order.getTotalInclGst(), 0.001);
        assertEquals(3, order.getOrderLinesCount());
    }

    @Test
    public void creditDetailsAreStoredAndCreditTheRequestedLine() {
        MainActivity main = loginToMain();
        View root = openRecords(main, 40);
        openRecord(main, InvoiceSummaryLayout.class, "500101");
        // A Short Quantity request for 1 of the 3 trays is emailed and confirmed, so it is
        // submitted before the credit is read.
        saveShortQuantityRequest(root, "Eggs Size 7 Tray 20");
        click(root, "Email Credit Request");
        click(waitForDialog("Email sent successfully?").getWindow().getDecorView(), "YES");
        idleMain();
        navigate(root, 1);

        // Reading credit 900011's details stores its single line and matches it to the request on
        // invoice 500101.
        openRecord(main, InvoiceSummaryLayout.class, "900011");
        String screen = texts(root);
        assertTrue(screen, screen.contains("Credit Number 900011\n"));
        assertTrue(screen, screen.contains("Eggs Size 7 Tray 20\n"));
        assertNoDialog("Please contact technical support.");
        assertEquals("1", query(main, "SELECT count(*) FROM InvoiceLines WHERE invoiceNumber=?", "900011"));
        // the request on the invoice line is now credited, keeping what was asked for
        assertEquals("3.0|1.0|1.0|900011|1|Missing one|1", query(main, "SELECT invoicedQty, qty, creditQuantity,"
                + " creditNumber, reason, note, status FROM CreditRequest WHERE invoiceNumber=? AND productCode=?",
                "500101", "EGG4001"));

        navigate(root, 2);
        waitFor(() -> texts(root).contains("Invoice Number 500101\nInvoice Date"));
        Dialog viewer = chooseMenuItem(doubleTap(line(root, "Eggs Size 7 Tray 20")),
                R.id.view_credit_request_menu_item, "Credit number 900011");
        // A credited request's viewer names the credit number and offers no Remove.
        assertFalse(texts(viewer.getWindow().getDecorView()).contains("Remove"));
        click(viewer.getWindow().getDecorView(), "OK");

        // the credit read before comes from the database
        shop.setUnavailable(true);
        // Previous from 500101 reaches the credit, and its lines come from the database while the
        // shop is unavailable.
        navigate(root, 0);
        waitFor(() -> texts(root).contains("Credit Number 900011\n"));
        assertTrue(texts(root).contains("Eggs Size 7 Tray 20\n"));
        assertNoDialog("Service Unavailable. Please try again later.");
    }

    // ==-- acting on the records screen --==

    /** Shows Records, waits for the first load, then sets the From date daysAgo as a user does. */
    private View openRecords(MainActivity main, int daysAgo) {
        View root = main.getWindow().getDecorView();
        click(root, "Records");
        // getHistoryRecords is null until Records has been shown. Waiting on it makes sure the
        // screen exists before the date is set.
        waitFor(() -> main.getHistoryRecords() != null);
        idleMain();
        setDate(main, "From ", daysAgo);
        return root;
    }

    private void setDate(MainActivity main, String which, int daysAgo) {
        Calendar date = Calendar.getInstance();
        // The date is counted back from today, so daysAgo 40 gives a From date 40 days ago.
        date.add(Calendar.DAY_OF_MONTH, -daysAgo);
        for (Button button : views(main.getWindow().getDecorView(), Button.class)) {
            // The first button whose label starts with which opens the date picker, so the latest
            // dialog is that picker.
            if (button.getText().toString().startsWith(which)) {
                button.performClick();
                break;
            }
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The search has finished when the records' start day equals the chosen day of the year
        // and no "Reading" text is left.
        waitFor(() -> main.getHistoryRecords().getStartDate().get(Calendar.DAY_OF_YEAR)
                == date.get(Calendar.DAY_OF_YEAR) && !texts(main.getWindow().getDecorView()).contains("Reading"));
        idleMain();
    }

    private static void tab(View root, String name) {
        ((View) viewWithText(root, name).getParent()).performClick();
        idleMain();
    }

    private static List<Spinner> spinners(View root) {
        return views(root, Spinner.class);
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Items are matched on their exact toString. A missing item fails the test instead of
            // leaving the old selection in place.
            if (spinner.getAdapter().getItem(i).toString().equals(item)) {
                spinner.setSelection(i);
                idleMain();
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    private static <T extends View> void assertRows(View root, Class<T> type, String... numbers) {
        StringBuilder rows = new StringBuilder();
        for (T row : views(root, type)) {
            // Order rows carry their number on the first text line, and invoice rows on the
            // second. Each number is followed by a space, so the expected string ends with one
            // too.
            rows.append(texts(row).split("\n")[type == OrderSummaryLayout.class ? 0 : 1]).append(' ');
        }
        assertEquals(String.join(" ", numbers) + " ", rows.toString());
    }

    /** Clicks the list row of the record and waits for its lines. */
    private static <T extends View> void openRecord(MainActivity main, Class<T> type, String number) {
        View root = main.getWindow().getDecorView();
        for (T row : views(root, type)) {
            // Matching number plus "\n" keeps a number from matching a longer one that starts with
            // it.
            if (texts(row).contains(number + "\n")) {
                row.performClick();
                // The header line "Number N" appears with the details, and the "Reading" text
                // shows until they arrive.
                waitFor(() -> texts(root).contains("Number " + number + "\n") && !texts(root).contains("Reading"));
                idleMain();
                return;
            }
        }
        throw new AssertionError("No row " + number + " in\n" + texts(root));
    }

    /** 0 previous, 1 up, 2 next. */
    private static void navigate(View root, int arrow) {
        // The navigation layout's children are the three arrows, in the order given above.
        views(root, InvoiceOrderNavigationLayout.class).get(0).getChildAt(arrow).performClick();
        idleMain();
    }

    private static InvoiceLineLayout line(View root, String description) {
        for (InvoiceLineLayout line : views(root, InvoiceLineLayout.class)) {
            if (texts(line).startsWith(description + "\n")) {
                return line;
            }
        }
        throw new AssertionError("No line " + description);
    }

    private static PopupMenu doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at (5,5), each down and then up 50 ms later, make the double tap
        // that opens the line's popup menu.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 5, 5, 0));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        return menu;
    }

    private static Dialog chooseMenuItem(PopupMenu menu, int itemId, String dialogText) {
        // The menu's listener is called directly with the item, in place of clicking a shown
        // popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        return waitForDialog(dialogText);
    }

    /** Presses the camera button, and answers the camera intent with a photo written to its uri. */
    private static String takePhoto(MainActivity main, View form) throws Exception {
        List<ImageButton> buttons = views(form, ImageButton.class);
        forgetStarted(main);
        // The camera button is the form's last ImageButton.
        buttons.get(buttons.size() - 1).performClick();
        // The app starts ACTION_IMAGE_CAPTURE for a result, with an EXTRA_OUTPUT content uri under
        // the app's provider authority.
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("nz.co.norvoza.myorder.provider", output.getAuthority());
        // The uri's last segment names the file in the app's photo folder. The test writes the
        // picture there, where the app will read it.
        File file = new File(main.getPhotoDir(), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The photo's content is just these four bytes.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Returning RESULT_OK with the same intent lets the form count the photo.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idleMain();
        return file.getAbsolutePath();
    }

    /** Forgets the activities started so far (the login started this MainActivity). */
    private static void forgetStarted(MainActivity main) {
        // Each pass takes started intents off the shadow's lists, until no started-for-result
        // intent is left.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            shadowOf(main).getNextStartedActivity();
        }
    }

    private void saveShortQuantityRequest(View root, String description) {
        Dialog dlg = chooseMenuItem(doubleTap(line(root, description)), R.id.create_credit_request_menu_item,
                "Request credit for ");
        View form = dlg.getWindow().getDecorView();
        // Quantity 1, note "Missing one" and reason Short Quantity, which needs no photo.
        views(form, EditText.class).get(0).setText("1");
        views(form, EditText.class).get(1).setText("Missing one");
        select(views(form, Spinner.class).get(0), "Short Quantity");
        click(form, "Save");
        idleMain();
        assertFalse(dlg.isShowing());
    }

    /** Settings, Warehouses: adds a contact person to the warehouse of that name. */
    private static void addContactPerson(MainActivity main, String warehouse, String name, String email) {
        View root = main.getWindow().getDecorView();
        click(root, "Settings");
        idleMain();
        for (WarehouseSettingLayout settings : views(root, WarehouseSettingLayout.class)) {
            if (texts(settings).contains(warehouse)) {
                for (ImageButton button : views(settings, ImageButton.class)) {
                    // The add-person button has no text, so it is found by the drawable resource
                    // it was created from.
                    if (shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.add_person_24dp) {
                        button.performClick();
                    }
                }
            }
        }
        Dialog dlg = waitForDialog("Contact Person");
        List<EditText> edits = views(dlg.getWindow().getDecorView(), EditText.class);
        // The five boxes are filled in order, with the name first and the email last.
        String[] values = {name, "Credits", "04 555 0141", "021 555 0141", email};
        for (int i = 0; i < values.length; i++) {
            edits.get(i).setText(values[i]);
        }
        click(dlg.getWindow().getDecorView(), "OK");
        idleMain();
        assertFalse(dlg.isShowing());
    }

    private static void assertNoDialog(String text) {
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            assertFalse(text, dlg.isShowing() && texts(dlg.getWindow().getDecorView()).contains(text));
        }
    }

    /** The first row of the query, its columns joined by "|". */
    private static String query(MainActivity main, String sql, String... args) {
        // A new helper opens the app's database on each call and is closed in finally.
        DatabaseHelper helper = new DatabaseHelper(main);
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // A query without any row fails the test, with the SQL as the message.
            assertTrue(sql, cursor.moveToFirst());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Float columns are read with getDouble, so stored quantities print as 3.0. Other
                // columns are read as strings, and null prints as "null".
                sb.append(i == 0 ? "" : "|").append(cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
                        ? String.valueOf(cursor.getDouble(i)) : cursor.getString(i));
            }
            return sb.toString();
        } finally {
            helper.close();
        }
    }
}
