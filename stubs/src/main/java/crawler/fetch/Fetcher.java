// Stand-in for the host platform's fetcher contract.
package crawler.fetch;

import crawler.common.Component;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

public interface Fetcher extends Component {
  void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException;

  Content fetch(String id, long lastModified, String signature) throws Exception;

  void validateConfig(CrawlConfig.View config) throws CrawlConfigException;
}
