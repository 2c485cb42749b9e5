// Stand-in for the host platform's fetched document: id, body, fields, links and embedded parts.
package crawler.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Content {
  public static final Content DELETED = new Content(null, 0L, "Deleted");

  private final String id;
  private final long lastModified;
  private final String signature;
  private final String type;
  private final byte[] raw;
  private final Map<String, List<Object>> fields = new LinkedHashMap<>();
  private final Map<String, Set<String>> hints = new LinkedHashMap<>();
  private final Set<String> links = new LinkedHashSet<>();
  private EmbeddedContent[] embeddedContent;

  public Content(String id, long lastModified, byte[] raw) {
    this(id, lastModified, null, "Document", raw);
  }

  /** A document with no body, such as a "Container". */
  public Content(String id, long lastModified, String type) {
    this(id, lastModified, null, type, null);
  }

  protected Content(String id, long lastModified, String signature, String type, byte[] raw) {
    this.id = id;
    this.lastModified = lastModified;
    this.signature = signature;
    this.type = type;
    this.raw = raw;
  }

  /** A document the crawl drops, with the reason and the metadata that led to it as fields. */
  public static Content createDiscardContent(String id, long lastModified, String signature, String reason,
      Map<String, Object> metadata) {
    Content content = new Content(id, lastModified, signature, "Discard", null);
    content.setString("discardReason", reason);
    metadata.forEach(content::addFieldValue);
    return content;
  }

  public String getId() { return id; }
  public long getLastModified() { return lastModified; }
  public String getSignature() { return signature; }
  public String getType() { return type; }
  public byte[] getRawContent() { return raw; }
  public Set<String> getLinks() { return links; }
  public EmbeddedContent[] getEmbeddedContent() { return embeddedContent; }
  public Set<String> getFieldNames() { return fields.keySet(); }
  public List<Object> getFieldValues(String name) { return fields.getOrDefault(name, Collections.emptyList()); }
  public Set<String> getHints(String name) { return hints.getOrDefault(name, Collections.emptySet()); }

  public void setEmbeddedContent(EmbeddedContent[] embeddedContent) {
    this.embeddedContent = embeddedContent;
  }

  public void addFieldValue(String name, Object value) {
    fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  public void set(String name, Collection<?> values) {
    fields.put(name, new ArrayList<>(values));
  }

  public void setString(String name, String value) {
    set(name, Collections.singletonList(value));
  }

  public void setStrings(String name, List<String> values) {
    set(name, values);
  }

  public String getFirstString(String name) {
    List<Object> values = getFieldValues(name);
    return values.isEmpty() || null == values.get(0) ? null : values.get(0).toString();
  }

  public void addFieldHints(String name, Collection<String> fieldHints) {
    if (null != fieldHints && !fieldHints.isEmpty())
      hints.computeIfAbsent(name, k -> new LinkedHashSet<>()).addAll(fieldHints);
  }

  public void setLinks(Set<String> links) {
    this.links.clear();
    addLinks(links);
  }

  public void addLinks(Set<String> links) {
    this.links.addAll(links);
  }
}
