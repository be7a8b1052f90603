package nz.co.norvoza.myorder.mybidfood.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import nz.co.norvoza.myorder.mybidfood.http.Invoice;
import nz.co.norvoza.myorder.mybidfood.http.Order;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;

public class DatabaseManager {
    private SQLiteDatabase database;

	/**
	 * Keys are the current order numbers and values carry the new number and status. Each update
	 * runs alone, with no transaction, so updates done before a failure stay.
	 */
	public void updateOrderNumbers( HashMap<String, Order> ordersWithNewOrderNumber, UserInfo userInfo ) throws DatabaseException {
		String sql = "UPDATE Orders SET orderNumber=?  AND orderStatus=?  WHERE orderNumber=? AND loginId=? COLLATE NOCASE";
		try{
            for(String orderNumber : ordersWithNewOrderNumber.keySet()) {
                Order updateOrder = ordersWithNewOrderNumber.get(orderNumber);
                ContentValues cv = new ContentValues();
                cv.put("orderNumber", updateOrder.getOrderNumber() );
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
	 * Stores all invoices in one transaction, then sets each invoice's credit request status from
	 * the CreditRequest table.
	 */
	public void storeInvoiceList( ArrayList<nz.co.norvoza.myorder.mybidfood.http.Invoice> invoices, UserInfo userInfo )
        throws DatabaseException {
		// REPLACE turns a conflict on a unique key into an overwrite, so storing an invoice again
		// updates it in place.
		String sql = "REPLACE INTO Invoices (typeCode, branchId, warehouseID, warehouseAccountNumber, invoiceNumber, originalInvoiceNumber, orderNumber, invoiceReference, ourReference, warehouseAccountCode, customerReference, specialInstructions, totalIncl, totalExcl, gst, invoiceDate, invoiceWeekDay, orderDate, orderWeekDay, deliverDate, deliverWeekDay, loginId ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
            // A thrown exception skips setTransactionSuccessful, so endTransaction in finally
            // rolls back every row in this call.
            database.beginTransaction();
			SQLiteStatement statement = database.compileStatement( sql );
            // Values are quoted with single quotes doubled so they stay string literals
            String creditRequestQuery = "SELECT status,invoiceNumber FROM CreditRequest WHERE loginId='"
                    + String.valueOf(userInfo.getName()).replace("'", "''")
                    + "' COLLATE NOCASE AND invoiceNumber COLLATE NOCASE IN (";
			for(Invoice cr: invoices) {

                // Only INVOICE numbers are looked up, though every invoice gets a status below.
                if(cr.getType().equals(Invoice.Type.INVOICE)){
                    creditRequestQuery = creditRequestQuery + "'"
                            + String.valueOf(cr.getInvoiceNumber()).replace("'", "''") + "',";
                }
				// One compiled statement is reused for every row; clearing the bindings keeps no
				// value from the previous invoice.
				statement.clearBindings();
				statement.bindLong(1, cr.getTypeCode() );
				statement.bindLong(2, cr.getBranchId());
				statement.bindLong(3, cr.getWarehouseId());
				statement.bindLong(4,  cr.getWarehouseAccountNumber());
				statement.bindString(5, cr.getInvoiceNumber());
				String orig_number = cr.getOriginalInvoiceNumber();
				// bindString rejects null, so missing text fields are stored as empty strings.
				if( orig_number == null ) {
					orig_number = "";
				}
				statement.bindString(6,  orig_number);
				String orderNumber = cr.getOrderNumber();
				if( orderNumber == null ) {
					orderNumber = "";
				}
				statement.bindString(7, orderNumber);
				String invoice_reference = cr.getInvoiceReference();
				if( invoice_reference == null ) {
					invoice_reference = "";
				}
				statement.bindString(8, invoice_reference);
				String ourReference = cr.getOurReference();
				if( ourReference == null ) {ourReference = "";
				}
				statement.bindString(9, ourReference);
				statement.bindString(10, cr.getWarehouseAccountCode());
				String customer_reference = cr.getCustomerReference();
				if( customer_reference == null ) {
					customer_reference = "";
				}
				statement.bindString(11, customer_reference );
				String specialInstructions = cr.getSpecialInstructions();
				if( specialInstructions == null ) {
					specialInstructions = "";
				}
				statement.bindString(12, specialInstructions );
				statement.bindDouble(13, cr.getTotalInc() );
				statement.bindDouble(14, cr.getTotalEx());
				statement.bindDouble(15,  cr.getGst());
				Calendar invoice_date = cr.getInvoiceDate();
				// Week days are stored Monday=1 .. Sunday=7
				int weekDay = invoice_date.get( Calendar.DAY_OF_WEEK );
				// DAY_OF_WEEK runs Sunday=1 to Saturday=7, so Monday 2 becomes 1, Saturday 7
				// becomes 6, and Sunday is set to 7.
				if( weekDay == Calendar.SUNDAY ) {
					weekDay = 7;
				} else {
					weekDay = weekDay - 1;
				}
				String strSelectedDateTime = DatabaseConstants.DATE_INT_FORMAT.format( invoice_date.getTime() );
				// The formatted date must be all digits, or parseLong throws and the whole batch
				// rolls back.
				long dateLong = Long.parseLong(strSelectedDateTime);
				statement.bindLong(16, dateLong );
				statement.bindLong(17, weekDay );
				Calendar order_date = cr.getOrderDate();
				// A missing order date or delivery date takes a copy of the invoice date.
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
				Calendar delivery_date = cr.getDeliverDate();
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
				statement.executeInsert();
			}

			// Check credit request status
            HashMap<String, Invoice.CreditRequest.Status> statusMap = new HashMap<>();
            Invoice.CreditRequest.Status status;
            // A trailing comma means at least one INVOICE number was appended; otherwise no query
            // runs, since "IN (" would not parse, and every invoice gets NO_REQUEST.
            if( creditRequestQuery.endsWith(",") ) {
                // Drops the last comma and closes the list, e.g. "IN ('A1','B2'," becomes "IN
                // ('A1','B2')".
                creditRequestQuery = creditRequestQuery.substring(0, creditRequestQuery.lastIndexOf(",") );
                creditRequestQuery = creditRequestQuery + ")";
                Cursor cursor = database.rawQuery(creditRequestQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        int stat = cursor.getInt(0);
                        String number = cursor.getString(1);
                        status = statusMap.get(number);
                        // Several rows can share an invoice number; the highest status code wins,
                        // e.g. codes 1 and 3 give 3.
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
            }
			// Invoices with no matching credit request row get NO_REQUEST rather than keeping an
			// earlier status.
			for(Invoice invoice: invoices) {
				status = statusMap.get( invoice.getInvoiceNumber() );
				if(status != null ) {
					invoice.setCreditRequestStatus( status );
				} else {
					invoice.setCreditRequestStatus( Invoice.CreditRequest.Status.NO_REQUEST );
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception exp) {
			Log.e("MyOrder", "Database exception when read invoice details: "+exp.getMessage(), exp );
			throw new DatabaseException( sql, exp.getMessage() );
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Writes the lines and updates the header dates and instructions. For an INVOICE it then
	 * attaches each line's credit request; for any other type it records each line as credited.
	 * Everything runs in one transaction.
	 */
	public void storeInvoiceDetails( Invoice invoice, UserInfo userInfo ) throws DatabaseException {
		String sql = "REPLACE INTO InvoiceLines (invoiceNumber, productCode, description, brand, packSize, uom, unitPrice, quantity, ExtendedPrice, lineTax, extendedPriceTaxIncl, loginId ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
			database.beginTransaction();
			SQLiteStatement statement = database.compileStatement(sql);
			ArrayList<Invoice.Line> lines = invoice.getLines();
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
			// Missing order or delivery dates fall back to the invoice date.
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
			// The literal text "null", in any case and with surrounding spaces, is treated as no
			// instructions.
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

			if(invoice.getType().equals(Invoice.Type.INVOICE)) {
				sql = "SELECT * FROM CreditRequest WHERE invoiceNumber=? COLLATE NOCASE  AND productCode=? COLLATE NOCASE  AND uom=? COLLATE NOCASE AND loginId=? COLLATE NOCASE";
				for (Invoice.Line line : lines) {
					Cursor cursor = database.rawQuery(sql, new String[]{invoice.getInvoiceNumber(),line.getProductCode(),line.getUOM(), userInfo.getName()} );
					// Only the first matching row is used; with no match the line's credit request
					// is cleared.
					if (cursor.moveToFirst()) {
						String productDescription = cursor.getString(2);
						// Reads by position, so this relies on the CreditRequest column order used
						// by the REPLACE below: invoicedQty at 4 through status at 15.
						int index = 4;
						double quantity = cursor.getDouble(index++);
						double reqQty = cursor.getDouble(index++);
						double creditQuantity = cursor.getDouble(index++);
						String creditNumber = cursor.getString(index++);
						String createdDateString = String.valueOf(cursor.getInt(index++));
						String emailDateString = String.valueOf(cursor.getInt(index++));
						String creditDateString = String.valueOf(cursor.getInt(index++));
						Invoice.CreditRequest.Reason reason = Invoice.CreditRequest.Reason.setReason(cursor.getInt(index++));
						String note = cursor.getString(index++);
						byte[] photoStringBytes = cursor.getBlob(index++);
						// Photos are kept as one UTF-8 blob with entries separated by newlines; an
						// empty blob yields a list holding one empty string.
						String[] array = new String(photoStringBytes, Charset.forName("UTF-8")).split("\n");
						ArrayList<String> photos = new ArrayList<>(Arrays.asList(array));
						String localAccount = cursor.getString(index++);
						Invoice.CreditRequest.Status status = Invoice.CreditRequest.Status.setStatus(cursor.getInt(index++));
						// An unparseable created date keeps the current time, while the email and
						// credit dates below fall back to null.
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
						line.setCreditRequest( null );
					}
					if(cursor != null && ! cursor.isClosed()) {
						cursor.close();
					}
				}
			} else {
				// A credit's lines are stored under the original invoice number, with this
				// credit's own number as creditNumber, so the original invoice's lookup by
				// invoiceNumber, productCode and uom finds them.
				statement = database.compileStatement("REPLACE INTO CreditRequest ( invoiceNumber, productCode , productDescription, uom, invoicedQty, qty , creditQuantity, creditNumber , createdDate , emailDate , creditDate, reason,note,photo,localAccount , status , loginId  ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				for (Invoice.Line line : lines) {
					String credNumber = invoice.getOriginalInvoiceNumber();
					String invoiceNumber = invoice.getInvoiceNumber();
					String productCode = line.getProductCode();
					String uom = line.getUOM();
					// Defaults for a credited line: nothing invoiced, requested equals credited
					// quantity, status CREDITED. An existing row overrides invoiced and requested
					// quantity, created and email dates, reason, note, photo and account.
					double invoicedQty = 0.0;
					double quantity = line.getQuantity();
					double reqQty = quantity;
					String productDescription = line.getDescription();
					String emailDateString = "";
					String creditDateString = "";
					Calendar deliveredDate = invoice.getDeliverDate();
					String deliverDateString = DatabaseConstants.DATE_INT_FORMAT.format(deliveredDate.getTime());
					Calendar invoiceDate = invoice.getInvoiceDate();
					// The credit date is this credit's own invoice date.
					creditDateString = DatabaseConstants.DATE_INT_FORMAT.format(invoiceDate.getTime());
					int requestStatus =  Invoice.CreditRequest.Status.CREDITED.getCode();
					String localAccount = "";
					String note = "";
					Invoice.CreditRequest.Reason reason =Invoice.CreditRequest.Reason.OTHERS;
					byte[] photoString = new String("").getBytes( Charset.forName("UTF-8") );

					Cursor cursor = database.rawQuery(sql, new String[]{invoice.getInvoiceNumber(), line.getProductCode(), line.getUOM(), userInfo.getName()});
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
					statement.bindString(1, credNumber);
					statement.bindString(2, productCode);
					statement.bindString(3, productDescription);
					statement.bindString(4, uom);
					statement.bindDouble(5, invoicedQty);
					statement.bindDouble(6, reqQty);
					statement.bindDouble(7, quantity);
					statement.bindString(8, invoiceNumber);
					// Fills the createdDate column with the delivery date, or with the stored
					// createdDate when a row already exists.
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
			database.setTransactionSuccessful();
		} catch(Exception exp) {
			Log.e("MyOrder", "Database exception when store invoice details: "+exp.getMessage(), exp );
			throw new DatabaseException( sql, exp.getMessage() );
		} finally {
			database.endTransaction();
		}
	}
}
