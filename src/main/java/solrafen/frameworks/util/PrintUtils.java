package solrafen.frameworks.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintUtils {

  private static final Logger logger = LoggerFactory.getLogger (PrintUtils.class);

  /**
   * Join the elements of an array into a string
   * 
   * @param arr
   *          the array to convert
   * @param delim
   *          the delimiter to use while creating the string
   * @return the newly created String, or null if an argument is null
   */
  public static String stringFromArray (byte[] arr, String delim) {
    String ret = null;
    if (arr != null && delim != null) {
      ret = "";
      for (int i = 0; i < arr.length; i++) {
        ret += arr[i];
        // The delimiter goes only between elements, never after the last one; an empty array gives
        // "".
        if (arr.length - i > 1) ret += delim;
      }
    }
    return ret;
  }

  /**
   * int[] variant of stringFromArray
   * 
   * @param arr
   *          the array to convert
   * @param delim
   *          the delimiter to use while creating the string
   * @return the newly created String, or null if an argument is null
   * @see stringFromArray (byte[] arr, String delim)
   */
  public static String stringFromArray (int[] arr, String delim) {
    String ret = null;
    if (arr != null && delim != null) {
      ret = "";
      for (int i = 0; i < arr.length; i++) {
        ret += arr[i];
        if (arr.length - i > 1) ret += delim;
      }
    }
    return ret;
  }

  /**
   * Join the elements of an array into a string
   * 
   * @param arr
   *          the array to convert
   * @param delim
   *          the delimiter to use while creating the string
   * @return the newly created String, or null if an argument is null
   */
  public static String stringFromArray (Object[] arr, String delim) {
    String ret = null;
    if (arr != null && delim != null) {
      ret = "";
      for (int i = 0; i < arr.length; i++) {
        ret += arr[i];
        if (arr.length - i > 1) ret += delim;
      }
    }
    return ret;
  }

  
  public static String stringFromExceptionWithStack (Exception ex) {
    String rc = "Exception: " + ex + "\n";
    StackTraceElement[] st = ex.getStackTrace();
    for (int i = 0; i < st.length; ++i) {
      // Frames are separated by newlines, with none after the last frame.
      rc += st[i].toString() + ((i == st.length - 1) ? "" : "\n");
    }
    return rc;
    
  }

  public static String stringFromHashMap (HashMap<?,?> map) {
    return stringFromHashMap(map, null, null);
  }

  /**
   * Null separators default to "=" and ", ", but the map itself must not be null. Order follows
   * HashMap iteration, e.g. {a=1, b=2} gives "a=1, b=2".
   */
  public static String stringFromHashMap (HashMap<?,?> map, String keyValSeparator, String mapSeparator) {
    String ret = "";
    if (keyValSeparator == null) {
      keyValSeparator = "=";
    }
    if (mapSeparator == null) mapSeparator = ", ";
    for (Object key : map.keySet ()) {
      ret += key.toString ()+keyValSeparator+map.get (key)+mapSeparator;
    }
    if (ret.isEmpty ()) {
      return ret;
    }
    // Strips the separator added after the last entry; an empty map returns "" above.
    return ret.substring (0, ret.length ()-mapSeparator.length ());
  }

  /**
   * Convert a rate in bits per second to a readable string
   * 
   * @param rate
   * @return readable string
   */
  public static String stringFromRate (long rate) {
    char[] units = new char[] {' ','K','M','G','T', 'P'};
    // The unit index starts at 1 ('K') because the result is divided by 1000 once more when
    // printed. Example: 2,500,000 loops once to perSec 2500 and 'M', printed as "2.5 Mbps". Values
    // under 1,000,000 stay in Kbps, e.g. 999,999 gives "999.9 Kbps". Scaling stops at 'P'.
    int i = 1;
    long perSec = rate;
    while (perSec >= 1000*1000 && i < units.length-1 ) {
      ++i;
      perSec /= 1000;
    }

    // Only one decimal digit is printed, and it is truncated, not rounded.
    return "" + perSec / 1000 + "." + perSec % 1000 * 10 / 1000 + " " + units[i]  +"bps";
  }

  /**
   * Convert a size in bytes to a readable string
   * 
   * @param size
   * @return readable string
   */
  public static String stringFromSize (double size) {
    String[] units = new String[] {"B","KB","MB","GB", "TB", "PB"};
    int i = 0;
    // Steps are 1024, e.g. 1536 gives "1.5 KB". NumberFormat uses the default locale for
    // separators.
    while (size >= 1024 && i < units.length-1 ) {
      i++;
      size /= 1024;
    }
    NumberFormat nf = NumberFormat.getNumberInstance ();
    nf.setMaximumFractionDigits (1);
    return  nf.format (size) + " " + units[i];
  }
  
  public static String stringFromSizeFraction (long sent, long total) {
    // Equal values are shown as a single size rather than a fraction.
    if (sent == total) {
      return stringFromSize (sent);
    }
    else {
      String[] units = new String[] {"B","KB","MB","GB", "TB", "PB"};
      int i = 0;
      // Both values are scaled until total has at most four digits, with integer truncation.
      // Example: 5000 of 20000 gives "4 / 19 KB".
      while (total > 9999 && i < units.length-1 ) {
        i++;
        total /= 1024;
        sent /= 1024;
      }
      return  sent + " / " + total + " " + units[i];
    }
  }

  public static String stringFromSizeFraction (String sent, String total) {
    long sentVal = 0L;
    long totalVal = 0L;
    try {
      sentVal = Long.valueOf (sent);
      totalVal = Long.valueOf (total);
    }
    catch (Exception ex) {
      logger.error (ex.getLocalizedMessage (), ex);
    }
    return stringFromSizeFraction (sentVal, totalVal);
  }

  /**
   * Convert a time period in seconds to a readable string
   * 
   * @param seconds
   * @return readable string
   */
  public static String timePeriodStringFromSeconds (long seconds) {
    String ret = null;
    // The smaller unit is rounded and carries into the larger one. Example: 90061 s gives
    // "1d 1h", 172000 s gives "2d 0h". Under a minute, only seconds are shown.
    if ((seconds/86400) > 0) {
      // More than a day
      long hours = Math.round (seconds/3600d);
      ret = hours/24 + "d " + hours%24 + "h";
    }
    else if ((seconds/3600) > 0) {
      // More than an hour
      long minutes = Math.round (seconds/60d);
      ret = minutes/60 + "h " + minutes%60 + "m";
    }
    else if ((seconds/60) > 0) {
      // More than a minute
      ret = seconds/60 + "m ";
      ret += seconds%60 + "s";
    }
    else {
      ret = seconds + "s";
    }
    return ret;
  }

  public static String timeStringFromCalendar (Calendar inputCal) {
    return timeStringFromCalendar (inputCal, null);
  }
  public static String timeStringFromCalendar (Calendar inputCal, String timeFormat) {
    if (timeFormat == null) {
      // Generate format string based on current date.
      Calendar nowCal = new GregorianCalendar ();
      // The relative labels are chosen only from month and day of month; the year is not compared.
      if (nowCal.get (Calendar.MONTH) == inputCal.get (Calendar.MONTH)) {
        if (nowCal.get (Calendar.DATE) == inputCal.get (Calendar.DATE)) {
          timeFormat = "h:mm a";
        }
        else if (nowCal.get (Calendar.DATE) + 1 == inputCal.get (Calendar.DATE)) {
          timeFormat = "'Tomorrow at' h:mm a";
        }
        else if (nowCal.get (Calendar.DATE) -1 == inputCal.get (Calendar.DATE)) {
          timeFormat = "'Yesterday at' h:mm a";
        }
        else {
          timeFormat = "MMMM d 'at' h:mm a";
        }
      }
      else {
        timeFormat = "MMMM d 'at' h:mm a";
      }
    }
    // SimpleDateFormat uses the default locale and time zone.
    return new SimpleDateFormat (timeFormat).format (inputCal.getTime ());
  }

  public static String timeStringFromEpoch (long inputTimeMillis) {
    return timeStringFromEpoch (inputTimeMillis, null);
  }
  public static String timeStringFromEpoch (long inputTimeMillis, String timeFormat) {
    Calendar inputCal = new GregorianCalendar ();
    // The epoch milliseconds are read in the default time zone.
    inputCal.setTimeInMillis (inputTimeMillis);
    return timeStringFromCalendar (inputCal, timeFormat);
  }

}
