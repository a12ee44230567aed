package crawler.emit.impl;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.WriteableFS;
import crawler.common.util.JsonUtil;
import crawler.emit.Emitter;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each Content as one file, spreading files over numbered sub-directories named "<start
 * millis>_<n>" under the output directory.
 */
public class FSEmitter implements Emitter {
    
    private static Logger LOG = LoggerFactory.getLogger(FSEmitter.class);

    @PropertyMap(desc = "Filesystem")
    public static final String FS_PROP = "fs";
    @Property(type = Property.Type.STRING, defaultValue = "output",
              desc = "Output directory")
    public static final String DIRECTORY_PROP =
            "directory";
    @Property(type = Property.Type.STRING, defaultValue = "json",
              desc = "Output format [json/txt]")
    public static final String FORMAT_PROP =
            "format";
    /**
     * Used as the modulus base in getDirectory, so it must be at least 2.
     */
    @Property(type = Property.Type.INTEGER, defaultValue = "10000",
              desc = "Max number of files per output sub-directory")
    public static final String MAX_FILES_PER_SUB_DIRECTORY_PROP =
            "maxFilesPerSubDirectory";
    @Property(type = Property.Type.BOOLEAN, defaultValue = "false",
              desc = "Empty output directory on start-up?")
    public static final String EMPTY_DIRECTORY_ON_STARTUP_PROP =
            "emptyDirectoryOnStartup";
    @Property(type = Property.Type.BOOLEAN, defaultValue = "false",
              desc = "Call fsync on each write()?")
    public static final String FSYNC_PROP =
            "fsync";

    private WriteableFS fs;
    private String fileSeparator;
    private String outputDirectory;
    private String format;
    private boolean doFsync;
    private int threadCount;
    private int nFilesPerSubDirectory;
    private long subDirectoryPrefix;
    private AtomicInteger filesCounter;
    private volatile int subDirectoryCounter;

    @Override
    public void init(CrawlConfig.View config) throws ComponentInitException {
        try {
            // get the output file system
            FS fsInstance = FSFactory.getFS(config, FS_PROP);
            if (fsInstance instanceof WriteableFS) {
                this.fs = (WriteableFS) fsInstance;
            } else {
                throw new ComponentInitException(
                        fsInstance.getClass().getName() +
                        " does not implement WriteableFS");
            }
            // get the file path separator char for this file system
            this.fileSeparator = fs.getFileSeparator();
            // set the output directory
            this.outputDirectory = config.getString(DIRECTORY_PROP);
            // initialize the output directory if it doesn't exist
            this.subDirectoryPrefix = System.currentTimeMillis();
            if (!fs.exists(this.outputDirectory)) {
                fs.makeDirectory(this.outputDirectory);
            } else {
                // if directory exists AND property to empty directory is set
                if (config.getBoolean(EMPTY_DIRECTORY_ON_STARTUP_PROP)) {
                    emptyOutputDirectory();
                }
            }
            // create the first sub directory
            fs.makeDirectory(this.outputDirectory + this.fileSeparator +
                             this.subDirectoryPrefix + "_" + 0);
        } catch (FSException e) {
            // failed to access or initialize the filesystem
            throw new ComponentInitException("Failed to initialize", e);
        }
        // set the format
        this.format = config.getString(FORMAT_PROP);
        // do fsync?
        this.doFsync = config.getBoolean(FSYNC_PROP);
        this.threadCount = config.getThreadCount();
        this.nFilesPerSubDirectory = config.getInteger(MAX_FILES_PER_SUB_DIRECTORY_PROP);
        // Starts at -1 so the first incrementAndGet in getDirectory yields 0.
        this.filesCounter = new AtomicInteger(-1);
        this.subDirectoryCounter = 0;
    }

    @Override
    public void emit(List<Content> contentList) throws Exception {
        for (Content content : contentList) {
            // generate unique filename using the MD5 digest of the content ID
            String fileName =
                    DigestUtils.md5Hex(content.getFirstString("id").
                            getBytes("UTF-8"));
            String contentStr = "";
            // convert the Content entity instance to a string
            switch (this.format.toLowerCase()) {
                case "json":
                    contentStr = JsonUtil.toJson(content.toSimpleMap());
                    break;
                case "txt":
                    contentStr = content.toString();
                    break;
                default:
                    throw new IllegalArgumentException(
                            "format is set to an illegal value: " +
                            this.format);
            }
            // write the file
            this.fs.write(getDirectory() + fileName +
                          "." + this.format, contentStr.getBytes("UTF-8"),
                          this.doFsync);
        }
    }

    @Override
    public void delete(List<String> ids) {
        // The filesystem output keeps no index from ID to file, so deletion is unsupported.
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown() {
        try {
            // Close failures are only logged, so shutdown never throws.
            this.fs.close();
        } catch (FSException e) {
            LOG.error("Failed to close the filesystem", e);
        }
    }

    @Override
    @CoverageIgnore
    public void validateConfig(CrawlConfig.View testConfig)
            throws CrawlConfigException {
        // check the format option
        String format = testConfig.getString(FORMAT_PROP);
        // Case-sensitive here, unlike the lower-cased match in emit.
        if (!format.equals("json") && !format.equals("txt")) {
            throw new CrawlConfigException(FORMAT_PROP,
                                           "Illegal format value: '" + format +
                                           "', must be one of 'json' " +
                                           "or 'txt'");
        }
        // check the filesystem
        try (FS fs = FSFactory.getFS(testConfig, FS_PROP)) {
            // connecting to the file system will throw an error if there
            // is a problem with the configuration
            fs.open();
        } catch (ComponentInitException | FSException e) {
            throw new CrawlConfigException(FS_PROP,
                                           "Failed to initialize and open the FS",
                                           e);
        }
    }

    /**
     * Returns the sub-directory that should be used to emit the next file
     * @return The full path of the directory
     * @throws FSException if a new sub-directory cannot be created
     */
    private String getDirectory() throws FSException {
        String directory;
        // either get the current sub-directory or create a new one, but
        // only synchronize if it has reached the maximum number of files
        // or there is a chance we can cross the boundary
        if ((this.filesCounter.incrementAndGet() % (nFilesPerSubDirectory - 1)) <=
                Math.min(nFilesPerSubDirectory - 1, this.threadCount * 3)) {
            // Re-checks under the lock because other threads may have already rolled over and
            // reset the counter.
            synchronized (this) {
                // check if we've reached the maximum number of files for
                // the current sub-directory
                if (this.filesCounter.get() >= this.nFilesPerSubDirectory) {
                    // reset the files counter
                    this.filesCounter.set(0);
                    directory = this.outputDirectory + this.fileSeparator +
                            this.subDirectoryPrefix + "_" +
                            Integer.toString(++this.subDirectoryCounter) +
                            this.fileSeparator;
                    // create the new sub-directory
                    this.fs.makeDirectory(directory);
                } else {
                    // use the current sub-directory
                    directory = this.outputDirectory + this.fileSeparator +
                            this.subDirectoryPrefix + "_" +
                            Integer.toString(this.subDirectoryCounter) +
                            this.fileSeparator;
                }
            }
        } else {
            // use the current sub-directory
            directory = this.outputDirectory + this.fileSeparator +
                    this.subDirectoryPrefix + "_" +
                    Integer.toString(this.subDirectoryCounter) +
                    this.fileSeparator;
        }
        return directory;
    }

    /**
     * Deletes and re-creates the output directory
     * @throws FSException if the directory cannot be deleted or re-created
     */
    private void emptyOutputDirectory() throws FSException {
        // Runs only from init, before any sub-directory of this run exists.
        LOG.info("{}=true, deleting and recreating {}...",
                 EMPTY_DIRECTORY_ON_STARTUP_PROP, this.outputDirectory);
        this.fs.delete(this.outputDirectory);
        this.fs.makeDirectory(this.outputDirectory);
    }
}
