/*
 * Writes the current user's rows from a fixed set of SQLite tables into a new .xls workbook, one
 * sheet per table that has rows, and adds a "scheme" sheet that records what was exported. The
 * constructor opens a writable database and seeds a scheme with the database version and login
 * name. exportTables runs the grouped export methods; each one calls exportTable for each of its
 * tables and records that table under its option's display name in the scheme. writeScheme has to
 * run after the groups so the scheme already lists every table. The shared currentSheetPageNumber
 * sets where each new sheet is placed, and close releases the database once the caller is done.
 */
package nz.co.norvoza.myorder.mybidfood.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.MainActivity.SettingOption;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;

public class ExportExcel {
	private MainActivity mainActivity;
	private UserInfo info;
	private SQLiteDatabase database;
	private ExportImportExcelScheme scheme;
	/**
	 * Index at which the next sheet is created. It only advances when a table yields a sheet, so
	 * sheets appear in export order and the scheme sheet lands after them.
	 */
	private int currentSheetPageNumber = 0;
	
	public ExportExcel(MainActivity mainActivity, UserInfo info) throws SQLException{
		this.mainActivity = mainActivity;
		this.info = info;
		DatabaseHelper databaseHelper = new DatabaseHelper(mainActivity);
        database = databaseHelper.getWritableDatabase();
        // The scheme carries the database version and login name so that an import can read them
        // back from the scheme sheet.
        scheme = new ExportImportExcelScheme(database.getVersion(), info.getName());
	}
	
	public File exportTables(ArrayList<SettingOption> contents) throws Exception {
		// A millisecond timestamp keeps successive exports by the same user from sharing a file
		// name.
		String fileName = info.getName() + "_" + Calendar.getInstance().getTimeInMillis() + ".xls";
		File dirFile = mainActivity.getExportDir();
		File file = new File(dirFile, fileName);
		if(!file.exists()){
			file.createNewFile();
		}
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(new Locale("EN", "nz"));
		WritableWorkbook workBook = Workbook.createWorkbook(file, ws);
		// A null or empty selection means every group is exported.
		if(contents == null || contents.size() == 0){
			exportProducts(workBook);
			exportWarehouses(workBook);
			exportCheckout(workBook);
			exportAccount(workBook);
			exportHolidays(workBook);
		} else {
			// Groups are exported in the order the caller lists them; an option with no matching
			// branch is ignored.
			for(SettingOption content : contents){
				if(content.equals(SettingOption.ACCOUNT)){
					exportAccount(workBook);
				} else if(content.equals(SettingOption.CHECKOUT)){
					exportCheckout(workBook);
				} else if(content.equals(SettingOption.HOLIDAYS)){
					exportHolidays(workBook);
				} else if(content.equals(SettingOption.PRODUCTS)){
					exportProducts(workBook);
				} else if(content.equals(SettingOption.WAREHOUSES)){
					exportWarehouses(workBook);
				}
			}
		}
		
		// The scheme sheet is written last, once every group has registered its tables; write then
		// close flushes the workbook to the file.
		writeScheme(workBook);
		workBook.write();
		workBook.close();
		
		return file;
	}
	
	/**
	 * Row 0 holds "Version" and the number, row 1 holds "LoginId" and the name, then each option
	 * gets one row with its comma-joined table names. This is the layout parseScheme reads back.
	 */
	private void writeScheme(WritableWorkbook workBook) throws Exception {
		try{
			WritableSheet sheet = workBook.createSheet(ExportImportExcelScheme.SCHEME_SHEET_NAME, currentSheetPageNumber);
			sheet.addCell(new Label(0, 0, "Version"));
			sheet.addCell(new Label(1, 0, String.valueOf(scheme.getVersion())));
			sheet.addCell(new Label(0, 1, "LoginId"));
			sheet.addCell(new Label(1, 1, scheme.getLoginId()));
			int rowNumber = 2;
			Log.e("MyOrder", "Scheme option count " + scheme.getSettingOptions().size());
			for(String option : scheme.getSettingOptions()) {
				ArrayList<String> tables = scheme.getTables(option);
				// Options with no tables produce no row.
				if(tables == null || tables.size() <= 0){
					continue;
				}
				sheet.addCell(new Label(0, rowNumber, option));
				String tableNames = "";
				for(String table : tables){
					tableNames += (table + ",");
				}
				// Strips the trailing comma, so tables OrderForms and ProductUOM build
				// "OrderForms,ProductUOM," and end up as "OrderForms,ProductUOM".
				if(tableNames.endsWith(",")){
					tableNames = tableNames.substring(0, tableNames.lastIndexOf(","));
				}
				sheet.addCell(new Label(1, rowNumber, tableNames));
				rowNumber++;
			}
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception export to excel", exp);
			throw exp;
		}
	}

	private void exportProducts(WritableWorkbook workBook) throws Exception {
		try{
			String table = "OrderForms";
			exportTable(workBook, table);
			// A table is registered even when exportTable created no sheet because it had no rows
			// for this login. On import the sheet is then missing and that table is skipped.
			scheme.addTable(SettingOption.PRODUCTS.getDisplayName(), table);
			
			table = "ProductUOM";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.PRODUCTS.getDisplayName(), table);
			
			table = "ProductsIndexAbbr";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.PRODUCTS.getDisplayName(), table);
			
			table = "Products";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.PRODUCTS.getDisplayName(), table);
			
			table = "OrderTarget";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.PRODUCTS.getDisplayName(), table);
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception export to excel", exp);
			throw exp;
		}
	}
	
	/**
	 * Selects the table's rows whose loginId matches the current name, ignoring case. The table
	 * name is concatenated into the SQL, so only the fixed names above are passed. Row 0 of the
	 * sheet holds the column names and each data row below holds every value as text from
	 * getString, so numbers are exported as strings.
	 */
	private void exportTable(WritableWorkbook workBook, String table) throws Exception {
		String sql = "SELECT * FROM " + table 
				+ " WHERE loginId=? COLLATE NOCASE";
		Cursor cursor = database.rawQuery(sql, new String[]{info.getName()});
		int columnCount = cursor.getColumnCount();
		// No sheet is created and the page index stays put when the user has no rows in this
		// table.
		if(cursor.moveToFirst()){
			WritableSheet sheet = workBook.createSheet(table, currentSheetPageNumber);
			currentSheetPageNumber++;
			int rowNumber = 0;
			for(int column=0; column<columnCount; column++){
				String columnName = cursor.getColumnName(column);
				sheet.addCell(new Label(column, rowNumber, columnName));
			}
			rowNumber++;
			do{
				for(int column=0; column<columnCount; column++){
					String value = cursor.getString(column);
					sheet.addCell(new Label(column, rowNumber, value));
				}
				rowNumber++;
			}while(cursor.moveToNext());
		}
		// The cursor is closed whether or not any rows were found.
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}
	
	private void exportWarehouses(WritableWorkbook workBook) throws Exception {
		try{
			String table = "warehouseContact";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.WAREHOUSES.getDisplayName(), table);
			
			table = "warehouseoffice";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.WAREHOUSES.getDisplayName(), table);
			
			table = "DeliverDays";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.WAREHOUSES.getDisplayName(), table);
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception export to excel", exp);
			throw exp;
		}
	}
	
	private void exportCheckout(WritableWorkbook workBook) throws Exception {
		try{
			String table = "checkout";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.CHECKOUT.getDisplayName(), table);
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception export to excel", exp);
			throw exp;
		}
	}
	
	private void exportHolidays(WritableWorkbook workBook) throws Exception {
		try{
			String table = "PublicHolidaysList";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.HOLIDAYS.getDisplayName(), table);
			
			table = "PublicHolidayDates";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.HOLIDAYS.getDisplayName(), table);
			
			table = "holidayDeliverSetup";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.HOLIDAYS.getDisplayName(), table);
			
			table = "extraDeliver";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.HOLIDAYS.getDisplayName(), table);
			
			table = "noDeliver";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.HOLIDAYS.getDisplayName(), table);
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception export to excel", exp);
			throw exp;
		}
	}
	
	private void exportAccount(WritableWorkbook workBook) throws Exception {
		try{
			String table = "MyBidfoodAccount";
			exportTable(workBook, table);
			scheme.addTable(SettingOption.ACCOUNT.getDisplayName(), table);
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception export to excel", exp);
			throw exp;
		}
	}

	/**
	 * Call this after exportTables has finished; once it runs, the database can no longer be
	 * queried.
	 */
	public void close(){
		if(database != null){
			database.close();
		}
	}
}
