// Stand-in for the host platform's parsing helper.
package com.ixsadex.connectors.utils;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

public class ParsingHelper {
    public static ParserContext newContext(String resourceName, String mimeType, String rawDocumentId,
            String collectionId, String pipelineId, String parserId) {
        return new ParserContext(resourceName, mimeType, rawDocumentId, collectionId, pipelineId, parserId);
    }
}
