// Stand-in for the host platform's component start-up error.
package crawler.common;

public class ComponentInitException extends Exception {
  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
