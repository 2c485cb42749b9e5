// Stand-in for the host platform's crawler user agent.
package crawler.common.http;

public class UserAgent {
  private final String name;
  private final String email;
  private final String webAddr;

  public UserAgent(String name, String email, String webAddr) {
    this.name = name;
    this.email = email;
    this.webAddr = webAddr;
  }

  public String getAgentName() {
    return name;
  }

  /** The name, followed by the web address and email in brackets when given. */
  public String getUserAgentString() {
    String contact = String.join("; ", java.util.stream.Stream.of(webAddr, email)
        .filter(s -> null != s && !s.isEmpty()).toArray(String[]::new));
    return contact.isEmpty() ? name : name + " (" + contact + ")";
  }
}
