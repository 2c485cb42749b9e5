// Stand-in for the host platform's shared defaults: its dependency injector.
package com.ixsadex.connectors.common.models;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class Defaults {
    public static final Injector injector = Guice.createInjector();
}
