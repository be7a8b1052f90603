/*
 * Checks that DatabaseManager stores and reads back what an OnlineShop login returns: order forms
 * with their products, public holidays with the chosen anniversary, and local accounts. Before
 * each test, login() fills onlineShop, user and dbMgr, and closeDatabase() closes the manager
 * after it. Every store and read call takes the logged-in UserInfo. The form and holiday helpers
 * find fetched data by name and fail the test when the name is absent.
 */
package nz.co.norvoza.myorder.mybidfood.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.mybidfood.AppTest;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.LocalAccount;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * The database layer on a real DatabaseManager, fed with what a real login against the stand-in
 * produced, in the order LoginActivity stores and reads it.
 */
public class DatabaseManagerTest extends AppTest {

    /**
     * Set before each test; the helpers search its lists, and a later login in a test replaces it.
     */
    private OnlineShop onlineShop;
    private UserInfo user;
    private DatabaseManager dbMgr;

    @Before
    public void login() throws Exception {
        onlineShop = OnlineShop.login(USER, PASSWORD, false);
        user = onlineShop.getUserInfo();
        // Built on the Robolectric application context.
        dbMgr = new DatabaseManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() {
        // Closing after each test releases the database before the next test's login opens a new
        // manager.
        dbMgr.close();
    }

    /**
     * Exact-name search over the current onlineShop's forms; after a new login it returns that
     * login's OrderForm object.
     */
    private OrderForm form(String name) {
        for (OrderForm orderForm : onlineShop.getOrderFormsList()) {
            if (orderForm.getName().equals(name)) {
                return orderForm;
            }
        }
        throw new AssertionError("No order form " + name);
    }

    /**
     * Compared with == since HolidayName is an enum; the first match in list order is returned.
     */
    private PublicHoliday holiday(PublicHoliday.HolidayName name) {
        for (PublicHoliday holiday : onlineShop.getPublicHolidays()) {
            if (holiday.getName() == name) {
                return holiday;
            }
        }
        throw new AssertionError("No holiday " + name);
    }

    @Test
    public void orderFormAndItsProductsAreStoredAndReadBack() throws Exception {
        // Must be empty before any store, showing the database starts with no forms for this user.
        assertTrue(dbMgr.readOrderFormList(user).isEmpty());

        OrderForm orderForm = form("Weekly Dry Goods");
        // The index is set before storing so the read-back form can be checked for index 0.
        orderForm.setIndex(0);
        dbMgr.storeNewOrderForm(orderForm, user);
        // Products are fetched after the form row is stored, then stored in a separate call that
        // writes what readProducts loaded into the form.
        onlineShop.readProducts(orderForm);
        dbMgr.storeProducts(orderForm, user);

        ArrayList<OrderForm> stored = dbMgr.readOrderFormList(user);
        assertEquals(1, stored.size());
        OrderForm storedForm = stored.get(0);
        assertEquals(orderForm, storedForm);
        assertEquals("Weekly Dry Goods", storedForm.getName());
        assertEquals(orderForm.getDescription(), storedForm.getDescription());
        assertEquals(orderForm.getAbbr(), storedForm.getAbbr());
        assertEquals(0, storedForm.getIndex());
        // The login compares the dates to decide whether to read the products again.
        assertFalse(orderForm.getDateModified().after(storedForm.getDateModified()));

        // Keyed by product code; each fetched product is looked up by its code, and a missing one
        // fails with that code as the message.
        HashMap<String, Product> products = dbMgr.readProducts(storedForm, user);
        assertNotNull(products);
        assertEquals(orderForm.getAllProductCodes().size(), products.size());
        for (Product fetched : orderForm.getAllProducts()) {
            Product read = products.get(fetched.getProductCode());
            assertNotNull(fetched.getProductCode(), read);
            assertEquals(fetched.getDescription(), read.getDescription());
            assertEquals(fetched.getItemCode(), read.getItemCode());
            assertEquals(fetched.getProductListItemId(), read.getProductListItemId());
            assertEquals(fetched.getWarehouseAccNumber(), read.getWarehouseAccNumber());
            assertEquals(fetched.getWarehouseId(), read.getWarehouseId());
            assertEquals(fetched.getSortOrder(), read.getSortOrder());
            assertEquals(fetched.getIndex(), read.getIndex());
            assertEquals(fetched.getAbbr(), read.getAbbr());
            // Equal UOM counts plus a lookup by each fetched name show that both products have the
            // same set of UOM names.
            assertEquals(fetched.getUomNames().size(), read.getUomNames().size());
            for (String uomName : fetched.getUomNames()) {
                Product.UOM uom = fetched.getUom(uomName);
                Product.UOM readUom = read.getUom(uomName);
                assertEquals(uomName, readUom.getUomName());
                assertEquals(uom.getType(), readUom.getType());
                // Prices and unit quantities are doubles, so they are compared within 0.0001.
                assertEquals(uom.getPrice(), readUom.getPrice(), 0.0001);
                assertEquals(uom.getQuantityOfUnitUOM(), readUom.getQuantityOfUnitUOM(), 0.0001);
                assertEquals(uom.isDecimalAllowed(), readUom.isDecimalAllowed());
            }
        }
        // The cheese sells by the block and by the kilo.
        assertTrue(products.get("CHE8001").getUom("KG").isDecimalAllowed());

        // A form with no stored products reads as null, so the login fetches them.
        assertNull(dbMgr.readProducts(form("Daily Fresh"), user));

        // A later login takes the stored products, and quantities entered on them load into the trolley.
        onlineShop = OnlineShop.login(USER, PASSWORD, false);
        // Looked up again because the new login built new OrderForm objects; its products come
        // from the database, not the server.
        OrderForm laterForm = form("Weekly Dry Goods");
        laterForm.setProducts(dbMgr.readProducts(laterForm, user));
        // The checkout setting and current form are set before loadOrder, which sends the form's
        // entered quantities to the trolley.
        onlineShop.setCheckoutSetting(new CheckoutSetting("HARBOUR"));
        onlineShop.setCurrentOrderForm(laterForm);
        laterForm.getProductByProductCode("DRY6001").setOrderQuantity(2, "EA");
        onlineShop.loadOrder();
        // Exactly one trolley line results: 2 EA of the product whose quantity was set.
        assertEquals(1, shop.trolley(USER).size());
        assertEquals("DRY6001", shop.trolley(USER).get(0).productCode);
        assertEquals(2.0, shop.trolley(USER).get(0).quantity, 0.001);
    }

    @Test
    public void storedHolidaysAndTheObservedAnniversaryDecideNoDeliverDates() throws Exception {
        // Holidays must be downloaded before they can be stored, and they are stored for every
        // warehouse account of the login.
        onlineShop.downloadPublicHolidays();
        ArrayList<WarehouseAccount> warehouses = new ArrayList<>(onlineShop.getWarehouses().values());
        dbMgr.storePublicHolidays(onlineShop.getPublicHolidays(), warehouses, user);

        WarehouseAccount wlg = onlineShop.getWarehouse("HARB01");
        WarehouseAccount akl = onlineShop.getWarehouse("HARB02");
        Calendar christmas = holiday(PublicHoliday.HolidayName.CHRISTMAS_DAY).getObservedDate();
        Calendar wellington = holiday(PublicHoliday.HolidayName.WELLINGTON_ANNIVERSARY).getObservedDate();
        Calendar auckland = holiday(PublicHoliday.HolidayName.AUCKLAND_ANNIVERSARY).getObservedDate();
        // Three days before Christmas's observed date, a date expected to carry no holiday.
        Calendar ordinary = (Calendar) christmas.clone();
        ordinary.add(Calendar.DAY_OF_YEAR, -3);

        // Statutory holidays close every account; no anniversary is observed yet.
        assertNull(dbMgr.getObservedAnniversaryHolidayName(user));
        // Christmas blocks delivery on both accounts, while the ordinary date and the not yet
        // observed Wellington anniversary do not.
        assertTrue(dbMgr.isHolidayNoDeliverDate(christmas, wlg, user));
        assertTrue(dbMgr.isHolidayNoDeliverDate(christmas, akl, user));
        assertFalse(dbMgr.isHolidayNoDeliverDate(ordinary, wlg, user));
        assertFalse(dbMgr.isHolidayNoDeliverDate(wellington, wlg, user));

        // Observing an anniversary applies it to every warehouse passed, so both accounts lose the
        // Wellington date.
        dbMgr.setAnniversaryHolidayObserved(PublicHoliday.HolidayName.WELLINGTON_ANNIVERSARY, warehouses, user);
        assertEquals(PublicHoliday.HolidayName.WELLINGTON_ANNIVERSARY, dbMgr.getObservedAnniversaryHolidayName(user));
        assertTrue(dbMgr.isHolidayNoDeliverDate(wellington, wlg, user));
        assertTrue(dbMgr.isHolidayNoDeliverDate(wellington, akl, user));
        // Only the chosen anniversary becomes a no-deliver date; Auckland's stays open.
        assertFalse(dbMgr.isHolidayNoDeliverDate(auckland, wlg, user));

        // Choosing another anniversary releases the first one's dates.
        dbMgr.setAnniversaryHolidayObserved(PublicHoliday.HolidayName.AUCKLAND_ANNIVERSARY, warehouses, user);
        // The switch replaces the stored choice rather than adding to it.
        assertEquals(PublicHoliday.HolidayName.AUCKLAND_ANNIVERSARY, dbMgr.getObservedAnniversaryHolidayName(user));
        assertTrue(dbMgr.isHolidayNoDeliverDate(auckland, akl, user));
        assertFalse(dbMgr.isHolidayNoDeliverDate(wellington, wlg, user));
        // Christmas stays closed after the switch, so releasing an anniversary leaves statutory
        // dates in place.
        assertTrue(dbMgr.isHolidayNoDeliverDate(christmas, wlg, user));
    }

    @Test
    public void aLocalAccountIsReadBackWithItsUrl() throws Exception {
        // The fourth constructor argument is the URL, and the read must return it unchanged.
        dbMgr.storeLocalAccount(new LocalAccount("till1", "pw1", "till@cafe.co.nz", "https://till.cafe.co.nz"), user);

        ArrayList<LocalAccount> accounts = dbMgr.readLocalAccounts(user);
        assertEquals(1, accounts.size());
        assertEquals("https://till.cafe.co.nz", accounts.get(0).getUrl());
    }
}
