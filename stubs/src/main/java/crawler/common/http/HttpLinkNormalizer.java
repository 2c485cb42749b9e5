// Stand-in for the host platform's link normalizer.
package crawler.common.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

public class HttpLinkNormalizer {
  private final boolean appendTrailingSlash;
  private final boolean discardQueries;
  private final boolean discardAnchors;

  public HttpLinkNormalizer(boolean appendTrailingSlash, boolean discardQueries, boolean discardAnchors) {
    this.appendTrailingSlash = appendTrailingSlash;
    this.discardQueries = discardQueries;
    this.discardAnchors = discardAnchors;
  }

  /**
   * Null for what isn't an absolute http(s) URL. Lower-cases scheme and host, drops the default
   * port and percent-encodes what a URL can't hold, in charSet.
   */
  public String normalize(String link, String charSet) throws MalformedURLException, UnsupportedEncodingException {
    Charset charset;
    try {
      charset = Charset.forName(charSet);
    } catch (IllegalArgumentException e) {
      throw new UnsupportedEncodingException(charSet);
    }
    String trimmed = link.trim();
    String lower = trimmed.toLowerCase(Locale.ROOT);
    if (!lower.startsWith("http://") && !lower.startsWith("https://"))
      return null;
    URL url = new URL(encode(trimmed, charset));
    if (url.getHost().isEmpty())
      throw new MalformedURLException("No host in " + link);
    String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
    StringBuilder sb = new StringBuilder(scheme).append("://");
    if (null != url.getUserInfo())
      sb.append(url.getUserInfo()).append('@');
    sb.append(url.getHost().toLowerCase(Locale.ROOT));
    if (-1 != url.getPort() && url.getPort() != url.getDefaultPort())
      sb.append(':').append(url.getPort());
    String path = url.getPath().isEmpty() ? "/" : url.getPath();
    if (appendTrailingSlash && !path.endsWith("/") && !path.substring(path.lastIndexOf('/')).contains("."))
      path += "/";
    sb.append(path);
    if (null != url.getQuery() && !discardQueries)
      sb.append('?').append(url.getQuery());
    if (null != url.getRef() && !discardAnchors)
      sb.append('#').append(url.getRef());
    try {
      return new URL(sb.toString()).toURI().toString();
    } catch (URISyntaxException e) {
      throw new MalformedURLException(e.getMessage());
    }
  }

  private static String encode(String link, Charset charset) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < link.length(); i++) {
      char c = link.charAt(i);
      if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
        sb.append(c);
        continue;
      }
      int end = Character.isHighSurrogate(c) && i + 1 < link.length() ? i + 2 : i + 1;
      for (byte b : link.substring(i, end).getBytes(charset))
        sb.append('%').append(String.format("%02X", b & 0xff));
      i = end - 1;
    }
    return sb.toString();
  }
}
