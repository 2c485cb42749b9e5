/*
 * Loads HTTP credentials from the JSON array file named by "credentialsFile", turning every read
 * or parse failure into a config error keyed by that property.
 */
package crawler.fetch.impl.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the credentials from the JSON array in the file that "credentialsFile" names.
 */
class HttpCredentialsHelper {
  static HttpCredential[] getCredentials(CrawlConfig.View config) throws CrawlConfigException {
    String file = config.getString("credentialsFile");
    // With no file configured, an empty array comes back and no file is opened.
    if (null == file || file.isEmpty())
      return new HttpCredential[0];
    try {
      return new ObjectMapper().readValue(new File(file), HttpCredential[].class);
    } catch (IOException e) {
      // Jackson's parse errors are IOExceptions, so malformed JSON also lands here with its
      // message.
      throw new CrawlConfigException("credentialsFile", "Cannot read credentials from " + file + ": " + e.getMessage());
    }
  }
}
