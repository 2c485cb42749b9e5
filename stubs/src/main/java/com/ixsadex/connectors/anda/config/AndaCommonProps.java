// Stand-in for the host platform's titles, descriptions and defaults of common connector properties.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;

public class AndaCommonProps {
    @SchemaProperty(title = "Excluded file extensions", description = "Links with these extensions are not followed.")
    private List<String> excludeExtensions;
    @SchemaProperty(title = "Exclusive regexes", description = "Links matching these are not followed.")
    private List<String> excludeRegexes;
    @SchemaProperty(title = "Included file extensions", description = "Only links with these extensions are followed.")
    private List<String> includeExtensions;
    @SchemaProperty(title = "Inclusive regexes", description = "Only links matching these are followed.")
    private List<String> includeRegexes;
    @SchemaProperty(title = "Retain outlinks", description = "Keep the links of each document in the crawl history.")
    private Boolean retainOutlinks = false;
    @SchemaProperty(title = "Alias expiration", description = "Crawls after which a redirect alias is dropped.")
    private Integer aliasExpiration = 1;
    @SchemaProperty(title = "Restrict to tree", description = "Follow only links under the start links.")
    private Boolean restrictToTree = true;
    @SchemaProperty(title = "Allow subdomains", description = "The tree takes in the start links' subdomains.")
    private Boolean restrictToTreeAllowSubdomains = false;
    @SchemaProperty(title = "Use host and path", description = "The tree is the start links' host and path, not the host alone.")
    private Boolean restrictToTreeUseHostAndPath = false;
    @SchemaProperty(title = "Ignored host prefixes", description = "Host prefixes left out when hosts are compared.")
    private List<String> restrictToTreeIgnoredHostPrefixes;
    @SchemaProperty(title = "Rewrite link script", description = "Script that rewrites each link found.")
    private String rewriteLinkScript;
    @SchemaProperty(title = "Diagnostic mode", description = "Log more of what the crawl does.")
    private Boolean diagnosticMode = false;
}
