// Stand-in for the host platform's browser worker, on Selenium: HtmlUnit by default, Chrome when asked.
package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.htmlunit.BrowserVersion;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDriverEngine {
    private static final Logger LOG = LoggerFactory.getLogger(WebDriverEngine.class);

    private final WebDriverWorkerConfig config;
    private WebDriver driver;
    private boolean authenticated;

    public WebDriverEngine(WebDriverWorkerConfig config) {
        this.config = config;
    }

    /** The page after its scripts ran, or null when the browser failed. */
    public synchronized WebDriverResult getEvaluatedJS(String url) {
        try {
            WebDriver d = driver();
            for (Cookie cookie : config.cookieStore.getCookies()) {
                String path = null == cookie.getPath() ? "/" : cookie.getPath();
                if (d instanceof HtmlUnitDriver)
                    ((HtmlUnitDriver) d).getWebClient().getCookieManager().addCookie(new org.htmlunit.http.Cookie(
                            cookie.getDomain(), cookie.getName(), cookie.getValue(), path, cookie.getExpiryDate(), cookie.isSecure()));
                else
                    ((ChromeDriver) d).executeCdpCommand("Network.setCookie", Map.of("name", cookie.getName(),
                            "value", cookie.getValue(), "domain", cookie.getDomain(), "path", path));
            }
            d.get(url);
            if (null != config.extraPageLoadTimeMs && config.extraPageLoadTimeMs > 0)
                Thread.sleep(config.extraPageLoadTimeMs);
            String screenshot = null;
            if (config.takeScreenshot && d instanceof TakesScreenshot) {
                if (config.screenshotFullscreen) {
                    Number height = (Number) ((JavascriptExecutor) d).executeScript("return document.body.scrollHeight");
                    d.manage().window().setSize(new Dimension(d.manage().window().getSize().getWidth(), height.intValue()));
                }
                screenshot = ((TakesScreenshot) d).getScreenshotAs(OutputType.BASE64);
            }
            return new WebDriverResult(d.getPageSource(), d.getCurrentUrl(), screenshot);
        } catch (WebDriverException | InterruptedException e) {
            LOG.warn("Browser failed on {}", url, e);
            return null;
        }
    }

    /**
     * With jsEnabledAuth, logs in once through the browser with each smartForm credential, then
     * copies the browser's cookies into the cookie store.
     */
    public synchronized void authenticate() {
        if (authenticated || !config.jsEnabledAuth)
            return;
        authenticated = true;
        WebDriver d = driver();
        for (HttpCredential credential : config.credentials) {
            if (!"smartForm".equalsIgnoreCase(credential.getType()))
                continue;
            d.get(credential.getLoginLink());
            WebElement form = d.findElement(By.cssSelector("form input[type=password]")).findElement(By.xpath("./ancestor::form"));
            for (Map.Entry<String, String> param : credential.getFormParams().entrySet()) {
                WebElement input = form.findElement(By.name(param.getKey()));
                input.clear();
                input.sendKeys(param.getValue());
            }
            form.submit();
        }
        for (org.openqa.selenium.Cookie cookie : d.manage().getCookies()) {
            BasicClientCookie copy = new BasicClientCookie(cookie.getName(), cookie.getValue());
            copy.setDomain(cookie.getDomain());
            copy.setPath(cookie.getPath());
            config.cookieStore.addCookie(copy);
        }
    }

    public synchronized void quit() {
        if (null == driver)
            return;
        try {
            CompletableFuture.runAsync(driver::quit).get(null == config.quitTimeoutMs ? 5000 : config.quitTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LOG.warn("Browser did not quit in time", e);
        }
        driver = null;
    }

    private WebDriver driver() {
        if (null != driver)
            return driver;
        driver = config.isChrome ? chrome() : htmlUnit();
        WebDriver.Timeouts timeouts = driver.manage().timeouts();
        if (null != config.pageLoadTimeoutMs) timeouts.pageLoadTimeout(Duration.ofMillis(config.pageLoadTimeoutMs));
        if (null != config.implicitlyWaitTimeoutMs) timeouts.implicitlyWait(Duration.ofMillis(config.implicitlyWaitTimeoutMs));
        if (null != config.ajaxTimeoutMs) timeouts.scriptTimeout(Duration.ofMillis(config.ajaxTimeoutMs));
        if (null != config.viewportWidth && null != config.viewportHeight)
            driver.manage().window().setSize(new Dimension(config.viewportWidth, config.viewportHeight));
        return driver;
    }

    private WebDriver htmlUnit() {
        BrowserVersion.BrowserVersionBuilder browser = new BrowserVersion.BrowserVersionBuilder(BrowserVersion.BEST_SUPPORTED);
        if (null != config.userAgent)
            browser.setUserAgent(config.userAgent);
        HtmlUnitDriver htmlUnit = new HtmlUnitDriver(browser.build(), true);
        if (null != config.proxy) {
            URI proxy = URI.create(config.proxy);
            htmlUnit.setProxy(proxy.getHost(), proxy.getPort());
        }
        return htmlUnit;
    }

    /** Debian's chromium, driven by the chromedriver in the var.dir folder. */
    private WebDriver chrome() {
        ChromeOptions options = new ChromeOptions();
        String binary = null != config.customChromeBinary ? config.customChromeBinary : "/usr/bin/chromium";
        if (new File(binary).exists())
            options.setBinary(binary);
        if (config.headless)
            options.addArguments("--headless=new");
        options.addArguments("--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync");
        if (null != config.userAgent)
            options.addArguments("--user-agent=" + config.userAgent);
        if (null != config.proxy)
            options.addArguments("--proxy-server=" + config.proxy);
        if (null != config.chromeExtraCommandLineArgs && !config.chromeExtraCommandLineArgs.isBlank())
            options.addArguments(config.chromeExtraCommandLineArgs.trim().split("\\s+"));
        if (config.simulateMobile) {
            Map<String, Object> metrics = new HashMap<>();
            metrics.put("width", null == config.mobileWidth ? 360 : config.mobileWidth);
            metrics.put("height", null == config.mobileHeight ? 640 : config.mobileHeight);
            metrics.put("pixelRatio", null == config.deviceScaleFactor ? 1 : config.deviceScaleFactor);
            options.setExperimentalOption("mobileEmulation", Map.of("deviceMetrics", metrics));
        }
        File chromedriver = new File(System.getProperty("var.dir"), OSUtils.isWindows() ? "chromedriver.exe" : "chromedriver");
        return new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(chromedriver).build(), options);
    }
}
