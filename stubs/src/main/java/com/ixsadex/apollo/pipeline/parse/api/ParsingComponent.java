// Stand-in for the host platform's parser: reads the title and text of HTML and XML with jsoup.
package com.ixsadex.apollo.pipeline.parse.api;

import crawler.common.Content;

import java.io.InputStream;
import java.util.function.BiConsumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class ParsingComponent {
    public void parse(InputStream in, ParserContext context, BiConsumer<Content, ParserContext> onDocument,
            BiConsumer<Exception, ParserContext> onError) {
        try {
            String charset = null == context.getCharset() ? "UTF-8" : context.getCharset();
            boolean xml = null != context.getMimeType() && context.getMimeType().contains("xml");
            Document doc = Jsoup.parse(in, charset, context.getResourceName(), xml ? Parser.xmlParser() : Parser.htmlParser());
            Content parsed = new Content(context.getRawDocumentId(), 0L, (byte[]) null);
            parsed.setString("title", doc.title());
            parsed.setString("body", xml ? doc.text() : doc.body().text());
            context.getMetadata().put("parser", context.getParserId());
            context.getMetadata().put("Content-Type", context.getMimeType());
            context.getMetadata().put("Content-Encoding", charset);
            onDocument.accept(parsed, context);
        } catch (Exception e) {
            onError.accept(e, context);
        }
    }
}
