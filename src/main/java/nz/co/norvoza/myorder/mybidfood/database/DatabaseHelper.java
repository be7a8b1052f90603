/*
 * Builds the app's local SQLite schema: tables for order forms, delivery days, products, orders,
 * invoices, order targets, warehouse contacts, checkout settings, accounts, public holidays and
 * credit requests. onCreate runs one private builder per table group in a fixed sequence. Each
 * builder drops its tables, recreates them, and wraps any failure in a DatabaseException that
 * carries the statement that failed. onUpgrade just calls onCreate, so a version change discards
 * every table with its rows and starts empty. Every table except usernamePassword ends its primary
 * key with loginId under NOCASE collation, so rows for different logins coexist and keys compare
 * case-insensitively.
 */
package nz.co.norvoza.myorder.mybidfood.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Opens or creates the file MyOrder.db at schema version 146 with the default cursor factory.
     * SQLiteOpenHelper compares this number with the version stored in the file. It calls onCreate
     * for a new file and onUpgrade when the stored number is lower, so raising the number is what
     * triggers a full rebuild.
     */
    public DatabaseHelper(Context context) {
        super(context, "MyOrder.db", null, 146);
    }

    /**
     * Runs the table builders one after another. No table declares a foreign key, so the order
     * only matters when something fails: the first builder that throws stops the sequence and
     * later tables are not created. Because that exception is caught and only logged, the call
     * still returns normally to SQLiteOpenHelper.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            createOrderFormTable(db);
            createDeliverDayTable(db);
            createProductTables(db);
            createOrdersTable(db);
            createInvoiceTables(db);
            createOrderTargetTable(db);
            createWarehouseContactTable(db);
            createCheckoutSettingTable(db);
            createLocalAccountTable(db);
            creatMyBidfoodAccountTable(db);
            createPublicHolidayTables(db);
            createCreditRequestTable(db);
            createUsernamePasswordTable(db);
        } catch (DatabaseException exp) {
            // Only the underlying error text is logged; the failing statement travels in
            // getSqlCommand and is not written out here.
            Log.e("MyOrder", "Exception when create tables: " + exp.getErrorMessage());
        }

    }

    private void createOrderFormTable(SQLiteDatabase db) throws DatabaseException {
        // Declared outside the try and reassigned before each execSQL, so the catch block reports
        // whichever statement, DROP or CREATE, was running at the moment of failure.
        String sql = "";
        try {
            // Dropping first lets the same method run against an existing database, as onUpgrade
            // does; a bare CREATE TABLE would fail there because the table already exists.
            sql = "DROP TABLE IF EXISTS OrderForms";
            db.execSQL(sql);
            // The key is form id plus loginId, both case-insensitive, so 'F1' and 'f1' under one
            // login collide while the same form id may appear once for each login.
            sql = "CREATE TABLE OrderForms ( orderFormId TEXT, abbr TEXT, name TEXT, description TEXT, modifiedDate TEXT, formIndex INTEGER, loginId TEXT, " +
                    "PRIMARY KEY (orderFormId COLLATE NOCASE, loginId COLLATE NOCASE )" +
                    ");";
            db.execSQL(sql);
        } catch (Exception exp) {
            Log.e("MyOrder", "Database exception when create OrderForm table: " + exp.getMessage());
            // Every builder catches any Exception, so callers only ever see DatabaseException; the
            // message is copied from the cause, but the cause object itself is not attached.
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    private void createDeliverDayTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS DeliverDays";
            db.execSQL(sql);

            // The weekday columns hold text flags that default to the string 'false', so any day
            // not supplied on insert stores 'false'. There is one row per warehouse account code
            // per login.
            sql = "CREATE TABLE DeliverDays ( " +
                    "warehouseID INTEGER, " +
                    "warehouseAccountCode TEXT, " +
                    "showAvailability TEXT, " +
                    "mon TEXT DEFAULT 'false', " +
                    "tue TEXT DEFAULT 'false', " +
                    "wed TEXT DEFAULT 'false', " +
                    "thu TEXT DEFAULT 'false', " +
                    "fri TEXT DEFAULT 'false', " +
                    "sat TEXT DEFAULT 'false', " +
                    "sun TEXT DEFAULT 'false', " +
                    "loginId TEXT, "+
                    " PRIMARY KEY (warehouseAccountCode COLLATE NOCASE, loginId COLLATE NOCASE ) " +
                    ");";
                db.execSQL(sql);
        } catch (Exception exp) {
                Log.e("MyOrder", "Database exception when create deliverDays table: " + exp.getMessage());
                throw new DatabaseException(sql, exp.getMessage());
        }
    }

    private void createProductTables(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS Products";
            db.execSQL(sql);

            // One row per product per order form per login, so a product code listed on two forms
            // is stored twice, each copy with its own sort order and substitution flags.
            sql = "CREATE TABLE Products ( " +
                    "productCode TEXT, " +
                    "description TEXT, " +
                    "inventoryGroup TEXT, " +
                    "category TEXT, " +
                    "productLine TEXT, " +
                    "brandDescription TEXT, " +
                    "packSize TEXT, " +
                    "extendedDisplay TEXT, " +
                    "imageId INTEGER, " +
                    "warehouseAccountNumber INTEGER, " +
                    "warehouseID INTEGER," +
                    "orderFormId TEXT, " +
                    "orderFormItemId INTEGER, " +
                    "productListItemId INTEGER, " +
                    "itemCode INTEGER, " +
                    "categoryId INTEGER, " +
                    "sortOrder INTEGER, " +
                    "isSubstitutingProduct TEXT, " +
                    "isSubstituted TEXT, " +
                    "isPreferredProduct TEXT, " +
                    "substitutingProductCode TEXT, " +
                    "substitutedProductCode TEXT, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (productCode COLLATE NOCASE,orderFormId COLLATE NOCASE,loginId COLLATE NOCASE) " +
                    ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS ProductUOM";
            db.execSQL(sql);

            // Adds uomName to the Products key, giving one price and unit-quantity row for each
            // unit a product is sold in on a form; a product sold both by carton and by each gets
            // two rows.
            sql = "CREATE TABLE ProductUOM ( " +
                    "productCode TEXT, " +
                    "orderFormId TEXT, " +
                    "type INTEGER, " +
                    "uomName TEXT, " +
                    "uomDescription TEXT, " +
                    "price REAL, " +
                    "qtyOfUnitUOM REAL, " +
                    "decimalAllowed TEXT, " +
                    "loginId TEXT, " +
                    "PRIMARY KEY (productCode COLLATE NOCASE,orderFormId COLLATE NOCASE,uomName COLLATE NOCASE,loginId COLLATE NOCASE) " +
                    ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS ProductsIndexAbbr";
            db.execSQL(sql);

            // Shares the Products key, so there is at most one abbreviation and index per product
            // per form per login.
            sql = "CREATE TABLE ProductsIndexAbbr ( " +
                    "orderFormId TEXT, " +
                    "productCode TEXT, " +
                    "abbr TEXT, " +
                    "productIndex INTEGER, " +
                    "loginId TEXT, " +
                    "PRIMARY KEY (productCode COLLATE NOCASE,orderFormId COLLATE NOCASE,loginId COLLATE NOCASE) " +
                    ");";

            db.execSQL(sql);
        }
        catch ( Exception exp) {
            Log.e("MyOrder", "Database exception when create product tables: " + exp.getMessage());
            throw new DatabaseException(sql, exp.getMessage());
        }
    }


    private void createOrdersTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS Orders";
            db.execSQL(sql);

            // Dates and status are stored as INTEGER. Orders and OrderHeaders share the key
            // orderNumber plus loginId, so each order has at most one row in each table.
            sql = "CREATE TABLE Orders ( " +
                    "orderNumber TEXT, " +
                    "customerRef TEXT, " +
                    "bidfoodRef TEXT, " +
                    "orderDate INTEGER, " +
                    "deliverDate INTEGER, " +
                    "orderStatus INTEGER, " +
                    "warehouseAccountCode TEXT, " +
                    "warehouseID INTEGER, " +
                    "warehouseAccountNumber INTEGER, " +

                    "webOrder TEXT, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (orderNumber COLLATE NOCASE,loginId COLLATE NOCASE)" +
                    ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS OrderLines";
            db.execSQL(sql);

            // uom is part of the key, so an order may list the same product once per unit. For
            // example, product P in 'CTN' and P in 'EA' are two lines, while a second P/'CTN' line
            // conflicts with the first.
            sql = "CREATE TABLE OrderLines ( " +
                    "orderNumber TEXT, " +
                    "productCode TEXT, " +
                    "description TEXT, " +
                    "itemCode TEXT, " +
                    "uom TEXT, " +
                    "note TEXT, " +
                    "packSize TEXT, " +
                    "quantity REAL, " +
                    "unitPrice REAL, " +
                    "totalExclu REAL, " +
                    "totalInclu REAL, " +
                    "gst REAL, " +
                    "loginId TEXT, "+
                    " PRIMARY KEY (orderNumber COLLATE NOCASE,productCode COLLATE NOCASE,uom COLLATE NOCASE, loginId COLLATE NOCASE) " +
                    ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS OrderHeaders";
            db.execSQL(sql);

            sql = "CREATE TABLE OrderHeaders ( " +
                    "orderNumber TEXT, " +
                    "specialInstruction TEXT, " +
                    "itemCount INTEGER, " +
                    "productCount INTEGER, " +
                    "totalExcl REAL, " +
                    "totalInclu REAL, " +
                    "totalGST REAL, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (orderNumber COLLATE NOCASE,loginId COLLATE NOCASE)" +
                    ");";
            db.execSQL(sql);
        }
        catch( Exception exp ) {
            // The error detail is not logged here; it reaches the log through the
            // DatabaseException message that onCreate prints.
            Log.e("MyOrder", "Exception when create orders table");
            throw  new DatabaseException(sql, exp.getMessage());
        }
    }


    private void createInvoiceTables(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS Invoices";
            db.execSQL(sql);

            // Keyed on invoiceNumber and loginId only; orderNumber is an ordinary column, so
            // several invoices may refer to the same order.
            sql = "CREATE TABLE Invoices (" +
                    "typeCode INTEGER, " +
                    "branchId INTEGER, " +
                    "warehouseID INTEGER, " +
                    "warehouseAccountNumber INTEGER, " +
                    "invoiceNumber TEXT, " +
                    "originalInvoiceNumber TEXT, " +
                    "orderNumber TEXT, " +
                    "invoiceReference TEXT, " +
                    "ourReference TEXT, " +
                    "warehouseAccountCode TEXT, " +
                    "customerReference TEXT, " +
                    "specialInstructions TEXT, " +
                    "totalIncl REAL, " +
                    "totalExcl REAL, " +
                    "gst REAL, " +
                    "invoiceDate INTEGER, " +
                    "invoiceWeekDay INTEGER, " +
                    "orderDate INTEGER, " +
                    "orderWeekDay INTEGER, " +
                    "deliverDate INTEGER, " +
                    "deliverWeekDay INTEGER, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (invoiceNumber COLLATE NOCASE,loginId COLLATE NOCASE)" +
                    ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS InvoiceLines";
            db.execSQL(sql);

            // As with OrderLines, the unit of measure is part of the key, so one invoice can carry
            // a product under several units.
            sql = "CREATE TABLE InvoiceLines ( " +
                    "invoiceNumber TEXT, " +
                    "productCode TEXT, " +
                    "description TEXT, " +
                    "brand TEXT, " +
                    "packSize TEXT, " +
                    "uom TEXT, " +
                    "unitPrice REAL, " +
                    "quantity REAL, " +
                    "ExtendedPrice REAL," +
                    "lineTax REAL, " +
                    "extendedPriceTaxIncl REAL, " +
                    "loginId TEXT, "+

                    "PRIMARY KEY (invoiceNumber COLLATE NOCASE,productCode COLLATE NOCASE,uom COLLATE NOCASE,loginId COLLATE NOCASE) " +
                    ");";
            db.execSQL(sql);

            Log.i("MyOrder", "Invoice tables created");
        }
        catch(Exception exp) {
            Log.e("MyOrder", "Exception when create invoice tables");
            throw  new DatabaseException(sql, exp.getMessage());
        }
    }



    /**
     * Builds five holiday-related tables in turn. Each DROP runs before its CREATE, so a failure
     * part way leaves the current table absent along with every table built after it, here and in
     * the later builders of onCreate.
     */
    private void createPublicHolidayTables(SQLiteDatabase db) throws DatabaseException {
        String sql = "";

        try {
            sql = "DROP TABLE IF EXISTS PublicHolidaysList";
            db.execSQL(sql);

            sql = "CREATE TABLE PublicHolidaysList ( " +
                    "name TEXT, " +
                    "type TEXT, " +
                    "isObserved TEXT, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (name COLLATE NOCASE,loginId COLLATE NOCASE ) " +
                    ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS PublicHolidayDates";
            db.execSQL(sql);

            // observedDate is TEXT and part of the key while the other dates are INTEGER, so a
            // holiday name can have one row per distinct observed date per login.
            sql = "CREATE TABLE PublicHolidayDates ( " +
                    "name TEXT, " +
                    "actualDate INTEGER, " +
                    "observedDate TEXT, " +
                    "secondObservedDate INTEGER, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (name COLLATE NOCASE,observedDate COLLATE NOCASE,loginId COLLATE NOCASE) " +
                    ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS extraDeliver";
            db.execSQL(sql);

            // The key joins holiday name, account code, date and login, so one holiday may be
            // listed for several accounts or dates. date is TEXT here but INTEGER in noDeliver.
            sql = "CREATE TABLE extraDeliver ( " +
                    "warehouseAccountCode TEXT, " +
                    "warehouseID INTEGER, " +
                    "name TEXT, " +
                    "date TEXT, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (name COLLATE NOCASE, warehouseAccountCode COLLATE NOCASE,date,loginId COLLATE NOCASE) " +
                    ");";

            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS noDeliver";
            db.execSQL(sql);

            sql = "CREATE TABLE noDeliver ( " +
                    "warehouseAccountCode TEXT, " +
                    "warehouseID INTEGER, " +
                    "name TEXT, " +
                    "date INTEGER, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (name COLLATE NOCASE,warehouseAccountCode COLLATE NOCASE,date,loginId COLLATE NOCASE) " +
                    ");";

            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS holidayDeliverSetup";
            db.execSQL(sql);

            // COLLATE NOCASE on the INTEGER date column only affects values stored as text;
            // integer dates still compare numerically.
            sql = "CREATE TABLE holidayDeliverSetup( " +
                    "name TEXT, " +
                    "date INTEGER, " +
                    "secondDate INTEGER, " +
                    "warehouseAccountCode TEXT, " +
                    "warehouseID INTEGER, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (name COLLATE NOCASE,date COLLATE NOCASE,warehouseAccountCode COLLATE NOCASE,loginId COLLATE NOCASE)" +
                    ");";
            db.execSQL(sql);

            Log.i("MyOrder", "Public holiday tables created");
        }
        catch( Exception exp ) {
            Log.e("MyOrder", "Exception when create public holiday tables");
            throw  new DatabaseException(sql, exp.getMessage());
        }
    }

    private void createOrderTargetTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS OrderTarget";
            db.execSQL(sql);
            // Per-weekday targets default to 0, so a row inserted with only some days set has a
            // zero target for the rest. There is one row per product per form per login.
            sql = "CREATE TABLE OrderTarget (" +
                    "productCode TEXT, " +
                    "orderFormId TEXT, " +
                    "OrderTargetAuto TEXT, " +
                    "orderTargetUOM TEXT, " +
                    "orderTargetUomQtyOfUnitUom REAL, " +
                    "orderTargetMonday REAL DEFAULT 0, " +
                    "orderTargetTuesday REAL DEFAULT 0, " +
                    "orderTargetWednesday REAL DEFAULT 0, " +
                    "orderTargetThursday REAL DEFAULT 0, " +
                    "orderTargetFriday REAL DEFAULT 0, " +
                    "orderTargetSaturday REAL DEFAULT 0, " +
                    "orderTargetSunday REAL DEFAULT 0, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (productCode COLLATE NOCASE,orderFormId COLLATE NOCASE,loginId COLLATE NOCASE) " +
                    ");";
            db.execSQL(sql);
        } catch( Exception exp) {
            Log.e("MyOrder", "Exception create order target table", exp);
            throw  new DatabaseException(sql, exp.getMessage());
        }

    }

    private void createWarehouseContactTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS warehouseContact";
            db.execSQL(sql);

            // Contacts are keyed by account code and email, so an account may have several
            // contacts but two sharing an email, case ignored, collide. warehouseoffice below
            // allows one office row per account per login.
            sql = "CREATE TABLE warehouseContact(warehouseID INTEGER, warehouseAccountCode TEXT, contactPerson TEXT, " +
                    "role TEXT, contactPersonEmail TEXT, contactPersonPhone TEXT, contactPersonMobile TEXT, loginId TEXT, PRIMARY KEY (warehouseAccountCode COLLATE NOCASE,contactPersonEmail COLLATE NOCASE,loginId COLLATE NOCASE)" +
                    ");";
            db.execSQL(sql);

            sql = "DROP TABLE IF EXISTS warehouseoffice";
            db.execSQL(sql);

            sql = "CREATE TABLE warehouseoffice(warehouseID INTEGER, warehouseAccountCode TEXT, address TEXT, city TEXT, postCode TEXT, phone TEXT, suburb TEXT, loginId TEXT, PRIMARY KEY (warehouseAccountCode COLLATE NOCASE,loginId COLLATE NOCASE)" +
                    ");";
            db.execSQL(sql);
        } catch( Exception exp ) {
            Log.e("MyOrder", "Exception create warehouse contact table", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

    }

    private void createCheckoutSettingTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS checkout";
            db.execSQL(sql);

            // Keyed on loginId alone, so each login holds a single row of checkout settings.
            sql = "CREATE TABLE checkout( basketConflictOp TEXT, backOrderOp TEXT, reminder TEXT,reminderHour REAL, " +
                    "interval INTEGER, autoCheckout TEXT, autoCheckoutMinute INTEGER, reference TEXT, musicPath TEXT, loginId TEXT, " +
                    "PRIMARY KEY (loginId COLLATE NOCASE) " +
                    ");";
            db.execSQL(sql);
        } catch( Exception exp ) {
            Log.e("MyOrder", "Exception create checkout setting table", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    private void createLocalAccountTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS LocalAccount";
            db.execSQL(sql);

            // Besides the username key, the UNIQUE constraint stops two local accounts under one
            // login from sharing an email compared case-insensitively. Under SQLite's rules, rows
            // with a NULL email never conflict with each other.
            sql = "CREATE TABLE LocalAccount(username TEXT, password TEXT,email TEXT, url TEXT, loginId TEXT, PRIMARY KEY (username COLLATE NOCASE,loginId COLLATE NOCASE ), UNIQUE (email COLLATE NOCASE, loginId COLLATE NOCASE )" +
                    ");";
            db.execSQL(sql);
        } catch( Exception exp ) {
            Log.e("MyOrder", "Exception create local account table", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

    }

    private void creatMyBidfoodAccountTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS MyBidfoodAccount";
            db.execSQL(sql);

            // One profile row per login, since loginId is the whole key.
            sql = "CREATE TABLE MyBidfoodAccount(accName TEXT, accCode TEXT, fName TEXT, lName TEXT, email TEXT, phone TEXT, mobile TEXT, loginId TEXT, " +
                    "PRIMARY KEY (loginId COLLATE NOCASE) " +
                    ");";
            db.execSQL(sql);
        } catch( Exception exp ) {
            Log.e("MyOrder", "Exception create mybidfood account table", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

    }

    private void createCreditRequestTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS CreditRequest";
            db.execSQL(sql);

            // Keyed like an invoice line, so there is at most one credit request per invoice,
            // product and unit per login. The photo column is a BLOB, so its bytes are stored in
            // the row itself.
            sql = "CREATE TABLE CreditRequest (" +
                    "invoiceNumber TEXT, " +
                    "productCode TEXT, " +
                    "productDescription TEXT, " +
                    "uom TEXT, " +
                    "invoicedQty REAL, " +
                    "qty REAL, " +
                    "creditQuantity REAL, " +
                    "creditNumber TEXT, " +
                    "createdDate INTEGER, " +
                    "emailDate INTEGER, " +
                    "creditDate INTEGER, " +
                    "reason INTEGER," +
                    "note TEXT," +
                    "photo BLOB," +
                    "localAccount TEXT, " +
                    "status INTEGER, " +
                    "loginId TEXT, "+
                    "PRIMARY KEY (invoiceNumber COLLATE NOCASE, productCode COLLATE NOCASE, uom COLLATE NOCASE, loginId COLLATE NOCASE ) " +

                    ");";
            db.execSQL(sql);
        } catch( Exception exp ) {
            Log.e("MyOrder", "Exception create mybidfood account table", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

    }

    private void createUsernamePasswordTable(SQLiteDatabase db) throws DatabaseException {
        String sql = "";
        try {
            sql = "DROP TABLE IF EXISTS usernamePassword";
            db.execSQL(sql);

            // Unlike every other table it has neither loginId nor NOCASE collation, so usernames
            // are unique across the whole database and compared case-sensitively.
            sql = "CREATE TABLE usernamePassword( " +
                    "username TEXT, " +
                    "password TEXT, " +
                    "PRIMARY KEY (username)" +
                    ");";
            db.execSQL(sql);
        } catch( Exception exp ) {
            Log.e("MyOrder", "Exception create username password table", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

    }

    /**
     * Ignores oldVersion and newVersion and reruns onCreate. Any upgrade, from whatever version,
     * therefore drops all tables with their rows and rebuilds the schema empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i("MyOrder", "Start Upgrade database");
        try {
            // onCreate already catches DatabaseException, which is the only exception type the
            // builders throw, so this catch only handles other exception types that reach it.
            onCreate(db);
        }
        catch (Exception exp) {
            Log.e("MyOrder", "Failed to update database", exp);
        }
    }

    private class OrderTargetRow {
        String productCode;
        int orderFormId;
        String uomName;
        String loginId;
    }
}
