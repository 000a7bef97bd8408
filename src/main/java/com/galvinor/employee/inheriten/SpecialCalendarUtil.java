/*
 * Calendar grid arithmetic over CalendarDay values with 1-based months and weekday numbers from 0
 * for Sunday to 6 for Saturday. getMonthDays pads a month's days with days from the neighbouring
 * months into whole weeks. splitIntoWeeks then cuts that list into 7-day rows keyed 0, 1, 2 and so
 * on, and findWeekIndex finds the row holding a given date. The two static fields hold the last
 * computed values and are shared by every caller.
 */
package com.galvinor.employee.inheriten;

import android.content.Context;
import android.support.a.a_2.CalendarDay;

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

    public static Map<Integer, String> getWeekdayLabels(Context context) {
        // Keys 1 to 6 are inserted before 0, so iterating the map gives a Monday-first week while
        // the keys still match the Sunday-zero weekday numbers.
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

    private static int getDaysInMonth(CalendarDay specialCalendar) {
        // month is 1-based; any other value falls to default and returns whatever the previous
        // call left in the static field.
        switch (specialCalendar.month) {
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
                // A year divisible by 400 gives 29 days, one divisible by 100 but not by 400 gives
                // 28, and other multiples of 4 give 29.
                boolean isLeapYear = specialCalendar.year % 100 == 0 &&
                        specialCalendar.year % 400 == 0 ||
                        specialCalendar.year % 100 != 0 &&
                                specialCalendar.year % 4 == 0;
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

    public static int getStartWeekdayOffset(CalendarDay specialCalendar) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so the month is shifted down by one; the day is fixed to
        // the 1st.
        calendar.set(specialCalendar.year, specialCalendar.month - 1, 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 to 6; a
        // month whose 1st is a Wednesday returns 3, the number of leading cells needed.
        startWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return startWeekday;
    }

    public static int getEndWeekdayOffset(CalendarDay specialCalendar) {
        // The weekday just before the next month's 1st is this month's last weekday; if the next
        // month starts on Sunday (0), the result wraps to 6.
        CalendarDay copy = getNextMonth(specialCalendar);
        int endWeekday = getStartWeekdayOffset(copy);
        return getPreviousWeekday(endWeekday);

    }

    /**
     * Builds a grid of whole Sunday-to-Saturday weeks: leading days from the previous month are
     * flagged isLastMonthDay, trailing days from the next month are flagged isNextMonthDay.
     * Example: a 30-day month starting on Wednesday gets 3 leading and 2 trailing days, 35 cells.
     */
    public static List<CalendarDay> getMonthDays(CalendarDay specialCalendar) {
        CalendarDay day;
        List<CalendarDay> specialCalendars = new ArrayList<>();
        int startWeekday = getStartWeekdayOffset(specialCalendar);
        int endWeekday = getEndWeekdayOffset(specialCalendar);
        specialCalendars.addAll(getCurrentMonthDays(specialCalendar));
        // Each pass puts the day before the current head at the front, so startWeekday passes fill
        // the row from Sunday up to the 1st.
        for (int i = 0; i < startWeekday; i++) {
            CalendarDay firstCalendar = specialCalendars.get(0);
            day = new CalendarDay();
            day.week = getPreviousWeekday(firstCalendar.week);
            CalendarDay previousMonth = getPreviousMonth(firstCalendar);
            // When the head is the 1st, the day before it is the last day of the previous month,
            // which also moves from month 1 back to month 12 of the year before.
            if (firstCalendar.day == 1) {
                day.day = getDaysInMonth(previousMonth);
                day.month = previousMonth.month;
                day.year = previousMonth.year;
            } else {
                day.day = firstCalendar.day - 1;
                day.month = firstCalendar.month;
                day.year = firstCalendar.year;
            }
            day.isLastMonthDay = true; 
            specialCalendars.add(0, day);
        }
        // 6 - endWeekday pads the last row out to Saturday: a 31-day month starting on a Saturday
        // gets 6 leading and 5 trailing days, 42 cells in six rows.
        for (int i = 0; i < 6 - endWeekday; i++) {
            CalendarDay lastCalendar = specialCalendars.get(specialCalendars.size() - 1);
            day = new CalendarDay();
            CalendarDay nextMonth = getNextMonth(lastCalendar);
            day.week = lastCalendar.week == 6 ? 0 : lastCalendar.week + 1; 
            // Comparing with the length of lastCalendar's own month makes the first trailing day
            // roll over to the 1st, after which later days just count up.
            if (lastCalendar.day == getDaysInMonth(lastCalendar)) { 
                day.day = 1;
                day.month = nextMonth.month;
                day.year = nextMonth.year;
            } else {
                day.day = lastCalendar.day + 1;
                day.month = lastCalendar.month;
                day.year = lastCalendar.year;
            }
            day.isNextMonthDay = true; 
            specialCalendars.add(day);
        }
        return specialCalendars;
    }

    private static List<CalendarDay> getCurrentMonthDays(CalendarDay specialCalendar) {
        List<CalendarDay> specialCalendars = new ArrayList<>();
        int count = getDaysInMonth(specialCalendar);
        for (int i = 0; i < count; i++) {
            specialCalendars.add(new CalendarDay(specialCalendar.year, specialCalendar.month, i + 1));
        }
        return specialCalendars;
    }

    public static Map<Integer, List> splitIntoWeeks(List<CalendarDay> calendars) {
        Map<Integer, List> weeklyCalendars = new LinkedHashMap<>();

        // Integer division drops a partial week; the output of getMonthDays always has a multiple
        // of 7 cells, because its padding runs from Sunday to Saturday.
        int weeksOfMonth = calendars.size() / 7; 

        for (int i = 0; i < weeksOfMonth; i++) {
            List<CalendarDay> specialCalendars = new ArrayList<>();
            int remainder = i * 7;
            for (int j = remainder; j < remainder + 7; j++) { 
                specialCalendars.add(calendars.get(j));
                // The same list is put on every inner pass, so key i ends up mapped to the
                // finished 7-day row.
                weeklyCalendars.put(i, specialCalendars);
            }
        }
        return weeklyCalendars;
    }

    public static int findWeekIndex(Map<Integer, List> weeklyCalendars, CalendarDay specialCalendar) {
        int i = -1;
        for (Map.Entry<Integer, List> entry : weeklyCalendars.entrySet()) {
            i++;
            List<CalendarDay> calendars = entry.getValue();
            for (int j = 0; j < calendars.size(); j++) {
                // Only day and month are compared, not year, and rows are checked in key order, so
                // the first row holding a match wins.
                if (calendars.get(j).day == specialCalendar.day &&
                        calendars.get(j).month == specialCalendar.month) {
                    return i;
                }
            }
        }
        // A date that is not found also returns 0, the same result as a match in the first row.
        return 0;
    }

    public static CalendarDay getNextMonth(CalendarDay specialCalendar) {
        CalendarDay c = new CalendarDay();
        if (specialCalendar.month == 12) {
            c.month = 1;
            c.year = specialCalendar.year + 1;
            // Month 12 wraps to month 1 of the next year; day is copied unchanged and may not
            // exist in the new month, such as 31 in a 30-day month, but callers here read only
            // month and year or set the day themselves.
            c.day = specialCalendar.day;
        } else {
            c.month = specialCalendar.month + 1;
            c.year = specialCalendar.year;
            c.day = specialCalendar.day;
        }
        return c;
    }

    public static CalendarDay getPreviousMonth(CalendarDay specialCalendar) {
        CalendarDay c = new CalendarDay();
        // Mirror of getNextMonth: month 1 wraps to month 12 of the year before, and day is carried
        // over the same way.
        if (specialCalendar.month == 1) {
            c.month = 12;
            c.year = specialCalendar.year - 1;
            c.day = specialCalendar.day;
        } else {
            c.month = specialCalendar.month - 1;
            c.year = specialCalendar.year;
            c.day = specialCalendar.day;
        }
        return c;
    }

    /**
     * 称sunday为一周第一天所计算得来
     */
    private static int getPreviousWeekday(int weekday) {
        // Sunday (0) steps back to Saturday (6); every other weekday just subtracts one.
        if (weekday == 0) {
            return 6;
        }
        return weekday - 1;
    }
}
