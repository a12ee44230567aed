/*
 * Reads a URI file once at init and hands its lines out in file order. init opens the configured
 * filesystem, reads the whole file as UTF-8 and queues each line; getNextURIs drains up to count
 * entries from the head, and shutdown discards whatever remains.
 */
package crawler.fetch.uriprovider.impl;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSFactory;
import crawler.fetch.uriprovider.UriProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FileUriProvider implements UriProvider {

  @PropertyMap(desc = "Filesystem")
  public static final String FS_PROP = "fs";

  @Property(type = Property.Type.STRING, desc = "URI file containing one URI per line")
  public static final String URI_FILE_PROP = "uriFile";

  /**
   * Holds URIs not yet handed out; entries leave it as getNextURIs returns them, so each line is
   * returned at most once.
   */
  private final List<String> uris;

  public FileUriProvider() {
    this.uris = new ArrayList<>();
  }

  @Override
  public void init(CrawlConfig.View config) throws ComponentInitException {
    try {
      FS fs = FSFactory.getFS(config, FS_PROP);
      // try-with-resources closes the filesystem once the file bytes are read, even if reading the
      // lines fails.
      try (fs) {
        fs.open();

        byte[] uriFile = fs.read(config.getString(URI_FILE_PROP));
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(uriFile), "UTF-8"));

        try {
          String uri = null;
          // readLine splits on \n, \r or \r\n and keeps blank lines as empty strings, so an empty
          // line becomes an empty URI.
          while (null != (uri = br.readLine())) {
            uris.add(uri);
          }
        } catch (IOException ioException) {
          throw new ComponentInitException("Failed to read the URIs file", ioException);
        }
      }
    } catch (FSException | UnsupportedEncodingException e) {
      throw new ComponentInitException("Failed to open the filesystem", e);
    }
  }

  @Override
  public List<String> getNextURIs(int count) {
    // Returns an empty list once the queue is empty or when count is zero or negative.
    List<String> nextURIs = new ArrayList<>();
    // Take up to count URIs from the head of the list
    while (nextURIs.size() < count && !uris.isEmpty()) {
      nextURIs.add(uris.remove(0));
    }
    return nextURIs;
  }

  @Override
  public void shutdown() {
    uris.clear();
  }

  @Override
  public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
  }
}
