// Stand-in for the host platform's Kerberos (SPNEGO) sign-in, a service that can't be had here.
package com.ixsadex.connectors.spnego;

import javax.security.auth.login.LoginException;

public interface SpnegoAuth {
    void initLoginContext() throws LoginException;

    /** The token sent after "Negotiate" in the Authorization header. */
    String createToken();

    void close();
}
