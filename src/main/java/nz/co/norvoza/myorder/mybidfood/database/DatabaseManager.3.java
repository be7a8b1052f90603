package nz.co.norvoza.myorder.mybidfood.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import nz.co.norvoza.myorder.mybidfood.http.Order;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;

/**
 * Reads and writes orders, headers and lines for one login at a time. Every statement filters or
 * stores loginId from UserInfo.getName(), compared with COLLATE NOCASE, so logins that differ only
 * in letter case share rows. Multi-statement writes run in one transaction that endTransaction
 * closes in a finally block, committing only when setTransactionSuccessful was reached.
 */
public class DatabaseManager {


    /**
     * The connection every method runs on.
     */
    private SQLiteDatabase database;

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

        // Date conversion runs outside the try, so a null start date, or a format result that is
        // not all digits, escapes as an unchecked exception instead of a DatabaseException.
        long startDate = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(startOrderDate.getTime()));
        // Upper bound used when no end date is given. It is compared numerically with stored
        // orderDate values, so it must sort above any value DATE_INT_FORMAT produces.
        long endDate = 22001231L;
        if (endOrderDate != null) {
            endDate = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(endOrderDate.getTime()));
        }

        // Only the two longs are spliced into the text; the login is bound as a parameter.
        String sql = "SELECT * " +
                "FROM Orders" +
                " WHERE orderDate BETWEEN " + startDate + " AND " + endDate +
                " AND loginId=? COLLATE NOCASE";
        try {
            HashMap<String, Order> orderList = new HashMap<>();
            Cursor cursor = database.rawQuery(sql, new String[]{info.getName()});
            // Column indexes follow the Orders table's column order through SELECT *; a change to
            // that order shifts every field read here.
            if (cursor.moveToFirst()) {
                do {
                    String orderNumber = cursor.getString(0);
                    String customerRef = cursor.getString(1);
                    String bidfoodRef = cursor.getString(2);
                    long orderDateL = cursor.getLong(3);
                    Calendar orderDate = Calendar.getInstance();
                    // Stored dates are integers; they are turned back into text and parsed with
                    // the same format used when writing. A value the format cannot parse throws
                    // ParseException, which is wrapped below.
                    orderDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDateL)));
                    long deliverDateL = cursor.getLong(4);
                    Calendar deliverDate = Calendar.getInstance();
                    deliverDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(deliverDateL)));
                    int statusInt = cursor.getInt(5);
                    Order.Status status = Order.Status.setStatus(statusInt);
                    String warehouseCode = cursor.getString(6);
                    int warehouseId = cursor.getInt(7);
                    int warehouseNumber = cursor.getInt(8);
                    // webOrder is stored as String.valueOf(boolean), so "true" or "false", and the
                    // check ignores case. A NULL column makes the call throw and fails the whole
                    // read.
                    boolean webOrder = cursor.getString(9).toLowerCase().equals("true");

                    Order order = new Order(orderNumber, customerRef, bidfoodRef, orderDate, deliverDate, status, warehouseCode, warehouseId, warehouseNumber, webOrder);
                    // An order numbered "0" is logged as an error but is still returned.
                    if (orderNumber.equals("0"))
                        Log.e("MyOrder", order.toString());
                    // Duplicate order numbers overwrite each other: the last row read wins.
                    orderList.put(orderNumber, order);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
            return orderList;
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception " + exp.getMessage(), exp);
            // Any failure, including a date parse error, is reported as a DatabaseException
            // carrying the SQL text.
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

        // Converted outside the try, so a null start date escapes as an unchecked exception
        // instead of a DatabaseException.
        long startDate = Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(startDeliverDate.getTime()));
        // With no end date the range is open-ended.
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
                    // Rows from the date query go in unconditionally, so a later duplicate number
                    // overwrites an earlier one.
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
            // The back-order query reuses sql, so a failure from here on reports this query in the
            // DatabaseException.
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
                    // An order already found in the delivery-date range keeps that row; back
                    // orders only add order numbers not yet in the map.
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
        String sql = "";
        try {
            database.beginTransaction();
            String list = "";
            // Each number is quoted by sqlEscapeString because the list is spliced into the IN
            // clause; the trailing comma is stripped below.
            for (String orderNumber : orderNumbersToDelete) {
                list += DatabaseUtils.sqlEscapeString(orderNumber) + ",";
            }
            // An empty delete list leaves no comma, so all three deletes are skipped and only the
            // saves run.
            if (list.endsWith(",")) {
                list = list.substring(0, list.lastIndexOf(","));

                // Deleting from Orders, OrderHeaders and OrderLines together leaves no header or
                // line behind without its order.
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

            // REPLACE deletes any existing row that clashes on a unique or primary key and then
            // inserts the new one; with no clash it simply inserts.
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
            // One statement is compiled and reused; clearBindings resets its parameters for each
            // order.
            SQLiteStatement stmt = database.compileStatement(sql);
            for (Order order : ordersListToSave) {
                stmt.clearBindings();
                stmt.bindString(1, order.getOrderNumber());
                stmt.bindString(2, order.getCustomerReference());
                stmt.bindString(3, order.getBidfoodReference());
                // Dates are stored as the long parsed from DATE_INT_FORMAT, the form the read
                // methods compare and parse.
                stmt.bindLong(4, Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(order.getOrderDate().getTime())));
                stmt.bindLong(5, Long.parseLong(DatabaseConstants.DATE_INT_FORMAT.format(order.getDeliveryDate().getTime())));
                stmt.bindLong(6, order.getOrderStatus().getStatusCode());
                stmt.bindString(7, order.getWarehouseAccCode());
                stmt.bindLong(8, order.getWarehouseId());
                stmt.bindLong(9, order.getWarehouseAccNumber());
                // Stored as the text "true" or "false", which the read methods test for.
                stmt.bindString(10, String.valueOf(order.isWebOrder()));
                stmt.bindString(11, info.getName());
                stmt.executeInsert();
            }
            // Reached only when every delete and save succeeded; otherwise endTransaction rolls
            // everything back.
            database.setTransactionSuccessful();
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        } finally {
            // Always ends the transaction, committing or rolling back, even when a
            // DatabaseException is thrown.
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
        // A null or empty map returns before any transaction is opened.
        if (latestOrdersList == null || latestOrdersList.size() == 0) return;
        //
        // Renumber the orders stored under their Bidfood reference to their order number.
        //
        String sql = "UPDATE Orders" +
                " SET orderNumber=?, bidfoodRef=?" +
                " WHERE orderNumber=? COLLATE NOCASE " +
                " AND loginId=? COLLATE NOCASE";
        // These are set only by the first loop, so a failure in a later loop logs the last order
        // visited by that first loop.
        String orderNumber = "";
        String reference = "";
        try {
            database.beginTransaction();
            SQLiteStatement stmt = database.compileStatement(sql);
            // The map keys are not used; each order's own number and reference are bound.
            for (Order order : latestOrdersList.values()) {
                stmt.clearBindings();
                orderNumber = order.getOrderNumber();
                reference = order.getBidfoodReference();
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
            stmt = database.compileStatement(sql);
            // Headers stored under the reference follow the same rename as their order.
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
            stmt = database.compileStatement(sql);
            // Lines stored under the reference follow the same rename as their order.
            for (Order order : latestOrdersList.values()) {
                stmt.clearBindings();
                stmt.bindString(1, order.getOrderNumber());
                stmt.bindString(2, order.getBidfoodReference());
                stmt.bindString(3, info.getName());
                stmt.executeUpdateDelete();
            }

            // Runs after the renaming so the current values are written under the real order
            // number.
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
            // The order row, its header and its lines commit together or not at all.
            database.beginTransaction();
            //
            // Insert the order data
            //
            SQLiteStatement ordersStmt = database.compileStatement(sql);
            ordersStmt.clearBindings();
            ordersStmt.bindString(1, order.getOrderNumber());
            ordersStmt.bindString(2, order.getCustomerReference());
            ordersStmt.bindString(3, order.getBidfoodReference());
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
            SQLiteStatement insertHeaders = database.compileStatement(sql);
            insertHeaders.clearBindings();
            insertHeaders.bindString(1, order.getOrderNumber());
            // bindString rejects null, so a null instruction, or a null text field on any line,
            // aborts and rolls back the whole save.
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
            // An order with no lines still stores its order row and header.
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
            // Without a header row the order is left unchanged and its lines are not read.
            if (cursor.moveToFirst()) {
                String instruction = cursor.getString(1);
                int itemsCount = cursor.getInt(2);
                int productsCount = cursor.getInt(3);
                double totalInclu = cursor.getDouble(4);
                double totalExclu = cursor.getDouble(5);
                double totalGst = cursor.getDouble(6);
                order.setInstructions(instruction);
                order.setTotal(itemsCount, productsCount, totalExclu, totalInclu, totalGst);
                if (cursor != null && !cursor.isClosed()) cursor.close();
                // Read order lines for given order number
                sql = "SELECT * FROM OrderLines" +
                        " WHERE orderNumber=?" +
                        " AND loginId=? COLLATE NOCASE";
                ArrayList<Order.Line> lines = new ArrayList<>();
                cursor = database.rawQuery(sql, new String[]{order.getOrderNumber(), info.getName()});
                if (cursor.moveToFirst()) {
                    do {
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
                // The lines read replace whatever the order held; an empty list is set when none
                // are stored.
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
        // Updates existing rows only; an order number not yet stored is not inserted.
        String sql = "UPDATE Orders" +
                " SET orderStatus=?  WHERE orderNumber=?" +
                " AND loginId=? COLLATE NOCASE";
        try {
            database.beginTransaction();
            SQLiteStatement stmt = database.compileStatement(sql);
            // Each row is matched by the map key, not by the order's own number. A null map throws
            // inside the transaction and comes back as a DatabaseException after rollback.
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


}
