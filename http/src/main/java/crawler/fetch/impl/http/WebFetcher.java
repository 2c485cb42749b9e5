/*
 * Fetches web pages for a crawler over Apache HttpClient and turns each response into a Content
 * record with links, metadata and optional parsed fields. init reads the config view once and must
 * run before any fetch: it builds the connection manager, the client with its credentials and
 * cookie store, the link normalizer, robots.txt and sitemap state, the content filter and field
 * selectors, and it rewrites the global startLinks list. fetch hands off to fetchWithRedirects,
 * which sends a conditional GET and sorts the response into deleted, failed, sitemap, unmodified,
 * too large, split or normal cases. HTML and XML bodies go through handleFetchEntity and
 * parseContent, which can recurse into new fetches for canonical tags and meta refresh redirects.
 * The client, cookie store and credential flags are shared by all calling threads and are rebuilt
 * under the instance lock, while each calling thread gets its own single-thread helper executor,
 * tracked so shutdown can stop every one.
 */
package crawler.fetch.impl.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.connectors.anda.AndaParsingHelper;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.http.HttpCredential;
import com.ixsadex.connectors.manager.ConnectorManager;
import com.ixsadex.connectors.spnego.SpnegoAuth;
import com.ixsadex.connectors.spnego.SpnegoAuthImpl;
import com.ixsadex.connectors.spnego.http.SpnegoHttpClientUtil;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.connectors.utils.ParsingHelper;
import com.ixsadex.connectors.webdriver.OSUtils;
import com.ixsadex.connectors.webdriver.WebDriverEngine;
import com.ixsadex.connectors.webdriver.WebDriverResult;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.http.FormLogins;
import crawler.common.http.HttpClientUtil;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;
import crawler.common.http.JsoupUtil;
import crawler.common.http.RobotsTxt;
import crawler.common.http.Sitemaps;
import crawler.common.http.SmartFormLogins;
import crawler.common.http.UserAgent;
import crawler.common.splitter.Splitter;
import crawler.common.stream.InputStreamWrapper;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.ietf.jgss.GSSName;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves several fetch threads: the connection pool is sized from
 * config.getThreadCount(), helper executors are per thread, and client rebuilds, request setup
 * with form logins and connection sweeps all take the instance lock.
 */
public class WebFetcher implements Fetcher
{
  private static final Logger   LOG          = LoggerFactory.getLogger(WebFetcher.class);

  /**
   * Maps the cookieSpec config value to an HttpClient cookie policy; getHttpClientBuilder defaults
   * to browser-compatibility, and a name not listed here yields null, which is passed to
   * makeClientBuilder unchanged. The wrapper makes the map read-only once the initializer block
   * has filled it.
   */
  private static final Map<String,String> COOKIE_SPECS = Collections.unmodifiableMap(new ConcurrentHashMap<String,String>()
  {{
    put("browser-compatibility", CookieSpecs.BROWSER_COMPATIBILITY);
    put("rfc-2965",              CookieSpecs.STANDARD);
    put("best-match",            CookieSpecs.BEST_MATCH);
    put("ignore-all",            CookieSpecs.IGNORE_COOKIES);
  }});

  /**
   * XML types switch parseContent to Jsoup's XML parser and make getRawLinks also read link
   * elements, as found in RSS and Atom feeds.
   */
  private static final Set<String>      XML_MIMETYPES           = new HashSet<String>() {{
    add("text/xml");
    add("application/xml");
    add("application/xhtml+xml");
    add("application/atom+xml");
    add("application/rss+xml");
    add("application/rdf+xml");
  }};
  /**
   * Types parsed with Jsoup in handleFetchEntity; any other type keeps its raw bytes, and when the
   * splitter accepts a type outside this set the page is only split.
   */
  private static final Set<String>      PARSEABLE_MIME_TYPES    = new HashSet<String>() {{
    add("text/html");
    addAll(XML_MIMETYPES);
  }};

  /**
   * SimpleDateFormat keeps mutable state and isn't thread-safe, so each thread gets its own RFC
   * 2822 formatter for If-Modified-Since headers.
   */
  private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>()
  {
    @Override
    protected SimpleDateFormat initialValue() {
      return DateUtil.getRFC2822DateFormatter();
    }
  };

  /**
   * Only the first refresh meta tag inside head is considered.
   */
  private static final String           META_EQUIV_REFRESH_SELECTOR     = "head meta[http-equiv=refresh]";
  /**
   * A Matcher is stateful too, so one per thread is kept and reset on each use. Group 1 captures
   * what follows "N;url=": for "5; URL=next.html" it is "next.html", while a bare "5" matches the
   * second alternative and leaves group 1 null.
   */
  private static final ThreadLocal<Matcher> META_EQUIV_REFRESH_REGEX    = new ThreadLocal<Matcher>()
  {
    @Override
    protected Matcher initialValue() {
      // e.g. "0;url=http://www.flickr.com/photos/asset/"
      return Pattern.compile("(?si)\\d+;\\s*url=(.+)|\\d+", Pattern.CASE_INSENSITIVE).matcher("");
    }
  };


  /**
   * Field names set on Content: the response headers as strings, and the browser screenshot when
   * one was taken.
   */
  public static final String RESP_HEADERS_FIELD = "responseHeaders_ss";
  public static final String SCREENSHOT_FIELD = "screenshot_bin";

  private CrawlConfig.View          config;
  private SpnegoAuth                spnegoAuth;
  /**
   * Bounds each request and each entity read, and is also handed to the robots.txt and sitemap
   * helpers.
   */
  private int                       timeoutMS;
  private int                       requestRetryCount;
  /**
   * Compared against the response Content-Length only; a value of zero or less turns the check
   * off, and validateConfig accepts -1 or a positive value.
   */
  private int                       maxSizeBytes;
  private String                    defaultCharSet;
  private boolean                   obeyCharSet;
  private String                    defaultMimeType;
  private UserAgent                 userAgent;
  /**
   * When set, a refresh meta tag carrying a url makes parseContent fetch that target in place of
   * the page.
   */
  private boolean                   respectMetaEquivRedirects;
  private Set<String>               sitemapURLs;
  private boolean                   crawlJS;
  private boolean                   jsEnabledAuth;
  private boolean                   obeyRobots;
  private boolean                   obeyRobotsDelay;
  private RobotsTxt                 robotsTXT;
  private HttpClientConnectionManager manager;
  /**
   * Time of the last sweep of expired pooled connections, read and reset by
   * checkExpiredConnections.
   */
  private AtomicLong                connExpirationTimer;
  /**
   * Set by setupLinkNormalization during init; start links, outgoing links, sitemap entries and
   * redirect targets all pass through it.
   */
  HttpLinkNormalizer                linkNormalizer;
  private boolean                   doContentFiltering;
  private boolean                   scrapeLinksBeforeFiltering;
  private JsoupFilter               filter;
  private boolean                   doContentSelection;
  private List<String>              fieldSelectors;
  private Splitter                  splitter;
  /**
   * When set, a 404 returns Content.DELETED instead of failing the fetch.
   */
  private boolean                   delete404;
  /**
   * Turns on info logging of rejected links, JS results and refresh redirects, and is passed to
   * the login, Kerberos and browser helpers.
   */
  private boolean                   diagnosticMode;
  private String                    proxyUrl;
  private boolean                   followCanonicalTags;
  private int                       canonicalTagsRedirectLimit;
  private WebDriverEngine           webDriverEngine;

  /**
   * Every helper executor, keyed by the id of the thread that created it, so shutdown can stop
   * executors sitting in other threads' ThreadLocal slots.
   */
  private final Map<Long, ExecutorService> requestExecutors = new ConcurrentHashMap<>();
  /**
   * Lazily gives each calling thread its own single-thread executor; HttpClientUtil, RobotsTxt and
   * Sitemaps receive it together with timeoutMS.
   */
  private final ThreadLocal<ExecutorService> exec = new ThreadLocal<ExecutorService>() {
    @Override
    protected ExecutorService initialValue() {
      ExecutorService e = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "webfetcher-helper-" + Thread.currentThread().getId());
        }
      });
      requestExecutors.put(Thread.currentThread().getId(), e);
      return e;
    }
  };
  /**
   * Replaced, along with the cookie store, credential flags and client, on every initializeClient
   * run.
   */
  private HttpCredential[] credentials;
  /**
   * The same store is handed to the client builder, to smart form logins in setupRequest and to
   * the web driver config; setupRequest clears it when no logins are configured.
   */
  private BasicCookieStore cookieStore;
  private CloseableHttpClient httpClient;
  /**
   * Flags for which kinds of login are configured; they decide the logins in setupRequest, the
   * client's credentials provider and the 302 rebuild.
   */
  private CredentialsWrapper credentialWrapper;

  /**
   * Needs manager, userAgent, proxyUrl and cookieStore set beforehand, which is why init builds
   * the manager before initializeClient and initializeClient makes a new cookie store before
   * calling this.
   */
  private HttpClientBuilder getHttpClientBuilder() throws ComponentInitException{
    return HttpClientUtil.makeClientBuilder(
        manager,
        timeoutMS,
        requestRetryCount,
        proxyUrl,
        userAgent.getUserAgentString(),
        COOKIE_SPECS.get(
            config.getString("cookieSpec", "browser-compatibility")
        ), cookieStore);
  }

  /**
   * Steps run in dependency order: the user agent and connection manager feed the client build,
   * the normalizer must exist before start links are normalized, and start links are normalized
   * before sitemap URLs are appended to them. Kerberos is set up first because initializeClient
   * configures it only when spnegoAuth is non-null.
   */
  public void init (CrawlConfig.View viewConfig) throws ComponentInitException
  {
    config = viewConfig;
    timeoutMS = config.getInteger("timeoutMS", 10000);
    requestRetryCount = config.getInteger("requestRetryCount", 0);
    // The default limit is 4194304 bytes, which is 4 × 1024 × 1024.
    maxSizeBytes = config.getInteger("maxSizeBytes", 4194304);
    defaultCharSet = config.getString("defaultCharSet", "UTF-8");
    obeyCharSet = config.getBoolean("obeyCharSet", true);
    defaultMimeType = config.getString("defaultMIMEType", "application/octet-stream");
    respectMetaEquivRedirects = config.getBoolean("respectMetaEquivRedirects", false);
    //TODO: Do we even have this global config?
    delete404 = config.getGlobalBoolean("delete404", true);
    diagnosticMode = config.getGlobalBoolean("diagnosticMode", false);

    // A Kerberos login failure surfaces as a RuntimeException rather than a
    // ComponentInitException.
    if (config.getBoolean("kerberosEnabled", false)) {
      try{
        spnegoAuth = new SpnegoAuthImpl(config.getString("kerberosLoginContextName"), config.getString("kerberosSpn"), GSSName.NT_HOSTBASED_SERVICE, config.getString("kerberosPrincipal"), config.getString("kerberosKeytabFile"), config.getString("kerberosKeytabBase64"), config.getString("kerberosPassword"), diagnosticMode);
        spnegoAuth.initLoginContext();
      } catch (Exception e) {
        throw new RuntimeException("Could not create spnego authentication", e);
      }
    }

    // Needed by the client builder and by RobotsTxt, both built further down.
    userAgent = new UserAgent(
        config.getString("userAgentName", "Ixsadex-Anda/2.0"),
        config.getString("userAgentEmail", ""),
        config.getString("userAgentWebAddr", "")
    );
    // Pool sized from the configured thread count; the two flags govern how SSL connections are
    // made.
    manager = HttpClientUtil.makeConnectionManager(
        config.getThreadCount(),
        config.getBoolean("allowAllCertificates", false),
        config.getBoolean("useIpAddressForSslConnections", false)
    );
    // Canonical hops are followed while the hop counter is at most this limit, so the default 4
    // allows counters 0 through 4, five hops in one chain.
    followCanonicalTags = config.getBoolean("followCanonicalTags", false);
    canonicalTagsRedirectLimit = config.getInteger("canonicalTagsRedirectLimit", 4);

    // Starts the sweep clock now, so the first expired-connection sweep happens more than 10
    // seconds into fetching.
    connExpirationTimer = new AtomicLong(System.currentTimeMillis());
    proxyUrl = config.getString("proxy");
    initializeClient();
    //
    // Attach link normalizer
    //
    setupLinkNormalization();
    //
    // Setup robots.txt and sitemaps
    //
    setupRobots();
    // Runs after the normalizer exists and before setupSitemaps appends the raw sitemap URLs.
    normalizeStartLinks();
    setupSitemaps();
    //
    // Setup content filtering
    //
    setupContentFiltering();
    setupContentSelection();
    // Null when no splitter is configured, which leaves isParseable false for every page.
    splitter = config.getSplitter();
  }

  /**
   * Also runs again from fetchWithRedirects, under this fetcher's lock, to rebuild the client. HTTP
   * logins take precedence over Kerberos; only one of the two is configured on the builder.
   */
  private void initializeClient() throws ComponentInitException {
    // Re-read from the same config view on every rebuild.
    crawlJS = config.getBoolean("crawlJS", false);
    jsEnabledAuth = config.getBoolean("jsEnabledAuth", false);
    try {
      // Any failure reading credentials becomes a ComponentInitException, which can also come out
      // of fetch when a 302 triggers a rebuild.
      credentials = HttpCredentialsHelper.getCredentials(config);
    } catch (Exception e) {
      throw new ComponentInitException("Problem getting credentials", e);
    }
    // A fresh store on each build, so a rebuild drops every session cookie held by the old one.
    cookieStore = new BasicCookieStore();
    // Must follow the credentials assignment, since it loops over that array.
    credentialWrapper = setupCredentials();
    HttpClientBuilder builder = getHttpClientBuilder();
    // Any credential that isn't form or smartForm counts as an HTTP login and gets a credentials
    // provider; Kerberos is configured only when there are none.
    if(credentialWrapper.hasHttpLogins()) {
      builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
    } else  if(spnegoAuth != null){
      SpnegoHttpClientUtil.configureHttpClientBuilder(builder, spnegoAuth);
    }

    httpClient = builder.build();

    if(crawlJS || jsEnabledAuth) {
      ConnectorManager connectorManager = Defaults.injector.getInstance(ConnectorManager.class);
      // Assets sit under the plugins directory in lucid.web/assets, with a trailing separator.
      String assetsDirPath = connectorManager.getPluginsDir()+ File.separator+"lucid.web"+File.separator+"assets"+File.separator;

      // The browser gets a custom user agent only when the configured agent name differs from the
      // default, compared ignoring case; with the default it is given null. Optional viewport,
      // scale factor and mobile sizes stay null when their properties are absent.
      WebDriverWorkerConfig webDriverWorkerConfig = WebDriverWorkerConfig.create()
          .setDsId(config.getID())
          .setUserAgent(userAgent.getAgentName().equalsIgnoreCase("Ixsadex-Anda/2.0") ? null : userAgent.getUserAgentString())
          .setProxy(proxyUrl)
          .setAssetsDirPath(assetsDirPath)
          .setPageLoadTimeoutMs(config.getInteger("jsPageLoadTimeout"))
          .setChromeExtraCommandLineArgs(config.getString("chromeExtraCommandLineArgs"))
          .setImplicitlyWaitTimeoutMs(config.getInteger("jsScriptTimeout"))
          .setAjaxTimeoutMs(config.getInteger("jsAjaxTimeout"))
          .setRequestCounterMinWaitSecs(config.getInteger("requestCounterMinWaitMs", 5000))
          .setRequestCounterMaxWaitSecs(config.getInteger("requestCounterMaxWaitMs", 20000))
          .setUseRequestCounter(config.getBoolean("useRequestCounter"))
          .setExtraPageLoadTimeMs(config.getInteger("extraLoadTimeMs", 250))
          .setExtraPageLoadDeltaChars(config.getInteger("extraPageLoadDeltaChars", 0))
          .setQuitTimeoutMs(config.getLong("quitTimeoutMs", 5000L))
          .setDiagnosticMode(diagnosticMode)
          .setCredentials(Arrays.asList(credentials))
          .setBasicCookieStore(cookieStore)

          .setIsChrome(config.getBoolean("useHighPerfJsEval", false))
          .setCustomChromeBinary(config.getString("chromeBinaryPath"))
          .setHeadless(config.getBoolean("headlessBrowser", true))
          .setTakeScreenshot(config.getBoolean("takeScreenshot"))
          .setScreenshotFullscreen(config.getBoolean("screenshotFullscreen"))
          .setViewportWidth(config.hasProperty("viewportWidth") ? Integer.valueOf(config.getInteger("viewportWidth")) : null)
          .setViewportHeight(config.hasProperty("viewportHeight") ? Integer.valueOf(config.getInteger("viewportHeight")) : null)
          .setDeviceScaleFactor(config.hasProperty("deviceScreenFactor") ? Integer.valueOf(config.getInteger("deviceScreenFactor")) : null)
          .setSimulateMobile(config.getBoolean("simulateMobile"))
          .setMobileWidth(config.hasProperty("mobileScreenWidth") ? Integer.valueOf(config.getInteger("mobileScreenWidth")) : null)
          .setMobileHeight(config.hasProperty("mobileScreenHeight") ? Integer.valueOf(config.getInteger("mobileScreenHeight")) : null)

          .setDiagnosticMode(diagnosticMode)
          .setCredentials(Arrays.asList(credentials))
          .setBasicCookieStore(cookieStore)
          .setNumThreads(config.getGlobalInteger("fetchThreads"))
          .setJsEnabledAuth(jsEnabledAuth);

      // The engine exists only when crawlJS or jsEnabledAuth is set, and every use of it is
      // guarded by those flags. A rebuild quits the previous engine's browser.
      if (webDriverEngine != null)
        webDriverEngine.quit();
      webDriverEngine = new WebDriverEngine(webDriverWorkerConfig);
    }
  }

  @Override
  public Content fetch (String origID, long lastModified, String signature) throws Exception {
    // Starts with a canonical hop count of zero; the signature is a JSON object string holding
    // etag and possibly canonical_tag.
    return fetchWithRedirects(origID, lastModified, signature, 0);
  }

  /**
   * Returns Content.DELETED, a discard record or a WebContent; throws IOException for statuses
   * outside 200 to 300 other than 304, and for a 302 that triggers a session rebuild.
   * redirectCounter counts the canonical hops already followed.
   */
  private Content fetchWithRedirects(String origID, long lastModified, String signature, int redirectCounter) throws Exception {
    // Kept in a local so the rebuild check below can tell whether another thread has already
    // replaced the shared client.
    CloseableHttpClient httpClient = getHttpClient();
    Content content = null;
    String screenshot = null;
    HttpGet req = new HttpGet();
    try {
      // setupRequest takes only the bare ETag, pulled out of the JSON signature; a null or
      // unreadable signature sends no If-None-Match.
      HttpContext context = setupRequest(origID, lastModified, getValueFromSignature(signature, "etag"), req);

      // Waits out the robots.txt crawl delay before sending.
      if (obeyRobotsDelay)
        robotsDelay(origID);

      // The request runs on this thread's helper executor, bounded by timeoutMS.
      HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);
      int status = resp.getStatusLine().getStatusCode();
      // With JS crawling and form logins, a 302 is taken to mean the login session is gone. The
      // client and cookie store are rebuilt, once by the first thread whose client is still the
      // current one, and the fetch fails with an IOException so the caller can retry with the
      // fresh session.
      if(crawlJS && credentialWrapper.hasFormLogins() && status ==  HttpStatus.SC_MOVED_TEMPORARILY){
        synchronized (this) {
          // A thread whose fetch started on an older client skips the rebuild, so a burst of 302s
          // from several threads rebuilds only once.
          if (httpClient == this.httpClient) {
            if(null != httpClient) try { httpClient.close(); } catch (IOException e) { LOG.warn("Failed to close the http client", e); }
            initializeClient();
          }
        }
        throw new IOException("Non-OK HTTP status: " + status + " trying to reconnect");
      }
      // Accepted statuses run from 200 to 300 inclusive plus 304: a 404 with delete404 off, a 301
      // or a 500 all throw, while a 304 continues into the unmodified branch below.
      if (delete404 && status == HttpStatus.SC_NOT_FOUND) {
        return Content.DELETED;
      } else if (null == content && (status < HttpStatus.SC_OK || status > HttpStatus.SC_MULTIPLE_CHOICES) && status != HttpStatus.SC_NOT_MODIFIED)
        throw new IOException("Non-OK HTTP status: " + status);

      // Supplies the final URL after client-side redirects as fetchedID, along with the mimeType,
      // charSet, lastModified, etag, contentLength and headers entries read below when present.
      Map<String,Object> respMetadata = HttpClientUtil.parseResponseMetadata(req, resp, context);

      String fetchedID       = (String)respMetadata.get("fetchedID");
      String mimeType        = respMetadata.containsKey("mimeType")
                               ? (String)respMetadata.get("mimeType")
                               : defaultMimeType;
      String charSet          = (String)respMetadata.get("charSet");
      // The declared charset if the JVM supports it, else defaultCharSet.
      String parseCharSet     = getParseCharSet(charSet);
      Long   newLastModified  = respMetadata.containsKey("lastModified")
                               ? (Long)respMetadata.get("lastModified")
                               : Long.valueOf(0L);
      // Becomes the new signature JSON; parseContent may add canonical_tag to it.
      Map<String, String> signatureMap = new HashMap<>();
      String         newSignature = (String)respMetadata.get("etag");
      signatureMap.put("etag",newSignature);
      // A missing Content-Length counts as 0, so such a response never hits the size limit.
      Long           contentLength= respMetadata.containsKey("contentLength")
                                    ? (Long)respMetadata.get("contentLength")
                                    : Long.valueOf(0L);

      List<Header> responseHeaders = (List<Header>) respMetadata.get("headers");
      //
      // Validate redirect
      //
      if (!fetchedID.equals(origID)) {
        String nFetchedID = validateLink(fetchedID, parseCharSet);
        if (null == nFetchedID)
          throw new IllegalArgumentException("Redirect to invalid URL: " + fetchedID);

        fetchedID = nFetchedID;
      }

      // isParseable means the splitter wants this URL and type; splitOnly holds when it does and
      // the type is neither HTML nor XML, so the body goes only to the splitter.
      boolean isParseable   = null != splitter && splitter.shouldSplit(fetchedID, mimeType);
      boolean splitOnly =  isParseable && !PARSEABLE_MIME_TYPES.contains(mimeType);

      //
      // Returned a sitemap?
      //
      if (sitemapURLs.contains(fetchedID)) {
        content = new WebContent(fetchedID, newLastModified, new ObjectMapper().writeValueAsString(signatureMap), "Sitemap");
        content.setLinks(getSitemapLinks(fetchedID, getStartJobDate()));

        //
        // Probably an unmodified page
        //
      } else if ((fetchedID.equals(origID) &&
           (status == HttpStatus.SC_NOT_MODIFIED ||
            (0 != newLastModified && newLastModified == lastModified))) ||
           (null != newSignature && null != getValueFromSignature(signature, "etag") && newSignature.equals(getValueFromSignature(signature, "etag")))){
            // Reached when the URL is unchanged and the server sent 304 or the same nonzero
            // Last-Modified as before, or when the new ETag equals the stored one whatever the
            // URL. A stored lastModified of 1000 and a response of 1000 counts as unmodified,
            // while a response without Last-Modified gives 0, which never matches. The body isn't
            // read, but a canonical URL kept in the old signature can still be followed.
            String canonicalUrl = getValueFromSignature(signature, "canonical_tag");
            // Followed only when it differs from fetchedID ignoring case and the hop count is
            // within canonicalTagsRedirectLimit; the hop is fetched unconditionally, with
            // lastModified 0 and no signature.
            if(followCanonicalTags && StringUtils.isNotEmpty(canonicalUrl) && !StringUtils.equalsIgnoreCase(fetchedID,canonicalUrl)
                && canonicalTagsRedirectLimit >= redirectCounter){
              try {
                String nRedirect = validateLink(canonicalUrl, parseCharSet);
                if (StringUtils.isNotEmpty(nRedirect)) {
                  redirectCounter++;
                  return fetchWithRedirects(nRedirect, 0L, null, redirectCounter);
                }
              } catch (Exception ex){
                // Any failure in the hop falls back to the unmodified record for this URL.
                LOG.warn("Invalid canonical link or problem fetching the page. Using current page with url {}", fetchedID);
              }
           }
          // skip redirect if follow canonical tags is false or there is no canonical of the page.
          return new WebContent(fetchedID, newLastModified, new ObjectMapper().writeValueAsString(signatureMap), "Unmodified");
        //
        // Too large page?
        //
      } else if (maxSizeBytes > 0 && contentLength > maxSizeBytes) {
        // Records the declared length in the metadata before the record is discarded.
        respMetadata.put("length_l", contentLength);
        return Content.createDiscardContent(fetchedID, 0L, null, "Too large", respMetadata);
        //
        // Should we split?
        //
      } else if (splitOnly) {
        // The splitter is given a callable that opens its own GET rather than reading this
        // response; the container record holds the embedded pieces it returns.
        content = new WebContent(fetchedID, newLastModified, new ObjectMapper().writeValueAsString(signatureMap), "Container");
        content.setEmbeddedContent(splitter.split(fetchedID, mimeType, getSplitterInputStreamCallable(fetchedID), config.getFullConfig()));
        return content;
        //
        // Normal fetch
        //
      } else {
          // Bundles everything handleFetchEntity needs; content is still null at this point.
          FetchEntityParameters fetchEntityParameters = FetchEntityParameters.builder()
              .withParseCharSet(parseCharSet).withReq(req).withResp(resp).withMimeType(mimeType).withOrigID(origID)
              .withContent(content).withNewLastModified(newLastModified).withSignatureMap(signatureMap).withCharSet(charSet)
              .withRedirectCounter(redirectCounter).withParseable(isParseable).withFetchedID(fetchedID).withCrawlJS(crawlJS).build();
          // fetchedID may change to the URL the browser ended on, and the screenshot is set only
          // on the JS path.
          ResultPlaceHolder placeHolder = handleFetchEntity(fetchEntityParameters);
          fetchedID = placeHolder.fetchedID;
          screenshot = placeHolder.screenShot;
          content = placeHolder.content;

      }
      //
      // Response headers
      //
      if (null != responseHeaders && !responseHeaders.isEmpty()) {
        // Each header is stored by its toString form.
        content.setStrings(RESP_HEADERS_FIELD, responseHeaders.stream().map(Object::toString).collect(Collectors.toList()));
      }
    } finally {
      // Runs on every exit, exceptions included, returning the connection to the pool and sweeping
      // expired ones at most every 10 seconds.
      req.releaseConnection();
      checkExpiredConnections();
    }
    // Applied after the finally block; only the JS path yields a screenshot.
    if(StringUtils.isNotBlank(screenshot)){
      content.setString(SCREENSHOT_FIELD, screenshot);
    }
    return content;
  }

  /**
   * Produces the Content for a normal response: HTML and XML are parsed with Jsoup through
   * parseContent, while other types keep the raw body plus mimeType and charSet fields. The holder
   * returns fetchedID, raw bytes, screenshot and content together because the JS path can change
   * the URL.
   */
  ResultPlaceHolder handleFetchEntity(FetchEntityParameters fep) throws Exception {
    ResultPlaceHolder placeHolder = new ResultPlaceHolder();
    placeHolder.fetchedID = fep.getFetchedID();
    byte[] rawContent = null;
    if (PARSEABLE_MIME_TYPES.contains(fep.getMimeType())) {
      // The browser loads origID, the requested URL, not fetchedID.
      if(fep.isCrawlJS()){
        WebDriverResult result = webDriverEngine.getEvaluatedJS(fep.getOrigID());
        // A result missing its source or final URL is treated as a failure, and the HTTP body is
        // read instead.
        if (result != null && result.getSource() != null && result.getCurrentUrl() != null) {
          if (diagnosticMode)
            LOG.info("Javascript evaluated for url {} successfully", result.getCurrentUrl());
          placeHolder.fetchedID = result.getCurrentUrl();
          // The rendered source is encoded in parseCharSet so parseContent decodes it with the
          // same charset.
          placeHolder.rawContent = result.getSource().getBytes(fep.getParseCharSet());
          placeHolder.screenShot = result.getScreenshot();
        }
      }
      if(!fep.isCrawlJS() || (placeHolder.rawContent == null)){
        placeHolder.rawContent = HttpClientUtil.readEntity(fep.getReq(), fep.getResp(), exec.get(), timeoutMS);
      }
      // The body is drained and the connection released before parsing, since parseContent may
      // start a nested fetch for a canonical or refresh target.
      EntityUtils.consume(fep.getResp().getEntity());
      fep.getReq().releaseConnection();
      placeHolder.content = parseContent(placeHolder.fetchedID, fep.getNewLastModified(), fep.getSignatureMap(), placeHolder.rawContent, fep.getParseCharSet(), fep.getMimeType(),
          fep.getCharSet(), fep.getRedirectCounter());
      // isParseable implies a splitter exists. If parseContent returned Content.DELETED from a
      // nested 404, the transform throws.
      if(fep.isParseable())
        applySecondaryParseTransform(placeHolder.fetchedID, fep.getMimeType(), obeyCharSet, splitter.getParser(), placeHolder.content);
    } else {
      // Bodies that are neither HTML nor XML are kept as raw bytes with no link extraction.
      placeHolder.rawContent = HttpClientUtil.readEntity(fep.getReq(), fep.getResp(), exec.get(), timeoutMS);
      EntityUtils.consume(fep.getResp().getEntity());
      placeHolder.content = new WebContent(placeHolder.fetchedID, fep.getNewLastModified(), new ObjectMapper().writeValueAsString(fep.getSignatureMap()), placeHolder.rawContent);
      placeHolder.content.setString("mimeType", fep.getMimeType());
      if (null != fep.getCharSet())
        placeHolder.content.setString("charSet", fep.getCharSet());
    }
    return placeHolder;
  }

  /**
   * Requests, robots.txt checks and delays, sitemaps and the splitter all get the client here, so
   * with smart form logins and jsEnabledAuth the browser engine authenticates before each
   * hand-out. The client returned is the one current at call time and can be replaced later by a
   * rebuild.
   */
  private CloseableHttpClient getHttpClient() {
    if (credentialWrapper.hasSmartFormLogins() && jsEnabledAuth) {
      webDriverEngine.authenticate();
    }
    return httpClient;
  }

  /**
   * Signatures are JSON objects such as {"etag":"abc"}. Null or empty gives null without parsing,
   * and text that isn't valid JSON is logged and also gives null, which turns off the ETag
   * comparisons in fetchWithRedirects.
   */
  private String getValueFromSignature(String signature, String key) {
    if (StringUtils.isNotEmpty(signature)) {
      try {
        HashMap<String, String> sig = new ObjectMapper().readValue(signature, HashMap.class);
        return sig.getOrDefault(key, null);
      } catch (IOException ex) {
        LOG.warn("Error converting signature string to map", ex);
        return null;
      }
    }
    return null;
  }

  /**
   * Runs the configured pipeline parser over the content's raw bytes, which are the filtered HTML
   * when content filtering is on, copies every parsed field and its hints onto the content, then
   * adds the parser metadata fields. Parse errors are logged, not thrown.
   */
  private void applySecondaryParseTransform(String resourceName, String mimeType, boolean obeyCharSet, ParsingComponent parser, Content content) throws IOException {
    // A nested canonical or refresh fetch that hit a 404 comes back as DELETED, which has nothing
    // to parse.
    if (content == Content.DELETED) {
      throw new IOException("A 404 redirect, skipping ...");
    }
    // The raw document id is built from the connector type, the datasource id and the resource
    // URL.
    ParserContext parserContext = ParsingHelper.newContext(resourceName,
        mimeType,
        ArchivingHelper.buildRawDocumentId(config.getFullConfig().getConnectorType(), config.getFullConfig().getID(), resourceName),
        config.getFullConfig().getCollectionId(),
        config.getFullConfig().getPipelineId(),
        config.getFullConfig().getParserId()
    );

    // The charset comes from the content's charSet field, which is set only when the response
    // declared one.
    if (obeyCharSet) {
      parserContext.setCharset(content.getFirstString("charSet"));
    }

    InputStream is = null;
    try {
      is = new ByteArrayInputStream(content.getRawContent());

      parser.parse(is,
          parserContext,
          (doc, ctx) -> {
            LOG.debug("Applying Parser 'content' fields to document");
            for (String name : doc.getFieldNames()) {
              content.set(name, doc.getFieldValues(name));
              content.addFieldHints(name, doc.getHints(name));
            }

            LOG.debug("Applying Parser 'metadata' fields to document");
            AndaParsingHelper.assignParserMetadataFields(parserContext, content);
          },
          (e, ctx) -> {
            LOG.error("Error while parsing", e);
          });
    } finally {
      if (is != null) {
        is.close();
      }
    }

  }

  /**
   * Parses the body with Jsoup, then in order follows a canonical link, follows a refresh
   * redirect, extracts links with optional filtering and fills selected fields. Either redirect
   * returns the nested fetch's result in place of this page.
   */
  Content parseContent(String fetchedID, long newLastModified, Map<String, String> sigMap, byte[] rawContent, String parseCharSet, String mimeType, String charSet, int redirectCounter) throws Exception {
    WebContent content;
    // XML types use Jsoup's XML parser; all other types use the HTML parser.
    Parser parser = XML_MIMETYPES.contains(mimeType) ? Parser.xmlParser() : Parser.htmlParser();
    // fetchedID is the base URI, so absUrl calls resolve relative links against the final URL.
    Document document = Jsoup.parse(new String(rawContent, parseCharSet), fetchedID, parser);
    document.outputSettings().charset(parseCharSet);
    // These settings shape the stored bytes when filtering is on, since those bytes are then
    // document.toString() encoded in parseCharSet.
    document.outputSettings().escapeMode(Entities.EscapeMode.extended);
    Elements elements = document.select("link[rel=canonical]");
    // The canonical URL is stored under canonical_tag so the unmodified branch of
    // fetchWithRedirects can follow it on a later fetch without parsing the page.
    if(followCanonicalTags && !elements.isEmpty() && canonicalTagsRedirectLimit >= redirectCounter) {
      String newFetchedId = elements.first().absUrl("href");
      sigMap.put("canonical_tag", newFetchedId);

      // A page reached with counter 0 whose canonical URL differs is fetched again at that URL
      // with counter 1, and that result is returned; an invalid URL or a failed hop is logged and
      // this page is kept.
      if (!StringUtils.equalsIgnoreCase(fetchedID, newFetchedId)) {
        try {
          String nRedirect = validateLink(newFetchedId, parseCharSet);
          if (null == nRedirect)
            throw new IllegalArgumentException("Invalid URL found from canonical tag: " + newFetchedId);
          redirectCounter++;
          return fetchWithRedirects(nRedirect, 0L, null, redirectCounter);
        } catch (Exception ex) {
          LOG.warn("Invalid canonical link or problem fetching the page. Using current page with url {} instead. Reason: {}",
              fetchedID, ex);
        }
      }
    }
    //
    // Meta equiv redirect?
    //
    if (respectMetaEquivRedirects) {
      // Refresh redirects go through fetch, which restarts the canonical hop count at zero; a
      // refresh loop therefore recurses until the stack overflows, which is turned into a plain
      // Exception with a hint to disable the option.
      String redirect = getMetaEquivRedirect(document);
      if (null != redirect) {
        String nRedirect = validateLink(redirect, parseCharSet);
        if (null == nRedirect)
          throw new IllegalArgumentException("Redirect to invalid URL: " + redirect);

        try {
          return fetch(nRedirect, 0L, null);
        } catch (StackOverflowError e) {
          throw new Exception("Infinite '<meta http-equiv=\"refresh\" />' redirect loop, disable 'respectMetaEquivRedirects'");
        }
      }
    }
    //
    // Filter content?
    //
    Set<String> links;
    // With scrapeLinksBeforeFiltering, links come from the whole page; otherwise only from what
    // the filter leaves. Either way the stored bytes are the filtered document.
    if (doContentFiltering) {
      if (scrapeLinksBeforeFiltering) {
        links = getLinks(document, parseCharSet, mimeType);
        filter.filter(document);
      } else {
        filter.filter(document);
        links = getLinks(document, parseCharSet, mimeType);
      }

      content = new WebContent(fetchedID, newLastModified, new ObjectMapper().writeValueAsString(sigMap), document.toString().getBytes(parseCharSet));
    } else {
      links = getLinks(document, parseCharSet, mimeType);
      // Without filtering the original bytes are stored unchanged.
      content = new WebContent(fetchedID, newLastModified, new ObjectMapper().writeValueAsString(sigMap), rawContent);
    }

    //
    // Extract out content?
    //
    if (doContentSelection)
      doContentSelection(document, content);
    //
    // Set all the goodies
    //
    content.addLinks(links);
    // The parsed document travels with the content; content selection above reads this same
    // document after any filtering.
    content.setDocument(document);
    content.setString("mimeType", mimeType);
    if (null != charSet)
      content.setString("charSet", charSet);

    return content;
  }

  /**
   * Stops each helper executor and polls every 100 ms until it terminates, with no upper bound,
   * then closes the client, quits the browser engine and closes the Kerberos context.
   */
  @Override
  public void shutdown() {
    for (ExecutorService requestExecutor : requestExecutors.values()) {
      requestExecutor.shutdown();
      while (!requestExecutor.isTerminated())
        Utils.sleep(100);
    }
    if(null != httpClient)
      try { httpClient.close(); } catch (IOException e) { LOG.warn("Failed to close the http client", e); }
    //Clean up web driver resources if they were created
    if(webDriverEngine != null){
      webDriverEngine.quit();
    }
    if (spnegoAuth != null) {
      spnegoAuth.close();
    }
  }

  /**
   * Collects problems into a map keyed by config field and throws one CrawlConfigException at the
   * end; an invalid maxSizeBytes throws at once instead. Kerberos is checked by a real login
   * attempt.
   */
  @CoverageIgnore
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
    Map<String,String> errors = new HashMap<>();

    //High perf javascript dependency check
    if (testConfig.getBoolean("useHighPerfJsEval", false)) {
      // The check looks for a driver binary in the directory named by the var.dir system property,
      // with an .exe name on Windows.
      boolean prereqsInstalled = false;

      if (OSUtils.isWindows()) {
        if (new File(System.getProperty("var.dir"), "chromedriver.exe").exists()) {
          prereqsInstalled = true;
        }
      } else {
        if (new File(System.getProperty("var.dir"), "chromedriver").exists()) {
          prereqsInstalled = true;
        }
      }

      if(!prereqsInstalled) {
        if (OSUtils.isWindows()) {
          errors.put("useHighPerfJsEval", "Must run \"$FusionInstallHome\\bin\\install-high-perf-web-deps.ps1\" before using high performance javascript evaluation.");
        } else {
          errors.put("useHighPerfJsEval", "Must run \"$FusionInstallHome/bin/install-high-perf-web-deps.sh\" before using high performance javascript evaluation.");
        }
      }
    }

    // Kerberos authentication
    if (testConfig.getBoolean("kerberosEnabled", false)) {
      try {
        spnegoAuth = new SpnegoAuthImpl(testConfig.getString("kerberosLoginContextName"), testConfig.getString("kerberosSpn"), GSSName.NT_HOSTBASED_SERVICE, testConfig.getString("kerberosPrincipal"), testConfig.getString("kerberosKeytabFile"), testConfig.getString("kerberosKeytabBase64"), testConfig.getString("kerberosPassword"), diagnosticMode);
        spnegoAuth.initLoginContext();
      } catch (Exception e) {
        // The message includes the full stack trace of the login failure.
        errors.put("kerberosPrincipal", "Could not log in as principal " + testConfig.getString("kerberosPrincipal") + ". Error: " + e.getMessage() + ", Stacktrace: " + ExceptionUtils.getFullStackTrace(e));
      }
    }

    //  Credentials file
    HttpCredential[] creds = HttpCredentialsHelper.getCredentials(testConfig);
    // Each credential is checked for the fields its type needs; a null or unknown type falls into
    // the default case.
    if(creds != null && creds.length > 0){
      for(int i=0; i<creds.length; i++){
        HttpCredential credential = creds[i];
        StringBuilder problemMsg = new StringBuilder();
        switch (null == credential.getType() ? "" : credential.getType()) {
          case "basic":
          case "digest":
          case "ntlm":
            if (null == credential.getHost()) problemMsg.append("missing '").append("host").append("'; ");
            // A port counts as missing only when negative, so 0 passes.
            if (0 > credential.getPort()) problemMsg.append("missing '").append("port").append("'; ");
            if (null == credential.getUserName())  problemMsg.append("missing '").append("userName").append("'; ");
            if (null == credential.getPassword()) problemMsg.append("missing '").append("password").append("'; ");
            break;
          case "form":
            if (null == credential.getAction()) problemMsg.append("missing '").append("action").append("'; ");
            if (null == credential.getFormParams()) problemMsg.append("missing '").append("params").append("'; ");
            break;
          case "smartForm":
            if (null == credential.getLoginLink()) problemMsg.append("missing '").append("loginUrl").append("'; ");
            if (null == credential.getFormParams()) problemMsg.append("missing '").append("params").append("'; ");
            break;
          default:
            problemMsg.append("missing or invalid 'type'; ");
            break;
        }
        // Every incomplete credential writes the same credentialsFile key, so the map ends up
        // holding the message for the last one, numbered from 1.
        if (problemMsg.length() > 0)
          errors.put("credentialsFile", "Credential #" + (i+1) + " of " + creds.length + " is mal-formatted or incomplete: "+problemMsg.toString());
      }
    }
    //
    // Basic stuff
    //
    int maxSizeBytes = testConfig.getInteger("maxSizeBytes", 4194304);
    // Accepts -1 or any positive value, so 0 and -5 are rejected, while fetch itself treats any
    // value of zero or below as no limit.
    if (maxSizeBytes <= 0 && maxSizeBytes != -1)
      throw new CrawlConfigException("maxSizeBytes", "maxSizeBytes must be either -1 or > 0");
    // A zero or negative timeout is reported.
    if (0 >= testConfig.getInteger("timeoutMS", 10000))
      errors.put("timeoutMS", "timeoutMS must be > 0");
    // Zero retries pass; only negative counts are reported.
    if (0 > testConfig.getInteger("requestRetryCount", 0))
      errors.put("requestRetryCount", "requestRetryCount must be > 0");
    String defaultCharSet = testConfig.getString("defaultCharSet", "UTF-8");
    if (!Charset.isSupported(defaultCharSet))
      errors.put("defaultCharSet", "Unsupported defaultCharSet: '"+defaultCharSet+"'");
    //
    // startLinks validation
    //
    try {
      // Built with the same flags and defaults as setupLinkNormalization, so start links are
      // checked exactly as init will normalize them.
      HttpLinkNormalizer linkNormalizer = new HttpLinkNormalizer(
          testConfig.getBoolean("appendTrailingSlashToLinks", false),
          testConfig.getBoolean("discardLinkURLQueries", false),
          testConfig.getBoolean("discardLinkURLAnchors", true)
      );
      Set<String> startLinks = new HashSet<>();
      for (String startLink : testConfig.getGlobalStringArray("startLinks")) {
        // Two start links that normalize to the same string are reported as duplicates; a
        // malformed one reports its exception message.
        startLink = linkNormalizer.normalize(startLink, "UTF-8");
        if (startLinks.contains(startLink))
          errors.put("startLinks", "Duplicated startLink:"+startLink);
        startLinks.add(startLink);
      }
    } catch (MalformedURLException | UnsupportedEncodingException e) {
      errors.put("startLinks", e.getMessage());
    }
    //
    // Done
    //
    if (!errors.isEmpty())
      throw new CrawlConfigException(errors);
  }

  /**
   * The three flags default to false, false and true, the same defaults validateConfig uses.
   */
  protected void setupLinkNormalization() {
    linkNormalizer = new HttpLinkNormalizer(
      config.getBoolean("appendTrailingSlashToLinks", false),
      config.getBoolean("discardLinkURLQueries", false),
      config.getBoolean("discardLinkURLAnchors", true)
    );
  }

  /**
   * Populate the list of outgoing links.
   * @param doc the Jsoup document to search through
   * @param charSet document charSet that was either specified via HTTP header, or was defaulted (never guessed at)
   * @param mimeType document mimeType that was either specified via HTTP header, or was defaulted (never guessed at)
   * @return the set of valid links in 'doc'.
   */
  protected Set<String> getLinks(Document doc, String charSet, String mimeType) throws URISyntaxException {
    // Raw links from getRawLinks are validated one by one; invalid or blocked ones are dropped,
    // and the set removes duplicates after normalization.
    Set<String> links = new HashSet<>();
    for (String link : getRawLinks(doc, mimeType))
      addLinkIfValid(link, links, charSet);
    return links;
  }
  /**
   * absUrl yields an empty string when a URL cannot be made absolute; addLinkIfValid drops those.
   * In XML feeds, the href of a link element is kept as written, and its text is used when there is
   * no href, as in RSS items.
   */
  private Set<String> getRawLinks(Document doc, String mimeType) {
    Set<String> links = new HashSet<>();
    //
    // Basic "a href" links
    //
    Elements aLinks = doc.select("a");
    for (Element aLink : aLinks) {
      links.add(aLink.absUrl("href"));
    }

    //
    // Frames and iframes
    //
    Elements frameLinks = doc.select("frame");
    for (Element frameLink : frameLinks) {
      links.add(frameLink.absUrl("src"));
    }
    Elements iframeLinks = doc.select("iframe");
    for (Element iframeLink : iframeLinks) {
      links.add(iframeLink.absUrl("src"));
    }
    //
    // RSS feeds
    //
    if (XML_MIMETYPES.contains(mimeType)) {
      // In HTML pages link elements are not read at all.
      Elements rssLinks = doc.select("link");
      for (Element rssLink : rssLinks) {
        links.add(rssLink.hasAttr("href") ? rssLink.attr("href") : rssLink.text());
      }
    }
    return links;
  }
  /**
   * Blank or whitespace-only links are skipped before normalization.
   */
  public void addLinkIfValid(String link, Set<String> links, String charSet) throws URISyntaxException {
    if (null == link || 0 >= link.trim().length())
      return;

    String validLink = validateLink(link, charSet);
    if (validLink != null) {
      links.add(validLink);
    }
  }

  /**
   * Returns the normalized link, or null when it can't be normalized, fails the link checker, is
   * blocked by robots.txt or is malformed; a URISyntaxException still propagates.
   */
  private String validateLink(String link, String charSet) throws URISyntaxException {
    String linkText = link;
    // Steps run in order, each able to reject: normalize with the given charset, check the link
    // checker against the part before the first '?', so "page?id=7" is judged as "page", then ask
    // robots.txt using the shared client. With obeyRobots off the robots step always passes.
    try {
      //
      // Will return null if link couldn't be cleaned up for some reason
      //
      // TODO: Do I actually need these in the link checker?
      //
      if (null == (linkText = linkNormalizer.normalize(linkText, charSet))) {
        if (diagnosticMode)
          LOG.info("Link is invalid: {}", link);
        return null;
      }
      //
      // "Validate" the link without its query string
      //
      if (config.hasLinkChecker() && !config.getLinkChecker().isLegalLink(linkText.split("\\?")[0]))
        return null;
      //
      // Obey robots
      //
      if (!obeyRobots || robotsIsAllowed(linkText)) {
        return linkText;
      }
      if (diagnosticMode)
        LOG.info("Link is disallowed by robots.txt: {}", linkText);
      return null;

    } catch (MalformedURLException | UnsupportedEncodingException e) {
      if (diagnosticMode)
        LOG.info("Link is mal-formatted: {}", link, e);
      return null;
    }
  }

  /**
   * Creates the filter on the first include or exclude option that is present and adds every later
   * option to that same filter, so filtering is on only when at least one of the eight options is
   * set.
   */
  private void setupContentFiltering() {
    JsoupFilter filter;
    String[] a;
    if (null != (a = config.getStringArray("includeSelectors"))) {
      if (null == this.filter) this.filter = filter = new JsoupFilter();
      else                     filter = this.filter;
      filter.addIncludedFilters(a);
    }
    if (null != (a = config.getStringArray("includeTagIDs"))) {
      if (null == this.filter) this.filter = filter = new JsoupFilter();
      else                     filter = this.filter;
      filter.addIncludedTagIDs(a);
    }
    if (null != (a = config.getStringArray("includeTagClasses"))) {
      if (null == this.filter) this.filter = filter = new JsoupFilter();
      else                     filter = this.filter;
      filter.addIncludedTagClasses(a);
    }
    if (null != (a = config.getStringArray("includeTags"))) {
      if (null == this.filter) this.filter = filter = new JsoupFilter();
      else                     filter = this.filter;
      filter.addIncludedTags(a);
    }
    if (null != (a = config.getStringArray("excludeSelectors"))) {
      if (null == this.filter) this.filter = filter = new JsoupFilter();
      else                     filter = this.filter;
      filter.addExcludedFilters(a);
    }
    if (null != (a = config.getStringArray("excludeTagIDs"))) {
      if (null == this.filter) this.filter = filter = new JsoupFilter();
      else                     filter = this.filter;
      filter.addExcludedTagIDs(a);
    }
    if (null != (a = config.getStringArray("excludeTagClasses"))) {
      if (null == this.filter) this.filter = filter = new JsoupFilter();
      else                     filter = this.filter;
      filter.addExcludedTagClasses(a);
    }
    if (null != (a = config.getStringArray("excludeTags"))) {
      if (null == this.filter) this.filter = filter = new JsoupFilter();
      else                     filter = this.filter;
      filter.addExcludedTags(a);
    }

    // scrapeLinksBeforeFiltering is read without a default, and both it and the root tags are read
    // only when a filter exists.
    if (null != this.filter) {
      doContentFiltering = true;
      scrapeLinksBeforeFiltering = config.getBoolean("scrapeLinksBeforeFiltering");
      this.filter.setFilteringRootTags(config.getStringArray("filteringRootTags"));
    }
  }

  /**
   * Builds the list of Jsoup selectors for field extraction: tag, ID and class names are turned
   * into selectors by JsoupUtil, and selectorFields are used as written. Selection is on only when
   * the list is non-empty.
   */
  private void setupContentSelection() {
    fieldSelectors = new ArrayList<>();
    String[] a;
    if (null != (a = config.getStringArray("tagFields"))) {
      for (String tagField : a)
        fieldSelectors.add(JsoupUtil.makeTag(tagField));
    }
    if (null != (a = config.getStringArray("tagIDFields"))) {
      for (String tagIDField : a)
        fieldSelectors.add(JsoupUtil.makeIDAttr(tagIDField));
    }
    if (null != (a = config.getStringArray("tagClassFields"))) {
      for (String tagClassField : a)
        fieldSelectors.add(JsoupUtil.makeClassAttr(tagClassField));
    }
    if (null != (a = config.getStringArray("selectorFields")))
      fieldSelectors.addAll(Arrays.asList(a));
    doContentSelection = !fieldSelectors.isEmpty();
  }

  /**
   * Each selector with matches becomes a multi-valued field named by the selector string itself;
   * selectors with no matches leave no field.
   */
  private void doContentSelection(Document doc, Content c) {
    for (String fieldSelector : fieldSelectors) {
      Elements fieldSelectionElements = doc.select(fieldSelector);
      if (!fieldSelectionElements.isEmpty()) {
        List<String> fieldSelectionStrs = new ArrayList<>(fieldSelectionElements.size());
        for (Element fieldSelectionElement : fieldSelectionElements) {
          // Script elements keep their raw data rather than their text.
          if (fieldSelectionElement.tagName().equalsIgnoreCase("script")){
            fieldSelectionStrs.add(fieldSelectionElement.data());
          } else {
            fieldSelectionStrs.add(fieldSelectionElement.text());
          }
        }
        c.setStrings(fieldSelector, fieldSelectionStrs);
      }
    }
  }

  /**
   * The GET runs only when the callable is called, and without conditional headers; any status
   * other than 200 releases the connection and throws, otherwise the open stream is wrapped
   * together with its request.
   */
  private Callable<InputStream> getSplitterInputStreamCallable(String id) {
    return () -> {
      HttpGet req = new HttpGet();
      HttpContext context = setupRequest(id, 0L, null, req);

      CloseableHttpClient httpClient = getHttpClient();
      HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeoutMS);
      int status = resp.getStatusLine().getStatusCode();
      if (status != HttpStatus.SC_OK) {
        req.releaseConnection();
        throw new IOException("Non-OK HTTP status: " + status);
      }

      return new InputStreamWrapper(req, resp.getEntity().getContent());
    };
  }

  /**
   * A supported name such as ISO-8859-1 is kept; null falls back to defaultCharSet, which is UTF-8
   * unless configured otherwise.
   */
  private String getParseCharSet(String charSet) {
    return (null != charSet && Charset.isSupported(charSet)) ? charSet : defaultCharSet;
  }

  /**
   * Returns the absolute target of the first refresh meta tag in head, or null. The captured URL
   * is written to a scratch __url__ attribute on the meta element so absUrl resolves it against
   * the document base URI; the attribute stays on the element afterwards.
   */
  String getMetaEquivRedirect(Document doc) {
    String redirect = null;
    Elements elements = doc.select(META_EQUIV_REFRESH_SELECTOR);
    if (!elements.isEmpty()) {
      Element e = elements.first();
      Matcher m = META_EQUIV_REFRESH_REGEX.get().reset(e.attr("content"));
      // A plain refresh delay without a url is not a redirect
      if (m.find() && null != m.group(1)) {
        redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
        if (diagnosticMode)
          LOG.info("Meta http-equiv redirect: [ {} -> {} ]", doc.baseUri(), redirect);
      }
    }
    return redirect;
  }

  /**
   * When obeyRobots is off, obeyRobotsDelay stays false and robotsTXT stays null; validateLink and
   * fetchWithRedirects check those flags before touching robotsTXT. RobotsTxt gets the configured
   * added headers.
   */
  private void setupRobots() {
    obeyRobots = config.getBoolean("obeyRobots", true);
    if (obeyRobots) {
      obeyRobotsDelay = config.getBoolean("obeyRobotsDelay", true);
      robotsTXT = new RobotsTxt(userAgent, config.getString("addedHeaders"));
    }
  }

  /**
   * Uses the current client, with the same authentication setup as page fetches, plus this
   * thread's executor and timeout.
   */
  private boolean robotsIsAllowed(String url) throws MalformedURLException {
    CloseableHttpClient httpClient = getHttpClient();
    return robotsTXT.isAllowed(url, httpClient, exec.get(), timeoutMS);
  }

  /**
   * Delays as robots.txt requires for this URL; an InterruptedException passes out of fetch.
   */
  private void robotsDelay(String url) throws InterruptedException, MalformedURLException {
    CloseableHttpClient httpClient = getHttpClient();
    robotsTXT.delay(url, httpClient, exec.get(), timeoutMS);
  }

  /**
   * Replaces the global startLinks with their normalized forms; duplicates collapse and the order
   * isn't kept, since a HashSet collects them. A link that fails normalization fails init.
   */
  private void normalizeStartLinks() throws ComponentInitException {
    Set<String> startLinksNormalized = new HashSet<>();
    for (String startLink : config.getGlobalStringArray("startLinks", new String[0])) {
      try {
        startLink = linkNormalizer.normalize(startLink, "UTF-8");
      } catch (MalformedURLException | UnsupportedEncodingException e) {
        throw new ComponentInitException(e.getMessage(), e);
      }
      startLinksNormalized.add(startLink);
    }
    config.setGlobalStringArray("startLinks", startLinksNormalized.toArray(new String[startLinksNormalized.size()]));
  }

  /**
   * Sitemap URLs are stored as written and appended to startLinks when not already present;
   * fetchWithRedirects recognizes a sitemap by an exact match of fetchedID against this set.
   */
  private void setupSitemaps() {
    sitemapURLs = new HashSet<>();
    String[] s;
    if (null != (s = config.getStringArray("sitemapURLs"))) {
      sitemapURLs.addAll(Arrays.asList(s));
      List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks")));
      for (String sitemapURL : sitemapURLs)
        if (!startLinks.contains(sitemapURL))
          startLinks.add(sitemapURL);
      config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
    }
  }

  /**
   * Reads start_job_date from the checkpoint params, or returns -1 when there is no checkpoint or
   * no such key; the value goes to Sitemaps.getLinks.
   */
  private long getStartJobDate() {
    Checkpoint checkpoint = config.getFullConfig().getCheckpoint();
    if (checkpoint != null && checkpoint.getParams().containsKey("start_job_date")) {
      long startJobDate = (Long) checkpoint.getParams().get("start_job_date");
      LOG.info("Start Job date: [{}]", startJobDate);
      return startJobDate;
    } else {
      return -1;
    }
  }

  /**
   * Every sitemap entry passes validateLink with UTF-8, so normalization, the link checker and
   * robots.txt apply to it just as to page links.
   */
  private Set<String> getSitemapLinks(String url, long startJobDate) throws Exception {
    CloseableHttpClient client = getHttpClient();
    Set<String> sitemapLinks = Sitemaps.getLinks(url, client, exec.get(), timeoutMS, startJobDate);
    Set<String> validLinks = new HashSet<>(sitemapLinks.size());
    for(String sitemapLink : sitemapLinks) {
      String validLink = validateLink(sitemapLink, "UTF-8");
      if (null != validLink)
        validLinks.add(validLink);
    }
    return validLinks;
  }

  /**
   * Sets flags by credential type, compared ignoring case: form, smartForm, and anything else
   * counts as an HTTP login. The form and smart form helpers are built from the whole credentials
   * array.
   */
  private CredentialsWrapper setupCredentials() throws ComponentInitException {
    CredentialsWrapper credentialsWrapper = new CredentialsWrapper();
    for(HttpCredential credential : credentials){
      if (credential.getType().equalsIgnoreCase("form"))
        credentialsWrapper.setHasFormLogins(true);
      else if (credential.getType().equalsIgnoreCase("smartForm")) {
        credentialsWrapper.setHasSmartFormLogins(true);
      }
      else {
        credentialsWrapper.setHasHttpLogins(true);
      }
    }
    if(credentialsWrapper.hasFormLogins())
      credentialsWrapper.setFormLogins(new FormLogins(credentials, diagnosticMode));
    if(credentialsWrapper.hasSmartFormLogins()) {
      credentialsWrapper.setSmartFormLogins(new SmartFormLogins(credentials, diagnosticMode));
    }
    return credentialsWrapper;
  }

  /**
   * Form logins run before every request. It holds the lock that a rebuild takes, so the logins and
   * the client they log in with come from one build. With no logins configured, cookies are cleared
   * so none carry over between fetches. The signature argument here is the bare ETag value.
   */
  private synchronized HttpContext setupRequest(String origID, long lastModified, String signature, HttpGet req) throws URISyntaxException, IOException {
    // Taking the client through getHttpClient may run browser authentication first.
    CloseableHttpClient httpClient = getHttpClient();
    BasicHttpContext context = new BasicHttpContext();
    // Form logins run on every request, before the URI is set.
    if (credentialWrapper.hasFormLogins()) {
      credentialWrapper.getFormLogins().login(httpClient);
    }
    // Smart form logins go through the HTTP client here only when the browser isn't handling
    // authentication.
    if (credentialWrapper.hasSmartFormLogins() && !jsEnabledAuth) {
      credentialWrapper.getSmartFormLogins().login(httpClient, cookieStore);
    }
    if (!credentialWrapper.hasFormLogins() && !credentialWrapper.hasHttpLogins() &&
        !credentialWrapper.hasSmartFormLogins())
      cookieStore.clear();
    req.setURI(URIUtils.resolve(new URI(origID),""));
    // If-Modified-Since is sent only for a positive lastModified, formatted with this thread's
    // formatter; If-None-Match only for a non-null ETag.
    if (lastModified > 0L)
      req.addHeader(HttpHeaders.IF_MODIFIED_SINCE, HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));
    if (null != signature)
      req.addHeader(HttpHeaders.IF_NONE_MATCH, signature);

    // Configured extra headers are added last, on every request.
    String addedHeaders = config.getString("addedHeaders");
    HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);
    return context;
  }

  /**
   * Double-checked: the unlocked read skips the lock in the common case, and the locked recheck
   * lets only one thread sweep per interval. With the last sweep at 50000 and the clock at 60001,
   * 10001 exceeds 10000, so one thread sweeps and resets the timer to the current time.
   */
  private void checkExpiredConnections() {

    if ((System.currentTimeMillis() - connExpirationTimer.get()) > 10000) {
      synchronized (this) {
        if (System.currentTimeMillis() - connExpirationTimer.get() > 10000) {
          manager.closeExpiredConnections();
          connExpirationTimer.set(System.currentTimeMillis());
        }
      }
    }
  }

  /**
   * Carries handleFetchEntity's results back together, since the JS path can change fetchedID as
   * well as supply a screenshot.
   */
  class ResultPlaceHolder {
    String fetchedID;
    byte[] rawContent;
    String screenShot;
    Content content;
  }
}
