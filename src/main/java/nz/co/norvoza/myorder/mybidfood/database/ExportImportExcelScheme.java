/*
 * Describes one export: the database version, the login id, and a map from each option name to its
 * ordered list of table names, which double as sheet names. ExportExcel fills it through addTable
 * and writes it out. parseScheme rebuilds it from the "scheme" sheet, and ImportExcel prunes
 * options with removeOption before importing.
 */
package nz.co.norvoza.myorder.mybidfood.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;

public class ExportImportExcelScheme {
	public static String SCHEME_SHEET_NAME = "scheme";
	
	private int version;
	private String loginId;
	/**
	 * Because this is a HashMap, the order of getSettingOptions is unspecified; each list keeps
	 * the order its tables were added in.
	 */
	private HashMap<String, ArrayList<String>> tableMap = new HashMap<String, ArrayList<String>>();
	
	protected ExportImportExcelScheme(int version, String loginId) {
		this.loginId = loginId;
		this.version = version;
	}
	
	public String getLoginId(){
		return this.loginId;
	}
	
	protected int getVersion() {
		return this.version;
	}
	
	/**
	 * Creates the option's list on first use and ignores repeats, so a table appears at most once
	 * per option.
	 */
	protected void addTable(String option, String table) {
		ArrayList<String> tables = tableMap.get(option);
		if(tables == null){
			tables = new ArrayList<String>();
			tableMap.put(option, tables);
		}
		if(!tables.contains(table)){
			tables.add(table);
		}
	}
	
	public ArrayList<String> getSettingOptions() {
		// Returns a copy of the keys, so a caller can call removeOption while iterating over the
		// result.
		ArrayList<String> options = new ArrayList<String>(tableMap.keySet());
		return options;
	}
	
	protected ArrayList<String> getTables(String option) {
		return tableMap.get(option);
	}
	
	public void removeOption(String option){
		tableMap.remove(option);
	}
	
	/**
	 * Returns null when there is no scheme sheet or the version cell is not an integer; any other
	 * read error is logged and rethrown. Each row from index 2 maps the option in column 0 to
	 * column 1 split on commas, so "OrderForms,ProductUOM" adds two tables.
	 */
	public static ExportImportExcelScheme parseScheme(Workbook book) throws Exception{
		try{
			Sheet sheet = book.getSheet(SCHEME_SHEET_NAME);
			if(sheet == null){
				return null;
			}
			String versionStr = sheet.getCell(1, 0).getContents();
			String loginId = sheet.getCell(1, 1).getContents();
			ExportImportExcelScheme scheme;
			try{
				scheme = new ExportImportExcelScheme(Integer.parseInt(versionStr), loginId);
			} catch (Exception exp){
				Log.e("MyOrder", "Exception", exp);
				return null;
			}
			
			int rowCount = sheet.getRows();
			
			for(int row=2; row<rowCount; row++){
				String option = sheet.getCell(0, row).getContents();
				String tables = sheet.getCell(1, row).getContents();
				String[] tablesArray = tables.split(",");
				for(String table : tablesArray){
					scheme.addTable(option, table);
				}
			}
			return scheme;
		} catch (Exception exp) {
			Log.e("MyOrder", "Exception", exp);
			throw exp;
		}
	}
}
