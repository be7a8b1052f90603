/*
 * Drives MainActivity under Robolectric through the order forms, loading typed quantities into the
 * basket, the basket screen and checkout. Each test logs in, finds views by their visible text,
 * acts on them, and then reads back either a product row's text or the shop's trolley and orders
 * for USER. The helpers below turn trolley lines and rows into sorted or pipe-joined strings, so a
 * whole row or basket can be checked with one assertEquals. Several tests first set the checkout
 * conflict option in Settings, because what a load does to a product already in the basket depends
 * on it.
 */
package nz.co.norvoza.myorder.mybidfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import nz.co.norvoza.myorder.mybidfood.ui.BasketLineLayout;
import nz.co.norvoza.myorder.mybidfood.ui.StateCircleButton;
import shopstub.Shop;

/** Order forms and products, loading into the basket, the basket, and checkout. */
public class OrderJobsTest extends AppTest {

    /** "code uom quantity account" per trolley line, sorted. */
    private List<String> trolley() {
        List<String> lines = new ArrayList<>();
        for (Shop.TrolleyLine line : shop.trolley(USER)) {
            // Each line becomes "code uom quantity account". The quantity goes through fmt, so 4.0
            // prints as "4" and the expected strings need no decimals.
            lines.add(line.productCode + " " + line.uom + " " + fmt(line.quantity) + " " + line.accountCode);
        }
        // Sorting removes any dependence on the order the shop returns lines in, so tests can
        // compare with a fixed List.of in code order.
        java.util.Collections.sort(lines);
        return lines;
    }

    private static String fmt(double qty) {
        // DecimalFormat(String) takes the default locale's symbols, so under Locale.GERMANY
        // fmt(1.5) gives "1,5". The comma test builds its expected line with fmt for that reason.
        return new java.text.DecimalFormat("0.##").format(qty);
    }

    private static String row(View root, String productCode) {
        // The row's texts come back one per line. Joining them with '|' keeps a whole row on one
        // line for assertEquals. A blank badge shows as a space, and the text ends with a newline,
        // so a typed 4 makes the row end in "|4|".
        return texts(productRow(root, productCode)).replace('\n', '|');
    }

    private static void chooseConflictOption(View root, String option) {
        // The path is Settings, then its Checkout section, then the option, then Home. Going Home
        // leaves the order form showing, so the next typeQuantity finds its row.
        click(root, "Settings");
        idleMain();
        tap(viewWithText(root, "Checkout"));
        idleMain();
        click(root, option);
        click(root, "Home");
        idleMain();
    }

    /** Basket screen, checkout button, and the confirm dialog. */
    private static Dialog openCheckout(View root, String warehouse) {
        // The basket is split by warehouse, so its tab must be chosen before Checkout. The confirm
        // dialog is the one whose text contains "Delivered on".
        click(root, "Basket");
        idleMain();
        tap(viewWithText(root, warehouse));
        idleMain();
        click(root, "Checkout");
        return waitForDialog("Delivered on");
    }

    private static EditText referenceBox(Dialog confirm) {
        // The reference is the first EditText in the confirm dialog. The checkout test fills the
        // second one with delivery instructions.
        return views(confirm.getWindow().getDecorView(), EditText.class).get(0);
    }

    /** The holiday warning, shown when the shop lists a holiday in the coming weeks. */
    private static void closeHolidayWarning() {
        // Only showing dialogs whose text contains "Public Holiday" are confirmed. This lets a
        // checkout test pass whether or not the shop lists a holiday in range.
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            if (dlg.isShowing() && texts(dlg.getWindow().getDecorView()).contains("Public Holiday")) {
                clickButton(dlg, DialogInterface.BUTTON_POSITIVE);
            }
        }
        idleMain();
    }

    @Test
    public void formTabsShowTheirProductsWithPricePackAndBadges() {
        View root = loginToMain().getWindow().getDecorView();
        // Before anything is typed, the milk row has blank badges and no typed quantity.
        assertEquals("Milk Standard 2L|[0Each]|2L (Valley Dairy) [DAI2001]|$3.95/Each| | | | ||", row(root, "DAI2001"));
        assertTrue(row(root, "EGG4001").startsWith("Eggs Size 7 Tray 20|[0Tray]|20 (Sunny Farm) [EGG4001]|$12.90/Tray|"));

        tap(viewWithText(root, "Ponsonby Kitchen"));
        idleMain();
        String screen = texts(root);
        // The Auckland form's list replaces the first form's products.
        assertTrue(screen, screen.contains("Lettuce Iceberg") && !screen.contains("Toast Bread White 700g"));
        // Each product is on one account's forms: the Wellington milk and eggs are not on the Auckland form.
        assertFalse(screen, screen.contains("Milk Standard 2L") || screen.contains("Eggs Size 7 Tray 20"));
        assertEquals("Chicken Breast Skinless|[0Kilogram]|per kg (Te Awa Poultry) [MEA9001]|$14.50/Kilogram| | | | ||",
                row(root, "MEA9001"));

        // 5 of a product with 3 in stock: 5 in the basket, 2 of them back order.
        typeQuantity(root, "DAI2003", "5");
        pressLoad(root);
        // Typing 5 with 3 in stock puts 5 in the basket field and 2 in the back-order field, since
        // 5 minus 3 is 2.
        assertEquals("Cream Fresh 1L|[0Each]|1L (Valley Dairy) [DAI2003]|$7.40/Each|5| | |2||", row(root, "DAI2003"));

        tap(viewWithText(root, "Daily Fresh"));
        idleMain();
        assertTrue(texts(root).contains("Toast Bread White 700g"));
        assertFalse(texts(root).contains("Cream Fresh 1L"));
    }

    @Test
    public void roundButtonLoadsTypedQuantitiesAndFollowsTheConflictChoice() {
        View root = loginToMain().getWindow().getDecorView();
        StateCircleButton load = views(root, StateCircleButton.class).get(0);
        // With nothing typed, the round load button is DISABLED. Typing quantities below turns it
        // ENABLED.
        assertEquals(StateCircleButton.State.DISABLED, load.getState());
        typeQuantity(root, "DAI2001", "4");
        typeQuantity(root, "EGG4001", "2");
        assertEquals(StateCircleButton.State.ENABLED, load.getState());
        // Another form and back: the rows show the quantities that the round button loads.
        tap(viewWithText(root, "Ponsonby Kitchen"));
        idleMain();
        tap(viewWithText(root, "Daily Fresh"));
        idleMain();
        // The typed quantities survive a trip to the other form and back. They are still in the
        // rows' last field when the button is pressed.
        assertTrue(row(root, "DAI2001"), row(root, "DAI2001").endsWith("|4|"));
        assertTrue(row(root, "EGG4001"), row(root, "EGG4001").endsWith("|2|"));
        pressLoad(root);
        // One press loads both rows into account HARB01, with the shop's uom codes EA and TRAY.
        assertEquals(List.of("DAI2001 EA 4 HARB01", "EGG4001 TRAY 2 HARB01"), trolley());
        // Loading uses up the typed quantities, so the button goes back to DISABLED.
        assertEquals(StateCircleButton.State.DISABLED, load.getState());
        assertTrue(row(root, "DAI2001").contains("|$3.95/Each|4|"));
        click(root, "Basket");
        idleMain();
        tap(viewWithText(root, "Wellington Distribution Centre"));
        idleMain();
        String basket = texts(root);
        assertTrue(basket, basket.contains("Milk Standard 2L") && basket.contains("Eggs Size 7 Tray 20"));
        click(root, "Home");
        idleMain();

        // Milk is in the basket already (4): each choice of the checkout setting.
        chooseConflictOption(root, "Add the quantities together");
        typeQuantity(root, "DAI2001", "3");
        pressLoad(root);
        assertTrue(trolley().contains("DAI2001 EA 7 HARB01"));
        // With retain, the typed 9 is ignored and the basket keeps its 7.
        chooseConflictOption(root, "Retain basket quantity");
        typeQuantity(root, "DAI2001", "9");
        pressLoad(root);
        assertTrue(trolley().contains("DAI2001 EA 7 HARB01"));
        // With apply, the typed 2 replaces the 7, and the row's basket field follows.
        chooseConflictOption(root, "Apply the order form quantity");
        typeQuantity(root, "DAI2001", "2");
        pressLoad(root);
        assertTrue(trolley().contains("DAI2001 EA 2 HARB01"));
        assertTrue(row(root, "DAI2001").contains("|$3.95/Each|2|"));
    }

    @Test
    public void leavingAQuantityBoxOfABasketProductAppliesTheConflictChoice() {
        View root = loginToMain().getWindow().getDecorView();
        typeQuantity(root, "DAI2001", "4");
        pressLoad(root);

        // Apply (the default): the typed quantity replaces the basket's.
        typeQuantity(root, "DAI2001", "6");
        // Typing into the bread row moves focus off the milk box. Leaving that box applies the
        // conflict choice without the round button.
        typeQuantity(root, "BAK3001", "");
        waitForTasks();
        assertTrue(trolley().contains("DAI2001 EA 6 HARB01"));

        // Add gives 6 plus 2, which is 8.
        chooseConflictOption(root, "Add the quantities together");
        typeQuantity(root, "DAI2001", "2");
        typeQuantity(root, "BAK3001", "");
        waitForTasks();
        assertTrue(trolley().contains("DAI2001 EA 8 HARB01"));

        // With retain, the basket stays at 8, and the typed 5 is cleared from the box. Nothing is
        // left to load, so the button stays DISABLED.
        chooseConflictOption(root, "Retain basket quantity");
        EditText milk = typeQuantity(root, "DAI2001", "5");
        typeQuantity(root, "BAK3001", "");
        waitForTasks();
        assertTrue(trolley().contains("DAI2001 EA 8 HARB01"));
        assertEquals("", milk.getText().toString());
        assertEquals(StateCircleButton.State.DISABLED, views(root, StateCircleButton.class).get(0).getState());
    }

    @Test
    public void basketTabsShowTheirWarehouseAndChangeTheTrolley() {
        View root = loginToMain().getWindow().getDecorView();
        typeQuantity(root, "DAI2001", "4");
        typeQuantity(root, "EGG4001", "2");
        pressLoad(root);
        // The basket is changed while the Auckland form is current. The end of the test checks
        // that the first form still reflects the change.
        tap(viewWithText(root, "Ponsonby Kitchen"));
        idleMain();
        click(root, "Basket");
        idleMain();
        tap(viewWithText(root, "Auckland Distribution Centre"));
        idleMain();
        // The Auckland tab has no milk, because basket lines appear under the warehouse of their
        // account.
        assertFalse(texts(root).contains("Milk Standard 2L"));
        tap(viewWithText(root, "Wellington Distribution Centre"));
        idleMain();

        List<BasketLineLayout> lines = views(root, BasketLineLayout.class);
        assertEquals(2, lines.size());
        // The order of basket lines isn't fixed, so the milk line is picked by its text.
        BasketLineLayout milk = texts(lines.get(0)).contains("Milk") ? lines.get(0) : lines.get(1);
        EditText qty = views(milk, EditText.class).get(0);
        qty.setText("6");
        // A key-up of Enter on the line's quantity box commits the new quantity to the shop's
        // trolley.
        qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForTasks();
        assertEquals(List.of("DAI2001 EA 6 HARB01", "EGG4001 TRAY 2 HARB01"), trolley());

        for (BasketLineLayout line : views(root, BasketLineLayout.class)) {
            if (texts(line).contains("Eggs")) {
                // The first ImageView on the eggs line removes that line from the trolley.
                views(line, ImageView.class).get(0).performClick();
            }
        }
        waitForTasks();
        assertEquals(List.of("DAI2001 EA 6 HARB01"), trolley());
        assertFalse(texts(root).contains("Eggs Size 7 Tray 20"));

        // Changed while Ponsonby Kitchen was the current form: Daily Fresh shows the changed basket,
        // and a quantity typed for the removed line is kept for the round button.
        click(root, "Home");
        idleMain();
        tap(viewWithText(root, "Daily Fresh"));
        idleMain();
        assertTrue(row(root, "DAI2001"), row(root, "DAI2001").contains("|$3.95/Each|6|"));
        // Eggs were removed in the basket, so the form's basket field for them is blank again.
        assertTrue(row(root, "EGG4001"), row(root, "EGG4001").contains("|$12.90/Tray| |"));
        typeQuantity(root, "EGG4001", "3");
        typeQuantity(root, "BAK3001", "");
        waitForTasks();
        // The eggs box was left before pressing load, so the typed 3 goes in as a new trolley
        // line.
        pressLoad(root);
        assertEquals(List.of("DAI2001 EA 6 HARB01", "EGG4001 TRAY 3 HARB01"), trolley());
    }

    @Test
    public void aFractionalQuantityIsKeptWhereTheDecimalMarkIsAComma() {
        Locale locale = Locale.getDefault();
        // The default locale is process-wide. It is restored in finally so that later tests don't
        // run with a comma decimal mark.
        Locale.setDefault(Locale.GERMANY);
        try {
            View root = loginToMain().getWindow().getDecorView();
            tap(viewWithText(root, "Ponsonby Kitchen"));
            idleMain();
            typeQuantity(root, "MEA9001", "1,5");
            pressLoad(root);
            click(root, "Basket");
            idleMain();
            tap(viewWithText(root, "Auckland Distribution Centre"));
            idleMain();
            EditText qty = views(views(root, BasketLineLayout.class).get(0), EditText.class).get(0);
            // The basket box shows 1,5 with the comma mark, just as it was typed.
            assertEquals("1,5", qty.getText().toString());
            // Pressing Enter commits the shown "1,5" again. The trolley must then hold 1.5 kg on
            // the Auckland account HARB02.
            qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            waitForTasks();
            assertEquals(List.of("MEA9001 KG " + fmt(1.5) + " HARB02"), trolley());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void checkoutChecksTheReferenceAndCreatesTheOrders() {
        MainActivity main = loginToMain();
        View root = main.getWindow().getDecorView();
        int before = shop.orders(USER).size();
        typeQuantity(root, "DAI2001", "4");
        pressLoad(root);

        Dialog confirm = openCheckout(root, "Wellington Distribution Centre");
        EditText reference = referenceBox(confirm);
        // The reference box starts filled with HARBOUR, the checkout reference given at login.
        assertEquals("HARBOUR", reference.getText().toString());
        // A reference that is blank once trimmed gets the empty error. "SIXTEEN LETTERS!" has 16
        // characters, one over the limit of 15.
        reference.setText("  ");
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reference can't be empty", String.valueOf(reference.getError()));
        reference.setText("SIXTEEN LETTERS!");
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Maximum length of reference is 15", String.valueOf(reference.getError()));
        // Both refusals leave the dialog open and place no order.
        assertTrue(confirm.isShowing());
        assertEquals(before, shop.orders(USER).size());

        reference.setText("TUESDAY RUN");
        // Instructions with a non-ASCII letter must reach the shop's order unchanged.
        views(confirm.getWindow().getDecorView(), EditText.class).get(1).setText("Gate by the kōwhai tree");
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        waitForTasks();
        // A holiday warning may follow a successful checkout, so it is closed before reading the
        // orders.
        closeHolidayWarning();
        List<Shop.Order> orders = shop.orders(USER);
        assertEquals(before + 1, orders.size());
        Shop.Order order = orders.get(orders.size() - 1);
        assertEquals("TUESDAY RUN", order.cusRef);
        assertEquals("Gate by the kōwhai tree", order.instructions);
        assertEquals("HARB01", order.accountCode);
        assertEquals("DAI2001", order.lines.get(0).productCode);
        assertEquals(4, order.lines.get(0).quantity, 0);
        // A placed order empties both the shop's trolley and the basket screen.
        assertTrue(shop.trolley(USER).isEmpty());
        assertTrue(views(root, BasketLineLayout.class).isEmpty());

        click(root, "Records");
        waitForTasks();
        tap(viewWithText(root, "Order"));
        waitForTasks();
        // The new order's number must show on the Records screen's Order tab.
        assertTrue(texts(root), texts(root).contains(order.orderNo));
    }

    @Test
    public void aLineAboveStockIsOfferedForBackOrder() {
        MainActivity main = loginToMain();
        View root = main.getWindow().getDecorView();
        int before = shop.orders(USER).size();
        // With the back order option, a line above stock brings up the tick list at checkout.
        chooseConflictOption(root, "Put the product in back order");
        tap(viewWithText(root, "Ponsonby Kitchen"));
        idleMain();
        typeQuantity(root, "DAI2003", "5");
        pressLoad(root);

        clickButton(openCheckout(root, "Auckland Distribution Centre"), DialogInterface.BUTTON_POSITIVE);
        Dialog backOrder = waitForDialog("Please tick the products for back order");
        // Ticking the short 2 EA line asks for those 2 to go on a second order.
        click(backOrder.getWindow().getDecorView(), "Cream Fresh 1L 2 EA");
        clickButton(backOrder, DialogInterface.BUTTON_POSITIVE);
        // The two orders are created asynchronously, so the test waits for both before reading
        // them.
        waitFor(() -> shop.orders(USER).size() == before + 2);
        waitForTasks();
        closeHolidayWarning();

        List<Shop.Order> orders = shop.orders(USER);
        // The first order holds the 3 in stock, and the next one holds the 2 back-ordered cream.
        assertEquals(3, orders.get(before).lines.get(0).quantity, 0);
        assertEquals("DAI2003", orders.get(before + 1).lines.get(0).productCode);
        assertEquals(2, orders.get(before + 1).lines.get(0).quantity, 0);
        assertTrue(shop.trolley(USER).isEmpty());
        click(root, "Home");
        idleMain();
        // Nothing left in the basket; the ordered badge counts the orders only when they are delivered on
        // Auckland's current delivery day, which moves on at its cutoff.
        Calendar day = shopOf(main).getWarehouse(orders.get(before).account).getCurrentOrderDeliverDay();
        // Calendar.MONTH counts from zero, hence the +1 when building the LocalDate.
        LocalDate deliverDay = LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        // The badge depends on the clock. It reads 5 (3 plus 2) only when the first order's date
        // is Auckland's current delivery day, and is blank after the cutoff has moved that day on.
        String ordered = orders.get(before).deliveryDate.equals(deliverDay) ? "5" : " ";
        assertEquals("Cream Fresh 1L|[0Each]|1L (Valley Dairy) [DAI2003]|$7.40/Each| |" + ordered + "| | ||",
                row(root, "DAI2003"));
    }

    @Test
    public void withoutBackOrderTheShortQuantityIsDropped() {
        View root = loginToMain().getWindow().getDecorView();
        int before = shop.orders(USER).size();
        tap(viewWithText(root, "Ponsonby Kitchen"));
        idleMain();
        typeQuantity(root, "DAI2003", "5");
        pressLoad(root);

        // Without the back order option, only the 3 in stock are ordered. The short 2 are dropped
        // and no back-order dialog may be showing.
        clickButton(openCheckout(root, "Auckland Distribution Centre"), DialogInterface.BUTTON_POSITIVE);
        waitForTasks();
        closeHolidayWarning();
        List<Shop.Order> orders = shop.orders(USER);
        assertEquals(before + 1, orders.size());
        assertEquals(3, orders.get(before).lines.get(0).quantity, 0);
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            assertFalse(dlg.isShowing() && texts(dlg.getWindow().getDecorView()).contains("back order"));
        }
    }

    @Test
    public void anOrderForTheCurrentDeliveryDayShowsAsOrdered() {
        // Every day a deliver day, so the checkout offers the shop's next delivery day first.
        LoginActivity login = startLogin();
        typeLogin(login, USER, PASSWORD, true);
        // Two "Deliver days for" dialogs follow each other, one per warehouse. Ticking items 0 to
        // 6 in each makes all seven days deliver days.
        for (int w = 0; w < 2; w++) {
            Dialog days = waitForDialog("Deliver days for ");
            for (int day = 0; day < 7; day++) {
                chooseItem(days, day);
            }
            clickButton(days, DialogInterface.BUTTON_POSITIVE);
        }
        // The login continues with the anniversary holiday choice and then the checkout reference,
        // before MainActivity opens.
        Dialog anniversary = waitForDialog("Please Select The Anniversary Holiday Observed");
        chooseItem(anniversary, 0);
        clickButton(anniversary, DialogInterface.BUTTON_POSITIVE);
        Dialog refer = waitForDialog("Checkout Reference");
        views(refer.getWindow().getDecorView(), EditText.class).get(0).setText("HARBOUR");
        clickButton(refer, DialogInterface.BUTTON_POSITIVE);
        View root = nextMain(login).getWindow().getDecorView();
        idleMain();

        typeQuantity(root, "BAK3001", "3");
        pressLoad(root);
        clickButton(openCheckout(root, "Wellington Distribution Centre"), DialogInterface.BUTTON_POSITIVE);
        waitForTasks();
        closeHolidayWarning();
        click(root, "Home");
        idleMain();
        // With every day a deliver day, the order falls on the current delivery day, so the bread
        // row's ordered badge reads 3.
        assertEquals("Toast Bread White 700g|[0Each]|700g (Harbour Bakery) [BAK3001]|$3.20/Each| |3| | ||",
                row(root, "BAK3001"));
    }

    @Test
    public void aHolidayAheadIsWarnedOfAtCheckout() {
        View root = loginToMain().getWindow().getDecorView();
        // The holiday is added nine days ahead so that it lies in the coming days the checkout
        // warns about.
        LocalDate day = LocalDate.now().plusDays(9);
        shop.addHoliday(day, "Stand-in Day");
        typeQuantity(root, "DAI2001", "1");
        pressLoad(root);

        clickButton(openCheckout(root, "Wellington Distribution Centre"), DialogInterface.BUTTON_POSITIVE);
        Dialog warning = waitForDialog("Please setup the delivery dates for the following public holiday(s)");
        String shown = texts(warning.getWindow().getDecorView());
        // The expected date uses MainActivity.DATE_FORMAT. java.sql.Date.valueOf turns the
        // LocalDate into a Date at local midnight.
        String date = MainActivity.DATE_FORMAT.format(java.sql.Date.valueOf(day));
        assertTrue(shown, shown.contains("Stand-in Day (" + date + ")"));
    }
}
