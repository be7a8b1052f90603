/*
 * Restores settings from a workbook written by ExportExcel into the local database for the current
 * user. importSetting(InputStream) parses the scheme, checks the login id and shows a multi-choice
 * dialog of options. Pressing OK drops the unchecked options, and importSetting(Workbook, scheme)
 * then rewrites every listed table inside one transaction. Warehouse account columns are
 * re-derived from the current shop's warehouses rather than copied from the file. The outcome is
 * reported through updateImportResult, and a file that can't be read or has no scheme produces an
 * error dialog.
 */
package nz.co.norvoza.myorder.mybidfood.database;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;

import nz.co.norvoza.myorder.mybidfood.MainActivity;
import nz.co.norvoza.myorder.mybidfood.http.OnlineShop;
import nz.co.norvoza.myorder.mybidfood.http.UserInfo;
import nz.co.norvoza.myorder.mybidfood.http.WarehouseAccount;

public class ImportExcel {
	private SQLiteDatabase database;
	private UserInfo info;
	/**
	 * The logged-in shop's warehouse accounts, searched by warehouse id while rows are imported.
	 */
	private HashMap<String, WarehouseAccount> warehouseMap;
	
	private MainActivity mainActivity;
	
	public ImportExcel(MainActivity mainActivity, OnlineShop onlineShop){
		this.mainActivity = mainActivity;
		DatabaseHelper databaseHelper = new DatabaseHelper(mainActivity);
		database = databaseHelper.getWritableDatabase();
		info = onlineShop.getUserInfo();
		warehouseMap = onlineShop.getWarehouses();
	}
	
	public void importSetting(InputStream in){
		try{
			// The workbook and scheme are final so the dialog callbacks can still use them after
			// this method returns.
			final Workbook book = Workbook.getWorkbook(in);
			final ExportImportExcelScheme scheme = ExportImportExcelScheme.parseScheme(book);
			if(scheme == null){
				invalidImportFile();
			}else{
				String schemeLoginId = scheme.getLoginId();
				// Ignoring case here matches the COLLATE NOCASE used in the SQL. On a mismatch the
				// user must confirm before reaching the option dialog; otherwise the option dialog
				// opens directly.
				if (!info.getName().equalsIgnoreCase(schemeLoginId)) {
					new AlertDialog.Builder(mainActivity).setCancelable(false)
					.setMessage("The imported Login ID " + schemeLoginId + " is different from your Login ID. The settings can't be imported!")
					.setPositiveButton("IMPORT", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							parseSettingOptions(book, scheme);
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else {
					parseSettingOptions(book, scheme);
				}
			}
		}catch (Exception exp){
			Log.e("MyOrder", "Exception", exp);
			invalidImportFile();
		}
	}
	
	private void parseSettingOptions(final Workbook book, final ExportImportExcelScheme scheme){
		final ArrayList<String> options = scheme.getSettingOptions();
		final String[] optionArray = new String[options.size()];
		options.toArray(optionArray);
		// Every option starts out checked.
		final boolean[] selected = new boolean[optionArray.length];
		for(int i=0; i<selected.length; i++){
			selected[i] = true;
		}
		new AlertDialog.Builder(mainActivity)
		.setTitle("Import the following setting(s)")
		.setCancelable(false)
		.setMultiChoiceItems(optionArray, selected, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if(isChecked){
					selected[which] = true;
				} else {
					selected[which] = false;
				}
				// The OK button stays enabled only while at least one option is checked, so an
				// empty selection can't be submitted.
				boolean enabled = false;
				for(boolean select : selected){
					if(select){
						enabled = true;
						break;
					}
				}
				if(dialog != null && dialog instanceof AlertDialog){
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
				}
			}
		})
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unchecked options are removed from the scheme, so only the checked ones reach
				// the import.
				for(int i=0; i<optionArray.length; i++){
					if(!selected[i]){
						scheme.removeOption(optionArray[i]);
					}
				}
				importSetting(book, scheme);
				
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
		
	}
	
	/**
	 * Returns without touching the database when no options remain. All tables are written in a
	 * single transaction: any exception reports false, and endTransaction in finally rolls back
	 * every change unless setTransactionSuccessful was reached.
	 */
	private void importSetting(Workbook book, ExportImportExcelScheme scheme){
		ArrayList<String> options = scheme.getSettingOptions();
		if(options.size() == 0){
			return;
		}
		try{
			database.beginTransaction();
			for(String option : options){
				ArrayList<String> tables = scheme.getTables(option);
				for(String table : tables){
					int warehouseIDIndex = -1;
					int warehouseAccountNumberIndex = -1;
					int warehouseAccountCodeIndex = -1;
					String warehouseIDValue = "";
					String sql;
					Sheet sheet = book.getSheet(table);
					// A table whose sheet is missing is skipped and keeps its existing rows.
					// Otherwise the user's current rows are deleted first, so rows absent from the
					// file don't survive.
					if(sheet == null){
						Log.e("MyOrder", "Null sheet for " + table);
						continue;
					} else {
						sql = "DELETE FROM " + quoteIdentifier(table) + " WHERE loginId=? COLLATE NOCASE";
						SQLiteStatement discardStat = database.compileStatement(sql);
						discardStat.bindString(1, info.getName());
						discardStat.executeUpdateDelete();
						discardStat.close();
					}
					
					int columnCount = sheet.getColumns();
					// The statement is built from the header row. For example, headers id, name,
					// loginId give REPLACE INTO "t" ("id","name","loginId") VALUES (?,?,?), and
					// REPLACE overwrites any row that clashes on a unique constraint.
					sql = "REPLACE INTO " + quoteIdentifier(table) + " (";
					String values = " VALUES (";
					for(int column=0; column<columnCount; column++){
						String columnName = sheet.getCell(column, 0).getContents();
						sql += (quoteIdentifier(columnName) + ",");
						if(columnName.equalsIgnoreCase("warehouseAccountCode")){
							warehouseAccountCodeIndex = column;
						} else if(columnName.equalsIgnoreCase("warehouseID")){
							warehouseIDIndex = column;
						} else if(columnName.equalsIgnoreCase("warehouseAccountNumber")){
							warehouseAccountNumberIndex = column;
						}
						values += "?,";
					}
					if(sql.endsWith(",")){
						sql = sql.substring(0, sql.lastIndexOf(","));
					}
					if(values.endsWith(",")){
						values = values.substring(0, values.lastIndexOf(","));
					}
					sql += (" ) " + values + " )");
					Log.e("MyOrder", "SQL " + sql);
					SQLiteStatement stat = database.compileStatement(sql);
					int rowCount = sheet.getRows();
					for(int row=1; row<rowCount; row++){
						String warehouseAccountNumberValue = "";
						String warehouseAccountCodeValue = "";
						// The warehouseID cell must parse as an integer; a non-numeric value
						// throws and rolls back the whole import. If no account matches, the code
						// and number columns are bound as empty strings.
						if(warehouseIDIndex != -1){
							warehouseIDValue = sheet.getCell(warehouseIDIndex, row).getContents();
							int warehouseID = Integer.parseInt(warehouseIDValue);
							for(WarehouseAccount warehouseAccount : warehouseMap.values()){
								if(warehouseAccount.getWarehouseId() == warehouseID){
									warehouseAccountCodeValue = warehouseAccount.getAccountCode();
									warehouseAccountNumberValue = String.valueOf(warehouseAccount.getAccountNumber());
									break;
								}
							}
						}
						
						// The compiled statement is reused for every row, so the previous row's
						// bindings are cleared first.
						stat.clearBindings();
						// The last column is bound to the current login id
						int column=0;
						for(column=0; column<columnCount-1; column++){
							String value = sheet.getCell(column, row).getContents();
							if(column == warehouseIDIndex){
								value = warehouseIDValue;
							} else if(column == warehouseAccountNumberIndex){
								value = warehouseAccountNumberValue;
							} else if(column == warehouseAccountCodeIndex){
								value = warehouseAccountCodeValue;
							}
							stat.bindString(column + 1, value);
							Log.e("MyOrder", "Value " + value);
						}
						// After the loop, column equals columnCount-1, so this fills the final
						// placeholder at position columnCount.
						stat.bindString(column + 1, info.getName());
						stat.executeInsert();
					}
					stat.close();
				}
			}
			database.setTransactionSuccessful();
			mainActivity.updateImportResult(true);
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception ", exp);
			mainActivity.updateImportResult(false);
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name){
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Shows a message only; its OK button just closes the dialog.
	 */
	private void invalidImportFile(){
		new AlertDialog.Builder(mainActivity)
		.setMessage("Invalid import setting excel file")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
	}
}
