// Stand-in for the host platform's marker for code left out of coverage.
package crawler.common.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface CoverageIgnore {
}
