/*
 * Fetches files, directories and split containers from a configured filesystem as MutableContent.
 * init reads the size limits, the metadata flag and an optional splitter; fetch opens the shared
 * filesystem lazily, picks one outcome per path (directory listing, unmodified, container, too
 * large, too small or the full bytes) and then may attach normalized filesystem metadata. shutdown
 * closes the filesystem.
 */
package crawler.fetch.impl.fs;

import crawler.common.ComponentInitException;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.StreamableFS;
import crawler.common.splitter.Splitter;
import crawler.common.util.FieldNameUtil;
import crawler.fetch.Fetcher;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSFetcher implements Fetcher {

  private static Logger LOG = LoggerFactory.getLogger(FSFetcher.class);

  @PropertyMap(desc = "Filesystem")
  public static final String FS_PROP = "fs";

  @Property(title = "Max file size (bytes)", type = Property.Type.INTEGER, defaultValue = "4194304" /* 4MB */)
  public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";

  @Property(title = "Min file size (bytes)", type = Property.Type.INTEGER, defaultValue = "0")
  public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";

  @Property(title = "Add file metadata?", type = Property.Type.BOOLEAN, defaultValue = "true")
  public static final String ADD_FILE_METADATA_PROP = "addFileMetadata"; 

  private FS fs;
  private int maxSizeBytes;
  private int minSizeBytes;
  private boolean addFileMetadata;
  /**
   * Set only when the config has a splitter and fs is a StreamableFS, which the cast in
   * getSplitterInputStreamCallable relies on.
   */
  private Splitter splitter;
  private CrawlConfig config;

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    this.fs = FSFactory.getFS(config, FS_PROP);
    this.maxSizeBytes    = config.getInteger(MAX_SIZE_BYTES_PROP);
    this.minSizeBytes    = config.getInteger(MIN_SIZE_BYTES_PROP);
    this.addFileMetadata = config.getBoolean(ADD_FILE_METADATA_PROP);

    this.config = config.getFullConfig();

    if (config.hasSplitter() && fs instanceof StreamableFS)
      this.splitter = config.getSplitter();
  }



  @Override
  public MutableContent fetch(final String origID, long lastModified, final String signature)
      throws Exception {
    checkFS();

    // aPath differs from origID when origID is an alias; results carry aPath while most lookups
    // use origID.
    final String aPath = fs.getAbsolutePath(origID);

    if (!fs.exists(origID)) {
      if (null != aPath && !origID.equals(aPath))
        throw new IllegalArgumentException("Non-existent file alias: " + origID + " -> " + aPath);
      else
        throw new IllegalArgumentException("Non-existent file: " + origID);
    }

    long newLastModified = fs.getLastModified(origID);

    MutableContent content;

    // Directories are listed whatever their timestamp; other paths count as unchanged only with a
    // nonzero timestamp equal to the caller's and no alias, so a caller passing 0 always gets a
    // re-read.
    if (fs.isDirectory(aPath)) {
      // This is a directory
      content = new MutableContent(aPath, newLastModified, "Directory");
      String[] links = fs.getDirectoryListing(aPath);

      if (null != links)
        content.setLinks(links);
    } else {
      // This is either a document or a container
      if (newLastModified != 0 && newLastModified == lastModified && aPath.equals(origID))
        content = new MutableContent(aPath, newLastModified, "Unmodified");
      else {
        // Splitting is tested first, so containers skip the size limits; a maxSizeBytes of -1
        // disables the upper limit, and rejected files get timestamp 0, which the unchanged test
        // never matches.
        int length = fs.getLength(origID);

        if (null != splitter && splitter.shouldSplit(aPath, null)) {
          content = new MutableContent(aPath, newLastModified, "Container");
          // The splitter gets a callable, so the input stream opens only when the splitter calls
          // it.
          content.setEmbeddedContent(splitter.split(aPath, null, getSplitterInputStreamCallable(aPath), config));
        } else if (length > maxSizeBytes && maxSizeBytes > 0)
          content = new MutableContent(aPath, 0L, "Too large");
        else if (length < minSizeBytes)
          content = new MutableContent(aPath, 0L, "Too small");
        else
          content = new MutableContent(aPath, newLastModified, fs.read(origID));
      }
    }
    
    // Applies to every outcome, including directories and unchanged or rejected files.
    if (addFileMetadata) {
      Map<String, FS.Metadata> metadata = fs.getMetadata(origID);
      for (Map.Entry<String, FS.Metadata> mme : metadata.entrySet())
        content.set(FieldNameUtil.normalize(mme.getKey()), mme.getValue().getValue());
    }

    return content;
  }



  @Override
  public void shutdown() {
    try {
      fs.close();
    } catch (FSException e) {
      // Close failures are logged, not rethrown.
      LOG.error("Failed to close the filesystem", e);
    }
  }



  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
    // A throwaway FS tests the settings and is closed by try-with-resources, leaving the fetcher's
    // own fs alone.
    try (FS fs = FSFactory.getFS(testConfig, FS_PROP)) {
      fs.open();
    } catch (ComponentInitException | FSException e) {
      throw new CrawlConfigException(FS_PROP, "Failed to initialize and open the FS", e);
    }
    
    int maxSizeBytes = testConfig.getInteger(MAX_SIZE_BYTES_PROP);
    // -1 is the only allowed nonpositive value, the one fetch treats as no upper limit.
    if (maxSizeBytes <= 0 && maxSizeBytes != -1)
      throw new CrawlConfigException(MAX_SIZE_BYTES_PROP, "maxSizeBytes must be either -1 or > 0");

    int minSizeBytes = testConfig.getInteger(MIN_SIZE_BYTES_PROP);
    if (minSizeBytes < 0)
      throw new CrawlConfigException(MIN_SIZE_BYTES_PROP, "minSizeBytes must be >= 0");
  }

  private void checkFS() throws FSException {
    if (!fs.isOpen()) {
      // Rechecking isOpen inside the lock lets a thread that waited skip opening an fs another
      // thread has just opened.
      synchronized (this) { 
        if (!fs.isOpen())
          fs.open();
      }
    }
  }



  private Callable<InputStream> getSplitterInputStreamCallable(final String id) {
    return new Callable<InputStream>() {
        @Override public InputStream call() throws Exception {
          return ((StreamableFS)fs).getInputStream(id);
        }
      };
  }
}
