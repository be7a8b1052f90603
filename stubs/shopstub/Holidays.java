// Stand-in for the shop's web service and for the public holiday page, written from the app's client
// code (src/main/java/nz/co/norvoza/myorder/mybidfood/http, here PublicHolidayDownloader and Checkout).
// It is not the real service. This file computes New Zealand holidays from the rules in shop-data.json
// and renders the holiday page the way PublicHolidayDownloader parses it.
package shopstub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holidays computed from rules, so every year has its dates and all of them move with the clock.
 * Rules: "pair" (New Year / Christmas pairs: a weekend day moves on two days), "mondayised" (Saturday
 * moves to Monday, Sunday to Monday), "easter" (offset days from Easter Sunday), "nthMonday" (n-th
 * Monday of a month), "table" (a date per year), "nearestMonday" (Monday nearest a date), "showDay"
 * (second Friday after the first Tuesday of November).
 */
class Holidays {

    /** One holiday rule as written in shop-data.json. */
    static class Rule {
        String name;
        String region;
        String rule;
        String date;
        int offset;
        int month;
        int n;
        List<String> dates;
    }

    static class Rules {
        List<Rule> statutory;
        List<Rule> anniversaries;
    }

    /** A holiday in one year, on the day it is observed. */
    static class Day {
        final Rule rule;
        final boolean statutory;
        final LocalDate observed;

        Day(Rule rule, boolean statutory, LocalDate observed) {
            this.rule = rule;
            this.statutory = statutory;
            this.observed = observed;
        }

        /** The name as the app knows it: anniversaries end in " Anniversary". */
        String name() {
            return statutory ? rule.name : rule.name + " Anniversary";
        }
    }

    static final String PAGE_PATH = "/leave-and-holidays/public-holidays/public-holidays-and-anniversary-dates/";
    private static final DateTimeFormatter ACTUAL = DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH);
    private static final DateTimeFormatter OBSERVED = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH);

    private final Rules rules;
    private final Map<Integer, List<Day>> years = new HashMap<>();

    Holidays(Rules rules) {
        this.rules = rules;
    }

    /** A one-off statutory holiday on the date (closing every region), as a "table" rule. */
    void add(LocalDate date, String name) {
        Rule r = new Rule();
        r.name = name;
        r.rule = "table";
        r.dates = new ArrayList<>(Collections.singletonList(date.toString()));
        rules.statutory.add(r);
        years.clear();
    }

    List<Day> forYear(int year) {
        return years.computeIfAbsent(year, y -> {
            List<Day> days = new ArrayList<>();
            for (Rule r : rules.statutory) {
                LocalDate observed = observed(r, y);
                if (observed != null) {
                    days.add(new Day(r, true, observed));
                }
            }
            for (Rule r : rules.anniversaries) {
                LocalDate observed = observed(r, y);
                if (observed != null) {
                    days.add(new Day(r, false, observed));
                }
            }
            return days;
        });
    }

    /** The holiday that closes the given region on that day (statutory, or its anniversary), or null. */
    Day closing(LocalDate date, String region) {
        for (Day d : forYear(date.getYear())) {
            if (d.observed.equals(date) && (d.statutory || d.rule.region.equalsIgnoreCase(region))) {
                return d;
            }
        }
        return null;
    }

    private static LocalDate actual(Rule r, int year) {
        if (r.date == null) {
            return null;
        }
        return MonthDay.parse("--" + r.date).atYear(year);
    }

    private static LocalDate observed(Rule r, int year) {
        LocalDate date = actual(r, year);
        switch (r.rule) {
            case "pair":
                return isWeekend(date) ? date.plusDays(2) : date;
            case "mondayised":
                return isWeekend(date) ? date.with(TemporalAdjusters.next(DayOfWeek.MONDAY)) : date;
            case "easter":
                return easterSunday(year).plusDays(r.offset);
            case "nthMonday":
                return LocalDate.of(year, r.month, 1).with(TemporalAdjusters.dayOfWeekInMonth(r.n, DayOfWeek.MONDAY));
            case "table":
                for (String d : r.dates) {
                    if (d.startsWith(year + "-")) {
                        return LocalDate.parse(d);
                    }
                }
                return null;
            case "nearestMonday":
                LocalDate before = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                LocalDate after = date.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
                return date.toEpochDay() - before.toEpochDay() <= after.toEpochDay() - date.toEpochDay() ? before : after;
            case "showDay":
                return LocalDate.of(year, 11, 1).with(TemporalAdjusters.firstInMonth(DayOfWeek.TUESDAY)).plusDays(10);
            default:
                throw new IllegalArgumentException("Unknown holiday rule " + r.rule);
        }
    }

    private static boolean isWeekend(LocalDate date) {
        return date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    /** Anonymous Gregorian computus. */
    static LocalDate easterSunday(int y) {
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        return LocalDate.of(y, (h + l - 7 * m + 114) / 31, (h + l - 7 * m + 114) % 31 + 1);
    }

    /**
     * The holiday page: a statutory table and an anniversary table, each with a second header row
     * of years and one observed-date cell per year (PublicHolidayDownloader.parseHolidays).
     */
    String page(int firstYear, int yearCount) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Public holidays and anniversary dates</title></head><body>\n");
        table(html, "Public holidays", rules.statutory, true, firstYear, yearCount);
        table(html, "Anniversary days", rules.anniversaries, false, firstYear, yearCount);
        return html.append("</body></html>\n").toString();
    }

    private void table(StringBuilder html, String title, List<Rule> list, boolean statutory, int firstYear, int yearCount) {
        html.append("<h2>").append(title).append("</h2>\n<table>\n<thead>\n<tr><th>")
                .append(statutory ? "Holiday" : "Region").append("</th><th>Date</th><th colspan=\"")
                .append(yearCount).append("\">Observed</th></tr>\n<tr>");
        for (int y = firstYear; y < firstYear + yearCount; y++) {
            html.append("<th>").append(y).append("</th>");
        }
        html.append("</tr>\n</thead>\n<tbody>\n");
        for (Rule r : list) {
            LocalDate actual = actual(r, firstYear);
            html.append("<tr><td>").append(r.name.replace("&", "&amp;")).append("</td><td>")
                    .append(actual == null ? "varies" : ACTUAL.format(actual))
                    .append("</td>");
            for (int y = firstYear; y < firstYear + yearCount; y++) {
                LocalDate observed = observed(r, y);
                html.append("<td>").append(observed == null ? "not yet set" : OBSERVED.format(observed)).append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</tbody>\n</table>\n");
    }
}
