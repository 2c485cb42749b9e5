// Stand-in for the host platform's browser worker settings.
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The request counter, extraPageLoadDeltaChars, dsId, assetsDirPath and numThreads have no driver
 * option; this stand-in keeps them and does not use them.
 */
public class WebDriverWorkerConfig {
    String dsId;
    String userAgent;
    String proxy;
    String assetsDirPath;
    Integer pageLoadTimeoutMs;
    String chromeExtraCommandLineArgs;
    Integer implicitlyWaitTimeoutMs;
    Integer ajaxTimeoutMs;
    Integer requestCounterMinWaitSecs;
    Integer requestCounterMaxWaitSecs;
    boolean useRequestCounter;
    Integer extraPageLoadTimeMs;
    Integer extraPageLoadDeltaChars;
    Long quitTimeoutMs;
    boolean diagnosticMode;
    List<HttpCredential> credentials;
    BasicCookieStore cookieStore;
    boolean isChrome;
    String customChromeBinary;
    boolean headless;
    boolean takeScreenshot;
    boolean screenshotFullscreen;
    Integer viewportWidth;
    Integer viewportHeight;
    Integer deviceScaleFactor;
    boolean simulateMobile;
    Integer mobileWidth;
    Integer mobileHeight;
    Integer numThreads;
    boolean jsEnabledAuth;

    public static WebDriverWorkerConfig create() {
        return new WebDriverWorkerConfig();
    }

    public WebDriverWorkerConfig setDsId(String v) { dsId = v; return this; }
    public WebDriverWorkerConfig setUserAgent(String v) { userAgent = v; return this; }
    public WebDriverWorkerConfig setProxy(String v) { proxy = v; return this; }
    public WebDriverWorkerConfig setAssetsDirPath(String v) { assetsDirPath = v; return this; }
    public WebDriverWorkerConfig setPageLoadTimeoutMs(Integer v) { pageLoadTimeoutMs = v; return this; }
    public WebDriverWorkerConfig setChromeExtraCommandLineArgs(String v) { chromeExtraCommandLineArgs = v; return this; }
    public WebDriverWorkerConfig setImplicitlyWaitTimeoutMs(Integer v) { implicitlyWaitTimeoutMs = v; return this; }
    public WebDriverWorkerConfig setAjaxTimeoutMs(Integer v) { ajaxTimeoutMs = v; return this; }
    public WebDriverWorkerConfig setRequestCounterMinWaitSecs(Integer v) { requestCounterMinWaitSecs = v; return this; }
    public WebDriverWorkerConfig setRequestCounterMaxWaitSecs(Integer v) { requestCounterMaxWaitSecs = v; return this; }
    public WebDriverWorkerConfig setUseRequestCounter(boolean v) { useRequestCounter = v; return this; }
    public WebDriverWorkerConfig setExtraPageLoadTimeMs(Integer v) { extraPageLoadTimeMs = v; return this; }
    public WebDriverWorkerConfig setExtraPageLoadDeltaChars(Integer v) { extraPageLoadDeltaChars = v; return this; }
    public WebDriverWorkerConfig setQuitTimeoutMs(Long v) { quitTimeoutMs = v; return this; }
    public WebDriverWorkerConfig setDiagnosticMode(boolean v) { diagnosticMode = v; return this; }
    public WebDriverWorkerConfig setCredentials(List<HttpCredential> v) { credentials = v; return this; }
    public WebDriverWorkerConfig setBasicCookieStore(BasicCookieStore v) { cookieStore = v; return this; }
    public WebDriverWorkerConfig setIsChrome(boolean v) { isChrome = v; return this; }
    public WebDriverWorkerConfig setCustomChromeBinary(String v) { customChromeBinary = v; return this; }
    public WebDriverWorkerConfig setHeadless(boolean v) { headless = v; return this; }
    public WebDriverWorkerConfig setTakeScreenshot(boolean v) { takeScreenshot = v; return this; }
    public WebDriverWorkerConfig setScreenshotFullscreen(boolean v) { screenshotFullscreen = v; return this; }
    public WebDriverWorkerConfig setViewportWidth(Integer v) { viewportWidth = v; return this; }
    public WebDriverWorkerConfig setViewportHeight(Integer v) { viewportHeight = v; return this; }
    public WebDriverWorkerConfig setDeviceScaleFactor(Integer v) { deviceScaleFactor = v; return this; }
    public WebDriverWorkerConfig setSimulateMobile(boolean v) { simulateMobile = v; return this; }
    public WebDriverWorkerConfig setMobileWidth(Integer v) { mobileWidth = v; return this; }
    public WebDriverWorkerConfig setMobileHeight(Integer v) { mobileHeight = v; return this; }
    public WebDriverWorkerConfig setNumThreads(Integer v) { numThreads = v; return this; }
    public WebDriverWorkerConfig setJsEnabledAuth(boolean v) { jsEnabledAuth = v; return this; }
}
