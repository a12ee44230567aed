/*
 * Implements the writable, streamable FS over java.nio.file on the local disk, with paths as
 * ordinary local path strings. The open flag is only recorded: no file method checks it, and
 * configure ignores its arguments. Failed IO is rethrown as FSException with the path in its
 * message, while exists and isDirectory answer with a boolean and getAbsolutePath with null.
 */
package crawler.common.filesystem.impl;

import crawler.common.filesystem.FSException;
import crawler.common.filesystem.StreamableFS;
import crawler.common.filesystem.WriteableFS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The local filesystem. It needs no open(): every method works on a closed instance too.
 */
public class LocalFS implements WriteableFS, StreamableFS {

    /**
     * Volatile, so a flag set on one thread is seen by isOpen on another.
     */
    private volatile boolean open;

    public LocalFS() {
    }

    @Override
    public void configure(Map<String, Object> properties, String[] startLinks) {
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean exists(String path) {
        return Files.exists(Paths.get(path));
    }

    @Override
    public byte[] read(String path) throws FSException {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new FSException("Failed to read " + path, e);
        }
    }

    @Override
    public InputStream getInputStream(String path) throws FSException {
        try {
            return Files.newInputStream(Paths.get(path));
        } catch (IOException e) {
            throw new FSException("Failed to open " + path, e);
        }
    }

    @Override
    public String[] getDirectoryListing(String path) throws FSException {
        try (Stream<Path> children = Files.list(Paths.get(path))) {
            // Children become absolute path strings sorted lexicographically, giving a stable
            // order whatever order the directory stream uses; an empty directory gives an empty
            // array.
            return children.map(p -> p.toAbsolutePath().toString()).sorted().toArray(String[]::new);
        } catch (IOException e) {
            throw new FSException("Failed to list " + path, e);
        }
    }

    @Override
    public boolean isDirectory(String path) {
        return Files.isDirectory(Paths.get(path));
    }

    @Override
    public String getFileSeparator() {
        return File.separator;
    }

    @Override
    public String getAbsolutePath(String path) {
        try {
            // toRealPath follows symlinks and needs the path to exist, which is why the catch
            // below means absence.
            return Paths.get(path).toRealPath().toString();
        } catch (IOException e) {
            // It does not exist (or is a dangling link).
            return null;
        }
    }

    @Override
    public long getLastModified(String path) throws FSException {
        try {
            return Files.getLastModifiedTime(Paths.get(path)).toMillis();
        } catch (IOException e) {
            throw new FSException("Failed to get the last-modified time of " + path, e);
        }
    }

    @Override
    public int getLength(String path) throws FSException {
        try {
            // Sizes above Integer.MAX_VALUE are capped rather than wrapping negative, so a 3 GiB
            // file reports 2147483647.
            return (int) Math.min(Files.size(Paths.get(path)), Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new FSException("Failed to get the length of " + path, e);
        }
    }

    @Override
    public Map<String, Metadata> getMetadata(String path) throws FSException {
        Path p = Paths.get(path);
        Map<String, Metadata> metadata = new LinkedHashMap<>();
        try {
            // Unlike getLength, size is kept as the full long; if any of the three lookups fails
            // the whole call fails, with no partial map.
            metadata.put("size", new Metadata(Files.size(p)));
            metadata.put("lastModified", new Metadata(Files.getLastModifiedTime(p).toMillis()));
            metadata.put("owner", new Metadata(Files.getOwner(p).getName()));
        } catch (IOException e) {
            throw new FSException("Failed to get the metadata of " + path, e);
        }
        return metadata;
    }

    @Override
    public String getParent(String path) {
        // Made absolute first so that a relative name such as "a.txt" still has a parent, the
        // working directory; only a root gives null.
        Path parent = Paths.get(path).toAbsolutePath().getParent();
        return (null == parent) ? null : parent.toString();
    }

    @Override
    public void makeDirectory(String path) throws FSException {
        try {
            // Also creates missing parents and succeeds if the directory already exists.
            Files.createDirectories(Paths.get(path));
        } catch (IOException e) {
            throw new FSException("Failed to create directory " + path, e);
        }
    }

    @Override
    public void write(String path, byte[] data, boolean fsync) throws FSException {
        // TRUNCATE_EXISTING means a shorter write leaves no stale tail of old content.
        try (FileChannel ch = FileChannel.open(Paths.get(path), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            // A channel write may take fewer bytes than remain, so the loop runs until the buffer
            // is drained.
            while (buf.hasRemaining()) {
                ch.write(buf);
            }
            if (fsync) {
                // force(true) also flushes file metadata to the device before the channel closes.
                ch.force(true);
            }
        } catch (IOException e) {
            throw new FSException("Failed to write " + path, e);
        }
    }

    @Override
    public void delete(String path) throws FSException {
        try (Stream<Path> all = Files.walk(Paths.get(path))) {
            // Deepest first, so each directory is empty when its turn comes.
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                // Files.walk includes the start path itself, so a plain file is deleted too; a
                // failure midway leaves the remaining entries in place.
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new FSException("Failed to delete " + path, e);
        }
    }
}
