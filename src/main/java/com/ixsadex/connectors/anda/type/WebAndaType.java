/*
 * Describes the "Web" connector type: it ties the type's name and description to WebFetcher and
 * publishes the fetcher's configurable property names, both as one flat list and grouped under
 * headings. It also supplies fixed global properties and one overridden default. Each getter
 * builds a new collection on every call, so no state is shared between calls.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.anda.AndaType;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.http.WebFetcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebAndaType extends AndaType {
  /**
   * The constructor is protected, so only subclasses or classes in this package can create the
   * type.
   */
  protected WebAndaType() { super("Web", "A fast and flexible web crawler with a number of options to control documents indexed."); }

  @Override
  public Class<? extends Fetcher> getFetcherClass() { return WebFetcher.class; }

  @Override
  public String[] getFetcherProperties() {
    // The grouped listing in getFetcherPropertyGroups names the same 30 properties in the same
    // order, so adding or removing a property here needs the same change there.
    return new String[] {
        // Fetcher
        "timeoutMS",
        "maxSizeBytes",
        "proxy",
        "allowAllCertificates",
        "credentialsFile",
        "sitemapURLs",
        "obeyRobots",
        "obeyRobotsDelay",
        "appendTrailingSlashToLinks",
        "discardLinkURLQueries",
        "defaultCharSet",
        "defaultMIMEType",
        "respectMetaEquivRedirects",

        // User-Agent
        "userAgentName",
        "userAgentEmail",
        "userAgentWebAddr",

        // Content Filtering
        "filteringRootTags",
        "scrapeLinksBeforeFiltering",
        "includeTags",
        "includeTagClasses",
        "includeTagIDs",
        "includeSelectors",
        "excludeTags",
        "excludeTagClasses",
        "excludeTagIDs",
        "excludeSelectors",

        // Content Selection
        "tagFields",
        "tagIDFields",
        "tagClassFields",
        "selectorFields"
    };
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    // Double-brace initialization makes an anonymous LinkedHashMap subclass, and its insertion
    // order keeps the groups in the order Fetcher, Content Filtering, Content Selection.
    return new LinkedHashMap<String, String[]>() {{
      // The three user-agent properties have their own heading in the flat list but belong to this
      // "Fetcher" group here.
      put("Fetcher", new String[] {
          "timeoutMS",
          "maxSizeBytes",
          "proxy",
          "allowAllCertificates",
          "credentialsFile",
          "sitemapURLs",
          "obeyRobots",
          "obeyRobotsDelay",
          "appendTrailingSlashToLinks",
          "discardLinkURLQueries",
          "defaultCharSet",
          "defaultMIMEType",
          "respectMetaEquivRedirects",
          "userAgentName",
          "userAgentEmail",
          "userAgentWebAddr"
      });
      put("Content Filtering", new String[] {
          "filteringRootTags",
          "scrapeLinksBeforeFiltering",
          "includeTags",
          "includeTagClasses",
          "includeTagIDs",
          "includeSelectors",
          "excludeTags",
          "excludeTagClasses",
          "excludeTagIDs",
          "excludeSelectors"
      });
      put("Content Selection", new String[] {
          "tagFields",
          "tagIDFields",
          "tagClassFields",
          "selectorFields"
      });
    }};
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    return new HashMap<String, Object>() {{
      put("enable_security_trimming", false);
      // the URI of every fetched document from WebFetcher must start with http:// or https://
      put("legalURISchemes", new String[]{ "http", "https" });
    }};
  }

  @Override
  public Map<String, Object> getGlobalOverriddenPropertyDefaults() {
    // Collections.singletonMap is immutable, so a caller that tries to add to this map gets an
    // UnsupportedOperationException.
    return Collections.singletonMap(
        "restrictToTreeIgnoredHostPrefixes",
        new String[]{"www."}
    );
  }
}
