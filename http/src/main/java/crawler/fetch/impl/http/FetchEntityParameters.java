/*
 * Gathers the response details for one fetched entity as a mutable builder: builder() returns a
 * fresh instance with null, zero and false fields, each with* call sets one field and returns the
 * same object, and build() hands that object back. Because nothing is copied or checked, calling a
 * with* method after build() changes the built value, and any field never set keeps its default.
 */
package crawler.fetch.impl.http;

import crawler.common.Content;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * What WebFetcher.handleFetchEntity needs of one response. Built with builder(), the with* calls
 * and build().
 */
class FetchEntityParameters {
  private String parseCharSet;
  private HttpGet req;
  private HttpResponse resp;
  private String mimeType;
  private String origID;
  private Content content;
  /**
   * Boxed, so an unset value stays null and can be told apart from a zero timestamp.
   */
  private Long newLastModified;
  private Map<String, String> signatureMap;
  private String charSet;
  /**
   * Defaults to 0 when withRedirectCounter is never called.
   */
  private int redirectCounter;
  private boolean parseable;
  private String fetchedID;
  private boolean crawlJS;

  static FetchEntityParameters builder() {
    return new FetchEntityParameters();
  }

  FetchEntityParameters withParseCharSet(String parseCharSet) { this.parseCharSet = parseCharSet; return this; }
  FetchEntityParameters withReq(HttpGet req) { this.req = req; return this; }
  FetchEntityParameters withResp(HttpResponse resp) { this.resp = resp; return this; }
  FetchEntityParameters withMimeType(String mimeType) { this.mimeType = mimeType; return this; }
  FetchEntityParameters withOrigID(String origID) { this.origID = origID; return this; }
  FetchEntityParameters withContent(Content content) { this.content = content; return this; }
  FetchEntityParameters withNewLastModified(Long newLastModified) { this.newLastModified = newLastModified; return this; }
  FetchEntityParameters withSignatureMap(Map<String, String> signatureMap) { this.signatureMap = signatureMap; return this; }
  FetchEntityParameters withCharSet(String charSet) { this.charSet = charSet; return this; }
  FetchEntityParameters withRedirectCounter(int redirectCounter) { this.redirectCounter = redirectCounter; return this; }
  FetchEntityParameters withParseable(boolean parseable) { this.parseable = parseable; return this; }
  FetchEntityParameters withFetchedID(String fetchedID) { this.fetchedID = fetchedID; return this; }
  FetchEntityParameters withCrawlJS(boolean crawlJS) { this.crawlJS = crawlJS; return this; }

  /**
   * Returns this same instance without validation, so required fields may still be null.
   */
  FetchEntityParameters build() {
    return this;
  }

  String getParseCharSet() { return parseCharSet; }
  HttpGet getReq() { return req; }
  HttpResponse getResp() { return resp; }
  String getMimeType() { return mimeType; }
  String getOrigID() { return origID; }
  Long getNewLastModified() { return newLastModified; }
  Map<String, String> getSignatureMap() { return signatureMap; }
  String getCharSet() { return charSet; }
  int getRedirectCounter() { return redirectCounter; }
  boolean isParseable() { return parseable; }
  String getFetchedID() { return fetchedID; }
  boolean isCrawlJS() { return crawlJS; }
}
