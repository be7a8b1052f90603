package nz.co.norvoza.myorder.mybidfood.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * Wraps the single writable database from DatabaseHelper. Every query is scoped to the user's
 * login name compared ignoring case. Failures are logged and rethrown as DatabaseException
 * carrying the SQL text and message.
 */
public class DatabaseManager {

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context;

    public DatabaseManager(Context c) throws SQLException {
        context = c;
        dbHelper = new DatabaseHelper(context);
        // Opening can throw SQLException, which the constructor passes on to the caller.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Columns are read by position: id, abbr, name, description, modifiedDate, formIndex. This
     * matches the insert order in storeNewOrderForm. A user with no forms gets an empty list, not
     * null.
     */
    public ArrayList<OrderForm> readOrderFormList(UserInfo userInfo) throws DatabaseException {
        String sql = "SELECT * FROM OrderForms WHERE loginId=? COLLATE NOCASE";

        try {

            ArrayList<OrderForm> orderForms = new ArrayList<OrderForm>();
            Cursor cursor = database.rawQuery(sql, new String[] {userInfo.getName()});
            if (cursor.moveToFirst()) {
                do {
                    int formId = cursor.getInt(0);
                    String abbr = cursor.getString(1);
                    String formName = cursor.getString(2);
                    String description = cursor.getString(3);
                    String lastModifiedDate = cursor.getString(4);
                    // If modifiedDate cannot be parsed, the form keeps the current time and is
                    // still returned.
                    Calendar date = Calendar.getInstance();
                    try {
                        date.setTime(DatabaseConstants.DATE_FORMAT.parse(lastModifiedDate));
                    }
                    catch(Exception ex) {
                        Log.e("MyOrder", "Exception to parse date from " + lastModifiedDate);
                    }

                    int index = cursor.getInt(5);
                    OrderForm orderForm = new OrderForm(formId, formName, description, abbr, date, index);
                    orderForms.add(orderForm);
                } while (cursor.moveToNext());
            }
            //make sure the cursor not null and closed.
            if ((cursor != null)&&(!cursor.isClosed()) ) cursor.close();
            return orderForms;
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception reading order form lists", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    public void storeNewOrderForm(OrderForm orderForm, UserInfo user) throws DatabaseException{
        // REPLACE deletes any row clashing on a unique constraint and inserts this one, so storing
        // an existing form overwrites it instead of failing.
        String sql = "REPLACE INTO OrderForms(orderFormId,abbr,name, description, modifiedDate,formIndex,loginId ) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?)";
        try {
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindLong(1, orderForm.getOrderFormId());
            statement.bindString(2, orderForm.getAbbr());
            statement.bindString(3, orderForm.getName());
            statement.bindString(4, orderForm.getDescription());
            // Written with DATE_FORMAT so readOrderFormList can parse it back.
            statement.bindString(5, DatabaseConstants.DATE_FORMAT.format(orderForm.getDateModified().getTime()));
            statement.bindLong(6, orderForm.getIndex());
            statement.bindString(7, user.getName());
            statement.executeInsert();
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception store order forms ", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * All updates run in one transaction. If any throws, setTransactionSuccessful is skipped and
     * endTransaction rolls every update back. A null map value fails on unboxing and so aborts the
     * batch. Ids with no row simply update nothing.
     */
    public void updateOrderFormIndexes(HashMap<Integer, Integer> indexes, UserInfo user) throws DatabaseException {

        String sql = "UPDATE OrderForms SET formIndex=?  WHERE orderFormId=? AND loginId=? COLLATE NOCASE";
        try {

            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(sql);
            for(int formId : indexes.keySet()) {
                int index = indexes.get(formId);

                statement.clearBindings();
                statement.bindLong(1, index);
                statement.bindLong(2, formId);
                statement.bindString(3, user.getName());
                statement.executeUpdateDelete();
            }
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
        try {
            // The id is an int concatenated into the clause; only the login name is bound.
            String modifiedDateStr = DatabaseConstants.DATE_FORMAT.format(orderForm.getDateModified().getTime());
            String whereClause = "orderFormId=" + orderForm.getOrderFormId() +
                    " AND loginId=? COLLATE NOCASE";
            ContentValues initialValues = new ContentValues();
            initialValues.put("modifiedDate", modifiedDateStr);
            database.update("OrderForms", initialValues, whereClause, new String[] {user.getName()});
        }
        catch (Exception exp) {
            Log.e("MyOrder", "Exception when updating orderForm last modified date: " + exp.getMessage());
            throw new DatabaseException("UPDATE OrderForms", exp.getMessage());
        }
    }

    /**
     * All-or-nothing like the index updates. An empty list commits an empty transaction. Forms not
     * stored for this user delete nothing.
     */
    public void deleteOrderForms(ArrayList<OrderForm> orderForms, UserInfo user) throws DatabaseException {
        String sql = "DELETE FROM OrderForms WHERE orderFormId=?  AND loginId=? COLLATE NOCASE";

        try {
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(sql);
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
     * Returns false, changing nothing, when another form of this user already has newAbbr ignoring
     * case. The form itself is excluded, so keeping its current abbr succeeds. newAbbr is stored
     * exactly as given, and the OrderForm object is not updated.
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
            if (statement.simpleQueryForLong() > 0) {
                success = false;
            }
            else {
                //the new abbr is unique, update it
                sql = "UPDATE OrderForms SET abbr=? WHERE orderFormId=? AND loginId=? COLLATE NOCASE";
                statement = database.compileStatement(sql);
                statement.bindString(1, newAbbr);
                statement.bindLong(2, orderForm.getOrderFormId());
                statement.bindString(3, user.getName());
                statement.executeUpdateDelete();
            }
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception when update orderForm abbr", exp);
            // sql holds whichever statement was last assigned, so the exception names the UPDATE
            // if the failure came after the check.
            throw new DatabaseException(sql, exp.getMessage());

        }
        return success;
    }

    /**
     * Same transaction rule as updateOrderFormIndexes: one failed product rolls back every index
     * in the map.
     */
    public void updateProductIndexes(HashMap<String, Integer> indexes, UserInfo user) throws DatabaseException {

        // COLLATE NOCASE binds to the last comparison only, so here productCode is matched with
        // the column's own collation. Only loginId is matched ignoring case.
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
     * A null or blank abbr returns false without touching the database. Uniqueness is checked
     * case-insensitively on the trimmed value against this user's other products. The product's
     * own code is excluded, so setting its current abbr again passes. True means the check passed,
     * not that a row changed.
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
            statement.bindString(1, product.getProductCode());
            statement.bindString(2, newAbbr.trim());
            statement.bindString(3, user.getName());
            if (statement.simpleQueryForLong() == 0) {
                //the new abbr is unique, update it
                sql = " UPDATE ProductsIndexAbbr SET abbr=? " +
                      " WHERE productCode=? COLLATE NOCASE " +
                      " AND loginId=? COLLATE NOCASE ";

                statement = database.compileStatement(sql);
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

    public boolean readDeliverDaysOfWeek(WarehouseAccount warehouseAccount, UserInfo user) throws DatabaseException {
        // Returns false and leaves the account untouched when no row exists. Only the first
        // matching row is used.
        boolean success = false;

        String sql = "SELECT * FROM DeliverDays WHERE warehouseAccountCode=? COLLATE NOCASE " +
                "AND loginId=? COLLATE NOCASE ";
        try {
            Cursor cursor = database.rawQuery(sql, new String[] { warehouseAccount.getAccountCode(), user.getName() });
            if (cursor.moveToFirst()) {
                int fieldIndex = cursor.getColumnIndex("showAvailability");
                String strSHowAvailability = cursor.getString(fieldIndex);
                // Stored as text by updateDeliverDays, so only "true" in any case counts. A NULL
                // here throws.
                boolean showAvailability = strSHowAvailability.equalsIgnoreCase("true");
                warehouseAccount.setShowAvailability(showAvailability);
                success = true;

                //day numbers start at 1 for the first day column
                ArrayList<Integer> deliverDays = new ArrayList<Integer>();
                // This loop relies on the columns mon through sun being adjacent and in that order
                // in DeliverDays. The day number is the column offset from mon plus one. If only
                // tue and fri hold "true", the list is [2, 5].
                final int firstDayFieldIndex = cursor.getColumnIndex("mon");
                final int lastDayFieldIndex = cursor.getColumnIndex("sun");
                for(int dayIndex = firstDayFieldIndex; dayIndex <= lastDayFieldIndex; dayIndex++) {
                    String deliverDay = cursor.getString(dayIndex);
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

    public void updateDeliverDays(WarehouseAccount warehouseAccount, UserInfo user) throws DatabaseException {
        // REPLACE overwrites the account's previous row when a unique constraint clashes, so all
        // seven days and showAvailability are always rewritten together.
        String sql = "REPLACE INTO DeliverDays( warehouseID, warehouseAccountCode, showAvailability, " +
                "mon, tue, wed, thu, fri, sat, sun, loginId ) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            ArrayList<Integer> deliverDays = warehouseAccount.getDeliverDaysOfWeek();
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindLong(1, warehouseAccount.getWarehouseId());
            statement.bindString(2, warehouseAccount.getAccountCode());
            statement.bindString(3, String.valueOf(warehouseAccount.isShowAvailability()));
            // Day numbers 1 to 7 map onto mon to sun, the inverse of readDeliverDaysOfWeek.
            // Numbers outside 1..7 are dropped. Each day is stored as the text "true" or "false".
            // For example, [1, 3] gives mon="true", wed="true" and the rest "false".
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
     * Returns null when no row matches. Only the first matching row is used. Columns are read by
     * position, so their order in Products must stay as listed. The caller's productCode is passed
     * to Product, not the stored one, which may differ in case. Abbr, index and order targets are
     * not loaded here, only UOMs.
     */
    public Product readProduct(String productCode, UserInfo user) throws DatabaseException {
        Product product;
        ///read product information
        String sql = "SELECT * FROM Products WHERE productCode=? COLLATE NOCASE " +
                " AND loginId=? COLLATE NOCASE";
        try {
            Cursor cursor = database.rawQuery(sql, new String[]{productCode, user.getName()});
            if (cursor.moveToFirst()) {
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
                // parseBoolean yields true only for "true" ignoring case; NULL or any other text
                // gives false.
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
                // UOMs are limited to the order form of the product row just read, not every form
                // holding this code.
                cursor = database.rawQuery(sql, new String[]{String.valueOf(orderFormId), productCode, user.getName()});
                if (cursor.moveToFirst()) {
                    do {
                        int uomType = cursor.getInt(2);
                        String uomValue = cursor.getString(3);
                        String uomDescription = cursor.getString(4);
                        double uomPrice = cursor.getDouble(5);
                        double quantityOfUnitUom = cursor.getDouble(6);
                        boolean decimalsAllowed = Boolean.parseBoolean(cursor.getString(7));
                        Product.UOM uom = new Product.UOM(uomType, uomValue, uomDescription, uomPrice, quantityOfUnitUom, decimalsAllowed);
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
     * Returns null, not an empty map, when the form has no product rows. Products must be loaded
     * first, because the UOM, abbr/index and target queries only decorate entries already in the
     * map. Child rows whose productCode is not an exact key are skipped. That includes codes
     * differing only in case, since HashMap lookups are case sensitive. A repeated productCode
     * keeps the last row read.
     */
    public HashMap<String, Product> readProducts(OrderForm orderForm, UserInfo user) throws DatabaseException {
        HashMap<String, Product> products;
        // The form id is an int concatenated into the SQL; only the login name is bound.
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
                    products.put(productCode, product);
                } while (cursor.moveToNext());
                //make sure the cursor not null and closed.
                if ((cursor != null)&&(!cursor.isClosed())) cursor.close();

                //read the uom of each product
                sql = "SELECT * FROM ProductUOM WHERE orderFormId=" + orderForm.getOrderFormId() +
                        " AND loginId=? COLLATE NOCASE";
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
                        // In ProductsIndexAbbr the product code is column 1, not column 0 as in
                        // Products, ProductUOM and OrderTarget.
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
                        // A NULL in this column throws here and fails the whole read.
                        boolean orderTargetAuto = autoTargetValue.toLowerCase().equals("true");

                        String parLevelUom = cursor.getString(3);
                        double unitUomQtyOfParLevelUom = cursor.getDouble(4);
                        // Slot 0 is always 0 and columns 5 to 11 fill slots 1 to 7, so target n is
                        // read as targets[n]. For example, column 5 lands in targets[1] and column
                        // 11 in targets[7].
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
                // Later queries are skipped, so UOMs or targets without a product row are never
                // read.
                products = null;
                //make sure the cursor not null and closed.
                if ((cursor != null)&&(!cursor.isClosed()) ) cursor.close();
            }
        }
        catch (Exception exp) {
            Log.i("MyOrder", "Database Exception when read products: " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        }
        return products;
    }

}
