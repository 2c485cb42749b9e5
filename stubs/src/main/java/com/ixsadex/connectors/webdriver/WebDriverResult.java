// Stand-in for the host platform's browser worker result: a page after its scripts ran.
package com.ixsadex.connectors.webdriver;

public class WebDriverResult {
    private final String source;
    private final String currentUrl;
    private final String screenshot;

    public WebDriverResult(String source, String currentUrl, String screenshot) {
        this.source = source;
        this.currentUrl = currentUrl;
        this.screenshot = screenshot;
    }

    public String getSource() { return source; }
    public String getCurrentUrl() { return currentUrl; }
    /** Base64 PNG, or null. */
    public String getScreenshot() { return screenshot; }
}
