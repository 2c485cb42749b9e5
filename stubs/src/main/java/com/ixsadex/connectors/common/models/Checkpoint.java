// Stand-in for the host platform's crawl checkpoint.
package com.ixsadex.connectors.common.models;

import java.util.HashMap;
import java.util.Map;

public class Checkpoint {
    private final Map<String, Object> params;

    /** Whatever number type the datasource gave, "start_job_date" is kept as a Long. */
    public Checkpoint(Map<String, Object> params) {
        this.params = new HashMap<>(params);
        this.params.computeIfPresent("start_job_date", (k, v) -> ((Number) v).longValue());
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
