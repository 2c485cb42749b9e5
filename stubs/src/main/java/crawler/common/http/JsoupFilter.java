// Stand-in for the host platform's content filter on jsoup documents.
package crawler.common.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class JsoupFilter {
  private final List<String> included = new ArrayList<>();
  private final List<String> excluded = new ArrayList<>();
  private String[] rootTags;

  public void addIncludedFilters(String[] selectors) { included.addAll(Arrays.asList(selectors)); }
  public void addIncludedTagIDs(String[] ids) { for (String id : ids) included.add(JsoupUtil.makeIDAttr(id)); }
  public void addIncludedTagClasses(String[] classes) { for (String c : classes) included.add(JsoupUtil.makeClassAttr(c)); }
  public void addIncludedTags(String[] tags) { for (String tag : tags) included.add(JsoupUtil.makeTag(tag)); }
  public void addExcludedFilters(String[] selectors) { excluded.addAll(Arrays.asList(selectors)); }
  public void addExcludedTagIDs(String[] ids) { for (String id : ids) excluded.add(JsoupUtil.makeIDAttr(id)); }
  public void addExcludedTagClasses(String[] classes) { for (String c : classes) excluded.add(JsoupUtil.makeClassAttr(c)); }
  public void addExcludedTags(String[] tags) { for (String tag : tags) excluded.add(JsoupUtil.makeTag(tag)); }

  /** The tags whose content is filtered; null means the body. */
  public void setFilteringRootTags(String[] rootTags) {
    this.rootTags = rootTags;
  }

  /**
   * Removes the excluded elements. With include rules, each root then keeps only the included
   * elements and the path to them.
   */
  public void filter(Document doc) {
    for (Element root : doc.select(null == rootTags ? "body" : String.join(",", rootTags))) {
      for (String selector : excluded)
        root.select(selector).remove();
      if (!included.isEmpty()) {
        Set<Node> kept = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Node> path = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Element element : root.select(String.join(",", included))) {
          kept.add(element);
          path.addAll(element.parents());
        }
        if (!kept.contains(root))
          prune(root, kept, path);
      }
    }
  }

  /** Keeps the kept elements whole, walks into the elements on the path to them, drops the rest. */
  private void prune(Element parent, Set<Node> kept, Set<Node> path) {
    for (Node child : new ArrayList<>(parent.childNodes())) {
      if (kept.contains(child))
        continue;
      if (path.contains(child))
        prune((Element) child, kept, path);
      else
        child.remove();
    }
  }
}
