/*
 * Reads a WebDAV server through a Sardine client. configure stores the credentials and picks a
 * start link, open builds the client and probes that link, and close shuts the client down and
 * clears it. Every method that contacts the server goes through client(), which throws while no
 * client is set. Metadata calls list at depth 0 and take the first resource, and listings use
 * depth 1.
 */
package crawler.common.filesystem.impl;

import crawler.common.config.annotations.Property;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A read-only FS over WebDAV. Paths are the http(s) URLs of the resources, so the server address
 * comes from the paths themselves. open() checks the credentials against the first http(s) start
 * link, if there is one.
 */
public class WebDavFS implements FS {

    /**
     * A null username, the default once FSFactory turns the empty marker into null, makes open
     * build a client without credentials.
     */
    @Property(type = Property.Type.STRING, defaultValue = Property.EMPTY, title = "Username")
    public static final String USERNAME_PROP = "username";

    @Property(type = Property.Type.SECRET, defaultValue = Property.EMPTY, title = "Password")
    public static final String PASSWORD_PROP = "password";

    private String username;
    private String password;
    private String checkURL;
    /**
     * Volatile and replaced whole: open publishes only a probed client and close clears it before
     * shutdown, so other threads see a usable client or null.
     */
    private volatile Sardine sardine;

    public WebDavFS() {
    }

    @Override
    public void configure(Map<String, Object> properties, String[] startLinks) {
        username = (String) properties.get(USERNAME_PROP);
        password = (String) properties.get(PASSWORD_PROP);
        if (null != startLinks) {
            for (String link : startLinks) {
                // Only the first http or https link is kept; without one, open skips the probe.
                if (link.startsWith("http://") || link.startsWith("https://")) {
                    checkURL = link;
                    break;
                }
            }
        }
    }

    @Override
    public void open() throws FSException {
        Sardine s = (null == username) ? SardineFactory.begin() : SardineFactory.begin(username, password);
        if (null != checkURL) {
            try {
                // A missing resource gives false, while a refused login throws.
                s.exists(checkURL);
            } catch (IOException e) {
                // The unused client is shut down, so a failed open leaves the instance closed.
                shutdown(s);
                throw new FSException("Failed to access " + checkURL, e);
            }
        }
        sardine = s;
    }

    @Override
    public void close() throws FSException {
        // Reading and clearing the field first means a second close finds null and does nothing.
        Sardine s = sardine;
        sardine = null;
        if (null != s) {
            shutdown(s);
        }
    }

    @Override
    public boolean isOpen() {
        return null != sardine;
    }

    @Override
    public boolean exists(String path) throws FSException {
        try {
            return client().exists(path);
        } catch (IOException e) {
            throw new FSException("Failed to check " + path, e);
        }
    }

    @Override
    public byte[] read(String path) throws FSException {
        try (InputStream in = client().get(path)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new FSException("Failed to read " + path, e);
        }
    }

    @Override
    public String[] getDirectoryListing(String path) throws FSException {
        List<DavResource> resources = list(path, 1);
        URI base = URI.create(path);
        // The first resource's href is taken as the collection's own, and entries with that same
        // path are skipped.
        String self = resources.get(0).getHref().getPath();
        List<String> children = new ArrayList<>();
        for (DavResource r : resources) {
            // The listing names the collection itself too.
            if (!r.getHref().getPath().equals(self)) {
                // Resolving against the requested URL turns a path-only href into an absolute URL
                // with the request's scheme and host.
                children.add(base.resolve(r.getHref()).toString());
            }
        }
        return children.toArray(new String[children.size()]);
    }

    @Override
    public boolean isDirectory(String path) throws FSException {
        return resource(path).isDirectory();
    }

    @Override
    public String getFileSeparator() {
        return "/";
    }

    @Override
    public String getAbsolutePath(String path) {
        return path;
    }

    @Override
    public long getLastModified(String path) throws FSException {
        DavResource r = resource(path);
        // A missing modified date gives 0, the FS value for unknown.
        return (null == r.getModified()) ? 0L : r.getModified().getTime();
    }

    @Override
    public int getLength(String path) throws FSException {
        Long length = resource(path).getContentLength();
        // An unreported length gives -1, and larger values are capped at Integer.MAX_VALUE.
        return (null == length) ? -1 : (int) Math.min(length, Integer.MAX_VALUE);
    }

    @Override
    public Map<String, Metadata> getMetadata(String path) throws FSException {
        DavResource r = resource(path);
        Map<String, Metadata> metadata = new LinkedHashMap<>();
        // size is always present but may hold null; lastModified and contentType are added only
        // when the server reports them.
        metadata.put("size", new Metadata(r.getContentLength()));
        if (null != r.getModified()) {
            metadata.put("lastModified", new Metadata(r.getModified().getTime()));
        }
        if (null != r.getContentType()) {
            metadata.put("contentType", new Metadata(r.getContentType()));
        }
        return metadata;
    }

    private DavResource resource(String path) throws FSException {
        // Depth 0 describes only the resource itself, so the first entry is that resource.
        return list(path, 0).get(0);
    }

    private List<DavResource> list(String path, int depth) throws FSException {
        Sardine s = client();
        List<DavResource> resources;
        try {
            resources = s.list(path, depth);
        } catch (IOException e) {
            throw new FSException("Failed to list " + path, e);
        }
        // An empty answer is turned into an exception, so callers can take the first entry without
        // checking.
        if (resources.isEmpty()) {
            throw new FSException("Nothing found at " + path);
        }
        return resources;
    }

    private Sardine client() throws FSException {
        Sardine s = sardine;
        if (null == s) {
            throw new FSException("WebDavFS is not open");
        }
        return s;
    }

    private static void shutdown(Sardine s) {
        try {
            // A failed shutdown is ignored because the client is discarded either way.
            s.shutdown();
        } catch (IOException e) {
            // Nothing more can be done with it.
        }
    }
}
