// Stand-in for the host platform's document embedded in another (an archive entry, a script's part).
package crawler.common;

public class EmbeddedContent extends Content {
  /** Joins a container's id and the part's name into the part's id. */
  public static final char SEP_CHAR = '#';

  public EmbeddedContent(String id, byte[] raw) {
    super(id, 0L, raw);
  }
}
