// Stand-in for the host platform's runner: loads the connector types and crawls a datasource.
package crawler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.anda.AndaType;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.fetch.Fetcher;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * crawl schema TYPE | suggest INPUT | crawl DATASOURCE.json
 */
public class Crawl {
  public static void main(String[] args) throws Exception {
    if (2 != args.length) {
      System.err.println("Usage: Crawl schema <type> | suggest <input> | crawl <datasource.json>");
      System.exit(2);
    }
    int status = 0;
    if ("schema".equals(args[0])) {
      AndaType type = find(args[1]);
      if (null == type) {
        System.err.println("No connector type " + args[1]);
        status = 1;
      } else {
        System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(type.getSchema()));
      }
    } else if ("suggest".equals(args[0])) {
      for (AndaType type : ServiceLoader.load(AndaType.class))
        if (type.canHandleInput(args[1]))
          System.out.println(type.getSchema().id + " (" + type.getTitle() + ")");
    } else {
      status = crawl(new File(args[1]));
    }
    System.exit(status);
  }

  static AndaType find(String typeId) {
    for (AndaType type : ServiceLoader.load(AndaType.class))
      if (typeId.equals(type.getSchema().id))
        return type;
    return null;
  }

  @SuppressWarnings("unchecked")
  static int crawl(File file) throws Exception {
    Map<String, Object> datasource = new ObjectMapper().readValue(file, Map.class);
    AndaType type = find(String.valueOf(datasource.get("type")));
    if (null == type) {
      System.err.println("No connector type " + datasource.get("type"));
      return 1;
    }
    Map<String, Object> properties = datasource.get("properties") instanceof Map ? (Map<String, Object>) datasource.get("properties") : Map.of();
    ObjectType schema = (ObjectType) type.getSchema().getProperties().get("properties");
    List<String> missing = schema.required.stream().filter(name -> !properties.containsKey(name)).collect(Collectors.toList());
    missing.forEach(name -> System.out.println("Config error: " + name + ": required property is missing"));
    if (!missing.isEmpty())
      return 1;
    CrawlConfig config = type.createCrawlConfig(datasource);
    Fetcher fetcher = type.getFetcherClass().getDeclaredConstructor().newInstance();
    CrawlConfig.View<Fetcher> view = config.view(config.getFetcherProperties());
    try {
      fetcher.validateConfig(view);
    } catch (CrawlConfigException e) {
      e.getErrors().forEach((key, message) -> System.out.println("Config error: " + key + ": " + message));
      return 1;
    }
    fetcher.init(view);
    int depth = number(config.getGlobalProperties().get("depth"));
    int maxItems = number(config.getGlobalProperties().get("maxItems"));
    Deque<SimpleEntry<String, Integer>> queue = new ArrayDeque<>();
    for (String link : view.getGlobalStringArray("startLinks", new String[0]))
      queue.add(new SimpleEntry<>(link, 0));
    Set<String> seen = new HashSet<>();
    int fetched = 0;
    int failed = 0;
    try {
      while (!queue.isEmpty() && (maxItems < 0 || fetched < maxItems)) {
        SimpleEntry<String, Integer> next = queue.poll();
        if (!seen.add(next.getKey()))
          continue;
        fetched++;
        try {
          Content content = fetcher.fetch(next.getKey(), 0L, null);
          print(next.getKey(), content);
          if (depth < 0 || next.getValue() < depth)
            for (String link : content.getLinks())
              if (!view.hasLinkChecker() || view.getLinkChecker().isLegalLink(link))
                queue.add(new SimpleEntry<>(link, next.getValue() + 1));
        } catch (Exception e) {
          failed++;
          System.out.println("FAILED " + next.getKey() + ": " + e);
        }
      }
    } finally {
      fetcher.shutdown();
    }
    System.out.println("Crawled " + fetched + " ids; " + failed + " failed");
    return 0;
  }

  private static int number(Object value) {
    return value instanceof Number ? ((Number) value).intValue() : null == value ? -1 : Integer.parseInt(value.toString());
  }

  private static void print(String id, Content content) {
    String fetchedId = null == content.getId() || id.equals(content.getId()) ? "" : " -> " + content.getId();
    System.out.println("== " + id + fetchedId + " [" + content.getType() + "]");
    for (String name : content.getFieldNames()) {
      String values = content.getFieldValues(name).toString().replaceAll("\\s+", " ");
      System.out.println("  " + name + ": " + (values.length() > 100 ? values.substring(0, 100) + "..." : values));
    }
    if (null != content.getRawContent())
      System.out.println("  body: " + content.getRawContent().length + " bytes");
    System.out.println("  links: " + content.getLinks().size());
    EmbeddedContent[] parts = content.getEmbeddedContent();
    if (null != parts) {
      List<String> ids = Arrays.stream(parts).map(Content::getId).collect(Collectors.toList());
      System.out.println("  embedded: " + ids);
    }
  }
}
