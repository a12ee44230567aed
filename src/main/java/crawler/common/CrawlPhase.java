package crawler.common;

/**
 * The stages an item passes through: fetcher, parser, transformers, emitters.
 */
public enum CrawlPhase {
    FETCH, PARSE, TRANSFORM, EMIT, DELETE
}
