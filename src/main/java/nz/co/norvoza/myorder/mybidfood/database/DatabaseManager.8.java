package nz.co.norvoza.myorder.mybidfood.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import nz.co.norvoza.myorder.mybidfood.http.CheckoutSetting;
import nz.co.norvoza.myorder.mybidfood.http.LocalAccount;
import nz.co.norvoza.myorder.mybidfood.http.MyBidfoodAccount;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;

public class DatabaseManager {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    //########################
    // <editor-fold defaultstate="collapsed" desc=" Checkout setting read, store ">

    public CheckoutSetting readCheckoutSetting(String loginId) throws DatabaseException {
        CheckoutSetting setting;

        String sql = "SELECT * FROM checkout"
                + " WHERE loginId=? COLLATE NOCASE";

        try{
            Cursor cursor = database.rawQuery(sql, new String[]{loginId});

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

            Collections.sort(accounts);

            return accounts;
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception when reading local accounts", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }
    }

    public void storeLocalAccount(LocalAccount account, UserInfo info) throws DatabaseException {
        String sql = "REPLACE INTO LocalAccount"
                + "(username"
                + ", password"
                + ",email"
                + ", loginId)"
                + " VALUES (?,?,?, ?)";
        try {
            SQLiteStatement stmt = database.compileStatement(sql);
            stmt.bindString(1, account.getUsername());
            stmt.bindString(2, account.getPassword());
            stmt.bindString(3, account.getEmail());
            stmt.bindString(4, info.getName());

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
                account = null;
            }
        }
        catch (Exception exp){
            Log.e("MyOrder", "Exception when reading mybidfood account", exp);
            throw new DatabaseException(sql, exp.getMessage());
        }

        return account;
    }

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
                    sql = "DELETE FROM " + table + " WHERE loginId=? COLLATE NOCASE";
                    stmt = database.compileStatement(sql);
                    stmt.clearBindings();
                    stmt.bindString(1, info.getName());

                    stmt.executeUpdateDelete();
                }
            }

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
        dbHelper.close();
    }

    //#########################################

    private class ProductRow{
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

    private class OrderFormRow{
        private int id;
        private String abbr;
        private int index;
        private Calendar modifiedDate;

        private OrderFormRow(int id, String abbr, Calendar modifiedDate, int index) {
            this.id = id;
            this.abbr = abbr;
            this.index = index;
            this.modifiedDate = modifiedDate;
        }
    }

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
