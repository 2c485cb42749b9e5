/*
 * Declares the fetcher's numeric settings as a schema: each field carries a "f."-prefixed schema
 * name and a display title. BaseConfig callers reach them through getProperties, and the common
 * metadata class is attached by reference on the properties field. Every setting is an Integer
 * except the browser quit timeout, which is a Long, so whatever reads this schema gets one of
 * those two number types per name.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

/**
 * The web fetcher's schema: the number properties that WebFetcher reads, under their "f." names,
 * so that JavascriptFetcher.getWebFetcher narrows script numbers to these types.
 */
public class WebConfig extends BaseConfig {
    /**
     * The reference to CommonSchemaPropertyMetadata is declared on this field, so it sits
     * alongside the nested Properties class rather than inside it.
     */
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private Properties properties;

    /**
     * Returns the field as it stands; nothing in this class assigns it, so the value depends on
     * how the config object is populated.
     */
    @Override
    public Properties getProperties() {
        return properties;
    }

    /**
     * The Java field names drop the "f." prefix that the schema names carry; renaming a field
     * leaves the schema name unchanged, while editing a name attribute changes which key the
     * setting is read under.
     */
    private static class Properties {
        @SchemaProperty(name = "f.timeoutMS", title = "Request timeout (ms)")
        private Integer timeoutMS;
        @SchemaProperty(name = "f.requestRetryCount", title = "Request retries")
        private Integer requestRetryCount;
        @SchemaProperty(name = "f.maxSizeBytes", title = "Max document size (bytes)")
        private Integer maxSizeBytes;
        @SchemaProperty(name = "f.canonicalTagsRedirectLimit", title = "Canonical tag redirect limit")
        private Integer canonicalTagsRedirectLimit;
        @SchemaProperty(name = "f.jsPageLoadTimeout", title = "JavaScript page load timeout (ms)")
        private Integer jsPageLoadTimeout;
        @SchemaProperty(name = "f.jsScriptTimeout", title = "JavaScript script timeout (ms)")
        private Integer jsScriptTimeout;
        @SchemaProperty(name = "f.jsAjaxTimeout", title = "JavaScript AJAX timeout (ms)")
        private Integer jsAjaxTimeout;
        @SchemaProperty(name = "f.requestCounterMinWaitMs", title = "Request counter min wait (ms)")
        private Integer requestCounterMinWaitMs;
        @SchemaProperty(name = "f.requestCounterMaxWaitMs", title = "Request counter max wait (ms)")
        private Integer requestCounterMaxWaitMs;
        @SchemaProperty(name = "f.extraLoadTimeMs", title = "Extra page load time (ms)")
        private Integer extraLoadTimeMs;
        @SchemaProperty(name = "f.extraPageLoadDeltaChars", title = "Extra page load delta (chars)")
        private Integer extraPageLoadDeltaChars;
        /**
         * This is the only Long in the schema, so a value given under this name is typed as a long
         * while every other setting here is typed as an int.
         */
        @SchemaProperty(name = "f.quitTimeoutMs", title = "Browser quit timeout (ms)")
        private Long quitTimeoutMs;
        @SchemaProperty(name = "f.viewportWidth", title = "Viewport width")
        private Integer viewportWidth;
        @SchemaProperty(name = "f.viewportHeight", title = "Viewport height")
        private Integer viewportHeight;
        @SchemaProperty(name = "f.deviceScreenFactor", title = "Device scale factor")
        private Integer deviceScreenFactor;
        @SchemaProperty(name = "f.mobileScreenWidth", title = "Mobile screen width")
        private Integer mobileScreenWidth;
        @SchemaProperty(name = "f.mobileScreenHeight", title = "Mobile screen height")
        private Integer mobileScreenHeight;
    }
}
