package nz.co.norvoza.myorder.mybidfood.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.Order;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;

/**
 * Wraps one SQLiteDatabase. Every query filters by loginId with COLLATE NOCASE, so each user's
 * rows stay apart and login names that differ only in letter case share the same rows.
 */
public class DatabaseManager {

    private SQLiteDatabase database;

    /**
     * Fills the invoice's lines. For INVOICE-type invoices it also attaches any stored credit
     * request to each line. Header fields are copied from the Invoices row when one exists. Any
     * SQL or date-parse failure is rethrown as DatabaseException.
     */
    public void readInvoiceDetails(Invoice invoice, UserInfo userInfo) throws DatabaseException {

        // Here NOCASE applies only to the loginId comparison. invoiceNumber must match exactly,
        // unlike the later queries.
        String sql = "SELECT * FROM " + "InvoiceLines"
                + " WHERE " + "invoiceNumber" + "=?"
                + " AND " + "loginId" + "=? COLLATE NOCASE";

        try {

            ArrayList<Invoice.Line> lines = new ArrayList<>();
            Cursor cursor = database.rawQuery(sql, new String[]{invoice.getInvoiceNumber(), userInfo.getName()});
            if (cursor.moveToFirst()) {
                do {
                    // Indexes follow the table's column order under SELECT *. Adding or reordering
                    // columns in InvoiceLines shifts every index below.
                    String productCode = cursor.getString(1);
                    String productDescription = cursor.getString(2);
                    String brand = cursor.getString(3);
                    String packCode = cursor.getString(4);
                    String oum = cursor.getString(5);
                    double price = cursor.getDouble(6);
                    double qty = cursor.getDouble(7);
                    double exclTotal = cursor.getDouble(8);
                    double tax = cursor.getDouble(9);
                    double inclTotal = cursor.getDouble(10);
                    Invoice.Line line = new Invoice.Line(productCode, productDescription, brand, packCode, oum, price, qty, exclTotal, tax, inclTotal);
                    lines.add(line);

                } while (cursor.moveToNext());
            }

            // Lines are set before the credit lookup, which then mutates these same Line objects.
            invoice.setLines(lines);
            if (cursor != null && !cursor.isClosed()) { cursor.close(); }

            // Credit requests are looked up only for INVOICE-type invoices. Other types leave each
            // line's credit request untouched.
            if (invoice.getType().equals(Invoice.Type.INVOICE)) {

                // Uses the same four-column key as removeCreditRequest, so a line's request is
                // found and deleted by identical matching.
                sql = "SELECT * FROM " + "CreditRequest"
                        + " WHERE " + "invoiceNumber" + "=? COLLATE NOCASE "
                        + " AND " + "productCode" + "=? COLLATE NOCASE "
                        + " AND " + "uom" + "=? COLLATE NOCASE"
                        +" AND " + "loginId" + "=? COLLATE NOCASE";


                for (Invoice.Line line : lines) {

                    Cursor creditCursor = database.rawQuery(sql, new String[]{invoice.getInvoiceNumber(), line.getProductCode(), line.getUOM(), userInfo.getName()});
                    if (creditCursor.moveToFirst()) {

                        // Indexes follow the column list in storeCreditRequest: 2 description, 4
                        // invoiced qty, 5 qty, 6 credit qty, 7 credit number, 8–10 dates, 11
                        // reason, 12 note, 13 photo, 14 localAccount, 15 status.
                        String productDescription = creditCursor.getString(2);
                        double invoicedQty = creditCursor.getDouble(4);
                        double qty = creditCursor.getDouble(5);
                        double creditQty = creditCursor.getDouble(6);
                        String creditNumber = creditCursor.getString(7);
                        // Dates are stored as integers and rebuilt as strings for DATE_INT_FORMAT.
                        // The store side must keep using the same format.
                        String creditRequestDate = String.valueOf(creditCursor.getInt(8));
                        String creditApprovalDate = String.valueOf(creditCursor.getInt(9));
                        String creditDate = String.valueOf(creditCursor.getInt(10));
                        // Reads back the code written by getReason().getCode() in
                        // storeCreditRequest.
                        Invoice.CreditRequest.Reason reason = Invoice.CreditRequest.Reason.setReason(creditCursor.getInt(11));
                        String note = creditCursor.getString(12);
                        byte [] photosBytes = creditCursor.getBlob(13);
                        // Photos are one UTF-8 blob of names joined by "\n". An empty blob becomes
                        // an empty list rather than a list holding one empty string.
                        String photoStr = new String(photosBytes, Charset.forName("UTF-8")).trim();
                        ArrayList<String> photos = new ArrayList<>();
                        if (photoStr.length()>0) {
                            String [] res = photoStr.split("\n");
                            photos = new ArrayList<>(Arrays.asList(res));
                        }
                        Log.e("MyOrder", "Photos "+photoStr);

                        // The localAccount column carries the request's reference; see binding 15
                        // in storeCreditRequest.
                        String reference = creditCursor.getString(14);
                        Invoice.CreditRequest.Status status = Invoice.CreditRequest.Status.setStatus(creditCursor.getInt(15));

                        // If parsing fails, the created date keeps the current time. The email and
                        // credit dates become null instead.
                        Calendar createdCalendar = Calendar.getInstance();
                        try {
                            createdCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(creditRequestDate));
                        } catch (Exception exp) {
                            Log.e("MyOrder", "Date parse exception", exp);
                        }
                        Calendar emailCalendar = Calendar.getInstance();
                        if (creditApprovalDate != null && creditApprovalDate.length() > 0) {
                            try {
                                emailCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(creditApprovalDate));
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
                            createdCalendar = null;
                        }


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
                        // Explicitly clears any credit request the line already carried when no
                        // row matches.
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
            // With no Invoices row, order date, delivery date and instructions stay as they were.
            // Parse failures here are not caught locally and abort the whole read.
            if (cursor1.moveToFirst()) {
                String instructions = cursor1.getString(11);
                long orderDateL = cursor1.getLong(17);
                long requestDateL = cursor1.getLong(19);

                Calendar orderDate = Calendar.getInstance();
                orderDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(orderDateL)));
                Calendar requestDate = Calendar.getInstance();
                requestDate.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(requestDateL)));

                invoice.setOrderDate(orderDate);
                invoice.setDeliverDate(requestDate);
                invoice.setInstructions(instructions);
            }


            if (cursor1 != null && !cursor1.isClosed()) { cursor1.close(); }

        } catch (Exception exp) { //SQLException and ParseException
            Log.e("MyOrder", "Database exception when read invoice details: "+exp.getMessage(), exp);
            // sql holds the last statement assigned, so the exception names the query that was in
            // progress.
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    /**
     * Returns the invoice's lines whose product code has no Products row for this login. The list
     * is empty when all are known.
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
            }

            if (cursor != null && !cursor.isClosed()) { cursor.close(); }
        } catch (Exception exp) { //SQLException
            Log.e("MyOrder", "Database exception when read unknown invoice products "+exp.getMessage(), exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

        return unkownLines;
    }

    public void storeCreditRequest(Invoice.CreditRequest creditRequest, UserInfo userInfo) throws DatabaseException {
        // REPLACE INTO deletes any row that conflicts on a unique constraint before inserting.
        // Column order here fixes the read indexes in readInvoiceDetails.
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

            // A missing date is written as "0" so that every date column always gets a string
            // bound.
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

            creditRequestStmt.bindLong(12, creditRequest.getReason().getCode());
            creditRequestStmt.bindString(13, creditRequest.getNote());
            ArrayList<String> photos = creditRequest.getPhotos();
            // Joins photo names with "\n" and drops the trailing separator. Example: ["a.jpg",
            // "b.jpg"] gives "a.jpg\nb.jpg". An empty list gives an empty blob.
            String photoStr = "";
            for (String photo : photos) {
                photoStr += photo+"\n";
            }
            if (photoStr.endsWith("\n")) {
                photoStr = photoStr.substring(0,photoStr.lastIndexOf("\n"));
            }

            byte[] photoBytes = photoStr.getBytes(Charset.forName("UTF-8"));

            creditRequestStmt.bindBlob(14, photoBytes);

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
     * Deletes every row matching the four-column key. No match is not an error.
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
     * Builds a history view for the day of the invoice behind a REQUESTED credit request. Returns
     * null when no such request exists or its invoice row is missing.
     */
    public OnlineShop.PrevPurchase readRecordsHasCreditRequestToSubmit(UserInfo userInfo) throws DatabaseException {
        String sql = "SELECT "+"invoiceNumber"+" FROM "+"CreditRequest"+" WHERE "+"status"+"=? AND "+"loginId"+"=? COLLATE NOCASE";


        try {
            Cursor cursor = database.rawQuery(sql, new String [] {String.valueOf(Invoice.CreditRequest.Status.REQUESTED.getCode()), userInfo.getName()});
            OnlineShop.PrevPurchase records = null;
            String invoiceNumber;
            // Only the first matching request decides which day is loaded, even if several
            // invoices have requests pending.
            if (cursor.moveToFirst()) {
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

            // invoiceDate is an integer column, turned back into text for DATE_INT_FORMAT.
            String invoiceDateStr = String.valueOf(cursor.getInt(0));
            Calendar invoicesCalendar = Calendar.getInstance();
            Calendar approxInvoicesFromCalendar, approxInvoicesToCalendar;
            invoicesCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(invoiceDateStr));
            // Clones keep invoicesCalendar unchanged. It is later used as the fallback date and as
            // both range ends of the result.
            approxInvoicesFromCalendar = (Calendar)invoicesCalendar.clone();
            approxInvoicesToCalendar = (Calendar)invoicesCalendar.clone();
            approxInvoicesFromCalendar.set(Calendar.HOUR, 0);
            approxInvoicesFromCalendar.set(Calendar.MINUTE, 0);
            approxInvoicesFromCalendar.set(Calendar.SECOND, 0);
            approxInvoicesFromCalendar.set(Calendar.MILLISECOND, 0);
            // The upper bound is the day after the invoice date and is used with "<", so the
            // window covers one day.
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

                    // Column 0 feeds both the Invoice type and the code argument.
                    int code = cursor.getInt(0);
                    Invoice.Type type = Invoice.Type.setType(code);
                    int branchId = cursor.getInt(1),
                            warehouseId = cursor.getInt(2),
                            warehouseAccountNumber = cursor.getInt(3);
                    String invoiceNumber2 = cursor.getString(4),
                            creditRefId = cursor.getString(5),
                            orderNumber = cursor.getString(6),
                            invoiceReference = cursor.getString(7),
                            customerReference = cursor.getString(8),
                            warehouseAccountCode = cursor.getString(9),
                            orderTakenBy = cursor.getString(10),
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
                        // An unparsable order date falls back to the invoice's own date.
                        orderDateCalendar = (Calendar)invoicesCalendar.clone();
                    }

                    Calendar deliverdDateCalendar = Calendar.getInstance();
                    try {
                        deliverdDateCalendar.setTime(DatabaseConstants.DATE_INT_FORMAT.parse(String.valueOf(deliverDateValue)));
                    } catch (Exception exp){
                        Log.e("MyOrder", "Exception", exp);
                        deliverdDateCalendar = (Calendar)invoicesCalendar.clone();
                    }


                    Invoice invoice2 = new Invoice(type, code, branchId, warehouseId, warehouseAccountNumber, invoiceNumber2, creditRefId, orderNumber, invoiceReference, customerReference, warehouseAccountCode, orderTakenBy, totalInclTax, totalExclTax, taxAmount, invoicesCalendar, orderDateCalendar, deliverdDateCalendar, instructions);

                    invoices.add(invoice2);

                } while(cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) { cursor.close(); }

            // Read all orders of that day
            ArrayList<Order> orders = new ArrayList<>();
            // Orders use the same one-day window, applied to orderDate.
            sql = "SELECT * FROM "+"Orders"+" WHERE "+"orderDate"+">="+ DatabaseConstants.DATE_INT_FORMAT.format(approxInvoicesFromCalendar.getTime()) + " AND "+"orderDate"+"<"+DatabaseConstants.DATE_INT_FORMAT.format(approxInvoicesToCalendar.getTime()) + " AND "+"loginId"+"=? COLLATE NOCASE";
            cursor = database.rawQuery(sql, new String [] {userInfo.getName()});
            if (cursor.moveToFirst()) {
                do {
                    String orderNumber = cursor.getString(0);
                    String customerReference = cursor.getString(1);
                    String bidfoodReference = cursor.getString(2);
                    int orderDateValue = cursor.getInt(3);
                    int deliverDateValue = cursor.getInt(4);
                    Order.Status status = Order.Status.setStatus(cursor.getInt(5));
                    String warehouseCode = cursor.getString(6);
                    int warehouseId = cursor.getInt(7);
                    int warehouseAccountNumber = cursor.getInt(8);
                    // Only the text "true", in any letter case, counts as a web order. Every other
                    // value is false.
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
                        Calendar fallbackCalendar = (Calendar)invoicesCalendar.clone();
                    }

                    Order order = new Order(orderNumber, customerReference, bidfoodReference, orderDateCalendar, null, status, warehouseCode, warehouseId, warehouseAccountNumber, isWebOrder);
                    orders.add(order);
                } while(cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()) { cursor.close(); }

            Invoice invoiceForCreditRequest = null;
            // Each REQUESTED invoice gets full line details. If several qualify, the last one in
            // query order becomes the current invoice.
            for (Invoice invoice2 : invoices) {
                if (invoice2.getCreditRequestStatus() == Invoice.CreditRequest.Status.REQUESTED) {
                    // A DatabaseException from here is caught below and rethrown with this
                    // method's current sql.
                    readInvoiceDetails(invoice2, userInfo);
                    invoiceForCreditRequest = invoice2;
                }
            }

            // Both range ends are set to the invoice's date, so the view covers that single day.
            records = new OnlineShop.PrevPurchase(invoicesCalendar, invoicesCalendar, invoices, orders);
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

}
