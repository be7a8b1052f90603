package nz.co.norvoza;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import nz.co.norvoza.util.Util;

/**
 * One New Zealand public holiday in one year: its name, the actual date (null when the date
 * varies) and the observed date, with a second observed date where the holiday page gives two.
 * Statutory holidays start observed; anniversary holidays start not observed. Sorted by observed
 * date, then name.
 */
public class PublicHoliday implements Serializable, Comparable<PublicHoliday> {

    /**
     * Parses an actual date such as "1 January" with the year appended: "1 January 2027".
     */
    public static final SimpleDateFormat PUBLIC_HOLIDAY_DATE_FORMAT = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH);

    /**
     * Parses an observed date such as "Monday 1 January" with the year appended.
     */
    public static final SimpleDateFormat PUBLIC_HOLIDAY_DATE_FORMAT_WEEK_DAY = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.ENGLISH);

    public enum Type {
        STATUTORY("Statutory"),
        ANNIVERSARY("Anniversary");

        private String description;

        private Type(String desc) {
            description = desc;
        }

        /**
         * The text stored in the type column of PublicHolidaysList.
         */
        public String getDescription() {
            return description;
        }
    }

    /**
     * The holiday names as the holiday page lists them. Anniversary names are the region followed
     * by " Anniversary".
     */
    public enum HolidayName {
        NEW_YEARS_DAY("New Year's Day"),
        DAY_AFTER_NEW_YEARS_DAY("Day after New Year's Day"),
        WAITANGI_DAY("Waitangi Day"),
        GOOD_FRIDAY("Good Friday"),
        EASTER_MONDAY("Easter Monday"),
        ANZAC_DAY("ANZAC Day"),
        KINGS_BIRTHDAY("King's Birthday"),
        MATARIKI("Matariki"),
        LABOUR_DAY("Labour Day"),
        CHRISTMAS_DAY("Christmas Day"),
        BOXING_DAY("Boxing Day"),
        WELLINGTON_ANNIVERSARY("Wellington Anniversary"),
        AUCKLAND_ANNIVERSARY("Auckland Anniversary"),
        NELSON_ANNIVERSARY("Nelson Anniversary"),
        TARANAKI_ANNIVERSARY("Taranaki Anniversary"),
        OTAGO_ANNIVERSARY("Otago Anniversary"),
        SOUTHLAND_ANNIVERSARY("Southland Anniversary"),
        SOUTH_CANTERBURY_ANNIVERSARY("South Canterbury Anniversary"),
        HAWKES_BAY_ANNIVERSARY("Hawke's Bay Anniversary"),
        MARLBOROUGH_ANNIVERSARY("Marlborough Anniversary"),
        CANTERBURY_ANNIVERSARY("Canterbury Anniversary"),
        CHATHAM_ISLANDS_ANNIVERSARY("Chatham Islands Anniversary"),
        WESTLAND_ANNIVERSARY("Westland Anniversary");

        private String name;

        private HolidayName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Matching ignores case and surrounding spaces. Unknown text gives null.
         */
        public static HolidayName setName(String name) {
            for (HolidayName holidayName : values()) {
                if (holidayName.name.equalsIgnoreCase(name.trim())) {
                    return holidayName;
                }
            }
            return null;
        }
    }

    private HolidayName name;
    private Type type;
    private Calendar actualDate;
    private Calendar observedDate;
    private Calendar secondObservedDate;
    private boolean observed;

    public PublicHoliday(HolidayName name, Calendar actualDate, Calendar observedDate, Calendar secondObservedDate) {
        this.name = name;
        this.actualDate = actualDate;
        this.observedDate = observedDate;
        this.secondObservedDate = secondObservedDate;
        type = name.getName().toLowerCase().endsWith("anniversary") ? Type.ANNIVERSARY : Type.STATUTORY;
        observed = type == Type.STATUTORY;
    }

    /**
     * The names of the anniversary holidays, in declaration order.
     */
    public static String[] getAnniversaryHolidayNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (HolidayName holidayName : HolidayName.values()) {
            if (holidayName.getName().toLowerCase().endsWith("anniversary")) {
                names.add(holidayName.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public HolidayName getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Calendar getActualDate() {
        return actualDate;
    }

    public Calendar getObservedDate() {
        return observedDate;
    }

    public Calendar getSecondObservedDate() {
        return secondObservedDate;
    }

    public boolean isObserved() {
        return observed;
    }

    public void setObserved(boolean observed) {
        this.observed = observed;
    }

    /**
     * True when day has the observed date's year, month and day.
     */
    public boolean isSameDay(Calendar day) {
        return Util.isSameDay(observedDate, day);
    }

    @Override
    public int compareTo(PublicHoliday another) {
        int result = observedDate.compareTo(another.observedDate);
        if (result == 0) {
            result = name.getName().compareTo(another.name.getName());
        }
        return result;
    }
}
