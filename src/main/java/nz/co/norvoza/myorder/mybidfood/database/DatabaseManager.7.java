package nz.co.norvoza.myorder.mybidfood.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

/**
 * Manages the local SQLite database. These methods record and query holiday observance,
 * warehouse office details, and warehouse contact persons for a user.
 */
public class DatabaseManager {

    private SQLiteDatabase database;

    /**
     * Makes anniversaryHoliday the single observed anniversary holiday for the login. It first
     * clears the previous one, then blocks delivery on the new holiday's dates for every given
     * warehouse account.
     */
    public void setAnniversaryHolidayObserved(PublicHoliday.HolidayName anniversaryHoliday, ArrayList<WarehouseAccount> warehouseAccounts, UserInfo loginInUser) throws DatabaseException {
        // Acts only on a holiday whose name ends in "anniversary", in any letter case. A null
        // holiday or any other name returns without touching the database or starting a
        // transaction.
        if (anniversaryHoliday != null && anniversaryHoliday.getName().toLowerCase().endsWith("anniversary")) {
            // The observed flag is stored as the text 'true' or 'false', not as a number. The type
            // and login comparisons ignore case.
            String stmt = "SELECT name FROM PublicHolidaysList WHERE isObserved='true' AND type='" + PublicHoliday.Type.ANNIVERSARY.getDescription() + "' COLLATE NOCASE AND " +
                    "loginId=? COLLATE NOCASE";
            try {
                Cursor c = database.rawQuery(stmt, new String[]{String.valueOf(loginInUser.getName())});
                String currentAnniversaryDefinedHoliday = null;
                // Only the first row is read; the loop always breaks after one pass. If no
                // anniversary holiday is observed, the name stays null and the clean-up block
                // below is skipped.
                if (c.moveToFirst()) {
                    do {
                        currentAnniversaryDefinedHoliday = c.getString(0);
                        break;
                    } while (c.moveToNext());
                }

                if (c != null && !c.isClosed()) {
                    c.close();
                }

                // The first cursor is closed before the transaction begins. From here to
                // setTransactionSuccessful, either all changes are kept or none are.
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

                    // These deletes match by holiday name and login only, so rows for every
                    // warehouse account are removed.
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

                // If the chosen holiday is the one already observed, the steps above have just
                // cleared it. It is re-marked here, and its no-deliver rows are rebuilt below. Its
                // extraDeliver and holidayDeliverSetup rows stay deleted.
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
                // One no-deliver row is written for every pair of observed date and warehouse
                // account. For example, 2 dates and 3 accounts give 6 rows. An empty account list
                // or no stored dates writes nothing but still commits the observed flag.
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

                database.setTransactionSuccessful();
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception when set anniversary holiday observed", exp);
                // The exception carries whichever statement was assigned last. This identifies the
                // step that failed.
                throw new DatabaseException(stmt, exp.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    public void readWarehouseContact(WarehouseAccount warehouseAccount, UserInfo loginInUser) throws DatabaseException {
        // The warehouse id is a number written straight into the SQL. Only the login name is
        // bound.
        String stmt = "SELECT * FROM warehouseoffice WHERE warehouseID=" + warehouseAccount.getWarehouseId() + " AND loginId=? COLLATE NOCASE";
        try {
            Cursor c = database.rawQuery(stmt, new String[]{String.valueOf(loginInUser.getName())});
            if (c.moveToFirst()) {
                // Columns are read by position from SELECT *. Indexes 2 to 6 must stay address,
                // city, postCode, phone, suburb in the table definition, or fields are silently
                // swapped.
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

            // Persons are cleared before the refill, so reading the same account twice does not
            // duplicate them. This needs the office row above to have set a contact.
            warehouseContact.getContactPersons().clear();

            c = database.rawQuery(stmt, new String[]{String.valueOf(loginInUser.getName())});
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(2);
                    String role = c.getString(3);
                    String persnoEmail = c.getString(4);
                    String contactPhoneNumber = c.getString(5);
                    String contactMobileNumber = c.getString(6);
                    // The constructor takes name, phone, email, mobile, role, which is not the
                    // column order read above. Keep the arguments in this order when the table
                    // changes.
                    WarehouseAccount.Contact.ContactPerson person = new WarehouseAccount.Contact.ContactPerson(name, contactPhoneNumber, persnoEmail, contactMobileNumber, role);
                    warehouseContact.getContactPersons().add(person);
                } while (c.moveToNext());
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when read warehouse contact", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        }
    }

    /**
     * Writes the account's office details. REPLACE overwrites any existing row that conflicts on a
     * unique key. A null contact field makes bindString throw, which becomes a DatabaseException.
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
     * Removes contact persons by account code and email, both compared without case. Every
     * matching row for this login is deleted. No transaction is used.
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
     * Inserts the person or replaces a row that conflicts on a unique key. A null name, role,
     * email, phone or mobile makes bindString throw.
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
     * Overwrites every field of the person found by account code and the searched person's old
     * email. An unmatched email changes no rows and raises no error.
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
            // Rows are found by the person's current email, while binding 5 writes the new one.
            // This lets the email itself be changed in the same update.
            _stmt.bindString(7, searchedContactPerson.getEmail());
            _stmt.bindString(8, loginInUser.getName());
            _stmt.executeUpdateDelete();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when update warehouse contact person", exp);
            throw new DatabaseException(stmt, exp.getMessage());
        }

    }

    /**
     * Returns true when at least one no-deliver row exists for this account, login and the day of
     * the given calendar.
     */
    public boolean isHolidayNoDeliverDate(Calendar today, WarehouseAccount warehouseAccount, UserInfo loginInUser) throws DatabaseException {
        boolean isNoDeliverDate = false;
        // The date is put into the SQL as a literal from DATE_INT_FORMAT. Only loginId is compared
        // without case here, so the account code must match exactly.
        String stmt = "SELECT * FROM noDeliver WHERE warehouseAccountCode=? AND date=" +
                DatabaseConstants.DATE_INT_FORMAT.format(today.getTime()) + " AND loginId=? COLLATE NOCASE";
        try {
            Cursor c = database.rawQuery(stmt, new String[]{String.valueOf(warehouseAccount.getAccountCode()), String.valueOf(loginInUser.getName())});

            // Any single matching row is enough, so the loop stops at the first one.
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
     * Returns true when at least one extra-deliver row exists for this account, login and the day
     * of the given calendar.
     */
    public boolean isHolidayExtraDeliverDate(Calendar today, WarehouseAccount warehouseAccount, UserInfo loginInUser) throws DatabaseException {
        boolean isNoDeliverDate = false;
        String stmt = "SELECT * FROM extraDeliver WHERE warehouseAccountCode=?" +
                " AND date=" + DatabaseConstants.DATE_INT_FORMAT.format(today.getTime()) + " AND loginId=? COLLATE NOCASE";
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
     * Records calendarDate as an extra delivery day and refreshes the holiday's setup row. Both
     * writes share one transaction.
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
            // The formatted date must be all digits and fit in an int, or parseInt throws. The
            // resulting error reaches the caller as a DatabaseException.
            _stmt.bindLong(4, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(calendarDate.getTime())));
            _stmt.bindString(5, loginInUser.getName());
            _stmt.executeInsert();

            // The setup row stores the holiday's own observed dates, not calendarDate, so it
            // describes the holiday rather than the chosen day.
            stmt = "REPLACE INTO holidayDeliverSetup( name,date, secondDate, warehouseAccountCode, warehouseID, loginId " + ") VALUES (?, ?, ?, ?, ?, ?)";
            _stmt = database.compileStatement(stmt);
            _stmt.clearBindings();
            _stmt.bindString(1, publicHoliday.getName().getName());
            _stmt.bindLong(2, Integer.parseInt(DatabaseConstants.DATE_INT_FORMAT.format(publicHoliday.getObservedDate().getTime())));

            // A secondDate of 0 means the holiday has no second observed date.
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
     * Records calendarDate as a no-delivery day and refreshes the holiday's setup row. Both writes
     * share one transaction.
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
     * Removes one no-deliver day for this account and holiday, then rewrites the setup row in the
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

            // The setup row is still replaced after the date is removed, so the holiday's setup
            // entry stays in place.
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
     * Removes one extra-deliver day for this account and holiday, then rewrites the setup row in
     * the same transaction.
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
}
