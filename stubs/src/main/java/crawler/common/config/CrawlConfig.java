// Stand-in for the host platform's crawl configuration: one crawl of one datasource.
package crawler.common.config;

import com.ixsadex.connectors.common.models.Checkpoint;

import crawler.common.splitter.Splitter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CrawlConfig {
  private final Map<String, Object> datasource;
  private final Map<String, Object> globals;
  private final Map<String, Object> fetcherProperties;
  private final LinkChecker linkChecker;
  private final Checkpoint checkpoint;

  /**
   * The datasource gives id, type, collection, pipeline, parser and checkpoint. Without link
   * properties the crawl has no link checker.
   */
  @SuppressWarnings("unchecked")
  public CrawlConfig(Map<String, Object> datasource, Map<String, Object> globals,
      Map<String, Object> fetcherProperties, Map<String, Object> linkProperties) {
    this.datasource = datasource;
    this.globals = Collections.synchronizedMap(new HashMap<>(globals));
    this.fetcherProperties = fetcherProperties;
    this.linkChecker = null == linkProperties ? null : new LinkChecker(linkProperties);
    Object cp = datasource.get("checkpoint");
    this.checkpoint = cp instanceof Map ? new Checkpoint((Map<String, Object>) cp) : null;
  }

  public String getID() { return str(datasource.get("id")); }
  public String getConnectorType() { return str(datasource.get("type")); }
  public String getCollectionId() { return str(datasource.get("collection")); }
  public String getPipelineId() { return str(datasource.get("pipeline")); }
  public String getParserId() { return str(datasource.get("parser")); }
  public Checkpoint getCheckpoint() { return checkpoint; }
  public Map<String, Object> getGlobalProperties() { return globals; }
  public Map<String, Object> getFetcherProperties() { return fetcherProperties; }

  public <T> View<T> view(Map<String, Object> own) {
    return new View<>(own);
  }

  static String str(Object v) {
    return null == v ? null : v.toString();
  }

  static Long num(String key, Object v) {
    if (null == v) return null;
    if (v instanceof Integer || v instanceof Long || v instanceof Short) return ((Number) v).longValue();
    try {
      if (v instanceof String) return Long.valueOf(((String) v).trim());
    } catch (NumberFormatException e) {
      // reported below
    }
    throw new PropertyException("Property " + key + " is not an integral number: " + v);
  }

  static boolean bool(Object v, boolean def) {
    return null == v ? def : v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString());
  }

  static String[] array(Object v) {
    if (null == v) return null;
    if (v instanceof String[]) return (String[]) v;
    if (v instanceof Collection) return ((Collection<?>) v).stream().map(String::valueOf).toArray(String[]::new);
    if (v instanceof Object[]) return Arrays.stream((Object[]) v).map(String::valueOf).toArray(String[]::new);
    return new String[] { v.toString() };
  }

  /**
   * What one component sees: its own properties, and the crawl's global ones.
   */
  public class View<T> {
    private final Map<String, Object> own;

    View(Map<String, Object> own) {
      this.own = null == own ? new HashMap<>() : new HashMap<>(own);
    }

    public String getString(String k) { return str(own.get(k)); }
    public String getString(String k, String def) { return own.containsKey(k) ? getString(k) : def; }
    public Integer getInteger(String k) { Long l = num(k, own.get(k)); return null == l ? null : l.intValue(); }
    public Integer getInteger(String k, Integer def) { return own.containsKey(k) ? getInteger(k) : def; }
    public Long getLong(String k, Long def) { return own.containsKey(k) ? num(k, own.get(k)) : def; }
    public boolean getBoolean(String k) { return bool(own.get(k), false); }
    public boolean getBoolean(String k, boolean def) { return bool(own.get(k), def); }
    public String[] getStringArray(String k) { return array(own.get(k)); }
    public boolean hasProperty(String k) { return own.containsKey(k); }

    public boolean getGlobalBoolean(String k, boolean def) { return bool(globals.get(k), def); }
    public Integer getGlobalInteger(String k) { Long l = num(k, globals.get(k)); return null == l ? null : l.intValue(); }
    public String[] getGlobalStringArray(String k) { return array(globals.get(k)); }
    public String[] getGlobalStringArray(String k, String[] def) { return globals.containsKey(k) ? array(globals.get(k)) : def; }
    public void setGlobalStringArray(String k, String[] v) { globals.put(k, v); }

    public int getThreadCount() {
      Integer threads = getGlobalInteger("fetchThreads");
      return null == threads ? 1 : threads;
    }

    public String getID() { return CrawlConfig.this.getID(); }
    public Splitter getSplitter() { return null == getParserId() ? null : new Splitter(); }
    public CrawlConfig getFullConfig() { return CrawlConfig.this; }
    public boolean hasLinkChecker() { return null != linkChecker; }
    public LinkChecker getLinkChecker() { return linkChecker; }
  }

  /**
   * Decides which links the crawl may follow, by scheme, by the tree of the start links, and by
   * extension and regex.
   */
  public class LinkChecker {
    private final Map<String, Object> props;
    private final List<Pattern> includeRegexes;
    private final List<Pattern> excludeRegexes;

    LinkChecker(Map<String, Object> props) {
      this.props = props;
      this.includeRegexes = patterns(props.get("includeRegexes"));
      this.excludeRegexes = patterns(props.get("excludeRegexes"));
    }

    private List<Pattern> patterns(Object regexes) {
      String[] a = array(regexes);
      return null == a ? List.of() : Arrays.stream(a).map(Pattern::compile).collect(Collectors.toList());
    }

    public boolean isLegalLink(String url) {
      URI uri;
      try {
        uri = new URI(url);
      } catch (URISyntaxException e) {
        return false;
      }
      String[] schemes = globals.containsKey("legalURISchemes") ? array(globals.get("legalURISchemes")) : new String[] { "http", "https" };
      List<String> legal = Arrays.asList(schemes);
      if (!legal.contains("*") && (null == uri.getScheme() || !legal.contains(uri.getScheme().toLowerCase(Locale.ROOT))))
        return false;
      if (bool(props.get("restrictToTree"), false) && !inTree(uri))
        return false;
      String path = null == uri.getPath() ? "" : uri.getPath().toLowerCase(Locale.ROOT);
      String name = path.substring(path.lastIndexOf('/') + 1);
      String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
      String[] a;
      if (null != (a = array(props.get("includeExtensions"))) && a.length > 0 && !hasExtension(a, ext)) return false;
      if (null != (a = array(props.get("excludeExtensions"))) && hasExtension(a, ext)) return false;
      if (!includeRegexes.isEmpty() && !matches(includeRegexes, url)) return false;
      return !matches(excludeRegexes, url);
    }

    private boolean hasExtension(String[] extensions, String ext) {
      return Arrays.stream(extensions).anyMatch(e -> e.replaceFirst("^\\.", "").equalsIgnoreCase(ext));
    }

    private boolean matches(List<Pattern> regexes, String url) {
      return regexes.stream().anyMatch(p -> p.matcher(url).find());
    }

    private boolean inTree(URI uri) {
      String[] starts = array(globals.get("startLinks"));
      for (String start : null == starts ? new String[0] : starts) {
        URI s;
        try {
          s = new URI(start);
        } catch (URISyntaxException e) {
          continue;
        }
        if (null == s.getHost() || null == uri.getHost()) continue;
        String host = stripPrefix(uri.getHost()), startHost = stripPrefix(s.getHost());
        boolean hostOk = host.equals(startHost)
            || (bool(props.get("restrictToTreeAllowSubdomains"), false) && host.endsWith("." + startHost));
        String startPath = null == s.getPath() ? "" : s.getPath();
        String dir = startPath.substring(0, startPath.lastIndexOf('/') + 1);
        if (hostOk && (!bool(props.get("restrictToTreeUseHostAndPath"), false) || (null != uri.getPath() && uri.getPath().startsWith(dir))))
          return true;
      }
      return false;
    }

    private String stripPrefix(String host) {
      host = host.toLowerCase(Locale.ROOT);
      String[] prefixes = array(props.get("restrictToTreeIgnoredHostPrefixes"));
      for (String prefix : null == prefixes ? new String[0] : prefixes)
        if (host.startsWith(prefix)) return host.substring(prefix.length());
      return host;
    }
  }
}
