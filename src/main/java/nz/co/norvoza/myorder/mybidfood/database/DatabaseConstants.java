/*
 * Holds the SQLite schema for the local store as string constants: for most tables a name, a
 * CREATE TABLE statement, column-name constants and a REPLACE INTO statement whose positional
 * placeholders callers in this package bind in column order. Every table except the
 * username/password one carries a loginId column inside its primary key, so rows written under
 * different logins sit side by side and a REPLACE only overwrites rows of the same login. Most key
 * columns use COLLATE NOCASE, so keys that differ only in ASCII letter case count as the same row.
 * Two shared date formatters are also exposed for turning dates into text and into eight-digit
 * numbers.
 */
package nz.co.norvoza.myorder.mybidfood.database;

import java.text.SimpleDateFormat;

/**
 * Only DATE_FORMAT and DATE_INT_FORMAT are public; every other constant has package access, so the
 * SQL text and column names can be used only from classes in this database package.
 */
public class DatabaseConstants {

    /**
     * Formats a date as four-digit year, two-digit month and day, a literal T, then 24-hour hours,
     * minutes and seconds, with no milliseconds or zone; no time zone is set, so format and parse
     * use the JVM default zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Gives eight digits with no separators; read as an int, the number grows with the date, so
     * these values compare and sort in calendar order.
     */
    public static final SimpleDateFormat DATE_INT_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * Bare file name with no directory part; where the file lives is decided by the code that
     * opens the database with it.
     */
    static final String DB_NAME = "MyOrder.db";

    /**
     * Column name shared by nearly every table below; the profile and checkout tables key on it
     * alone, and the rest put it in a composite key so each login keeps its own copy of the data.
     */
    static final String LOGIN_ID = "loginId";

    /**
     * These warehouse names are spliced into several statements as text, so renaming one changes
     * every table whose CREATE uses the constant, but not the Products or Orders CREATE
     * statements, which spell these names out literally.
     */
    static final String WAREHOUSE_ID = "warehouseID";
    static final String WAREHOUSE_ACCOUNT_NUMBER = "warehouseAccountNumber";
    static final String WAREHOUSE_ACCOUNT_CODE = "warehouseAccountCode";

    // Username and password table
    static final String USERNAME_PASSWORD_TABLE = "usernamePassword";
    /**
     * The key is username with SQLite's default binary collation, so names differing only in case
     * are separate rows; the table has no loginId column, so it keeps one row per username
     * regardless of login.
     */
    static final String CREATE_USERNAME_PASSWORD_TABLE = "CREATE TABLE " + USERNAME_PASSWORD_TABLE + "( username TEXT, password TEXT, PRIMARY KEY (username));";
    /**
     * REPLACE deletes any row with the same username before inserting the new pair, so saving
     * again for a known username overwrites its password instead of failing on the key.
     */
    static final String INSERT_INTO_USERNAME_PASSWORD = "REPLACE INTO " + USERNAME_PASSWORD_TABLE + "( username, password) VALUES (?, ?)";

    // My Bidfood Account
    static final String MY_BIDFOOD_ACCOUNT_TABLE = "MyBidfoodAccount";

    /**
     * One profile row per login: the key is loginId alone and case-insensitive, so a REPLACE under
     * 'Abc' overwrites the row saved earlier under 'abc'.
     */
    static final String CREATE_MY_BIDFOOD_ACCOUNT = "CREATE TABLE " + MY_BIDFOOD_ACCOUNT_TABLE + "(" +
            "accName TEXT, " +
            "accCode TEXT, " +
            "fName TEXT, " +
            "lName TEXT, " +
            "email TEXT, " +
            "phone TEXT, " +
            "mobile TEXT, " +
            "loginId TEXT, " +
            "PRIMARY KEY (loginId COLLATE NOCASE) );";

    /**
     * Column names for reading the profile row back; the key column is read through the shared
     * LOGIN_ID constant rather than a name of its own.
     */
    static final String MY_BIDFOOD_ACCOUNT_ACCOUNT_NAME = "accName";
    static final String MY_BIDFOOD_ACCOUNT_ACCOUNT_CODE = "accCode";
    static final String MY_BIDFOOD_ACCOUNT_FIRST_NAME = "fName";
    static final String MY_BIDFOOD_ACCOUNT_LAST_NAME = "lName";
    static final String MY_BIDFOOD_ACCOUNT_EMAIL = "email";
    static final String MY_BIDFOOD_ACCOUNT_PHONE = "phone";
    static final String MY_BIDFOOD_ACCOUNT_MOBILE = "mobile";

    /**
     * Because REPLACE deletes the old row before inserting, every column must be bound on each
     * save; a column bound to null ends up NULL rather than keeping its earlier value.
     */
    static final String INSERT_MY_BIDFOOD_ACCOUNT = "REPLACE INTO " + MY_BIDFOOD_ACCOUNT_TABLE +
            " ( accName, accCode, fName, lName, email, phone, mobile, loginId  ) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    // Order Forms
    static final String ORDER_FORMS_TABLE = "OrderForms";
    /**
     * Column shared by the form, product, index, unit and target tables, and part of the primary
     * key in each of them.
     */
    static final String ORDER_FORM_ID = "orderFormId";

    /**
     * Keyed by form id and login, both case-insensitive, so the same form id saved under two
     * logins gives two rows, while 'F1' and 'f1' under one login are a single row.
     */
    static final String CREATE_ORDER_FORMS_TABLE = "CREATE TABLE " + ORDER_FORMS_TABLE + " ( " +
            "orderFormId TEXT, " +
            "abbr TEXT, " +
            "name TEXT, " +
            "description TEXT, " +
            "modifiedDate TEXT, " +
            "formIndex INTEGER, " +
            "loginId TEXT, PRIMARY KEY (orderFormId COLLATE NOCASE, loginId COLLATE NOCASE ));";

    /**
     * The texts abbr and name reappear as column names in the product index and holiday tables, so
     * a query joining those tables must qualify these columns by table or SQLite reports an
     * ambiguous column name.
     */
    static final String ORDER_FORMS_TABLE_ABBR = "abbr";
    static final String ORDER_FORM_NAME = "name";
    static final String ORDER_FORM_DESCRIPTION = "description";
    static final String ORDER_FORMS_TABLE_MODIFIED_DATE = "modifiedDate";
    /**
     * formIndex is INTEGER, so values bound as numbers sort numerically, placing 2 before 10.
     */
    static final String ORDER_FORMS_TABLE_INDEX = "formIndex";

    /**
     * Seven placeholders for the seven listed columns, built from the constants above; the CREATE
     * statement spells its names literally, so renaming a constant also means editing that
     * statement by hand.
     */
    static final String INSERT_ORDER_FORMS_TABLE =
            "REPLACE INTO " + ORDER_FORMS_TABLE +
                    "(" + ORDER_FORM_ID + "," + ORDER_FORMS_TABLE_ABBR + "," + ORDER_FORM_NAME + ", " + ORDER_FORM_DESCRIPTION + ", " + ORDER_FORMS_TABLE_MODIFIED_DATE + "," + ORDER_FORMS_TABLE_INDEX + "," + LOGIN_ID +
                    " ) VALUES (?, ?, ?, ?, ?, ?, ?)";

    // Products table
    static final String PRODUCTS_TABLE = "Products";

    /**
     * One row per product per order form per login, so a product listed on two forms is stored
     * twice with its own ids and sort order each time. SQLite lets key columns of an ordinary
     * rowid table hold NULL and treats each NULL as distinct, so a row bound with a null
     * productCode is never replaced and every save of it adds another row.
     */
    static final String CREATE_PRODUCTS_TABLE = "CREATE TABLE " + PRODUCTS_TABLE + " ( " +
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
            "loginId TEXT, PRIMARY KEY (productCode COLLATE NOCASE,orderFormId COLLATE NOCASE,loginId COLLATE NOCASE) );";

    /**
     * Shared product key column, used by products, indexes, units, targets, order lines, invoice
     * lines and credit requests; the line and credit tables reuse this constant instead of
     * defining their own.
     */
    static final String PRODUCT_CODE = "productCode";
    /**
     * The same text names the description columns of the order form, order line and invoice line
     * tables; each constant refers only to its own table's column.
     */
    static final String PRODUCTS_TABLE_PRODUCT_DESCRIPTION = "description";
    static final String PRODUCTS_TABLE_PRODUCT_INVENTORY_GROUP = "inventoryGroup";
    static final String PRODUCTS_TABLE_PRODUCT_CATEGORY = "category";
    static final String PRODUCTS_TABLE_PRODUCT_PRODUCT_LINE = "productLine";
    static final String PRODUCTS_TABLE_PRODUCT_BRAND_DESCRIPTION = "brandDescription";
    static final String PRODUCTS_TABLE_PRODUCT_PACK_SIZE = "packSize";
    static final String PRODUCTS_TABLE_PRODUCT_EXTENDED_DISPLAY = "extendedDisplay";
    /**
     * imageId is declared INTEGER, so under SQLite's column affinity a bound string that looks
     * like an integer is stored as a number.
     */
    static final String PRODUCTS_TABLE_PRODUCT_IMAGE_ID = "imageId";
    static final String PRODUCTS_TABLE_PRODUCT_ORDER_FORM_ITEM_ID = "orderFormItemId";
    static final String PRODUCTS_TABLE_PRODUCT_PRODUCT_LIST_ITEM_ID = "productListItemId";
    static final String PRODUCTS_TABLE_PRODUCT_ITEM_CODE = "itemCode";
    static final String PRODUCTS_TABLE_PRODUCT_CATEGORY_ID = "categoryId";
    /**
     * sortOrder is INTEGER, so ORDER BY on it puts 2 before 10, where a TEXT column would put '10'
     * first.
     */
    static final String PRODUCTS_TABLE_PRODUCT_SORT_ORDER = "sortOrder";
    /**
     * The three is-flags are TEXT, so they hold exactly the string the caller binds; filters must
     * compare against the same strings the writer used.
     */
    static final String PRODUCTS_TABLE_PRODUCT_IS_SUBSTITUTING_PRODUCT = "isSubstitutingProduct";
    static final String PRODUCTS_TABLE_PRODUCT_IS_SUBSTITUTED = "isSubstituted";
    static final String PRODUCTS_TABLE_PRODUCT_IS_PREFERRED_PRODUCT = "isPreferredProduct";
    /**
     * Codes of the product on the other side of a substitution; they are plain TEXT columns, and
     * the schema does not check that the code exists in this table.
     */
    static final String PRODUCTS_TABLE_PRODUCT_SUBSTITUTING_PRODUCT_CODE = "substitutingProductCode";
    static final String PRODUCTS_TABLE_PRODUCT_SUBSTITUTED_PRODUCT_CODE = "substitutedProductCode";

    /**
     * Callers bind 23 values by position in exactly this column order; adding a column means
     * adding it both here and to the placeholder list at the same position.
     */
    static final String INSERT_PRODUCTS_TABLE =
            "REPLACE INTO " + PRODUCTS_TABLE + " ( " +
                    PRODUCT_CODE + ", " +
                    PRODUCTS_TABLE_PRODUCT_DESCRIPTION + ", " +
                    PRODUCTS_TABLE_PRODUCT_INVENTORY_GROUP + ", " +
                    PRODUCTS_TABLE_PRODUCT_CATEGORY + ", " +
                    PRODUCTS_TABLE_PRODUCT_PRODUCT_LINE + ", " +
                    PRODUCTS_TABLE_PRODUCT_BRAND_DESCRIPTION + ", " +
                    PRODUCTS_TABLE_PRODUCT_PACK_SIZE + ", " +
                    PRODUCTS_TABLE_PRODUCT_EXTENDED_DISPLAY + ", " +
                    PRODUCTS_TABLE_PRODUCT_IMAGE_ID + ", " +
                    WAREHOUSE_ACCOUNT_NUMBER + ", " +
                    WAREHOUSE_ID + ", " +
                    ORDER_FORM_ID + ", " +
                    PRODUCTS_TABLE_PRODUCT_ORDER_FORM_ITEM_ID + ", " +
                    PRODUCTS_TABLE_PRODUCT_PRODUCT_LIST_ITEM_ID + ", " +
                    PRODUCTS_TABLE_PRODUCT_ITEM_CODE + ", " +
                    PRODUCTS_TABLE_PRODUCT_CATEGORY_ID + ", " +
                    PRODUCTS_TABLE_PRODUCT_SORT_ORDER + ", " +
                    PRODUCTS_TABLE_PRODUCT_IS_SUBSTITUTING_PRODUCT + ", " +
                    PRODUCTS_TABLE_PRODUCT_IS_SUBSTITUTED + ", " +
                    PRODUCTS_TABLE_PRODUCT_IS_PREFERRED_PRODUCT + ", " +
                    PRODUCTS_TABLE_PRODUCT_SUBSTITUTING_PRODUCT_CODE + ", " +
                    PRODUCTS_TABLE_PRODUCT_SUBSTITUTED_PRODUCT_CODE + ", " +
                    LOGIN_ID + " ) " +
                    " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    // Products Index Abbr
    static final String PRODUCT_INDEX_TABLE = "ProductsIndexAbbr";

    /**
     * Uses the same three key columns as Products, so each product row on a form can have at most
     * one index row under a given login.
     */
    static final String CREATE_PRODUCT_INDEX_TABLE = "CREATE TABLE " + PRODUCT_INDEX_TABLE + " ( " +
            "orderFormId TEXT, " +
            "productCode TEXT, " +
            "abbr TEXT, " +
            "productIndex INTEGER, " +
            "loginId TEXT, " +
            "PRIMARY KEY (productCode COLLATE NOCASE,orderFormId COLLATE NOCASE,loginId COLLATE NOCASE) );";

    // Product Index
    static final String PRODUCT_INDEX_TABLE_ABBR = "abbr";
    /**
     * Name of the INTEGER position column; this table's abbr column shares its text with the order
     * form table's abbr.
     */
    static final String PRODUCT_INDEX_TABLE_INDEX = "productIndex";

    /**
     * Binding order starts with the form id and then productCode, whereas the table's key lists
     * productCode first; callers must follow this statement's order.
     */
    static final String INSERT_PRODUCT_INDEX_TABLE =
            "REPLACE INTO " + PRODUCT_INDEX_TABLE +
                    " ( " + ORDER_FORM_ID + ", " +
                    PRODUCT_CODE + ", " + PRODUCT_INDEX_TABLE_ABBR + ", " + PRODUCT_INDEX_TABLE_INDEX + ", " + LOGIN_ID + " ) VALUES(?,?,?,?,?)";

    // Product UOM table
    static final String PRODUCT_UOM_TABLE = "ProductUOM";

    /**
     * Adds uomName to the product, form and login key, so a product can have several unit rows on
     * one form, each with its own price and qtyOfUnitUOM; saving the same unit name again, in any
     * ASCII case, replaces that unit's row.
     */
    static final String CREATE_PRODUCT_UOM_TABLE =
            "CREATE TABLE " + PRODUCT_UOM_TABLE + " ( " +
                    "productCode TEXT, " +
                    "orderFormId TEXT, " +
                    "type INTEGER, " +
                    "uomName TEXT, " +
                    "uomDescription TEXT, " +
                    "price REAL, " +
                    "qtyOfUnitUOM REAL, " +
                    "decimalAllowed TEXT, " +
                    "loginId TEXT, " +
                    "PRIMARY KEY (productCode COLLATE NOCASE,orderFormId COLLATE NOCASE,uomName COLLATE NOCASE,loginId COLLATE NOCASE) );";

    /**
     * type is INTEGER here; the holiday list table also has a column named type, but declares it
     * TEXT.
     */
    static final String PRODUCT_UOM_TABLE_TYPE = "type";
    static final String PRODUCT_UOM_TABLE_NAME = "uomName";
    static final String PRODUCT_UOM_TABLE_DESCRIPTION = "uomDescription";
    /**
     * qtyOfUnitUOM and price are REAL, so they hold doubles; a price such as 0.1 is stored as the
     * nearest binary double rather than an exact decimal.
     */
    static final String PRODUCT_UOM_TABLE_QTY_OF_UNIT_UOM = "qtyOfUnitUOM";
    static final String PRODUCT_UOM_TABLE_PRICE = "price";
    /**
     * decimalAllowed is TEXT, holding whatever string the caller binds for the flag.
     */
    static final String PRODUCT_UOM_TABLE_IS_DECIMAL_ALLOWED = "decimalAllowed";

    /**
     * price is bound before qtyOfUnitUOM, matching the CREATE statement, even though the constants
     * above declare them the other way round.
     */
    static final String INSERT_PRODUCT_UOM_TABLE =
            "REPLACE INTO " + PRODUCT_UOM_TABLE +
                    " ( " + PRODUCT_CODE + ", "  +
                    ORDER_FORM_ID + ", " + PRODUCT_UOM_TABLE_TYPE + ", " + PRODUCT_UOM_TABLE_NAME + ", " + PRODUCT_UOM_TABLE_DESCRIPTION + ", " +
                    PRODUCT_UOM_TABLE_PRICE + ", " + PRODUCT_UOM_TABLE_QTY_OF_UNIT_UOM + ", " + PRODUCT_UOM_TABLE_IS_DECIMAL_ALLOWED + ", " + LOGIN_ID + " )  VALUES(?,?,?,?,?,?,?, ?, ?)";


    // Warehouse contact table
    static final String WAREHOUSE_CONTACT_TABLE = "warehouseContact";

    /**
     * Contact column names; role is a plain name while the others carry a contactPerson prefix, so
     * they do not clash with the office table's phone column.
     */
    static final String WAREHOUSE_CONTACT_PERSON = "contactPerson";
    static final String WAREHOUSE_CONTACT_PERSON_ROLE = "role";
    static final String WAREHOUSE_CONTACT_PERSON_EMAIL = "contactPersonEmail";
    static final String WAREHOUSE_CONTACT_PERSON_PHONE = "contactPersonPhone";
    static final String WAREHOUSE_CONTACT_PERSON_MOBILE = "contactPersonMobile";

    /**
     * Keyed by account code, contact email and login, all case-insensitive: two contacts with the
     * same email under one account share a row and the later REPLACE wins, while a contact with a
     * null email never matches a key, so each save of it adds a row. warehouseID is stored but is
     * not part of the key.
     */
    static final String CREATE_WAREHOUSE_CONTACT =
            "CREATE TABLE " + WAREHOUSE_CONTACT_TABLE + "(" +
                    WAREHOUSE_ID + " INTEGER, " +
                    WAREHOUSE_ACCOUNT_CODE + " TEXT, " +
                    WAREHOUSE_CONTACT_PERSON + " TEXT, " +
                    WAREHOUSE_CONTACT_PERSON_ROLE + " TEXT, " +
                    WAREHOUSE_CONTACT_PERSON_EMAIL + " TEXT, " +
                    WAREHOUSE_CONTACT_PERSON_PHONE + " TEXT, " +
                    WAREHOUSE_CONTACT_PERSON_MOBILE + " TEXT, " +
                    LOGIN_ID + " TEXT, " +
                    "PRIMARY KEY (warehouseAccountCode COLLATE NOCASE,contactPersonEmail COLLATE NOCASE,loginId COLLATE NOCASE));";

    /**
     * Column names here come from the same constants as the CREATE statement, but the PRIMARY KEY
     * clause there spells them literally, so renaming one of those constants also requires editing
     * that clause.
     */
    static final String INSERT_WAREHOUSE_CONTACT =
            "REPLACE INTO " + WAREHOUSE_CONTACT_TABLE +
                    "(" + WAREHOUSE_ID + ", " + WAREHOUSE_ACCOUNT_CODE + "," +
                    WAREHOUSE_CONTACT_PERSON + ", " + WAREHOUSE_CONTACT_PERSON_ROLE + "," + WAREHOUSE_CONTACT_PERSON_EMAIL + ", " +
                    WAREHOUSE_CONTACT_PERSON_PHONE + ", " + WAREHOUSE_CONTACT_PERSON_MOBILE + ", " + LOGIN_ID + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    // Warehouse office table
    static final String WAREHOUSE_OFFICE_TABLE = "warehouseoffice";

    /**
     * The office phone column is named plain phone, the same text as the profile table's phone
     * column; each is read through its own constant.
     */
    static final String WAREHOUSE_OFFICE_ADDRESS = "address";
    static final String WAREHOUSE_OFFICE_CITY = "city";
    static final String WAREHOUSE_OFFICE_POSTCODE = "postCode";
    static final String WAREHOUSE_OFFICE_PHONE = "phone";
    static final String WAREHOUSE_OFFICE_SUBURB = "suburb";

    /**
     * Keyed by account code and login only, so each account code keeps a single office row per
     * login; saving a second office for that code replaces the first, even with a different
     * warehouseID.
     */
    static final String CREATE_WAREHOUSE_OFFICE =
            "CREATE TABLE " + WAREHOUSE_OFFICE_TABLE + "(" +
                    WAREHOUSE_ID + " INTEGER, " +
                    WAREHOUSE_ACCOUNT_CODE + " TEXT, " +
                    WAREHOUSE_OFFICE_ADDRESS + " TEXT, " +
                    WAREHOUSE_OFFICE_CITY + " TEXT, " +
                    WAREHOUSE_OFFICE_POSTCODE + " TEXT, " +
                    WAREHOUSE_OFFICE_PHONE + " TEXT, " +
                    WAREHOUSE_OFFICE_SUBURB + " TEXT, " +
                    LOGIN_ID + " TEXT, " +
                    "PRIMARY KEY (warehouseAccountCode COLLATE NOCASE,loginId COLLATE NOCASE));";

    /**
     * Same eight-column shape as the contact insert: warehouseID and account code first, loginId
     * last, with the five office fields in between in declared order.
     */
    static final String INSERT_WAREHOUSE_OFFICE =
            "REPLACE INTO " + WAREHOUSE_OFFICE_TABLE + "(" + WAREHOUSE_ID + ", " + WAREHOUSE_ACCOUNT_CODE + "," +
                    WAREHOUSE_OFFICE_ADDRESS + ", " + WAREHOUSE_OFFICE_CITY + " , " + WAREHOUSE_OFFICE_POSTCODE + " , " +
                    WAREHOUSE_OFFICE_PHONE + " , " + WAREHOUSE_OFFICE_SUBURB + " , " + LOGIN_ID + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    // Deliver days table
    static final String DELIVER_DAY_TABLE = "DeliverDays";

    /**
     * showAvailability is TEXT with no default, so a row written without it holds NULL, unlike the
     * day columns.
     */
    static final String DELIVER_DAY_TABLE_SHOW_AVAILABILITY = "showAvailability";
    /**
     * Day 1 is mon and day 7 is sun, so the numbering starts on Monday.
     */
    static final String DELIVER_DAY_TABLE_DELIVER_DAY_1 = "mon";
    static final String DELIVER_DAY_TABLE_DELIVER_DAY_2 = "tue";
    static final String DELIVER_DAY_TABLE_DELIVER_DAY_3 = "wed";
    static final String DELIVER_DAY_TABLE_DELIVER_DAY_4 = "thu";
    static final String DELIVER_DAY_TABLE_DELIVER_DAY_5 = "fri";
    static final String DELIVER_DAY_TABLE_DELIVER_DAY_6 = "sat";
    static final String DELIVER_DAY_TABLE_DELIVER_DAY_7 = "sun";

    /**
     * Each day column defaults to the text 'false', but a default applies only when an insert
     * leaves the column out; INSERT_DELIVER_DAYS_TABLE lists all seven, so binding null there
     * stores NULL, not 'false'. The key is account code plus login, giving one schedule row per
     * account.
     */
    static final String CREATE_DELIVER_DAY_TABLE = "CREATE TABLE " + DELIVER_DAY_TABLE + " ( " +
            WAREHOUSE_ID + " INTEGER, " +
            WAREHOUSE_ACCOUNT_CODE + " TEXT, " +
            DELIVER_DAY_TABLE_SHOW_AVAILABILITY + " TEXT, " +
            DELIVER_DAY_TABLE_DELIVER_DAY_1 + " TEXT DEFAULT 'false', " +
            DELIVER_DAY_TABLE_DELIVER_DAY_2 + " TEXT DEFAULT 'false', " +
            DELIVER_DAY_TABLE_DELIVER_DAY_3 + " TEXT DEFAULT 'false', " +
            DELIVER_DAY_TABLE_DELIVER_DAY_4 + " TEXT DEFAULT 'false', " +
            DELIVER_DAY_TABLE_DELIVER_DAY_5 + " TEXT DEFAULT 'false', " +
            DELIVER_DAY_TABLE_DELIVER_DAY_6 + " TEXT DEFAULT 'false', " +
            DELIVER_DAY_TABLE_DELIVER_DAY_7 + " TEXT DEFAULT 'false', " +
            LOGIN_ID + " TEXT, " +
            " PRIMARY KEY (warehouseAccountCode COLLATE NOCASE, loginId COLLATE NOCASE ) );";

    /**
     * Eleven values: warehouseID, account code, showAvailability, the days mon to sun, then
     * loginId; REPLACE drops the old schedule row for that account and login first, so the whole
     * week must be supplied each time.
     */
    static final String INSERT_DELIVER_DAYS_TABLE =
            "REPLACE INTO " + DELIVER_DAY_TABLE +
                    "( " + WAREHOUSE_ID + ", " + WAREHOUSE_ACCOUNT_CODE + ", " + DELIVER_DAY_TABLE_SHOW_AVAILABILITY + ", " +
                    DELIVER_DAY_TABLE_DELIVER_DAY_1 + ", " + DELIVER_DAY_TABLE_DELIVER_DAY_2 + ", " +
                    DELIVER_DAY_TABLE_DELIVER_DAY_3 + ", " + DELIVER_DAY_TABLE_DELIVER_DAY_4 + ", " +
                    DELIVER_DAY_TABLE_DELIVER_DAY_5 + ", " + DELIVER_DAY_TABLE_DELIVER_DAY_6 + ", " +
                    DELIVER_DAY_TABLE_DELIVER_DAY_7 + ", " + LOGIN_ID + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Local account table
    static final String LOCAL_ACCOUNT_TABLE = "LocalAccount";
    /**
     * Both the key on username and login and the UNIQUE pair on email and login are
     * case-insensitive, so one REPLACE can remove two rows: saving user 'b' with the email of user
     * 'a' deletes a's row for the email clash and any old 'b' row for the username, then inserts
     * one row. NULL emails count as distinct, so several rows may lack an email.
     */
    static final String CREATE_LOCAL_ACCOUNT = "CREATE TABLE " + LOCAL_ACCOUNT_TABLE + "(" +
            "username TEXT" + ", " +
            "password TEXT" + "," +
            "email TEXT" + ", " +
            "url TEXT" + ", " +
            "loginId TEXT" + ", " +
            "PRIMARY KEY (username COLLATE NOCASE,loginId COLLATE NOCASE )" + ", " +
            "UNIQUE (email COLLATE NOCASE, loginId COLLATE NOCASE ));";
    /**
     * Column names for reading local accounts; the login column is read through LOGIN_ID.
     */
    static final String LOCAL_ACCOUNT_USERNAME = "username";
    static final String LOCAL_ACCOUNT_PASSWORD = "password";
    static final String LOCAL_ACCOUNT_EMAIL = "email";
    static final String LOCAL_ACCOUNT_URL = "url";
    /**
     * A clash on either the username key or the email constraint never raises an error here, since
     * REPLACE resolves both by deleting the conflicting rows.
     */
    static final String INSERT_LOCAL_ACCOUNT = "REPLACE INTO " + LOCAL_ACCOUNT_TABLE + "(" +
            LOCAL_ACCOUNT_USERNAME + ", " + LOCAL_ACCOUNT_PASSWORD + "," + LOCAL_ACCOUNT_EMAIL + "," + LOCAL_ACCOUNT_URL + ", " + LOGIN_ID + " ) VALUES (?,?,?, ?, ?)";

    // Order Header table
    static final String ORDER_HEADERS_TABLE = "OrderHeaders";
    /**
     * One header per order number per login; saving the same order number again, in any ASCII
     * case, replaces the earlier header. Item and product counts are INTEGER and the three totals
     * REAL.
     */
    static final String CREATE_ORDER_HEADERS_TABLE =
            "CREATE TABLE " + ORDER_HEADERS_TABLE + " ( " +
                    "orderNumber TEXT, " +
                    "specialInstruction TEXT, " +
                    "itemCount INTEGER, " +
                    "productCount INTEGER, " +
                    "totalExcl REAL, " +
                    "totalInclu REAL, " +
                    "totalGST REAL, " +
                    "loginId TEXT, " +
                    "PRIMARY KEY (orderNumber " + "COLLATE NOCASE,loginId COLLATE NOCASE));";

    /**
     * The exclusive total is totalExcl here but totalExclu in the order lines table, so these
     * constants are not interchangeable between the two tables.
     */
    static final String ORDER_HEADERS_ORDER_NUMBER = "orderNumber";
    static final String ORDER_HEADERS_SPECIAL_INSTRUCTION = "specialInstruction";
    static final String ORDER_HEADERS_ITEM_COUNT = "itemCount";
    static final String ORDER_HEADERS_PRODUCT_COUNT = "productCount";
    static final String ORDER_HEADERS_TOTAL_EXCLU = "totalExcl";
    static final String ORDER_HEADERS_TOTAL_INCLU = "totalInclu";
    static final String ORDER_HEADERS_TOTAL_GST = "totalGST";

    /**
     * Eight values, order number first and loginId last, in the same order as the CREATE
     * statement's columns.
     */
    static final String INSERT_ORDER_HEADERS_TABLE = "REPLACE INTO " + ORDER_HEADERS_TABLE + " ( " +
            ORDER_HEADERS_ORDER_NUMBER + ", " +
            ORDER_HEADERS_SPECIAL_INSTRUCTION + ", " +
            ORDER_HEADERS_ITEM_COUNT + ", " +
            ORDER_HEADERS_PRODUCT_COUNT + ", " +
            ORDER_HEADERS_TOTAL_EXCLU + ", " +
            ORDER_HEADERS_TOTAL_INCLU + ", " +
            ORDER_HEADERS_TOTAL_GST + ", " +
            LOGIN_ID + " ) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    // Order Line table
    static final String ORDER_LINES_TABLE = "OrderLines";
    /**
     * Adds productCode and uom to the order number and login, so one order can hold the same
     * product in two units as two lines, while a second line for the same product and unit
     * replaces the first instead of adding to its quantity. itemCode is TEXT here, though Products
     * declares it INTEGER.
     */
    static final String CREATE_ORDER_LINES_TABLE =
            "CREATE TABLE " + ORDER_LINES_TABLE + " ( " +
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
                    "loginId TEXT,  " +
                    "PRIMARY KEY (orderNumber COLLATE NOCASE,productCode COLLATE NOCASE,uom COLLATE NOCASE, loginId COLLATE NOCASE) );";

    /**
     * The line table's orderNumber uses the same text as the header's, so lines and headers can be
     * matched on it together with loginId.
     */
    static final String ORDER_LINES_ORDER_NUMBER = "orderNumber";
    static final String ORDER_LINES_DESCRIPTION = "description";
    static final String ORDER_LINES_ITEM_CODE = "itemCode";
    static final String ORDER_LINES_UOM = "uom";
    static final String ORDER_LINES_NOTE = "note";
    static final String ORDER_LINES_PACK_SIZE = "packSize";
    /**
     * quantity, unitPrice and the three money columns are REAL, so fractional quantities and
     * amounts are stored as doubles.
     */
    static final String ORDER_LINES_QUANTITY = "quantity";
    static final String ORDER_LINES_UNIT_PRICE = "unitPrice";
    static final String ORDER_LINES_TOTAL_EXCLU = "totalExclu";
    static final String ORDER_LINES_TOTAL_INCLU = "totalInclu";
    static final String ORDER_LINES_GST = "gst";

    /**
     * Thirteen values: the twelve line fields in declared order and loginId last, with productCode
     * from the shared constant in second place.
     */
    static final String INSERT_ORDER_LINES_TABLE =
            "REPLACE INTO " + ORDER_LINES_TABLE + " ( " +
                    ORDER_LINES_ORDER_NUMBER + ", " +
                    PRODUCT_CODE + ", " +
                    ORDER_LINES_DESCRIPTION + ", " +
                    ORDER_LINES_ITEM_CODE + ", " +
                    ORDER_LINES_UOM + ", " +
                    ORDER_LINES_NOTE + ", " +
                    ORDER_LINES_PACK_SIZE + ", " +
                    ORDER_LINES_QUANTITY + ", " +
                    ORDER_LINES_UNIT_PRICE + ", " +
                    ORDER_LINES_TOTAL_EXCLU + ", " +
                    ORDER_LINES_TOTAL_INCLU + ", " +
                    ORDER_LINES_GST + ", " +
                    LOGIN_ID + " ) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Public holiday dates table
    static final String PUBLIC_HOLIDAY_DATES_TABLE = "PublicHolidayDates";
    /**
     * Keyed by holiday name, observedDate and login; observedDate is TEXT while actualDate and
     * secondObservedDate are INTEGER, so the key's date is compared as text, case-insensitively.
     */
    static final String CREATE_PUBLIC_HOLIDAY_DATES_TABLE =
            "CREATE TABLE " + PUBLIC_HOLIDAY_DATES_TABLE + " ( " +
                    "name TEXT, " +
                    "actualDate INTEGER, " +
                    "observedDate TEXT, " +
                    "secondObservedDate INTEGER, " +
                    "loginId TEXT, " +
                    "PRIMARY KEY (name COLLATE NOCASE,observedDate COLLATE NOCASE,loginId COLLATE NOCASE) );";

    /**
     * Holiday column names; HOLIDAY_NAME also supplies the name column of the extra-deliver,
     * no-deliver and holiday list tables.
     */
    static final String HOLIDAY_NAME = "name";
    static final String HOLIDAY_ACTUAL_DATE = "actualDate";
    static final String HOLIDAY_OBSERVED_DATE = "observedDate";
    static final String HOLIDAY_SECOND_OBSERVED_DATE = "secondObservedDate";

    /**
     * A second save of the same holiday with a different observedDate adds a new row, because
     * observedDate is part of the key; the same observedDate replaces the old row.
     */
    static final String INSERT_PUBLIC_HOLIDAY_DATES =
            "REPLACE INTO " + PUBLIC_HOLIDAY_DATES_TABLE +
                    "( " + HOLIDAY_NAME + ", " + HOLIDAY_ACTUAL_DATE + ", " + HOLIDAY_OBSERVED_DATE + ", " +
                    HOLIDAY_SECOND_OBSERVED_DATE + ", " + LOGIN_ID + "  ) VALUES (?, ?, ?, ?, ?)";

    // Extra deliver day table
    static final String HOLIDAY_EXTRA_DELIVER_TABLE = "extraDeliver";
    /**
     * Both the extra- and no-deliver tables call their date column date, but here it is TEXT and
     * in the no-deliver table INTEGER.
     */
    static final String HOLIDAY_EXTRA_DELIVER_DATE = "date";
    /**
     * Keyed by holiday name, account code, date and login; date has no NOCASE and so compares with
     * the default binary collation, while the other three ignore ASCII case. warehouseID is stored
     * outside the key.
     */
    static final String CREATE_HOLIDAY_EXTRA_DELIVER = "CREATE TABLE " + HOLIDAY_EXTRA_DELIVER_TABLE + " ( " +
            WAREHOUSE_ACCOUNT_CODE + " TEXT, " +
            WAREHOUSE_ID + " INTEGER, " +
            HOLIDAY_NAME + " TEXT, " +
            HOLIDAY_EXTRA_DELIVER_DATE + " TEXT, " +
            LOGIN_ID + " TEXT, " +
            "PRIMARY KEY (name COLLATE NOCASE, warehouseAccountCode COLLATE NOCASE,date,loginId COLLATE NOCASE) );";

    /**
     * Binds account code first and warehouseID second, the reverse of the warehouse-first order
     * used by the contact, office and deliver-day inserts.
     */
    static final String INSERT_HOLIDAY_EXTRA_DELIVER =
            "REPLACE INTO " + HOLIDAY_EXTRA_DELIVER_TABLE +
                    " ( " + WAREHOUSE_ACCOUNT_CODE + ", " + WAREHOUSE_ID + ", " + HOLIDAY_NAME + "," + HOLIDAY_EXTRA_DELIVER_DATE + ", " + LOGIN_ID + "  ) " +
                    "VALUES (?, ?, ?, ?, ?)";

    // No Deliver day table
    static final String HOLIDAY_NO_DELIVER_TABLE = "noDeliver";
    /**
     * Same column text as HOLIDAY_EXTRA_DELIVER_DATE, kept as a separate constant for this table.
     */
    static final String HOLIDAY_NO_DELIVER_DATE = "date";
    /**
     * date is INTEGER here, so under INTEGER affinity a bound string of digits is stored as a
     * number and matches the same value bound as a long.
     */
    static final String CREATE_HOLIDAY_NO_DELIVER = "CREATE TABLE " + HOLIDAY_NO_DELIVER_TABLE + " ( " +
            WAREHOUSE_ACCOUNT_CODE + " TEXT, " +
            WAREHOUSE_ID + " INTEGER, " +
            HOLIDAY_NAME + " TEXT, " +
            HOLIDAY_NO_DELIVER_DATE + " INTEGER, " +
            LOGIN_ID + " TEXT, " +
            "PRIMARY KEY (name COLLATE NOCASE,warehouseAccountCode COLLATE NOCASE,date,loginId COLLATE NOCASE) );";

    /**
     * Same account-code-first binding order as the extra-deliver insert.
     */
    static final String INSERT_HOLIDAY_NO_DELIVER =
            "REPLACE INTO " + HOLIDAY_NO_DELIVER_TABLE +
                    " ( " + WAREHOUSE_ACCOUNT_CODE + ", " + WAREHOUSE_ID + ", " + HOLIDAY_NAME + ", " + HOLIDAY_NO_DELIVER_DATE + ", " + LOGIN_ID + "  ) " +
                    "VALUES (?, ?, ?, ?, ?)";

    // Public holiday list table
    static final String PUBLIC_HOLIDAY_LIST_TABLE = "PublicHolidaysList";
    /**
     * One row per holiday name per login; type and isObserved are TEXT.
     */
    static final String CREATE_PUBLIC_HOLIDAY_LIST_TABLE =
            "CREATE TABLE " + PUBLIC_HOLIDAY_LIST_TABLE + " ( " +
                    "name TEXT, " +
                    "type TEXT, " +
                    "isObserved TEXT, " +
                    "loginId TEXT, " +
                    "PRIMARY KEY (name COLLATE NOCASE,loginId COLLATE NOCASE ) );";

    /**
     * Column names for the list table; its name column comes from HOLIDAY_NAME.
     */
    static final String HOLIDAY_TYPE = "type";
    static final String HOLIDAY_IS_OBSERVED = "isObserved";

    /**
     * Four values: name, type, isObserved, loginId; a holiday name saved again under the same
     * login replaces its row.
     */
    static final String INSERT_PUBLIC_HOLIDAY_LIST =
            "REPLACE INTO " + PUBLIC_HOLIDAY_LIST_TABLE +
                    "( " + HOLIDAY_NAME + ", " + HOLIDAY_TYPE + ", " + HOLIDAY_IS_OBSERVED + ", " +
                    LOGIN_ID + "  ) VALUES (?, ?, ?, ?)";

    // Public holiday deliver setup table
    static final String HOLIDAY_DELIVER_SETUP_TABLE = "holidayDeliverSetup";

    /**
     * These three constants name the columns name, date and secondDate, reusing texts of other
     * holiday tables through constants of their own.
     */
    static final String HOLIDAY_DELIVER_SETUP_HOLIDAY_NAME = "name";
    static final String HOLIDAY_DELIVER_SETUP_HOLIDAY_OBSERVED_DATE = "date";
    static final String HOLIDAY_DELIVER_SETUP_HOLIDAY_SECOND_OBSERVED_DATE = "secondDate";

    /**
     * The key covers name, date, account code and login; date carries COLLATE NOCASE although it
     * is INTEGER, and the collation only affects values stored as text. secondDate is outside the
     * key, so a save that changes only secondDate replaces the row.
     */
    static final String CREATE_HOLIDAY_DELIVER_SETUP = "CREATE TABLE " + HOLIDAY_DELIVER_SETUP_TABLE + "( " +
            HOLIDAY_DELIVER_SETUP_HOLIDAY_NAME + " TEXT, " +
            HOLIDAY_DELIVER_SETUP_HOLIDAY_OBSERVED_DATE + " INTEGER, " +
            HOLIDAY_DELIVER_SETUP_HOLIDAY_SECOND_OBSERVED_DATE + " INTEGER, " +
            WAREHOUSE_ACCOUNT_CODE + " TEXT, " +
            WAREHOUSE_ID + " INTEGER, " +
            LOGIN_ID + " TEXT, " +
            "PRIMARY KEY (name COLLATE NOCASE,date COLLATE NOCASE,warehouseAccountCode COLLATE NOCASE,loginId COLLATE NOCASE));";

    /**
     * Six values: name, date, secondDate, account code, warehouseID, loginId; the account code
     * precedes warehouseID, as in the extra- and no-deliver inserts.
     */
    static final String INSERT_HOLIDAY_DELIVER_SETUP =
            "REPLACE INTO " + HOLIDAY_DELIVER_SETUP_TABLE +
                    "( " + HOLIDAY_DELIVER_SETUP_HOLIDAY_NAME + "," + HOLIDAY_DELIVER_SETUP_HOLIDAY_OBSERVED_DATE + ", " + HOLIDAY_DELIVER_SETUP_HOLIDAY_SECOND_OBSERVED_DATE + ", " +
                    WAREHOUSE_ACCOUNT_CODE + ", " + WAREHOUSE_ID + ", " + LOGIN_ID + " ) VALUES (?, ?, ?, ?, ?, ?)";

    // Order target table
    static final String ORDER_TARGET_TABLE = "OrderTarget";

    /**
     * Unit and per-day target columns; the per-day names are full day names, unlike the
     * three-letter day columns of the deliver-day table.
     */
    static final String ORDER_TARGET_UOM = "orderTargetUOM";
    static final String ORDER_TARGET_UOM_QTY_OF_UNIT_UOM = "orderTargetUomQtyOfUnitUom";
    static final String ORDER_TARGET_AUTO = "OrderTargetAuto";
    static final String ORDER_TARGET_MONDAY = "orderTargetMonday";
    static final String ORDER_TARGET_TUESDAY = "orderTargetTuesday";
    static final String ORDER_TARGET_WEDNESDAY = "orderTargetWednesday";
    static final String ORDER_TARGET_THURSDAY = "orderTargetThursday";
    static final String ORDER_TARGET_FRIDAY = "orderTargetFriday";
    static final String ORDER_TARGET_SATURDAY = "orderTargetSaturday";
    static final String ORDER_TARGET_SUNDAY = "orderTargetSunday";

    /**
     * One target row per product per form per login, the same key as Products; each day's target
     * is REAL defaulting to 0, but the insert below lists every day, so rows written by it never
     * take that default.
     */
    static final String CREATE_ORDER_TARGET =
            "CREATE TABLE " + ORDER_TARGET_TABLE + " (" +
                    PRODUCT_CODE + " TEXT, " +
                    ORDER_FORM_ID + " TEXT, " +
                    ORDER_TARGET_AUTO + " TEXT, " +
                    ORDER_TARGET_UOM + " TEXT, " +
                    ORDER_TARGET_UOM_QTY_OF_UNIT_UOM + " REAL, " +
                    ORDER_TARGET_MONDAY + " REAL DEFAULT 0, " +
                    ORDER_TARGET_TUESDAY + " REAL DEFAULT 0, " +
                    ORDER_TARGET_WEDNESDAY + " REAL DEFAULT 0, " +
                    ORDER_TARGET_THURSDAY + " REAL DEFAULT 0, " +
                    ORDER_TARGET_FRIDAY + " REAL DEFAULT 0, " +
                    ORDER_TARGET_SATURDAY + " REAL DEFAULT 0, " +
                    ORDER_TARGET_SUNDAY + " REAL DEFAULT 0, " +
                    LOGIN_ID + " TEXT, PRIMARY KEY (productCode COLLATE NOCASE,orderFormId COLLATE NOCASE,loginId COLLATE NOCASE) );";

    /**
     * Thirteen values: productCode, orderFormId, the auto flag, unit name, unit quantity, the
     * Monday to Sunday targets, then loginId.
     */
    static final String INSERT_ORDER_TARGET =
            "REPLACE INTO " + ORDER_TARGET_TABLE + " (" +
                    PRODUCT_CODE + ", " +
                    ORDER_FORM_ID + ", " +
                    ORDER_TARGET_AUTO + ", " +
                    ORDER_TARGET_UOM + ", " +
                    ORDER_TARGET_UOM_QTY_OF_UNIT_UOM + ", " +
                    ORDER_TARGET_MONDAY + ", " +
                    ORDER_TARGET_TUESDAY + ", " +
                    ORDER_TARGET_WEDNESDAY + ", " +
                    ORDER_TARGET_THURSDAY + ", " +
                    ORDER_TARGET_FRIDAY + ", " +
                    ORDER_TARGET_SATURDAY + ", " +
                    ORDER_TARGET_SUNDAY + ", " +
                    LOGIN_ID + " " + " ) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Orders table
    static final String ORDERS_TABLE = "Orders";
    /**
     * One order per order number per login; the dates and orderStatus are INTEGER and webOrder is
     * TEXT. The warehouse columns are kept here but sit outside the key.
     */
    static final String CREATE_ORDERS_TABLE = "CREATE TABLE " + ORDERS_TABLE + " ( " +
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
            "loginId TEXT, " +
            "PRIMARY KEY (orderNumber COLLATE NOCASE,loginId COLLATE NOCASE));";

    /**
     * Order column names; the warehouse columns use the shared warehouse constants instead.
     */
    static final String ORDERS_TABLE_ORDER_NUMBER = "orderNumber";
    static final String ORDERS_TABLE_CUSTOMER_REF = "customerRef";
    static final String ORDERS_TABLE_BIDFOOD_REF = "bidfoodRef";
    static final String ORDERS_TABLE_ORDER_DATE = "orderDate";
    static final String ORDERS_TABLE_DELIVER_DATE = "deliverDate";
    static final String ORDERS_TABLE_ORDER_STATUS = "orderStatus";
    static final String ORDERS_TABLE_WEB_ORDER = "webOrder";

    /**
     * Eleven values in CREATE order: the six order fields, account code, warehouseID, account
     * number, webOrder, then loginId.
     */
    static final String INSERT_ORDERS_TABLE = "REPLACE INTO " + ORDERS_TABLE + " ( " +
            ORDERS_TABLE_ORDER_NUMBER + ", " +
            ORDERS_TABLE_CUSTOMER_REF + ", " +
            ORDERS_TABLE_BIDFOOD_REF + ", " +
            ORDERS_TABLE_ORDER_DATE + ", " +
            ORDERS_TABLE_DELIVER_DATE + ", " +
            ORDERS_TABLE_ORDER_STATUS + ", " +
            WAREHOUSE_ACCOUNT_CODE + ", " +
            WAREHOUSE_ID + ", " +
            WAREHOUSE_ACCOUNT_NUMBER + ", " +
            ORDERS_TABLE_WEB_ORDER + ", " +
            LOGIN_ID + " ) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

    // Invoice Header table
    static final String INVOICE_HEADERS_TABLE = "Invoices";

    /**
     * Invoice header column names; each of the three dates is paired with a week-day column, all
     * INTEGER.
     */
    static final String INVOICE_HEADERS_TYPE_CODE = "typeCode";
    static final String INVOICE_HEADERS_BRANCH_ID = "branchId";
    static final String INVOICE_HEADERS_INVOICE_NUMBER = "invoiceNumber";
    static final String INVOICE_HEADERS_ORIGINAL_INVOICE_NUMBER = "originalInvoiceNumber";
    static final String INVOICE_HEADERS_ORDER_NUMBER = "orderNumber";
    static final String INVOICE_HEADERS_INVOICE_REF = "invoiceReference";
    static final String INVOICE_HEADERS_OUR_REF = "ourReference";
    static final String INVOICE_HEADERS_CUSTOMER_REF = "customerReference";
    static final String INVOICE_HEADERS_SPECIAL_INSTRUCTIONS = "specialInstructions";
    static final String INVOICE_HEADERS_TOTAL_INCL = "totalIncl";
    static final String INVOICE_HEADERS_TOTAL_EXCL = "totalExcl";
    static final String INVOICE_HEADERS_GST = "gst";
    static final String INVOICE_HEADERS_INVOICE_DATE = "invoiceDate";
    static final String INVOICE_HEADERS_INVOICE_WEEK_DAY = "invoiceWeekDay";
    static final String INVOICE_HEADERS_ORDER_DATE = "orderDate";
    static final String INVOICE_HEADERS_ORDER_WEEK_DAY = "orderWeekDay";
    static final String INVOICE_HEADERS_DELIVER_DATE = "deliverDate";
    static final String INVOICE_HEADERS_DELIVER_WEEK_DAY = "deliverWeekDay";

    /**
     * Keyed by invoice number and login only, so typeCode and originalInvoiceNumber are plain
     * data: two documents sharing an invoice number under one login overwrite each other.
     */
    static final String CREATE_INVOICE_HEADERS_TABLE = "CREATE TABLE " + INVOICE_HEADERS_TABLE + " (" +
            INVOICE_HEADERS_TYPE_CODE + " INTEGER, " +
            INVOICE_HEADERS_BRANCH_ID + " INTEGER, " +
            WAREHOUSE_ID + " INTEGER, " +
            WAREHOUSE_ACCOUNT_NUMBER + " INTEGER, " +
            INVOICE_HEADERS_INVOICE_NUMBER + " TEXT, " +
            INVOICE_HEADERS_ORIGINAL_INVOICE_NUMBER + " TEXT, " +
            INVOICE_HEADERS_ORDER_NUMBER + " TEXT, " +
            INVOICE_HEADERS_INVOICE_REF + " TEXT, " +
            INVOICE_HEADERS_OUR_REF + " TEXT, " +
            WAREHOUSE_ACCOUNT_CODE + " TEXT, " +
            INVOICE_HEADERS_CUSTOMER_REF + " TEXT, " +
            INVOICE_HEADERS_SPECIAL_INSTRUCTIONS + " TEXT, " +
            INVOICE_HEADERS_TOTAL_INCL + " REAL, " +
            INVOICE_HEADERS_TOTAL_EXCL + " REAL, " +
            INVOICE_HEADERS_GST + " REAL, " +
            INVOICE_HEADERS_INVOICE_DATE + " INTEGER, " +
            INVOICE_HEADERS_INVOICE_WEEK_DAY + " INTEGER, " +
            INVOICE_HEADERS_ORDER_DATE + " INTEGER, " +
            INVOICE_HEADERS_ORDER_WEEK_DAY + " INTEGER, " +
            INVOICE_HEADERS_DELIVER_DATE + " INTEGER, " +
            INVOICE_HEADERS_DELIVER_WEEK_DAY + " INTEGER, " +
            LOGIN_ID + " TEXT, " +
            "PRIMARY KEY (invoiceNumber COLLATE NOCASE,loginId COLLATE NOCASE));";

    /**
     * Twenty-two values bound in the same order as the CREATE statement's columns, with
     * warehouseID and account number third and fourth and the account code tenth.
     */
    static final String INSERT_INVOICE_HEADERS_TABLE = "REPLACE INTO " + INVOICE_HEADERS_TABLE + " (" +
            INVOICE_HEADERS_TYPE_CODE + ", " +
            INVOICE_HEADERS_BRANCH_ID + ", " +
            WAREHOUSE_ID + ", " +
            WAREHOUSE_ACCOUNT_NUMBER + ", " +
            INVOICE_HEADERS_INVOICE_NUMBER + ", " +
            INVOICE_HEADERS_ORIGINAL_INVOICE_NUMBER + ", " +
            INVOICE_HEADERS_ORDER_NUMBER + ", " +
            INVOICE_HEADERS_INVOICE_REF + ", " +
            INVOICE_HEADERS_OUR_REF + ", " +
            WAREHOUSE_ACCOUNT_CODE + ", " +
            INVOICE_HEADERS_CUSTOMER_REF + ", " +
            INVOICE_HEADERS_SPECIAL_INSTRUCTIONS + ", " +
            INVOICE_HEADERS_TOTAL_INCL + ", " +
            INVOICE_HEADERS_TOTAL_EXCL + ", " +
            INVOICE_HEADERS_GST + ", " +
            INVOICE_HEADERS_INVOICE_DATE + ", " +
            INVOICE_HEADERS_INVOICE_WEEK_DAY + ", " +
            INVOICE_HEADERS_ORDER_DATE + ", " +
            INVOICE_HEADERS_ORDER_WEEK_DAY + ", " +
            INVOICE_HEADERS_DELIVER_DATE + ", " +
            INVOICE_HEADERS_DELIVER_WEEK_DAY + ", " +
            LOGIN_ID + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Invoice Line table
    static final String INVOICE_LINES_TABLE = "InvoiceLines";

    /**
     * ExtendedPrice starts with a capital letter; SQLite matches column names without regard to
     * ASCII case, so extendedprice in a query finds this column.
     */
    static final String INVOICE_LINES_INVOICE_NUMBER = "invoiceNumber";
    static final String INVOICE_LINES_DESCRIPTION = "description";
    static final String INVOICE_LINES_BRAND = "brand";
    static final String INVOICE_LINES_PACK_SIZE = "packSize";
    static final String INVOICE_LINES_UOM = "uom";
    static final String INVOICE_LINES_UNIT_PRICE = "unitPrice";
    static final String INVOICE_LINES_QUANTITY = "quantity";
    static final String INVOICE_LINES_EXTENDED_PRICE = "ExtendedPrice";
    static final String INVOICE_LINES_LINE_TAX = "lineTax";
    static final String INVOICE_LINES_EXTENDED_PRICE_INCL = "extendedPriceTaxIncl";

    /**
     * Same key shape as order lines: invoice number, product, unit and login, so the same product
     * in two units gives two rows.
     */
    static final String CREATE_INVOICE_LINES_TABLE = "CREATE TABLE " + INVOICE_LINES_TABLE + " ( " +
            INVOICE_LINES_INVOICE_NUMBER + " TEXT, " +
            PRODUCT_CODE + " TEXT, " +
            INVOICE_LINES_DESCRIPTION + " TEXT, " +
            INVOICE_LINES_BRAND + " TEXT, " +
            INVOICE_LINES_PACK_SIZE + " TEXT, " +
            INVOICE_LINES_UOM + " TEXT, " +
            INVOICE_LINES_UNIT_PRICE + " REAL, " +
            INVOICE_LINES_QUANTITY + " REAL, " +
            INVOICE_LINES_EXTENDED_PRICE + " REAL," +
            INVOICE_LINES_LINE_TAX + " REAL, " +
            INVOICE_LINES_EXTENDED_PRICE_INCL + " REAL, " +
            LOGIN_ID + " TEXT, " +
            "PRIMARY KEY (invoiceNumber COLLATE NOCASE,productCode COLLATE NOCASE,uom COLLATE NOCASE,loginId COLLATE NOCASE) );";

    /**
     * Twelve values in CREATE order, invoice number first and loginId last.
     */
    static final String INSERT_INVOICE_LINES_TABLE = "REPLACE INTO " + INVOICE_LINES_TABLE + " (" +
            INVOICE_LINES_INVOICE_NUMBER + ", " +
            PRODUCT_CODE + ", " +
            INVOICE_LINES_DESCRIPTION + ", " +
            INVOICE_LINES_BRAND + ", " +
            INVOICE_LINES_PACK_SIZE + ", " +
            INVOICE_LINES_UOM + ", " +
            INVOICE_LINES_UNIT_PRICE + ", " +
            INVOICE_LINES_QUANTITY + ", " +
            INVOICE_LINES_EXTENDED_PRICE + ", " +
            INVOICE_LINES_LINE_TAX + ", " +
            INVOICE_LINES_EXTENDED_PRICE_INCL + ", " +
            LOGIN_ID + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Credit request table
    static final String CREDIT_REQUEST_TABLE = "CreditRequest";

    /**
     * Credit request columns; the requested quantity column is named qty, alongside invoicedQty
     * and creditQuantity.
     */
    static final String CREDIT_REQUEST_INVOICE_NUMBER = "invoiceNumber";
    static final String CREDIT_REQUEST_PRODUCT_DESCRIPTION = "productDescription";
    static final String CREDIT_REQUEST_PRODUCT_UOM = "uom";
    static final String CREDIT_REQUEST_INVOICED_QUANTITY = "invoicedQty";
    static final String CREDIT_REQUEST_REQUEST_QUANTITY = "qty";
    static final String CREDIT_REQUEST_CREDIT_QUANTITY = "creditQuantity";
    static final String CREDIT_REQUEST_CREDIT_NUMBER = "creditNumber";
    static final String CREDIT_REQUEST_CREATED_DATE = "createdDate";
    static final String CREDIT_REQUEST_EMAIL_DATE = "emailDate";
    static final String CREDIT_REQUEST_CREDIT_DATE = "creditDate";
    static final String CREDIT_REQUEST_REASON = "reason";
    static final String CREDIT_REQUEST_NOTE = "note";
    static final String CREDIT_REQUEST_PHOTO = "photo";
    static final String CREDIT_REQUEST_LOCAL_ACCOUNT = "localAccount";
    static final String CREDIT_REQUEST_STATUS = "status";

    /**
     * Keyed by invoice, product, unit and login, matching InvoiceLines, so each invoice line can
     * have at most one credit request per login; photo is a BLOB and reason and status are
     * INTEGER.
     */
    static final String CREATE_CREDIT_REQUEST_TABLE = "CREATE TABLE " + CREDIT_REQUEST_TABLE + " (" +
            CREDIT_REQUEST_INVOICE_NUMBER + " TEXT, " +
            PRODUCT_CODE + " TEXT, " +
            CREDIT_REQUEST_PRODUCT_DESCRIPTION + " TEXT, " +
            CREDIT_REQUEST_PRODUCT_UOM + " TEXT, " +
            CREDIT_REQUEST_INVOICED_QUANTITY + " REAL, " +
            CREDIT_REQUEST_REQUEST_QUANTITY + " REAL, " +
            CREDIT_REQUEST_CREDIT_QUANTITY + " REAL, " +
            CREDIT_REQUEST_CREDIT_NUMBER + " TEXT, " +
            CREDIT_REQUEST_CREATED_DATE + " INTEGER, " +
            CREDIT_REQUEST_EMAIL_DATE + " INTEGER, " +
            CREDIT_REQUEST_CREDIT_DATE + " INTEGER, " +
            CREDIT_REQUEST_REASON + " INTEGER," +
            CREDIT_REQUEST_NOTE + " TEXT," +
            CREDIT_REQUEST_PHOTO + " BLOB," +
            CREDIT_REQUEST_LOCAL_ACCOUNT + " TEXT, " +
            CREDIT_REQUEST_STATUS + " INTEGER, " +
            LOGIN_ID + " TEXT, " +
            "PRIMARY KEY (invoiceNumber COLLATE NOCASE, productCode COLLATE NOCASE, uom COLLATE NOCASE, loginId COLLATE NOCASE ) );";

    /**
     * Seventeen values in CREATE order; photo is fourteenth, so its bytes must be bound at that
     * position.
     */
    static final String INSERT_CREDIT_REQUEST = "REPLACE INTO " + CREDIT_REQUEST_TABLE + " ( " +
            CREDIT_REQUEST_INVOICE_NUMBER + ", " +
            PRODUCT_CODE + " , " +
            CREDIT_REQUEST_PRODUCT_DESCRIPTION + ", " +
            CREDIT_REQUEST_PRODUCT_UOM + ", " +
            CREDIT_REQUEST_INVOICED_QUANTITY + ", " +
            CREDIT_REQUEST_REQUEST_QUANTITY + " , " +
            CREDIT_REQUEST_CREDIT_QUANTITY + ", " +
            CREDIT_REQUEST_CREDIT_NUMBER + " , " +
            CREDIT_REQUEST_CREATED_DATE + " , " +
            CREDIT_REQUEST_EMAIL_DATE + " , " +
            CREDIT_REQUEST_CREDIT_DATE + ", " +
            CREDIT_REQUEST_REASON + "," +
            CREDIT_REQUEST_NOTE + "," +
            CREDIT_REQUEST_PHOTO + "," +
            CREDIT_REQUEST_LOCAL_ACCOUNT + " , " +
            CREDIT_REQUEST_STATUS + " , " +
            LOGIN_ID + "  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    //Checkout settings table
    static final String CHECKOUT_SETTING_TABLE = "checkout";

    /**
     * Checkout setting column names; the table holds one settings row per login.
     */
    static final String CHECKOUT_SETTING_BASKET_CONFLICT = "basketConflictOp";
    static final String CHECKOUT_SETTING_BACK_ORDER = "backOrderOp";
    static final String CHECKOUT_SETTING_REMINDER = "reminder";
    static final String CHECKOUT_SETTING_REMINDER_HOUR = "reminderHour";
    static final String CHECKOUT_SETTING_REMINDER_INTERVAL = "interval";
    static final String CHECKOUT_SETTING_AUTO_CHECKOUT = "autoCheckout";
    static final String CHECKOUT_SETTING_AUTO_CHECKOUT_MINUTE = "autoCheckoutMinute";
    static final String CHECKOUT_SETTING_REFERENCE = "reference";
    static final String CHECKOUT_SETTING_MUSIC_PATH = "musicPath";

    /**
     * Keyed by loginId alone; reminderHour is REAL and so can hold a fractional hour, while
     * interval and autoCheckoutMinute are INTEGER.
     */
    static final String CREATE_CHECKOUT_SETTING = "CREATE TABLE " + CHECKOUT_SETTING_TABLE + "( " +
            CHECKOUT_SETTING_BASKET_CONFLICT + " TEXT, " +
            CHECKOUT_SETTING_BACK_ORDER + " TEXT, " +
            CHECKOUT_SETTING_REMINDER + " TEXT," +
            CHECKOUT_SETTING_REMINDER_HOUR + " REAL, " +
            CHECKOUT_SETTING_REMINDER_INTERVAL + " INTEGER, " +
            CHECKOUT_SETTING_AUTO_CHECKOUT + " TEXT, " +
            CHECKOUT_SETTING_AUTO_CHECKOUT_MINUTE + " INTEGER, " +
            CHECKOUT_SETTING_REFERENCE + " TEXT, " +
            CHECKOUT_SETTING_MUSIC_PATH + " TEXT, " +
            LOGIN_ID + " TEXT, " +
            "PRIMARY KEY (loginId COLLATE NOCASE) );";

    /**
     * Ten values in CREATE order; because REPLACE rewrites the entire row, changing one setting
     * still requires binding all ten, or the others become NULL.
     */
    static final String INSERT_CHECKOUT_SETTING = "REPLACE INTO " + CHECKOUT_SETTING_TABLE + "( " +
            CHECKOUT_SETTING_BASKET_CONFLICT + ", " +
            CHECKOUT_SETTING_BACK_ORDER + ", " +
            CHECKOUT_SETTING_REMINDER + " ," +
            CHECKOUT_SETTING_REMINDER_HOUR + " , " +
            CHECKOUT_SETTING_REMINDER_INTERVAL + " , " +
            CHECKOUT_SETTING_AUTO_CHECKOUT + " , " +
            CHECKOUT_SETTING_AUTO_CHECKOUT_MINUTE + " , " +
            CHECKOUT_SETTING_REFERENCE + " , " +
            CHECKOUT_SETTING_MUSIC_PATH + ", " +
            LOGIN_ID + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

}
