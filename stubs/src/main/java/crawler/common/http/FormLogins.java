// Stand-in for the host platform's form logins: posts each "form" credential once.
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormLogins {
  private static final Logger LOG = LoggerFactory.getLogger(FormLogins.class);

  private final HttpCredential[] credentials;
  private final boolean diagnosticMode;
  private boolean loggedIn;

  public FormLogins(HttpCredential[] credentials, boolean diagnosticMode) {
    this.credentials = credentials;
    this.diagnosticMode = diagnosticMode;
  }

  /** The first call posts each form credential's params to its action; cookies stay in the client's store. */
  public synchronized void login(CloseableHttpClient client) throws IOException {
    if (loggedIn)
      return;
    loggedIn = true;
    for (HttpCredential credential : credentials)
      if ("form".equalsIgnoreCase(credential.getType()))
        post(client, credential.getAction(), credential.getFormParams(), HttpClientContext.create(), diagnosticMode);
  }

  static void post(CloseableHttpClient client, String action, Map<String, String> params, HttpClientContext context,
      boolean diagnosticMode) throws IOException {
    HttpPost post = new HttpPost(action);
    List<NameValuePair> pairs = params.entrySet().stream()
        .map(e -> new BasicNameValuePair(e.getKey(), e.getValue())).collect(Collectors.toList());
    post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
    try (CloseableHttpResponse resp = client.execute(post, context)) {
      EntityUtils.consume(resp.getEntity());
      if (diagnosticMode)
        LOG.info("Login form posted to {}: {}", action, resp.getStatusLine());
    }
  }
}
