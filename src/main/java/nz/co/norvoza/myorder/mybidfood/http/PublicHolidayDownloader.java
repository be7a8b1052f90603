/*
 * Downloads a public holiday web page with Jsoup and turns its first two HTML tables into one
 * sorted list of PublicHoliday objects. getPublicHolidays fetches the page and passes table 0 to
 * parseHolidays as statutory holidays and table 1 as anniversaries. It then merges the two results
 * and sorts them. parseHolidays reads the year columns from each table header, then builds one
 * holiday per body row per year. Errors that escape the per-cell handling are logged and make the
 * result null.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

import cz.msebera.android.httpclient.client.HttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import nz.co.norvoza.PublicHoliday;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PublicHolidayDownloader {

    private static final String HOLIDAY_LIST_PATH = "/leave-and-holidays/public-holidays/public-holidays-and-anniversary-dates/";

    /**
     * Cell text, compared trimmed and case-insensitively, that marks a holiday with no fixed
     * actual date; such holidays get a null actual date.
     */
    private static final String STATUTORY_VARIES_DATE = "varies";

    /**
     * Positions in the page's table elements, in document order; with fewer than two tables get()
     * throws and the whole download returns null.
     */
    private static final int STATUTORY_TABLE_INDEX = 0;
    private static final int ANNIVERSARY_TABLE_INDEX = 1;



    /**
     * Returns statutory then anniversary holidays, merged and sorted by PublicHoliday's natural
     * ordering, or null on failure. If parseHolidays returns null, addAll(null) throws a
     * NullPointerException and the catch turns it into a null result, so one bad table discards
     * both.
     */
    protected static ArrayList<PublicHoliday> getPublicHolidays(HttpClient httpClient) {
        ArrayList<PublicHoliday> holidayList = null;
        try {
            holidayList = new ArrayList<>();
            Document doc = Jsoup.connect(HttpConstants.serverBase("www.employment.govt.nz") + HOLIDAY_LIST_PATH).get();
            Elements tableElements = doc.getElementsByTag("table");

            ArrayList<PublicHoliday> statutoryHolidays = parseHolidays(tableElements.get(STATUTORY_TABLE_INDEX), true);
            holidayList.addAll(statutoryHolidays);

            ArrayList<PublicHoliday> anniversaryHolidays = parseHolidays(tableElements.get(ANNIVERSARY_TABLE_INDEX), false);
            holidayList.addAll(anniversaryHolidays);

            Collections.sort(holidayList);
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception read public holidays", exp);
            holidayList = null;
        }
        return holidayList;
    }

    /**
     * Header row 1 of thead must hold only year numbers, one per observed-date column, or parseInt
     * throws and the method returns null. Each body row gives the name in cell 0, the actual date
     * in cell 1 and the observed date for year i in cell i + 2.
     */
    private static ArrayList<PublicHoliday> parseHolidays(Element tableEl, boolean isStatutoryHoliday) {
        ArrayList<PublicHoliday> holidayList = null;
        try {
            holidayList = new ArrayList<>();
            Element theadEl = tableEl.getElementsByTag("thead").get(0);
            Element trEl = theadEl.getElementsByTag("tr").get(1);
            Elements thList = trEl.getElementsByTag("th");
            int thListSize = thList.size();
            int[] years = new int[thListSize];
            for (int index = 0; index < thListSize; index++) {
                String element = thList.get(index).text();
                int year = Integer.parseInt(element);
                years[index] = year;
            }

            Element tbodyEl = tableEl.getElementsByTag("tbody").get(0);
            Elements trList = tbodyEl.getElementsByTag("tr");
            for (int trIndex = 0; trIndex < trList.size(); trIndex++) {
                Element holidayTr = trList.get(trIndex);
                Elements tdList = holidayTr.getElementsByTag("td");
                String name = tdList.get(0).text();
                if (!isStatutoryHoliday) {
                    name = name.trim() + " Anniversary";
                }
                String actualDateStr = tdList.get(1).text();
                // Declared per row, so once an actual date fails to parse the flag stays set for
                // that row's later years, and each of those years copies its observed date as the
                // actual date.
                boolean actualDateSameAsObservedDate = false;
                for (int yearIndex = 0; yearIndex < years.length; yearIndex++) {
                    // Each Calendar starts at the current time and is replaced by setTime; the
                    // table text has no year, so the column year is appended after a space before
                    // parsing.
                    Calendar actualDate = Calendar.getInstance();
                    Calendar observedDate = Calendar.getInstance();
                    Calendar secondObservedDate = Calendar.getInstance();

                    if (actualDateStr.trim().equalsIgnoreCase(STATUTORY_VARIES_DATE)) {
                        actualDate = null;
                    } else {
                        try {
                            actualDate.setTime(PublicHoliday.PUBLIC_HOLIDAY_DATE_FORMAT.parse(actualDateStr.trim() + " " + years[yearIndex]));
                        } catch (Exception e) {
                            actualDateSameAsObservedDate = true;
                        }
                    }

                    String observedDateText = tdList.get(yearIndex + 2).text();
                    // Two observed dates are written as "first or second"; for the text "A or B"
                    // the splitter is at 1, giving "A", and skipping the four characters of " or "
                    // gives "B".
                    int indexOfSplitter = observedDateText.indexOf(" or ");
                    if (indexOfSplitter != -1) {
                        try {
                            String firstObservedDateStr = observedDateText.substring(0, indexOfSplitter).trim() + " " + years[yearIndex];
                            observedDate.setTime(PublicHoliday.PUBLIC_HOLIDAY_DATE_FORMAT_WEEK_DAY.parse(firstObservedDateStr));
                        } catch (Exception e) {
                            // An unparseable first observed date skips only this year of this row.
                            continue;
                        }
                        try {
                            String secondObservedDateStr = observedDateText.substring(indexOfSplitter + 4).trim() + " " + years[yearIndex];
                            secondObservedDate.setTime(PublicHoliday.PUBLIC_HOLIDAY_DATE_FORMAT_WEEK_DAY.parse(secondObservedDateStr));
                        } catch (Exception e) {
                            // An unparseable second date leaves the holiday with a single observed
                            // date.
                            secondObservedDate = null;
                        }
                    } else {
                        try {
                            String observedDateStr = observedDateText.trim() + " " + years[yearIndex];
                            observedDate.setTime(PublicHoliday.PUBLIC_HOLIDAY_DATE_FORMAT_WEEK_DAY.parse(observedDateStr));
                            secondObservedDate = null;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    if (actualDateSameAsObservedDate) {
                        // Cloned so the actual and observed dates are separate Calendar objects.
                        actualDate = (Calendar)observedDate.clone();
                    }
                    PublicHoliday holiday = new PublicHoliday(PublicHoliday.HolidayName.setName(name), actualDate, observedDate, secondObservedDate);
                    holidayList.add(holiday);
                }
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception parse statutory holidays", exp);
            holidayList = null;
        }
        return holidayList;
    }
}
