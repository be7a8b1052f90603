/*
 * Holds what a checkout reminder needs: a warehouse cutoff, whether a basket is loaded, whether
 * the order was submitted, and the credentials and authorization to act on it. It and its nested
 * Cutoff both convert to JSON with Gson in toString, and fromJson reads the outer object back,
 * which is how reminders pass through intent extras. Both classes are ordered by cutoff time.
 * Cutoff works out its delivery date once, when it is built.
 */
package nz.co.norvoza.myorder.mybidfood.alarm;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import nz.co.norvoza.myorder.mybidfood.http.Authorization;

public class ReminderContent implements Serializable, Comparable
{
    /**
     * Pattern is day, month, four-digit year, a literal T, then 24-hour time.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

    public static class Cutoff implements Serializable, Comparable
    {
        private int warehouseId;
        private int warehouseAccNumber;
        private String warehouseCode;
        private String warehouseShortName;
        private Calendar cutoffTime;
        private Calendar deliverDate;

        public int getWarehouseAccNumber() {
            return warehouseAccNumber;
        }
        public Cutoff(int warehouseId, int warehouseAccNumber, String warehouseCode, String warehouseShortName, Calendar cutoffTime)
        {
            this.warehouseId = warehouseId;
            this.warehouseAccNumber = warehouseAccNumber;
            this.warehouseCode = warehouseCode;
            this.warehouseShortName = warehouseShortName;
            // The time given is stored as passed; only the delivery date is a copy.
            this.cutoffTime = cutoffTime;
            // Work out the delivery date based on the assumption that delivery is made on the same or next day
            if (cutoffTime.get(Calendar.HOUR_OF_DAY)<=12)    // Cutoff before lunch
            {
                deliverDate = (Calendar)cutoffTime.clone();
            }
            else    // Cutoff after lunch
            {
                deliverDate = (Calendar)cutoffTime.clone();
                // Adding to DAY_OF_YEAR carries into the month and year, so a cutoff after 12 on
                // the last day of a month delivers on the first of the next.
                deliverDate.add(Calendar.DAY_OF_YEAR, 1);   // add one day USE ADD instead of roll as it handles end of month, etc
            }
        }

        public int getWarehouseId()
        {
            return warehouseId;
        }

        public String getWarehouseCode()
        {
            return warehouseCode;
        }

        public String getWarehouseShortName()
        {
            return warehouseShortName;
        }

        public Calendar getCutoffTime()
        {
            return cutoffTime;
        }

        public Calendar getDeliverDate()
        {
            return deliverDate;
        }

        /**
         * Positive when this cutoff is later. Integer division truncates toward zero, so 90,500 ms
         * gives 90 s and 1 minute, and -90,500 ms gives -1.
         */
        public long differenceInMinutes(Cutoff other)
        {
            long diffInMillis = cutoffTime.getTimeInMillis()-other.cutoffTime.getTimeInMillis();
            long seconds = diffInMillis / 1000;
            long minutes = seconds / 60;
            return minutes;
        }

        @Override
        public int compareTo(Object o)
        {
            // Anything null or not a Cutoff compares as -1, so this one sorts before it.
            int result = -1;
            if (o!=null && o instanceof Cutoff)
            {
                Cutoff other = (Cutoff)o;
                if (cutoffTime.before(other.cutoffTime))
                    result = -1;
                else if (cutoffTime.after(other.cutoffTime))
                    result = 1;
                else
                    result = 0;
            }
            return result;
        }

        public String toString()
        {
            Gson gson = new Gson();
            String json = gson.toJson(this);
            return json;
        }
    }

    private Cutoff cutoff;
    private boolean basketLoaded;
    private boolean orderSubmitted;

    private String username;
    private String password;
    private Authorization authorization;

    public Cutoff getCutoff()
    {
        return cutoff;
    }

    public boolean isBasketLoaded() {
        return basketLoaded;
    }

    public void setBasketLoaded(boolean basketLoaded) {
        this.basketLoaded = basketLoaded;
    }

    public boolean isOrderSubmitted() {
        return orderSubmitted;
    }

    public void setOrderSubmitted(boolean orderSubmitted) {
        this.orderSubmitted = orderSubmitted;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(Authorization authorization) {
        this.authorization = authorization;
    }

    public ReminderContent(Cutoff cutoff)
    {
        this.cutoff = cutoff;
        // These are the defaults used when no reminder content was fetched: both flags false,
        // empty credentials and no authorization.
        this.basketLoaded = false;
        this.orderSubmitted = false;
        this.username = "";
        this.password = "";
        this.authorization = null;
    }

    @Override
    public int compareTo(Object o)
    {
        int result = -1;
        if (o!=null && o instanceof ReminderContent)
        {
            ReminderContent other = (ReminderContent)o;
            // Delegates to the cutoffs, so reminders sort by cutoff time.
            result = cutoff.compareTo(other.cutoff);
        }
        return result;
    }

    public String toString()
    {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        // Gson writes every non-transient field, including the credentials and the authorization.
        return json;
    }

    public static ReminderContent fromJson(String json)
    {
        // Returns null when parsing fails, so callers must check for null.
        ReminderContent result = null;
        try
        {
            Gson gson = new Gson();
            result = gson.fromJson(json, ReminderContent.class);
        }
        catch (Exception exp)
        {
            Log.e("MyOrder", "Exception", exp);
        }
        return result;
    }
}
