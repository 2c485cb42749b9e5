// Stand-in for the host platform's error for a property of the wrong type.
package crawler.common.config;

public class PropertyException extends RuntimeException {
  public PropertyException(String message) {
    super(message);
  }
}
