// Stand-in for the host platform's configuration error.
package crawler.common.config;

import java.util.Collections;
import java.util.Map;

public class CrawlConfigException extends Exception {
  private final Map<String, String> errors;

  public CrawlConfigException(String key, String message) {
    this(Collections.singletonMap(key, message));
  }

  public CrawlConfigException(Map<String, String> errors) {
    super(errors.toString());
    this.errors = errors;
  }

  public Map<String, String> getErrors() {
    return errors;
  }
}
