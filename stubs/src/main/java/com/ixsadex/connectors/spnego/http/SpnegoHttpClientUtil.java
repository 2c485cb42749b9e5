// Stand-in for the host platform's Kerberos HTTP client set-up.
package com.ixsadex.connectors.spnego.http;

import com.ixsadex.connectors.spnego.SpnegoAuth;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.HttpClientBuilder;

public class SpnegoHttpClientUtil {
    /** Every request carries "Authorization: Negotiate token". */
    public static void configureHttpClientBuilder(HttpClientBuilder builder, SpnegoAuth auth) {
        builder.addInterceptorLast((HttpRequestInterceptor) (request, context) ->
                request.setHeader("Authorization", "Negotiate " + auth.createToken()));
    }
}
