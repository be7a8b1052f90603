/*
 * Exercises OnlineShop and the other http types as the app's screens call them, checking both what
 * the app parses and the server's own state read through the shop field from AppTest: trolley
 * lines, orders and failed logins. Most tests begin with OnlineShop.login; shopOnForm adds what
 * the main screen does before quantities can be sent, namely a checkout setting, the form's
 * products and the current form. Entered quantities reach the server only through loadOrder, after
 * which the server trolley, the Basket and the Product counts are compared. Some tests change the
 * server's state by expiring or revoking tokens or marking it unavailable.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.mybidfood.AppTest;
import shopstub.Shop;

/**
 * The app's http classes against the stand-in shop, called as LoginActivity and MainActivity call
 * them.
 */
public class OnlineShopTest extends AppTest {

    /**
     * Exact-name search over the login's forms; it fails the test instead of returning null.
     */
    private static OrderForm form(OnlineShop onlineShop, String name) {
        for (OrderForm orderForm : onlineShop.getOrderFormsList()) {
            if (orderForm.getName().equals(name)) {
                return orderForm;
            }
        }
        throw new AssertionError("No order form " + name);
    }

    /** Logs in, reads the form's products and makes it the current form, as the main screen does. */
    private static OnlineShop shopOnForm(String formName) throws Exception {
        OnlineShop onlineShop = OnlineShop.login(USER, PASSWORD, false);
        // The checkout setting must be present before loadOrder or checkout; its reference HARBOUR
        // reappears as each created order's cusRef.
        onlineShop.setCheckoutSetting(new CheckoutSetting("HARBOUR"));
        OrderForm orderForm = form(onlineShop, formName);
        // Products are read before the form becomes current, so getProductByProductCode works on
        // the returned shop's current form.
        onlineShop.readProducts(orderForm);
        onlineShop.setCurrentOrderForm(orderForm);
        return onlineShop;
    }

    /**
     * Sums every line that matches both product code and UOM, so split lines add up and an absent
     * line gives 0, which the zero-quantity check relies on.
     */
    private static double trolleyQty(List<Shop.TrolleyLine> trolley, String productCode, String uom) {
        double qty = 0;
        for (Shop.TrolleyLine line : trolley) {
            if (line.productCode.equals(productCode) && line.uom.equals(uom)) {
                qty += line.quantity;
            }
        }
        return qty;
    }

    @Test
    public void loginReadsUserWarehousesAndOrderForms() throws Exception {
        // Called with false; the token test instead passes true and then reads the token back with
        // loadFromLocal.
        OnlineShop onlineShop = OnlineShop.login(USER, PASSWORD, false);

        assertEquals(USER, onlineShop.getUserInfo().getName());
        assertEquals("Aroha", onlineShop.getUserInfo().getGivenName());
        assertFalse(onlineShop.getUserInfo().isPasswordExpired());

        HashMap<String, WarehouseAccount> warehouses = onlineShop.getWarehouses();
        assertEquals(new HashSet<>(List.of("HARB01", "HARB02")), warehouses.keySet());
        WarehouseAccount wlg = warehouses.get("HARB01");
        assertEquals(40101, wlg.getAccountNumber());
        assertEquals("WLG", wlg.getWarehouseShortName());
        assertTrue(wlg.isPrimaryAccount());
        assertFalse(warehouses.get("HARB02").isPrimaryAccount());
        for (WarehouseAccount wa : warehouses.values()) {
            // Each cutoff must lie after now and before now plus 8 days, whatever day the test
            // runs.
            Calendar cutoff = wa.getCutoffdateTime();
            assertNotNull(wa.getAccountCode(), cutoff);
            assertTrue(wa.getAccountCode() + " cutoff ahead", cutoff.after(Calendar.getInstance()));
            Calendar dayAfter = Calendar.getInstance();
            dayAfter.add(Calendar.DAY_OF_YEAR, 8);
            assertTrue(wa.getAccountCode() + " cutoff within a week", cutoff.before(dayAfter));
        }
        // Lookup by account number returns the same account as lookup by code.
        assertEquals(wlg, onlineShop.getWarehouse(40101));

        List<String> names = new ArrayList<>();
        for (OrderForm orderForm : onlineShop.getOrderFormsList()) {
            names.add(orderForm.getName());
        }
        assertEquals(List.of("Daily Fresh", "Ponsonby Kitchen", "Weekly Dry Goods"), names);
        assertNotNull(onlineShop.getBasket());
    }

    @Test
    public void refusedLoginsTellAttemptsLeftOrAnUnknownId() throws Exception {
        try {
            // After the first wrong password the count is 1 with 4 left, so the maximum is 5; the
            // second failure leaves 3.
            OnlineShop.login(USER, "wrong", false);
            fail("wrong password accepted");
        } catch (InvalidLoginException exp) {
            InvalidLoginException.InvalidLogin invalid = exp.getInvalidLogin();
            assertNotNull(invalid);
            assertEquals(1, invalid.getLoginAttempts());
            assertEquals(4, invalid.getMaxLoginAttempts() - invalid.getLoginAttempts());
        }
        try {
            OnlineShop.login(USER, "wrong again", false);
            fail("wrong password accepted");
        } catch (InvalidLoginException exp) {
            assertEquals(3, exp.getInvalidLogin().getMaxLoginAttempts() - exp.getInvalidLogin().getLoginAttempts());
        }
        // The server recorded both failures against the user.
        assertEquals(2, shop.failedLogins(USER));

        try {
            // An unknown id raises the same exception type but carries no InvalidLogin detail,
            // which is how the two refusals are told apart.
            OnlineShop.login("nobody", PASSWORD, false);
            fail("unknown id accepted");
        } catch (InvalidLoginException exp) {
            assertNull(exp.getInvalidLogin());
        }

        // While the service is unavailable even the right password gives
        // ServiceUnavailableException rather than InvalidLoginException.
        shop.setUnavailable(true);
        try {
            OnlineShop.login(USER, PASSWORD, false);
            fail("login while the service is down");
        } catch (ServiceUnavailableException exp) {
            // expected
        }
    }

    @Test
    public void refusedTokenIsRefreshedAndTheCallRetried() throws Exception {
        // A later start logs in with the stored token, refreshing it first; the new one is stored.
        Authorization.DIR = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        // Authorization.DIR was pointed at the app's files directory first, so login with true
        // writes the token there and loadFromLocal reads it back.
        OnlineShop.login(USER, PASSWORD, true);
        Authorization stored = Authorization.loadFromLocal();
        String before = stored.getAccessToken();
        shop.expireAccessTokens(USER);
        // Logging in from the stored Authorization after its access token expired must succeed
        // with a new token, and that new token must be the one now stored.
        OnlineShop onlineShop = OnlineShop.login(stored);
        assertEquals(USER, onlineShop.getUserInfo().getName());
        assertNotEquals(before, onlineShop.getAuthorization().getAccessToken());
        assertEquals(onlineShop.getAuthorization().getAccessToken(), Authorization.loadFromLocal().getAccessToken());

        before = onlineShop.getAuthorization().getAccessToken();
        // Expiring again checks that an ordinary call, readOrderList, also refreshes and retries,
        // not only login.
        shop.expireAccessTokens(USER);
        Calendar start = Calendar.getInstance();
        // The range starts 40 days back so that order 812301 falls inside it; null is passed for
        // the end.
        start.add(Calendar.DAY_OF_YEAR, -40);
        HashMap<String, Order> orders = onlineShop.readOrderList(start, null);
        assertTrue(orders.keySet().toString(), orders.containsKey("812301"));
        assertNotEquals(before, onlineShop.getAuthorization().getAccessToken());

        shop.expireAccessTokens(USER);
        // Product reads recover the same way: all 5 products of the form arrive after an expired
        // token.
        OrderForm orderForm = form(onlineShop, "Daily Fresh");
        onlineShop.readProducts(orderForm);
        assertEquals(5, orderForm.getAllProducts().size());

        // Once the refresh token is refused too, the call fails with the authorization error.
        shop.revokeTokens(USER);
        try {
            onlineShop.readOrderList(start, null);
            fail("revoked token accepted");
        } catch (InvalidAuthorizationException exp) {
            // expected
        }
    }

    @Test
    public void enteredQuantitiesGoIntoTheTrolleyAndLinesChange() throws Exception {
        OnlineShop onlineShop = shopOnForm("Daily Fresh");
        OrderForm orderForm = onlineShop.getCurrentOrderForm();
        Product milk = orderForm.getProductByProductCode("DAI2001");
        Product bread = orderForm.getProductByProductCode("BAK3001");
        // Milk entered as 2 CTN reaches the trolley as 12 EA, so a carton holds 6 units; bread is
        // already in EA.
        milk.setOrderQuantity(2, "CTN");
        bread.setOrderQuantity(5, "EA");

        onlineShop.loadOrder();

        List<Shop.TrolleyLine> trolley = shop.trolley(USER);
        assertEquals(12.0, trolleyQty(trolley, "DAI2001", "EA"), 0.001);
        assertEquals(5.0, trolleyQty(trolley, "BAK3001", "EA"), 0.001);
        // Two lines only, one per product, each in its unit UOM.
        assertEquals(2, trolley.size());
        Basket basket = onlineShop.getBasket();
        assertEquals(12.0, basket.getBasketLine("DAI2001", "EA").getQuantity(), 0.001);
        // After loading, the product counts 12 units in the basket and 0 still to order, so the
        // entered quantity moved from to-order into the basket.
        assertEquals(12.0, milk.getUnitUomQtyInBasket(), 0.001);
        assertEquals(0.0, milk.getUnitUomQtyToOrder(), 0.001);

        // A basket line is changed by product code and unit UOM, and the server trolley, Basket
        // and Product all show the new 4.
        onlineShop.changeProductQtyInBasket("DAI2001", "EA", 4);
        assertEquals(4.0, trolleyQty(shop.trolley(USER), "DAI2001", "EA"), 0.001);
        assertEquals(4.0, basket.getBasketLine("DAI2001", "EA").getQuantity(), 0.001);
        assertEquals(4.0, milk.getUnitUomQtyInBasket(), 0.001);

        // A quantity of 0 removes the line: the trolley drops to one line and the basket lookup
        // returns null.
        onlineShop.changeProductQtyInBasket("BAK3001", "EA", 0);
        assertEquals(0.0, trolleyQty(shop.trolley(USER), "BAK3001", "EA"), 0.001);
        assertEquals(1, shop.trolley(USER).size());
        assertNull(basket.getBasketLine("BAK3001", "EA"));
        assertEquals(0.0, bread.getUnitUomQtyInBasket(), 0.001);
    }

    @Test
    public void checkoutCreatesOrdersThatTheOrderListFindsAndCutsLinesAboveStock() throws Exception {
        // Builds a trolley across two forms: two lines from this form, then one from Daily Fresh,
        // making 3 lines.
        OnlineShop onlineShop = shopOnForm("Ponsonby Kitchen");
        OrderForm orderForm = onlineShop.getCurrentOrderForm();
        orderForm.getProductByProductCode("DAI2003").setOrderQuantity(5, "EA");
        orderForm.getProductByProductCode("VEG1101").setOrderQuantity(6, "EA");
        onlineShop.loadOrder();
        // The second form needs its products read and must become current before its quantity is
        // entered and loaded; the first form's lines stay in the trolley.
        OrderForm daily = form(onlineShop, "Daily Fresh");
        onlineShop.readProducts(daily);
        onlineShop.setCurrentOrderForm(daily);
        daily.getProductByProductCode("BAK3001").setOrderQuantity(3, "EA");
        onlineShop.loadOrder();
        assertEquals(3, shop.trolley(USER).size());
        // Counted before checkout so that exactly two new orders can be checked afterwards.
        int ordersBefore = shop.orders(USER).size();

        List<String> steps = new ArrayList<>();
        // steps::add collects the progress step names checkout reports; one of them must be Check
        // Out.
        Checkout.CheckoutResult result = onlineShop.checkout(steps::add);

        assertFalse(result.isEmptyBasket());
        // Cream was ordered at 5 with only 3 in stock, which checkout reports as the single
        // conflict.
        assertEquals(1, result.getConflictItemCount());
        Checkout.ConflictItem conflict = result.getConflictItem(0);
        assertEquals("DAI2003", conflict.getProductCode());
        assertEquals(5.0, conflict.getOrderQuantity(), 0.001);
        assertEquals(3.0, conflict.getAvailableQuantity(), 0.001);

        // One order per account, the cream cut to the stock there is.
        Set<String> accounts = new HashSet<>();
        Set<String> numbers = new HashSet<>();
        // Only orders that checkout returned are inspected, so earlier orders for the user are
        // ignored.
        for (Shop.Order order : shop.orders(USER)) {
            if (result.getOrders().containsKey(order.orderNo)) {
                accounts.add(order.accountCode);
                numbers.add(order.orderNo);
                assertEquals("HARBOUR", order.cusRef);
                for (Shop.OrderLine line : order.lines) {
                    if (line.productCode.equals("DAI2003")) {
                        assertEquals(3.0, line.quantity, 0.001);
                    }
                }
            }
        }
        assertEquals(ordersBefore + 2, shop.orders(USER).size());
        // Two orders, one per warehouse account, because the trolley lines span both accounts.
        assertEquals(new HashSet<>(List.of("HARB01", "HARB02")), accounts);
        assertEquals(numbers, result.getOrders().keySet());
        // Checkout empties both the server trolley and the local basket.
        assertTrue(shop.trolley(USER).isEmpty());
        assertEquals(0, onlineShop.getBasket().getAllLines().size());
        assertTrue(steps.toString(), steps.contains("Check Out"));

        // Listing from today must include every new order number.
        HashMap<String, Order> listed = onlineShop.readOrderList(Calendar.getInstance(), null);
        assertTrue(listed.keySet() + " lacks " + numbers, listed.keySet().containsAll(numbers));
    }

    @Test
    public void publicHolidayPageIsParsedIntoHolidays() throws Exception {
        OnlineShop onlineShop = OnlineShop.login(USER, PASSWORD, false);
        // Holidays are available only after downloadPublicHolidays.
        onlineShop.downloadPublicHolidays();
        ArrayList<PublicHoliday> holidays = onlineShop.getPublicHolidays();

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Eleven statutory holidays and three anniversary days in each of two years.
        assertEquals(28, holidays.size());
        // Counts Christmas entries, which must total 2 across the two years.
        int christmas = 0;
        for (int i = 0; i < holidays.size(); i++) {
            PublicHoliday holiday = holidays.get(i);
            assertNotNull(holiday.getName());
            Calendar observed = holiday.getObservedDate();
            int weekDay = observed.get(Calendar.DAY_OF_WEEK);
            // Each observed date must fall on a weekday, and the list must run in non-decreasing
            // observed order.
            assertTrue(holiday.getName() + " observed on a weekday", weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY);
            if (i > 0) {
                assertFalse("sorted", observed.before(holidays.get(i - 1).getObservedDate()));
            }
            if (holiday.getName() == PublicHoliday.HolidayName.CHRISTMAS_DAY) {
                christmas++;
                // Christmas keeps an actual date of 25 December in the same year as its observed
                // date.
                assertEquals(Calendar.DECEMBER, holiday.getActualDate().get(Calendar.MONTH));
                assertEquals(25, holiday.getActualDate().get(Calendar.DAY_OF_MONTH));
                assertEquals(observed.get(Calendar.YEAR), holiday.getActualDate().get(Calendar.YEAR));
                assertTrue(holiday.isObserved());
                assertEquals(PublicHoliday.Type.STATUTORY, holiday.getType());
            }
            if (holiday.getName() == PublicHoliday.HolidayName.WELLINGTON_ANNIVERSARY) {
                assertEquals(PublicHoliday.Type.ANNIVERSARY, holiday.getType());
                // Anniversary days arrive unobserved until one is chosen, and Wellington's falls
                // on a Monday.
                assertFalse(holiday.isObserved());
                assertEquals(Calendar.MONDAY, weekDay);
            }
            if (holiday.getName() == PublicHoliday.HolidayName.GOOD_FRIDAY) {
                // Good Friday carries no actual date, only an observed one.
                assertNull(holiday.getActualDate());
            }
            // Every holiday falls in this year or the next.
            assertTrue(observed.get(Calendar.YEAR) == year || observed.get(Calendar.YEAR) == year + 1);
        }
        assertEquals(2, christmas);
    }
}
