// Stand-in for the host platform's helper that moves parser metadata onto a document.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import crawler.common.Content;

public class AndaParsingHelper {
    public static void assignParserMetadataFields(ParserContext context, Content content) {
        context.getMetadata().forEach((name, value) -> {
            if (null != value)
                content.setString(name, value);
        });
    }
}
