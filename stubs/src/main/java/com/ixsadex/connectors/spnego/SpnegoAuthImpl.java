// Stand-in for the host platform's Kerberos sign-in: checks its inputs, talks to no KDC.
package com.ixsadex.connectors.spnego;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.login.LoginException;

import org.ietf.jgss.Oid;

public class SpnegoAuthImpl implements SpnegoAuth {
    private final String spn;
    private final String principal;
    private final String keytabFile;
    private final String keytabBase64;
    private final String password;
    private boolean loggedIn;

    public SpnegoAuthImpl(String loginContextName, String spn, Oid nameType, String principal, String keytabFile,
            String keytabBase64, String password, boolean diagnosticMode) {
        this.spn = spn;
        this.principal = principal;
        this.keytabFile = keytabFile;
        this.keytabBase64 = keytabBase64;
        this.password = password;
    }

    /** Fails without a principal, or without a readable keytab file, a base64 keytab or a password. */
    @Override
    public void initLoginContext() throws LoginException {
        if (isEmpty(principal))
            throw new LoginException("No Kerberos principal");
        boolean keytab = !isEmpty(keytabFile) && new File(keytabFile).canRead();
        if (!keytab && isEmpty(keytabBase64) && isEmpty(password))
            throw new LoginException("No readable keytab, base64 keytab or password for " + principal);
        loggedIn = true;
    }

    @Override
    public String createToken() {
        if (!loggedIn)
            throw new IllegalStateException("Not logged in");
        // The token is only the principal and SPN text in base64, unlike a real SPNEGO sign-in,
        // whose token is a GSS-API token holding a Kerberos ticket.
        String ticket = principal + (isEmpty(spn) ? "" : " " + spn);
        return Base64.getEncoder().encodeToString(ticket.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        loggedIn = false;
    }

    private static boolean isEmpty(String s) {
        return null == s || s.isEmpty();
    }
}
