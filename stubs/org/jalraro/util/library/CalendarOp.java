// Stand-in for the maker's calendar helpers, which are not to be fetched: the timestamp text of DDP
// messages.
package org.jalraro.util.library;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Calendar operations. **/
public class CalendarOp
{
    /** Timestamp pattern, in the JVM's default time zone; DdpString.getDateTime reads it. **/
    public static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss.SSS";



    /**
     * Formats a date as a timestamp.
     * 
     * @param date Date.
     * @return Timestamp text.
     */
    public static String toTimestamp(Date date)
    {
        return new SimpleDateFormat(TIMESTAMP).format(date);
    }


    /**
     * Formats milliseconds since the epoch as a timestamp.
     * 
     * @param milliseconds Milliseconds since the epoch.
     * @return Timestamp text.
     */
    public static String toTimestamp(long milliseconds)
    {
        return toTimestamp(new Date(milliseconds));
    }
}
