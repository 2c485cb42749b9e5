// Stand-in for the host platform's date helpers.
package crawler.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
  /** The HTTP date format, e.g. "Tue, 15 Nov 1994 08:12:31 GMT". */
  public static SimpleDateFormat getRFC2822DateFormatter() {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }
}
