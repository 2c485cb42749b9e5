// Stand-in for the host platform's smart form logins: fills in the login page's own form.
package crawler.common.http;

import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.FormElement;

public class SmartFormLogins {
  private final HttpCredential[] credentials;
  private final boolean diagnosticMode;
  private boolean loggedIn;

  public SmartFormLogins(HttpCredential[] credentials, boolean diagnosticMode) {
    this.credentials = credentials;
    this.diagnosticMode = diagnosticMode;
  }

  /**
   * The first call loads each smartForm credential's login page, finds the form with a password
   * field, fills its inputs by name from the params and submits it to the form's action.
   */
  public synchronized void login(CloseableHttpClient client, CookieStore cookieStore) throws IOException {
    if (loggedIn)
      return;
    loggedIn = true;
    HttpClientContext context = HttpClientContext.create();
    context.setCookieStore(cookieStore);
    for (HttpCredential credential : credentials) {
      if (!"smartForm".equalsIgnoreCase(credential.getType()))
        continue;
      Document page;
      try (CloseableHttpResponse resp = client.execute(new HttpGet(credential.getLoginLink()), context)) {
        page = Jsoup.parse(EntityUtils.toString(resp.getEntity()), credential.getLoginLink());
      }
      FormElement form = page.select("form").forms().stream()
          .filter(f -> !f.select("input[type=password]").isEmpty()).findFirst()
          .orElseThrow(() -> new IOException("No login form at " + credential.getLoginLink()));
      Map<String, String> values = new LinkedHashMap<>();
      for (Connection.KeyVal keyVal : form.formData())
        values.put(keyVal.key(), keyVal.value());
      values.putAll(credential.getFormParams());
      String action = form.absUrl("action");
      FormLogins.post(client, action.isEmpty() ? credential.getLoginLink() : action, values, context, diagnosticMode);
    }
  }
}
