package com.norbevia.dispatcherJSP.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared HTTP date formats fixed to US English and GMT, plus a parser for JDBC date-time strings.
 */
public class DateUtils
{
  /**
   * The RFC1123 date format uses this locale.
   */

	public static final Locale LOCALE_US = Locale.US;

  /**
   * The RFC1123 date format uses the GMT time zone.
   */

	public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

  /////////////////////////////////////////////////////////////////////////////
  // RFC1123 Formatting
  /////////////////////////////////////////////////////////////////////////////

  /**
   * The RFC1123 date format is proclaimed as implicitly American English.
   */

	public static final String RFC1123_PATTERN =
      "EEE, dd MMM yyyy HH:mm:ss z";

	private static final String rfc1036Pattern =
      "EEEEEEEEE, dd-MMM-yy HH:mm:ss z";

	private static final String asctimePattern =
      "EEE MMM d HH:mm:ss yyyy";

  /**
   * The date pattern of old-style cookie dates.
   */
  public static final String OLD_COOKIE_PATTERN =
      "EEE, dd-MMM-yyyy HH:mm:ss z";

	/**
	 * These DateFormat instances are static and shared, and SimpleDateFormat is not thread safe,
	 * so concurrent callers need their own lock or their own copy.
	 */
	public static final DateFormat rfc1123Format =
      new SimpleDateFormat(RFC1123_PATTERN,LOCALE_US);

	public static final DateFormat oldCookieFormat =
      new SimpleDateFormat(OLD_COOKIE_PATTERN,LOCALE_US);

	public static final DateFormat rfc1036Format =
      new SimpleDateFormat(rfc1036Pattern,LOCALE_US);

	public static final DateFormat asctimeFormat =
      new SimpleDateFormat(asctimePattern,LOCALE_US);

	/**
	 * The formats are switched to GMT once, when the class loads, so nothing they print depends on
	 * the server's time zone.
	 */
	static
  {
    rfc1123Format.setTimeZone(DateUtils.GMT_ZONE);
    oldCookieFormat.setTimeZone(DateUtils.GMT_ZONE);
    rfc1036Format.setTimeZone(DateUtils.GMT_ZONE);
    asctimeFormat.setTimeZone(DateUtils.GMT_ZONE);
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  /////////////////////////////////////////////////////////////////////////////

 /**
   * <code>jdbcDateStringToDate</code> converts a JDBC date to
   * a java.util.Date object.
   *
   * @param aCal         a {@link java.util.Calendar} object
   *                     that already has a TimeZone and Locale
   *                     set on it
   * @param aDateStr     the string that represents the JDBC date
   *
   * @return             <code>java.util.Date</code>, or null if aDateStr is null
   *
   * @see java.sql.Date,java.sql.Time,java.sql.Timestamp
   */
  public static Date jdbcDateStringToDate(Calendar aCal, String aDateStr)
  {
    // The caller's Calendar is modified in place and its zone decides what the result means; pass
    // one per thread.
    if ((aCal==null))
      throw new IllegalArgumentException("Null parameter.");

    if (aDateStr==null) return null;
    //
    // Initialize the parse indices
    //
    int index1 = -1; int index2 = -1; int index3 = -1; int index4 = -1;

    // Index of the first dash
    index1 = aDateStr.indexOf('-');
    // A dash at position 0 leaves index1 at zero, so the format check rejects the input before any
    // digits are parsed.
    if (index1>0) index2 = aDateStr.indexOf('-',index1+1);

    // Index of the first space
    if (index2>0) index3 = aDateStr.indexOf(' ',index2+1);

    // Index of the first colon
    if (index3>0) index4 = aDateStr.indexOf(':', index3+1);

    // Length of the input string to parse
    int theLength = aDateStr.length();

    // Check to see if the parse index is too big
    if ((index1<=0) || (index2<=0) || (index2>=(theLength-1)))
      throw new IllegalArgumentException("input jdbcDateString ("+aDateStr+") must be of format (yyyy-mm-dd hh:mm:ss.milliseconds)");

    //
    // Build the Date
    //

    // Get the first group that contains the year in the format
    //   <yyyy>-mm-dd hh:mm:ss.milliseconds
    int year = Integer.parseInt(aDateStr.substring(0, index1));

    // Get the group that contains the month (zero based for the Calendar)
    int month = Integer.parseInt(aDateStr.substring(index1 + 1, index2)) - 1;

    // Get the group that contains the day
    String dayStr;
    // For example, "2004-03-07 10:20:30.5" gives year 2004, month 2, day 7, hour 10, minute 20
    // and second 30.
    int day;
    if (index3>0)
    {
      // Format is "yyyy-mm-dd hh:mm:ss.milliseconds"
      dayStr = aDateStr.substring(index2+1, index3);
      day = Integer.parseInt(dayStr);
    }
    else
    {
      // Format is "yyyy-mm-dd"
      dayStr = aDateStr.substring(index2+1);
      day = Integer.parseInt(dayStr);
    }

    //
    // Get the remainder of the date
    //  we only process the string if it contains hours,
    //    otherwise this is the "short format" of the date
    //
    if (index4>0)
    {
      int hour = 0, minute = 0, second = 0;

      int index5 = aDateStr.indexOf(':', index4+1);
      int index6 = -1;

      if (index5>0) index6 = aDateStr.indexOf('.', index5+1);

      //
      // Validate the parse indices
      //
      if ((index4<=0) || (index5<=0) || (index5>=(theLength-1)))
        throw new IllegalArgumentException("input jdbcDateString ("+aDateStr+") must be of format (yyyy-mm-dd hh:mm:ss.milliseconds)");

      //
      // Get hours, minutes, seconds
      //
      hour = Integer.parseInt(aDateStr.substring(index3 + 1, index4));
      minute = Integer.parseInt(aDateStr.substring(index4 + 1, index5));

      //
      // Get the seconds; if milliseconds are defined then parse up to the
      //   dot, the milliseconds themselves are ignored
      //
      if (index6>0) second = Integer.parseInt(aDateStr.substring(index5+1,index6));
      else second = Integer.parseInt(aDateStr.substring(index5+1));

      // Calendar.set leaves the milliseconds field as it was, so whatever value the passed
      // Calendar held is carried into the result.
      aCal.set(year, month, day, hour, minute, second);
    }
    else
    {
      // For a date without time, hour, minute and second also keep whatever the Calendar already
      // held.
      aCal.set(year, month, day);
    }

    return aCal.getTime();
  }


  //
  // Converts dates between a source and a target date format
  //
  public class ConvertFormat
  {
    private SimpleDateFormat sourceForm, targetForm;
    public java.util.Date date = new java.util.Date();

    /**
     * Both formats use the JVM default zone and locale, so output differs between machines that
     * are set up differently.
     */
    public ConvertFormat(String aSourceFormat, String aTargetFormat)
    {
      sourceForm = new SimpleDateFormat(aSourceFormat);
      sourceForm.setTimeZone(TimeZone.getDefault());

      targetForm = new SimpleDateFormat(aTargetFormat);
      targetForm.setTimeZone(TimeZone.getDefault());
    }

    java.util.Date getDate()
    {
      return this.date;
    }

    /**
     * formats the held date with the target format
     */
    public String toTarget()
    {
      return targetForm.format(date);
    }

    /**
     * formats the held date with the source format
     */
    public String toSource()
    {
      return sourceForm.format(date);
    }

    /**
    * <code>sourceToTarget</code> converts a java.util.Date to a String
    * based on the target DateFormat
    *
    * @param d <code>Date</code> to convert
    * @return <code>String</code> based on the target format, or an empty
    *         string if d is null
    */
    public String sourceToTarget(java.util.Date d) throws Exception
    {
      // A null date gives an empty string here, while TargetToSource is not given the same check.
      if (d==null) return "";

      return targetForm.format(d);
    }

    /**
    * <code>TargetToSource</code> converts a java.sql.Date to a String
    * based on the source DateFormat
    * @param d <code>java.sql.Date</code> to convert
    * @return <code>String</code> based on the source format
    */
    public String TargetToSource(java.sql.Date d) throws Exception
    {
      return sourceForm.format(d);
    }
  }

}
