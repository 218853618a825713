/*
 * Converts a millisecond time into local Gregorian date and clock fields and into a Persian
 * calendar date. setTime fills day, month, year, hour and minute from a Calendar in the default
 * time zone. gregorianToDays then turns that date into a running day number kept in dayNumber, and
 * daysToPersian splits the number into persianYear, persianMonth and persianDay. The day-number
 * helpers share the epoch fields set in the constructor, and floorDiv and mod keep all of the
 * arithmetic in integers.
 */
package ValvaRio;

import java.util.Calendar;
import java.util.Date;

public final class PersianDate {

    public PersianDate()
    {
        persianEpoch = 226896L;
        persianCycleStart = 400021L;
        gregorianEpoch = 1L;
    }

    public final void setTime(long l)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(l));
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the + 1.
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        // gregorianToDays writes dayNumber, which the next call reads, so these two calls must
        // stay in this order.
        gregorianToDays(month, day, year);
        daysToPersian(dayNumber);
    }

    /**
     * This is the plain remainder, so the result takes the sign of l; for example, mod(-5, 4) is
     * -1.
     */
    private static int mod(long l, int i)
    {
        return (int)(l % (long)i);
    }

    /**
     * Rounds the quotient toward negative infinity, unlike /; for example, floorDiv(-7, 2) first
     * gets -3, and since -6 > -7 it returns -4.
     */
    private static long floorDiv(long l, long l1)
    {
        long l2 = l / l1;
        if(l2 * l1 > l)
            return l2 - 1L;
        else
            return l2;
    }

    /**
     * With gregorianEpoch 1, 1 January of year 1 is day 1. The month term counts the days before
     * the month as if February had 30 days: for March it is floorDiv(739, 12) = 61, and the
     * correction below brings it to 60 in a leap year and to 59 otherwise.
     */
    private long gregorianToDays(int month, int day, int year)
    {
        year--;
        dayNumber = ((gregorianEpoch - 1L) + (long)(365 * year) + floorDiv(year, 4L)) - floorDiv(year, 100L) + floorDiv(year, 400L) + floorDiv(367 * month - 362, 12L);
        if(month > 2)
            if(isLeapYear(year + 1))
                dayNumber--;
            else
                dayNumber -= 2L;
        dayNumber += day;
        return dayNumber;
    }

    private boolean isLeapYear(int i)
    {
        // A year is a leap year when it is divisible by 4, except when its remainder by 400 is
        // 100, 200 or 300.
        if(mod(i, 4) != 0)
            return false;
        int j;
        if((j = mod(i, 400)) == 100 || j == 200 || j == 300)
            return false;
        else
            return true;
    }

    private void daysToPersian(long l)
    {
        // i counts the whole 1029983-day spans since persianCycleStart, and j is the day within
        // the current span. k is the year within that span, and the span's last day is forced to
        // 2820.
        int i = (int)floorDiv(l - persianCycleStart, 1029983L);
        long l1 = l - persianCycleStart;
        int j = mod(l1, 1029983);
        int k;
        if(j == 1029982)
            k = 2820;
        else
            k = (int)floorDiv(1031337L + (2816L * (long)j), 1028522L);
        persianYear = 474 + 2820 * i + k;
        // Years at or below zero step down one more, so year 0 is skipped, and persianToDays
        // undoes this with its 473 offset.
        if(persianYear <= 0)
            persianYear--;

        // j becomes the day of the persian year; the first six months have 31 days, the rest 30
        if((j = (int)(l - persianToDays(1, 1, persianYear) + 1L)) <= 186)
            persianMonth = j / 31 * 31 != j ? j / 31 + 1 : j / 31;
        else
            persianMonth = (j - 6) / 30 * 30 != j - 6 ? (j - 6) / 30 + 1 : (j - 6) / 30;
        // The day is counted from the first of the month found above; for example, day 187 of the
        // year gives month 7, since 181 / 30 rounds up to 7, and persianDay 1.
        persianDay = (int)(l - persianToDays(persianMonth, 1, persianYear) + 1L);
    }

    private long persianToDays(int month, int day, int year)
    {
        // The year is shifted so that it counts from 474, and non-positive years are shifted one
        // less because year 0 does not occur.
        if(year > 0)
            year -= 474;
        else
            year -= 473;
        // i is the year's position within its 2820-year span, counted from 474.
        int i = 474 + mod(year, 2820);
        // Days before the month, where months 1 to 6 have 31 days. For month 8 this gives 30 * 7 +
        // 6 = 216.
        int monthDays = month > 7 ? 30 * (month - 1) + 6 : 31 * (month - 1);
        // Adds up the day before persianEpoch, 1029983 days for each whole span, 365 days for each
        // earlier year plus the extra days given by floorDiv(682 * i - 110, 2816), the earlier
        // months, and the day itself.
        return ((persianEpoch - 1L) + 1029983L * floorDiv(year, 2820L) + (long)(365 * (i - 1))
              + floorDiv(682 * i - 110, 2816L)) + (long)monthDays + (long)day;
    }

    /**
     * These hold the results of the last setTime call and stay zero until it runs.
     */
    int persianMonth;
    int persianDay;
    int persianYear;
    int hour;
    int minute;
    long dayNumber;
    int month;
    int day;
    int year;
    /**
     * Epoch constants set by the constructor and read by the day-number conversions.
     */
    long persianEpoch;
    long persianCycleStart;
    long gregorianEpoch;

    static 
    {
        byte twelveEntries[][] = {
            {
                -54, -89, -28, -90, -94, -20, -31
            }, {
                -128, -90, -94, -20, -123, -23, -77, -117
            }, {
                -96, -89, -94, -128, -94
            }, {
                -116, -19, -89
            }, {
                -34, -89, -94, -128, -94
            }, {
                -78, -23, -89, -20, -27, -90
            }, {
                -34, -23, -89
            }, {
                -15, -124, -127, -32
            }, {
                -15, -92, -90
            }, {
                -94, -22
            }, {
                -124, -23, -33, -31
            }, {
                -128, -82, -53, -29, -93
            }
        };
        byte sevenEntries[][] = {
            {
                -78, -29, -123, -25
            }, {
                -20, -47, 122, -78, -29, -123, -25
            }, {
                -94, -28, -78, -29, -123, -25
            }, {
                -82, -25, 122, -78, -29, -123, -25
            }, {
                -104, -23, -127, -90, -78, -29, -123, -25
            }, {
                -120, -29, -109, 122, -78, -29, -123, -25
            }, {
                -108, -33, -61, -25
            }
        };
        byte moreTwelveEntries[][] = {
            {
                -5, 12, 25, 32, 12, 29, 36
            }, {
                -9, 16, 13, 29, 32, 12, 29, 36
            }, {
                -2, 12, 29, 14, 19
            }, {
                -14, 27, 29, 20, 23
            }, {
                -2, 12, 36
            }, {
                -5, 32, 25, 16
            }, {
                -5, 32, 23, 36
            }, {
                -14, 32, 18, 32, 30, 31
            }, {
                4, 16, 27, 31, 16, 24, 13, 16, 29
            }, {
                0, 14, 31, 26, 13, 16, 29
            }, {
                -1, 26, 33, 16, 24, 13, 16, 29
            }, {
                -11, 16, 14, 16, 24, 13, 16, 29
            }
        };
        byte moreSevenEntries[][] = {
            {
                126, 4, 32, 25, 15, 12, 36
            }, {
                126, -2, 26, 25, 15, 12, 36
            }, {
                126, 5, 32, 16, 30, 15, 12, 36
            }, {
                126, 8, 16, 15, 25, 16, 30, 15, 12, 36
            }, {
                126, 5, 19, 32, 29, 30, 15, 12, 36
            }, {
                126, -9, 29, 20, 15, 12, 36
            }, {
                126, 4, 12, 31, 32, 29, 15, 12, 36
            }
        };
    }
}
