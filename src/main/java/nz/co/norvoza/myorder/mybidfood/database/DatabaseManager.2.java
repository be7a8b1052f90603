package nz.co.norvoza.myorder.mybidfood.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import nz.co.norvoza.myorder.mybidfood.http.Basket;
import nz.co.norvoza.myorder.mybidfood.http.OrderForm;
import nz.co.norvoza.myorder.mybidfood.http.Product;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;

public class DatabaseManager {
    private SQLiteDatabase database;

    /**
     * One OrderForms row as read in sortBasketLines.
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
     * One ProductsIndexAbbr row: the product's position and abbreviation within an order form.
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
     * Replaces all Products and ProductUOM rows for this form and login in one transaction.
     * OrderTarget rows are only added when missing, so targets the user edited survive a re-store.
     */
    public void storeProducts(OrderForm orderForm, UserInfo info) throws DatabaseException {
        // The numeric form id is concatenated. The login name is bound and compared with COLLATE
        // NOCASE, so names differing only in case share rows.
        String sql = "DELETE FROM Products WHERE orderFormId=" + orderForm.getOrderFormId() +
                " AND loginId=? COLLATE NOCASE";

        try {
            database.beginTransaction();

            SQLiteStatement delStmt = database.compileStatement(sql);
            delStmt.bindString(1, String.valueOf(info.getName()));
            // Deleting first makes products dropped from the form disappear. REPLACE alone would
            // only overwrite codes still present.
            delStmt.executeUpdateDelete();

            sql = "DELETE FROM ProductUOM WHERE orderFormId=" + orderForm.getOrderFormId() +
                    " AND loginId=? COLLATE NOCASE";
            SQLiteStatement delUomStmt = database.compileStatement(sql);
            delUomStmt.bindString(1, String.valueOf(info.getName()));
            delUomStmt.executeUpdateDelete();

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

                // The statement is reused for every product, so old values are cleared before
                // binding the next one.
                insertProductsStmt.clearBindings();

                // bindString rejects null, so every string getter bound here must return a value.
                // Otherwise the whole store rolls back.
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
                // Booleans are stored as the text "true"/"false". setOrderTargets reads them back
                // by a lowercase comparison with "true".
                insertProductsStmt.bindString(18, String.valueOf(product.isSubstitutingProduct()));
                insertProductsStmt.bindString(19, String.valueOf(product.isSubstituted()));
                insertProductsStmt.bindString(20, String.valueOf(product.isPreferredProduct()));
                insertProductsStmt.bindString(21, product.getSubstitutingProductCode());
                insertProductsStmt.bindString(22, product.getSubstitutedProductCode());
                insertProductsStmt.bindString(23, info.getName());

                insertProductsStmt.executeInsert();

                ArrayList<String> uomNames = product.getUomNames();
                Iterator<String> it = uomNames.iterator();

                while (it.hasNext()) {
                    String uomName = it.next();
                    Product.UOM uom = product.getUom(uomName);
                    insertUomStmt.clearBindings();

                    insertUomStmt.bindString(1, product.getProductCode());
                    // UOM rows use the form's id, as the delete above does, so the next store
                    // removes them.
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

                sql = "SELECT COUNT(*) FROM OrderTarget WHERE productCode=? AND " +
                        "orderFormId=? AND loginId=?" + " COLLATE NOCASE";
                SQLiteStatement selectStmt = database.compileStatement(sql);
                selectStmt.bindString(1, product.getProductCode());
                selectStmt.bindLong(2, product.getOrderFormId());
                selectStmt.bindString(3, info.getName());

                // Checked per product so existing targets are never overwritten with the product's
                // defaults.
                long recordCount = selectStmt.simpleQueryForLong();

                // Only create default order targets for products that have none yet
                if (recordCount == 0) {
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
                    // Days 1 to 7 are Monday to Sunday in the same order as the columns.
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

            // Without this mark, endTransaction rolls back every delete and insert above, so one
            // bad product leaves the previous data in place.
            database.setTransactionSuccessful();
        } catch (Exception exp) {
            // sql holds whichever statement text was last assigned, which inside the loop is the
            // OrderTarget query or insert rather than the failing product insert.
            Log.e("MyOrder", "Exception when store products to database: " + exp.getMessage() + "\n" + sql, exp);
            throw new DatabaseException(sql, exp.getMessage());
        } finally {
            database.endTransaction();
        }

        // These run after the commit in their own steps. A failure in them is thrown but does not
        // undo the stored products.
        setProductIndexAbbr(orderForm, info);

        updateOrderFormModifiedDate(orderForm, info);
    }

    /**
     * Gives each product on the form a stable index and abbreviation. Known product codes keep
     * their stored values. New codes are numbered after the highest stored index. For example,
     * stored indexes 0, 1 and 4 with two new products give 5 and 6; an empty table starts at 0.
     */
    public void setProductIndexAbbr(OrderForm orderForm, UserInfo info) throws DatabaseException {
        String sql = "SELECT * FROM ProductsIndexAbbr WHERE "
                + "orderFormId=" + orderForm.getOrderFormId() + " AND loginId=? COLLATE NOCASE";

        try {
            HashMap<String, ProductRow> productRows = new HashMap<String, ProductRow>();
            HashMap<String, ProductRow> newProductRows = new HashMap<String, ProductRow>();

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(info.getName())});

            // -1 lets the first new product get index 0 when nothing is stored.
            int maxIndex = -1;

            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position: orderFormId, productCode, abbr, productIndex.
                    int orderFormId = cursor.getInt(0);
                    String productCode = cursor.getString(1);
                    String abbr = cursor.getString(2);
                    int index = cursor.getInt(3);

                    if (index > maxIndex) {
                        maxIndex = index;
                    }

                    ProductRow row = new ProductRow(orderFormId, productCode, abbr, index);

                    // A duplicate product code keeps the last row read.
                    productRows.put(productCode, row);
                } while (cursor.moveToNext());
            }

            // Closed only on the normal path. An exception above skips this close.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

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

                    newProductRows.put(productRow.productCode, productRow);
                } else {
                    maxIndex++;
                    product.setIndex(maxIndex);

                    // The abbreviation is taken from the product as it is at this moment.
                    ProductRow row = new ProductRow(orderForm.getOrderFormId(), productCode, product.getAbbr(), maxIndex);

                    newProductRows.put(productCode, row);

                    hasNewProduct = true;
                }
            }

            // The table is rewritten only when a new product appears. Only products currently on
            // the form are written back, so rows for dropped products disappear at that point.
            // With no new product, nothing is written and stale rows stay.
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
                    // A failure here is only logged and the rewrite is rolled back. Products in
                    // memory already carry their new indexes, which are not stored.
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
     * Copies stored targets onto the form's products. Rows whose product code is not on the form
     * are skipped. Errors are logged and not rethrown, so products may keep their earlier values.
     */
    public void setOrderTargets(OrderForm orderForm, UserInfo info) throws DatabaseException {
        String sql = "SELECT * FROM OrderTarget WHERE orderFormId=" + orderForm.getOrderFormId()
                + " AND loginId=? COLLATE NOCASE";

        try {
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(info.getName())});

            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is productCode and columns 2 to 11 follow the insert order in
                    // storeProducts.
                    String productCode = cursor.getString(0);
                    String auto = cursor.getString(2);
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
     * The product in memory changes only after the UPDATE succeeds. If no OrderTarget row matches,
     * nothing is stored but the product still changes.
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

            product.setOrderTargetAuto(isAuto);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when update auto order target", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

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
     * dayOfWeek runs 1 = Monday to 7 = Sunday, matching the OrderTarget columns and
     * Product.getOrderTarget, not Calendar.DAY_OF_WEEK. Any other value leaves the column name
     * empty, so compiling the UPDATE fails and a DatabaseException is thrown.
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

        // The column name comes only from the fixed names in the switch above.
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
        ArrayList<Basket.Line> lines = basket.getAllLines();

        // Returning here also keeps the IN list from being built without placeholders. In that
        // case lastIndexOf(",") would be -1.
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
            sql = "SELECT * FROM ProductsIndexAbbr WHERE productCode IN  ( ";

            while (iterator.hasNext()) {
                String productCode = iterator.next();
                // One placeholder per code. For example, three codes give "IN  ( ?,?,? )" followed
                // by the login argument.
                sql += "?,";
                args.add(String.valueOf(productCode));
            }

            // Cuts off the trailing comma left by the loop.
            sql = sql.substring(0, sql.lastIndexOf(",")) + " )";
            sql += " AND loginId=? COLLATE NOCASE";
            args.add(String.valueOf(info.getName()));

            // Not filtered by order form, so a code stored under several forms ends up with
            // whichever row is read last.
            cursor = database.rawQuery(sql, args.toArray(new String[0]));

            if (cursor.moveToFirst()) {
                do {
                    int orderFormId = cursor.getInt(0);
                    String productCode = cursor.getString(1);
                    String abbr = cursor.getString(2);
                    int index = cursor.getInt(3);

                    ProductRow row = new ProductRow(orderFormId, productCode, abbr, index);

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
            sql = "SELECT orderFormId,abbr, modifiedDate,formIndex" +
                    " FROM OrderForms WHERE loginId=? COLLATE NOCASE";

            cursor = database.rawQuery(sql, new String[]{String.valueOf(info.getName())});

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String abbr = cursor.getString(1);
                    String modifiedDateStr = cursor.getString(2);
                    // Every modifiedDate must parse with DATE_FORMAT. One unparsable value aborts
                    // the whole method with a DatabaseException.
                    Date modifiedDate = DatabaseConstants.DATE_FORMAT.parse(modifiedDateStr);
                    Calendar modifiedCalendar = Calendar.getInstance();
                    modifiedCalendar.setTime(modifiedDate);
                    int index = cursor.getInt(3);

                    OrderFormRow row = new OrderFormRow(id, abbr, modifiedCalendar, index);

                    // Keyed by the id as text, matching the lookup below.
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

            // Lines whose product has no stored index are left unchanged.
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
     * Returns the newest order date for the login, or null when it cannot be parsed.
     */
    public Calendar getLatestOrderDate(UserInfo info) throws DatabaseException {
        String sql = "SELECT MAX(orderDate) FROM Orders WHERE loginId=? COLLATE NOCASE";
        try {
            Cursor cursor = database.rawQuery(sql, new String[]{info.getName()});

            Calendar calendar = null;

            // MAX always returns one row. With no orders its value is NULL, which getInt reads as
            // 0.
            if (cursor.moveToFirst()) {
                int orderDate = cursor.getInt(0);

                calendar = Calendar.getInstance();

                try {
                    // orderDate is stored as an integer in DATE_INT_FORMAT. A value that fails to
                    // parse gives null instead of an exception.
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

}
