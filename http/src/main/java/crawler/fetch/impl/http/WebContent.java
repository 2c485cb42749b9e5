package crawler.fetch.impl.http;

import crawler.common.Content;

import org.jsoup.nodes.Document;

/**
 * A fetched web page or resource. The signature is a JSON map (etag, canonical_tag); parsed pages
 * also carry their jsoup document.
 */
public class WebContent extends Content {
  private Document document;

  public WebContent(String id, long lastModified, String signature, String type) {
    super(id, lastModified, signature, type, null);
  }

  public WebContent(String id, long lastModified, String signature, byte[] raw) {
    super(id, lastModified, signature, "Document", raw);
  }

  public Document getDocument() {
    return document;
  }

  public void setDocument(Document document) {
    this.document = document;
  }
}
