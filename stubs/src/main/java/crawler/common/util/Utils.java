// Stand-in for the host platform's small utilities.
package crawler.common.util;

public class Utils {
  public static final String NEWLINE = System.lineSeparator();

  /** Indents each line of the text by the given number of tabs. */
  public static String tab(String text, int tabs) {
    String indent = "\t".repeat(tabs);
    return indent + String.valueOf(text).replace("\n", "\n" + indent);
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
