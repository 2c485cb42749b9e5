/*
 * Tests the JavaScript connector type, which is found through ServiceLoader, along the path a host
 * takes. A datasource map goes to createCrawlConfig, a fetcher is built by reflection and
 * validated, then init runs on the same view, and fetch runs the script with the document id and
 * last-modified time bound. The tests cover how "f.script" is routed into fetcher properties, the
 * schema and input matching, how each kind of script result becomes Content, rejection of empty
 * and broken scripts, and a script that drives an embedded web fetcher against a local HTTP server
 * until shutdown.
 */
package crawler.fetch.impl.script;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.type.JavascriptAndaType;
import com.ixsadex.connectors.anda.type.JavascriptConfig;
import com.sun.net.httpserver.HttpServer;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.Fetcher;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import javax.script.ScriptException;

import org.junit.Test;

public class JavascriptFetcherTest {
  /**
   * findFirst takes whichever AndaType the classpath registers first; the first test asserts it is
   * JavascriptAndaType, and orElseThrow fails class initialisation when none is registered.
   */
  private static final AndaType TYPE = ServiceLoader.load(AndaType.class).findFirst().orElseThrow();

  /**
   * The script sits under "f.script" inside "properties", which is where createCrawlConfig looks
   * for it; Map.of also rejects a null script with an exception.
   */
  static Map<String, Object> datasource(String script) {
    return Map.of("id", "js", "type", JavascriptConfig.TYPE, "properties", Map.of("f.script", script));
  }

  /**
   * validateConfig runs before init on the same view of the fetcher properties, the order a host
   * follows; init is never reached if validation throws.
   */
  static Fetcher start(CrawlConfig config) throws Exception {
    Fetcher fetcher = TYPE.getFetcherClass().getDeclaredConstructor().newInstance();
    CrawlConfig.View<Fetcher> view = config.view(config.getFetcherProperties());
    fetcher.validateConfig(view);
    fetcher.init(view);
    return fetcher;
  }

  /**
   * Fetches id "doc" with lastModified 5 and no signature, so a script combining id and
   * lastModified yields "doc:5".
   */
  static Content fetch(String script) throws Exception {
    return start(TYPE.createCrawlConfig(datasource(script))).fetch("doc", 5L, null);
  }

  @Test
  public void theTypeRoutesTheScriptToTheFetcher() {
    assertTrue(TYPE instanceof JavascriptAndaType);
    assertEquals("Script", TYPE.getCategory());
    assertEquals("JavaScript", TYPE.getTitle());
    assertEquals(JavascriptConfig.DESCRIPTION, TYPE.getDescription());
    CrawlConfig config = TYPE.createCrawlConfig(datasource("'x'"));
    // The "f." prefix is stripped on the way to the fetcher, "f.script" becomes "script", and the
    // key is dropped from the global properties.
    assertEquals(Map.of("script", "'x'"), config.getFetcherProperties());
    assertFalse(config.getGlobalProperties().containsKey("f.script"));
    assertEquals(false, config.getGlobalProperties().get("trackEmbeddedIDs"));
    // With "*" as the only legal scheme, the link checker accepts even a file: URI.
    assertArrayEquals(new String[] { "*" }, (String[]) config.getGlobalProperties().get("legalURISchemes"));
    assertTrue(config.view(Map.of()).getLinkChecker().isLegalLink("file:/tmp/x"));
  }

  @Test
  public void theSchemaDescribesTheConnector() throws Exception {
    ObjectType schema = TYPE.getSchema();
    assertEquals("Javascript-connector", schema.id);
    ObjectType properties = (ObjectType) schema.getProperties().get("properties");
    assertEquals("Properties", properties.title);
    assertEquals(List.of("f.script"), properties.required);
    assertEquals(List.of("code", "javascript"), properties.getProperties().get("f.script").hints);
    assertEquals(List.of("__js__"), properties.getProperties().get("startLinks").defaultValue);
    assertEquals(false, properties.getProperties().get("restrictToTree").defaultValue);
    assertEquals(List.of("www."), properties.getProperties().get("restrictToTreeIgnoredHostPrefixes").defaultValue);
    assertEquals("Exclusive regexes", properties.getProperties().get("excludeRegexes").title);
    assertEquals(7, properties.propertyGroups.size());
    assertEquals(JavascriptConfig.CATEGORY, schema.getProperties().get("category").defaultValue);
    assertTrue(new ObjectMapper().writeValueAsString(schema).contains("\"id\":\"Javascript-connector\""));
  }

  @Test
  public void canHandleJavascriptInputs() {
    assertTrue(TYPE.canHandleInput("crawl.js"));
    assertTrue(TYPE.canHandleInput("javascript:void(0)"));
    assertFalse(TYPE.canHandleInput("http://example.org/"));
  }

  @Test
  public void scriptResultsBecomeContent() throws Exception {
    Content content = fetch("content.addFieldValue('title', id + ':' + lastModified); content");
    assertEquals("doc:5", content.getFirstString("title"));
    assertEquals("hello", new String(fetch("'hello'").getRawContent(), UTF_8));
    // A byte array returned by the script is used as the raw content unchanged.
    assertEquals("raw", new String(fetch("new java.lang.String('raw').getBytes()").getRawContent(), UTF_8));

    // Java.to turns the JS array into a String[], which becomes a Container whose embedded ids are
    // the parent id, SEP_CHAR and the index, so element 1 ("b") gets "doc" + SEP_CHAR + "1".
    Content array = fetch("Java.to(['a', 'b'], 'java.lang.String[]')");
    assertEquals("Container", array.getType());
    assertEquals("doc" + EmbeddedContent.SEP_CHAR + "1", array.getEmbeddedContent()[1].getId());
    assertEquals("b", new String(array.getEmbeddedContent()[1].getRawContent(), UTF_8));
    Content list = fetch("var l = new java.util.ArrayList(); l.add('x'); l");
    assertEquals("x", new String(list.getEmbeddedContent()[0].getRawContent(), UTF_8));
    // A plain object's keys become fields, and such content carries no raw bytes.
    Content object = fetch("({author: 'ann', year: 2020})");
    assertEquals("ann", object.getFirstString("author"));
    assertNull(object.getRawContent());

    try {
      fetch("null");
      fail("null passed");
    } catch (Exception e) {
      assertTrue(e.getMessage().startsWith("Unable to process the returned object"));
    }
    // The ScriptException may be wrapped, so the whole causal chain is searched rather than only
    // the top exception.
    try {
      fetch("this is not javascript");
      fail("a syntax error passed");
    } catch (Exception e) {
      assertTrue(Throwables.getCausalChain(e).stream().anyMatch(t -> t instanceof ScriptException));
    }
  }

  @Test
  public void anEmptyScriptIsRejected() throws Exception {
    CrawlConfig config = TYPE.createCrawlConfig(datasource(""));
    try {
      // Only validation runs here; the error is keyed "script", the stripped name, not "f.script".
      TYPE.getFetcherClass().getDeclaredConstructor().newInstance().validateConfig(config.view(config.getFetcherProperties()));
      fail("an empty script passed");
    } catch (CrawlConfigException e) {
      assertTrue(e.getErrors().containsKey("script"));
    }
  }

  @Test
  public void scriptsCrawlTheWebThroughWebFetcher() throws Exception {
    // Port 0 lets the OS pick a free port, and the handler serves the same page for every path, so
    // the link resolves to base + "/next".
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      byte[] body = "<a href='/next'>next</a>".getBytes(UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/html");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      // The script caches the web fetcher in ctx, so later fetches reuse it; 4000.5 is a
      // fractional number for an Integer setting.
      Fetcher fetcher = start(TYPE.createCrawlConfig(datasource("if (!ctx.containsKey('web'))"
          + " ctx.put('web', _fetcher.getWebFetcher({'f.timeoutMS': 4000.5, 'obeyRobots': false}));"
          + " ctx.get('web').fetch(id, 0, null)")));
      assertEquals(Set.of(base + "/next"), fetcher.fetch(base + "/page", 0L, null).getLinks());
      // After shutdown, a fetch through the cached web fetcher fails with
      // RejectedExecutionException somewhere in its cause chain, so shutting down the outer
      // fetcher also stops the inner one's executor.
      fetcher.shutdown();
      try {
        fetcher.fetch(base + "/page", 0L, null);
        fail("the web fetcher still ran after shutdown");
      } catch (Exception e) {
        assertTrue(Throwables.getCausalChain(e).stream().anyMatch(t -> t instanceof RejectedExecutionException));
      }
    } finally {
      server.stop(0);
    }
  }
}
