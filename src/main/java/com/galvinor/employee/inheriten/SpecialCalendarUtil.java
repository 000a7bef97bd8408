package com.galvinor.employee.inheriten;

import android.content.Context;
import android.support.a.a_2.c;

import com.galvinor.employee.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SpecialCalendarUtil {

    private static int startWeekday;
    private static int daysInMonth;

    /**
     * Keys follow Calendar's Sunday-first numbering minus one, with 0 for Sunday, but insertion
     * order puts Sunday last.
     */
    public static Map<Integer, String> getWeekdayLabels(Context context) {
        Map<Integer, String> map = new LinkedHashMap<>();
        map.put(1, context.getString(R.string.specialcalendarutil_label_senin));
        map.put(2, context.getString(R.string.specialcalendarutil_label_selasa));
        map.put(3, context.getString(R.string.specialcalendarutil_label_rabu));
        map.put(4, context.getString(R.string.specialcalendarutil_label_kamis));
        map.put(5, context.getString(R.string.specialcalendarutil_label_jumat));
        map.put(6, context.getString(R.string.specialcalendarutil_label_sabtu));
        map.put(0, context.getString(R.string.specialcalendarutil_label_minggu));
        return map;
    }

    /**
     * Result is kept in a static field; a month outside 1 to 12 returns whatever the previous call
     * left there.
     */
    private static int getDaysInMonth(c specialCalendar) {
        switch (specialCalendar.b) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                daysInMonth = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                daysInMonth = 30;
                break;
            case 2:
                // Gregorian rule: century years are leap only when divisible by 400, other years
                // when divisible by 4. Example: 1900 gives 28, 2000 gives 29.
                boolean isLeapYear = specialCalendar.a % 100 == 0 &&
                        specialCalendar.a % 400 == 0 ||
                        specialCalendar.a % 100 != 0 &&
                                specialCalendar.a % 4 == 0;
                if (isLeapYear) {
                    daysInMonth = 29;
                } else {
                    daysInMonth = 28;
                }
                break;
            default:
                break;
        }
        return daysInMonth;
    }

    public static int getStartWeekdayOffset(c specialCalendar) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so month b is shifted down by one; the day is fixed to
        // the 1st.
        calendar.set(specialCalendar.a, specialCalendar.b - 1, 1);
        // Gives 0 for Sunday through 6 for Saturday, the number of blank leading cells in a
        // Sunday-first grid.
        startWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return startWeekday;
    }

    /**
     * The last day's weekday is the one before the next month's first day.
     */
    public static int getEndWeekdayOffset(c specialCalendar) {
        c copy = getNextMonth(specialCalendar);
        int endWeekday = getStartWeekdayOffset(copy);
        return getPreviousWeekday(endWeekday);

    }

    /**
     * Builds a grid of whole Sunday-to-Saturday weeks: leading days from the previous month are
     * flagged f, trailing days from the next month are flagged e. Example: a 30-day month starting
     * on Wednesday gets 3 leading and 2 trailing days, 35 cells.
     */
    public static List<c> getMonthDays(c specialCalendar) {
        c day;
        List<c> specialCalendars = new ArrayList<>();
        int startWeekday = getStartWeekdayOffset(specialCalendar);
        int endWeekday = getEndWeekdayOffset(specialCalendar);
        specialCalendars.addAll(getCurrentMonthDays(specialCalendar));
        // Each pass prepends one day before the current first cell, so the loop walks backwards
        // across the month boundary.
        for (int i = 0; i < startWeekday; i++) {
            c firstCalendar = specialCalendars.get(0);
            day = new c();
            day.d = getPreviousWeekday(firstCalendar.d);
            c previousMonth = getPreviousMonth(firstCalendar);
            if (firstCalendar.c == 1) {
                day.c = getDaysInMonth(previousMonth);
                day.b = previousMonth.b;
                day.a = previousMonth.a;
            } else {
                day.c = firstCalendar.c - 1;
                day.b = firstCalendar.b;
                day.a = firstCalendar.a;
            }
            day.f = true; 
            specialCalendars.add(0, day);
        }
        // Pads up to Saturday, weekday 6; none are added when the month already ends on Saturday.
        for (int i = 0; i < 6 - endWeekday; i++) {
            c lastCalendar = specialCalendars.get(specialCalendars.size() - 1);
            day = new c();
            c nextMonth = getNextMonth(lastCalendar);
            day.d = lastCalendar.d == 6 ? 0 : lastCalendar.d + 1; 
            if (lastCalendar.c == getDaysInMonth(lastCalendar)) { 
                day.c = 1;
                day.b = nextMonth.b;
                day.a = nextMonth.a;
            } else {
                day.c = lastCalendar.c + 1;
                day.b = lastCalendar.b;
                day.a = lastCalendar.a;
            }
            day.e = true; 
            specialCalendars.add(day);
        }
        return specialCalendars;
    }

    private static List<c> getCurrentMonthDays(c specialCalendar) {
        List<c> specialCalendars = new ArrayList<>();
        int count = getDaysInMonth(specialCalendar);
        for (int i = 0; i < count; i++) {
            specialCalendars.add(new c(specialCalendar.a, specialCalendar.b, i + 1));
        }
        return specialCalendars;
    }

    /**
     * Integer division drops any partial week; getMonthDays always yields a multiple of 7.
     */
    public static Map<Integer, List> splitIntoWeeks(List<c> calendars) {
        Map<Integer, List> weeklyCalendars = new LinkedHashMap<>();

        int weeksOfMonth = calendars.size() / 7; 

        for (int i = 0; i < weeksOfMonth; i++) {
            List<c> specialCalendars = new ArrayList<>();
            int remainder = i * 7;
            for (int j = remainder; j < remainder + 7; j++) { 
                specialCalendars.add(calendars.get(j));
                weeklyCalendars.put(i, specialCalendars);
            }
        }
        return weeklyCalendars;
    }

    /**
     * Matches on day and month only, ignoring year, so a padded day from an adjacent month can
     * match too; returns 0 when nothing matches.
     */
    public static int findWeekIndex(Map<Integer, List> weeklyCalendars, c specialCalendar) {
        int i = -1;
        for (Map.Entry<Integer, List> entry : weeklyCalendars.entrySet()) {
            i++;
            List<c> calendars = entry.getValue();
            for (int j = 0; j < calendars.size(); j++) {
                if (calendars.get(j).c == specialCalendar.c &&
                        calendars.get(j).b == specialCalendar.b) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Keeps the day number unchanged even when the target month is shorter; callers here only use
     * month and year.
     */
    public static c getNextMonth(c specialCalendar) {
        c c = new c();
        if (specialCalendar.b == 12) {
            c.b = 1;
            c.a = specialCalendar.a + 1;
            c.c = specialCalendar.c;
        } else {
            c.b = specialCalendar.b + 1;
            c.a = specialCalendar.a;
            c.c = specialCalendar.c;
        }
        return c;
    }

    public static c getPreviousMonth(c specialCalendar) {
        c c = new c();
        if (specialCalendar.b == 1) {
            c.b = 12;
            c.a = specialCalendar.a - 1;
            c.c = specialCalendar.c;
        } else {
            c.b = specialCalendar.b - 1;
            c.a = specialCalendar.a;
            c.c = specialCalendar.c;
        }
        return c;
    }

    /**
     * 称sunday为一周第一天所计算得来
     */
    private static int getPreviousWeekday(int weekday) {
        if (weekday == 0) {
            return 6;
        }
        return weekday - 1;
    }
}
