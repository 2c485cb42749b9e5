/*
 * Describes the script connector's configuration as annotated fields that SchemaGenerator turns
 * into a schema, and JavascriptAndaType reads its constants and passes this class to
 * processObject. The outer class sets type, title and description and overrides two inherited
 * defaults. The nested Properties class holds the settable fields, most of which take their
 * metadata from AndaCommonProps through SchemaPropertyRef, while its group annotations decide how
 * the properties are laid out.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.anda.config.AndaBaseProps;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * Only the defaults of the inherited category and type_description fields change here; both point
 * at constants below, so editing CATEGORY or DESCRIPTION updates the schema and JavascriptAndaType
 * together.
 */
@SchemaPropertyOverrides(values = {
        @SchemaPropertyOverride(field = "category", defaultValue = JavascriptConfig.CATEGORY),
        @SchemaPropertyOverride(field = "type_description", defaultValue = JavascriptConfig.TYPE_DESCRIPTION),
})
@Schema(
        type = JavascriptConfig.TYPE,
        title = JavascriptConfig.TITLE,
        description = JavascriptConfig.DESCRIPTION)
public class JavascriptConfig extends BaseConfig {
    public static final String TYPE = "Javascript-connector";
    public static final String CATEGORY = "Script";
    public static final String TITLE = "JavaScript";
    public static final String DESCRIPTION = "Connector for document routines written in JavaScript to fetch content from filesystems and websites.";
    // Aliased to DESCRIPTION so the type description default and the schema description cannot
    // drift apart.
    public static final String TYPE_DESCRIPTION = DESCRIPTION;

    // Bare property name; the schema entry prefixes it with "f.", while JavascriptAndaType and
    // JavascriptFetcher use the literal "script" rather than this constant.
    public static final String SCRIPT_PROP = "script";
    public static final String SCRIPT_TITLE = "Script";
    public static final String SCRIPT_DESC = "JavaScript program to fetch documents.";

    // Metadata for this field comes from CommonSchemaPropertyMetadata instead of being declared
    // inline.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private Properties properties;

    @Override
    public Properties getProperties() {
        return properties;
    }

    @SchemaPropertyOverrides(values = {
            @SchemaPropertyOverride(field = "startLinks", required = false, defaultValueArray = "__js__"),
            @SchemaPropertyOverride(field = "restrictToTree", defaultValue = "false"),
            @SchemaPropertyOverride(field = "restrictToTreeIgnoredHostPrefixes", defaultValueArray = "www.")
    })
    @SchemaPropertyGroups({
            // Groups name their properties as plain strings, so a typo or a renamed field is not
            // caught by the compiler and must be checked by hand.
            @SchemaPropertyGroup(label = "Link Discovery", properties = {
                    "restrictToTree",
                    "restrictToTreeAllowSubdomains",
                    "restrictToTreeUseHostAndPath",
                    "restrictToTreeIgnoredHostPrefixes",
            }),
            @SchemaPropertyGroup(label = "Limit Documents", properties = {
                    "depth",
                    "maxItems",
                    "includeExtensions",
                    "includeRegexes",
                    "excludeExtensions",
                    "excludeRegexes"
            }),
            @SchemaPropertyGroup(label = "Crawl Performance", properties = {
                    "chunkSize",
                    "fetchThreads",
                    "fetchDelayMS",
                    "emitThreads",
                    "retryEmit",
                    "failFastOnStartLinkFailure"
            }),
            @SchemaPropertyGroup(label = "Dedupe", properties = {
                    "dedupe",
                    "dedupeSaveSignature",
                    "dedupeField",
                    "dedupeScript"
            }),
            @SchemaPropertyGroup(label = "Recrawl Rules", properties = {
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
            }),
            @SchemaPropertyGroup(label = "Crawl History", properties = {
                    "retainOutlinks",
                    "aliasExpiration",
                    "crawlDBType",
                    "indexCrawlDBToSolr"
            }),
            @SchemaPropertyGroup(label = "Field Mapping", properties = { "initial_mapping" })
    })
    private static class Properties extends AndaBaseProps {
        // Each field below marked with SchemaPropertyRef borrows its schema metadata from
        // AndaCommonProps instead of declaring it here.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeExtensions;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeRegexes;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeExtensions;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeRegexes;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean retainOutlinks;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Integer aliasExpiration;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean restrictToTree;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean restrictToTreeAllowSubdomains;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean restrictToTreeUseHostAndPath;
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> restrictToTreeIgnoredHostPrefixes;
        // The one property in this class defined inline: it is required, exposed as "f.script",
        // and carries the "code" and "javascript" hints.
        @SchemaProperty(title = SCRIPT_TITLE, name = "f." + SCRIPT_PROP, description = SCRIPT_DESC, required = true, hints = {"code", "javascript"})
        private String script;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private String rewriteLinkScript;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean diagnosticMode;
    }
}
