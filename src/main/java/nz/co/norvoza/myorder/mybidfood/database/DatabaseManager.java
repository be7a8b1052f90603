/*
 * Stores the ordering app's local data in one SQLite database: order forms and their products,
 * units, indexes, abbreviations and order targets; orders with headers and lines; invoices with
 * credit requests; public holidays with per-account no-deliver and extra-deliver dates; warehouse
 * contacts; checkout settings; and saved accounts. Most methods take a UserInfo whose name is
 * written into, or matched against, a loginId column, so several logins share one database without
 * seeing each other's rows. Reads turn cursor rows into model objects by fixed column positions,
 * so those positions must keep matching each table's column order. Multi-row writes run in one
 * transaction on the shared connection, ended in a finally block, and any failure is logged and
 * rethrown as a DatabaseException carrying the statement text. Some calls chain: storeProducts
 * commits products, then setProductIndexAbbr assigns display indexes and
 * updateOrderFormModifiedDate stamps the form, both outside that transaction.
 */
package nz.co.norvoza.myorder.mybidfood.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.PublicHoliday.HolidayName;
import nz.co.norvoza.PublicHoliday.Type;
import nz.co.norvoza.myorder.mybidfood.http.Basket;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.LocalAccount;
import nz.co.norvoza.myorder.mybidfood.http.MyBidfoodAccount;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Order;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * Wraps the single writable database from DatabaseHelper. Every query is scoped to the user's
 * login name compared ignoring case. Failures are logged and rethrown as DatabaseException
 * carrying the SQL text and message.
 *
 * Reads and writes orders, headers and lines for one login at a time. Every statement filters or
 * stores loginId from UserInfo.getName(), compared with COLLATE NOCASE, so logins that differ only
 * in letter case share rows. Multi-statement writes run in one transaction that endTransaction
 * closes in a finally block, committing only when setTransactionSuccessful was reached.
 *
 * Wraps one SQLiteDatabase. Every query filters by loginId with COLLATE NOCASE, so each user's
 * rows stay apart and login names that differ only in letter case share the same rows.
 *
 * Reads and writes holiday lists, holiday dates and per-account delivery exceptions, each row
 * keyed by the login name from UserInfo.
 *
 * Manages the local SQLite database. These methods record and query holiday observance,
 * warehouse office details, and warehouse contact persons for a user.
 */
public class DatabaseManager {

    /**
     * The one writable connection every method shares. Each beginTransaction on it is paired with
     * an endTransaction in the same method's finally block, so no call leaves a transaction open
     * for the next one.
     */
    private SQLiteDatabase database;
    /**
     * Opens the database in the constructor and is closed again by close(), which also closes the
     * shared connection.
     */
    private DatabaseHelper dbHelper;
    /**
     * Only needed to build the helper in the constructor; no other method reads it.
     */
    private Context context;

    /**
     * Opens the writable database at construction, so a database that cannot be opened fails here
     * with SQLException instead of on the first read or write.
     */
    public DatabaseManager(Context c) throws SQLException {
        context = c;
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Returns every order form stored for the login, one per OrderForms row in cursor order, or an
     * empty list (never null) when there are none. Columns are read by position: 0 form id, 1
     * abbreviation, 2 name, 3 description, 4 modified date as DATE_FORMAT text, 5 display index.
     */
    public ArrayList<OrderForm> readOrderFormList(UserInfo userInfo) throws DatabaseException {
        String sql = "SELECT * FROM OrderForms WHERE loginId=? COLLATE NOCASE";

        try {

            ArrayList<OrderForm> orderForms = new ArrayList<OrderForm>();
            // The login name is the only bound argument; because of COLLATE NOCASE, logins that
            // differ only in letter case get the same forms.
            Cursor cursor = database.rawQuery(sql, new String[] {userInfo.getName()});
            if (cursor.moveToFirst()) {
                do {
                    int formId = cursor.getInt(0);
                    String abbr = cursor.getString(1);
                    String formName = cursor.getString(2);
                    String description = cursor.getString(3);
                    String lastModifiedDate = cursor.getString(4);
                    // The Calendar starts at the current time. If the stored text fails to parse,
                    // the error is only logged and that form keeps the current time as its
                    // modified date, so one bad row does not abort the whole list.
                    Calendar date = Calendar.getInstance();
                    try {
                        date.setTime(DatabaseConstants.DATE_FORMAT.parse(lastModifiedDate));
                    }
                    catch(Exception ex) {
                        Log.e("MyOrder", "Exception to parse date from " + lastModifiedDate);
                    }

                    int index = cursor.getInt(5);
                    // The constructor takes abbreviation after description, which is not the
                    // column order read above.
                    OrderForm orderForm = new OrderForm(formId, formName, description, abbr, date, index);
                    orderForms.add(orderForm);
                } while (cursor.moveToNext());
            }
            //make sure the cursor not null and closed.
            if ((cursor != null)&&(!cursor.isClosed()) ) cursor.close();
            return orderForms;
        }
        catch(Exception exp) {
            // Any failure in the query or while reading rows is logged and rethrown with the
            // SELECT text, so callers never receive a partial list.
            Log.e("MyOrder", "Exception reading order form lists", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Inserts one order form row for the login, or overwrites the row that collides with it on the
     * table's key. The modified date goes through DATE_FORMAT, the same formatter
     * readOrderFormList and sortBasketLines parse with, so changing that format affects all three.
     */
    public void storeNewOrderForm(OrderForm orderForm, UserInfo user) throws DatabaseException{
        String sql = "REPLACE INTO OrderForms(orderFormId,abbr,name, description, modifiedDate,formIndex,loginId ) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)";
        try {
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindLong(1, orderForm.getOrderFormId());
            statement.bindString(2, orderForm.getAbbr());
            statement.bindString(3, orderForm.getName());
            statement.bindString(4, orderForm.getDescription());
            statement.bindString(5, DatabaseConstants.DATE_FORMAT.format(orderForm.getDateModified().getTime()));
            statement.bindLong(6, orderForm.getIndex());
            // The login name is stored as given; later lookups match it ignoring case.
            statement.bindString(7, user.getName());
            statement.executeInsert();
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception store order forms ", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Writes new display indexes for several forms in one transaction. The map goes from form id
     * to index, so {12 to 0, 7 to 1} issues two updates; an id with no stored row updates nothing
     * and is not an error. Either every update commits or, on any exception, none does.
     */
    public void updateOrderFormIndexes(HashMap<Integer, Integer> indexes, UserInfo user) throws DatabaseException {

        String sql = "UPDATE OrderForms SET formIndex=?  WHERE orderFormId=? AND loginId=? COLLATE NOCASE";
        try {

            database.beginTransaction();
            // The statement is compiled once and reused for every map entry; HashMap iteration
            // order does not matter because each update touches a different form id.
            SQLiteStatement statement = database.compileStatement(sql);
            for(int formId : indexes.keySet()) {
                int index = indexes.get(formId);

                // Clearing first makes sure no value from the previous entry leaks into this one.
                statement.clearBindings();
                statement.bindLong(1, index);
                statement.bindLong(2, formId);
                statement.bindString(3, user.getName());
                statement.executeUpdateDelete();
            }
            // Reaching this line is what marks the transaction for commit; if an exception skips
            // it, endTransaction in finally rolls every update back.
            database.setTransactionSuccessful();
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception when update order form indexes: ", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
        finally {
            database.endTransaction();
        }
    }

    //updates the order form last modified date
    private void updateOrderFormModifiedDate (OrderForm orderForm, UserInfo user) throws DatabaseException {
        // Stamps the form's current getDateModified value onto its OrderForms row. The form id is
        // an int appended into the WHERE text and only the login is bound. No transaction is
        // opened here, so when storeProducts calls it the write commits on its own, after the
        // product transaction has already ended.
        try {
            String modifiedDateStr = DatabaseConstants.DATE_FORMAT.format(orderForm.getDateModified().getTime());
            String whereClause = "orderFormId=" + orderForm.getOrderFormId() +
                    " AND loginId=? COLLATE NOCASE";
            ContentValues initialValues = new ContentValues();
            initialValues.put("modifiedDate", modifiedDateStr);
            // The number of rows changed is not checked; a form with no stored row simply stays
            // absent.
            database.update("OrderForms", initialValues, whereClause, new String[] {user.getName()});
        }
        catch (Exception exp) {
            Log.e("MyOrder", "Exception when updating orderForm last modified date: " + exp.getMessage());
            throw new DatabaseException("UPDATE OrderForms", exp.getMessage());
        }
    }

    /**
     * Deletes the listed forms' OrderForms rows for the login in one transaction. Only that table
     * is touched, so products, units, indexes and targets stored under the same form ids are left
     * in their own tables. An empty list opens and commits an empty transaction.
     */
    public void deleteOrderForms(ArrayList<OrderForm> orderForms, UserInfo user) throws DatabaseException {
        String sql = "DELETE FROM OrderForms WHERE orderFormId=?  AND loginId=? COLLATE NOCASE";

        try {
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(sql);
            // Each form needs only its id here; the other fields of the OrderForm are ignored.
            for (OrderForm orderForm : orderForms) {
                statement.clearBindings();
                statement.bindLong(1, orderForm.getOrderFormId());
                statement.bindString(2, user.getName());
                statement.executeUpdateDelete();
            }
            database.setTransactionSuccessful();
        }

        catch(Exception exp) {
            Log.e("MyOrder", "Exception when delete order forms ", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Changes a form's abbreviation only if no other form of the same login already uses it,
     * compared ignoring case. With "BK" on form 3, asking form 5 for "bk" returns false and
     * changes nothing, while form 3 asking for "Bk" passes because its own row is excluded by the
     * id test. The count and the update are two separate statements, not one transaction.
     */
    public boolean updateOrderFormAbbr(OrderForm orderForm, String newAbbr, UserInfo user) throws DatabaseException{
        boolean success = true;
        //make sure the abbr is unique among all order forms.
        String sql = "SELECT COUNT(*) FROM OrderForms WHERE orderFormId <> ? AND abbr=? COLLATE NOCASE " +
                "AND loginId=? COLLATE NOCASE";
        try {
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindLong(1, orderForm.getOrderFormId());
            statement.bindString(2, newAbbr);
            statement.bindString(3, user.getName());
            // Any clash leaves success false and skips the update, so the caller can report the
            // duplicate.
            if (statement.simpleQueryForLong() > 0) {
                success = false;
            }
            else {
                //the new abbr is unique, update it
                sql = "UPDATE OrderForms SET abbr=? WHERE orderFormId=? AND loginId=? COLLATE NOCASE";
                // A second statement is compiled for the update; the first one is only used for
                // the count.
                statement = database.compileStatement(sql);
                statement.bindString(1, newAbbr);
                statement.bindLong(2, orderForm.getOrderFormId());
                statement.bindString(3, user.getName());
                statement.executeUpdateDelete();
            }
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception when update orderForm abbr", exp);
            throw new DatabaseException(sql, exp.getMessage());

        }
        return success;
    }

    /**
     * Writes product display indexes in one transaction, keyed by product code, in the same
     * pattern as updateOrderFormIndexes. The WHERE has no form id, so a product code stored under
     * several forms receives the same index in each of them.
     */
    public void updateProductIndexes(HashMap<String, Integer> indexes, UserInfo user) throws DatabaseException {

        String sql = "UPDATE ProductsIndexAbbr SET productIndex=?  WHERE productCode=? AND loginId=? COLLATE NOCASE";
        try {
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(sql);
            for(String productCode : indexes.keySet()) {
                int index = indexes.get(productCode);
                statement.clearBindings();
                statement.bindLong(1, index);
                statement.bindString(2, productCode);
                statement.bindString(3, user.getName());
                statement.executeUpdateDelete();
            }
            database.setTransactionSuccessful();
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception when update product indexes: ", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Sets a product's abbreviation if it is unique among all of the login's products in every
     * form, compared ignoring case. Null or blank input returns false before any query. The
     * database receives the trimmed text, while the Product object receives newAbbr exactly as
     * passed, so " AB " is stored as "AB" but set as " AB ". Returns true only when the update
     * ran.
     */
    public boolean updateProductAbbreviation(Product product, String newAbbr, UserInfo user) throws DatabaseException{
        boolean updated = false;
        if ((newAbbr == null) || (newAbbr.trim().length() == 0)) return false;

        //make sure no other product of this user has the same abbr
        String sql = "SELECT COUNT(*) FROM ProductsIndexAbbr WHERE productCode<>? COLLATE NOCASE " +
                " AND abbr=? COLLATE NOCASE " +
                " AND loginId=? COLLATE NOCASE ";

        try {
            SQLiteStatement statement = database.compileStatement(sql);
            // The code comparison in the count also ignores case, so a product whose code differs
            // only in case counts as the same product and is excluded.
            statement.bindString(1, product.getProductCode());
            statement.bindString(2, newAbbr.trim());
            statement.bindString(3, user.getName());
            if (statement.simpleQueryForLong() == 0) {
                //the new abbr is unique, update it
                sql = " UPDATE ProductsIndexAbbr SET abbr=? " +
                      " WHERE productCode=? COLLATE NOCASE " +
                      " AND loginId=? COLLATE NOCASE ";

                statement = database.compileStatement(sql);
                // The statement was just compiled, so clearing bindings here has nothing to clear;
                // the three values below are bound fresh.
                statement.clearBindings();
                statement.bindString(1, newAbbr.trim());
                statement.bindString(2, product.getProductCode());
                statement.bindString(3, user.getName());
                statement.executeUpdateDelete();
                product.setAbbr(newAbbr);
                updated = true;
            }
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception when update product abbr: ", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
        return updated;
    }

    /**
     * Loads one warehouse account's show-availability flag and delivery weekdays from its
     * DeliverDays row, matched by account code and login, both ignoring case. Returns false and
     * leaves the account untouched when no row exists; when several rows match only the first is
     * read. Flags are stored as text and count as true only when they equal "true" ignoring case.
     */
    public boolean readDeliverDaysOfWeek(WarehouseAccount warehouseAccount, UserInfo user) throws DatabaseException {
        boolean success = false;

        String sql = "SELECT * FROM DeliverDays WHERE warehouseAccountCode=? COLLATE NOCASE " +
                "AND loginId=? COLLATE NOCASE ";
        try {
            Cursor cursor = database.rawQuery(sql, new String[] { warehouseAccount.getAccountCode(), user.getName() });
            if (cursor.moveToFirst()) {
                // The columns here are found by name rather than by position, unlike most reads in
                // this class.
                int fieldIndex = cursor.getColumnIndex("showAvailability");
                String strSHowAvailability = cursor.getString(fieldIndex);
                boolean showAvailability = strSHowAvailability.equalsIgnoreCase("true");
                warehouseAccount.setShowAvailability(showAvailability);
                success = true;

                //day numbers start at 1 for the first day column
                ArrayList<Integer> deliverDays = new ArrayList<Integer>();
                // The loop walks every column from mon through sun by position, so it needs the
                // seven day columns to sit next to each other in that order. Day numbers are
                // offsets plus one: if mon is column 3, a true value in column 6 adds day 4,
                // matching the 1 to 7 numbering that updateDeliverDays writes.
                final int firstDayFieldIndex = cursor.getColumnIndex("mon");
                final int lastDayFieldIndex = cursor.getColumnIndex("sun");
                for(int dayIndex = firstDayFieldIndex; dayIndex <= lastDayFieldIndex; dayIndex++) {
                    String deliverDay = cursor.getString(dayIndex);
                    // equalsIgnoreCase is called on the stored value, so each day column must hold
                    // non-null text or the read fails with a DatabaseException.
                    if (deliverDay.equalsIgnoreCase("true")) {
                        deliverDays.add(new Integer(dayIndex - firstDayFieldIndex + 1));
                    }
                }
                warehouseAccount.setDeliverDaysOfWeek(deliverDays);
            }
            if ((cursor != null)&&(!cursor.isClosed()) ) cursor.close();
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception when read delivery days for " + warehouseAccount.getAccountDisplayName(), exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
        return success;
    }

    /**
     * Writes the account's availability flag and delivery days as one DeliverDays row, replacing
     * the earlier row for the same key. Day numbers 1 to 7 from getDeliverDaysOfWeek map to the
     * mon to sun columns: the list [1, 5] stores "true" in mon and fri and "false" in the other
     * five, and any number outside 1 to 7 is simply never looked for.
     */
    public void updateDeliverDays(WarehouseAccount warehouseAccount, UserInfo user) throws DatabaseException {
        String sql = "REPLACE INTO DeliverDays( warehouseID, warehouseAccountCode, showAvailability, " +
                "mon, tue, wed, thu, fri, sat, sun, loginId ) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            ArrayList<Integer> deliverDays = warehouseAccount.getDeliverDaysOfWeek();
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindLong(1, warehouseAccount.getWarehouseId());
            statement.bindString(2, warehouseAccount.getAccountCode());
            // String.valueOf on a boolean yields "true" or "false", the text readDeliverDaysOfWeek
            // compares ignoring case.
            statement.bindString(3, String.valueOf(warehouseAccount.isShowAvailability()));
            // contains compares Integer values with equals, so boxing a fresh Integer still finds
            // a matching entry in the list.
            statement.bindString(4, String.valueOf(deliverDays.contains(new Integer(1))));
            statement.bindString(5, String.valueOf(deliverDays.contains(new Integer(2))));
            statement.bindString(6, String.valueOf(deliverDays.contains(new Integer(3))));
            statement.bindString(7, String.valueOf(deliverDays.contains(new Integer(4))));
            statement.bindString(8, String.valueOf(deliverDays.contains(new Integer(5))));
            statement.bindString(9, String.valueOf(deliverDays.contains(new Integer(6))));
            statement.bindString(10, String.valueOf(deliverDays.contains(new Integer(7))));
            statement.bindString(11, user.getName());
            statement.executeInsert();
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception when updating warehouse deliver days: " + exp.getMessage(), exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Builds one Product by code for the login, or returns null when no Products row matches. If
     * the code is stored under several forms, the first row the cursor returns is used, and that
     * row's orderFormId then decides which ProductUOM rows are attached. Column 0 holds the
     * product code, which is taken from the argument instead of being read.
     */
    public Product readProduct(String productCode, UserInfo user) throws DatabaseException {
        Product product;
        ///read product information
        String sql = "SELECT * FROM Products WHERE productCode=? COLLATE NOCASE " +
                " AND loginId=? COLLATE NOCASE";
        try {
            Cursor cursor = database.rawQuery(sql, new String[]{productCode, user.getName()});
            if (cursor.moveToFirst()) {
                // Positions 1 to 21 line up with the column list of the Products REPLACE in
                // storeProducts, which these reads assume is also the table's column order: 9 is
                // the warehouse account number and 10 the warehouse id.
                String productDescription = cursor.getString(1);
                String inventoryGroup = cursor.getString(2);
                String category = cursor.getString(3);
                String productLine = cursor.getString(4);
                String brandDescription = cursor.getString(5);
                String packSize = cursor.getString(6);
                String extendedDisplay = cursor.getString(7);
                int imageId = cursor.getInt(8);
                int accountNumber = cursor.getInt(9);
                int warehouseId = cursor.getInt(10);
                int orderFormId = cursor.getInt(11);
                int orderFormItemId = cursor.getInt(12);
                int productListItemId = cursor.getInt(13);
                int itemCode = cursor.getInt(14);
                int categoryId = cursor.getInt(15);
                int categorySortOrder = cursor.getInt(16);
                // These flags were stored as "true"/"false" text; Boolean.parseBoolean treats
                // anything other than "true" in any case, including null, as false.
                boolean isSubstituting = Boolean.parseBoolean(cursor.getString(17));
                boolean isSubstitutedProduct = Boolean.parseBoolean(cursor.getString(18));
                boolean isPreferredProduct = Boolean.parseBoolean(cursor.getString(19));
                String substitutingProductCode = cursor.getString(20);
                String substitutedProductCode = cursor.getString(21);
                product = new Product(productDescription, inventoryGroup, category, productLine, brandDescription,
                        packSize, productCode, extendedDisplay, imageId, accountNumber, orderFormId, orderFormItemId,
                        productListItemId, itemCode, categoryId, categorySortOrder, isSubstituting, isSubstitutedProduct,
                        isPreferredProduct, substitutingProductCode, substitutedProductCode, warehouseId);

                //make sure the cursor not null and closed.
                if ((cursor != null) && (!cursor.isClosed())) cursor.close();

                //read the uom
                sql = "SELECT * FROM ProductUOM WHERE orderFormId=? " +
                        " AND productCode=? COLLATE NOCASE" +
                        "  AND loginId=? COLLATE NOCASE";
                // The unit rows are matched by form id, product code and login, so units stored
                // for the same code under another form are not attached.
                cursor = database.rawQuery(sql, new String[]{String.valueOf(orderFormId), productCode, user.getName()});
                if (cursor.moveToFirst()) {
                    do {
                        // ProductUOM columns: 0 product code, 1 form id, 2 type code, 3 unit name,
                        // 4 description, 5 price, 6 quantity of the base unit, 7 decimals-allowed
                        // flag as text, in the order storeProducts binds them.
                        int uomType = cursor.getInt(2);
                        String uomValue = cursor.getString(3);
                        String uomDescription = cursor.getString(4);
                        double uomPrice = cursor.getDouble(5);
                        double quantityOfUnitUom = cursor.getDouble(6);
                        boolean decimalsAllowed = Boolean.parseBoolean(cursor.getString(7));
                        Product.UOM uom = new Product.UOM(uomType, uomValue, uomDescription, uomPrice, quantityOfUnitUom, decimalsAllowed);
                        // Units are added in cursor order; a product with no unit rows is still
                        // returned, just without units.
                        product.addUom(uom);
                    } while (cursor.moveToNext());
                }
                //make sure the cursor not null and closed.
                if ((cursor != null) && (!cursor.isClosed())) cursor.close();
            } else {
                //could not get product record
                product = null;
                //make sure the cursor not null and closed.
                if ((cursor != null) && (!cursor.isClosed())) cursor.close();
            }
        }
        catch (Exception exp) {
            Log.e("MyOrder", "Exception when reading one product: ", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
        return product;
    }

    /**
     * Loads every product of one order form for the login into a map keyed by product code, then
     * decorates the entries from three more tables in turn: units of measure, stored abbreviation
     * and index, and order targets. Returns null, not an empty map, when the form has no product
     * rows, and then the other tables are not read. A product code repeated in Products keeps the
     * last row read.
     */
    public HashMap<String, Product> readProducts(OrderForm orderForm, UserInfo user) throws DatabaseException {
        HashMap<String, Product> products;
        // The form id is an int appended into the SQL text; only the login is bound.
        String sql = "SELECT * FROM Products WHERE orderFormId=" + orderForm.getOrderFormId() +
                " AND loginId=? COLLATE NOCASE";
        try {
            Cursor cursor = database.rawQuery(sql, new String[]{user.getName()});

            if (cursor.moveToFirst()) {
                //first read all distinct products
                products = new HashMap<String, Product>();
                do {
                    String productCode = cursor.getString(0);
                    String productDescription = cursor.getString(1);
                    String inventoryGroup = cursor.getString(2);
                    String category = cursor.getString(3);
                    String productLine = cursor.getString(4);
                    String brandDescription = cursor.getString(5);
                    String packSize = cursor.getString(6);
                    String extendedDisplay = cursor.getString(7);
                    int imageId = cursor.getInt(8);
                    int accountNumber = cursor.getInt(9);
                    int warehouseId = cursor.getInt(10);
                    int orderFormId = cursor.getInt(11);
                    int orderFormItemId = cursor.getInt(12);
                    int productListItemId = cursor.getInt(13);
                    int itemCode = cursor.getInt(14);
                    int categoryId = cursor.getInt(15);
                    int categorySortOrder = cursor.getInt(16);
                    boolean isSubstituting = Boolean.parseBoolean(cursor.getString(17));
                    boolean isSubstitutedProduct = Boolean.parseBoolean(cursor.getString(18));
                    boolean isPreferredProduct = Boolean.parseBoolean(cursor.getString(19));
                    String substitutingProductCode = cursor.getString(20);
                    String substitutedProductCode = cursor.getString(21);
                    Product product = new Product(productDescription, inventoryGroup, category, productLine,
                            brandDescription, packSize, productCode, extendedDisplay, imageId, accountNumber,
                            orderFormId, orderFormItemId, productListItemId, itemCode, categoryId, categorySortOrder,
                            isSubstituting, isSubstitutedProduct, isPreferredProduct, substitutingProductCode,
                            substitutedProductCode, warehouseId);
                    // put overwrites on a repeated code, so the map holds at most one Product per
                    // code.
                    products.put(productCode, product);
                } while (cursor.moveToNext());
                //make sure the cursor not null and closed.
                if ((cursor != null)&&(!cursor.isClosed())) cursor.close();

                //read the uom of each product
                sql = "SELECT * FROM ProductUOM WHERE orderFormId=" + orderForm.getOrderFormId() +
                        " AND loginId=? COLLATE NOCASE";
                // All units of the form are read in one query and routed to their product by the
                // code in column 0, instead of one query per product.
                cursor = database.rawQuery(sql, new String[]{user.getName()});
                if (cursor.moveToFirst()) {
                    do {
                        String productCode = cursor.getString(0);
                        int uomType = cursor.getInt(2);
                        String uomValue = cursor.getString(3);
                        String uomDescription = cursor.getString(4);
                        double uomPrice = cursor.getDouble(5);
                        double quantityOfUnitUom = cursor.getDouble(6);
                        boolean decimalsAllowed = Boolean.parseBoolean(cursor.getString(7));

                        Product.UOM uom = new Product.UOM(uomType, uomValue, uomDescription, uomPrice, quantityOfUnitUom, decimalsAllowed);
                        Product product = products.get(productCode);
                        // A unit, index row or target whose code has no entry in the map is
                        // skipped, so rows left in those tables never create products on their
                        // own.
                        if (product != null) product.addUom(uom);
                    } while (cursor.moveToNext());
                }
                //make sure the cursor not null and closed.
                if ((cursor != null) && (!cursor.isClosed())) cursor.close();

                //read the product abbr, product index
                sql = "SELECT * FROM ProductsIndexAbbr WHERE orderFormId=" + orderForm.getOrderFormId() +
                        " AND loginId=? COLLATE NOCASE";

                cursor = database.rawQuery(sql, new String[]{user.getName()});
                if (cursor.moveToFirst()) {
                    do {
                        // ProductsIndexAbbr columns: 0 form id, 1 product code, 2 abbreviation, 3
                        // display index, the same layout setProductIndexAbbr and sortBasketLines
                        // read.
                        String productCode = cursor.getString(1);
                        String abbr = cursor.getString(2);
                        int index = cursor.getInt(3);
                        Product product = products.get(productCode);
                        if (product != null) {
                            product.setAbbr(abbr);
                            product.setIndex(index);
                        }
                    } while (cursor.moveToNext());
                }
                //make sure the cursor not null and closed.
                if ((cursor != null)&&(!cursor.isClosed()) ) cursor.close();

                //read the order targets
                sql = "SELECT * FROM OrderTarget WHERE orderFormId=" + orderForm.getOrderFormId() +
                      " AND loginId=? COLLATE NOCASE";

                cursor = database.rawQuery(sql, new String[]{user.getName()});
                if (cursor.moveToFirst()) {
                    do {
                        String productCode = cursor.getString(0);
                        String autoTargetValue = cursor.getString(2);
                        // The flag is text; lowercasing before comparing makes "TRUE" and "true"
                        // both count, while a null value throws and fails the whole read.
                        boolean orderTargetAuto = autoTargetValue.toLowerCase().equals("true");

                        String parLevelUom = cursor.getString(3);
                        double unitUomQtyOfParLevelUom = cursor.getDouble(4);
                        // Slot 0 stays 0 so that slots 1 to 7 line up with the day numbers Monday
                        // 1 to Sunday 7 used by getOrderTarget and updateProductDailyParLevelQty;
                        // table columns 5 to 11 hold Monday to Sunday.
                        double[] targets = new double[8];
                        targets[0] = 0;
                        targets[1] = cursor.getDouble(5);
                        targets[2] = cursor.getDouble(6);
                        targets[3] = cursor.getDouble(7);
                        targets[4] = cursor.getDouble(8);
                        targets[5] = cursor.getDouble(9);
                        targets[6] = cursor.getDouble(10);
                        targets[7] = cursor.getDouble(11);

                        Product product = products.get(productCode);
                        if (product != null) {
                            product.setParLevelUom(parLevelUom);
                            product.setUnitUomQtyOfParLevelUom(unitUomQtyOfParLevelUom);
                            product.setOrderTargets(targets);
                            product.setOrderTargetAuto(orderTargetAuto);
                        }
                    } while (cursor.moveToNext());
                }

                //make sure the cursor not null and closed.
                if ((cursor != null)&&(!cursor.isClosed()) ) cursor.close();
            } else {
                // The null result tells callers the form has no stored products, which differs
                // from a form whose products exist but have no units or targets.
                products = null;
                //make sure the cursor not null and closed.
                if ((cursor != null)&&(!cursor.isClosed()) ) cursor.close();
            }
        }
        catch (Exception exp) {
            // This path logs at info level, unlike the other reads, but still rethrows with the
            // last statement text tried.
            Log.i("MyOrder", "Database Exception when read products: " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        }
        return products;
    }

    /**
     * Holds the OrderForms columns sortBasketLines reads, kept in a map keyed by the form id as
     * text; only the index is used when stamping basket lines.
     */
    private class OrderFormRow {
        private int id;
        private String abbr;
        private Calendar modifiedDate;
        private int index;

        private OrderFormRow(int id, String abbr, Calendar modifiedDate, int index) {
            this.id = id;
            this.abbr = abbr;
            this.index = index;
            this.modifiedDate = modifiedDate;
        }
    }

    /**
     * One ProductsIndexAbbr row held in memory. setProductIndexAbbr uses it to carry stored
     * abbreviations and indexes through a rewrite of the table, and sortBasketLines uses it to
     * stamp basket lines.
     */
    private class ProductRow {
        private int orderFormId;
        private String productCode;
        private String abbr;
        private int index;

        private ProductRow(int orderFormId, String productCode, String abbr, int index) {
            this.orderFormId = orderFormId;
            this.productCode = productCode;
            this.abbr = abbr;
            this.index = index;
        }
    }

    /**
     * Replaces the stored catalogue of one order form with the products now on the OrderForm
     * object. In one transaction it deletes the form's Products and ProductUOM rows, reinserts
     * each product with its units, and adds an OrderTarget row only for products that have none,
     * so targets already edited survive a refresh. After the commit it assigns indexes through
     * setProductIndexAbbr and stamps the modified date; a failure in either leaves the new
     * products committed.
     */
    public void storeProducts(OrderForm orderForm, UserInfo info) throws DatabaseException {
        String sql = "DELETE FROM Products WHERE orderFormId=" + orderForm.getOrderFormId() +
                " AND loginId=? COLLATE NOCASE";

        try {
            // The deletes and every insert below share this transaction, so a failure part way
            // through restores the form's previous products and units.
            database.beginTransaction();

            SQLiteStatement delStmt = database.compileStatement(sql);
            // String.valueOf turns a null login name into the text "null" where bindString(null)
            // would throw.
            delStmt.bindString(1, String.valueOf(info.getName()));
            delStmt.executeUpdateDelete();

            sql = "DELETE FROM ProductUOM WHERE orderFormId=" + orderForm.getOrderFormId() +
                    " AND loginId=? COLLATE NOCASE";
            SQLiteStatement delUomStmt = database.compileStatement(sql);
            delUomStmt.bindString(1, String.valueOf(info.getName()));
            delUomStmt.executeUpdateDelete();

            // Both insert statements are compiled once before the loop and reused for every
            // product and unit, with bindings cleared before each use.
            SQLiteStatement insertProductsStmt = database.compileStatement("REPLACE INTO Products" +
                    " ( productCode, description, inventoryGroup, " +
                    "category, productLine, brandDescription, packSize, " +
                    "extendedDisplay, imageId, warehouseAccountNumber, " +
                    "warehouseID, orderFormId, orderFormItemId, productListItemId, " +
                    "itemCode, categoryId, sortOrder, " +
                    "isSubstitutingProduct, isSubstituted, isPreferredProduct, " +
                    "substitutingProductCode, substitutedProductCode, loginId ) " +
                    " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            SQLiteStatement insertUomStmt = database.compileStatement("REPLACE INTO ProductUOM" +
                    " ( productCode, orderFormId, type, " +
                    "uomName, " +
                    "uomDescription, price, " +
                    "qtyOfUnitUOM, " +
                    "decimalAllowed, loginId ) " +
                    " VALUES(?,?,?,?,?,?,?, ?, ?)");

            ArrayList<Product> products = orderForm.getAllProducts();
            Iterator<Product> iterator = products.iterator();

            while (iterator.hasNext()) {
                Product product = iterator.next();

                // Clearing prevents a value from the previous product reaching this one.
                insertProductsStmt.clearBindings();

                insertProductsStmt.bindString(1, product.getProductCode());
                insertProductsStmt.bindString(2, product.getDescription());
                insertProductsStmt.bindString(3, product.getInventoryGroup());
                insertProductsStmt.bindString(4, product.getCategory());
                insertProductsStmt.bindString(5, product.getProductLine());
                insertProductsStmt.bindString(6, product.getBrandDescription());
                insertProductsStmt.bindString(7, product.getPackSize());
                insertProductsStmt.bindString(8, product.getExtendedDisplay());
                insertProductsStmt.bindLong(9, product.getImageId());
                insertProductsStmt.bindLong(10, product.getWarehouseAccNumber());
                insertProductsStmt.bindLong(11, product.getWarehouseId());
                insertProductsStmt.bindLong(12, product.getOrderFormId());
                insertProductsStmt.bindLong(13, product.getOrderFormItemId());
                insertProductsStmt.bindLong(14, product.getProductListItemId());
                insertProductsStmt.bindLong(15, product.getItemCode());
                insertProductsStmt.bindLong(16, product.getCategoryId());
                insertProductsStmt.bindLong(17, product.getSortOrder());
                // Booleans are stored as the text "true"/"false". readProduct and readProducts read
                // them back with Boolean.parseBoolean.
                insertProductsStmt.bindString(18, String.valueOf(product.isSubstitutingProduct()));
                insertProductsStmt.bindString(19, String.valueOf(product.isSubstituted()));
                insertProductsStmt.bindString(20, String.valueOf(product.isPreferredProduct()));
                insertProductsStmt.bindString(21, product.getSubstitutingProductCode());
                insertProductsStmt.bindString(22, product.getSubstitutedProductCode());
                insertProductsStmt.bindString(23, info.getName());

                // REPLACE means a second product with the same key in this batch overwrites the
                // first instead of failing the transaction.
                insertProductsStmt.executeInsert();

                // Each unit comes from the product's getUomNames list and is fetched by that name
                // with getUom.
                ArrayList<String> uomNames = product.getUomNames();
                Iterator<String> it = uomNames.iterator();

                while (it.hasNext()) {
                    String uomName = it.next();
                    Product.UOM uom = product.getUom(uomName);
                    insertUomStmt.clearBindings();

                    insertUomStmt.bindString(1, product.getProductCode());
                    // Units are stored with the id of the OrderForm argument, while the product
                    // row uses product.getOrderFormId(); readProducts later finds the units by the
                    // form id.
                    insertUomStmt.bindLong(2, orderForm.getOrderFormId());
                    insertUomStmt.bindLong(3, uom.getType().getTypeCode());
                    insertUomStmt.bindString(4, uom.getUomName());
                    insertUomStmt.bindString(5, uom.getUomDescription());
                    insertUomStmt.bindDouble(6, uom.getPrice());
                    insertUomStmt.bindDouble(7, uom.getQuantityOfUnitUOM());
                    insertUomStmt.bindString(8, String.valueOf(uom.isDecimalAllowed()));
                    insertUomStmt.bindString(9, info.getName());

                    insertUomStmt.executeInsert();
                }

                // A fresh count per product decides whether this code, form and login already have
                // a target row; the check uses the product's own form id.
                sql = "SELECT COUNT(*) FROM OrderTarget WHERE productCode=? AND " +
                        "orderFormId=? AND loginId=?" + " COLLATE NOCASE";
                SQLiteStatement selectStmt = database.compileStatement(sql);
                selectStmt.bindString(1, product.getProductCode());
                selectStmt.bindLong(2, product.getOrderFormId());
                selectStmt.bindString(3, info.getName());

                long recordCount = selectStmt.simpleQueryForLong();

                // Only create default order targets for products that have none yet
                if (recordCount == 0) {
                    // This REPLACE only runs when the count found no row, seeding it with the auto
                    // flag, par-level unit, unit quantity and daily targets 1 to 7 that the
                    // Product currently holds.
                    sql = "REPLACE INTO OrderTarget (" +
                            "productCode, " +
                            "orderFormId, " +
                            "OrderTargetAuto, " +
                            "orderTargetUOM, " +
                            "orderTargetUomQtyOfUnitUom, " +
                            "orderTargetMonday, " +
                            "orderTargetTuesday, " +
                            "orderTargetWednesday, " +
                            "orderTargetThursday, " +
                            "orderTargetFriday, " +
                            "orderTargetSaturday, " +
                            "orderTargetSunday, " +
                            "loginId" +
                            "  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                    SQLiteStatement targetStmt = database.compileStatement(sql);
                    targetStmt.bindString(1, product.getProductCode());
                    targetStmt.bindLong(2, product.getOrderFormId());
                    targetStmt.bindString(3, String.valueOf(product.isOrderTargetAuto()));
                    targetStmt.bindString(4, product.getParLevelUom());
                    targetStmt.bindDouble(5, product.getUnitUomQtyOfParLevelUom());
                    targetStmt.bindDouble(6, product.getOrderTarget(1));
                    targetStmt.bindDouble(7, product.getOrderTarget(2));
                    targetStmt.bindDouble(8, product.getOrderTarget(3));
                    targetStmt.bindDouble(9, product.getOrderTarget(4));
                    targetStmt.bindDouble(10, product.getOrderTarget(5));
                    targetStmt.bindDouble(11, product.getOrderTarget(6));
                    targetStmt.bindDouble(12, product.getOrderTarget(7));
                    targetStmt.bindString(13, info.getName());

                    targetStmt.executeInsert();
                }
            }

            // Reached only when every product and unit was written; otherwise endTransaction rolls
            // the whole form back to its earlier rows.
            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when store products to database: " + exp.getMessage() + "\n" + sql, exp);
            throw new DatabaseException(sql, exp.getMessage());
        } finally {
            database.endTransaction();
        }

        // Runs only after the transaction has ended normally, because an exception above leaves
        // the method before this call.
        setProductIndexAbbr(orderForm, info);

        // The form's modified date is written last, after products and indexes are in place.
        updateOrderFormModifiedDate(orderForm, info);
    }

    /**
     * Gives each product on the form its stored abbreviation and index and appends new products
     * after the highest stored index. It reads the form's ProductsIndexAbbr rows, then walks the
     * form's products: with stored indexes 0, 1 and 4, maxIndex becomes 4 and two new products get
     * 5 and 6; with no stored rows the first new product gets 0. The table is rewritten only when
     * at least one product is new.
     */
    public void setProductIndexAbbr(OrderForm orderForm, UserInfo info) throws DatabaseException {
        String sql = "SELECT * FROM ProductsIndexAbbr WHERE "
                + "orderFormId=" + orderForm.getOrderFormId() + " AND loginId=? COLLATE NOCASE";

        try {
            HashMap<String, ProductRow> productRows = new HashMap<String, ProductRow>();
            HashMap<String, ProductRow> newProductRows = new HashMap<String, ProductRow>();

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(info.getName())});

            // Starting at -1 makes a form with no stored rows number its first new product 0.
            int maxIndex = -1;

            if (cursor.moveToFirst()) {
                do {
                    int orderFormId = cursor.getInt(0);
                    String productCode = cursor.getString(1);
                    String abbr = cursor.getString(2);
                    int index = cursor.getInt(3);

                    // Only the largest index matters, so gaps in the stored numbering are kept and
                    // new products go after the largest.
                    if (index > maxIndex) {
                        maxIndex = index;
                    }

                    ProductRow row = new ProductRow(orderFormId, productCode, abbr, index);

                    productRows.put(productCode, row);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // The Product objects themselves are updated here, so callers see abbreviations and
            // indexes without reading them again.
            ArrayList<Product> products = orderForm.getAllProducts();
            Iterator<Product> iterator = products.iterator();

            boolean hasNewProduct = false;

            // Known products keep their stored index; new ones are appended after the highest index
            while (iterator.hasNext()) {
                Product product = iterator.next();

                String productCode = product.getProductCode();

                ProductRow productRow = productRows.get(productCode);

                if (productRow != null) {
                    product.setAbbr(productRow.abbr);
                    product.setIndex(productRow.index);

                    // Known products are copied into the rewrite set unchanged, so a rewrite keeps
                    // their abbreviation and index.
                    newProductRows.put(productRow.productCode, productRow);
                } else {
                    maxIndex++;
                    product.setIndex(maxIndex);

                    // A new product keeps whatever abbreviation the Product already holds.
                    ProductRow row = new ProductRow(orderForm.getOrderFormId(), productCode, product.getAbbr(), maxIndex);

                    newProductRows.put(productCode, row);

                    hasNewProduct = true;
                }
            }

            // The rewrite deletes every row of the form and inserts only products still on it, so
            // rows of products that left the form disappear, but only when a new product triggers
            // the rewrite.
            if (hasNewProduct) {
                try {
                    database.beginTransaction();

                    sql = "DELETE FROM ProductsIndexAbbr WHERE orderFormId=" + orderForm.getOrderFormId() +
                            " AND loginId=? COLLATE NOCASE";

                    SQLiteStatement delStmt = database.compileStatement(sql);
                    delStmt.bindString(1, String.valueOf(info.getName()));
                    delStmt.executeUpdateDelete();

                    SQLiteStatement insertStmt = database.compileStatement("REPLACE INTO ProductsIndexAbbr" +
                            " ( orderFormId, productCode, abbr, productIndex, loginId ) " +
                            "VALUES(?,?,?,?,?)");

                    // The rows come from a HashMap in no fixed order; this does not matter because
                    // each row carries its own index.
                    Iterator<ProductRow> productRowIterator = newProductRows.values().iterator();
                    while (productRowIterator.hasNext()) {
                        ProductRow row = productRowIterator.next();

                        insertStmt.clearBindings();
                        insertStmt.bindLong(1, row.orderFormId);
                        insertStmt.bindString(2, row.productCode);
                        insertStmt.bindString(3, row.abbr);
                        insertStmt.bindLong(4, row.index);
                        insertStmt.bindString(5, info.getName());

                        insertStmt.executeInsert();
                    }

                    database.setTransactionSuccessful();
                } catch (Exception exp) {
                    // A failure while rewriting is logged and not rethrown; endTransaction then
                    // rolls the rewrite back, leaving the old rows, while the in-memory products
                    // keep the indexes assigned above.
                    Log.e("MyOrder", "Exception when store products index: " + exp.getMessage());
                } finally {
                    database.endTransaction();
                }
            }

        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when setup products index: " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Copies the stored order targets of one form onto the matching products already on the
     * OrderForm, looked up by product code; rows for codes not on the form are skipped. Errors are
     * only logged, never rethrown, so a failed read leaves the products' targets as they were.
     */
    public void setOrderTargets(OrderForm orderForm, UserInfo info) throws DatabaseException {
        String sql = "SELECT * FROM OrderTarget WHERE orderFormId=" + orderForm.getOrderFormId()
                + " AND loginId=? COLLATE NOCASE";

        try {
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(info.getName())});

            if (cursor.moveToFirst()) {
                do {
                    String productCode = cursor.getString(0);
                    String auto = cursor.getString(2);
                    // The flag must be non-null text, since toLowerCase is called on it before
                    // comparing with "true".
                    boolean orderTargetAuto = auto.toLowerCase().equals("true");

                    // Index 0 is unused; 1 to 7 are Monday to Sunday
                    double[] orderTargets = new double[8];
                    String orderTargetUOM = cursor.getString(3);
                    double orderTargetUOMUnitQty = cursor.getDouble(4);

                    orderTargets[1] = cursor.getDouble(5);
                    orderTargets[2] = cursor.getDouble(6);
                    orderTargets[3] = cursor.getDouble(7);
                    orderTargets[4] = cursor.getDouble(8);
                    orderTargets[5] = cursor.getDouble(9);
                    orderTargets[6] = cursor.getDouble(10);
                    orderTargets[7] = cursor.getDouble(11);

                    // The product is found on the OrderForm object, not in the database, so the
                    // form must already hold its products.
                    Product product = orderForm.getProductByProductCode(productCode);

                    if (product != null) {
                        product.setParLevelUom(orderTargetUOM);
                        product.setUnitUomQtyOfParLevelUom(orderTargetUOMUnitQty);
                        product.setOrderTargets(orderTargets);
                        product.setOrderTargetAuto(orderTargetAuto);
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when reading order targets", exp);
        }
    }

    /**
     * Writes the auto-target flag as "true"/"false" text for one product's target row, then
     * mirrors it on the Product. If no OrderTarget row matches, the update changes nothing but the
     * in-memory product is still changed.
     */
    public void updateProductAutoOrderTarget(Product product, boolean isAuto, UserInfo info) throws DatabaseException {
        String sql = "UPDATE OrderTarget SET OrderTargetAuto=? WHERE orderFormId=? AND " +
                "productCode=? AND loginId=?" + " COLLATE NOCASE";

        try {
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindString(1, String.valueOf(isAuto));
            stmt.bindLong(2, product.getOrderFormId());
            stmt.bindString(3, product.getProductCode());
            stmt.bindString(4, info.getName());

            stmt.executeUpdateDelete();

            // The in-memory change comes after the update returned, so a database failure leaves
            // the Product as it was.
            product.setOrderTargetAuto(isAuto);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when update auto order target", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Stores the par-level unit of measure for one product's target row, then copies it onto the
     * Product; the same rules hold as for the auto flag.
     */
    public void updateProductParUOM(Product product, String UOM, UserInfo info) throws DatabaseException {
        String sql = "UPDATE OrderTarget SET orderTargetUOM=? WHERE orderFormId=? AND " +
                "productCode=? AND loginId=?" + " COLLATE NOCASE";

        try {
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindString(1, UOM);
            stmt.bindLong(2, product.getOrderFormId());
            stmt.bindString(3, product.getProductCode());
            stmt.bindString(4, info.getName());

            stmt.executeUpdateDelete();

            product.setParLevelUom(UOM);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when update par uom", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Stores the par unit's quantity of the base unit as a double for one product's target row,
     * then copies it onto the Product only after the write succeeds.
     */
    public void updateParUomQtyOfUnitUom(Product product, double uomQty, UserInfo info) throws DatabaseException {
        String sql = "UPDATE OrderTarget SET orderTargetUomQtyOfUnitUom=? WHERE orderFormId=? AND " +
                "productCode=? AND loginId=?" + " COLLATE NOCASE";

        try {
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindDouble(1, uomQty);
            stmt.bindLong(2, product.getOrderFormId());
            stmt.bindString(3, product.getProductCode());
            stmt.bindString(4, info.getName());

            stmt.executeUpdateDelete();

            product.setUnitUomQtyOfParLevelUom(uomQty);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when update par uom quantity of unit uom", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Updates one day's target quantity. dayOfWeek picks the column, 1 Monday through 7 Sunday, so
     * 3 writes orderTargetWednesday and then calls setOrderTarget(3, qty). Any other value leaves
     * the column name empty, the statement fails to compile and a DatabaseException is thrown
     * before the Product changes.
     */
    public void updateProductDailyParLevelQty(Product product, int dayOfWeek, double qty, UserInfo info) throws DatabaseException {
        String targetDay = "";

        switch (dayOfWeek) {
            case 1:
                targetDay = "orderTargetMonday";
                break;
            case 2:
                targetDay = "orderTargetTuesday";
                break;
            case 3:
                targetDay = "orderTargetWednesday";
                break;
            case 4:
                targetDay = "orderTargetThursday";
                break;
            case 5:
                targetDay = "orderTargetFriday";
                break;
            case 6:
                targetDay = "orderTargetSaturday";
                break;
            case 7:
                targetDay = "orderTargetSunday";
                break;
        }

        // Only the column name is concatenated, and it always comes from the fixed switch above;
        // every value is bound.
        String sql = "UPDATE OrderTarget SET " + targetDay + "=? WHERE orderFormId=? AND " +
                "productCode=? AND loginId=?" + " COLLATE NOCASE";

        try {
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindDouble(1, qty);
            stmt.bindLong(2, product.getOrderFormId());
            stmt.bindString(3, product.getProductCode());
            stmt.bindString(4, info.getName());

            stmt.executeUpdateDelete();

            product.setOrderTarget(dayOfWeek, qty);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when update daily par level", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    // Fills each basket line with its order form, product index and abbreviation from the stored indexes
    public void sortBasketLines(Basket basket, UserInfo info) throws DatabaseException {
        // An empty basket returns before any query; otherwise two reads fill lookup maps that are
        // then used to stamp each line.
        ArrayList<Basket.Line> lines = basket.getAllLines();

        if (lines.size() == 0) {
            return;
        }

        ArrayList<String> productCodes = basket.getProductCodesInBasket();
        Iterator<String> iterator = productCodes.iterator();
        HashMap<String, ProductRow> productIndexRows = new HashMap<String, ProductRow>();

        String sql = "";

        Cursor cursor;
        try {
            ArrayList<String> args = new ArrayList<String>();
            // One placeholder is added per basket product code: codes A and B give an IN list
            // ending "?,?," which is cut at the last comma and closed with a bracket, and the
            // login is appended last to match the trailing placeholder.
            sql = "SELECT * FROM ProductsIndexAbbr WHERE productCode IN  ( ";

            while (iterator.hasNext()) {
                String productCode = iterator.next();
                sql += "?,";
                args.add(String.valueOf(productCode));
            }

            sql = sql.substring(0, sql.lastIndexOf(",")) + " )";
            sql += " AND loginId=? COLLATE NOCASE";
            args.add(String.valueOf(info.getName()));

            // The argument list holds the codes in the same order as their placeholders, followed
            // by the login.
            cursor = database.rawQuery(sql, args.toArray(new String[0]));

            if (cursor.moveToFirst()) {
                do {
                    int orderFormId = cursor.getInt(0);
                    String productCode = cursor.getString(1);
                    String abbr = cursor.getString(2);
                    int index = cursor.getInt(3);

                    ProductRow row = new ProductRow(orderFormId, productCode, abbr, index);

                    // A code found under several forms keeps only the last row the cursor returns,
                    // so its line is stamped with that form's id, index and abbreviation.
                    productIndexRows.put(productCode, row);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when read product index: " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        }

        HashMap<String, OrderFormRow> orderFormIndexRows = new HashMap<String, OrderFormRow>();

        try {
            // All forms of the login are read, not only those in the basket, because the product
            // rows name the forms only after this query.
            sql = "SELECT orderFormId,abbr, modifiedDate,formIndex" +
                    " FROM OrderForms WHERE loginId=? COLLATE NOCASE";

            cursor = database.rawQuery(sql, new String[]{String.valueOf(info.getName())});

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String abbr = cursor.getString(1);
                    String modifiedDateStr = cursor.getString(2);
                    // Unlike readOrderFormList, an unparseable modified date here throws and
                    // aborts the method with a DatabaseException.
                    Date modifiedDate = DatabaseConstants.DATE_FORMAT.parse(modifiedDateStr);
                    Calendar modifiedCalendar = Calendar.getInstance();
                    modifiedCalendar.setTime(modifiedDate);
                    int index = cursor.getInt(3);

                    OrderFormRow row = new OrderFormRow(id, abbr, modifiedCalendar, index);

                    // Keyed by the id as text so the lookup below can use String.valueOf on the
                    // product row's form id.
                    orderFormIndexRows.put(String.valueOf(id), row);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when read orderForm index: " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        }

        Iterator<Basket.Line> it = lines.iterator();
        while (it.hasNext()) {
            Basket.Line line = it.next();
            String productCode = line.getProductCode();

            ProductRow productIndexRow = productIndexRows.get(productCode);

            // Lines whose product has no index row are left untouched; a line whose form row is
            // missing still gets its form id, index and abbreviation, only without a form index.
            if (productIndexRow != null) {
                line.setOrderFormId(productIndexRow.orderFormId);
                line.setProductIndex(productIndexRow.index);
                line.setAbbr(productIndexRow.abbr);

                OrderFormRow orderFormIndexRow = orderFormIndexRows.get(String.valueOf(productIndexRow.orderFormId));

                if (orderFormIndexRow != null) {
                    line.setOrderFormIndex(orderFormIndexRow.index);
                } else {
                    Log.i("MyOrder", "OrderForm Index Row null");
                }
            }
        }
    }

    /**
     * Returns the latest orderDate of the login as a Calendar. An aggregate always yields one row,
     * so moveToFirst succeeds even with no orders; the value then goes through getInt and
     * DATE_INT_FORMAT, and a parse failure gives null instead of an exception.
     */
    public Calendar getLatestOrderDate(UserInfo info) throws DatabaseException {
        String sql = "SELECT MAX(orderDate) FROM Orders WHERE loginId=? COLLATE NOCASE";
        try {
            Cursor cursor = database.rawQuery(sql, new String[]{info.getName()});

            Calendar calendar = null;

            if (cursor.moveToFirst()) {
                // Order dates are stored as the number form of DATE_INT_FORMAT text by the order
                // writers, so the value is read as an int and parsed from its decimal text.
                int orderDate = cursor.getInt(0);

                calendar = Calendar.getInstance();

                try {
                    calendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDate)));
                } catch (Exception exp) {
                    Log.e("MyOrder", "exception", exp);
                    calendar = null;
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return calendar;
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception read latest order date", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Reads the database to produce a map of orders, keyed by order number, whose orderDate
     * lies between the start and end dates.
     *
     * @param startOrderDate the start date in the range
     * @param endOrderDate   the end date in the range. If null then endDate=22001231 is assumed.
     * @param info           the {@link UserInfo} object containing the user details.
     * @return A {@link HashMap} of {@link Order}s keyed by order number.
     * @throws DatabaseException in case of I/O error.
     */
    public HashMap<String, Order> readOrdersListOrderedBetween(Calendar startOrderDate, Calendar endOrderDate, UserInfo info) throws DatabaseException {

        // Both bounds are DATE_INT_FORMAT digit strings turned into longs and appended into the
        // SQL; only the login is bound, and BETWEEN includes both ends.
        long startDate = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(startOrderDate.getTime()));
        long endDate = 22001231L;
        if (endOrderDate != null) {
            endDate = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(endOrderDate.getTime()));
        }

        String sql = "SELECT * " +
                "FROM Orders" +
                " WHERE orderDate BETWEEN " + startDate + " AND " + endDate +
                " AND loginId=? COLLATE NOCASE";
        try {
            HashMap<String, Order> orderList = new HashMap<>();
            Cursor cursor = database.rawQuery(sql, new String[]{info.getName()});
            if (cursor.moveToFirst()) {
                do {
                    String orderNumber = cursor.getString(0);
                    String customerRef = cursor.getString(1);
                    String bidfoodRef = cursor.getString(2);
                    long orderDateL = cursor.getLong(3);
                    Calendar orderDate = Calendar.getInstance();
                    // A row whose stored date cannot be parsed throws and aborts the whole read,
                    // not just that order.
                    orderDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDateL)));
                    long deliverDateL = cursor.getLong(4);
                    Calendar deliverDate = Calendar.getInstance();
                    deliverDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(deliverDateL)));
                    int statusInt = cursor.getInt(5);
                    // The stored status code is turned back into the Order.Status that
                    // storeOrdersList wrote with getStatusCode.
                    Order.Status status = Order.Status.setStatus(statusInt);
                    String warehouseCode = cursor.getString(6);
                    int warehouseId = cursor.getInt(7);
                    int warehouseNumber = cursor.getInt(8);
                    // webOrder is stored as "true"/"false" text; lowercasing makes the test ignore
                    // case, and a null value throws and fails the read.
                    boolean webOrder = cursor.getString(9).toLowerCase().equals("true");

                    Order order = new Order(orderNumber, customerRef, bidfoodRef, orderDate, deliverDate, status, warehouseCode, warehouseId, warehouseNumber, webOrder);
                    // Orders numbered "0" are still kept; they are only logged in full.
                    if (orderNumber.equals("0"))
                        Log.e("MyOrder", order.toString());
                    // Keyed by order number, so a repeated number keeps the last row read.
                    orderList.put(orderNumber, order);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            return orderList;
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception " + exp.getMessage(), exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Reads the database to produce the list of orders being delivered between start and end deliverDates. If the endDate
     * parameter is null then Long.MAX_VALUE is assumed as the endDate.
     * This method also merges in all the back orders, whatever their delivery date.
     *
     * @param startDeliverDate the start date in the range.
     * @param endDeliverDate   the end date in the range. If null then Long.MAX_VALUE is assumed.
     * @param info             the {@link UserInfo} object containing the user details.
     * @return A {@link HashMap} of {@link Order}s.
     * @throws DatabaseException in case of I/O error.
     */
    public HashMap<String, Order> readOrdersListDeliveredBetween(Calendar startDeliverDate, Calendar endDeliverDate, UserInfo info) throws DatabaseException {

        // The same row decoding as readOrdersListOrderedBetween, filtered on deliverDate instead
        // of orderDate.
        long startDate = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(startDeliverDate.getTime()));
        long endDate = Long.MAX_VALUE;
        if (endDeliverDate != null) {
            endDate = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(endDeliverDate.getTime()));
        }

        String sql = "SELECT * " +
                "FROM Orders" +
                " WHERE deliverDate BETWEEN " + startDate + " AND " + endDate +
                " AND loginId=? COLLATE NOCASE";
        try {
            HashMap<String, Order> orderList = new HashMap<>();
            // The first query fills the map; the second adds back orders without replacing
            // anything already there.
            Cursor cursor = database.rawQuery(sql, new String[]{info.getName()});
            if (cursor.moveToFirst()) {
                do {
                    String orderNumber = cursor.getString(0);
                    String customerRef = cursor.getString(1);
                    String bidfoodRef = cursor.getString(2);
                    long orderDateL = cursor.getLong(3);
                    Calendar orderDate = Calendar.getInstance();
                    orderDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDateL)));
                    long deliverDateL = cursor.getLong(4);
                    Calendar deliverDate = Calendar.getInstance();
                    deliverDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(deliverDateL)));
                    int statusInt = cursor.getInt(5);
                    Order.Status status = Order.Status.setStatus(statusInt);
                    String warehouseCode = cursor.getString(6);
                    int warehouseId = cursor.getInt(7);
                    int warehouseNumber = cursor.getInt(8);
                    boolean webOrder = cursor.getString(9).toLowerCase().equals("true");

                    Order order = new Order(orderNumber, customerRef, bidfoodRef, orderDate, deliverDate, status, warehouseCode, warehouseId, warehouseNumber, webOrder);
                    // Keyed by order number, so each order appears once even when both queries
                    // return it.
                    orderList.put(orderNumber, order);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            //========================================================================================================
            //
            // Get all the backorders regardless of the start/end dates, and append those not already
            // in the list produced above.
            //
            //========================================================================================================
            sql = "SELECT * " +
                    "FROM Orders" +
                    " WHERE orderStatus=" + Order.Status.BACK_ORDER.getStatusCode() +
                    " AND loginId=? COLLATE NOCASE";
            // The back-order status code is appended into the SQL as a number, and only the login
            // is bound.
            cursor = database.rawQuery(sql, new String[]{info.getName()});
            if (cursor.moveToFirst()) {
                do {
                    String orderNumber = cursor.getString(0);
                    String customerRef = cursor.getString(1);
                    String bidfoodRef = cursor.getString(2);
                    long orderDateL = cursor.getLong(3);
                    Calendar orderDate = Calendar.getInstance();
                    orderDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDateL)));
                    long deliverDateL = cursor.getLong(4);
                    Calendar deliverDate = Calendar.getInstance();
                    deliverDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(deliverDateL)));
                    int statusInt = cursor.getInt(5);
                    Order.Status status = Order.Status.setStatus(statusInt);
                    String warehouseCode = cursor.getString(6);
                    int warehouseId = cursor.getInt(7);
                    int warehouseNumber = cursor.getInt(8);
                    boolean webOrder = cursor.getString(9).toLowerCase().equals("true");

                    Order order = new Order(orderNumber, customerRef, bidfoodRef, orderDate, deliverDate, status, warehouseCode, warehouseId, warehouseNumber, webOrder);
                    // An order found by both queries keeps the copy read by delivery date, since
                    // only numbers missing from the map are added.
                    if (orderList.get(orderNumber) == null) orderList.put(orderNumber, order);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            return orderList;
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception " + exp.getMessage(), exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Deletes the given order numbers and then saves the given orders within a database transaction.
     * The orders, their headers and their lines with the given order numbers are deleted first,
     * then every order in the second list is replaced or inserted in the Orders table.
     * <p/>
     * This method uses transaction to complete, so this will either succeed completely or fail completely.
     * <p/>
     *
     * @param orderNumbersToDelete The list of order numbers (String)  to delete from database first.
     * @param ordersListToSave     The list of Orders to save to database at the end.
     * @param info                 the user the orders belong to.
     * @throws DatabaseException if a database I/O error happens. The transaction is rolled back.
     */
    private void storeOrdersList(ArrayList<String> orderNumbersToDelete,
                                 ArrayList<Order> ordersListToSave,
                                 UserInfo info) throws DatabaseException {
        // Holds the text of the statement in progress so a failure reports which one broke.
        String sql = "";
        try {
            database.beginTransaction();
            // Each number is quoted by DatabaseUtils.sqlEscapeString, which wraps it in single
            // quotes and doubles any inner quote, so A1 and B'2 become 'A1','B''2' once the
            // trailing comma is cut.
            String list = "";
            for (String orderNumber : orderNumbersToDelete) {
                list += DatabaseUtils.sqlEscapeString(orderNumber) + ",";
            }
            // An empty delete list leaves no comma, so the three deletes are skipped and only the
            // saves run.
            if (list.endsWith(",")) {
                list = list.substring(0, list.lastIndexOf(","));

                // Orders, headers and lines are removed for the same numbers so that no header or
                // line outlives its order.
                sql = "DELETE FROM Orders" +
                        " WHERE orderNumber IN  (" + list + ")" +
                        " AND loginId=? COLLATE NOCASE";
                SQLiteStatement delOrderStmt = database.compileStatement(sql);
                delOrderStmt.bindString(1, info.getName());
                delOrderStmt.executeUpdateDelete();

                sql = "DELETE FROM OrderHeaders" +
                        " WHERE orderNumber IN  (" + list + ")" +
                        " AND loginId=? COLLATE NOCASE";
                SQLiteStatement delOrderHeaderStmt = database.compileStatement(sql);
                delOrderHeaderStmt.bindString(1, info.getName());
                delOrderHeaderStmt.executeUpdateDelete();

                sql = "DELETE FROM OrderLines" +
                        " WHERE orderNumber IN  (" + list + ")" +
                        " AND loginId=? COLLATE NOCASE";
                SQLiteStatement delOrderLineStmt = database.compileStatement(sql);
                delOrderLineStmt.bindString(1, info.getName());
                delOrderLineStmt.executeUpdateDelete();
            }

            sql = "REPLACE INTO Orders ( " +
                    "orderNumber, " +
                    "customerRef, " +
                    "bidfoodRef, " +
                    "orderDate, " +
                    "deliverDate, " +
                    "orderStatus, " +
                    "warehouseAccountCode, " +
                    "warehouseID, " +
                    "warehouseAccountNumber, " +
                    "webOrder, " +
                    "loginId ) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            // One compiled REPLACE is reused for every order, with bindings cleared each time.
            SQLiteStatement stmt = database.compileStatement(sql);
            for (Order order : ordersListToSave) {
                stmt.clearBindings();
                stmt.bindString(1, order.getOrderNumber());
                stmt.bindString(2, order.getCustomerReference());
                stmt.bindString(3, order.getBidfoodReference());
                // Dates are stored as the long form of their DATE_INT_FORMAT text, which the
                // readers parse back from the decimal string.
                stmt.bindLong(4, Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(order.getOrderDate().getTime())));
                stmt.bindLong(5, Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(order.getDeliveryDate().getTime())));
                stmt.bindLong(6, order.getOrderStatus().getStatusCode());
                stmt.bindString(7, order.getWarehouseAccCode());
                stmt.bindLong(8, order.getWarehouseId());
                stmt.bindLong(9, order.getWarehouseAccNumber());
                // The web-order flag is stored as "true"/"false" text, which the readers lowercase
                // and compare.
                stmt.bindString(10, String.valueOf(order.isWebOrder()));
                stmt.bindString(11, info.getName());
                stmt.executeInsert();
            }
            // Deletes and saves commit together; any exception rolls back both.
            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Saves the given {@link Order}s within a database transaction.
     * Rows stored under an order's Bidfood reference in the Orders, OrderHeaders and OrderLines
     * tables are first renumbered to the order number, then every order is replaced or inserted
     * in the Orders table.
     * <p/>
     * This method uses transaction to complete, so this will either succeed completely or fail completely.
     * Nothing is done if the map is null or empty.
     *
     * @param latestOrdersList A list of {@link Order}s to save to the database.
     * @param info             the user the orders belong to.
     * @throws DatabaseException if a database I/O error happens. The transaction is rolled back.
     */
    public void storeOrdersList(HashMap<String, Order> latestOrdersList, UserInfo info) throws DatabaseException {
        if (latestOrdersList == null || latestOrdersList.size() == 0) return;
        //
        // Renumber the orders stored under their Bidfood reference to their order number.
        //
        String sql = "UPDATE Orders" +
                " SET orderNumber=?, bidfoodRef=?" +
                " WHERE orderNumber=? COLLATE NOCASE " +
                " AND loginId=? COLLATE NOCASE";
        // These track the last order handled by the renumbering loop, only for the error log
        // below; the later loops do not update them.
        String orderNumber = "";
        String reference = "";
        try {
            database.beginTransaction();
            // Example: an Orders row stored under number R7 belongs to an order now numbered 1234
            // with Bidfood reference R7. This loop moves the row to 1234, the next two move its
            // header and lines, and the final REPLACE writes fresh values under 1234. An order
            // whose number already equals its reference rewrites its row onto itself.
            SQLiteStatement stmt = database.compileStatement(sql);
            for (Order order : latestOrdersList.values()) {
                stmt.clearBindings();
                orderNumber = order.getOrderNumber();
                reference = order.getBidfoodReference();
                // Bindings 1 and 2 set the final number and reference; binding 3 matches rows
                // still stored under the reference.
                stmt.bindString(1, order.getOrderNumber());
                stmt.bindString(2, order.getBidfoodReference());
                stmt.bindString(3, order.getBidfoodReference());
                stmt.bindString(4, info.getName());
                stmt.executeUpdateDelete();
            }
            //
            // Update the order headers table to the order number fixed orders
            //
            sql = "UPDATE OrderHeaders" +
                    " SET orderNumber=? " +
                    " WHERE orderNumber=? COLLATE NOCASE " +
                    " AND loginId=? COLLATE NOCASE";
            // Headers follow their order to the new number so readOrderDetails finds them under
            // it.
            stmt = database.compileStatement(sql);
            for (Order order : latestOrdersList.values()) {
                stmt.clearBindings();
                stmt.bindString(1, order.getOrderNumber());
                stmt.bindString(2, order.getBidfoodReference());
                stmt.bindString(3, info.getName());
                stmt.executeUpdateDelete();
            }
            //
            // Update the order lines table to the order number fixed orders
            //
            sql = "UPDATE OrderLines" +
                    " SET orderNumber=? " +
                    " WHERE orderNumber=? COLLATE NOCASE " +
                    " AND loginId=? COLLATE NOCASE";
            // Lines follow too; all three tables are renumbered in the same transaction.
            stmt = database.compileStatement(sql);
            for (Order order : latestOrdersList.values()) {
                stmt.clearBindings();
                stmt.bindString(1, order.getOrderNumber());
                stmt.bindString(2, order.getBidfoodReference());
                stmt.bindString(3, info.getName());
                stmt.executeUpdateDelete();
            }

            // The renumbering runs first, so rows found under a reference already carry the final
            // number when this REPLACE writes it.
            sql = "REPLACE INTO Orders ( " +
                    "orderNumber, " +
                    "customerRef, " +
                    "bidfoodRef, " +
                    "orderDate, " +
                    "deliverDate, " +
                    "orderStatus, " +
                    "warehouseAccountCode, " +
                    "warehouseID, " +
                    "warehouseAccountNumber, " +
                    "webOrder, " +
                    "loginId ) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            stmt = database.compileStatement(sql);
            for (Order order : latestOrdersList.values()) {
                stmt.clearBindings();
                stmt.bindString(1, order.getOrderNumber());
                stmt.bindString(2, order.getCustomerReference());
                stmt.bindString(3, order.getBidfoodReference());
                stmt.bindLong(4, Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(order.getOrderDate().getTime())));
                stmt.bindLong(5, Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(order.getDeliveryDate().getTime())));
                stmt.bindLong(6, order.getOrderStatus().getStatusCode());
                stmt.bindString(7, order.getWarehouseAccCode());
                stmt.bindLong(8, order.getWarehouseId());
                stmt.bindLong(9, order.getWarehouseAccNumber());
                stmt.bindString(10, String.valueOf(order.isWebOrder()));
                stmt.bindString(11, info.getName());
                stmt.executeInsert();
            }


            // Renumbering and saves commit together, so a failure never leaves headers or lines
            // under a number their order does not have.
            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
            Log.e("MyOrder", "Order Number: " + orderNumber + " Reference: " + reference);
            throw new DatabaseException(sql, exp.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stores the given {@link Order}, its header and its lines to the database. If an older order exists
     * then that will be overwritten.
     *
     * @param order The {@link Order} to save.
     * @param info  the user the order is stored for.
     * @throws DatabaseException in case of I/O error.
     */
    public void storeOrderDetails(Order order, UserInfo info) throws DatabaseException {
        //
        // Orders whose order number still equals the Bidfood reference are not stored.
        //
        if (order.getOrderNumber().equals(order.getBidfoodReference())) return;

        // The order row, header and lines are written in one transaction, so a failure in any line
        // rolls back all three.
        String sql = "REPLACE INTO Orders ( " +
                "orderNumber, " +
                "customerRef, " +
                "bidfoodRef, " +
                "orderDate, " +
                "deliverDate, " +
                "orderStatus, " +
                "warehouseAccountCode, " +
                "warehouseID, " +
                "warehouseAccountNumber, " +
                "webOrder, " +
                "loginId ) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        try {
            database.beginTransaction();
            //
            // Insert the order data
            //
            SQLiteStatement ordersStmt = database.compileStatement(sql);
            ordersStmt.clearBindings();
            ordersStmt.bindString(1, order.getOrderNumber());
            ordersStmt.bindString(2, order.getCustomerReference());
            ordersStmt.bindString(3, order.getBidfoodReference());
            // Dates go in as the long form of their DATE_INT_FORMAT text, as in storeOrdersList.
            ordersStmt.bindLong(4, Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(order.getOrderDate().getTime())));
            ordersStmt.bindLong(5, Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(order.getDeliveryDate().getTime())));
            ordersStmt.bindLong(6, order.getOrderStatus().getStatusCode());
            ordersStmt.bindString(7, order.getWarehouseAccCode());
            ordersStmt.bindLong(8, order.getWarehouseId());
            ordersStmt.bindLong(9, order.getWarehouseAccNumber());
            ordersStmt.bindString(10, String.valueOf(order.isWebOrder()));
            ordersStmt.bindString(11, info.getName());
            ordersStmt.executeInsert();
            //
            // Insert the order totals and any special instructions
            //
            sql = "REPLACE INTO " +
                    "OrderHeaders" +
                    " ( " +
                    "orderNumber, " +
                    "specialInstruction, " +
                    "itemCount, " +
                    "productCount, " +
                    "totalExcl, " +
                    "totalInclu, " +
                    "totalGST, " +
                    "loginId" +
                    " ) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            // Header values go in the order readOrderDetails reads them back: instructions, item
            // count, product count, totals excluding, including and GST.
            SQLiteStatement insertHeaders = database.compileStatement(sql);
            insertHeaders.clearBindings();
            insertHeaders.bindString(1, order.getOrderNumber());
            insertHeaders.bindString(2, order.getInstructions());
            insertHeaders.bindLong(3, order.getItemsCount());
            insertHeaders.bindLong(4, order.getProductsCount());
            insertHeaders.bindDouble(5, order.getTotalExclGst());
            insertHeaders.bindDouble(6, order.getTotalInclGst());
            insertHeaders.bindDouble(7, order.getTotalGst());
            insertHeaders.bindString(8, info.getName());
            insertHeaders.executeInsert();
            //
            // Insert the order lines for orders (if any)
            //
            sql = "REPLACE INTO " +
                    "OrderLines" +
                    " ( " +
                    "orderNumber, " +
                    "productCode, " +
                    "description, " +
                    "itemCode, " +
                    "uom, " +
                    "note, " +
                    "packSize, " +
                    "quantity, " +
                    "unitPrice, " +
                    "totalExclu, " +
                    "totalInclu, " +
                    "gst, " +
                    "loginId" +
                    " ) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement insertLines = database.compileStatement(sql);
            // Lines are written by index from 0 to getOrderLinesCount() minus 1; no delete runs
            // here, so line rows stored earlier for the order stay unless a REPLACE displaces
            // them.
            int count = order.getOrderLinesCount();
            for (int index = 0; index < count; index++) {
                insertLines.clearBindings();
                Order.Line line = order.getOrderLine(index);
                insertLines.bindString(1, order.getOrderNumber());
                insertLines.bindString(2, line.getProductCode());
                insertLines.bindString(3, line.getDescription());
                insertLines.bindString(4, line.getItemCode());
                insertLines.bindString(5, line.getUom());
                insertLines.bindString(6, line.getNote());
                insertLines.bindString(7, line.getPackSize());
                insertLines.bindDouble(8, line.getQuantity());
                insertLines.bindDouble(9, line.getUnitPrice());
                insertLines.bindDouble(10, line.getTotalExclGst());
                insertLines.bindDouble(11, line.getTotalInclGsty());
                insertLines.bindDouble(12, line.getGst());
                insertLines.bindString(13, info.getName());
                insertLines.executeInsert();
            }
            // Marked successful only after the last line is written.
            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Reads the database to fill the given {@link Order} from the database.
     *
     * @param order The {@link Order} to read.
     * @param info  The {@link UserInfo} to get the correct user reference from.
     * @throws DatabaseException in case of I/O error.
     */
    public void readOrderDetails(Order order, UserInfo info) throws DatabaseException {
        String sql = "SELECT * FROM OrderHeaders" +
                " WHERE orderNumber=?" +
                " AND loginId=? COLLATE NOCASE";
        try {
            // Read the order header
            Cursor cursor = database.rawQuery(sql, new String[]{order.getOrderNumber(), info.getName()});
            // Header columns by position: 1 instructions, 2 item count, 3 product count, 4 total
            // excluding GST, 5 including, 6 GST, as storeOrderDetails writes them. Without a
            // header row the lines are not read and the Order is left unchanged.
            if (cursor.moveToFirst()) {
                String instruction = cursor.getString(1);
                int itemsCount = cursor.getInt(2);
                int productsCount = cursor.getInt(3);
                double totalInclu = cursor.getDouble(5);
                double totalExclu = cursor.getDouble(4);
                double totalGst = cursor.getDouble(6);
                order.setInstructions(instruction);
                order.setTotal(itemsCount, productsCount, totalExclu, totalInclu, totalGst);
                if (cursor != null && !cursor.isClosed()) cursor.close();
                // Read order lines for given order number
                sql = "SELECT * FROM OrderLines" +
                        " WHERE orderNumber=?" +
                        " AND loginId=? COLLATE NOCASE";
                // Lines come back in cursor order and replace the order's line list as a whole; an
                // order with a header but no lines gets an empty list.
                ArrayList<Order.Line> lines = new ArrayList<>();
                cursor = database.rawQuery(sql, new String[]{order.getOrderNumber(), info.getName()});
                if (cursor.moveToFirst()) {
                    do {
                        // Line columns 1 to 11 follow the storeOrderDetails line insert: product
                        // code, description, item code, unit, note, pack size, quantity, unit
                        // price, total excluding, total including, GST.
                        String productCode = cursor.getString(1);
                        String description = cursor.getString(2);
                        String itemCode = cursor.getString(3);
                        String uom = cursor.getString(4);
                        String note = cursor.getString(5);
                        String packSize = cursor.getString(6);
                        double quantity = cursor.getDouble(7);
                        double unitPrice = cursor.getDouble(8);
                        double exclu = cursor.getDouble(9);
                        double inclu = cursor.getDouble(10);
                        double gst = cursor.getDouble(11);
                        Order.Line line = new Order.Line(productCode, description, itemCode, uom, note, packSize, quantity, unitPrice, exclu, inclu, gst);
                        lines.add(line);
                    } while (cursor.moveToNext());
                }
                if (cursor != null && !cursor.isClosed()) cursor.close();
                order.setLines(lines);
            } else {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Updates the statuses of all the passed in orders in the database.
     *
     * @param ordersToUpdate A {@link java.util.HashMap} of orders to store to the database.
     * @param info           the user the orders belong to.
     * @throws DatabaseException in case of I/O error.
     */
    public void updateOrderStatus(HashMap<String, Order> ordersToUpdate, UserInfo info) throws DatabaseException {
        // Each map entry writes its order's status code to the row whose number equals the map
        // key, not order.getOrderNumber(); keys with no stored row change nothing. All updates
        // commit together or roll back together.
        String sql = "UPDATE Orders" +
                " SET orderStatus=?  WHERE orderNumber=?" +
                " AND loginId=? COLLATE NOCASE";
        try {
            database.beginTransaction();
            SQLiteStatement stmt = database.compileStatement(sql);
            for (String orderNumber : ordersToUpdate.keySet()) {
                Order order = ordersToUpdate.get(orderNumber);
                stmt.clearBindings();
                stmt.bindLong(1, order.getOrderStatus().getStatusCode());
                stmt.bindString(2, orderNumber);
                stmt.bindString(3, info.getName());
                stmt.executeUpdateDelete();
            }
            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        } finally {
            database.endTransaction();
        }
    }

	/**
	 * Renames orders: each map key is the number now stored and the mapped Order gives the new
	 * number and status, so key R7 with order number 1234 moves row R7 to 1234. The update goes
	 * through ContentValues with the login matched exactly, without COLLATE NOCASE, and no
	 * transaction wraps the loop, so rows updated before a failure stay updated. Headers and lines
	 * are not renumbered here; the sql string only labels the DatabaseException.
	 */
	public void updateOrderNumbers( HashMap<String, Order> ordersWithNewOrderNumber, UserInfo userInfo ) throws DatabaseException {
		String sql = "UPDATE Orders SET orderNumber=?  AND orderStatus=?  WHERE orderNumber=? AND loginId=? COLLATE NOCASE";
		try{
            for(String orderNumber : ordersWithNewOrderNumber.keySet()) {
                Order updateOrder = ordersWithNewOrderNumber.get(orderNumber);
                ContentValues cv = new ContentValues();
                cv.put("orderNumber", updateOrder.getOrderNumber() );
                // The status is stored as its numeric code, the same form the other order writers
                // use.
                cv.put("orderStatus", new Integer( updateOrder.getOrderStatus().getStatusCode() ));
                String whereClause = "orderNumber=? AND loginId=?";
                database.update( "Orders", cv, whereClause, new String[]{ orderNumber, userInfo.getName() } );
            }
		} catch(Exception exp) {
			Log.e("MyOrder", "Database exception "+exp.getMessage() );
			throw new DatabaseException( sql, exp.getMessage() );
		}
	}

	/**
	 * Saves a batch of invoice summaries, then sets each invoice's credit request status from the
	 * CreditRequest table, all in one transaction. INVOICE-type entries add their number to a
	 * status query; after the inserts that query runs once, and each invoice gets the highest
	 * status code found for it, or NO_REQUEST when none is found.
	 */
	public void storeInvoiceList( ArrayList<nz.co.norvoza.myorder.mybidfood.http.Invoice> invoices, UserInfo userInfo )
        throws DatabaseException {
		String sql = "REPLACE INTO Invoices (typeCode, branchId, warehouseID, warehouseAccountNumber, invoiceNumber, originalInvoiceNumber, orderNumber, invoiceReference, ourReference, warehouseAccountCode, customerReference, specialInstructions, totalIncl, totalExcl, gst, invoiceDate, invoiceWeekDay, orderDate, orderWeekDay, deliverDate, deliverWeekDay, loginId ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
            database.beginTransaction();
			SQLiteStatement statement = database.compileStatement( sql );
            // Values are quoted with single quotes doubled so they stay string literals
            String creditRequestQuery = "SELECT status,invoiceNumber FROM CreditRequest WHERE loginId='"
                    + String.valueOf(userInfo.getName()).replace("'", "''")
                    + "' COLLATE NOCASE AND invoiceNumber COLLATE NOCASE IN (";
			for(Invoice invoice: invoices) {

                // Only INVOICE-type entries are added, so credit notes and other types never get a
                // status from this query.
                if(invoice.getType().equals(Invoice.Type.INVOICE)){
                    creditRequestQuery = creditRequestQuery + "'"
                            + String.valueOf(invoice.getInvoiceNumber()).replace("'", "''") + "',";
                }
				statement.clearBindings();
				statement.bindLong(1, invoice.getTypeCode() );
				statement.bindLong(2, invoice.getBranchId());
				statement.bindLong(3, invoice.getWarehouseId());
				statement.bindLong(4,  invoice.getWarehouseAccountNumber());
				statement.bindString(5, invoice.getInvoiceNumber());
				// Optional text fields that are null are stored as empty strings, because
				// bindString rejects null.
				String orig_number = invoice.getOriginalInvoiceNumber();
				if( orig_number == null ) {
					orig_number = "";
				}
				statement.bindString(6,  orig_number);
				String orderNumber = invoice.getOrderNumber();
				if( orderNumber == null ) {
					orderNumber = "";
				}
				statement.bindString(7, orderNumber);
				String invoice_reference = invoice.getInvoiceReference();
				if( invoice_reference == null ) {
					invoice_reference = "";
				}
				statement.bindString(8, invoice_reference);
				String ourReference = invoice.getOurReference();
				if( ourReference == null ) {ourReference = "";
				}
				statement.bindString(9, ourReference);
				statement.bindString(10, invoice.getWarehouseAccountCode());
				String customer_reference = invoice.getCustomerReference();
				if( customer_reference == null ) {
					customer_reference = "";
				}
				statement.bindString(11, customer_reference );
				String specialInstructions = invoice.getSpecialInstructions();
				if( specialInstructions == null ) {
					specialInstructions = "";
				}
				statement.bindString(12, specialInstructions );
				statement.bindDouble(13, invoice.getTotalInc() );
				statement.bindDouble(14, invoice.getTotalEx());
				statement.bindDouble(15,  invoice.getGst());
				Calendar invoice_date = invoice.getInvoiceDate();
				// Week days are stored Monday=1 .. Sunday=7
				int weekDay = invoice_date.get( Calendar.DAY_OF_WEEK );
				// Calendar numbers Sunday 1 through Saturday 7, so Sunday becomes 7 and every
				// other day shifts down by one: Monday 2 becomes 1, Saturday 7 becomes 6.
				if( weekDay == Calendar.SUNDAY ) {
					weekDay = 7;
				} else {
					weekDay = weekDay - 1;
				}
				// The date column gets the long form of the DATE_INT_FORMAT text, the weekday
				// column the converted number.
				String strSelectedDateTime = DatabaseConstants.DATE_INT_FORMAT.format( invoice_date.getTime() );
				long dateLong = Long.parseLong(strSelectedDateTime);
				statement.bindLong(16, dateLong );
				statement.bindLong(17, weekDay );
				Calendar order_date = invoice.getOrderDate();
				// A missing order date falls back to a clone of the invoice date, and so does a
				// missing delivery date below, so every date and weekday column gets a value while
				// the invoice's own Calendar stays unchanged.
				if( order_date == null ) {
					order_date = (Calendar )invoice_date.clone();
				}
				weekDay = order_date.get( Calendar.DAY_OF_WEEK );
				if( weekDay == Calendar.SUNDAY ) {
					weekDay = 7;
				} else {
					weekDay = weekDay - 1;
				}
				strSelectedDateTime = DatabaseConstants.DATE_INT_FORMAT.format( order_date.getTime() );
				dateLong = Long.parseLong(strSelectedDateTime);
				statement.bindLong(18, dateLong );
				statement.bindLong(19, weekDay );
				Calendar delivery_date = invoice.getDeliverDate();
				if( delivery_date == null ) {
					delivery_date = (Calendar )invoice_date.clone();
				}
				strSelectedDateTime = DatabaseConstants.DATE_INT_FORMAT.format( delivery_date.getTime() );
				dateLong = Long.parseLong(strSelectedDateTime);
				weekDay = delivery_date.get( Calendar.DAY_OF_WEEK );
				if( weekDay == Calendar.SUNDAY ) {
					weekDay = 7;
				} else {
					weekDay = weekDay - 1;
				}
				statement.bindLong(20, dateLong );
				statement.bindLong(21, weekDay );
				statement.bindString(22, userInfo.getName());
				// One compiled REPLACE serves the whole batch; a failure on any invoice rolls back
				// the earlier ones too.
				statement.executeInsert();
			}

			// Check credit request status
            HashMap<String, Invoice.CreditRequest.Status> statusMap = new HashMap<>();
            // With no INVOICE-type entry nothing was appended, the text does not end with a comma,
            // and the query is skipped, leaving every invoice at NO_REQUEST below.
            Invoice.CreditRequest.Status status;
            if( creditRequestQuery.endsWith(",") ) {
                creditRequestQuery = creditRequestQuery.substring(0, creditRequestQuery.lastIndexOf(",") );
                creditRequestQuery = creditRequestQuery + ")";
                // The query text already carries its quoted values, so no arguments are passed.
                Cursor cursor = database.rawQuery(creditRequestQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        int stat = cursor.getInt(0);
                        String number = cursor.getString(1);
                        // Several request rows can exist for one invoice; two rows with codes 1
                        // and 3 end as 3 whatever order they arrive in.
                        status = statusMap.get(number);
                        if (status == null) {
                            statusMap.put(number, Invoice.CreditRequest.Status.setStatus(stat));
                        } else {
                            if (stat > status.getCode()) {
                                // Keep the highest status per invoice
                                statusMap.put(number, Invoice.CreditRequest.Status.setStatus(stat));
                            }
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null && !cursor.isClosed()) { cursor.close(); }
            }
			for(Invoice invoice: invoices) {
				// The lookup uses exact string equality while the query matched numbers ignoring
				// case, so a number stored in different letter case finds no status and gets
				// NO_REQUEST.
				status = statusMap.get( invoice.getInvoiceNumber() );
				if(status != null ) {
					invoice.setCreditRequestStatus( status );
				} else {
					invoice.setCreditRequestStatus( Invoice.CreditRequest.Status.NO_REQUEST );
				}
			}
			// The status reads happen inside the same transaction, so they see the invoices just
			// written.
			database.setTransactionSuccessful();
		} catch (Exception exp) {
			Log.e("MyOrder", "Database exception when read invoice details: "+exp.getMessage(), exp );
			throw new DatabaseException( sql, exp.getMessage() );
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Saves one invoice's lines, refreshes the invoice row's order date, delivery date and
	 * instructions, then handles credit requests by type, all in one transaction. For an INVOICE
	 * it attaches the stored credit request, if any, to each line; for any other type it treats
	 * each line as the credit granted against the original invoice and writes it into that
	 * invoice's request rows.
	 */
	public void storeInvoiceDetails( Invoice invoice, UserInfo userInfo ) throws DatabaseException {
		String sql = "REPLACE INTO InvoiceLines (invoiceNumber, productCode, description, brand, packSize, uom, unitPrice, quantity, ExtendedPrice, lineTax, extendedPriceTaxIncl, loginId ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
			database.beginTransaction();
			SQLiteStatement statement = database.compileStatement(sql);
			ArrayList<Invoice.Line> lines = invoice.getLines();
			// Lines are inserted with the invoice's number and the login, overwriting rows that
			// collide on the table's key.
			for(Invoice.Line line : lines) {
				statement.clearBindings();
				statement.bindString(1, invoice.getInvoiceNumber());
				statement.bindString(2, line.getProductCode() );
				statement.bindString(3, line.getDescription());
				statement.bindString(4, line.getBrand());
				statement.bindString(5, line.getPackSize());
				statement.bindString(6, line.getUOM() );
				statement.bindDouble(7, line.getUnitPrice() );
				statement.bindDouble(8, line.getQuantity() );
				statement.bindDouble(9, line.getExtendedPrice() );
				statement.bindDouble(10, line.getLineTax() );
				statement.bindDouble(11, line.getExtendedPriceTaxIncl() );
				statement.bindString(12, userInfo.getName() );
				statement.executeInsert();
			}
			sql = "UPDATE Invoices SET orderDate=?, deliverDate=?, specialInstructions=?  WHERE invoiceNumber=? AND loginId=? COLLATE NOCASE";
			statement = database.compileStatement(sql);
			Calendar orderDate = invoice.getOrderDate();
			// A missing order or delivery date falls back to the invoice date itself, not a clone,
			// since only its value is formatted.
			if(orderDate == null) {
				orderDate = invoice.getInvoiceDate();
			}
			String orderDateString = DatabaseConstants.DATE_INT_FORMAT.format( orderDate.getTime() );
			long orderDateLong = Long.parseLong(orderDateString);
			Calendar deliverDate = invoice.getDeliverDate();
			if(deliverDate == null) {
				deliverDate = invoice.getInvoiceDate();
			}
			String deliveryDateString = DatabaseConstants.DATE_INT_FORMAT.format(deliverDate.getTime() );
			long deliveryDateLong = Long.parseLong(deliveryDateString);
			String specialInstructions = invoice.getSpecialInstructions();
			// Instructions that are null, or the word null in any case with surrounding spaces,
			// are stored as empty text.
			if( specialInstructions == null || specialInstructions.toLowerCase().trim().equals("null")) {
				specialInstructions = "";
			}
			statement.clearBindings();
			statement.bindLong(1, orderDateLong );
			statement.bindLong(2, deliveryDateLong );
			statement.bindString(3, specialInstructions );
			statement.bindString(4, invoice.getInvoiceNumber());
			statement.bindString(5, userInfo.getName() );
			statement.executeUpdateDelete();

			// A credit request is keyed by invoice number, product code, unit and login, all
			// compared ignoring case; both branches below use this text.
			sql = "SELECT * FROM CreditRequest WHERE invoiceNumber=? COLLATE NOCASE  AND productCode=? COLLATE NOCASE  AND uom=? COLLATE NOCASE AND loginId=? COLLATE NOCASE";
			if(invoice.getType().equals(Invoice.Type.INVOICE)) {
				for (Invoice.Line line : lines) {
					Cursor cursor = database.rawQuery(sql, new String[]{invoice.getInvoiceNumber(),line.getProductCode(),line.getUOM(), userInfo.getName()} );
					if (cursor.moveToFirst()) {
						String productDescription = cursor.getString(2);
						// Columns are read in sequence from 4: invoiced quantity, requested
						// quantity, credit quantity, credit number, created, email and credit
						// dates, reason, note, photo blob, local account and status, the order
						// storeCreditRequest writes them.
						int index = 4;
						double quantity = cursor.getDouble(index++);
						double reqQty = cursor.getDouble(index++);
						double creditQuantity = cursor.getDouble(index++);
						String creditNumber = cursor.getString(index++);
						// Dates come back as ints turned into text, which is never null or empty,
						// so the parse decides the outcome: a failure leaves the created date at
						// the current time and sets the email and credit dates to null.
						String createdDateString = String.valueOf(cursor.getInt(index++));
						String emailDateString = String.valueOf(cursor.getInt(index++));
						String creditDateString = String.valueOf(cursor.getInt(index++));
						Invoice.CreditRequest.Reason reason = Invoice.CreditRequest.Reason.setReason(cursor.getInt(index++));
						String note = cursor.getString(index++);
						byte[] photoStringBytes = cursor.getBlob(index++);
						// Photo paths are kept newline-separated in one UTF-8 blob; splitting an
						// empty blob here gives a list holding one empty string.
						String[] array = new String(photoStringBytes, Charset.forName("UTF-8")).split("\n");
						ArrayList<String> photos = new ArrayList<>(Arrays.asList(array));
						String localAccount = cursor.getString(index++);
						Invoice.CreditRequest.Status status = Invoice.CreditRequest.Status.setStatus(cursor.getInt(index++));
						Calendar createdDate = Calendar.getInstance();
						if (createdDateString != null && createdDateString.length() > 0) {
							try {
								createdDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(createdDateString));
							} catch (Exception exception) {
								Log.e("MyOrder", "Exception", exception);
							}
						}

						Calendar emailDate = Calendar.getInstance();
						if (emailDateString != null && emailDateString.length() > 0) {
							try {
								emailDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(emailDateString));
							} catch (Exception exception) {
								Log.e("MyOrder", "Exception", exception);
								emailDate = null;
							}
						} else {
							emailDate = null;
						}

						Calendar creditDate = Calendar.getInstance();
						if (creditDateString != null && creditDateString.length() > 0) {
							try {
								creditDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(creditDateString));
							} catch (Exception exception) {
								Log.e("MyOrder", "Exception", exception);
								creditDate = null;
							}
						} else {
							creditDate = null;
						}

						// The request is built from the line's own invoice number, product code
						// and unit, with the stored description, requested quantity and local
						// account.
						Invoice.CreditRequest creditRequest = new Invoice.CreditRequest( invoice.getInvoiceNumber(),
								line.getProductCode(), productDescription,
								line.getUOM(),
								reqQty, createdDate, localAccount );
						creditRequest.setCreditQuantity( creditQuantity );
						creditRequest.setEmailDate(emailDate);
						creditRequest.setCreditDate(creditDate);
						creditRequest.setCreditNumber(creditNumber);
						creditRequest.setStatus(status);
						creditRequest.setNote(note);
						creditRequest.setReason(reason);
						creditRequest.setPhotos(photos);
						creditRequest.setInvoicedQuantity(quantity);
						line.setCreditRequest( creditRequest );
					} else {
						// A line with no stored request has its request cleared rather than
						// keeping an older one.
						line.setCreditRequest( null );
					}
					if(cursor != null && ! cursor.isClosed()) {
						cursor.close();
					}
				}
			} else {
				// For a credit note, each line updates the request row of the original invoice.
				// Stored invoiced and requested quantities, created date, email date, reason,
				// note, photos and account are kept, while credit quantity becomes this line's
				// quantity, credit number this invoice's number, credit date this invoice's date
				// and status CREDITED. With no stored request, invoiced quantity is 0, requested
				// equals the credited quantity and the created date is the delivery date.
				statement = database.compileStatement("REPLACE INTO CreditRequest ( invoiceNumber, productCode , productDescription, uom, invoicedQty, qty , creditQuantity, creditNumber , createdDate , emailDate , creditDate, reason,note,photo,localAccount , status , loginId  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				for (Invoice.Line line : lines) {
					String originalInvoiceNumber = invoice.getOriginalInvoiceNumber();
					String creditNumber = invoice.getInvoiceNumber();
					String productCode = line.getProductCode();
					String uom = line.getUOM();
					double invoicedQty = 0.0;
					double quantity = line.getQuantity();
					double reqQty = quantity;
					String productDescription = line.getDescription();
					String emailDateString = "";
					String creditDateString = "";
					// deliverDate is the value chosen above, so it has already fallen back to the
					// invoice date when missing.
					String deliverDateString = DatabaseConstants.DATE_INT_FORMAT.format(deliverDate.getTime());
					Calendar invoiceDate = invoice.getInvoiceDate();
					creditDateString = DatabaseConstants.DATE_INT_FORMAT.format(invoiceDate.getTime());
					int requestStatus =  Invoice.CreditRequest.Status.CREDITED.getCode();
					String localAccount = "";
					String note = "";
					Invoice.CreditRequest.Reason reason =Invoice.CreditRequest.Reason.OTHERS;
					// With no stored request the photo blob is empty, which readInvoiceDetails
					// reads back as an empty list.
					byte[] photoString = new String("").getBytes( Charset.forName("UTF-8") );

					// The lookup uses the original invoice number, so the row updated is the
					// original invoice's request, not one under the credit note's number.
					Cursor cursor = database.rawQuery(sql, new String[]{originalInvoiceNumber, productCode, uom, userInfo.getName()});
					if (cursor.moveToFirst()) {
						invoicedQty = cursor.getDouble(4);
						reqQty = cursor.getDouble(5);
						deliverDateString = cursor.getString(8);
						emailDateString = String.valueOf(cursor.getString(9));
						reason = Invoice.CreditRequest.Reason.setReason(cursor.getInt(11));
						note = cursor.getString(12);
						photoString = cursor.getBlob(13);
						localAccount = cursor.getString(14);
					}
					if(cursor != null && ! cursor.isClosed()) {
						cursor.close();
					}
                    statement.clearBindings();
					statement.bindString(1, originalInvoiceNumber);
					statement.bindString(2, productCode);
					statement.bindString(3, productDescription);
					statement.bindString(4, uom);
					statement.bindDouble(5, invoicedQty);
					statement.bindDouble(6, reqQty);
					statement.bindDouble(7, quantity);
					statement.bindString(8, creditNumber);
					// The created date column receives either the stored created date or, with no
					// stored request, the delivery date text.
					statement.bindString(9, deliverDateString);
					statement.bindString(10, emailDateString);
					statement.bindString(11, creditDateString);
					statement.bindLong(12, reason.getCode());
					statement.bindString(13, note);
					statement.bindBlob(14, photoString);
					statement.bindString(15, localAccount);
					statement.bindLong(16, requestStatus);
					statement.bindString(17, userInfo.getName());
					statement.executeInsert();
				}
			}
			// Lines, invoice fields and credit rows commit together.
			database.setTransactionSuccessful();
		} catch(Exception exp) {
			Log.e("MyOrder", "Database exception when store invoice details: "+exp.getMessage(), exp );
			throw new DatabaseException( sql, exp.getMessage() );
		} finally {
			database.endTransaction();
		}
	}

    /**
     * Fills an invoice from three tables: its InvoiceLines rows, the credit request of each line
     * when the invoice is of INVOICE type, and the order date, delivery date and instructions from
     * its Invoices row. Lines replace the invoice's list even when there are none, and a missing
     * Invoices row leaves those three fields as they were.
     */
    public void readInvoiceDetails(Invoice invoice, UserInfo userInfo) throws DatabaseException {

        String sql = "SELECT * FROM " + "InvoiceLines"
                + " WHERE " + "invoiceNumber" + "=?"
                + " AND " + "loginId" + "=? COLLATE NOCASE";

        try {

            ArrayList<Invoice.Line> lines = new ArrayList<>();
            Cursor cursor = database.rawQuery(sql, new String[]{invoice.getInvoiceNumber(), userInfo.getName()});
            if (cursor.moveToFirst()) {
                do {
                    // Line columns 1 to 10 follow the storeInvoiceDetails insert after the invoice
                    // number: product code, description, brand, pack size, unit, unit price,
                    // quantity, price excluding tax, tax, price including tax.
                    String productCode = cursor.getString(1);
                    String productDescription = cursor.getString(2);
                    String brand = cursor.getString(3);
                    String packSize = cursor.getString(4);
                    String oum = cursor.getString(5);
                    double price = cursor.getDouble(6);
                    double qty = cursor.getDouble(7);
                    double exclTotal = cursor.getDouble(8);
                    double tax = cursor.getDouble(9);
                    double inclTotal = cursor.getDouble(10);
                    Invoice.Line line = new Invoice.Line(productCode, productDescription, brand, packSize, oum, price, qty, exclTotal, tax, inclTotal);
                    lines.add(line);

                } while (cursor.moveToNext());
            }

            // The lines are set on the invoice before credit requests are read, and each request
            // is attached to these same Line objects.
            invoice.setLines(lines);
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }

            if (invoice.getType().equals(Invoice.Type.INVOICE)) {

                sql = "SELECT * FROM " + "CreditRequest"
                        + " WHERE " + "invoiceNumber" + "=? COLLATE NOCASE "
                        + " AND " + "productCode" + "=? COLLATE NOCASE "
                        + " AND " + "uom" + "=? COLLATE NOCASE"
                        +" AND " + "loginId" + "=? COLLATE NOCASE";


                for (Invoice.Line line : lines) {

                    // One query per line, keyed the same way as in storeInvoiceDetails; each
                    // cursor is closed before the next line.
                    Cursor creditCursor = database.rawQuery(sql, new String[]{invoice.getInvoiceNumber(), line.getProductCode(), line.getUOM(), userInfo.getName()});
                    if (creditCursor.moveToFirst()) {

                        String productDescription = creditCursor.getString(2);
                        double invoicedQty = creditCursor.getDouble(4);
                        double qty = creditCursor.getDouble(5);
                        double creditQty = creditCursor.getDouble(6);
                        String creditNumber = creditCursor.getString(7);
                        // Same column layout as storeInvoiceDetails reads; here too a created date
                        // that fails to parse keeps the current time, while email and credit dates
                        // become null.
                        String creditRequestDate = String.valueOf(creditCursor.getInt(8));
                        String emailDateString = String.valueOf(creditCursor.getInt(9));
                        String creditDate = String.valueOf(creditCursor.getInt(10));
                        Invoice.CreditRequest.Reason reason = Invoice.CreditRequest.Reason.setReason(creditCursor.getInt(11));
                        String note = creditCursor.getString(12);
                        byte [] photosBytes = creditCursor.getBlob(13);
                        // Trimming first and splitting only non-empty text makes an empty blob
                        // give an empty photo list rather than one empty path, while two paths
                        // joined by a newline give two entries.
                        String photoStr = new String(photosBytes, Charset.forName("UTF-8")).trim();
                        ArrayList<String> photos = new ArrayList<>();
                        if (photoStr.length()>0) {
                            String [] res = photoStr.split("\n");
                            photos = new ArrayList<>(Arrays.asList(res));
                        }
                        Log.e("MyOrder", "Photos "+photoStr);

                        String reference = creditCursor.getString(14);
                        Invoice.CreditRequest.Status status = Invoice.CreditRequest.Status.setStatus(creditCursor.getInt(15));

                        Calendar createdCalendar = Calendar.getInstance();
                        try {
                            createdCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(creditRequestDate));
                        } catch (Exception exp) {
                            Log.e("MyOrder", "Date parse exception", exp);
                        }
                        Calendar emailCalendar = Calendar.getInstance();
                        if (emailDateString != null && emailDateString.length() > 0) {
                            try {
                                emailCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(emailDateString));
                            } catch (Exception exp) {
                                Log.e("MyOrder", "Date parse exception", exp);
                                emailCalendar = null;
                            }
                        } else {
                            emailCalendar = null;
                        }

                        Calendar creditCalendar = Calendar.getInstance();
                        if (creditDate != null && creditDate.length() > 0) {
                            try {
                                creditCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(creditDate));
                            } catch (Exception exp) {
                                Log.e("MyOrder", "Date parse exception", exp);
                                creditCalendar = null;
                                Log.e("MyOrder", "Credit date null");
                            }
                        } else {
                            creditCalendar = null;
                        }


                        // The line's invoice number, product code and unit identify the request;
                        // the stored requested quantity and account are passed with the current
                        // line.
                        Invoice.CreditRequest creditRequest = new Invoice.CreditRequest(invoice.getInvoiceNumber(), line.getProductCode(), productDescription, line.getUOM(), qty, createdCalendar, reference);
                        creditRequest.setCreditQuantity(creditQty);
                        creditRequest.setEmailDate(emailCalendar);
                        creditRequest.setCreditDate(creditCalendar);
                        creditRequest.setCreditNumber(creditNumber);
                        creditRequest.setStatus(status);
                        creditRequest.setNote(note);

                        creditRequest.setReason(reason);

                        Log.e("MyOrder", "Database Photo count "+photos.size());
                        creditRequest.setPhotos(photos);

                        creditRequest.setInvoicedQuantity(invoicedQty);

                        line.setCreditRequest(creditRequest);
                        Log.e("MyOrder", "Database Photo Added to Line count "+line.getCreditRequest().getPhotos().size());
                    } else {
                        // A line with no stored request has its request cleared.
                        line.setCreditRequest(null);
                    }
                    if (creditCursor != null && !creditCursor.isClosed()) { creditCursor.close(); }

                }


            }

            sql = "SELECT * "
                    + " FROM " + "Invoices"
                    + " WHERE " + "invoiceNumber" + "=? COLLATE NOCASE "
                    + " AND " + "loginId" + "=? COLLATE NOCASE";
            Cursor cursor1 = database.rawQuery(sql, new String[]{invoice.getInvoiceNumber(), userInfo.getName()});
            if (cursor1.moveToFirst()) {
                // Invoices columns follow the storeInvoiceList insert: 11 special instructions, 17
                // order date, 19 delivery date. A date that fails to parse throws and fails the
                // whole read.
                String instructions = cursor1.getString(11);
                long orderDateL = cursor1.getLong(17);
                long deliverDateL = cursor1.getLong(19);

                Calendar orderDate = Calendar.getInstance();
                orderDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDateL)));
                Calendar deliverDate = Calendar.getInstance();
                deliverDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(deliverDateL)));

                invoice.setOrderDate(orderDate);
                invoice.setDeliverDate(deliverDate);
                invoice.setInstructions(instructions);
            }


            if (cursor1 != null && !cursor1.isClosed()) { cursor1.close(); }

        } catch (Exception exp) { //SQLException and ParseException
            Log.e("MyOrder", "Database exception when read invoice details: "+exp.getMessage(), exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Returns the invoice lines whose product code has no Products row for the login, in line
     * order, using one query per line. An invoice with no lines returns an empty list.
     */
    public ArrayList<Invoice.Line> getUnkownInvoiceLines(Invoice invoice, UserInfo userInfo) throws DatabaseException {

        ArrayList<Invoice.Line> unkownLines = new ArrayList<>();
        String sql = "SELECT * FROM " + "Products" + " WHERE " + "productCode" + "=? COLLATE NOCASE "
                + " AND " + "loginId" + "=? COLLATE NOCASE";
        try {

            Cursor cursor = null;
            ArrayList<Invoice.Line> lines = invoice.getLines();
            for (Invoice.Line line : lines) {
                cursor = database.rawQuery(sql, new String[]{line.getProductCode(), userInfo.getName()});
                if (!cursor.moveToFirst()) {
                    Log.e("MyOrder", "Unkown product in invoice "+line.getProductCode()+" "+line.getDescription());

                    unkownLines.add(line);
                }
                // Each cursor is closed inside the loop, so only the last one could still be open
                // after it.
                if (!cursor.isClosed()) { cursor.close(); }
            }

            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        } catch (Exception exp) { //SQLException
            Log.e("MyOrder", "Database exception when read unknown invoice products "+exp.getMessage(), exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

        return unkownLines;
    }

    /**
     * Inserts or overwrites one credit request. Each missing date is stored as the text 0 in place
     * of its DATE_INT_FORMAT digits, and photo paths are joined into one newline-separated UTF-8
     * blob: a.jpg and b.jpg become a.jpg, a newline and b.jpg, with the trailing newline removed.
     * Readers split on the newline, so a path must not contain one.
     */
    public void storeCreditRequest(Invoice.CreditRequest creditRequest, UserInfo userInfo) throws DatabaseException {
        String sql = "REPLACE INTO " + "CreditRequest" + " ( " + "invoiceNumber" + ", " + "productCode" + " , " + "productDescription" + ", " + "uom" + ", " + "invoicedQty" + ", " + "qty" + " , " + "creditQuantity" + ", " + "creditNumber" + " , " + "createdDate" + " , " + "emailDate" + " , " + "creditDate" + ", " + "reason" + "," + "note" + "," + "photo" + "," + "localAccount" + " , " + "status" + " , " + "loginId" + "  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            SQLiteStatement creditRequestStmt = database.compileStatement(sql);
            creditRequestStmt.bindString(1, creditRequest.getInvoiceNumber());
            creditRequestStmt.bindString(2, creditRequest.getProductCode());
            creditRequestStmt.bindString(3, creditRequest.getDescription());
            creditRequestStmt.bindString(4, creditRequest.getUom());
            creditRequestStmt.bindDouble(5, creditRequest.getInvoicedQuantity());
            creditRequestStmt.bindDouble(6, creditRequest.getRequestQuantity());
            creditRequestStmt.bindDouble(7, creditRequest.getCreditQuantity());

            creditRequestStmt.bindString(8, creditRequest.getCreditNumber());

            String dateStr = "0";
            Calendar cal = creditRequest.getCreatedDate();
            if (cal != null) {
                dateStr = DatabaseConstants.DATE_INT_FORMAT.format(cal.getTime());
            }

            creditRequestStmt.bindString(9, dateStr);
            dateStr = "0";
            cal = creditRequest.getEmailDate();
            if (cal != null) {
                dateStr = DatabaseConstants.DATE_INT_FORMAT.format(cal.getTime());
            }
            creditRequestStmt.bindString(10, dateStr);
            dateStr = "0";
            cal = creditRequest.getCreditDate();
            if (cal != null) {
                dateStr = DatabaseConstants.DATE_INT_FORMAT.format(cal.getTime());
            }
            creditRequestStmt.bindString(11, dateStr);

            // Reason and status are stored as their numeric codes, which the readers turn back
            // with setReason and setStatus.
            creditRequestStmt.bindLong(12, creditRequest.getReason().getCode());
            creditRequestStmt.bindString(13, creditRequest.getNote());
            ArrayList<String> photos = creditRequest.getPhotos();
            String photoStr = "";
            for (String photo : photos) {
                photoStr += photo+"\n";
            }
            // Only the final separator is removed; an empty list gives an empty blob.
            if (photoStr.endsWith("\n")) {
                photoStr = photoStr.substring(0,photoStr.lastIndexOf("\n"));
            }

            byte[] photoBytes = photoStr.getBytes(Charset.forName("UTF-8"));

            creditRequestStmt.bindBlob(14, photoBytes);

            // The request's reference fills the localAccount column, which the readers pass back
            // as the request's reference.
            creditRequestStmt.bindString(15, creditRequest.getReference());
            creditRequestStmt.bindLong(16, creditRequest.getStatus().getCode());
            creditRequestStmt.bindString(17, userInfo.getName());

            creditRequestStmt.executeInsert();

        } catch (Exception exp) { //SQLException
            Log.e("MyOrder", "Exception store credit request", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Deletes the request identified by invoice number, product code, unit and login, all compared
     * ignoring case, the same key the invoice readers use to find it.
     */
    public void removeCreditRequest(Invoice.CreditRequest creditRequest, UserInfo userInfo) throws DatabaseException {

        String sql = "DELETE FROM " + "CreditRequest"
                + " WHERE " + "invoiceNumber" + "=? COLLATE NOCASE"
                + " AND " + "productCode" + "=? COLLATE NOCASE"
                + " AND " + "uom" + "=? COLLATE NOCASE"
                +" AND "+"loginId"+"=? COLLATE NOCASE";
        try {
            SQLiteStatement sqLiteStatement = database.compileStatement(sql);
            sqLiteStatement.bindString(1, creditRequest.getInvoiceNumber());
            sqLiteStatement.bindString(2, creditRequest.getProductCode());
            sqLiteStatement.bindString(3, creditRequest.getUom());
            sqLiteStatement.bindString(4, userInfo.getName());
            sqLiteStatement.executeUpdateDelete();

        } catch (Exception exp) { //SQLException
            Log.e("MyOrder", "Exception remove credit request", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Builds a one-day history view around an invoice with a pending credit request. It takes the
     * first REQUESTED request found, looks up that invoice's date, loads every invoice and order
     * of the login dated that day, attaches full details to the requesting invoice and returns all
     * of it as a PrevPurchase showing that invoice. Returns null when no request is pending or its
     * invoice row is missing.
     */
    public OnlineShop.PrevPurchase readRecordsHasCreditRequestToSubmit(UserInfo userInfo) throws DatabaseException {
        String sql = "SELECT "+"invoiceNumber"+" FROM "+"CreditRequest"+" WHERE "+"status"+"=? AND "+"loginId"+"=? COLLATE NOCASE";


        try {
            Cursor cursor = database.rawQuery(sql, new String [] {String.valueOf(Invoice.CreditRequest.Status.REQUESTED.getCode()), userInfo.getName()});
            OnlineShop.PrevPurchase records = null;
            String invoiceNumber;
            if (cursor.moveToFirst()) {
                // Only the first matching row is used, even when several requests are pending.
                invoiceNumber = cursor.getString(0);

            } else {

                if (cursor != null && !cursor.isClosed()) cursor.close();
                return records;
            }

            if (cursor != null && !cursor.isClosed()) cursor.close();

            // Look up the date of the invoice that has a credit request to submit
            sql = "SELECT "+"invoiceDate"+" FROM "+"Invoices"+" WHERE "+"invoiceNumber"+"=? COLLATE NOCASE "+" AND "+"loginId"+"=? COLLATE NOCASE";
            cursor = database.rawQuery(sql, new String [] {invoiceNumber, userInfo.getName()});
            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) cursor.close();
                return records;
            }

            String invoiceDateStr = String.valueOf(cursor.getInt(0));
            Calendar invoicesCalendar = Calendar.getInstance();
            Calendar approxInvoicesFromCalendar, approxInvoicesToCalendar;
            invoicesCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(invoiceDateStr));
            // The lower bound is the invoice day with HOUR, MINUTE, SECOND and MILLISECOND set to
            // 0 and the upper bound one day later with the same fields zeroed; only their
            // DATE_INT_FORMAT text enters the queries, as at least the lower and below the upper.
            approxInvoicesFromCalendar = (Calendar)invoicesCalendar.clone();
            approxInvoicesToCalendar = (Calendar)invoicesCalendar.clone();
            approxInvoicesFromCalendar.set(Calendar.HOUR, 0);
            approxInvoicesFromCalendar.set(Calendar.MINUTE, 0);
            approxInvoicesFromCalendar.set(Calendar.SECOND, 0);
            approxInvoicesFromCalendar.set(Calendar.MILLISECOND, 0);
            approxInvoicesToCalendar.add(Calendar.DAY_OF_YEAR, 1);
            approxInvoicesToCalendar.set(Calendar.HOUR, 0);
            approxInvoicesToCalendar.set(Calendar.MINUTE, 0);
            approxInvoicesToCalendar.set(Calendar.SECOND, 0);
            approxInvoicesToCalendar.set(Calendar.MILLISECOND, 0);

            if (cursor != null && !cursor.isClosed()) cursor.close();


            // Read all invoices of that day
            sql = "SELECT * FROM "+"Invoices"+" WHERE "+"invoiceDate"+">="+ DatabaseConstants.DATE_INT_FORMAT.format(approxInvoicesFromCalendar.getTime()) + " AND "+"invoiceDate"+"<"+DatabaseConstants.DATE_INT_FORMAT.format(approxInvoicesToCalendar.getTime()) + " AND "+"loginId"+"=? COLLATE NOCASE";
            cursor = database.rawQuery(sql, new String [] {userInfo.getName()});

            ArrayList<Invoice> invoices = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {

                    int code = cursor.getInt(0);
                    // Invoice columns follow the storeInvoiceList insert: 0 type code, 1 branch, 2
                    // warehouse id, 3 account number, 4 to 11 the text fields, 12 to 14 totals, 17
                    // order date, 19 delivery date.
                    Invoice.Type type = Invoice.Type.setType(code);
                    int branchId = cursor.getInt(1),
                            warehouseId = cursor.getInt(2),
                            warehouseAccountNumber = cursor.getInt(3);
                    String invoiceNumber2 = cursor.getString(4),
                            originalInvoiceNumber = cursor.getString(5),
                            orderNumber = cursor.getString(6),
                            invoiceReference = cursor.getString(7),
                            ourReference = cursor.getString(8),
                            warehouseAccountCode = cursor.getString(9),
                            customerReference = cursor.getString(10),
                            instructions = cursor.getString(11);

                    double totalInclTax = cursor.getDouble(12),
                            totalExclTax = cursor.getDouble(13),
                            taxAmount = cursor.getDouble(14);

                    cursor.getInt(15);
                    cursor.getInt(16);
                    int orderDateValue = cursor.getInt(17);
                    cursor.getInt(18);
                    int deliverDateValue = cursor.getInt(19);
                    cursor.getInt(20);

                    Calendar orderDateCalendar = Calendar.getInstance();
                    try {
                        orderDateCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDateValue)));
                    } catch (Exception exp){
                        Log.e("MyOrder", "Exception", exp);
                        // A date that fails to parse falls back to a clone of the invoice day
                        // instead of aborting the view.
                        orderDateCalendar = (Calendar)invoicesCalendar.clone();
                    }

                    Calendar deliverdDateCalendar = Calendar.getInstance();
                    try {
                        deliverdDateCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(deliverDateValue)));
                    } catch (Exception exp){
                        Log.e("MyOrder", "Exception", exp);
                        deliverdDateCalendar = (Calendar)invoicesCalendar.clone();
                    }


                    // Every invoice built here shares the same invoicesCalendar object as its
                    // invoice date, and the PrevPurchase uses it for both ends of its range, so
                    // changing that Calendar through one of them changes all.
                    Invoice invoice2 = new Invoice(type, code, branchId, warehouseId, warehouseAccountNumber, invoiceNumber2, originalInvoiceNumber, orderNumber, invoiceReference, ourReference, warehouseAccountCode, customerReference, totalInclTax, totalExclTax, taxAmount, invoicesCalendar, orderDateCalendar, deliverdDateCalendar, instructions);

                    invoices.add(invoice2);

                } while(cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) { cursor.close(); }

            // Read all orders of that day
            ArrayList<Order> orders = new ArrayList<>();
            sql = "SELECT * FROM "+"Orders"+" WHERE "+"orderDate"+">="+ DatabaseConstants.DATE_INT_FORMAT.format(approxInvoicesFromCalendar.getTime()) + " AND "+"orderDate"+"<"+DatabaseConstants.DATE_INT_FORMAT.format(approxInvoicesToCalendar.getTime()) + " AND "+"loginId"+"=? COLLATE NOCASE";
            cursor = database.rawQuery(sql, new String [] {userInfo.getName()});
            if (cursor.moveToFirst()) {
                do {
                    // Order columns follow the order writers: 0 number, 1 customer reference, 2
                    // Bidfood reference, 3 and 4 dates, 5 status code, 6 to 8 warehouse fields, 9
                    // web-order flag.
                    String orderNumber = cursor.getString(0);
                    String customerReference = cursor.getString(1);
                    String bidfoodReference = cursor.getString(2);
                    int orderDateValue = cursor.getInt(3);
                    int deliverDateValue = cursor.getInt(4);
                    Order.Status status = Order.Status.setStatus(cursor.getInt(5));
                    String warehouseCode = cursor.getString(6);
                    int warehouseId = cursor.getInt(7);
                    int warehouseAccountNumber = cursor.getInt(8);
                    boolean isWebOrder = cursor.getString(9).equalsIgnoreCase("true");

                    Calendar orderDateCalendar = Calendar.getInstance();
                    try {
                        orderDateCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDateValue)));
                    } catch (Exception exp){
                        Log.e("MyOrder", "exception", exp);
                        orderDateCalendar = (Calendar)invoicesCalendar.clone();
                    }

                    Calendar deliverdDateCalendar = Calendar.getInstance();
                    try {
                        deliverdDateCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(deliverDateValue)));
                    } catch (Exception exp){
                        Log.e("MyOrder", "exception", exp);
                        deliverdDateCalendar = (Calendar)invoicesCalendar.clone();
                    }

                    Order order = new Order(orderNumber, customerReference, bidfoodReference, orderDateCalendar, deliverdDateCalendar, status, warehouseCode, warehouseId, warehouseAccountNumber, isWebOrder);
                    orders.add(order);
                } while(cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) { cursor.close(); }

            Invoice invoiceForCreditRequest = null;
            // The invoice whose credit request was found above gets full line details and
            // becomes the current invoice.
            for (Invoice invoice2 : invoices) {
                // The match ignores case; only the matching invoice gets its lines and credit
                // requests loaded, through readInvoiceDetails on the same connection.
                if (invoice2.getInvoiceNumber().equalsIgnoreCase(invoiceNumber)) {
                    readInvoiceDetails(invoice2, userInfo);
                    invoiceForCreditRequest = invoice2;
                }
            }

            records = new OnlineShop.PrevPurchase(invoicesCalendar, invoicesCalendar, invoices, orders);
            // The view opens on invoices, showing the selected invoice, which is set only when its
            // row was among those read.
            records.setCurrentContent(OnlineShop.PrevPurchase.CurrentContent.INVOICE);
            records.setCurrentDisplay(OnlineShop.PrevPurchase.CurrentDisplay.SELECTED_INVOICE);
            if (invoiceForCreditRequest != null) {
                records.setCurrentInvoice(invoiceForCreditRequest);
            }

            return records;

        } catch (Exception exp) {
            Log.e("MyOrder", "Exception reading history records with credit request", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

	/**
	 * Public holiday
	 */
	private void initPublicHolidayList(UserInfo users) throws DatabaseException {
		// Seeds one PublicHolidaysList row for each HolidayName value in one transaction. Names
		// ending in anniversary, ignoring case, are typed ANNIVERSARY and start not observed; all
		// others are typed STATUTORY and start observed.
		String sqlStatement = "REPLACE INTO PublicHolidaysList( name, type, isObserved, loginId  ) VALUES (?, ?, ?, ?)";
		try {
			database.beginTransaction();
			SQLiteStatement stmt = database.compileStatement(sqlStatement);
			for (HolidayName holidayName : HolidayName.values()) {
				String name = holidayName.getName();
				boolean observed = true;
				Type type = PublicHoliday.Type.STATUTORY;
				if (name.toLowerCase().endsWith("anniversary")) {
					type = PublicHoliday.Type.ANNIVERSARY;
					observed = false;
				}
				stmt.clearBindings();
				stmt.bindString(1, name);
				stmt.bindString(2, type.getDescription());
				// The observed flag is stored as "true"/"false" text, which the readers compare
				// ignoring case.
				stmt.bindString(3, String.valueOf(observed));
				stmt.bindString(4, users.getName());
				stmt.executeInsert();
			}
			database.setTransactionSuccessful();
			Log.e("MyOrder", "Public holiday list table initiated");
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception init public holiday--", exp);
			throw new DatabaseException(sqlStatement, exp.getMessage());
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Stores holiday dates for the login and, for each holiday flagged observed, a no-deliver row
	 * per warehouse account on its observed date. It first seeds the holiday list when the login
	 * has fewer rows than there are HolidayName values; that seeding commits in its own
	 * transaction before the main one begins. Holidays without an observed date, or whose dates
	 * fail to format, are skipped instead of failing the batch.
	 */
	public void storePublicHolidays(ArrayList<PublicHoliday> holidays,
			ArrayList<WarehouseAccount> warehouseAccounts, UserInfo users )
			throws DatabaseException {
		Log.e("MyOrder", "Count of holidays to store " + holidays.size());
		
		String sqlStatement = "SELECT COUNT(*) FROM PublicHolidaysList WHERE loginId=? COLLATE NOCASE"; 
		try {
			boolean initiated = true;
			Cursor cursor = 	database.rawQuery(sqlStatement, new String[]{users.getName()});	 			
			
			if (cursor.moveToFirst()) {
				 int numRows = cursor.getInt(0);
				 // A partly filled list counts as not initiated and is seeded again.
				 if (numRows < HolidayName.values().length){
						initiated = false;
				 }
			}else{
				initiated = false;
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (!initiated){
				initPublicHolidayList(users);
			}
			
			database.beginTransaction();

			sqlStatement = "REPLACE INTO PublicHolidayDates( name, actualDate, observedDate, secondObservedDate, loginId  ) VALUES (?, ?, ?, ?, ?)";
			// Both statements are compiled once for the whole batch; sqlStatement ends up holding
			// the noDeliver text, so that is what a failure reports.
			SQLiteStatement stmt = database.compileStatement(sqlStatement);

			sqlStatement = "REPLACE INTO noDeliver ( warehouseAccountCode, warehouseID, name, date, loginId  ) VALUES (?, ?, ?, ?, ?)";
			SQLiteStatement noDstmt = database.compileStatement(sqlStatement);
			
			for (PublicHoliday publicHoliday : holidays) {
				stmt.clearBindings();
				String name = publicHoliday.getName().getName();
				stmt.bindString(1, name);
				Calendar actual = publicHoliday.getActualDate();
				Calendar observed = publicHoliday.getObservedDate();
				Calendar second = publicHoliday.getSecondObservedDate();
				// A holiday with no observed date is skipped, because both the date row and the
				// no-deliver rows need that date.
				if (observed == null){
					Log.e("MyOrder", "Observed date null");
					continue;	
				}
								
				//Fall back to the observed date when there is no actual date
				if (actual == null){
					actual = (Calendar) observed.clone();
				}
				
				long observedL;
				try{
					long actualL = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(actual.getTime()));
					stmt.bindLong(2, actualL );
					
					observedL = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(observed.getTime()));
					stmt.bindLong(3, observedL);
					long secondL = 0;
					
					if (second != null){
						try{
							secondL = 
								Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(second.getTime()));
							stmt.bindLong(4, secondL);
						}catch(Exception exp){
							Log.e("MyOrder", "Exception when store public holidays", exp);
							continue;
						}
					}else{
						// A missing second observed date is stored as 0, which the readers turn
						// back into null.
						stmt.bindLong(4, 0L );						
					}
				}catch(Exception exp){
					Log.e("MyOrder", "Exception when store public holidays", exp);
					continue;
				}
				stmt.bindString(5, users.getName());
				// The date row is written only after every date bound without error, since each
				// failure path continues to the next holiday first.
				stmt.executeInsert();
				
				// Only the observed date gets no-deliver rows; a second observed date does not.
				// The flag comes from the PublicHoliday passed in, not from PublicHolidaysList.
				if (publicHoliday.isObserved()){
					for (WarehouseAccount warehouseAccount : warehouseAccounts) {		
						noDstmt.clearBindings();
						noDstmt.bindString(1, warehouseAccount.getAccountCode());
						noDstmt.bindLong(2, warehouseAccount.getWarehouseId());
						noDstmt.bindString(3, name);
						// observedL always holds a value here, because every path that fails to
						// set it continues to the next holiday.
						noDstmt.bindLong(4, observedL );
						noDstmt.bindString(5, users.getName());
						noDstmt.executeInsert();
					}						
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception when store public holidays", exp);
			throw new DatabaseException(sqlStatement, exp.getMessage());
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns the login's holidays whose observed date falls from today through one year later
	 * less a day, both ends inclusive, joining the list and date tables by name. A null observed
	 * flag reads as false; rows with an actual or observed date of 0, or one that fails to parse,
	 * are skipped; a second date of 0 or one that fails to parse becomes null.
	 */
	public ArrayList<PublicHoliday> readOneYearPublicHolidays(UserInfo users) throws DatabaseException {
		Calendar today = Calendar.getInstance();
		Calendar oneYearAfter = (Calendar) today.clone();
		oneYearAfter.add(Calendar.YEAR, 1);
		// Adding a year and then taking away a day makes the inclusive window cover exactly one
		// year of days.
		oneYearAfter.add(Calendar.DAY_OF_YEAR, -1);
		// Both date bounds are appended as DATE_INT_FORMAT text; the login is bound twice, once
		// for each joined table.
		String sqlStatement = "SELECT PublicHolidaysList.name,PublicHolidaysList.isObserved,PublicHolidayDates.actualDate,PublicHolidayDates.observedDate,PublicHolidayDates.secondObservedDate FROM PublicHolidaysList,PublicHolidayDates WHERE "
				+ "PublicHolidaysList.name=PublicHolidayDates.name AND PublicHolidayDates.observedDate BETWEEN "
				+ DatabaseConstants.DATE_INT_FORMAT.format(today.getTime())
				+ " AND "
				+ DatabaseConstants.DATE_INT_FORMAT.format(oneYearAfter
						.getTime()) +
						"" +
						" AND PublicHolidaysList.loginId= ? COLLATE NOCASE AND PublicHolidayDates.loginId= ? COLLATE NOCASE";
		ArrayList<PublicHoliday> publicHolidays = new ArrayList<PublicHoliday>();

		try {
			Cursor cursor =  database.rawQuery(sqlStatement,
					new String[]{String.valueOf(users.getName()), String.valueOf(users.getName())});
		 			
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(0);
					boolean observed = false;
					
					if (cursor.getString(1) == null){
						Log.e("MyOrder", "Holiday " + name + " isObserved null");						
					}else{
						observed = cursor.getString(1).equalsIgnoreCase("true");						
					}
					long actual = cursor.getLong(2);
					long observedD = cursor.getLong(3);
					long second = cursor.getLong(4);
					HolidayName holidayName = HolidayName.setName(name);
					Calendar actualC = Calendar.getInstance();
					// An actual date of 0 marks an unusable row, so the holiday is skipped rather
					// than built with a bad date.
					if (actual == 0){
						Log.e("MyOrder", "Read actual date 0 " + name);						
						continue;
					}
					
					try {
						actualC.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(actual)));
					} catch (Exception exp) {
						Log.e("MyOrder", "Read actual date exception ", exp);
						continue;
					}

					Calendar observedC = Calendar.getInstance();

					if (observedD == 0){
						Log.e("MyOrder", "Read observed date 0 " + name);						
						continue;
					}
					
					try {
						observedC.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(observedD)));
					} catch (Exception exp) {
						Log.e("MyOrder", "Read observed date exception ", exp);
						continue;
					}

					Calendar secondC = Calendar.getInstance();
					if (second != 0){
						try {
							secondC.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(second)));
						} catch (Exception exp) {
							secondC = null;
						}
					}else{
						secondC = null;
					}
					// The observed flag from the list table is set after building, so the holiday
					// keeps the login's current choice.
					PublicHoliday publicHoliday = new PublicHoliday(
							holidayName, actualC, observedC, secondC);
					publicHoliday.setObserved(observed);
					publicHolidays.add(publicHoliday);
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			Log.e("MyOrder", "Public holiday count " + publicHolidays.size());
			return publicHolidays;
		} catch (Exception e) {
			Log.e("MyOrder",
					"Database exception when read public holidays from database: "
							+ e.getMessage(), e);
			throw new DatabaseException(sqlStatement, e.getMessage());
		}
	}

	/**
	 * Returns the anniversary holiday currently marked observed for the login, or null when none
	 * is; when several are marked only the first row counts.
	 */
	public HolidayName getObservedAnniversaryHolidayName(UserInfo users) throws DatabaseException{
		
		// isObserved must equal lowercase true exactly, as String.valueOf writes it, while the
		// type text from the enum is compared ignoring case.
		String sqlStatement = "SELECT name FROM PublicHolidaysList WHERE isObserved='true' AND type='"
				+ PublicHoliday.Type.ANNIVERSARY.getDescription() + "' COLLATE NOCASE  AND loginId=? COLLATE NOCASE"; 

		try {			
			Cursor cursor =  database.rawQuery(sqlStatement, new String[]{String.valueOf(users.getName())});
			HolidayName holidayName = null;
			if (cursor.moveToFirst()) {
				holidayName = HolidayName.setName(cursor.getString(0));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return holidayName;
		} catch (Exception e) {
			Log.e("MyOrder",	"Database exception when find observed anniversary holiday: "
									+ e.getMessage(), e);
			throw new DatabaseException(sqlStatement, e.getMessage());
		}
	}
	
	/**
	 * Works like readOneYearPublicHolidays over today plus 13 days, a 14-day inclusive window.
	 * Unlike that method, a null observed flag throws and fails the whole read.
	 */
	public ArrayList<PublicHoliday> readTwoWeekPublicHolidays(UserInfo users) throws DatabaseException {
		Calendar today = Calendar.getInstance();
		Calendar twoWeekAfter = (Calendar) today.clone();
		twoWeekAfter.add(Calendar.DAY_OF_YEAR, 13);

		String sqlStatement = "SELECT PublicHolidaysList.name,PublicHolidaysList.isObserved,PublicHolidayDates.actualDate,PublicHolidayDates.observedDate,PublicHolidayDates.secondObservedDate FROM PublicHolidaysList,PublicHolidayDates WHERE "
				+ "PublicHolidaysList.name=PublicHolidayDates.name AND PublicHolidayDates.observedDate BETWEEN "
				+ DatabaseConstants.DATE_INT_FORMAT.format(today.getTime())
				+ " AND "
				+ DatabaseConstants.DATE_INT_FORMAT.format(twoWeekAfter
						.getTime())+ "" +
								" AND PublicHolidaysList.loginId= ? COLLATE NOCASE AND PublicHolidayDates.loginId= ? COLLATE NOCASE";
		ArrayList<PublicHoliday> publicHolidays = new ArrayList<PublicHoliday>();

		try {
			Cursor cursor =  database.rawQuery(sqlStatement,
					new String[]{String.valueOf(users.getName()), String.valueOf(users.getName())});
			
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(0);
					boolean observed = cursor.getString(1).equalsIgnoreCase("true");
					long actual = cursor.getLong(2);
					long observedD = cursor.getLong(3);
					long second = cursor.getLong(4);
					HolidayName holidayName = HolidayName.setName(name);
					Calendar actualC = Calendar.getInstance();
					if (actual == 0){
						Log.e("MyOrder", "Read actual date 0 " + name);						
						continue;						
					}
					
					try {
						actualC.setTime(DatabaseConstants.DATE_INT_FORMAT
								.parse(String.valueOf(actual)));
					} catch (Exception exp) {
						Log.e("MyOrder", "Read actual date exception ", exp);
						continue;
					}

					Calendar observedC = Calendar.getInstance();

					if (observedD == 0){
						Log.e("MyOrder", "Read observed date 0 " + name);						
						continue;
					}
					
					try {
						observedC.setTime(DatabaseConstants.DATE_INT_FORMAT
								.parse(String.valueOf(observedD)));
					} catch (Exception exp) {
						Log.e("MyOrder", "Read observed date exception ", exp);
						continue;
					}
					
					Calendar secondC = Calendar.getInstance();
					if (second != 0){
						try {
							secondC.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(second)));
						} catch (Exception exp) {
							secondC = null;
						}
					}else{
						secondC = null;
					}
					PublicHoliday publicHoliday = new PublicHoliday(
							holidayName, actualC, observedC, secondC);
					publicHoliday.setObserved(observed);
					publicHolidays.add(publicHoliday);
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			Log.e("MyOrder", "Public holiday count " + publicHolidays.size());
			return publicHolidays;
		} catch (Exception e) {
			Log.e("MyOrder",
					"Database exception when read public holidays from database: "
							+ e.getMessage(), e);
			throw new DatabaseException(sqlStatement, e.getMessage());
		}
	}

	/**
	 * Lists the no-deliver dates of one account in the 14-day window from today through 13 days
	 * on, inclusive. The account code is matched exactly while the login ignores case. Columns 2
	 * and 3 hold the holiday name and date, and a date that fails to parse drops only that row.
	 */
	public ArrayList<WarehouseAccount.HolidayNoDeliverDate> readTwoWeekHolidayNoDeliverDates(
			WarehouseAccount warehouseAccount, UserInfo users) throws DatabaseException {
		ArrayList<WarehouseAccount.HolidayNoDeliverDate> noDeliverDates = new ArrayList<WarehouseAccount.HolidayNoDeliverDate>();

		Calendar today = Calendar.getInstance();
		Calendar twoWeekAfter = (Calendar) today.clone();
		twoWeekAfter.add(Calendar.DAY_OF_YEAR, 13);
		String sqlStatement = "SELECT * FROM noDeliver WHERE warehouseAccountCode=?"
				+ " AND date BETWEEN "
				+ DatabaseConstants.DATE_INT_FORMAT.format(today.getTime())
				+ " AND "
				+ DatabaseConstants.DATE_INT_FORMAT.format(twoWeekAfter.getTime()) +
				" AND loginId= ? COLLATE NOCASE";

		try {
			Cursor cursor =  database.rawQuery(sqlStatement,
					new String[]{String.valueOf(warehouseAccount.getAccountCode()), String.valueOf(users.getName())});
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(2);
					int date = cursor.getInt(3);
					Calendar dateC = Calendar.getInstance();
					try {
						dateC.setTime(DatabaseConstants.DATE_INT_FORMAT
								.parse(String.valueOf(date)));
					} catch (Exception e) {
						Log.e("MyOrder", "Exception parse date ", e);
						continue;
					}
					WarehouseAccount.HolidayNoDeliverDate noDeliverDate = new WarehouseAccount.HolidayNoDeliverDate(
							HolidayName.setName(name), dateC);
					noDeliverDates.add(noDeliverDate);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return noDeliverDates;
		} catch (Exception e) {
			Log.e("MyOrder",
					"Database exception when read public holidays no delivery dates: "
							+ e.getMessage(), e);
			throw new DatabaseException(sqlStatement, e.getMessage());
		}
	}

	/**
	 * Lists the extra delivery dates of one account in the same 14-day inclusive window, with the
	 * same matching rules and column layout as the no-deliver list.
	 */
	public ArrayList<WarehouseAccount.HolidayExtraDeliverDate> readTwoWeekHolidayExtraDeliverDates(
			WarehouseAccount warehouseAccount, UserInfo users) throws DatabaseException {
		ArrayList<WarehouseAccount.HolidayExtraDeliverDate> extraDeliverDates = new ArrayList<WarehouseAccount.HolidayExtraDeliverDate>();

		Calendar today = Calendar.getInstance();
		Calendar twoWeekAfter = (Calendar) today.clone();
		twoWeekAfter.add(Calendar.DAY_OF_YEAR, 13);
		String sqlStatement = "SELECT * FROM extraDeliver WHERE warehouseAccountCode=?"
				+ " AND date BETWEEN "
				+ DatabaseConstants.DATE_INT_FORMAT.format(today.getTime())
				+ " AND "
				+ DatabaseConstants.DATE_INT_FORMAT
						.format(twoWeekAfter.getTime()) +
						" AND loginId= ? COLLATE NOCASE";

		try {
			Cursor cursor =  database.rawQuery(sqlStatement,
					new String[]{String.valueOf(warehouseAccount.getAccountCode()), String.valueOf(users.getName())});
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(2);
					int date = cursor.getInt(3);
					Calendar dateC = Calendar.getInstance();
					try {
						dateC.setTime(DatabaseConstants.DATE_INT_FORMAT
								.parse(String.valueOf(date)));
					} catch (Exception e) {
						Log.e("MyOrder", "Exception parse date ", e);
						continue;
					}
					WarehouseAccount.HolidayExtraDeliverDate extraDeliverDate = new WarehouseAccount.HolidayExtraDeliverDate(
							HolidayName.setName(name), dateC);
					extraDeliverDates.add(extraDeliverDate);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return extraDeliverDates;
		} catch (Exception e) {
			Log.e("MyOrder",
					"Database exception when read public holidays extra delivery dates: "
							+ e.getMessage(), e);
			throw new DatabaseException(sqlStatement, e.getMessage());
		}
	}

    /**
     * Makes the given anniversary holiday the one observed for the login. It unmarks the first
     * anniversary now observed and removes that holiday's no-deliver, extra-deliver and setup
     * rows, marks the new one, then adds a no-deliver row for every stored observed date of the
     * new holiday and every account: two dates and three accounts give six rows. A null holiday,
     * or a name not ending in anniversary, does nothing.
     */
    public void setAnniversaryHolidayObserved(PublicHoliday.HolidayName anniversaryHoliday, ArrayList<WarehouseAccount> warehouseAccounts, UserInfo loginInUser) throws DatabaseException {
        if (anniversaryHoliday != null && anniversaryHoliday.getName().toLowerCase().endsWith("anniversary")) {
            String stmt = "SELECT name FROM PublicHolidaysList WHERE isObserved='true' AND type='" + PublicHoliday.Type.ANNIVERSARY.getDescription() + "' COLLATE NOCASE AND " +
                    "loginId=? COLLATE NOCASE";
            try {
                Cursor c = database.rawQuery(stmt, new String[]{String.valueOf(loginInUser.getName())});
                String currentAnniversaryDefinedHoliday = null;
                // Only the first row matters, so the loop breaks at once.
                if (c.moveToFirst()) {
                    do {
                        currentAnniversaryDefinedHoliday = c.getString(0);
                        break;
                    } while (c.moveToNext());
                }

                if (c != null && !c.isClosed()) {
                    c.close();
                }

                // The lookup above runs before the transaction; every change from here on commits
                // or rolls back together.
                database.beginTransaction();
                // Unmark the previously observed anniversary day and remove its delivery settings
                if (currentAnniversaryDefinedHoliday != null) {
                    stmt = "UPDATE PublicHolidaysList SET isObserved=? WHERE name=? AND loginId=? COLLATE NOCASE";
                    SQLiteStatement _stmt = database.compileStatement(stmt);
                    _stmt.clearBindings();
                    _stmt.bindString(1, "false");
                    _stmt.bindString(2, currentAnniversaryDefinedHoliday);
                    _stmt.bindString(3, loginInUser.getName());
                    _stmt.executeUpdateDelete();

                    stmt = "DELETE FROM noDeliver WHERE name=? AND loginId=? COLLATE NOCASE";
                    _stmt = database.compileStatement(stmt);
                    _stmt.clearBindings();
                    _stmt.bindString(1, currentAnniversaryDefinedHoliday);
                    _stmt.bindString(2, loginInUser.getName());
                    _stmt.executeUpdateDelete();

                    stmt = "DELETE FROM extraDeliver WHERE name=? AND loginId=? COLLATE NOCASE";
                    _stmt = database.compileStatement(stmt);
                    _stmt.clearBindings();
                    _stmt.bindString(1, currentAnniversaryDefinedHoliday);
                    _stmt.bindString(2, loginInUser.getName());
                    _stmt.executeUpdateDelete();

                    stmt = "DELETE FROM holidayDeliverSetup WHERE name=? AND loginId=? COLLATE NOCASE";
                    _stmt = database.compileStatement(stmt);
                    _stmt.clearBindings();
                    _stmt.bindString(1, currentAnniversaryDefinedHoliday);
                    _stmt.bindString(2, loginInUser.getName());
                    _stmt.executeUpdateDelete();
                }

                // If the new holiday is the one just unmarked, its extra-deliver and setup rows
                // stay deleted and only its no-deliver rows come back below.
                stmt = "UPDATE PublicHolidaysList SET isObserved=? WHERE name=? AND loginId=? COLLATE NOCASE";
                SQLiteStatement _stmt = database.compileStatement(stmt);
                _stmt.clearBindings();
                _stmt.bindString(1, "true");
                _stmt.bindString(2, anniversaryHoliday.getName());
                _stmt.bindString(3, loginInUser.getName());
                _stmt.executeUpdateDelete();

                stmt = "SELECT observedDate FROM PublicHolidayDates WHERE name=? AND loginId=? COLLATE NOCASE";
                int observedDate = 0;
                ArrayList<Integer> holidayObserverdDate = new ArrayList<Integer>();
                // Every observed date stored for the holiday is collected, one per
                // PublicHolidayDates row, and the cursor is closed before the inserts run.
                c = database.rawQuery(stmt, new String[]{anniversaryHoliday.getName(), loginInUser.getName()});

                if (c.moveToFirst()) {
                    do {
                        observedDate = c.getInt(0);
                        holidayObserverdDate.add(new Integer(observedDate));
                    } while (c.moveToNext());
                }

                if (c != null && !c.isClosed()) {
                    c.close();
                }

                // Mark every observed date of the new anniversary day as no-deliver for each warehouse
                stmt = "REPLACE INTO noDeliver ( warehouseAccountCode, warehouseID, name, date, loginId  ) VALUES (?, ?, ?, ?, ?)";
                _stmt = database.compileStatement(stmt);
                for (Integer holidayDate : holidayObserverdDate) {
                    observedDate = holidayDate.intValue();
                    for (WarehouseAccount account : warehouseAccounts) {
                        _stmt.clearBindings();
                        _stmt.bindString(1, account.getAccountCode());
                        _stmt.bindLong(2, account.getWarehouseId());
                        _stmt.bindString(3, anniversaryHoliday.getName());
                        _stmt.bindLong(4, observedDate);
                        _stmt.bindString(5, loginInUser.getName());
                        _stmt.executeInsert();
                    }
                }

                // Unmarking, cleanup, marking and the new no-deliver rows commit together.
                database.setTransactionSuccessful();
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception when set anniversary holiday observed", exp);
                throw new DatabaseException(stmt, exp.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Fills the account's office contact from warehouseoffice and then its contact persons from
     * warehouseContact, both matched by warehouse id and login. With no office row it returns at
     * once, leaving any existing contact and its persons untouched.
     */
    public void readWarehouseContact(WarehouseAccount warehouseAccount, UserInfo loginInUser) throws DatabaseException {
        String stmt = "SELECT * FROM warehouseoffice WHERE warehouseID=" + warehouseAccount.getWarehouseId() + " AND loginId=? COLLATE NOCASE";
        try {
            Cursor c = database.rawQuery(stmt, new String[]{String.valueOf(loginInUser.getName())});
            if (c.moveToFirst()) {
                // Office columns: 2 address, 3 city, 4 post code, 5 phone, 6 suburb, in the order
                // storeWarehouseOffice writes them.
                String address = c.getString(2);
                String city = c.getString(3);
                String postCode = c.getString(4);
                String phoneNumber = c.getString(5);
                String suburb = c.getString(6);
                WarehouseAccount.Contact warehouseContact = new WarehouseAccount.Contact();
                warehouseContact.setAddress(address);
                warehouseContact.setCity(city);
                warehouseContact.setSuburb(suburb);
                warehouseContact.setPhone(phoneNumber);
                warehouseContact.setPostCode(postCode);
                warehouseAccount.setContact(warehouseContact);


            } else {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                return;
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
            stmt = "SELECT * FROM warehouseContact WHERE warehouseID=" + warehouseAccount.getWarehouseId() + " AND loginId=? COLLATE NOCASE";
            WarehouseAccount.Contact warehouseContact = warehouseAccount.getContact();

            // The new contact's persons list is cleared and refilled from the table.
            warehouseContact.getContactPersons().clear();

            c = database.rawQuery(stmt, new String[]{String.valueOf(loginInUser.getName())});
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(2);
                    String role = c.getString(3);
                    String persnoEmail = c.getString(4);
                    String contactPhoneNumber = c.getString(5);
                    String contactMobileNumber = c.getString(6);
                    // Table columns are name, role, email, phone and mobile, but the constructor
                    // takes name, phone, email, mobile and role, hence the reordering.
                    WarehouseAccount.Contact.ContactPerson person = new WarehouseAccount.Contact.ContactPerson(name, contactPhoneNumber, persnoEmail, contactMobileNumber, role);
                    warehouseContact.getContactPersons().add(person);
                } while (c.moveToNext());
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when read warehouse contact", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        }
    }

    /**
     * Writes the office details of the account's current Contact as one warehouseoffice row. The
     * contact must be set and its fields non-null, because bindString rejects null.
     */
    public void storeWarehouseOffice(WarehouseAccount warehouseAccount, UserInfo loginInUser) throws DatabaseException {
        String stmt = "REPLACE INTO warehouseoffice" + "(warehouseID, warehouseAccountCode,address, city , postCode , phone , suburb , loginId ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            database.beginTransaction();
            SQLiteStatement sqlstmt = database.compileStatement(stmt);

            sqlstmt.bindLong(1, warehouseAccount.getWarehouseId());
            sqlstmt.bindString(2, warehouseAccount.getAccountCode());
            sqlstmt.bindString(3, warehouseAccount.getContact().getAddress());
            sqlstmt.bindString(4, warehouseAccount.getContact().getCity());
            sqlstmt.bindString(5, warehouseAccount.getContact().getPostCode());
            sqlstmt.bindString(6, warehouseAccount.getContact().getPhone());
            sqlstmt.bindString(7, warehouseAccount.getContact().getSuburb());
            sqlstmt.bindString(8, loginInUser.getName());
            sqlstmt.executeInsert();
            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when store warehouse office", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes a contact person matched by account code and email, both ignoring case, so the email
     * serves as the person's key within an account.
     */
    public void deleteContactPerson(WarehouseAccount warehouseAccount, WarehouseAccount.Contact.ContactPerson contactPerson, UserInfo loginInUser) throws DatabaseException {
        String stmt = "DELETE FROM warehouseContact WHERE warehouseAccountCode=? COLLATE NOCASE  AND contactPersonEmail=? COLLATE NOCASE  AND loginId=? COLLATE NOCASE ";
        try {
            SQLiteStatement _stmt = database.compileStatement(stmt);
            _stmt.bindString(1, warehouseAccount.getAccountCode());
            _stmt.bindString(2, contactPerson.getEmail());
            _stmt.bindString(3, loginInUser.getName());
            _stmt.executeUpdateDelete();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when delete warehouse contact person", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        }

    }

    /**
     * Inserts or overwrites a person under the account's warehouse id and code;
     * readWarehouseContact later finds persons by warehouse id. Every field is bound with
     * bindString, so each must be non-null.
     */
    public void addContactPerson(WarehouseAccount warehouseAccount, WarehouseAccount.Contact.ContactPerson contactPerson, UserInfo loginInUser) throws DatabaseException {
        String stmt = "REPLACE INTO warehouseContact" + "(warehouseID, warehouseAccountCode,contactPerson, role"
                + ",contactPersonEmail, contactPersonPhone, contactPersonMobile, " +
                "loginId ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            SQLiteStatement sqlstmt = database.compileStatement(stmt);

            sqlstmt.bindLong(1, warehouseAccount.getWarehouseId());
            sqlstmt.bindString(2, warehouseAccount.getAccountCode());
            sqlstmt.bindString(3, contactPerson.getName());
            sqlstmt.bindString(4, contactPerson.getRole());
            sqlstmt.bindString(5, contactPerson.getEmail());
            sqlstmt.bindString(6, contactPerson.getPhone());
            sqlstmt.bindString(7, contactPerson.getMobile());
            sqlstmt.bindString(8, loginInUser.getName());
            sqlstmt.executeUpdateDelete();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when store warehouse contact", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        }
    }

    /**
     * Rewrites the person found by the old email of searchedContactPerson. The email can change
     * too, so later deletes and updates must use the new one to find the row.
     */
    public void updateContactPerson(WarehouseAccount warehouseAccount, WarehouseAccount.Contact.ContactPerson searchedContactPerson, String contactPerson,
                                    String role, String contactPersonEmail, String contactPersonPhone, String contactMobile, UserInfo loginInUser) throws DatabaseException {
        String stmt = "UPDATE warehouseContact SET contactPerson=?, role=?, " +
                "contactPersonPhone=?, contactPersonMobile=?, " +
                "contactPersonEmail=? " + "WHERE warehouseAccountCode=? COLLATE NOCASE  AND " +
                "contactPersonEmail=? COLLATE NOCASE  AND loginId=? COLLATE NOCASE ";
        try {
            SQLiteStatement _stmt = database.compileStatement(stmt);
            _stmt.bindString(1, contactPerson);
            _stmt.bindString(2, role);
            _stmt.bindString(3, contactPersonPhone);
            _stmt.bindString(4, contactMobile);
            _stmt.bindString(5, contactPersonEmail);
            _stmt.bindString(6, warehouseAccount.getAccountCode());
            _stmt.bindString(7, searchedContactPerson.getEmail());
            _stmt.bindString(8, loginInUser.getName());
            _stmt.executeUpdateDelete();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when update warehouse contact person", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        }

    }

    /**
     * True when at least one no-deliver row exists for the account on that exact date; the loop
     * breaks on the first row, so its contents are never read. The date is appended as
     * DATE_INT_FORMAT digits.
     */
    public boolean isHolidayNoDeliverDate(Calendar date, WarehouseAccount warehouseAccount, UserInfo loginInUser) throws DatabaseException {
        boolean isNoDeliverDate = false;
        String stmt = "SELECT * FROM noDeliver WHERE warehouseAccountCode=? AND date=" +
                DatabaseConstants.DATE_INT_FORMAT.format(date.getTime()) + " AND loginId=? COLLATE NOCASE";
        try {
            Cursor c = database.rawQuery(stmt, new String[]{String.valueOf(warehouseAccount.getAccountCode()), String.valueOf(loginInUser.getName())});

            if (c.moveToFirst()) {
                do {
                    isNoDeliverDate = true;
                    break;
                } while (c.moveToNext());
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when read holiday no deliver date", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        }
        return isNoDeliverDate;

    }

    /**
     * True when at least one extra-deliver row exists for the account on that exact date, checked
     * the same way as the no-deliver test.
     */
    public boolean isHolidayExtraDeliverDate(Calendar date, WarehouseAccount warehouseAccount, UserInfo loginInUser) throws DatabaseException {
        boolean isExtraDeliverDate = false;
        String stmt = "SELECT * FROM extraDeliver WHERE warehouseAccountCode=?" +
                " AND date=" + DatabaseConstants.DATE_INT_FORMAT.format(date.getTime()) + " AND loginId=? COLLATE NOCASE";
        try {
            Cursor c = database.rawQuery(stmt, new String[]{String.valueOf(warehouseAccount.getAccountCode()), String.valueOf(loginInUser.getName())});

            if (c.moveToFirst()) {
                do {
                    isExtraDeliverDate = true;
                    break;
                } while (c.moveToNext());
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when read holiday no deliver date", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        }
        return isExtraDeliverDate;
    }

    /**
     * Adds an extra delivery date for a holiday and account and, in the same transaction, records
     * the holiday's observed and second observed dates for that account in holidayDeliverSetup,
     * with 0 when there is no second date.
     */
    public void addHolidayExtraDeliverDate(PublicHoliday publicHoliday, Calendar calendarDate, WarehouseAccount warehouse, UserInfo loginInUser) throws DatabaseException {
        String stmt = "REPLACE INTO extraDeliver ( warehouseAccountCode, warehouseID, name," +
                "date, loginId  ) VALUES (?, ?, ?, ?, ?)";
        try {
            database.beginTransaction();
            SQLiteStatement _stmt = database.compileStatement(stmt);
            _stmt.bindString(1, warehouse.getAccountCode());
            _stmt.bindLong(2, warehouse.getWarehouseId());
            _stmt.bindString(3, publicHoliday.getName().getName());
            // Integer.parseInt needs the formatted date to fit an int; otherwise a
            // NumberFormatException rolls the transaction back.
            _stmt.bindLong(4, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(calendarDate.getTime())));
            _stmt.bindString(5, loginInUser.getName());
            _stmt.executeInsert();

            stmt = "REPLACE INTO holidayDeliverSetup( name,date, secondDate, warehouseAccountCode, warehouseID, loginId " + ") VALUES (?, ?, ?, ?, ?, ?)";
            _stmt = database.compileStatement(stmt);
            _stmt.clearBindings();
            _stmt.bindString(1, publicHoliday.getName().getName());
            _stmt.bindLong(2, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getObservedDate().getTime())));

            long secondObservedL = 0L;
            if (publicHoliday.getSecondObservedDate() != null) {
                secondObservedL = Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getSecondObservedDate().getTime()));
            }
            _stmt.bindLong(3, secondObservedL);
            _stmt.bindString(4, warehouse.getAccountCode());
            _stmt.bindLong(5, warehouse.getWarehouseId());
            _stmt.bindString(6, loginInUser.getName());
            _stmt.executeInsert();

            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when add holiday extra deliver date", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds a no-deliver date for a holiday and account, and writes the same holidayDeliverSetup
     * row as addHolidayExtraDeliverDate, both in one transaction.
     */
    public void addHolidayNoDeliverDate(PublicHoliday publicHoliday, Calendar calendarDate, WarehouseAccount warehouse, UserInfo loginInUser) throws DatabaseException {
        String stmt = "REPLACE INTO noDeliver ( warehouseAccountCode, warehouseID, name, date, " +
                "loginId  ) VALUES (?, ?, ?, ?, ?)";
        try {
            database.beginTransaction();
            SQLiteStatement _stmt = database.compileStatement(stmt);

            _stmt.bindString(1, warehouse.getAccountCode());
            _stmt.bindLong(2, warehouse.getWarehouseId());
            _stmt.bindString(3, publicHoliday.getName().getName());
            _stmt.bindLong(4, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(calendarDate.getTime())));
            _stmt.bindString(5, loginInUser.getName());
            _stmt.executeInsert();

            stmt = "REPLACE INTO holidayDeliverSetup( name,date, secondDate, warehouseAccountCode, warehouseID, loginId " + ") VALUES (?, ?, ?, ?, ?, ?)";
            _stmt = database.compileStatement(stmt);
            _stmt.clearBindings();
            _stmt.bindString(1, publicHoliday.getName().getName());
            _stmt.bindLong(2, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getObservedDate().getTime())));

            long secondObservedL = 0L;
            if (publicHoliday.getSecondObservedDate() != null) {
                secondObservedL = Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getSecondObservedDate().getTime()));
            }
            _stmt.bindLong(3, secondObservedL);
            _stmt.bindString(4, warehouse.getAccountCode());
            _stmt.bindLong(5, warehouse.getWarehouseId());
            _stmt.bindString(6, loginInUser.getName());
            _stmt.executeInsert();

            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when add holiday extra deliver date", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes one no-deliver row, matched by account code and holiday name exactly and login
     * ignoring case, and still writes the holidayDeliverSetup row as the add methods do, in the
     * same transaction.
     */
    public void deleteHolidayNoDeliverDate(PublicHoliday publicHoliday, Calendar calendarDate, WarehouseAccount warehouse, UserInfo loginInUser) throws DatabaseException {
        String stmt = "DELETE FROM noDeliver WHERE warehouseAccountCode=? AND name=? "
                + " AND date=? AND loginId=? COLLATE NOCASE";
        try {
            database.beginTransaction();
            SQLiteStatement _stmt = database.compileStatement(stmt);
            _stmt.bindString(1, warehouse.getAccountCode());
            _stmt.bindString(2, publicHoliday.getName().getName());
            _stmt.bindLong(3, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(calendarDate.getTime())));
            _stmt.bindString(4, loginInUser.getName());
            _stmt.executeUpdateDelete();

            stmt = "REPLACE INTO holidayDeliverSetup( name,date, secondDate, warehouseAccountCode, warehouseID, loginId " + ") VALUES (?, ?, ?, ?, ?, ?)";
            _stmt = database.compileStatement(stmt);
            _stmt.clearBindings();
            _stmt.bindString(1, publicHoliday.getName().getName());
            _stmt.bindLong(2, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getObservedDate().getTime())));

            long secondObservedL = 0L;
            if (publicHoliday.getSecondObservedDate() != null) {
                secondObservedL = Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getSecondObservedDate().getTime()));
            }
            _stmt.bindLong(3, secondObservedL);
            _stmt.bindString(4, warehouse.getAccountCode());
            _stmt.bindLong(5, warehouse.getWarehouseId());
            _stmt.bindString(6, loginInUser.getName());
            _stmt.executeInsert();

            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when add holiday extra deliver date", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes one extra-deliver row with the same matching rules, and also writes the
     * holidayDeliverSetup row in the same transaction.
     */
    public void deleteHolidayExtraDeliverDate(PublicHoliday publicHoliday, Calendar calendarDate, WarehouseAccount warehouse, UserInfo loginInUser) throws DatabaseException {
        String stmt = "DELETE FROM extraDeliver WHERE warehouseAccountCode=? AND name=? "
                + " AND date=? AND loginId=? COLLATE NOCASE";
        try {
            database.beginTransaction();
            SQLiteStatement _stmt = database.compileStatement(stmt);
            _stmt.bindString(1, warehouse.getAccountCode());
            _stmt.bindString(2, publicHoliday.getName().getName());
            _stmt.bindLong(3, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(calendarDate.getTime())));
            _stmt.bindString(4, loginInUser.getName());
            _stmt.executeUpdateDelete();

            stmt = "REPLACE INTO holidayDeliverSetup( name,date, secondDate, warehouseAccountCode, warehouseID, loginId " + ") VALUES (?, ?, ?, ?, ?, ?)";
            _stmt = database.compileStatement(stmt);
            _stmt.clearBindings();
            _stmt.bindString(1, publicHoliday.getName().getName());
            _stmt.bindLong(2, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getObservedDate().getTime())));

            long secondObservedL = 0L;
            if (publicHoliday.getSecondObservedDate() != null) {
                secondObservedL = Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getSecondObservedDate().getTime()));
            }
            _stmt.bindLong(3, secondObservedL);
            _stmt.bindString(4, warehouse.getAccountCode());
            _stmt.bindLong(5, warehouse.getWarehouseId());
            _stmt.bindString(6, loginInUser.getName());
            _stmt.executeInsert();

            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when add holiday extra deliver date", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    //########################
    // <editor-fold defaultstate="collapsed" desc=" Checkout setting read, store ">

    public CheckoutSetting readCheckoutSetting(String loginId) throws DatabaseException {
        // Builds the checkout setting for a login given as plain text, or returns null when it has
        // none. Columns 0 to 8: basket conflict operation, back-order operation, reminder flag,
        // hours before cutoff, interval minutes, auto checkout flag, auto checkout minute,
        // reference, music path, as storeCheckoutSetting writes them. A blank reference reads as
        // the login name.
        CheckoutSetting setting;

        String sql = "SELECT * FROM checkout"
                + " WHERE loginId=? COLLATE NOCASE";

        try{
            Cursor cursor = database.rawQuery(sql, new String[]{loginId});

            if (cursor.moveToFirst()) {
                String basketOpDesc = cursor.getString(0);
                String backOrderOpDesc = cursor.getString(1);
                // Both flags must be non-null text, since equalsIgnoreCase is called on them.
                boolean checkoutReminder = cursor.getString(2).equalsIgnoreCase("true");
                double beforeCheckoutHour = cursor.getDouble(3);
                int intervalMinutes = cursor.getInt(4);
                boolean autoCheckout = cursor.getString(5).equalsIgnoreCase("true");
                int autoCheckoutMinute = cursor.getInt(6);
                String reference = cursor.getString(7);
                if(reference==null || reference.trim().length()==0){
                    reference = loginId;
                }
                String music = cursor.getString(8);

                setting = new CheckoutSetting(reference);
                setting.setBasketConflictOperation(
                        CheckoutSetting.BasketConflictOperation.setBasketConflictOperation(basketOpDesc));
                setting.setBackOrderOperation(
                        CheckoutSetting.BackOrderOperation.setBackOrderOperation(backOrderOpDesc));
                setting.setCheckoutReminder(checkoutReminder);
                setting.setHourBeforeCutoff(beforeCheckoutHour);
                setting.setIntervalMinutes(intervalMinutes);
                setting.setAutoCheckout(autoCheckout);
                setting.setAutoCheckoutMinute(autoCheckoutMinute);
                setting.setMusicPath(music);
                cursor.close();
            }
            else{
                if(cursor!=null && !cursor.isClosed()) {
                    cursor.close();
                }
                setting = null;
            }
        }
        catch (Exception exp){
            Log.e("MyOrder", "Exception when read checkout setting", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

        return setting;
    }

    /**
     * Same reading as the overload that takes a login string, with the name from UserInfo used for
     * both the lookup and the blank-reference fallback.
     */
    public CheckoutSetting readCheckoutSetting(UserInfo info) throws DatabaseException {
        CheckoutSetting setting;

        String sql = "SELECT * FROM checkout"
                + " WHERE loginId=? COLLATE NOCASE";

        try{
            Cursor cursor = database.rawQuery(sql, new String[]{info.getName()});

            if (cursor.moveToFirst()) {
                String basketOpDesc = cursor.getString(0);
                String backOrderOpDesc = cursor.getString(1);
                boolean checkoutReminder = cursor.getString(2).equalsIgnoreCase("true");
                double beforeCheckoutHour = cursor.getDouble(3);
                int intervalMinutes = cursor.getInt(4);
                boolean autoCheckout = cursor.getString(5).equalsIgnoreCase("true");
                int autoCheckoutMinute = cursor.getInt(6);
                String reference = cursor.getString(7);
                if(reference==null || reference.trim().length()==0){
                    reference = info.getName();
                }
                String music = cursor.getString(8);

                setting = new CheckoutSetting(reference);
                setting.setBasketConflictOperation(
                        CheckoutSetting.BasketConflictOperation.setBasketConflictOperation(basketOpDesc));
                setting.setBackOrderOperation(
                        CheckoutSetting.BackOrderOperation.setBackOrderOperation(backOrderOpDesc));
                setting.setCheckoutReminder(checkoutReminder);
                setting.setHourBeforeCutoff(beforeCheckoutHour);
                setting.setIntervalMinutes(intervalMinutes);
                setting.setAutoCheckout(autoCheckout);
                setting.setAutoCheckoutMinute(autoCheckoutMinute);
                setting.setMusicPath(music);
                cursor.close();
            }
            else{
                if(cursor!=null && !cursor.isClosed()) {
                    cursor.close();
                }
                setting = null;
            }
        }
        catch (Exception exp){
            Log.e("MyOrder", "Exception when read checkout setting", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

        return setting;
    }

    /**
     * Writes the setting as the login's checkout row. A blank checkout reference is replaced by
     * the login name both in the row and on the setting object, so the caller sees the change.
     */
    public void storeCheckoutSetting(CheckoutSetting setting, UserInfo info) throws DatabaseException {
        String sql = "REPLACE INTO checkout"
                + "( basketConflictOp"
                + ", backOrderOp"
                + ", reminder"
                + " ,reminderHour"
                + " , interval"
                + " , autoCheckout"
                + " , autoCheckoutMinute"
                + " , reference"
                + " , musicPath"
                + ", loginId)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindString(1, setting.getBasketConflictOperation().getDescription());
            stmt.bindString(2, setting.getBackOrderOperation().getDescription());
            stmt.bindString(3, String.valueOf(setting.isCheckoutReminder()));
            stmt.bindDouble(4, setting.getHourBeforeCutoff());
            stmt.bindLong(5, setting.getIntervalMinutes());
            stmt.bindString(6, String.valueOf(setting.isAutoCheckout()));
            stmt.bindLong(7, setting.getAutoCheckoutMinute());
            // An empty checkout reference falls back to the login name
            if(setting.getCheckoutReference()==null || setting.getCheckoutReference().trim().length()==0) {
                stmt.bindString(8, info.getName());
                setting.setCheckoutReference(info.getName());
            }
            else{
                stmt.bindString(8, setting.getCheckoutReference());
            }
            stmt.bindString(9, setting.getMusicPath());
            stmt.bindString(10, info.getName());

            stmt.executeInsert();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when store checkout setting", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Returns the music path of the first checkout setting row, or null if there is none.
     */
    public String getCheckoutSettingMusicPath() throws DatabaseException{
        // Has no login filter, so it returns the music path of whichever checkout row the cursor
        // returns first, across all logins.
        String sql = "SELECT musicPath FROM checkout";
        String path = null;
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }

            if(cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        catch (Exception exp){
            Log.e("MyOrder", "Exception when reading checkout setting music path", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

        return path;
    }

    //</editor-fold>

    //########################
    // <editor-fold defaultstate="collapsed" desc=" Account local read, store ">

    public ArrayList<LocalAccount> readLocalAccounts(UserInfo info) throws DatabaseException {
        // Returns the login's local accounts sorted by LocalAccount's own ordering, or an empty
        // list. Columns 0 to 3 are username, password, email and url.
        String sql = "SELECT * FROM LocalAccount WHERE "
                + "loginId=? COLLATE NOCASE";
        try {
            ArrayList<LocalAccount> accounts = new ArrayList<LocalAccount>();

            Cursor cursor = database.rawQuery(sql,new String[] {info.getName()});

            if (cursor.moveToFirst()) {
                do {
                    String username = cursor.getString(0);
                    String password = cursor.getString(1);
                    String email = cursor.getString(2);
                    String url = cursor.getString(3);
                    LocalAccount account = new LocalAccount(username, password, email, url);
                    accounts.add(account);
                } while (cursor.moveToNext());
            }

            if(cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }

            // Collections.sort needs LocalAccount to be Comparable; the sort happens after the
            // cursor is closed.
            Collections.sort(accounts);

            return accounts;
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when reading local accounts", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    public void storeLocalAccount(LocalAccount account, UserInfo info) throws DatabaseException {
        // Writes one local account under the login, overwriting the row that collides on the
        // table's key.
        String sql = "REPLACE INTO LocalAccount"
                + "(username"
                + ", password"
                + ",email"
                + ", url"
                + ", loginId)"
                + " VALUES (?,?,?,?, ?)";
        try {
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindString(1, account.getUsername());
            stmt.bindString(2, account.getPassword());
            stmt.bindString(3, account.getEmail());
            // bindObjectToProgram binds a null url as SQL NULL where bindString would reject it;
            // the other three fields must be non-null.
            DatabaseUtils.bindObjectToProgram(stmt, 4, account.getUrl());
            stmt.bindString(5, info.getName());

            stmt.executeInsert();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when store local account", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    //</editor-fold>

    //########################
    // <editor-fold defaultstate="collapsed" desc=" Account mybidfood read, store ">

    public MyBidfoodAccount readMyBidfoodAccount(UserInfo info) throws DatabaseException {
        // Returns the login's account details, or null when none are stored. The account is
        // created with the login name, and columns 0 to 6 are account name, code, first name, last
        // name, email, phone and mobile.
        MyBidfoodAccount account;

        String sql = "SELECT * FROM MyBidfoodAccount WHERE "
                + "loginId=? COLLATE NOCASE";
        try{
            Cursor cursor = database.rawQuery(sql, new String[]{info.getName()});

            if (cursor.moveToFirst()) {
                account = new MyBidfoodAccount(info.getName());
                account.setAccountName(cursor.getString(0));
                account.setAccountCode(cursor.getString(1));
                account.setFirstName(cursor.getString(2));
                account.setLastName(cursor.getString(3));
                account.setEmail(cursor.getString(4));
                account.setPhone(cursor.getString(5));
                account.setMobile(cursor.getString(6));

                cursor.close();
            }
            else{
                if(cursor!=null && !cursor.isClosed()) {
                    cursor.close();
                }
                account = null;
            }
        }
        catch (Exception exp){
            Log.e("MyOrder", "Exception when reading mybidfood account", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

        return account;
    }

    /**
     * Writes those seven account fields, in the same order the reader expects, under the login;
     * each must be non-null.
     */
    public void storeMyBidfoodAccount(MyBidfoodAccount account, UserInfo info)
            throws DatabaseException {

        String sql = "REPLACE INTO MyBidfoodAccount"
                + " ( accName"
                + ", accCode"
                + ", fName"
                + ", lName"
                + ", email"
                + ", phone"
                + ", mobile"
                + ", loginId"
                + "  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindString(1, account.getAccountName());
            stmt.bindString(2, account.getAccountCode());
            stmt.bindString(3, account.getFirstName());
            stmt.bindString(4, account.getLastName());
            stmt.bindString(5, account.getEmail());
            stmt.bindString(6, account.getPhone());
            stmt.bindString(7, account.getMobile());
            stmt.bindString(8, info.getName());
            stmt.executeInsert();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when store mybidfood account", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    //</editor-fold>

    //########################
    // <editor-fold defaultstate="collapsed" desc=" All app read, store, delete ">

    // <editor-fold defaultstate="collapsed" desc=" Username and password ">

    public void storeUsernamePassword(String username, String password) throws DatabaseException {
        // Keeps one username and password row for the whole database, not per login: it deletes
        // every row and inserts one, in one transaction so a failed insert restores the earlier
        // row.
        String sql = "DELETE FROM usernamePassword";

        try {
            database.beginTransaction();

            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.executeUpdateDelete();

            sql = "REPLACE INTO usernamePassword"
                    + "( username"
                    + ", password)"
                    + " VALUES (?, ?)";

            stmt = database.compileStatement(sql);
            stmt.bindString(1, username);
            stmt.bindString(2, password);

            stmt.executeInsert();
            database.setTransactionSuccessful();

        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when store username password", exp);
            throw new DatabaseException(sql, exp.getMessage());
        } finally{
            database.endTransaction();
        }
    }

    /**
     * Returns a map with the keys username and password from the first row, or an empty map when
     * nothing is stored.
     */
    public HashMap<String,String> readUsernamePassword() throws DatabaseException {
        HashMap<String,String> usernamePassword = new HashMap<String, String>();

        String sql = "SELECT * FROM usernamePassword";
        try{
            Cursor cursor = database.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                String username = cursor.getString(0);
                String password = cursor.getString(1);
                usernamePassword.put("username", username);
                usernamePassword.put("password", password);
            }

            if(cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        catch (Exception exp){
            Log.e("MyOrder", "Exception when read username password", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

        return usernamePassword;
    }

    /**
     * Deletes every stored username and password row; a single statement needs no transaction.
     */
    public void removeUsernamePassword() throws DatabaseException {
        String sql = "DELETE FROM usernamePassword";
        try{
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.executeUpdateDelete();
        }
        catch (Exception exp){
            Log.e("MyOrder", "Exception when remove username password", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    //</editor-fold>

    /**
     * Clears the stored username and password and deletes every row of the given login
     * from all other tables.
     */
    public void deleteAllData(UserInfo info) throws DatabaseException {
        String sql = "DELETE FROM usernamePassword";
        try {
            database.beginTransaction();

            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.executeUpdateDelete();

            // Table names come from sqlite_master, skipping android_metadata. Each name is
            // appended into a DELETE, so every other table must have a loginId column, or the
            // statement throws and the whole transaction, including the cleared credentials, rolls
            // back.
            sql = "SELECT name FROM sqlite_master WHERE type=? COLLATE NOCASE AND name!=? COLLATE NOCASE";
            Cursor cursor = database.rawQuery(sql, new String[]{"table", "android_metadata"});
            ArrayList<String> tables = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                do {
                    String table = cursor.getString(0);

                    tables.add(table);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            for(String table: tables){
                // the username and password table was already cleared above
                if(!table.equalsIgnoreCase("usernamePassword")){
                    // The table name comes from the schema itself; only the login is bound.
                    sql = "DELETE FROM " + table + " WHERE loginId=? COLLATE NOCASE";
                    stmt = database.compileStatement(sql);
                    stmt.clearBindings();
                    stmt.bindString(1, info.getName());

                    stmt.executeUpdateDelete();
                }
            }

            // Credentials and every table's rows for the login are removed together or not at all.
            database.setTransactionSuccessful();

        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when delete data", exp);
            throw new DatabaseException(sql, exp.getMessage());
        } finally{
            database.endTransaction();
        }
    }

    //</editor-fold>

    public void close(){
        // Closes the helper and with it the shared connection; any later call on this manager
        // fails.
        dbHelper.close();
    }

    //#########################################

    private class WarehouseIndexRow{
        private String accountCode;
        private int index;
        private boolean showAvailability;

        private WarehouseIndexRow(String code, int index, boolean showAvailability){
            this.accountCode = code;
            this.index = index;
            this.showAvailability = showAvailability;
        }
    }

}
