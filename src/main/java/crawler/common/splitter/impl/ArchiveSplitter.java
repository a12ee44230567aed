/*
 * Recognises archives by file extension or mime type and unpacks them lazily, one entry at a time,
 * through a container returned by split. open pulls the stream from the callable, unwraps an
 * optional compression layer, detects the archive format and moves to the first usable entry. next
 * reads that entry's bytes and then moves on again. Entries rejected by the configured link
 * checker are skipped, and so are directory entries.
 */
package crawler.common.splitter.impl;

import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.Splitter;
import crawler.common.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple {@link Splitter} impl for unpacking archives
 *
 */
public class ArchiveSplitter implements Splitter {
	private static final Logger LOG = LoggerFactory.getLogger(ArchiveSplitter.class);

	// Supported extensions
	public final String[] EXTENSIONS = new String[] { ".zip", ".tar", ".tar.gz", ".tar.bzip2", ".tbz", ".tbz2", ".tgz",
			".ar", ".jar", ".war", ".bzip", ".bzip2", ".cpio", ".dump" };
	// Supported mime types
	public final String[] MIME_TYPES = new String[] { "application/x-bzip2", "application/x-cpio", "application/x-tar",
			"application/zip" };

	@Override
	public boolean shouldSplit(String id, String mimeType) {
		// The comparison ignores case through Locale.US, so "DATA.TAR.GZ" matches ".tar.gz". The
		// mime type is checked only after the extensions, and it must equal a listed type exactly.
		String s = id.toLowerCase(Locale.US);

		for (String ext : EXTENSIONS) {
			if (s.endsWith(ext)) {
				return true;
			}
		}

		if (null != mimeType) {
			String m = mimeType.toLowerCase(Locale.US);
			for (String mt : MIME_TYPES) {
				if (m.equals(mt)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public EmbeddedContentContainer split(String id, String mimeType, Callable<InputStream> isCallable, CrawlConfig config)
			throws Exception {
		// Nothing is read here; open() must be called before hasNext, next or peekNextID.
		return new ArchiveEmbeddedContentContainer(id, isCallable, config);
	}

	private static final class ArchiveEmbeddedContentContainer extends EmbeddedContentContainer {
		private final String idPrefix;
		private final Callable<InputStream> isCallable;
		private ArchiveInputStream ais;
		/**
		 * Holds the current entry, whose data is where the archive stream is positioned; null
		 * means the archive is exhausted.
		 */
		private ArchiveEntry next;
		private CrawlConfig config;
		
		private ArchiveEmbeddedContentContainer(String idPrefix, Callable<InputStream> isCallable, CrawlConfig config) {
			this.idPrefix = idPrefix;
			this.isCallable = isCallable;
			this.config = config;
		}

		@Override
		public void open() throws Exception {
			InputStream is = isCallable.call();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The mark lets the stream be reset to its start after the compressor factory has
			// probed the leading bytes for a compression signature.
			bis.mark(512);
			
			InputStream cis;
			try {
				cis = new CompressorStreamFactory().createCompressorInputStream(bis);
			} catch (CompressorException e) {
				/**
				 * If CompressorException is thrown, reset and use non-compressed input-stream
				 */
				bis.reset();
				cis = bis;
			}
			
			try {
				// The factory needs a stream that supports mark to detect the archive format,
				// which is why the possibly decompressed stream is buffered again.
				this.ais = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(cis));
			} catch (ArchiveException e) {
				// Not an archive: the stream opened above is closed here, as close() has none to close.
				cis.close();
				throw e;
			}
			// Moves to the first usable entry so that hasNext is correct straight after open.
			setNext();
		}

		@Override
		public void close() {
			try {
				if (null != this.ais) {
					this.ais.close();
				}
			} catch (IOException e) {
				LOG.warn("Failed to close() the archive input-stream", e);
			}
		}

		@Override
		public boolean hasNext() {
			return (null != next);
		}

		@Override
		public String peekNextID() {
			if (null == next) {
				throw new IllegalStateException("No next item");
			}

			// The prefix and entry name are joined with no separator, so "a.zip" and "dir/x.txt"
			// give "a.zipdir/x.txt".
			return (idPrefix + next.getName());
		}

		@Override
		public EmbeddedContent next() throws IOException {
			if (null == next) {
				throw new IllegalStateException("No next item");
			}

			// The archive stream ends at the current entry's boundary, so this reads just that
			// entry, fully into memory. It must run before setNext, which moves the stream on.
			EmbeddedContent ec = new EmbeddedContent(idPrefix + next.getName(), IOUtils.toByteArray(ais));
			setNext();
			return ec;
		}

		@Override
		public void advance() throws IOException {
			// Skips the current entry without reading its bytes.
			setNext();
		}

		@Override
		public InputStream getInputStream() {
			return this.ais;
		}

		private void setNext() throws IOException {
			// Proceed till a legal file is found or no more items
			do {
				// The inner loop skips entries whose prefixed name fails the link check, and the
				// outer loop repeats when the entry kept is a directory. For example, entries "d/"
				// (allowed), "bad.txt" (rejected) and "ok.txt" end with next set to "ok.txt".
				ArchiveEntry entry = ais.getNextEntry();

				while (null != entry) {
					// Break out of the loop only if a valid item is found 
					// or if there are no more items in the archive
					if (isLegalLink(idPrefix + entry.getName())) {
						break;
					}

					entry = ais.getNextEntry();
				}

				next = entry;
			} while ((null != next) && next.isDirectory());
		}
		
		private boolean isLegalLink(String link) {
			// With no config, or no link checker configured, every entry counts as legal.
			return (null == config || !config.hasLinkChecker() || config.getLinkChecker().isLegalLink(link));
		}
	}

	/**
	 * Tests basic functionality
	 */
	public static void main(String[] args) throws Exception {
		// The file path doubles as the ID prefix, and the null config turns off link checking.
		EmbeddedContentContainer itr = new ArchiveSplitter().split(args[0], null,
				Utils.getInputStreamCallable(new FileInputStream(args[0])), null);
		int count = 0;

		try {
			itr.open();

			while (itr.hasNext()) {
				LOG.info("next(): {}{}", Utils.NEWLINE, itr.next().toString());
				count++;
			}

			LOG.info("Total files: {}", count);
		} finally {
			itr.close();
		}
	}
}
