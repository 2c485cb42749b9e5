// Stand-in for the host platform's sitemap reader, parsed by crawler-commons.
package crawler.common.http;

import crawlercommons.sitemaps.AbstractSiteMap;
import crawlercommons.sitemaps.SiteMap;
import crawlercommons.sitemaps.SiteMapIndex;
import crawlercommons.sitemaps.SiteMapParser;
import crawlercommons.sitemaps.SiteMapURL;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class Sitemaps {
  /**
   * The sitemap's URLs, following sitemap indexes. When startJobDate > 0, URLs last modified
   * before it are left out.
   */
  public static Set<String> getLinks(String url, CloseableHttpClient client, ExecutorService executor, int timeoutMS,
      long startJobDate) throws Exception {
    Set<String> links = new LinkedHashSet<>();
    HttpGet get = new HttpGet(url);
    try {
      HttpResponse resp = HttpClientUtil.request(client, get, new BasicHttpContext(), executor, timeoutMS);
      AbstractSiteMap sitemap = new SiteMapParser(false).parseSiteMap(
          HttpClientUtil.readEntity(get, resp, executor, timeoutMS), new URL(url));
      if (sitemap.isIndex()) {
        for (AbstractSiteMap child : ((SiteMapIndex) sitemap).getSitemaps())
          links.addAll(getLinks(child.getUrl().toString(), client, executor, timeoutMS, startJobDate));
      } else {
        for (SiteMapURL u : ((SiteMap) sitemap).getSiteMapUrls())
          if (startJobDate <= 0 || null == u.getLastModified() || u.getLastModified().getTime() >= startJobDate)
            links.add(u.getUrl().toString());
      }
    } finally {
      get.releaseConnection();
    }
    return links;
  }
}
