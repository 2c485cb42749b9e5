// Stand-in for the host platform's robots.txt rules, parsed by crawler-commons.
package crawler.common.http;

import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRules;
import crawlercommons.robots.SimpleRobotRulesParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class RobotsTxt {
  private final UserAgent userAgent;
  private final String addedHeaders;
  private final Map<String, BaseRobotRules> rulesByHost = new ConcurrentHashMap<>();
  private final Map<String, Long> nextVisit = new ConcurrentHashMap<>();

  public RobotsTxt(UserAgent userAgent, String addedHeaders) {
    this.userAgent = userAgent;
    this.addedHeaders = addedHeaders;
  }

  public boolean isAllowed(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS)
      throws MalformedURLException {
    return rules(url, client, executor, timeoutMS).isAllowed(url);
  }

  /** Waits until the host's Crawl-delay has passed since the last request to it. */
  public void delay(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS)
      throws InterruptedException, MalformedURLException {
    long crawlDelay = rules(url, client, executor, timeoutMS).getCrawlDelay();
    if (crawlDelay <= 0)
      return;
    String host = hostKey(url);
    long wait;
    synchronized (nextVisit) {
      long now = System.currentTimeMillis();
      long next = Math.max(now, nextVisit.getOrDefault(host, 0L));
      nextVisit.put(host, next + crawlDelay);
      wait = next - now;
    }
    if (wait > 0)
      Thread.sleep(wait);
  }

  private static String hostKey(String url) throws MalformedURLException {
    URL u = new URL(url);
    return u.getProtocol() + "://" + u.getAuthority();
  }

  /** Fetched once per host; a robots.txt that can't be had allows everything. */
  private BaseRobotRules rules(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS)
      throws MalformedURLException {
    String host = hostKey(url);
    BaseRobotRules rules = rulesByHost.get(host);
    if (null != rules)
      return rules;
    rules = new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_ALL);
    HttpGet get = new HttpGet(host + "/robots.txt");
    HttpClientUtil.putAddedHeadersIntoHttpGet(get, addedHeaders);
    try {
      HttpResponse resp = HttpClientUtil.request(client, get, new BasicHttpContext(), executor, timeoutMS);
      byte[] body = HttpClientUtil.readEntity(get, resp, executor, timeoutMS);
      Header type = resp.getFirstHeader("Content-Type");
      if (200 == resp.getStatusLine().getStatusCode())
        rules = new SimpleRobotRulesParser().parseContent(get.getURI().toString(), body,
            null == type ? "text/plain" : type.getValue(),
            Collections.singletonList(userAgent.getAgentName().split("/")[0].toLowerCase(Locale.ROOT)));
    } catch (IOException e) {
      // no robots.txt: allowed
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      get.releaseConnection();
    }
    rulesByHost.put(host, rules);
    return rules;
  }
}
