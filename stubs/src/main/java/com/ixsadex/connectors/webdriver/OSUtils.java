// Stand-in for the host platform's operating system check.
package com.ixsadex.connectors.webdriver;

public class OSUtils {
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
