// Stand-in for the host platform's component contract.
package crawler.common;

public interface Component {
  void shutdown();
}
