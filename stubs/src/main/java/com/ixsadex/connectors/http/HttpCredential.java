// Stand-in for the host platform's HTTP credential, read from a credentials JSON file.
package com.ixsadex.connectors.http;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class HttpCredential {
    /** "basic", "digest", "ntlm", "form" or "smartForm". */
    private String type;
    private String host;
    private int port = -1;
    private String userName;
    private String password;
    private String action;
    private Map<String, String> params;
    private String loginUrl;

    public String getType() { return type; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getUserName() { return userName; }
    public String getPassword() { return password; }
    public String getAction() { return action; }
    public Map<String, String> getFormParams() { return params; }
    public String getLoginLink() { return loginUrl; }
}
