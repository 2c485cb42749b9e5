// Stand-in for the host platform's archiving helper.
package com.ixsadex.connectors.utils;

public class ArchivingHelper {
    public static String buildRawDocumentId(String connectorType, String datasourceId, String resourceName) {
        return connectorType + "/" + datasourceId + "/" + resourceName;
    }
}
