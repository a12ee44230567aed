/*
 * Turns CSV or tab-separated files into one embedded item per record. The constructor resolves a
 * named CSV dialect and applies the delimiter, header and comment overrides; the tab format is
 * fixed apart from the header and comment settings. The container's open chooses the tab or CSV
 * format, settles the character set by override or detection, and builds a parser along with a map
 * from column index to header name. Each next call then turns one record into an item with a
 * numeric ID and fields named by header or by column index.
 */
package crawler.common.splitter.impl;

import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.Splitter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple {@link Splitter} impl for splitting .csv and .tsv files
 *
 */
public class CSVSplitter implements Splitter {
	private static final Logger LOG = LoggerFactory.getLogger(CSVSplitter.class);
	public static final String DEFAULT_FORMAT = "default";
	public static final String EXCEL_FORMAT = "excel";
	public static final String MYSQL_FORMAT = "mysql";
	public static final String RFC_FORMAT = "rfc";
	public static final String[] FORMATS = { DEFAULT_FORMAT, EXCEL_FORMAT, MYSQL_FORMAT, RFC_FORMAT };
	public static final String CSV_MIME_TYPE = "text/csv";
	public static final String TSV_MIME_TYPE = "text/tab-separated-values";
	private CSVFormat csvFormat;
	private CSVFormat tsvFormat;
	private String charSetOverride;

	public CSVSplitter(String csvFormat, boolean hasHeader, String csvDelimOverride, String commentCharOverride,
			String charSetOverride) {
		// The name is matched without regard to case, so "Excel" selects the Excel dialect; any
		// name not in FORMATS throws.
		switch (csvFormat.toLowerCase()) {
		case DEFAULT_FORMAT:
			this.csvFormat = CSVFormat.DEFAULT;
			break;

		case EXCEL_FORMAT:
			this.csvFormat = CSVFormat.EXCEL;
			break;

		case MYSQL_FORMAT:
			this.csvFormat = CSVFormat.MYSQL;
			break;

		case RFC_FORMAT:
			this.csvFormat = CSVFormat.RFC4180;
			break;

		default:
			throw new IllegalArgumentException("CSV format must be one of: " + Arrays.toString(FORMATS));
		}

		// TDF - 'Tab Delimited Format'
		this.tsvFormat = CSVFormat.TDF;

		// Only the first character is used, so ";;" gives ';'. The override changes only the CSV
		// format; the tab format keeps its tab delimiter.
		if ((null != csvDelimOverride) && (csvDelimOverride.length() > 0)) {
			this.csvFormat = this.csvFormat.withDelimiter(csvDelimOverride.charAt(0));
		}

		// withHeader() with no arguments makes the parser treat the first record as column names.
		if (hasHeader) {
			this.csvFormat = this.csvFormat.withHeader();
			this.tsvFormat = this.tsvFormat.withHeader();
		}

		// null keeps each format's own comment marker, an empty string turns comments off, and any
		// other value uses its first character.
		if (null != commentCharOverride) {
			if (0 == commentCharOverride.length()) {
				this.csvFormat = this.csvFormat.withCommentMarker(null);
				this.tsvFormat = this.tsvFormat.withCommentMarker(null);
			} else {
				char c = commentCharOverride.charAt(0);
				this.csvFormat = this.csvFormat.withCommentMarker(c);
				this.tsvFormat = this.tsvFormat.withCommentMarker(c);
			}
		}

		// When this is null, open() detects the character set from the content.
		this.charSetOverride = charSetOverride;
	}

	@Override
	public boolean shouldSplit(String id, String mimeType) {
		String s = id.toLowerCase(Locale.US);

		if (s.endsWith(".csv") || s.endsWith(".tsv")) {
			return true;
		}

		if (null != mimeType) {
			String m = mimeType.toLowerCase(Locale.US);
			if (m.equals(CSV_MIME_TYPE) || m.equals(TSV_MIME_TYPE)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public EmbeddedContentContainer split(String idPrefix, String mimeType, Callable<InputStream> isCallable, CrawlConfig config)
			throws Exception {
		return new CSVEmbeddedContentContainer(idPrefix, mimeType, isCallable, config);
	}

	private final class CSVEmbeddedContentContainer extends EmbeddedContentContainer {
		private final String idPrefix;
		private final Callable<InputStream> isCallable;
		private InputStream is;
		private String mimeType;
		private int idCounter;
		private Map<Integer, String> fieldNames;
		private Iterator<CSVRecord> itr;

		private CSVEmbeddedContentContainer(String idPrefix, String mimeType, Callable<InputStream> isCallable, CrawlConfig config)
				throws IOException {
			this.idPrefix = idPrefix;
			this.mimeType = mimeType;
			this.isCallable = isCallable;
		}

		@Override
		public void open() throws Exception {
			CSVFormat format;

			// The check uses contains, so ".tsv" anywhere in the ID selects the tab format ahead
			// of the mime type. In the branches that pick CSV, mimeType is replaced with the
			// canonical constant that every record is later tagged with.
			if (idPrefix.toLowerCase(Locale.US).contains(".tsv")) {
				format = tsvFormat;
				mimeType = TSV_MIME_TYPE;
			} else if (null != mimeType) {
				if (mimeType.toLowerCase(Locale.US).equals(TSV_MIME_TYPE)) {
					format = tsvFormat;
				} else {
					format = csvFormat;
					mimeType = CSV_MIME_TYPE;
				}
			} else {
				format = csvFormat;
				mimeType = CSV_MIME_TYPE;
			}

			is = new BufferedInputStream(isCallable.call());
			// Default character-set
			String charSet = "UTF-8";

			if (null != charSetOverride) {
				// Provided a character-set explicitly
				charSet = charSetOverride;
			} else {
				// The detector is seeded with UTF-8 as the declared encoding and reads its sample
				// from the buffered stream, which supports mark and reset.
				CharsetMatch[] cms = new CharsetDetector().setDeclaredEncoding(charSet).setText(is).detectAll();

				if ((null != cms) && (cms.length > 0)) {
					charSet = cms[0].getName();
					int highConfidence = cms[0].getConfidence();

					// 'UTF-8' trumps other character-sets when detected with at least the top confidence
					for (CharsetMatch cm : cms) {
						if (cm.getName().equals("UTF-8")) {
							if (cm.getConfidence() >= highConfidence) {
								charSet = "UTF-8";
							}

							break;
						}
					}
				}
			}

			CSVParser parser = new CSVParser(new InputStreamReader(is, charSet), format);
			// This inverts the parser's name-to-index header map into index-to-name for lookup by
			// column. It stays empty when there is no header, because getHeaderMap then returns
			// null.
			this.fieldNames = new HashMap<Integer, String>();
			Map<String, Integer> headerMap = parser.getHeaderMap();

			// If there's a header, extract the field-names
			if (null != headerMap) {
				for (Map.Entry<String, Integer> me : headerMap.entrySet()) {
					fieldNames.put(me.getValue(), me.getKey());
				}
			}

			// Records are parsed lazily as the iterator advances, so the stream has to stay open
			// until close().
			this.itr = parser.iterator();
		}

		@Override
		public void close() {
			try {
				is.close();
			} catch (IOException e) {
				LOG.warn("Failed to close the CSV input-stream", e);
			}
		}

		@Override
		public boolean useIntegerIDs() {
			// IDs come from a running counter rather than from record content.
			return true;
		}

		@Override
		public boolean hasNext() {
			return itr.hasNext();
		}

		@Override
		public String peekNextID() {
			// The counter starts at 0, so "data.csv" yields "data.csv0", "data.csv1" and so on;
			// peeking does not advance it.
			return (idPrefix + idCounter);
		}

		@Override
		public EmbeddedContent next() {
			// The post-increment means this item takes the ID that peekNextID last reported.
			EmbeddedContent ec = new EmbeddedContent(idPrefix + idCounter++);
			CSVRecord next = itr.next();

			for (int i = 0; i < next.size(); i++) {
				String val = next.get(i);
				// Empty cells are dropped. A column with no header name, or a blank one, is keyed
				// by its index, for example "2".
				if ((null != val) && (0 != val.length())) {
					String fieldName = fieldNames.get(i);

					if ((null == fieldName) || (0 == fieldName.length())) {
						fieldName = Integer.toString(i);
					}

					ec.setString(fieldName, val);
				}
			}

			// mimeType is set after the record's fields, so a column named "mimeType" is
			// overwritten by it.
			ec.setDedupeable(false);
			// Set the mime-type
			ec.setString("mimeType", mimeType);
			return ec;
		}
	}
}
