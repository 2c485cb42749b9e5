// Stand-in for the host platform's jsoup selector helpers.
package crawler.common.http;

public class JsoupUtil {
  public static String makeTag(String tag) {
    return tag;
  }

  public static String makeIDAttr(String id) {
    return "#" + id;
  }

  public static String makeClassAttr(String className) {
    return "." + className;
  }
}
