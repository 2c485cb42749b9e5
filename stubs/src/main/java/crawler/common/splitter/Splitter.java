// Stand-in for the host platform's splitter, given when the datasource names a parser.
package crawler.common.splitter;

import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Splitter {
  private static final Set<String> ACCEPTED = Set.of("text/html", "text/xml", "application/xml",
      "application/xhtml+xml", "application/atom+xml", "application/rss+xml", "application/rdf+xml", "application/zip");

  private final ParsingComponent parser = new ParsingComponent();

  public boolean shouldSplit(String url, String mimeType) {
    return ACCEPTED.contains(mimeType);
  }

  /** Splits a zip archive into one part per entry, with id url + SEP_CHAR + entry name. */
  public EmbeddedContent[] split(String url, String mimeType, Callable<InputStream> input, CrawlConfig config) throws Exception {
    List<EmbeddedContent> parts = new ArrayList<>();
    try (ZipInputStream zip = new ZipInputStream(input.call())) {
      for (ZipEntry entry; null != (entry = zip.getNextEntry()); ) {
        if (!entry.isDirectory())
          parts.add(new EmbeddedContent(url + EmbeddedContent.SEP_CHAR + entry.getName(), zip.readAllBytes()));
      }
    }
    return parts.toArray(new EmbeddedContent[0]);
  }

  public ParsingComponent getParser() {
    return parser;
  }
}
