package nz.co.norvoza.myorder.mybidfood.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.PublicHoliday.HolidayName;
import nz.co.norvoza.PublicHoliday.Type;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * Reads and writes holiday lists, holiday dates and per-account delivery exceptions, each row
 * keyed by the login name from UserInfo.
 */
public class DatabaseManager {

	private SQLiteDatabase database;
	/**
	 * Public holiday
	 */
	private void initPublicHolidayList(UserInfo users) throws DatabaseException {
		String sqlStatement = "REPLACE INTO PublicHolidaysList( name, type, isObserved, loginId  ) VALUES (?, ?, ?, ?)";
		try {
			database.beginTransaction();
			SQLiteStatement stmt = database.compileStatement(sqlStatement);
			// One row is written for each HolidayName value, tagged with this login.
			for (HolidayName holidayName : HolidayName.values()) {
				String name = holidayName.getName();
				boolean observed = true;
				Type type = PublicHoliday.Type.STATUTORY;
				// Names ending in "anniversary", in any case, are stored as ANNIVERSARY and not
				// observed. Every other holiday starts as STATUTORY and observed.
				if (name.toLowerCase().endsWith("anniversary")) {
					type = PublicHoliday.Type.ANNIVERSARY;
					observed = false;
				}
				stmt.clearBindings();
				stmt.bindString(1, name);
				stmt.bindString(2, type.getDescription());
				// isObserved is stored as the text "true" or "false", and the readers match
				// against that text.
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
				 // This login counts as not seeded when it has fewer rows than there are
				 // HolidayName values, or when no count row comes back.
				 if (numRows < HolidayName.values().length){
						initiated = false;
				 }
			}else{
				initiated = false;
			}
			
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			// The list is seeded before the outer transaction begins and in its own transaction,
			// so seeded rows stay committed even when storing the dates below fails and rolls
			// back.
			if (!initiated){
				initPublicHolidayList(users);
			}
			
			// All date rows and no-delivery rows share one transaction. An exception that reaches
			// the outer catch rolls every one of them back, while a problem with one holiday only
			// skips that holiday.
			database.beginTransaction();

			sqlStatement = "REPLACE INTO PublicHolidayDates( name, actualDate, observedDate, secondObservedDate, loginId  ) VALUES (?, ?, ?, ?, ?)";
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
				// A holiday with no observed date gets no date row and no no-delivery rows. The
				// name already bound is reset by clearBindings on the next pass.
				if (observed == null){
					Log.e("MyOrder", "Observed date null");
					continue;	
				}
								
				//Fall back to the observed date when there is no actual date
				if (actual == null){
					// With no actual date, the actual and observed columns hold the same value.
					actual = (Calendar) observed.clone();
				}
				
				long observedL;
				try{
					// A date is stored as the number parsed from DATE_INT_FORMAT text. Readers
					// turn it back with String.valueOf and the same format, so the format must
					// yield text that Long.parseLong accepts; otherwise the holiday is skipped.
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
							// A second date that cannot be formatted skips the whole holiday, not
							// just that column.
							continue;
						}
					}else{
						// A 0 marks "no second observed date"; the readers turn it back into null.
						stmt.bindLong(4, 0L );						
					}
				}catch(Exception exp){
					Log.e("MyOrder", "Exception when store public holidays", exp);
					continue;
				}
				stmt.bindString(5, users.getName());
				stmt.executeInsert();
				
				// An observed holiday blocks delivery on its observed date, not its second
				// observed date, for every warehouse account passed in. An empty account list
				// writes no rows.
				if (publicHoliday.isObserved()){
					for (WarehouseAccount warehouseAccount : warehouseAccounts) {		
						noDstmt.clearBindings();
						noDstmt.bindString(1, warehouseAccount.getAccountCode());
						noDstmt.bindLong(2, warehouseAccount.getWarehouseId());
						noDstmt.bindString(3, name);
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

	public ArrayList<PublicHoliday> readOneYearPublicHolidays(UserInfo users) throws DatabaseException {
		Calendar today = Calendar.getInstance();
		Calendar oneYearAfter = (Calendar) today.clone();
		oneYearAfter.add(Calendar.YEAR, 1);
		// BETWEEN includes both ends. From day D the window runs to one year later minus a day, so
		// the same calendar day next year falls outside it.
		oneYearAfter.add(Calendar.DAY_OF_YEAR, -1);
		// Both loginId filters stop one login's list from pairing with another login's dates.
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
					
					// A missing isObserved is logged and read as not observed instead of failing
					// the whole read.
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
					// A row whose actual or observed date is 0 or does not parse is dropped. A
					// missing or unparsable second date only becomes null.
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

	public HolidayName getObservedAnniversaryHolidayName(UserInfo users) throws DatabaseException{
		
		// COLLATE NOCASE here applies only to the type comparison. isObserved must be exactly
		// lower-case 'true', as String.valueOf writes it.
		String sqlStatement = "SELECT name FROM PublicHolidaysList WHERE isObserved='true' AND type='"
				+ PublicHoliday.Type.ANNIVERSARY.getDescription() + "' COLLATE NOCASE  AND loginId=? COLLATE NOCASE"; 

		try {			
			Cursor cursor =  database.rawQuery(sqlStatement, new String[]{String.valueOf(users.getName())});
			// Returns the first observed anniversary found for this login, or null when there is
			// none.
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
	
	public ArrayList<PublicHoliday> readTwoWeekPublicHolidays(UserInfo users) throws DatabaseException {
		Calendar today = Calendar.getInstance();
		Calendar twoWeekAfter = (Calendar) today.clone();
		// BETWEEN includes both ends, so adding 13 days gives a 14-day window: today and the 13
		// days after it.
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

	public ArrayList<WarehouseAccount.HolidayNoDeliverDate> readTwoWeekHolidayNoDeliverDates(
			WarehouseAccount warehouseAccount, UserInfo users) throws DatabaseException {
		ArrayList<WarehouseAccount.HolidayNoDeliverDate> publicHolidays = new ArrayList<WarehouseAccount.HolidayNoDeliverDate>();

		Calendar today = Calendar.getInstance();
		Calendar twoWeekAfter = (Calendar) today.clone();
		twoWeekAfter.add(Calendar.DAY_OF_YEAR, 13);
		// Rows match on account code and login only; warehouse ID is not part of the filter.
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
					// SELECT * is read by position, so index 2 must be the name and index 3 the
					// date in the table's column order.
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
					publicHolidays.add(noDeliverDate);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return publicHolidays;
		} catch (Exception e) {
			Log.e("MyOrder",
					"Database exception when read public holidays no delivery dates: "
							+ e.getMessage(), e);
			throw new DatabaseException(sqlStatement, e.getMessage());
		}
	}

	public ArrayList<WarehouseAccount.HolidayExtraDeliverDate> readTwoWeekHolidayExtraDeliverDates(
			WarehouseAccount warehouseAccount, UserInfo users) throws DatabaseException {
		ArrayList<WarehouseAccount.HolidayExtraDeliverDate> publicHolidays = new ArrayList<WarehouseAccount.HolidayExtraDeliverDate>();

		Calendar today = Calendar.getInstance();
		Calendar twoWeekAfter = (Calendar) today.clone();
		twoWeekAfter.add(Calendar.DAY_OF_YEAR, 13);
		// Same 14-day window and login filter as the no-delivery read; rows are read by position
		// in the same way.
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
					WarehouseAccount.HolidayExtraDeliverDate noDeliverDate = new WarehouseAccount.HolidayExtraDeliverDate(
							HolidayName.setName(name), dateC);
					publicHolidays.add(noDeliverDate);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return publicHolidays;
		} catch (Exception e) {
			Log.e("MyOrder",
					"Database exception when read public holidays extra delivery dates: "
							+ e.getMessage(), e);
			throw new DatabaseException(sqlStatement, e.getMessage());
		}
	}

	
}
