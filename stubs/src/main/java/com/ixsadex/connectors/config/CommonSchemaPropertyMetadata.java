// Stand-in for the host platform's shared schema metadata of a connector's properties object.
package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public class CommonSchemaPropertyMetadata {
    @SchemaProperty(title = "Properties", description = "Datasource configuration properties")
    private Object properties;
}
