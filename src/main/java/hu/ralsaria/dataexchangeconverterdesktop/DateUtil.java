/*
 * Formats the current moment as yyyyMMdd as seen in the CET time zone, through one formatter
 * shared by all callers whose zone is set at class load.
 */
package hu.ralsaria.dataexchangeconverterdesktop;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateUtil {

    private static final TimeZone timeZone = TimeZone.getTimeZone("CET");
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    static {
        sdf.setTimeZone(timeZone);
    }

    public static String getDateYYYYMMDD(){
        return sdf.format(Calendar.getInstance(timeZone).getTime());
    }
}
