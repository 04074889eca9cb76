/*
 * Static date helpers for the runtime, covering field reads, date arithmetic, comparison and
 * differences, parsing, locale formatting, and building dates from numbers. Most methods share two
 * per-thread, non-lenient Calendars: one in the JVM default zone and one in UTC. getCalendar picks
 * between them by whether the date is a UTCOleDateTime, so UTC-marked dates are read and formatted
 * in UTC. Results are wrapped as OleDateTime or UTCOleDateTime, and arithmetic keeps the input's
 * marker. Parsing tries several parsers in turn, and CF masks are rewritten into SimpleDateFormat
 * patterns before formatting.
 */
package coldfusion.util;

import coldfusion.log.CFLogs;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.DateInvalidArgumentException;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.IllegalDateArgumentException;
import coldfusion.runtime.IllegalDateFormatException;
import coldfusion.runtime.IllegalNumRangeException;
import coldfusion.runtime.MonthInvalidArgumentException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UTCOleDateTime;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleDateFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.runtime.locale.CFLocaleTimeFormatException;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.MailDateFormat;
import javax.xml.bind.DatatypeConverter;

public class DateUtils {

	/**
	 * Calendar is mutable, so each thread gets its own instance and the static methods can reuse
	 * it without locking. Because the calendar is non-lenient, an out-of-range field such as day
	 * 32 makes getTime throw instead of rolling over. createDate and createDateTime depend on that
	 * throw.
	 */
	private static ThreadLocal calendarTL = new ThreadLocal() {
     protected Object initialValue() {
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);
     	return calendar;
     }
    };

	/**
	 * Same per-thread arrangement, fixed to UTC, so a UTCOleDateTime's fields read as UTC
	 * wall-clock values.
	 */
	private static ThreadLocal UTCcalendarTL =
		new ThreadLocal() {
			protected Object initialValue() {
				Calendar calendar =
					Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.setLenient(false);
				return calendar;
			}
		};

	/**
	 * @return this thread's non-lenient Calendar set to the date, in UTC for a UTCOleDateTime
	 */
	public static Calendar getCalendar(Date d) {
		Calendar calendar=null;
		if (d instanceof UTCOleDateTime)
			calendar = (Calendar) UTCcalendarTL.get();
		else
			calendar = (Calendar) calendarTL.get();
        // The returned instance is shared within the thread, so the next getCalendar call on the
        // same thread resets it. Callers must read every field they need before calling again.
        // setTime replaces all fields, so earlier set() calls by other methods do not leak into
        // the result.
        calendar.setTime(d);
		return calendar;
	}

	/**
	 * @return this thread's non-lenient Calendar with timezone UTC
	 */
	public static Calendar getUTCCalendar()
	{
		return (Calendar) UTCcalendarTL.get();
	}

	/**
	 * @return this thread's non-lenient Calendar with the default timezone
	 */
	public static Calendar getDefaultCalendar()
	{
		return (Calendar) calendarTL.get();
	}

    /**
     * Month and quarter are made 1-based here, and "ww" goes through getWeekOfYear. Every other
     * code is mapped to a Calendar field, and unknown codes throw IllegalDateArgumentException.
     * Example: August has MONTH index 7, so "m" gives 8 and "q" gives 1 + 7/3 = 3.
     */
    public static int getDatePart(String datepart, Date date)
	{
		Calendar calendar = getCalendar(date);
		if ("m".equalsIgnoreCase(datepart))		// Month starts with 1
			return 1 + calendar.get(Calendar.MONTH);
		else if ("q".equalsIgnoreCase(datepart))
			return 1 + (calendar.get(Calendar.MONTH)/3);
		else if ("ww".equalsIgnoreCase(datepart))
            return getWeekOfYear(date);
		else
			return calendar.get(getDatePart(datepart));
	}


    /**
     * Uses a fresh US-locale calendar in the default zone, even for a UTCOleDateTime, so weeks
     * start on Sunday. From December 26 on, the Calendar may already report week 1 of the next
     * year. The branches below replace that with 53 or 54 so the last days stay in the current
     * year.
     */
    public static int getWeekOfYear(Date date){

   	 Calendar calendar = Calendar.getInstance(Locale.US);
   	 calendar.setLenient(false);
		 calendar.setTime(date);

		 // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); the ranges below rely on this
		 // numbering.
		 int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);

		 int dayofmonth = calendar.get(Calendar.DAY_OF_MONTH);
		 int year = calendar.get(Calendar.YEAR);
	   int weekofyear = calendar.get(Calendar.WEEK_OF_YEAR);

   	 // MONTH is zero-based, so 11 is December. Every other date keeps the Calendar's own week
   	 // number.
   	 if ((calendar.get(Calendar.MONTH) == 11) && (dayofmonth>=26)){
   	 // In a leap year, December 31 falls one weekday later relative to January 1 than in a common
   	 // year. So each leap-year day-of-month test admits one more weekday: December 26 counts as
   	 // week 53 on Sunday to Tuesday here, against Sunday to Monday in a common year. A leap year
   	 // whose December 31 is a Sunday gets 54; in a common year December 31 always gives 53.
   	 if (isLeapYear(year)){

   	 if (dayofmonth == 26 && (1<=dayofweek&&dayofweek<=3))
   	 	//SUN,MON,TUE
   	 	 weekofyear = 53;

  	 if (dayofmonth == 27&&(1<=dayofweek&&dayofweek<=4))
   	 	//SUN,MON,TUE,WED
   	 	 weekofyear = 53;

  	 if (dayofmonth == 28&&(1<=dayofweek&&dayofweek<=5))
   	 	//SUN,MON,TUE,WED,THUS
   	 	 weekofyear = 53;

   	 else if (dayofmonth == 29&&(1<=dayofweek&&dayofweek<=6))
   	 	//SUN,MON,TUE,WED,THUS,FRI
   	 	 weekofyear = 53;

   	 else if (dayofmonth == 30)
   	 	//any day of the week
   	 	 weekofyear = 53;
   	 else if (dayofmonth == 31)
   	 	if (dayofweek == 1)
   	 		//SUN
   	 		weekofyear = 54;
   	 	else
       //MON through SAT
   	 		weekofyear = 53;

      }
      else{

   	 //NOT LEAP YEAR
   	 if (dayofmonth == 26&&(1<=dayofweek&&dayofweek<=2))
   	 	//SUN,MON
   	 	 weekofyear = 53;

  	 if (dayofmonth == 27&&(1<=dayofweek&&dayofweek<=3))
   	 	//SUN,MON,TUE
   	 	 weekofyear = 53;

  	 if (dayofmonth == 28&&(1<=dayofweek&&dayofweek<=4))
   	 	//SUN,MON,TUE,WED
   	 	 weekofyear = 53;

   	 if (dayofmonth == 29&&(1<=dayofweek&&dayofweek<=5))
   	 	//SUN,MON,TUE,WED,THUS
   	 	 weekofyear = 53;

   	 else if (dayofmonth == 30&&(1<=dayofweek&&dayofweek<=6))
   	 	//SUN,MON,TUE,WED,THUS,FRI
   	 	 weekofyear = 53;
   	 else if (dayofmonth == 31)
   	 	// SUN,MON,TUE,WED,THUS,FRI,SAT
   	 	 weekofyear = 53;

   	 	 }

   	 }

    return weekofyear;

}


	/**
	 * Maps a CF date-part code, compared case-insensitively, to a Calendar field constant. "m"
	 * maps to the zero-based MONTH, so a caller wanting 1-based months must handle "m" itself. "q"
	 * has no mapping and throws, which is why addDate and getDatePart(String, Date) deal with it
	 * first.
	 */
	private static int getDatePart(String datepart)
		throws IllegalDateArgumentException {
		int result = -1;
		if ("yyyy".equalsIgnoreCase(datepart))
			result = Calendar.YEAR;
		else if ("m".equalsIgnoreCase(datepart))	// NOTE: From now on 'q' is handled elsewhere
			result = Calendar.MONTH;
		else if ("y".equalsIgnoreCase(datepart))
			result = Calendar.DAY_OF_YEAR;
		else if ("d".equalsIgnoreCase(datepart))
			result = Calendar.DATE;
		else if ("w".equalsIgnoreCase(datepart))
			result = Calendar.DAY_OF_WEEK;
		else if ("ww".equalsIgnoreCase(datepart))
			result = Calendar.WEEK_OF_YEAR;
		else if ("h".equalsIgnoreCase(datepart))
			result = Calendar.HOUR_OF_DAY;
		else if ("n".equalsIgnoreCase(datepart))
			result = Calendar.MINUTE;
		else if ("s".equalsIgnoreCase(datepart))
			result = Calendar.SECOND;
		else if ("l".equalsIgnoreCase(datepart))
			result = Calendar.MILLISECOND;
		else {
			throw new IllegalDateArgumentException(datepart);
		}
		return result;
	}
	/**
	 * The unit count goes through Cast._int. "q" adds three months per unit, "w" adds weekdays
	 * only, and any other code adds to the mapped Calendar field. Calendar.add clamps a day past
	 * the end of the new month, so one month after January 31 lands on the last day of February.
	 */
	public static OleDateTime addDate(String datepart, String units, Date date)
		throws NumberFormatException {
		int intunits = Cast._int(units);

		Calendar calendar = getCalendar(date);
		if ("q".equalsIgnoreCase(datepart))
			calendar.add(Calendar.MONTH, 3 * intunits);
		else if ("w".equalsIgnoreCase(datepart))
		{
			// Weekdays are counted from a fixed anchor: Monday when moving forward, Friday when
			// moving back. The start date's distance from that anchor is added to the count.
			// Example: from Wednesday with 4 units, offset 2 rolls back to Monday and the count
			// becomes 6. Then 6/5*7 + 6%5 = 8 days from Monday gives the next Tuesday.
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			int offset;
			if (intunits >= 0)
			{
				// For a positive number, a weekend start rolls forward to Monday.
				offset = dayOfWeek - Calendar.MONDAY;
				// Saturday (7) is the only day giving 5; it becomes -2, so the roll moves forward
				// two days to Monday. Sunday gives -1 and moves forward one day.
				if (offset >= 5) offset -= 7;
			}
			else
			{
				// For a negative number, a weekend start rolls back to Friday.
				offset = -(6 - dayOfWeek);
				// Sunday (1) gives -5, which becomes 2, so the roll moves back two days to Friday.
				// Saturday gives 1 and moves back one day.
				if (offset <= -5) offset += 7;
			}

			// Roll the day of the week to a weekday
			calendar.add(Calendar.DAY_OF_WEEK, -offset);
			// A weekday start keeps its offset, so the distance already rolled is counted back
			// into the units. A weekend start resets it to zero. With zero units, a Saturday start
			// still ends on the Monday it rolled to.
			if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY)
			{
				offset = 0;

				// Rolling off the weekend already counts as one weekday.
				if (intunits > 0) intunits--;
				if (intunits < 0) intunits++;
			}
			intunits += offset;

			// Seen from the anchor, every five weekdays is a full seven-day week. A remainder
			// below five cannot cross a weekend, because forward steps start on Monday and
			// backward steps start on Friday. Java's truncating division and sign-keeping % make
			// negative counts mirror positive ones: -6 gives -7 + -1 = -8 days.
			calendar.add(Calendar.DAY_OF_WEEK, (intunits/5) * 7 + (intunits % 5));

		}
		else
		 calendar.add(getDatePart(datepart), intunits);

		// Keeps the UTC marker, so later field reads and formatting of the result still use UTC.
		if (date instanceof UTCOleDateTime)
		{
			return new UTCOleDateTime(calendar.getTime());
		}
		else
			return new OleDateTime(calendar.getTime());
	}

	/**
	 * "local2utc" and "utc2local" are matched case-insensitively, and any other type throws
	 * InvalidDateConversionTypeException. For a plain date, "utc2local" reads its local wall-clock
	 * fields as UTC fields. Example: in a zone at UTC-5, a value showing 10:00 local becomes the
	 * instant 10:00 UTC, which shows as 05:00 local.
	 */
	public static OleDateTime convertDate(String conversionType, Date date)
	{

        TimeZone tz = TimeZone.getDefault();
        // A fresh default-zone calendar, so the fields read from it are the date's local
        // wall-clock values.
        Calendar c = Calendar.getInstance(tz);
        //By the way, Calendar.getInstance uses Locale.getDefault(), so be careful.
        c.clear();
        c.setTime(date);
        Calendar utcCal = getUTCCalendar();

		if (conversionType.equalsIgnoreCase("local2utc"))
		{
			// The instant in milliseconds is unchanged; only the wrapper type changes, which moves
			// later field reads and formatting to UTC.
			return new UTCOleDateTime(c.getTime());
		}
		else if (conversionType.equalsIgnoreCase("utc2local"))
		{
				if (date instanceof UTCOleDateTime)
				{
					utcCal.setTime(date);

					//Return a plain OleDateTime so the result carries no UTC marker.
					 return new OleDateTime(utcCal.getTime());

				}
				// A date that is not a UTCOleDateTime has its local fields
				 // reinterpreted as UTC fields
				utcCal.clear();// clear fields left from earlier use
				utcCal.set(Calendar.YEAR,c.get(Calendar.YEAR));
				utcCal.set(Calendar.MONTH,c.get(Calendar.MONTH));
				utcCal.set(Calendar.DAY_OF_MONTH,c.get(Calendar.DAY_OF_MONTH));
				utcCal.set(Calendar.HOUR_OF_DAY,c.get(Calendar.HOUR_OF_DAY));
				utcCal.set(Calendar.MINUTE,c.get(Calendar.MINUTE));
				utcCal.set(Calendar.SECOND,c.get(Calendar.SECOND));
				utcCal.set(Calendar.MILLISECOND,c.get(Calendar.MILLISECOND));

					// The round trip through c leaves the instant computed by utcCal unchanged;
					// the result is a plain OleDateTime.
					c.setTime(utcCal.getTime());
					return new OleDateTime(c.getTime());

		}
		else
			throw new DateUtils.InvalidDateConversionTypeException(conversionType);
	}


	/**
	 * Compares raw millisecond instants and ignores any UTC marker, returning -1, 0 or 1.
	 */
	public static int compareDate(Date date1,Date date2)
	{

		long t1 = date1.getTime();
		long t2 = date2.getTime();
		if (t1<t2)
		{
			return -1;
		}
		else if(t1>t2)
		{
			return 1;
		}
		else
		{
			return 0;
		}

	}

	/**
	 * Compares calendar fields only down to the given precision. Both dates are read through the
	 * calendar chosen by date1's type, so date2's fields are read in date1's zone. When a coarser
	 * field differs, the method recurses one level up. Example with part "d", March 5 against
	 * April 1 of the same year: the months differ, "m" is tried, and index 2 < 3 gives -1.
	 */
	public static int compareDate(Date date1,Date date2,String part)
	throws IllegalDateArgumentException
	{
		int y1,m1,d1,h1,n1,s1;
		int y2,m2,d2,h2,n2,s2;
		Calendar calendar = getCalendar(date1);
		y1 = calendar.get(Calendar.YEAR);
		m1 = calendar.get(Calendar.MONTH);
		d1 = calendar.get(Calendar.DATE);
		h1 = calendar.get(Calendar.HOUR_OF_DAY);
		n1 = calendar.get(Calendar.MINUTE);
		s1 = calendar.get(Calendar.SECOND);
		// date1's fields have to be copied out first, because this setTime overwrites the shared
		// calendar.
		calendar.setTime(date2);
		y2 = calendar.get(Calendar.YEAR);
		m2 = calendar.get(Calendar.MONTH);
		d2 = calendar.get(Calendar.DATE);
		h2 = calendar.get(Calendar.HOUR_OF_DAY);
		n2 = calendar.get(Calendar.MINUTE);
		s2 = calendar.get(Calendar.SECOND);

		if (part.equalsIgnoreCase("yyyy"))
			{
			if (y1>y2)
				return 1;
			else if (y1<y2)
				return -1;
			else
				return 0;
			}
		else if (part.equalsIgnoreCase("m"))
				{
					if (y2==y1)
					{
						if (m1>m2)
							return 1;
						else if (m1<m2)
							return -1;
						else
							return 0;
					}
					else
						return compareDate(date1,date2,"yyyy");
				}
		else if (part.equalsIgnoreCase("d"))
			{
					if((y2==y1)&&(m2==m1))
					{
						if (d1>d2)
							return 1;
						else if (d1<d2)
							return -1;
						else
							return 0;
					}
					else
						return compareDate(date1,date2,"m");
			}
		else if (part.equalsIgnoreCase("h"))
			{
					if((y2==y1)&&(m2==m1)&&(d2==d1))
					{
						if (h1>h2)
							return 1;
						else if (h1<h2)
							return -1;
						else
							return 0;
					}
					else
						return compareDate(date1,date2,"d");
			}
		else if (part.equalsIgnoreCase("n"))
			{
					if((y2==y1)&&(m2==m1)&&(d2==d1)&&(h2==h1))
					{
						if (n1>n2)
							return 1;
						else if (n1<n2)
							return -1;
						else
							return 0;
					}
					else
						return compareDate(date1,date2,"h");
			}
		else if (part.equalsIgnoreCase("s"))
			{
					if((y2==y1)&&(m2==m1)&&(d2==d1)&&(h2==h1)&&(n2==n1))
					{
						if (s1>s2)
							return 1;
						else if (s1<s2)
							return -1;
						else
							return 0;
					}
					else
						return compareDate(date1,date2,"n");
			}
		else
		 throw new IllegalDateArgumentException(part);

	}

	/**
	 * Equal instants return 0 at once. Seconds, minutes and hours come from the raw millisecond
	 * gap, with each step truncated toward zero. Example: a gap of 36 hours gives 129600 s, then
	 * 2160 min, then 36 h, then 1 day for "d". Months, quarters and years come from MonthDiff. The
	 * result is positive when date2 is later.
	 */
	public static long getDateDiff(String datepart,Date date1,Date date2)
		throws IllegalDateArgumentException
		{
		long result=0;
		if(compareDate(date1,date2)==0) return result;
		long secsbetween=0;
		long minsbetween=0;
		long hoursbetween=0;
		long daysbetween=0;
		long weeksbetween=0;
		long monthsbetween=0;
		long quartersbetween=0;
		long yearsbetween=0;
		long l1=date1.getTime();
		long l2=date2.getTime();
		//absolute durations (s, n, h) use the raw milliseconds; calendar based
		 //durations also add each date's DST offset
		if (!(datepart.equalsIgnoreCase("s")||datepart.equalsIgnoreCase("n")||datepart.equalsIgnoreCase("h")))
		{
			// Adding each date's DST offset makes the day counts follow wall-clock days. Example:
			// midnight to midnight across a spring-forward change is 23 raw hours. The extra hour
			// on date2 makes it 24, which gives 1 day instead of 0.
			GregorianCalendar g = new GregorianCalendar();
			g.setTime(date1);
			l1+=g.get(GregorianCalendar.DST_OFFSET) ;
			g.setTime(date2);
			l2+=g.get(GregorianCalendar.DST_OFFSET) ;
		}
		secsbetween=(l2-l1)/1000;
		minsbetween=secsbetween/60;
		hoursbetween=minsbetween/60;
		daysbetween=hoursbetween/24;
		weeksbetween=daysbetween/7;
		// Years and quarters truncate the calendar month count; 14 months gives 1 year and 4
		// quarters.
		monthsbetween = MonthDiff(date1,date2);
		yearsbetween=monthsbetween/12;
		quartersbetween=monthsbetween/3;

		if (datepart.equalsIgnoreCase("s"))
			return secsbetween;
		else if (datepart.equalsIgnoreCase("n"))
			return minsbetween;
		else if (datepart.equalsIgnoreCase("h"))
			return hoursbetween;
		else if (datepart.equalsIgnoreCase("d")||datepart.equalsIgnoreCase("y"))
			return daysbetween;
		else if (datepart.equalsIgnoreCase("ww"))
			return weeksbetween;
		else if (datepart.equalsIgnoreCase("w"))
			return weeksbetween;
		else if (datepart.equalsIgnoreCase("yyyy"))
			return yearsbetween;
		else if (datepart.equalsIgnoreCase("m"))
			return monthsbetween;
		else if (datepart.equalsIgnoreCase("q"))
			return quartersbetween;
		// Reached only when no code matched, after all the differences above have already been
		// computed.
		throw new IllegalDateArgumentException(datepart);
	}


    /**
     * Counts whole calendar months from the earlier date to the later one, then negates the count
     * if the arguments were swapped. Both calendars use the default zone whatever the dates' type.
     * Example: January 15 to March 10 of one year starts at 2 months. Day 15 > 10 and March 10 is
     * not a month end, so the result is 1.
     */
    private static long MonthDiff(Date date1 , Date date2)
	{
	 boolean bSwitched = false;

	 if (date1.after(date2))
	 {
		Date tempDate = date1;
		date1 = date2;
		date2 = tempDate;
		bSwitched = true;
	 }

	 Calendar cal1 = java.util.Calendar.getInstance();
	 Calendar cal2 = java.util.Calendar.getInstance();

	 cal1.setTime(date1);
	 cal2.setTime(date2);

	 long lMonthDiff=0;
	 long lYearDiff=0;


	 lYearDiff = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR);
	 int year2 = cal2.get(Calendar.YEAR);
	 int month1 = cal1.get(Calendar.MONTH);
	 int month2 = cal2.get(Calendar.MONTH);
	 int day1 = cal1.get(Calendar.DATE);
	 int day2 = cal2.get(Calendar.DATE);

	 // Example: 2001-11-10 to 2003-02-20 has a year gap of 2. November (10) comes after February
	 // (1), so only one full year remains (12 months). Adding 12 + 1 - 10 = 3 gives 15, and day 10
	 // < 20 leaves it at 15.
	 if (lYearDiff > 0)
	 {
		// if date1 month is later than date2 then one of those years is not a full year
		if (month1 > month2)
		{
		 lYearDiff--;
		}
		lMonthDiff += (lYearDiff*12);
	 }

	// if date1 month is later than date2 then we need to assume that date2 is a year later
	 if (month1 > month2)
	 {
		lMonthDiff += (12 +  month2 - month1);
	 }
	 // if date1 month is previous to date2 then we move number of months
	 else
	 {
		lMonthDiff += (month2 - month1);
	 }


	 // Example: January 31 to February 28 of a common year has 31 > 28. February 28 is the last
	 // day of its month, so the month still counts and the result is 1.
	 if (day1 > day2)
	 {
	 	// the last month counts only if date2 is the last day of its month, e.g. 12/30/2002 - 01/31/2003
	  if (isDateEndOfMonth(cal2) == false)
	 	lMonthDiff--;
	 }
	 else if (isDateEndOfMonth(cal1)&&!isDateEndOfMonth(cal2))
	 {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case,
		// and it is read on every call. Example: April 30 to May 30 gives 0 by default and 1 when
		// the property is set.
		boolean dateDiffNewFixedBehavior= java.lang.Boolean.getBoolean("coldfusion.datediff");
		if (dateDiffNewFixedBehavior==false)
		{
		//unless the coldfusion.datediff system property is set, a date1 at the end of
		//its month does not count the last month when date2 is not at the end of its month
		 lMonthDiff--;
		}
	}

	 // Example: January 5 at 10:00 to February 5 at 09:00 builds February 5 at 10:00. That is
	 // later than date2, so the month drops and the result is 0. cal3 drops cal1's milliseconds,
	 // so a gap within the same second never removes the month.
	 if (day1 == day2)
	 {
		// on the same day of the month, the last month counts only if date2's time of day is not earlier
		 Calendar cal3 = new GregorianCalendar(year2,month2,day2,cal1.get(Calendar.HOUR_OF_DAY),cal1.get(Calendar.MINUTE),cal1.get(Calendar.SECOND));

		 if (cal3.getTime().compareTo(cal2.getTime()) > 0 && lMonthDiff > 0)
		 {
		lMonthDiff--;
		 }
	 }

	 if (bSwitched)
	 {
		return -lMonthDiff;
	 }
		else
		return lMonthDiff;
		}
		/**
		 * getActualMaximum follows month length and leap years: February 29, 2004 is a month end,
		 * while February 28, 2004 is not.
		 */
		private static boolean isDateEndOfMonth(Calendar cal)
		{
			int x = cal.getActualMaximum(Calendar.DATE);
			if (cal.get(Calendar.DATE) == x)
			return true;
			else
			return false;
		}

	/** Wraps runs of characters that are not in allowedChars in single quotes so they are taken literally */
	public static String getEscapedMask(String allowedChars, String mask) {
		StringBuilder newMaskSb = new StringBuilder("");
		boolean bOpenQuote = false;
		for (int x = 0; x < mask.length(); x++)
		{
			char c = mask.charAt(x);
			// Example with allowed chars "dmy" and mask "dd at mm": the space and letters become
			// one quoted run, giving dd' at 'mm. A single quote outside allowedChars is dropped,
			// so it cannot close a run early.
			if (allowedChars.indexOf(c) < 0)
			{
				if (!bOpenQuote)
				{
					newMaskSb.append('\'');
					bOpenQuote = true;
				}
				if (c != '\'')
					newMaskSb.append(c);
			}
			else
			{
				if (bOpenQuote)
				{
					newMaskSb.append('\'');
					bOpenQuote = false;
				}
				newMaskSb.append(c);
			}
		}
		// Closes a run still open at the end of the mask, so the last quote is paired.
		if (bOpenQuote)
			newMaskSb.append('\'');
		return newMaskSb.toString();
	}

	 /** Builds the formatter used by formatDateTime for masks other than short, medium, long and full */
	public static SimpleDateFormat getCFDateTimeFormat(String mask,Locale locale, String allowedChars) {

		 // Escaping runs first. With formatDateTime's allowedChars, every letter rewritten below
		 // is allowed and so never sits inside a quoted run.
		 mask = getEscapedMask(allowedChars, mask);

		 //Searches are done on a lowercase copy of the mask
		 String maskLcase = mask.toLowerCase();
		// runs of three or more 'd' are day names, which are 'E' in java
		int len = mask.length();

		// Example: "dddd, mmm d" becomes "EEEE, mmm d" here and then "EEEE, MMM d" after the
		// letter mapping. Two d's stay day-of-month. Because the search runs on the lowercase
		// copy, "DDD" also becomes E.
		StringBuilder newMaskSb = new StringBuilder(mask);
		int i=0;
		// After a run is converted, i points past it and indexOf continues from there. The loop
		// ends when no further "ddd" is found or the end of the mask is reached.
		while((i<len)&&(i!=-1) )
		{
		i=maskLcase.indexOf("ddd", i);
		if (i!=-1)
		{
		while(i<len&&maskLcase.charAt(i) == 'd')
		{
		newMaskSb.setCharAt(i++,'E');
		}
		}
		}
		mask = newMaskSb.toString();
		
		SimpleDateFormat sdf;
		/* if mask does not contain 'tt' but 't' (with size not 2) then it must be 'A' (A) or 'P' (P) */
		if(maskLcase.indexOf('t') > -1 && maskLcase.indexOf("tt") == -1){
		    String[] AMPM = new String[2];
		    AMPM[0] = "A";
		    AMPM[1] = "P";
		    DateFormatSymbols dfs = new DateFormatSymbols(locale);
		    dfs.setAmPmStrings(AMPM);
        sdf = new SimpleDateFormat(DateUtils.replaceCharsOnDateTimeMask(mask), dfs);
		}else{
		  sdf = new SimpleDateFormat(DateUtils.replaceCharsOnDateTimeMask(mask), locale);
    }

		 return sdf;
	}

	/**
	 * One pass over the characters maps CF letters to SimpleDateFormat letters: m/M to month M,
	 * n/N to minute m, S to second s, l/L to millisecond S, and t/T to a. Each character is mapped
	 * once, so an 'm' produced from 'n' is not turned into month. Example: "yyyy-mm-dd HH:nn:ss.l"
	 * becomes "yyyy-MM-dd HH:mm:ss.S".
	 */
	private static String replaceCharsOnDateTimeMask(String mask){
		
		 char [] buff = new char[mask.length()];
		 
		 for(int i=0;i<buff.length;i++){
			 char c = mask.charAt(i);
			switch(c){
			   case 'M':
			   case 'm':
				    buff[i]='M';
				    break;
			   case 'N':
  			 case 'n':
  				 buff[i]='m';
  				 break;
  			 case 'S':
  			      buff[i]='s';
  			      break;
  			 case 'L':
  			 case 'l':
 				    buff[i]='S';
 				    break;
           case 't':
           case 'T':
              buff[i]='a';
              break;
           default:
					    buff[i]=c;
			}
		}
		
		return new String(buff, 0, buff.length);
	}

	 /**
	  * Before 1582, every fourth year counts as a leap year, with no century exception. Example:
	  * 1500 gives true, 1900 gives false and 2000 gives true.
	  */
	 public static boolean isLeapYear(int year)
	 {

		 boolean isLeap = ((year%4)==0);
		 // From 1582 on the Gregorian rule applies: century years are leap years only when divisible by 400
		 if (isLeap && year >= 1582)
		 {
			 // Only a century year not divisible by 400 loses its leap status.
			 isLeap = (year%400 != 0 && year%100 == 0) ? false : true;
		 }
		 return (isLeap);
	 }


   /** Checks whether a value is a Date or a String that parses as a date */
   public static boolean isDate(Object o){

   // Any Date instance passes without a check. Strings are tested only with parseCrazyDate,
   // without the locale or XML fallbacks that parseDateTime tries, and any runtime exception
   // counts as not a date. All other types give false.
   if (o instanceof java.util.Date)
       return true;
   else if (o instanceof String)
      try{
       return (null != OleDateTime.parseCrazyDate((String) o));
     }catch(RuntimeException ex){
       return false;
     }
    else
       return false;
   }

	 /**
	  * If no parser accepts the string, parseDateTime throws IllegalDateArgumentException before
	  * the cast.
	  */
	 public static double getNumericDate(String date)
	 {
		OleDateTime ndt = (OleDateTime) parseDateTime(date);
		double doubleD = coldfusion.runtime.Cast._double(ndt);
		return (doubleD);
	 }


	/**
	 * Three parsers are tried in order, and the first non-null result wins. Only the first one
	 * sees the trimmed string. If all three fail, IllegalDateArgumentException is thrown.
	 */
	public static Date parseDateTime(String date){
		Date d;

		//try the built-in date parser first
		d = OleDateTime.parseCrazyDate(date.trim());
		if (d != null)
            return d;

        //try current locale next
        try {
            // Failures inside the locale parser arrive as RuntimeWrapper and are dropped so the
            // next parser can run.
            d = parseDateTime(date, Locale.getDefault());
        } catch (RuntimeWrapper e) {} // ignore this error, just try the next one
        if (d != null)
            return d;

        //finally, try the XML Schema dateTime format
        try {
            // DatatypeConverter parses the XML Schema dateTime form, such as 2004-05-06T10:20:30Z,
            // and rejects other input with IllegalArgumentException.
            d=new OleDateTime(DatatypeConverter.parseDateTime(date).getTime());
        } catch (IllegalArgumentException e) {} // ignore this error, we assume that the IllegalDateArgumentException below is sufficient
        if (d==null)
           throw new IllegalDateArgumentException(date);
        return d;
	}

		/**
		 * An empty style or "STANDARD" uses the generic parser. "POP" parses mail-header dates
		 * such as "Tue, 4 May 2004 10:20:30 -0500". Any other style is a Java SimpleDateFormat
		 * pattern, not a CF mask. A bad pattern throws IllegalDateFormatException, and unparseable
		 * text throws IllegalDateArgumentException.
		 */
		public static Date parseDateTime(String date, String style) {
				date=date.trim();
				style=style.trim();
				if((style.equals(""))||(style.equalsIgnoreCase("STANDARD"))) {
						return parseDateTime(date);
				}
				else{
						try {
								DateFormat dateFormat=null;
								if(style.equalsIgnoreCase("POP"))
										dateFormat=new MailDateFormat();
								else
										dateFormat=new SimpleDateFormat(style);
							 Date d = dateFormat.parse(date);
								if(d == null)
										throw new IllegalDateArgumentException(date);
								// A mail date keeps its instant but is marked as UTC, so later
								// field reads and formatting use UTC.
								if(style.equalsIgnoreCase("POP"))
									return convertDate("local2utc",d);
								else
									return new OleDateTime(d);

						}
						catch(ParseException e){
								throw new IllegalDateArgumentException(date);
						}
						catch(IllegalArgumentException e){
								throw new IllegalDateFormatException(style);
						}
				}

		}

	 /**
	  * A null locale falls back to the default CF locale's Java locale. Checked locale exceptions
	  * are wrapped in RuntimeWrapper, which the single-argument parseDateTime catches.
	  */
	 public static OleDateTime parseDateTime(String date, Locale locale)
 	 {

		try
		{
			CFLocaleMgr cfLocaleMgr = CFLocaleMgr.getMgr();
			if (locale == null)
			{
				locale = cfLocaleMgr.getDefaultCFLocale().GetJavaLocaleObj();
			}
			CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);

			return cflocale.ParseDateTime(date);
		}
		catch(CFLocaleBase.InvalidDateTimeException e)
		{
			throw new RuntimeWrapper (e);
		}
		catch(CFLocaleMgrException e)
		{
			throw new RuntimeWrapper (e);
		}
 	}

	/**
	 * Null and blank strings give "". A Date is formatted directly, a non-numeric string is first
	 * parsed with the same locale, and a numeric value goes through Cast._Date. Any failure
	 * becomes CFLocaleDateFormatException carrying the value as text.
	 */
	public static String formatDate(Object date, CFLocale cflocale)
	{
		try
		{
			if (date == null)
				return "";
			if (date instanceof Date)
			{
				return cflocale.FormatDate((Date) date);
			}
			else if (date instanceof String && !coldfusion.runtime.CFPage.IsNumeric(date))
			{
				if (((String)date).trim().length() == 0)
					return "";
				return cflocale.FormatDate(cflocale.ParseDateTime((String)date));
			}
			else
				if (coldfusion.runtime.CFPage.IsNumeric(date))
				{
					return cflocale.FormatDate(Cast._Date(date));
				}
			// Reached for values that are neither a Date, a string nor numeric; the catch below
			// replaces it with an exception of the same kind.
			throw new CFLocaleDateFormatException(Cast._String(date));
		}
		catch(Exception e)
		{
			throw new CFLocaleDateFormatException(Cast._String(date));
		}
	}


	public static String formatDate(Object date, CFLocale cflocale,String mask)
 	 {
		try {
			if (date == null) return "";
			if (date instanceof Date) {
				return cflocale.FormatDate((Date)date,mask);
			}
			else {
			boolean isNumeric = coldfusion.runtime.CFPage.IsNumeric(date);
				if (date instanceof String && !isNumeric) {
					if (((String)date).trim().length() == 0)
						return "";
					return cflocale.FormatDate(cflocale.ParseDateTime((String)date),mask);
				}
				else	if (!isNumeric)
					throw new CFLocaleDateFormatException(Cast._String(date));
				else
					return cflocale.FormatDate(Cast._Date(date),mask);
			}
		}
		catch(CFLocaleBase.InvalidTimezoneException e)
		{
		   // A time-zone error is passed on unchanged instead of being reported as a formatting
		   // error.
		   throw e;
		}
		catch(Exception e) {
			throw new CFLocaleDateFormatException(Cast._String(date));
		}
 	 }


 	/**
 	 * A null timeZone means no explicit zone, and a blank one throws. A named zone must come back
 	 * from Java with the same ID, ignoring case. Unknown names, which Java turns into GMT, are
 	 * rejected this way rather than formatted in GMT.
 	 */
 	public static String formatDateTime(Date date,String mask, CFLocale cflocale, String timeZone)
	{
  	  Locale locale = cflocale.GetJavaLocaleObj();

		TimeZone tz=null;

		if (timeZone!=null)
		{
			if(timeZone.trim().equals(""))
			{
				throw new CFLocaleBase.InvalidTimezoneException(timeZone);
			}
			 tz= TimeZone.getTimeZone(timeZone);
			 //the returned objects ID will be set to GMT (an invalid TimeZone ID)
			 //if a time zone id of another type is given
			 if (!tz.getID().equalsIgnoreCase(timeZone))
				throw new CFLocaleBase.InvalidTimezoneException(timeZone);
		}

	   // The four style names are matched case-insensitively, use the locale's styles for both
	   // date and time, and skip mask processing.
	   String maskLcase = mask.toLowerCase();
	   DateFormat dateFormat=null;
	   if(maskLcase.equals("short"))
		  dateFormat=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,locale);
	   if(maskLcase.equals("medium"))
		  dateFormat=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,locale);
	   if(maskLcase.equals("long"))
		  dateFormat=DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG,locale);
	   if(maskLcase.equals("full"))
		  dateFormat=DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL,locale);

		   if(dateFormat != null ) {
			// Zone order: the explicit zone first, then UTC for a UTCOleDateTime, otherwise the
			// formatter's default zone. The mask path below uses the same order.
			if (tz != null)
			dateFormat.setTimeZone(tz);
			else if (date instanceof UTCOleDateTime )
			 dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		   return dateFormat.format(date);
		   }
		   // Characters in this set are treated as pattern letters or separators, and all others
		   // become quoted literals. Example: "mmm d, yyyy" turns the comma into "','" and prints
		   // like "Jan 5, 2004" in English.
		   String allowedChars  ="nNwWFEakKzZHMSLThmslt: dDmMyYgG-/";
		   SimpleDateFormat formatter = getCFDateTimeFormat(mask, locale, allowedChars);
		   if (tz != null)
		   formatter.setTimeZone(tz);
		   else if (date instanceof UTCOleDateTime )
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		   return (formatter.format(date));
	}


	/**
	 * Works like formatDate, except that a blank string has no shortcut; it goes to the parser,
	 * and any failure becomes CFLocaleTimeFormatException.
	 */
	public static String formatTime(Object date, CFLocale cflocale)
	{
		try {
			if (date == null) return "";
			if (date instanceof Date) {
				return cflocale.FormatTime((Date) date);
			}
			else {
				boolean isNumeric = coldfusion.runtime.CFPage.IsNumeric(date);
				if (date instanceof String && !isNumeric) {
					return cflocale.FormatTime(cflocale.ParseDateTime((String)date));
				}
				else if (!isNumeric)
					throw new CFLocaleTimeFormatException(date.toString());
				else
				{
					return cflocale.FormatTime(Cast._Date(date));
				}
			}
		}
		catch(Exception e) {
			throw new CFLocaleTimeFormatException(Cast._String(date));
		}
	}


	/**
	 * Every exception, including time-zone ones, is reported as CFLocaleTimeFormatException.
	 */
	public static String formatTime(Object date, String mask, CFLocale cflocale)
	{

		 try {
			 if (date == null) return "";
			 if (date instanceof Date) {
				 return cflocale.FormatTime((Date) date,mask);
			 }
			 else {
				boolean isNumeric = coldfusion.runtime.CFPage.IsNumeric(date);

				if (date instanceof String && !isNumeric) {
				 return cflocale.FormatTime(cflocale.ParseDateTime((String)date),mask);
				}
				else if (!isNumeric)
			   throw new CFLocaleTimeFormatException(Cast._String(date));
				else
					return cflocale.FormatTime(Cast._Date(date),mask);
			 }
		 }
		 catch(Exception e) {
			throw new CFLocaleTimeFormatException(Cast._String(date));
		 }
	}


    /**
     * Reports the offsets in effect at the current moment.
     */
    public static Map getTimeZoneInfo() {
        Date date  = new Date();
		return getTimeZoneInfo(date);
    }

	/**
	 * The zone and DST offsets are summed in seconds and the sign is flipped, giving the seconds
	 * to add to local time to reach UTC. Example: UTC-5 with DST active gives -18000 + 3600 =
	 * -14400, which flips to 14400, so 4 hours, 0 minutes and isDSTon "YES".
	 */
	public static Map getTimeZoneInfo(Date date) {
		TimeZone tz = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(tz);
        //By the way, Calendar.getInstance uses Locale.getDefault()
        c.clear();
        c.setTime(date);
        //offsets are truncated to whole seconds
		 int sec = c.get(Calendar.ZONE_OFFSET)/1000 + c.get(Calendar.DST_OFFSET)/1000;
		 // The hour and minute parts keep the sign of the total: UTC+5:30 gives -19800 s, -5 hours
		 // and -30 minutes.
		 sec *= -1;
		 int total_min = sec/60;
		 int hour = (sec/60)/60;
		 int min = total_min%60;
		 String dst_on = "NO";
		 if (c.get(Calendar.DST_OFFSET) >0)
			 dst_on = "YES";

		 Integer secOffset = new Integer(sec);
		 Integer hourOffset = new Integer(hour);
		 Integer minOffset = new Integer(min);
		 Map map_tbl = new Struct();
		 map_tbl.put("utcTotalOffset", secOffset);
		 map_tbl.put("utcHourOffset", hourOffset);
		 map_tbl.put("utcMinuteOffset", minOffset);
		 map_tbl.put("isDSTon", dst_on);
		 return map_tbl;
    }


	/**
	 * Uses the default CF locale, taking the date part from adate and the time part from atime. A
	 * null argument gives an empty part, but the separating space stays. Any exception is logged
	 * at debug level and "" is returned.
	 */
	public static String makeDateString(Date adate, Date atime) {
					String dateTimeStr = "";
					try {
			 CFLocale cflocale = CFLocaleMgr.getMgr().getDefaultCFLocale();
			 String timeStr = formatTime(atime,cflocale);
			 String dateStr = formatDate(adate,cflocale);
			 dateTimeStr = dateStr + " " + timeStr;
					}
					catch(Exception e) {coldfusion.log.CFLogs.SERVER_LOG.debug(e);}
		return dateTimeStr;
	}

	/**
	 * The month argument is 1-based and becomes zero-based for Calendar, and the year passes
	 * through adjustYear. Out-of-range fields make getTime throw because the calendar is
	 * non-lenient.
	 */
	public static OleDateTime createDateTime(int y,int mon,int d,int h,int min,int s) {
		Calendar calendar = (Calendar) calendarTL.get();
		// clear resets fields left over from earlier use on this thread, including milliseconds,
		// so the result always has zero milliseconds.
		calendar.clear();
		calendar.set(adjustYear(y), mon-1, d, h, min, s);
		Date date;
		try {
			date = calendar.getTime();
		} catch(IllegalArgumentException e) {
			// An HOUR_OF_DAY rejection for an hour between 0 and 23, in a zone that uses daylight
			// time, is reported as a DST problem. The {ts ...} text is built from the caller's
			// unadjusted arguments. Every other rejection becomes InvalidDateException.
			if(calendar.getTimeZone().useDaylightTime() && "HOUR_OF_DAY".equals(e.getMessage()) && (h>=0 && h < 24)) {
				StringBuilder buff = new StringBuilder();
				buff.append("{ts '").append(y).append('-').append(mon).append('-');
				buff.append(d).append(' ').append(h).append(':');
				buff.append(min).append(':').append(s).append("'}");
				throw new InvalidDateDSTException(h, buff.toString(), calendar.getTimeZone().getDisplayName(), "createDateTime");
			} else {
				throw new InvalidDateException("createDateTime");
			}
		}
		return new OleDateTime(date);
	}

	/**
	 * Two-digit years are expanded: 0 to 29 become 2000 to 2029, and 30 to 99 become 1930 to 1999.
	 * Years of 100 or more are unchanged. Any value below 100 is shifted, so -5 gives 1995.
	 */
	private static int adjustYear(int y) {
		return y+(y<100?(y<30?2000:1900):0);
	}

	/**
	 * The time is 00:00:00 in the default zone, and the month argument is 1-based.
	 */
	public static OleDateTime createDate(int y,int m,int d) {
		Calendar calendar = (Calendar) calendarTL.get();
		calendar.clear();
		calendar.set(adjustYear(y), m-1, d);
		Date date = new Date(1);
		try{
		date = calendar.getTime();
		} 		catch(Exception e) {
			// The kind of error is chosen by the exception message: text starting with "DAY" or
			// "MONTH:" gives DateInvalidArgumentException, and other text starting with "MONTH"
			// gives MonthInvalidArgumentException.
			if (e.getMessage()!=null&&(e.getMessage().startsWith("DAY")||e.getMessage().startsWith("MONTH:"))){
				throw new DateInvalidArgumentException(m, d, y);
			}
			if (e.getMessage()!=null&&e.getMessage().startsWith("MONTH")){
				throw new MonthInvalidArgumentException(m, d, y);
			}
		}
		return new OleDateTime(date);
	}


	/**
	 * A time-only value is held as a date-time on 1899-12-30 (month index 11 is December) in the
	 * default zone. An out-of-range field makes getTime throw IllegalArgumentException.
	 */
	public static OleDateTime createTime(int hour,int min,int sec) {
		Calendar calendar = (Calendar) calendarTL.get();
		calendar.clear();
		calendar.set(1899, 11, 30, hour, min, sec);
		return new OleDateTime(calendar.getTime());
	}

	/**
	 * These getters read through getCalendar, so a UTCOleDateTime reports its UTC fields.
	 */
	public static int getYear(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Example: October has MONTH index 9, and 1 + 9/3 gives quarter 4.
	 */
	public static int getQuarter(Date date) {
		Calendar calendar = getCalendar(date);
		return 1 + (calendar.get(Calendar.MONTH)/3);
	}

	public static int getMonth(Date date) {
		Calendar calendar = getCalendar(date);
		return 1 + calendar.get(Calendar.MONTH);
	}

	public static int getDayOfMonth(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static int getHour(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.MINUTE);
	}

	public static int getSecond(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Returns 1 for Sunday through 7 for Saturday.
	 */
	public static int getDayOfWeek(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Returns the day of the year of the month's first day. Example: March 1 in a leap year gives
	 * 61. Setting DATE here changes only the shared calendar, which the next getCalendar resets.
	 */
	public static int getFirstDayOfMonth(Date date) {
		Calendar calendar = getCalendar(date);
		calendar.set(Calendar.DATE, 1);
		return calendar.get(Calendar.DAY_OF_YEAR);
	}

	public static int getDayOfYear(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * getActualMaximum follows leap years, so February 2004 gives 29.
	 */
	public static int getDaysInMonth(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.getActualMaximum(Calendar.DATE);
	}

	public static int getDaysInYear(Date date) {
		Calendar calendar = getCalendar(date);
		return calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
	}

	/**
	 * After clear, setting only DAY_OF_WEEK resolves to some date that has that weekday. Only the
	 * weekday name is formatted, using the CF mask "dddd" in the named locale.
	 */
	public static String getDayOfWeekAsString(int dayofweek, String locale) {
		if (dayofweek<Calendar.SUNDAY || dayofweek>Calendar.SATURDAY)
			throw new IllegalNumRangeException(dayofweek,Calendar.SUNDAY,Calendar.SATURDAY);
		Calendar calendar = (Calendar) calendarTL.get();
		calendar.clear();
		calendar.set(Calendar.DAY_OF_WEEK, dayofweek);
		CFLocale cflocale = CFLocaleMgr.getMgr().getCFLocale(locale);
		return cflocale.FormatDate(calendar.getTime(), "dddd");
	}

	/**
	 * After clear, only the month is set, so the formatted date falls in that month and the mask
	 * "MMMM" prints its name in the named locale.
	 */
	public static String getMonthAsString(int month, String locale) {
		if (month<1 || month>12)
			throw new IllegalNumRangeException(month,1,12);
		Calendar calendar = (Calendar) calendarTL.get();
		calendar.clear();
		calendar.set(Calendar.MONTH, month-1);
		CFLocale cflocale = CFLocaleMgr.getMgr().getCFLocale(locale);
		return cflocale.FormatDate(calendar.getTime(), "MMMM");
	}

  /**
   * Carries the rejected conversion type text.
   */
  public static class InvalidDateConversionTypeException extends ExpressionException
  {
  	public String type;
  	InvalidDateConversionTypeException(String type)
  	{
  		this.type = type;
  	 }
   }

  /**
   * Carries the name of the function that failed to build the date.
   */
  public static class InvalidDateException extends ExpressionException
  {
  	public String name;
  	InvalidDateException(String name)
  	{
  		this.name = name;
  	}
  }

  /**
   * Carries a {ts ...} literal of the requested time, the display name of the zone, the function
   * name, and the hour.
   */
  public static class InvalidDateDSTException extends ExpressionException {
    private static final long serialVersionUID = 1L;
    public String time;
    public String timezone;
    public String hour;
    public String method;
    InvalidDateDSTException(int hour,String time,String timezone, String method) {
      this.time = time;
      this.timezone = timezone;
      this.method = method;
      // The hour is stored wrapped in single quotes; hour 2 becomes '2'.
      this.hour = "'"+hour+"'";
    }
  }

}
