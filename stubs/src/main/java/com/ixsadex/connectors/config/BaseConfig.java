// Stand-in for the host platform's base of every connector's configuration schema.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public abstract class BaseConfig {
    @SchemaProperty(title = "Category", description = "The kind of connector.")
    private String category;

    @SchemaProperty(title = "Type description", description = "What the connector does.")
    private String type_description;

    public abstract Object getProperties();
}
