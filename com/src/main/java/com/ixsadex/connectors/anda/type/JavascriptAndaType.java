/*
 * Plugs the script-driven connector into the AndaType framework. It names JavascriptFetcher as the
 * fetcher class, returns "script" as the one fetcher property and fixes four global properties. It
 * also lists the property names for three of the groups that JavascriptConfig declares. Category,
 * description, title and the schema all come from JavascriptConfig, so the two classes must change
 * together, and whether an input suits this type is left to the suggester's JAVASCRIPT check.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.script.JavascriptFetcher;

import java.util.HashMap;
import java.util.Map;

public class JavascriptAndaType extends AndaType {

    public JavascriptAndaType() {
        super(JavascriptConfig.CATEGORY, JavascriptConfig.DESCRIPTION, JavascriptConfig.TITLE);
    }

    @Override
    public Class<? extends Fetcher> getFetcherClass() {
        return JavascriptFetcher.class;
    }

    @Override
    public String[] getFetcherProperties() {
        return new String[] { "script" };
    }

    @Override
    public Map<String, Object> getGlobalStaticProperties() {
        // Double-brace initialisation builds a new anonymous HashMap subclass on every call, so
        // each caller gets its own mutable map.
        return new HashMap<String, Object>() {{
            put("fetchDelayMSPerHost", false);
            put("legalURISchemes", new String[] { "*"});
            put("reevaluateCrawlDBOnStart", false);
            put("trackEmbeddedIDs", false);
        }};
    }

    /**
     * Same names, in the same order, as the "Link Discovery" group in JavascriptConfig; the two
     * lists below likewise match "Limit Documents" and "Recrawl Rules", so renaming a property
     * means editing both files.
     */
    @Override
    protected String[] getLinkDiscoveryProps() {
        return new String[] {
                "restrictToTree",
                "restrictToTreeAllowSubdomains",
                "restrictToTreeUseHostAndPath",
                "restrictToTreeIgnoredHostPrefixes"
        };
    }

    @Override
    protected String[] getLimitDocumentsProps() {
        return new String[] {
                "depth", "maxItems", "includeExtensions", "includeRegexes", "excludeExtensions", "excludeRegexes"
        };
    }

    @Override
    protected String[] getRecrawlRulesProps() {
        return new String[] {
                "refreshAll",
                "refreshStartLinks",
                "refreshErrors",
                "refreshOlderThan",
                "refreshIDPrefixes",
                "refreshIDRegexes",
                "refreshScript",
                "forceRefresh",
                "delete",
                "deleteErrorsAfter"
        };
    }

    @Override
    public ObjectType getSchema() {
        return SchemaGenerator.processObject(JavascriptConfig.class);
    }

    @Override
    public boolean canHandleInput(String input) {
        return Suggester.DataSourceSuggestionChecker.JAVASCRIPT.test(input);
    }

}
