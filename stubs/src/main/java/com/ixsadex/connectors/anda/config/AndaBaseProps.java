// Stand-in for the host platform's properties shared by every crawling connector, with their defaults.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;
import java.util.Map;

public class AndaBaseProps {
    @SchemaProperty(title = "Start Links", description = "The ids the crawl starts from.", required = true)
    private List<String> startLinks;
    @SchemaProperty(title = "Max crawl depth", description = "Links followed from a start link; -1 for no limit.")
    private Integer depth = -1;
    @SchemaProperty(title = "Max items", description = "Documents fetched at most; -1 for no limit.")
    private Integer maxItems = -1;
    @SchemaProperty(title = "Fetch batch size", description = "Ids handed to the fetchers at a time.")
    private Integer chunkSize = 1;
    @SchemaProperty(title = "Fetch threads", description = "Threads that fetch at once.")
    private Integer fetchThreads = 1;
    @SchemaProperty(title = "Fetch delay (ms)", description = "Pause between two fetches.")
    private Integer fetchDelayMS = 0;
    @SchemaProperty(title = "Emit threads", description = "Threads that send documents on.")
    private Integer emitThreads = 1;
    @SchemaProperty(title = "Retry emits", description = "Send a document again when sending failed.")
    private Boolean retryEmit = true;
    @SchemaProperty(title = "Fail fast on start link failure", description = "Stop the crawl when a start link fails.")
    private Boolean failFastOnStartLinkFailure = true;
    @SchemaProperty(title = "Dedupe", description = "Drop documents whose content was seen before.")
    private Boolean dedupe = false;
    @SchemaProperty(title = "Save dedupe signature", description = "Keep the dedupe signature with the document.")
    private Boolean dedupeSaveSignature = false;
    @SchemaProperty(title = "Dedupe field", description = "Field whose value is compared.")
    private String dedupeField;
    @SchemaProperty(title = "Dedupe script", description = "Script that makes the dedupe signature.")
    private String dedupeScript;
    @SchemaProperty(title = "Recrawl all", description = "Fetch every known id again.")
    private Boolean refreshAll = true;
    @SchemaProperty(title = "Recrawl start links", description = "Fetch the start links again.")
    private Boolean refreshStartLinks = false;
    @SchemaProperty(title = "Recrawl errors", description = "Fetch failed ids again.")
    private Boolean refreshErrors = false;
    @SchemaProperty(title = "Recrawl older than (s)", description = "Fetch ids older than this again; -1 for never.")
    private Integer refreshOlderThan = -1;
    @SchemaProperty(title = "Recrawl id prefixes", description = "Fetch ids with these prefixes again.")
    private List<String> refreshIDPrefixes;
    @SchemaProperty(title = "Recrawl id regexes", description = "Fetch ids matching these again.")
    private List<String> refreshIDRegexes;
    @SchemaProperty(title = "Recrawl script", description = "Script that picks the ids to fetch again.")
    private String refreshScript;
    @SchemaProperty(title = "Force recrawl", description = "Fetch again even unmodified ids.")
    private Boolean forceRefresh = false;
    @SchemaProperty(title = "Delete", description = "Delete documents whose ids are gone.")
    private Boolean delete = true;
    @SchemaProperty(title = "Delete errors after", description = "Failures after which an id is deleted; -1 for never.")
    private Integer deleteErrorsAfter = -1;
    @SchemaProperty(title = "Crawl database type", description = "Where the crawl history is kept.")
    private String crawlDBType = "in-memory";
    @SchemaProperty(title = "Index crawl database", description = "Index the crawl history as well.")
    private Boolean indexCrawlDBToSolr = false;
    @SchemaProperty(title = "Initial field mapping", description = "Field renames applied to each document.")
    private Map<String, Object> initial_mapping;
}
