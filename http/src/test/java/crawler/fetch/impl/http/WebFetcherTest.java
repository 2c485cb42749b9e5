package crawler.fetch.impl.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.Fetcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebFetcherTest {
  private static final Map<String, HttpHandler> PAGES = new ConcurrentHashMap<>();
  private static String base;
  private static int port;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private final List<WebFetcher> started = new ArrayList<>();

  @BeforeClass
  public static void startServer() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", ex -> PAGES.getOrDefault(ex.getRequestURI().getPath(),
        e -> respond(e, 404, "text/plain", "missing")).handle(ex));
    server.start();
    port = server.getAddress().getPort();
    base = "http://127.0.0.1:" + port;
    page("/robots.txt", "text/plain", "User-agent: *\nDisallow: /private\n");
    page("/page", "text/html; charset=UTF-8", "<title>Home</title><a href='sub/a.html'>a</a><a href='HTTP://127.0.0.1:"
        + port + "/B#x'>b</a><a href='mailto:x@y.z'>m</a><iframe src='/i'></iframe>");
    PAGES.put("/redirect", ex -> respond(ex, 302, null, "", "Location", "/page"));
    page("/data.bin", "application/octet-stream", "\u0001raw");
    PAGES.put("/err", ex -> respond(ex, 500, "text/plain", "boom"));
    PAGES.put("/etag", ex -> respond(ex, null == ex.getRequestHeaders().getFirst("If-None-Match") ? 200 : 304,
        "text/html", "<p>x</p>", "ETag", "\"v1\""));
    PAGES.put("/lm", ex -> respond(ex, 200, "text/html", "<p>x</p>", "Last-Modified", "Wed, 01 Jan 2025 00:00:00 GMT"));
    PAGES.put("/protected", ex -> {
      String cookie = ex.getRequestHeaders().getFirst("Cookie");
      respond(ex, null != cookie && cookie.contains("session=ok") ? 200 : 403, "text/plain", "secret page");
    });
    PAGES.put("/login", ex -> login(ex, "user=bob&password=secret"));
    page("/smartlogin", "text/html", "<form action='/dologin' method='post'><input type='hidden' name='token' value='t1'>"
        + "<input name='user'><input type='password' name='password'></form>");
    PAGES.put("/dologin", ex -> login(ex, "token=t1&user=bob&password=secret"));
    PAGES.put("/basic", ex -> {
      boolean ok = ("Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(UTF_8)))
          .equals(ex.getRequestHeaders().getFirst("Authorization"));
      respond(ex, ok ? 200 : 401, "text/plain", "secret page", "WWW-Authenticate", "Basic realm=\"r\"");
    });
    PAGES.put("/echo", ex -> respond(ex, 200, "text/plain", String.valueOf(ex.getRequestHeaders().getFirst("Authorization"))));
  }

  static void page(String path, String type, String body) {
    PAGES.put(path, ex -> respond(ex, 200, type, body));
  }

  static void login(HttpExchange ex, String expected) throws IOException {
    boolean ok = new String(ex.getRequestBody().readAllBytes(), UTF_8).equals(expected);
    respond(ex, 200, "text/plain", "welcome", "Set-Cookie", ok ? "session=ok; Path=/" : "session=no; Path=/");
  }

  static void respond(HttpExchange ex, int status, String type, Object body, String... headers) throws IOException {
    byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
    if (null != type)
      ex.getResponseHeaders().set("Content-Type", type);
    for (int i = 0; i < headers.length; i += 2)
      ex.getResponseHeaders().add(headers[i], headers[i + 1]);
    ex.sendResponseHeaders(status, 304 == status ? -1 : bytes.length);
    if (304 != status)
      ex.getResponseBody().write(bytes);
    ex.close();
  }

  /** The view the host gives the fetcher: its own properties, a datasource and the start links. */
  static CrawlConfig.View<Fetcher> view(Map<String, Object> own, Map<String, Object> datasource,
      Map<String, Object> linkProperties, String... startLinks) {
    Map<String, Object> globals = new HashMap<>();
    globals.put("startLinks", Arrays.asList(startLinks.length > 0 ? startLinks : new String[] { base + "/page" }));
    return new CrawlConfig(datasource, globals, own, linkProperties).view(own);
  }

  WebFetcher start(CrawlConfig.View<Fetcher> view) throws Exception {
    WebFetcher fetcher = new WebFetcher();
    fetcher.validateConfig(view);
    fetcher.init(view);
    started.add(fetcher);
    return fetcher;
  }

  WebFetcher start(Map<String, Object> own) throws Exception {
    return start(view(own, Map.of("id", "web"), null));
  }

  Content fetch(WebFetcher fetcher, String path) throws Exception {
    return fetcher.fetch(base + path, 0L, null);
  }

  String credentials(String json) throws IOException {
    File file = tmp.newFile();
    Files.writeString(file.toPath(), json);
    return file.getPath();
  }

  /** A form or smart form login for bob, whose form is at the given path. */
  String loginCredentials(String type, String urlKey, String path) throws IOException {
    return credentials("[{\"type\":\"" + type + "\",\"" + urlKey + "\":\"" + base + path
        + "\",\"params\":{\"user\":\"bob\",\"password\":\"secret\"}}]");
  }

  /** The host's install step puts chromedriver in var.dir; Debian's stands in for it. */
  void useChromedriver() throws IOException {
    File varDir = tmp.newFolder();
    Files.createSymbolicLink(new File(varDir, "chromedriver").toPath(), new File("/usr/bin/chromedriver").toPath());
    System.setProperty("var.dir", varDir.getPath());
  }

  Map<String, String> validationErrors(CrawlConfig.View<Fetcher> view) {
    try {
      new WebFetcher().validateConfig(view);
      fail("validateConfig passed");
      return null;
    } catch (CrawlConfigException e) {
      return e.getErrors();
    }
  }

  @After
  public void shutdown() {
    started.forEach(WebFetcher::shutdown);
  }

  @Test
  public void fetchesPagesRedirectsAndRawBodies() throws Exception {
    WebFetcher fetcher = start(Map.of());
    Content page = fetch(fetcher, "/page");
    assertEquals(Set.of(base + "/sub/a.html", base + "/B", base + "/i"), page.getLinks());
    assertEquals("text/html", page.getFirstString("mimeType"));
    assertEquals("UTF-8", page.getFirstString("charSet"));
    assertTrue(page.getFieldValues(WebFetcher.RESP_HEADERS_FIELD).toString().contains("text/html; charset=UTF-8"));

    assertEquals(base + "/page", fetch(fetcher, "/redirect").getId());

    Content raw = fetch(fetcher, "/data.bin");
    assertArrayEquals("\u0001raw".getBytes(UTF_8), raw.getRawContent());
    assertEquals("application/octet-stream", raw.getFirstString("mimeType"));
  }

  @Test
  public void statusesDecideDeletedFailedUnmodifiedAndDiscarded() throws Exception {
    WebFetcher fetcher = start(Map.of());
    assertSame(Content.DELETED, fetch(fetcher, "/gone"));
    try {
      fetch(fetcher, "/err");
      fail("500 passed");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("500"));
    }
    assertEquals("Unmodified", fetcher.fetch(base + "/etag", 0L, "{\"etag\":\"\\\"v1\\\"\"}").getType());
    assertEquals("Unmodified", fetcher.fetch(base + "/lm", 1735689600000L, null).getType());
    assertEquals("Document", fetcher.fetch(base + "/lm", 1735689500000L, null).getType());

    Content tooLarge = fetch(start(Map.of("maxSizeBytes", 10)), "/page");
    assertEquals("Discard", tooLarge.getType());
    assertEquals("Too large", tooLarge.getFirstString("discardReason"));
  }

  @Test
  public void followsCanonicalTagsAndMetaRefreshes() throws Exception {
    page("/canonical", "text/html", "<link rel='canonical' href='/page'><p>copy</p>");
    page("/refresh", "text/html", "<meta http-equiv='refresh' content='0;url=/page'>");
    assertEquals(base + "/canonical", fetch(start(Map.of()), "/canonical").getId());
    assertEquals(base + "/page", fetch(start(Map.of("followCanonicalTags", true)), "/canonical").getId());
    assertEquals(base + "/page", fetch(start(Map.of("respectMetaEquivRedirects", true)), "/refresh").getId());
    String signature = "{\"etag\":\"\\\"v1\\\"\",\"canonical_tag\":\"" + base + "/page\"}";
    assertEquals(base + "/page", start(Map.of("followCanonicalTags", true)).fetch(base + "/etag", 0L, signature).getId());
  }

  @Test
  public void filtersContentAndSelectsFields() throws Exception {
    page("/filter", "text/html", "<div id='main'><h1>Title</h1><a href='/in'>in</a><script>var x=1;</script></div>"
        + "<div class='nav'><a href='/out'>out</a></div>");
    WebFetcher fetcher = start(Map.of("includeSelectors", List.of("#main"), "excludeTags", List.of("script"),
        "tagFields", List.of("h1"), "selectorFields", List.of("#main a")));
    Content content = fetch(fetcher, "/filter");
    String body = new String(content.getRawContent(), UTF_8);
    assertTrue(body.contains("Title"));
    assertFalse(body.contains("var x") || body.contains("/out"));
    assertEquals(Set.of(base + "/in"), content.getLinks());
    assertEquals(List.of("Title"), content.getFieldValues("h1"));
    assertEquals(List.of("in"), content.getFieldValues("#main a"));
    assertEquals(Set.of(base + "/in", base + "/out"), fetch(start(Map.of("includeSelectors", List.of("#main"),
        "scrapeLinksBeforeFiltering", true)), "/filter").getLinks());
  }

  @Test
  public void robotsAndTheLinkCheckerDropLinks() throws Exception {
    page("/links", "text/html", "<a href='/private/p'>1</a><a href='/public'>2</a><a href='/skip'>3</a>"
        + "<a href='http://localhost:" + port + "/other'>4</a>");
    WebFetcher fetcher = start(view(Map.of(), Map.of("id", "web"),
        Map.of("restrictToTree", true, "excludeRegexes", List.of("skip"))));
    assertEquals(Set.of(base + "/public"), fetch(fetcher, "/links").getLinks());
  }

  @Test
  public void sitemapsJoinTheStartLinksAndGiveTheirUrls() throws Exception {
    page("/sitemap.xml", "application/xml", "<?xml version='1.0' encoding='UTF-8'?>"
        + "<urlset xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'><url><loc>" + base + "/old</loc>"
        + "<lastmod>2020-01-01</lastmod></url><url><loc>" + base + "/new</loc><lastmod>2030-01-01</lastmod></url></urlset>");
    Map<String, Object> own = Map.of("sitemapURLs", List.of(base + "/sitemap.xml"));
    CrawlConfig.View<Fetcher> view = view(own, Map.of("id", "web"), null);
    WebFetcher fetcher = start(view);
    assertTrue(Arrays.asList(view.getGlobalStringArray("startLinks")).contains(base + "/sitemap.xml"));
    Content sitemap = fetch(fetcher, "/sitemap.xml");
    assertEquals("Sitemap", sitemap.getType());
    assertEquals(Set.of(base + "/old", base + "/new"), sitemap.getLinks());

    WebFetcher since = start(view(own, Map.of("id", "web", "checkpoint", Map.of("start_job_date", 1735689600000L)), null));
    assertEquals(Set.of(base + "/new"), fetch(since, "/sitemap.xml").getLinks());
  }

  @Test
  public void credentialsLogIn() throws Exception {
    String basic = credentials("[{\"type\":\"basic\",\"host\":\"127.0.0.1\",\"port\":" + port
        + ",\"userName\":\"bob\",\"password\":\"secret\"}]");
    assertEquals("secret page", new String(fetch(start(Map.of("credentialsFile", basic)), "/basic").getRawContent(), UTF_8));

    String form = loginCredentials("form", "action", "/login");
    assertEquals("secret page", new String(fetch(start(Map.of("credentialsFile", form)), "/protected").getRawContent(), UTF_8));

    String smart = loginCredentials("smartForm", "loginUrl", "/smartlogin");
    assertEquals("secret page", new String(fetch(start(Map.of("credentialsFile", smart)), "/protected").getRawContent(), UTF_8));

    try {
      fetch(start(Map.of()), "/protected");
      fail("no login, yet the page came");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("403"));
    }
    String malformed = credentials("[{\"type\":\"basic\",\"host\":\"127.0.0.1\"}]");
    assertTrue(validationErrors(view(Map.of("credentialsFile", malformed), Map.of("id", "web"), null))
        .get("credentialsFile").contains("missing 'port'"));
  }

  @Test
  public void crawlJsRendersPagesInABrowser() throws Exception {
    page("/js", "text/html", "<body><script>var a = document.createElement('a'); a.href = '/written';"
        + " a.textContent = 'w'; document.body.appendChild(a);</script></body>");
    assertEquals(Set.of(), fetch(start(Map.of()), "/js").getLinks());
    assertEquals(Set.of(base + "/written"), fetch(start(Map.of("crawlJS", true)), "/js").getLinks());

    page("/whoami", "text/html", "<body><script>document.write('<a href=\"/c/' + document.cookie + '\">c</a>')</script></body>");
    String form = loginCredentials("form", "action", "/login");
    assertEquals(Set.of(base + "/c/session=ok"), fetch(start(Map.of("credentialsFile", form, "crawlJS", true)), "/whoami").getLinks());

    String smart = loginCredentials("smartForm", "loginUrl", "/smartlogin");
    WebFetcher browserLogin = start(Map.of("credentialsFile", smart, "jsEnabledAuth", true));
    assertEquals("secret page", new String(fetch(browserLogin, "/protected").getRawContent(), UTF_8));
  }

  @Test
  public void highPerformanceEvaluationTakesScreenshots() throws Exception {
    useChromedriver();
    WebFetcher fetcher = start(Map.of("crawlJS", true, "useHighPerfJsEval", true, "takeScreenshot", true));
    Content content = fetch(fetcher, "/page");
    byte[] png = Base64.getDecoder().decode(content.getFirstString(WebFetcher.SCREENSHOT_FIELD));
    assertEquals("PNG", new String(png, 1, 3, UTF_8));
    assertTrue(content.getLinks().contains(base + "/sub/a.html"));
  }

  @Test
  public void aLostLoginSessionIsRebuiltOnceAndTheOldBrowserQuits() throws Exception {
    AtomicInteger logins = new AtomicInteger();
    CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    PAGES.put("/countedlogin", ex -> {
      logins.incrementAndGet();
      login(ex, "user=bob&password=secret");
    });
    PAGES.put("/lost", ex -> respond(ex, 302, "text/plain", "login again"));
    PAGES.put("/held", ex -> {
      held.countDown();
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      respond(ex, 302, "text/plain", "login again");
    });
    useChromedriver();
    WebFetcher fetcher = start(Map.of("credentialsFile", loginCredentials("form", "action", "/countedlogin"),
        "crawlJS", true, "useHighPerfJsEval", true));
    fetch(fetcher, "/page");
    ExecutorService other = Executors.newSingleThreadExecutor();
    Future<Content> stale = other.submit(() -> fetch(fetcher, "/held"));
    held.await();
    try {
      fetch(fetcher, "/lost");
      fail("a lost session passed");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("302"));
    }
    // the rebuilt client logs in again and its browser renders, while the held fetch still waits
    fetch(fetcher, "/page");
    release.countDown();
    try {
      stale.get();
      fail("a lost session passed");
    } catch (ExecutionException e) {
      assertTrue(e.getCause().getMessage().contains("302"));
    } finally {
      other.shutdown();
    }
    fetch(fetcher, "/page");
    assertEquals(2, logins.get());
    assertEquals(1, ProcessHandle.current().descendants()
        .filter(p -> p.info().command().orElse("").contains("chromedriver")).count());
  }

  @Test
  public void kerberosSignsRequests() throws Exception {
    assertTrue(validationErrors(view(Map.of("kerberosEnabled", true), Map.of("id", "web"), null)).containsKey("kerberosPrincipal"));
    WebFetcher fetcher = start(Map.of("kerberosEnabled", true, "kerberosPrincipal", "crawler@EXAMPLE.ORG", "kerberosPassword", "pw"));
    assertTrue(new String(fetch(fetcher, "/echo").getRawContent(), UTF_8).startsWith("Negotiate "));
  }

  @Test
  public void aNamedParserSplitsArchivesAndParsesPages() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (String name : new String[] { "a.txt", "b.txt" }) {
        out.putNextEntry(new ZipEntry(name));
        out.write(name.getBytes(UTF_8));
      }
    }
    PAGES.put("/archive.zip", ex -> respond(ex, 200, "application/zip", zip.toByteArray()));
    WebFetcher fetcher = start(view(Map.of(), Map.of("id", "web", "parser", "default"), null));
    Content archive = fetch(fetcher, "/archive.zip");
    assertEquals("Container", archive.getType());
    EmbeddedContent[] parts = archive.getEmbeddedContent();
    assertEquals(base + "/archive.zip" + EmbeddedContent.SEP_CHAR + "b.txt", parts[1].getId());
    assertEquals("b.txt", new String(parts[1].getRawContent(), UTF_8));

    Content page = fetch(fetcher, "/page");
    assertEquals("Home", page.getFirstString("title"));
    assertEquals("default", page.getFirstString("parser"));
  }

  @Test
  public void validateConfigReportsBadSettings() throws Exception {
    try {
      new WebFetcher().validateConfig(view(Map.of("maxSizeBytes", 0), Map.of("id", "web"), null));
      fail("maxSizeBytes 0 passed");
    } catch (CrawlConfigException e) {
      assertTrue(e.getErrors().containsKey("maxSizeBytes"));
    }
    System.setProperty("var.dir", tmp.newFolder().getPath());
    Map<String, String> errors = validationErrors(view(Map.of("timeoutMS", 0, "defaultCharSet", "no-such-charset",
        "useHighPerfJsEval", true), Map.of("id", "web"), null, base + "/page", base + "/page#top"));
    assertEquals(Set.of("timeoutMS", "defaultCharSet", "useHighPerfJsEval", "startLinks"), errors.keySet());
  }

  @Test
  public void shutdownEndsHelperThreadsAndTheBrowser() throws Exception {
    WebFetcher fetcher = start(Map.of("crawlJS", true));
    fetch(fetcher, "/page");
    fetcher.shutdown();
    assertFalse(Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> t.getName().startsWith("webfetcher-helper-" + Thread.currentThread().getId()) && t.isAlive()));
    try {
      fetch(fetcher, "/page");
      fail("fetched after shutdown");
    } catch (RejectedExecutionException e) {
      // the helper executor is gone
    }
  }
}
