// Stand-in for the host platform's connector manager.
package com.ixsadex.connectors.manager;

public class ConnectorManager {
    /** The folder the host keeps its plug-ins in: the "plugins.dir" system property, else "plugins". */
    public String getPluginsDir() {
        return System.getProperty("plugins.dir", "plugins");
    }
}
