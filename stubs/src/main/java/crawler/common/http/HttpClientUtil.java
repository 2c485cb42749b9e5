// Stand-in for the host platform's HTTP helpers, on Apache HttpClient 4.5.
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
  /**
   * A pool sized for the fetch threads. With allowAllCertificates any certificate and host name is
   * accepted. useIpAddressForSslConnections is accepted and not used by this stand-in.
   */
  public static PoolingHttpClientConnectionManager makeConnectionManager(int threads, boolean allowAllCertificates,
      boolean useIpAddressForSslConnections) {
    SSLConnectionSocketFactory ssl = SSLConnectionSocketFactory.getSocketFactory();
    if (allowAllCertificates) {
      try {
        SSLContext context = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
        ssl = new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE);
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
    PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
        RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", ssl).build());
    manager.setMaxTotal(2 * Math.max(1, threads));
    manager.setDefaultMaxPerRoute(2 * Math.max(1, threads));
    return manager;
  }

  /** The manager stays open when a client built on it is closed, so a new client can reuse it. */
  public static HttpClientBuilder makeClientBuilder(HttpClientConnectionManager manager, int timeoutMS,
      int retryCount, String proxyUrl, String userAgent, String cookieSpec, CookieStore cookieStore) {
    HttpClientBuilder builder = HttpClients.custom()
        .setConnectionManager(manager)
        .setConnectionManagerShared(true)
        .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeoutMS).setSocketTimeout(timeoutMS)
            .setConnectionRequestTimeout(timeoutMS).setCookieSpec(cookieSpec).build())
        .setRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, false))
        .setUserAgent(userAgent)
        .setDefaultCookieStore(cookieStore);
    if (null != proxyUrl && !proxyUrl.isEmpty())
      builder.setProxy(HttpHost.create(proxyUrl));
    return builder;
  }

  /** Basic and digest credentials as user name and password, NTLM as NT credentials. */
  public static CredentialsProvider makeCredentialsProvider(HttpCredential[] credentials) {
    CredentialsProvider provider = new BasicCredentialsProvider();
    for (HttpCredential c : credentials) {
      AuthScope scope = new AuthScope(c.getHost(), c.getPort());
      if ("ntlm".equalsIgnoreCase(c.getType()))
        provider.setCredentials(scope, new NTCredentials(c.getUserName(), c.getPassword(), null, null));
      else if ("basic".equalsIgnoreCase(c.getType()) || "digest".equalsIgnoreCase(c.getType()))
        provider.setCredentials(scope, new UsernamePasswordCredentials(c.getUserName(), c.getPassword()));
    }
    return provider;
  }

  public static HttpResponse request(CloseableHttpClient client, HttpRequestBase req, HttpContext context,
      ExecutorService executor, int timeoutMS) throws IOException, InterruptedException {
    return timed(req, executor, timeoutMS, () -> client.execute(req, context));
  }

  public static byte[] readEntity(HttpRequestBase req, HttpResponse resp, ExecutorService executor, int timeoutMS)
      throws IOException, InterruptedException {
    return timed(req, executor, timeoutMS,
        () -> null == resp.getEntity() ? new byte[0] : EntityUtils.toByteArray(resp.getEntity()));
  }

  /** Runs the work on the executor; past the time limit the request is aborted and this throws. */
  private static <T> T timed(HttpRequestBase req, ExecutorService executor, int timeoutMS, Callable<T> work)
      throws IOException, InterruptedException {
    Future<T> future = executor.submit(work);
    try {
      return future.get(timeoutMS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      req.abort();
      future.cancel(true);
      throw new IOException("Timed out after " + timeoutMS + " ms: " + req.getURI());
    } catch (ExecutionException e) {
      throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
    }
  }

  /**
   * fetchedID (the last redirect target, else the request URI), mimeType and charSet (when sent),
   * lastModified, etag, contentLength (when known) and headers.
   */
  public static Map<String, Object> parseResponseMetadata(HttpRequestBase req, HttpResponse resp, HttpContext context) {
    Map<String, Object> metadata = new HashMap<>();
    List<URI> redirects = HttpClientContext.adapt(context).getRedirectLocations();
    URI fetched = null == redirects || redirects.isEmpty() ? req.getURI() : redirects.get(redirects.size() - 1);
    metadata.put("fetchedID", fetched.toString());
    Header contentType = resp.getFirstHeader("Content-Type");
    if (null != contentType && contentType.getElements().length > 0) {
      HeaderElement element = contentType.getElements()[0];
      metadata.put("mimeType", element.getName().toLowerCase());
      NameValuePair charSet = element.getParameterByName("charset");
      if (null != charSet)
        metadata.put("charSet", charSet.getValue());
    }
    Header lastModified = resp.getFirstHeader("Last-Modified");
    Date date = null == lastModified ? null : DateUtils.parseDate(lastModified.getValue());
    if (null != date)
      metadata.put("lastModified", date.getTime());
    Header etag = resp.getFirstHeader("ETag");
    if (null != etag)
      metadata.put("etag", etag.getValue());
    if (null != resp.getEntity() && resp.getEntity().getContentLength() >= 0)
      metadata.put("contentLength", resp.getEntity().getContentLength());
    metadata.put("headers", new ArrayList<>(Arrays.asList(resp.getAllHeaders())));
    return metadata;
  }

  /** Adds each "Name: value" line as a request header. */
  public static void putAddedHeadersIntoHttpGet(HttpRequestBase req, String addedHeaders) {
    if (null == addedHeaders)
      return;
    for (String line : addedHeaders.split("\\r?\\n")) {
      int colon = line.indexOf(':');
      if (colon > 0)
        req.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }
  }
}
