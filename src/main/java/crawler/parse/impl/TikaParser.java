/*
 * Extracts body text and metadata from raw content bytes with Tika's auto-detecting parser and
 * writes them back into the same Content. Text is capped at maxChars; hitting the cap is tolerated
 * unless failOversizedDocs is set, and metadata names are normalized and renamed rather than
 * overwriting existing fields.
 */
package crawler.parse.impl;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.util.FieldNameUtil;
import crawler.parse.Parser;

import java.io.ByteArrayInputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TikaParser implements Parser {

  @Property(title = "Max chars to parse", type = Property.Type.INTEGER, defaultValue = "100000")
  public static final String MAX_CHARS_PROP = "maxChars";

  @Property(title = "Fail over-sized docs", type = Property.Type.BOOLEAN, defaultValue = "false")
  public static final String FAIL_OVERSIZED_DOCS_PROP = "failOversizedDocs";

  private int maxChars;
  private boolean failOversizedDocs;

  /**
   * Each thread gets its own AutoDetectParser, created on its first parse call, so threads never
   * share one parser instance.
   */
  ThreadLocal<org.apache.tika.parser.Parser> parser;

  @Override
  public void init(CrawlConfig.View config) {
    this.maxChars = config.getInteger(MAX_CHARS_PROP);
    this.failOversizedDocs = config.getBoolean(FAIL_OVERSIZED_DOCS_PROP);

    this.parser = new ThreadLocal<org.apache.tika.parser.Parser>() {
      @Override protected org.apache.tika.parser.Parser initialValue() {
        return new AutoDetectParser();
      }
    };
  }



  @SuppressWarnings("deprecation")
  @Override
  public void parse(Content content) throws Exception {
    // The handler raises a SAXException once more than maxChars characters are written, and keeps
    // the text up to the limit.
    ContentHandler bch = new BodyContentHandler(maxChars);
    Metadata md = new Metadata();

    try {
      parser.get().parse(new ByteArrayInputStream(content.getRawContent()), bch, md, new ParseContext());
    } catch (SAXException e) {
      // Ignore the SAXException only if the write limit was reached and over-sized docs are allowed
      boolean expected = e.getClass().getSimpleName().equals("WriteLimitReachedException") && !failOversizedDocs; 
      // The limit exception is recognized by its simple class name; any other SAXException is
      // rethrown.
      if (!expected)
        throw e;
    } catch (IncompatibleClassChangeError e) {
      throw new Exception("Wrapped Tika error", e);
    }

    // After a tolerated limit hit, body holds the truncated text.
    content.setString("body", bch.toString());

    for (String metadataName : md.names()) {
      String[] metadataValues = md.getValues(metadataName);

      String origFieldName = FieldNameUtil.normalize(metadataName);

      String newFieldName = origFieldName;
      int i = 0;
      // For example, if title and title_0 already exist, the values go to title_1.
      while (content.hasField(newFieldName)) { // Mangle name so we don't overwrite existing fields
        newFieldName = origFieldName + "_" + i;
        i++;
      }

      content.setStrings(newFieldName, metadataValues);
    }
  }

  @Override
  public void shutdown() {
    // nothing
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    // nothing
  }
}
