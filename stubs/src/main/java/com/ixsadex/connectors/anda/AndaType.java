// Stand-in for the host platform's connector type, with the host's part: a datasource made into a crawl config.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.common.config.CrawlConfig;
import crawler.fetch.Fetcher;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public abstract class AndaType {
    private final String category;
    private final String description;
    private final String title;

    public AndaType(String category, String description, String title) {
        this.category = category;
        this.description = description;
        this.title = title;
    }

    public String getCategory() { return category; }
    public String getDescription() { return description; }
    public String getTitle() { return title; }

    public abstract Class<? extends Fetcher> getFetcherClass();
    public abstract String[] getFetcherProperties();
    public abstract Map<String, Object> getGlobalStaticProperties();
    protected abstract String[] getLinkDiscoveryProps();
    protected abstract String[] getLimitDocumentsProps();
    protected abstract String[] getRecrawlRulesProps();
    public abstract ObjectType getSchema();
    public abstract boolean canHandleInput(String input);

    /**
     * Schema defaults fill the absent properties. Each fetcher property is read from its "f."
     * name; the rest, with the global static properties, are global. The link checker gets the
     * link discovery and limit documents properties.
     */
    @SuppressWarnings("unchecked")
    public CrawlConfig createCrawlConfig(Map<String, Object> datasource) {
        Map<String, Object> properties = new HashMap<>();
        ObjectType schema = (ObjectType) getSchema().getProperties().get("properties");
        for (Map.Entry<String, AnyType> entry : schema.getProperties().entrySet())
            if (null != entry.getValue().defaultValue)
                properties.put(entry.getKey(), entry.getValue().defaultValue);
        if (datasource.get("properties") instanceof Map)
            properties.putAll((Map<String, Object>) datasource.get("properties"));
        Map<String, Object> fetcherProperties = new HashMap<>();
        for (String name : getFetcherProperties())
            if (properties.containsKey("f." + name))
                fetcherProperties.put(name, properties.remove("f." + name));
        properties.putAll(getGlobalStaticProperties());
        Map<String, Object> linkProperties = new HashMap<>();
        Stream.concat(Stream.of(getLinkDiscoveryProps()), Stream.of(getLimitDocumentsProps()))
                .filter(properties::containsKey)
                .forEach(name -> linkProperties.put(name, properties.get(name)));
        return new CrawlConfig(datasource, properties, fetcherProperties, linkProperties);
    }
}
