/*
 * Models a customer's account at one warehouse and works out which days it can take deliveries and
 * by when orders must be placed. getWarehouseAccounts fetches session data over HTTP, and
 * parseWarehouseAccounts builds one account per warehouse entry, keyed by account code, then adds
 * names and division from two other arrays. A second request then applies a cutoff time to each
 * account. The day logic combines deliverDaysOfWeek (1 = Monday to 7 = Sunday) with two-week lists
 * of holiday no-deliver and extra-deliver dates. The cutoff hour decides whether the cutoff falls
 * on the delivery day itself or on the day before. Cutoff-dependent methods need
 * updateCutOffDateTime to have run first, because cutoffDateTime starts null.
 */
package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

import com.google.gson.Gson;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import nz.co.norvoza.PublicHoliday;
import nz.co.norvoza.myorder.mybidfood.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarehouseAccount implements Serializable, Comparable {
    private static final String WAREHOUSE_ACCOUNT_FILENAME = "warehouse";
    private static final String WAREHOUSES = "warehouses";
    private static final String ACCOUNTS = "accounts";
    private static final String ACCOUNT_CODE = "AccountCode";
    private static final String ACCOUNT = "Account";
    private static final String PROPERTIES = "Properties";
    private static final String WAREHOUSE_ID = "WarehouseID";
    private static final String WAREHOUSE_DESCRIPTION = "WarehouseDescription";
    private static final String WAREHOUSE_SHORT_NAME = "WarehouseShortName";
    private static final String ACCOUNT_NAME = "AccountName";
    private static final String ACCOUNT_DISPLAY_NAME = "AccountDisplayName";
    private static final String CUTOFF_DATETIME = "CutOffDateTime";
    private static final String IS_PRIMARY = "IsPrimary";
    /**
     * Shared formatter for showing a delivery day as a short weekday name followed by
     * day/month/two-digit year.
     */
    public static final SimpleDateFormat DELIVER_DAY_DISPLAY_FORMAT = new SimpleDateFormat("EEE dd/MM/yy");
    private static final String DIVISIONS = "divisions";
    private static final String ACCOUNT_LIST = "AccountList";
    private static final String NAME = "Name";
    /**
     * Cutoff timestamps arrive as local date and time with a literal T and no zone, so
     * SimpleDateFormat parses them in the device's default time zone.
     */
    private static final String CUTOFF_DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DETAILS = "Details";
    /**
     * Key for the account code inside cutoff-time details; it differs in case from ACCOUNT_CODE,
     * which is used in session data.
     */
    private static final String CUTOFF_TIME_ACCOUNT_CODE = "accountCode";

    /**
     * Ordering position; compareTo may swap this value between two accounts while comparing them.
     */
    private int index;
    private String accountCode;
    /**
     * Numeric account from the session's Account key, matched against the first AccountList entry
     * of each division.
     */
    private int accountNumber;
    private int warehouseId;
    private boolean primaryAccount;
    private String warehouseDescription;
    private String warehouseShortName;
    private String accountName;
    private String accountDisplayName;
    /**
     * Delivery weekdays numbered 1 for Monday through 7 for Sunday, the numbering that
     * isDeliverDay and getAvailableCheckoutDeliverDates convert Calendar days into.
     */
    private ArrayList<Integer> deliverDaysOfWeek = new ArrayList<Integer>();
    private ArrayList<PublicHoliday> oneYearHolidays = new ArrayList<PublicHoliday>();
    /**
     * Regular delivery weekdays on which no delivery is made because of a holiday.
     */
    private ArrayList<HolidayNoDeliverDate> twoWeekHolidayNoDeliverDates = new ArrayList<WarehouseAccount.HolidayNoDeliverDate>();
    /**
     * Days outside the regular delivery weekdays on which a delivery is still made.
     */
    private ArrayList<HolidayExtraDeliverDate> twoWeekHolidayExtraDeliverDates = new ArrayList<WarehouseAccount.HolidayExtraDeliverDate>();
    /**
     * Delivery day chosen at checkout; it is always an entry of getAvailableCheckoutDeliverDates
     * when set, and null after clearCurrentCheckoutDeliverDay.
     */
    private Calendar currentCheckoutDeliverDay;
    /**
     * Delivery day for an order placed before cutoffDateTime, derived from it in
     * updateCutOffDateTime.
     */
    private Calendar currentOrderDeliverDay;
    private Contact contact;

    /**
     * Latest cutoff from the server; other days' cutoffs reuse only its hour and minute. Null
     * until updateCutOffDateTime receives a non-null value.
     */
    private Calendar cutoffDateTime;
    private String division;
    private String deliverInstruction;
    private String deliverReference;
    private boolean showAvailability;

    public ArrayList<HolidayNoDeliverDate> getTwoWeekHolidayNoDeliverDates() {
        return twoWeekHolidayNoDeliverDates;
    }

    /**
     * Replaces the held list's contents instead of keeping the caller's list, so later changes to
     * the argument do not reach this account.
     */
    public void setTwoWeekHolidayNoDeliverDates(ArrayList<HolidayNoDeliverDate> twoWeekHolidayNoDeliverDates) {
        if (this.twoWeekHolidayNoDeliverDates == null) {
            this.twoWeekHolidayNoDeliverDates = new ArrayList<WarehouseAccount.HolidayNoDeliverDate>();
        }
        this.twoWeekHolidayNoDeliverDates.clear();
        this.twoWeekHolidayNoDeliverDates.addAll(twoWeekHolidayNoDeliverDates);
    }

    public ArrayList<HolidayExtraDeliverDate> getTwoWeekHolidayExtraDeliverDates() {
        return twoWeekHolidayExtraDeliverDates;
    }

    /**
     * Copies elements into the held list in the same way as the no-deliver setter.
     */
    public void setTwoWeekHolidayExtraDeliverDates(ArrayList<HolidayExtraDeliverDate> twoWeekHolidayExtraDeliverDates) {
        this.twoWeekHolidayExtraDeliverDates.clear();
        this.twoWeekHolidayExtraDeliverDates.addAll(twoWeekHolidayExtraDeliverDates);
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Copies each field into the existing contact instead of replacing the object, so a Contact
     * returned earlier by getContact sees the new values. A null argument leaves everything
     * unchanged.
     */
    public void setContact(Contact contact) {
        if (contact != null) {
            this.contact.address = contact.address;
            this.contact.city = contact.city;
            this.contact.postCode = contact.postCode;
            this.contact.phone = contact.phone;
            this.contact.suburb = contact.suburb;
            this.contact.setContactPersons(contact.contactPersons);
        }
    }

    /**
     * Accounts are created only by the parsers here; the contact starts with empty strings so that
     * setContact can copy into it.
     */
    private WarehouseAccount() {
        this.contact = new Contact();
    }

    /**
     * Fetches session data, refreshing authorization and retrying on 401, parses it, then requests
     * cutoff times and applies each one to the account with the same code. Any other status on the
     * session request throws InvalidResponseCodeException. A cutoff request that fails or cannot
     * be parsed leaves those accounts' cutoffDateTime unchanged, which is null for newly parsed
     * accounts. IO errors become HttpConnectionException and JSON errors become
     * InvalidResponseContentException, both carrying whichever url was last assigned.
     */
    protected static HashMap<String, WarehouseAccount> getWarehouseAccounts(HttpClient httpClient, Authorization authorization)
            throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
        String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/User/SessionData/";
        HashMap<String, WarehouseAccount> warehouseAccounts = new HashMap<String, WarehouseAccount>();
        try {
            HttpResponse response;
            String responseString;
            // Counts refreshes and is checked before it is incremented, so the loop makes at most
            // MAX_REFRESH_ATTEMPT refreshes and MAX_REFRESH_ATTEMPT + 1 requests before it throws.
            int tryTimes = 0;
            int statusCode;
            while (true) {
                HttpHelper httpHelper = new HttpHelper();
                HttpGet httpGet = httpHelper.buildHttpGet(url, false, authorization);
                response = httpClient.execute(httpGet);
                statusCode = response.getStatusLine().getStatusCode();
                // The body is read before the connection is released so that the response content
                // is still available.
                responseString = httpHelper.getTextResponseContent(response);
                httpGet.releaseConnection();

                if (statusCode == HttpStatus.SC_OK) {
                    break;
                } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    //give up once the authorization has been refreshed twice
                    if (tryTimes >= Authorization.MAX_REFRESH_ATTEMPT) {
                        throw new InvalidAuthorizationException(url, HttpGet.METHOD_NAME, statusCode);
                    }
                    tryTimes++;
                    // The refreshed authorization is used by the next loop pass, which builds a
                    // new request from it.
                    authorization.refresh(httpClient);
                } else {
                    throw new InvalidResponseCodeException(url, HttpGet.METHOD_NAME, statusCode);
                }
            }

            // A parse failure here throws InvalidJSONException, which is reported below against
            // the session url because url has not been reassigned yet.
            warehouseAccounts = parseWarehouseAccounts(responseString);
            //get cutoff time of each account
            url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/account/GetCutOffTimes?timeZone=Pacific%2FAuckland";
            // From here url holds the cutoff address, so any exception below reports that address.
            HttpHelper httpHelper = new HttpHelper();
            HttpGet httpGet = httpHelper.buildHttpGet(url, false, authorization);
            response = httpClient.execute(httpGet);
            statusCode = response.getStatusLine().getStatusCode();
            responseString = httpHelper.getTextResponseContent(response);
            httpGet.releaseConnection();
            if (statusCode == HttpStatus.SC_OK) {
                try {
                    Calendar warehouseCutoffDateTime;
                    HashMap<String, Calendar> cutoffDateTimes = parseCutoffTime(responseString);
                    // Cutoff codes with no matching account are skipped; accounts with no cutoff
                    // entry keep their current cutoff.
                    for (String warehouseAccountCode : cutoffDateTimes.keySet()) {
                        warehouseCutoffDateTime = cutoffDateTimes.get(warehouseAccountCode);
                        WarehouseAccount warehouseAccount = warehouseAccounts.get(warehouseAccountCode);
                        if (warehouseAccount != null) {
                            warehouseAccount.updateCutOffDateTime(warehouseCutoffDateTime);
                        }
                    }
                } catch (Exception e) {
                    //ignore the cutoff time exception
                }
            } else {
                //a failed cutoff time request is not reported, the accounts are still returned
                new InvalidResponseCodeException(url, HttpGet.METHOD_NAME, statusCode);
            }
        } catch (IOException exp) {
            throw new HttpConnectionException(url, HttpGet.METHOD_NAME, exp);
        } catch (InvalidAuthorizationException exp) {
            throw exp;
        } catch (InvalidResponseCodeException exp) {
            throw exp;
        } catch (InvalidRequestException exp) {
            throw exp;
        } catch (InvalidJSONException exp) {
            throw new InvalidResponseContentException(url, HttpGet.METHOD_NAME, exp.getDescription(), exp.getJsonString());
        }
        return warehouseAccounts;
    }

    /**
     * Makes three passes over the session JSON. The warehouses pass creates accounts keyed by
     * AccountCode, and a later duplicate code replaces the earlier account. The accounts pass adds
     * names, and the divisions pass sets the division on each account whose number equals the
     * first AccountList entry. A missing key, an accounts entry whose code matches no warehouse,
     * or a non-numeric account number is caught and rethrown as InvalidJSONException carrying the
     * raw text.
     */
    private static HashMap<String, WarehouseAccount> parseWarehouseAccounts(String json) throws InvalidJSONException {
        try {
            HashMap<String, WarehouseAccount> warehouseAccounts = new HashMap<String, WarehouseAccount>();
            JSONObject sessionObj = new JSONObject(json);
            JSONArray jArray = sessionObj.getJSONArray(WAREHOUSES);
            for (int index = 0; index < jArray.length(); index++) {
                WarehouseAccount warehouseAccount = new WarehouseAccount();
                JSONObject jObj = jArray.getJSONObject(index);
                warehouseAccount.parseWarehouseAccount(jObj);
                warehouseAccounts.put(warehouseAccount.accountCode, warehouseAccount);
            }
            jArray = sessionObj.getJSONArray(ACCOUNTS);
            //get account name and account display name
            for (int index = 0; index < jArray.length(); index++) {
                JSONObject jObj = jArray.getJSONObject(index);
                String accCode = jObj.getString(ACCOUNT_CODE);
                // The lookup returns null for an unknown code, and the dereference below then
                // fails into the catch.
                WarehouseAccount warehouseAccount = warehouseAccounts.get(accCode);
                warehouseAccount.accountName = jObj.getString(ACCOUNT_NAME);
                warehouseAccount.accountDisplayName = jObj.getString(ACCOUNT_DISPLAY_NAME);
            }
            //get division
            jArray = sessionObj.getJSONArray(DIVISIONS);
            for (int index = 0; index < jArray.length(); index++) {
                JSONObject jObj = jArray.getJSONObject(index);
                JSONArray accountNumberList = jObj.getJSONArray(ACCOUNT_LIST);
                // Only the first number in each division's AccountList is matched; the remaining
                // entries are not read.
                String accNumberStr = accountNumberList.getString(0);
                int accNumber = Integer.parseInt(accNumberStr);
                // Every account is scanned, so several accounts sharing one account number all
                // receive this division.
                Iterator<WarehouseAccount> warehouseAccountIte = warehouseAccounts.values().iterator();
                while (warehouseAccountIte.hasNext()) {
                    WarehouseAccount warehouseAccount = warehouseAccountIte.next();
                    if (warehouseAccount.getAccountNumber() == accNumber) {
                        warehouseAccount.division = jObj.getString(NAME);
                    }
                }
            }
            return warehouseAccounts;
        } catch (Exception exp) {
            throw new InvalidJSONException("Exception when parsing warehouse accounts", json);
        }
    }

    /**
     * Maps each Details entry's accountCode to its parsed cutoff; a duplicate code keeps the last
     * entry. One bad entry fails the whole parse.
     */
    private static HashMap<String, Calendar> parseCutoffTime(String json) throws InvalidJSONException {
        try {
            HashMap<String, Calendar> cutoffDateTimes = new HashMap<String, Calendar>();
            JSONObject sessionObj = new JSONObject(json);
            JSONArray jArray = sessionObj.getJSONArray(DETAILS);
            for (int index = 0; index < jArray.length(); index++) {
                JSONObject jObj = jArray.getJSONObject(index);
                String accCode = jObj.getString(CUTOFF_TIME_ACCOUNT_CODE);
                String cutoffDateStr = jObj.getString(CUTOFF_DATETIME);
                SimpleDateFormat datetimeFormat = new SimpleDateFormat(CUTOFF_DATETIME_PATTERN);
                Date cutoffDate = datetimeFormat.parse(cutoffDateStr);
                Calendar cutoffDateTime = Calendar.getInstance();
                cutoffDateTime.setTime(cutoffDate);
                cutoffDateTimes.put(accCode, cutoffDateTime);
            }
            return cutoffDateTimes;
        } catch (Exception exp) {
            throw new InvalidJSONException("Exception when parsing cutoff times", json);
        }
    }

    /**
     * IsPrimary is read from the nested Properties object and the other fields from the entry
     * itself. Any missing or mistyped key becomes InvalidJSONException carrying only this entry's
     * JSON.
     */
    private void parseWarehouseAccount(JSONObject jObj) throws InvalidJSONException {
        try {
            this.accountNumber = jObj.getInt(ACCOUNT);
            this.accountCode = jObj.getString(ACCOUNT_CODE);
            JSONObject jPropertiesObj = jObj.getJSONObject(PROPERTIES);
            this.primaryAccount = jPropertiesObj.getBoolean(IS_PRIMARY);
            this.warehouseId = jObj.getInt(WAREHOUSE_ID);
            this.warehouseDescription = jObj.getString(WAREHOUSE_DESCRIPTION);
            this.warehouseShortName = jObj.getString(WAREHOUSE_SHORT_NAME);
        } catch (Exception exp) {
            throw new InvalidJSONException("Exception when parse WarehouseAccount json object", jObj.toString());
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Stores the given list itself, unlike the holiday setters, so later changes made by the
     * caller show here.
     */
    public void setDeliverDaysOfWeek(ArrayList<Integer> deliverDaysOfWeek) {
        this.deliverDaysOfWeek = deliverDaysOfWeek;
    }

    public ArrayList<Integer> getDeliverDaysOfWeek() {
        return this.deliverDaysOfWeek;
    }

    /**
     * Picks the available checkout date that falls on the same calendar day as day, ignoring the
     * time, and stores that list entry. If none matches, it falls back to the earliest available
     * date; for example, asking for a Sunday when only Monday and Tuesday are available selects
     * Monday. An empty available list makes get(0) throw IndexOutOfBoundsException.
     */
    public void setCurrentCheckoutDeliverDay(Calendar day) {
        ArrayList<Calendar> deliverDays = getAvailableCheckoutDeliverDates();
        boolean found = false;
        for (Calendar deliverDay : deliverDays) {
            if ((deliverDay.get(Calendar.YEAR) == day.get(Calendar.YEAR))
                    && (deliverDay.get(Calendar.MONTH) == day.get(Calendar.MONTH))
                    && (deliverDay.get(Calendar.DATE) == day.get(Calendar.DATE))) {
                currentCheckoutDeliverDay = deliverDay;
                found = true;
                break;
            }
        }

        if (!found) {
            currentCheckoutDeliverDay = getAvailableCheckoutDeliverDates().get(0);
        }
    }

    public void clearCurrentCheckoutDeliverDay() {
        this.currentCheckoutDeliverDay = null;
    }

    public Calendar getCurrentCheckoutDeliverDay() {
        return this.currentCheckoutDeliverDay;
    }

    /**
     * Starts on the day after date and steps forward one day at a time until isDeliverDay holds;
     * the argument is cloned and left unchanged. It needs at least one delivery weekday, or an
     * extra date ahead, to stop.
     */
    public Calendar getNextDeliverDay(Calendar date) {
        Calendar nextDate = (Calendar) date.clone();
        nextDate.add(Calendar.DAY_OF_YEAR, 1);
        while (!isDeliverDay(nextDate)) {
            nextDate.add(Calendar.DAY_OF_YEAR, 1);
        }
        return nextDate;
    }

    /**
     * Calendar numbers Sunday 1 to Saturday 7, and this shifts them to Monday 1 through Sunday 7;
     * for example, Sunday 1 becomes 7 and Wednesday 4 becomes 3. A regular delivery weekday counts
     * unless it appears in the no-deliver list, and any other day counts only if it appears in the
     * extra list.
     */
    public boolean isDeliverDay(Calendar date) {
        int iDay = date.get(Calendar.DAY_OF_WEEK);
        if (iDay == 1) {
            iDay = 7;
        } else {
            iDay--;
        }
        if (this.deliverDaysOfWeek.contains(new Integer(iDay))) {
            for (HolidayNoDeliverDate holidayDeliverDate : twoWeekHolidayNoDeliverDates) {
                // Logs each no-deliver date as it is checked, at error level.
                Log.e("MyOrder", "Holiday No Deliver Day " + MainActivity.DATE_FORMAT.format(holidayDeliverDate.getDate().getTime()));
                if (holidayDeliverDate.isSameDay(date)) {
                    return false;
                }
            }
            return true;
        } else {
            //check is this day in twoWeekHolidayExtraDeliverDates
            boolean isHolidayDeliverDate = false;
            for (HolidayExtraDeliverDate holidayDeliverDate : twoWeekHolidayExtraDeliverDates) {
                if (holidayDeliverDate.isSameDay(date)) {
                    isHolidayDeliverDate = true;
                    break;
                }
            }
            return isHolidayDeliverDate;
        }
    }

    /**
     * Puts the stored cutoff's hour and minute onto a copy of deliverDay, moving back one day when
     * the hour is 12 or later. For example, a 14:30 cutoff with delivery on Thursday gives
     * Wednesday 14:30, and a 06:00 cutoff gives Thursday 06:00. Seconds and milliseconds keep
     * deliverDay's values.
     */
    public Calendar getCutoffTimeForDeliverDay(Calendar deliverDay) {
        Calendar cutoffTime = (Calendar) deliverDay.clone();
        int iHour = this.cutoffDateTime.get(Calendar.HOUR_OF_DAY);
        //if cutoff time is in pm, the cutoff is on the day before the deliver day
        if (iHour >= 12) {
            cutoffTime.add(Calendar.DAY_OF_YEAR, -1);
        }
        cutoffTime.set(Calendar.HOUR_OF_DAY, this.cutoffDateTime.get(Calendar.HOUR_OF_DAY));
        cutoffTime.set(Calendar.MINUTE, this.cutoffDateTime.get(Calendar.MINUTE));
        return cutoffTime;
    }

    /**
     * Walks eight days starting today. Until the first orderable day is found, each day is tested
     * against its own cutoff and skipped if that cutoff has passed. From then on, cutoffs are no
     * longer checked, only the delivery-day rules, which match isDeliverDay. Results are in date
     * order, and each is a separate clone carrying the current time of day.
     */
    public ArrayList<Calendar> getAvailableCheckoutDeliverDates() {
        ArrayList<Calendar> checkOutDates = new ArrayList<Calendar>();
        Calendar today = Calendar.getInstance();
        boolean firstDateFound = false;
        // Steps back one day so that the first loop increment lands on today.
        today.add(Calendar.DAY_OF_YEAR, -1);
        // Eight passes cover today plus the following seven days, so every weekday is visited at
        // least once after any skipped days.
        for (int index = 1; index < 9; index++) {
            today.add(Calendar.DAY_OF_YEAR, 1);
            if (firstDateFound) {
                int iDay = today.get(Calendar.DAY_OF_WEEK);
                if (iDay == 1) {
                    iDay = 7;
                } else {
                    iDay--;
                }
                if (this.deliverDaysOfWeek.contains(new Integer(iDay))) {
                    Calendar date = (Calendar) today.clone();
                    boolean isNoDeliverDay = false;
                    for (HolidayNoDeliverDate holidayDeliverDate : twoWeekHolidayNoDeliverDates) {
                        if (holidayDeliverDate.isSameDay(date)) {
                            isNoDeliverDay = true;
                            break;
                        }
                    }
                    if (!isNoDeliverDay) {
                        checkOutDates.add(date);
                    }
                } else {
                    Calendar date = (Calendar) today.clone();
                    boolean isHolidayDeliverDate = false;
                    for (HolidayExtraDeliverDate holidayDeliverDate : twoWeekHolidayExtraDeliverDates) {
                        if (holidayDeliverDate.isSameDay(date)) {
                            isHolidayDeliverDate = true;
                            break;
                        }
                    }
                    if (isHolidayDeliverDate) {
                        checkOutDates.add(date);
                    }
                }
            } else {
                //check current time is over the cutoff time for this day
                Calendar cutoffDateTime = (Calendar) today.clone();
                // A local named cutoffDateTime hides the field in this branch, so the field's hour
                // and minute are read through this.
                int iHour = this.cutoffDateTime.get(Calendar.HOUR_OF_DAY);
                //if cutoff time is in pm, the cutoff is on the day before
                if (iHour >= 12) {
                    cutoffDateTime.add(Calendar.DAY_OF_YEAR, -1);
                }
                cutoffDateTime.set(Calendar.HOUR_OF_DAY, this.cutoffDateTime.get(Calendar.HOUR_OF_DAY));
                cutoffDateTime.set(Calendar.MINUTE, this.cutoffDateTime.get(Calendar.MINUTE));
                Calendar currCal = Calendar.getInstance();
                // With a 14:00 cutoff at Monday 15:00, Monday's and Tuesday's cutoffs have passed
                // and both are skipped, while Wednesday's (Tuesday 14:00) has not. The scan
                // therefore switches to the simpler branch after Wednesday. firstDateFound turns
                // true even when this day is not itself a delivery day.
                if (currCal.before(cutoffDateTime)) {
                    firstDateFound = true;
                    //check whether current date in deliver day of week
                    int iDay = today.get(Calendar.DAY_OF_WEEK);
                    if (iDay == 1) {
                        iDay = 7;
                    } else {
                        iDay--;
                    }
                    if (this.deliverDaysOfWeek.contains(new Integer(iDay))) {
                        Calendar date = (Calendar) today.clone();
                        boolean isNoDeliverDay = false;
                        for (HolidayNoDeliverDate holidayDeliverDate : twoWeekHolidayNoDeliverDates) {
                            if (holidayDeliverDate.isSameDay(date)) {
                                isNoDeliverDay = true;
                                break;
                            }
                        }
                        if (!isNoDeliverDay) {
                            checkOutDates.add(date);
                        }
                    } else {
                        //check is this day in twoWeekHolidayExtraDeliverDates
                        Calendar date = (Calendar) today.clone();
                        boolean isHolidayDeliverDate = false;
                        for (HolidayExtraDeliverDate holidayDeliverDate : twoWeekHolidayExtraDeliverDates) {
                            if (holidayDeliverDate.isSameDay(date)) {
                                isHolidayDeliverDate = true;
                                break;
                            }
                        }
                        if (isHolidayDeliverDate) {
                            checkOutDates.add(date);
                        }
                    }
                }
            }
        }
        return checkOutDates;
    }

    //set public holidays for one year
    public void setPublicHolidays(ArrayList<PublicHoliday> publicHolidays) {
        oneYearHolidays.clear();
        oneYearHolidays.addAll(publicHolidays);

    }

    /**
     * Trims the value and stores null or blank input as an empty string; for example, " AB1 "
     * becomes "AB1".
     */
    public void setDeliverReference(String deliverReference) {
        if (deliverReference != null && deliverReference.trim().length() != 0) {
            this.deliverReference = deliverReference.trim();
        } else {
            this.deliverReference = "";
        }
    }

    /**
     * Turns a never-set null into an empty string on first read, so callers never receive null.
     */
    public String getDeliverReference() {
        if (this.deliverReference == null) {
            this.deliverReference = "";
        }
        return this.deliverReference;
    }

    /**
     * Null becomes empty and other values are trimmed, so whitespace-only input also ends up as an
     * empty string.
     */
    public void setDeliverInstruction(String deliverInstruction) {
        if (deliverInstruction == null) {
            this.deliverInstruction = "";
        } else {
            this.deliverInstruction = deliverInstruction.trim();
        }
    }

    /**
     * Returns null until setDeliverInstruction has been called, unlike getDeliverReference.
     */
    public String getDeliverInstruction() {
        return this.deliverInstruction;
    }

    public boolean isShowAvailability() {
        return showAvailability;
    }

    public void setShowAvailability(boolean showAvailability) {
        this.showAvailability = showAvailability;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof WarehouseAccount)) {
            return false;
        }
        WarehouseAccount otherAccount = (WarehouseAccount) obj;
        return this.accountCode.equals(otherAccount.accountCode);
    }

    @Override
    public int compareTo(Object obj) {
        if ((obj == null) || !(obj instanceof WarehouseAccount)) {
            return -1;
        }
        WarehouseAccount warehouseAccount = (WarehouseAccount) obj;
        if (this.isPrimaryAccount()) {
            if (this.index > warehouseAccount.index) {
                int temp = this.index;
                this.index = warehouseAccount.index;
                warehouseAccount.index = temp;
            }
        } else {
            if (warehouseAccount.isPrimaryAccount()) {
                if (this.index < warehouseAccount.index) {
                    int temp = this.index;
                    this.index = warehouseAccount.index;
                    warehouseAccount.index = temp;
                }
            }
        }

        return this.index - warehouseAccount.index;
    }

    public String getAccountCode() {
        return this.accountCode;
    }

    public int getAccountNumber() {
        return this.accountNumber;
    }

    public boolean isPrimaryAccount() {
        return this.primaryAccount;
    }

    public String getWarehouseDescription() {
        return this.warehouseDescription;
    }

    public String getWarehouseShortName() {
        return this.warehouseShortName;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getAccountDisplayName() {
        return this.accountDisplayName;
    }

    public String getDivision() {
        return this.division;
    }

    public int getWarehouseId() {
        return this.warehouseId;
    }

    /**
     * Returns a copy so callers cannot change the stored cutoff; it needs a cutoff to have been
     * set.
     */
    public Calendar getCutoffdateTime() {
        return (Calendar) this.cutoffDateTime.clone();
    }

    /**
     * Copies the instant into the held Calendar, creating that Calendar on first use, then derives
     * the delivery day. A cutoff before noon delivers the same day, and a cutoff at noon or later
     * delivers the next day. For example, Tuesday 16:00 gives Wednesday 16:00, and Tuesday 09:00
     * gives Tuesday 09:00. Null input is ignored.
     */
    public void updateCutOffDateTime(Calendar cutoffDateTime) {
        if (cutoffDateTime != null) {
            if (this.cutoffDateTime == null) {
                this.cutoffDateTime = Calendar.getInstance();
            }
            this.cutoffDateTime.setTime(cutoffDateTime.getTime());

            if (this.cutoffDateTime.get(Calendar.HOUR_OF_DAY) < 12) {
                //cutoff time is am, means the order deliver day is the cutoff day
                this.currentOrderDeliverDay = (Calendar) this.cutoffDateTime.clone();
            } else {
                //cutoff time is pm, means the order deliver day is the day after the cutoff day
                this.currentOrderDeliverDay = (Calendar) this.cutoffDateTime.clone();
                this.currentOrderDeliverDay.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    /**
     * Returns the stored delivery day itself, not a copy, and only while now is before the cutoff.
     * Calendar.before returns false for a null argument, so the result is null both after the
     * cutoff and before any cutoff has been set.
     */
    public Calendar getCurrentOrderDeliverDay() {
        Calendar currCal = Calendar.getInstance();
        if (currCal.before(this.cutoffDateTime)) {
            return this.currentOrderDeliverDay;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        String js = "{}";
        try {
            jObj.put(ACCOUNT_CODE, new Integer(this.accountCode))
                    .put(ACCOUNT, new Integer(this.accountNumber))
                    .put(WAREHOUSE_ID, new Integer(this.warehouseId))
                    .put(WAREHOUSE_DESCRIPTION, this.warehouseDescription)
                    .put(WAREHOUSE_SHORT_NAME, this.warehouseShortName)
                    .put(ACCOUNT_NAME, this.accountName)
                    .put(ACCOUNT_DISPLAY_NAME, this.accountDisplayName)
                    .put(DIVISIONS, this.division)
                    .put(CUTOFF_DATETIME, new SimpleDateFormat(CUTOFF_DATETIME_PATTERN).format(this.cutoffDateTime.getTime()))
                    .put(IS_PRIMARY, new Boolean(this.primaryAccount));
            js = jObj.toString();
        } catch (Exception exp) {
            //return blank object if anything happens
        }
        return js;
    }

    /**
     * One row of the cutoff-times response: account code, warehouse name and id, the cutoff, and a
     * display flag. It is fetched and parsed separately from WarehouseAccount and has its own key
     * constants spelled as that response uses them.
     */
    public static class CutOffDateTime implements Serializable, Comparable {
        private static final String ACCOUNT_CODE = "accountCode";
        private static final String WAREHOUSE_SHORT_NAME = "warehouseShortName";
        private static final String WAREHOUSE_ID = "warehouseID";
        private static final String CUT_OFF_DATE_TIME = "CutOffDateTime";
        private static final String SHOW_CUT_OFF_TIME_ONLY = "showCutOffTimeOnly";
        private String accountCode;
        private String warehouseShortName;
        private int warehouseId;
        private Calendar cutOffDateTime;
        private boolean showCutOffTimeOnly;

        public String getAccountCode() {
            return accountCode;
        }

        public String getWarehouseShortName() {
            return warehouseShortName;
        }

        public int getWarehouseId() {
            return warehouseId;
        }

        public Calendar getCutOffDateTime() {
            return cutOffDateTime;
        }

        //whether only the cutoff time, without the date, is to be shown
        public boolean isShowCutOffTimeOnly() {
            return showCutOffTimeOnly;
        }

        /**
         * Stores the given Calendar itself, not a copy.
         */
        public CutOffDateTime(String accountCode, String warehouseShortName, int warehouseId, Calendar cutOffDateTime, boolean showCutOffTimeOnly) {
            this.accountCode = accountCode;
            this.warehouseShortName = warehouseShortName;
            this.warehouseId = warehouseId;
            this.cutOffDateTime = cutOffDateTime;
            this.showCutOffTimeOnly = showCutOffTimeOnly;
        }

        @Override
        public String toString() {
            String json = null;
            try {
                json = new Gson().toJson(this, this.getClass());
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
            }

            return json;
        }

        /**
         * Reverses toString; a parse failure is logged and yields null.
         */
        public static CutOffDateTime fromJson(String json) {
            CutOffDateTime cutOffDateTime = null;
            try {
                cutOffDateTime = new Gson().fromJson(json, CutOffDateTime.class);
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
            }
            return cutOffDateTime;
        }

        @Override
        public int compareTo(Object o) {
            if ((o == null) || !(o instanceof CutOffDateTime)) {
                return -1;
            }
            CutOffDateTime warehouseCutOffDateTime = (CutOffDateTime) o;
            if (this.cutOffDateTime.before(warehouseCutOffDateTime.cutOffDateTime)) {
                return -1;
            } else if (this.cutOffDateTime.after(warehouseCutOffDateTime.cutOffDateTime)) {
                return 1;
            } else {
                return this.warehouseId - warehouseCutOffDateTime.warehouseId;
            }
        }

        /**
         * Uses the same refresh-and-retry loop as getWarehouseAccounts, and also maps 503 to
         * ServiceUnavailableException. On 200 it returns the parsed map directly from inside the
         * loop.
         */
        public static HashMap<String, CutOffDateTime> parseCutOffDateTimes(HttpClient httpClient, Authorization authorization)
                throws InvalidRequestException, InvalidResponseCodeException, InvalidResponseContentException, HttpConnectionException, InvalidAuthorizationException, ServiceUnavailableException {
            String url = HttpConstants.serverBase(HttpConstants.MYBIDFOOD_HOST) + "/api/s_v1/account/GetCutOffTimes?timeZone=Pacific%2FAuckland";
            try {
                HttpResponse response;
                int tryTimes = 0;
                int statusCode;
                while (true) {
                    HttpHelper httpHelper = new HttpHelper();
                    HttpGet httpGet = httpHelper.buildHttpGet(url, false, authorization);
                    response = httpClient.execute(httpGet);
                    statusCode = response.getStatusLine().getStatusCode();
                    String responseString = httpHelper.getTextResponseContent(response);
                    httpGet.releaseConnection();

                    if (statusCode == HttpStatus.SC_OK) {
                        return parseCutOffDateTimes(responseString);
                    } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                        //give up once the authorization has been refreshed twice
                        if (tryTimes >= Authorization.MAX_REFRESH_ATTEMPT) {
                            throw new InvalidAuthorizationException(url, HttpGet.METHOD_NAME, statusCode);
                        }
                        tryTimes++;
                        authorization.refresh(httpClient);
                    } else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {//service not available
                        throw new ServiceUnavailableException();
                    } else {
                        throw new InvalidResponseCodeException(url, HttpGet.METHOD_NAME, statusCode);
                    }
                }
            } catch (IOException exp) {
                throw new HttpConnectionException(url, HttpGet.METHOD_NAME, exp);
            } catch (InvalidAuthorizationException exp) {
                throw exp;
            } catch (InvalidResponseCodeException exp) {
                throw exp;
            } catch (InvalidRequestException exp) {
                throw exp;
            } catch (InvalidJSONException exp) {
                throw new InvalidResponseContentException(url, HttpGet.METHOD_NAME, exp.getDescription(), exp.getJsonString());
            }
        }

        /**
         * Builds one entry per Details element keyed by accountCode, so a duplicate code keeps the
         * last entry. Any missing key or unparsable timestamp is logged and fails the whole
         * response.
         */
        private static HashMap<String, CutOffDateTime> parseCutOffDateTimes(String json) throws InvalidJSONException {
            try {
                HashMap<String, CutOffDateTime> cutOffDateTimes = new HashMap<String, CutOffDateTime>();
                JSONObject sessionObj = new JSONObject(json);
                JSONArray jArray = sessionObj.getJSONArray(DETAILS);
                for (int index = 0; index < jArray.length(); index++) {
                    JSONObject jObj = jArray.getJSONObject(index);
                    String sAccountCode = jObj.getString(ACCOUNT_CODE);
                    String sCutOffDateTime = jObj.getString(CUT_OFF_DATE_TIME);
                    SimpleDateFormat datetimeFormat = new SimpleDateFormat(CUTOFF_DATETIME_PATTERN);
                    Date cutoffDate = datetimeFormat.parse(sCutOffDateTime);
                    Calendar cutoffDateTime = Calendar.getInstance();
                    cutoffDateTime.setTime(cutoffDate);
                    String sWarehouseShortName = jObj.getString(WAREHOUSE_SHORT_NAME);
                    int warehouseId = jObj.getInt(WAREHOUSE_ID);
                    boolean showCutOffTimeOnly = jObj.getBoolean(SHOW_CUT_OFF_TIME_ONLY);
                    cutOffDateTimes.put(sAccountCode, new CutOffDateTime(sAccountCode, sWarehouseShortName, warehouseId, cutoffDateTime, showCutOffTimeOnly));
                }
                return cutOffDateTimes;
            } catch (Exception exp) {
                Log.e("MyOrder", "Exception", exp);
                throw new InvalidJSONException("Exception when parsing cutoff times", json);
            }
        }
    }

    /**
     * A regular delivery date cancelled by a holiday; the date is cloned on construction so later
     * changes to the caller's Calendar do not move it.
     */
    public static class HolidayNoDeliverDate implements Serializable {
        private Calendar date;
        private PublicHoliday.HolidayName holidayName;

        public HolidayNoDeliverDate(PublicHoliday.HolidayName name, Calendar deliverDate) {
            this.date = (Calendar) deliverDate.clone();
            this.holidayName = name;
        }

        public Calendar getDate() {
            return date;
        }

        public PublicHoliday.HolidayName getHolidayName() {
            return this.holidayName;
        }

        /**
         * Matches on year, month and day of month only, so the times may differ; null never
         * matches. Each field is read in its own Calendar's time zone.
         */
        public boolean isSameDay(Calendar day) {

            if ((day == null) || (day.get(Calendar.YEAR) != this.date.get(Calendar.YEAR))
                    || (day.get(Calendar.MONTH) != this.date.get(Calendar.MONTH))
                    || (day.get(Calendar.DATE) != this.date.get(Calendar.DATE))) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Extra delivery date tied to a holiday; it uses the same cloning and same-day matching as
     * HolidayNoDeliverDate.
     */
    public static class HolidayExtraDeliverDate implements Serializable {
        private Calendar date;
        private PublicHoliday.HolidayName holidayName;

        public HolidayExtraDeliverDate(PublicHoliday.HolidayName name, Calendar deliverDate) {
            this.date = (Calendar) deliverDate.clone();
            this.holidayName = name;
        }

        public Calendar getDate() {
            return date;
        }

        public PublicHoliday.HolidayName getHolidayName() {
            return this.holidayName;
        }

        public boolean isSameDay(Calendar day) {

            if ((day == null) || (day.get(Calendar.YEAR) != this.date.get(Calendar.YEAR))
                    || (day.get(Calendar.MONTH) != this.date.get(Calendar.MONTH))
                    || (day.get(Calendar.DATE) != this.date.get(Calendar.DATE))) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Delivery contact details; each string starts empty, and the setters store values as given,
     * including null.
     */
    public static class Contact implements Serializable {
        private ArrayList<ContactPerson> contactPersons = new ArrayList<Contact.ContactPerson>();
        private String address;
        private String city;
        private String postCode;
        private String phone;
        private String suburb;

        public Contact() {
            this.address = "";
            this.city = "";
            this.postCode = "";
            this.phone = "";
            this.suburb = "";
            this.contactPersons = new ArrayList<>();
        }

        public String getSuburb() {
            return suburb;
        }

        public void setSuburb(String suburb) {
            this.suburb = suburb;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getPostCode() {
            return postCode;
        }

        public void setPostCode(String postCode) {
            this.postCode = postCode;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public ArrayList<ContactPerson> getContactPersons() {
            return contactPersons;
        }

        /**
         * Copies elements into the held list, which setContact relies on; addAll throws
         * NullPointerException for a null argument.
         */
        public void setContactPersons(ArrayList<ContactPerson> contactPersons) {
            this.contactPersons.clear();
            this.contactPersons.addAll(contactPersons);
        }

        /**
         * One named contact for the account, with phone, email, mobile and role stored exactly as
         * given.
         */
        public static class ContactPerson implements Serializable {
            private String name;
            private String phone;
            private String email;
            private String mobile;
            private String role;

            public String getName() {
                return name;
            }

            public ContactPerson(String name, String phone, String email, String mobile, String role) {
                this.name = name;
                this.phone = phone;
                this.email = email;
                this.mobile = mobile;
                this.role = role;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }

            public String getEmail() {
                return email;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            public String getMobile() {
                return mobile;
            }

            public void setMobile(String mobile) {
                this.mobile = mobile;
            }

            public String getRole() {
                return role;
            }

            public void setRole(String role) {
                this.role = role;
            }

            @Override
            public boolean equals(Object obj) {
                if ((obj != null) && (obj instanceof ContactPerson)) {
                    ContactPerson person = (ContactPerson) obj;
                    return person.email.equalsIgnoreCase(email);
                } else {
                    return false;
                }
            }
        }
    }
}
