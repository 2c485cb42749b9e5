// Stand-in for the host platform's parser context: what is parsed, for whom, and what the parser found.
package com.ixsadex.apollo.pipeline.parse.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParserContext {
    private final String resourceName;
    private final String mimeType;
    private final String rawDocumentId;
    private final String parserId;
    private final Map<String, String> metadata = new LinkedHashMap<>();
    private String charset;

    public ParserContext(String resourceName, String mimeType, String rawDocumentId, String collectionId,
            String pipelineId, String parserId) {
        this.resourceName = resourceName;
        this.mimeType = mimeType;
        this.rawDocumentId = rawDocumentId;
        this.parserId = parserId;
        metadata.put("collection", collectionId);
        metadata.put("pipeline", pipelineId);
    }

    public String getResourceName() { return resourceName; }
    public String getMimeType() { return mimeType; }
    public String getRawDocumentId() { return rawDocumentId; }
    public String getParserId() { return parserId; }
    public Map<String, String> getMetadata() { return metadata; }
    public String getCharset() { return charset; }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
