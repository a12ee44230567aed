/*
 * Holds the crawl state of one item: its id and parent, batch, depth, dates, signatures, error,
 * discard and emit flags, and sets of links and embedded IDs. The ID sets are kept only as
 * compressed byte arrays. Each setter encodes them and each getter decodes them into a new
 * HashSet, so edits to a returned set are not stored back. Content and origID are transient and
 * are lost when the item is serialized, and setError keeps the stored error itself serializable.
 * Equality and hashing use only the id.
 */
package crawler.common;

import crawler.common.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CrawlItem implements Serializable {

    /**
     * Tied to the major version, so an item serialized under a different major version fails to
     * deserialize.
     */
    public static final long serialVersionUID = Version.CURRENT.getMajorVersion();

    private volatile String id;

    private volatile String parentID;
    private volatile long batchID;
    private volatile long lastModified;
    private volatile long lastFetchedDate;
    private volatile long lastEmittedDate;
    private volatile int errorCount;
    private volatile CrawlItemException error;
    private volatile int depth;
    private volatile long signature;
    private volatile String contentSignature;
    private volatile String discardMessage;
    private volatile boolean fetched;
    private volatile boolean failedEmit;
    private volatile boolean linked;

    // Compressed string sets, see setCompressed/getCompressed.
    private byte[] linksC;
    private byte[] embeddedIDsC;
    private byte[] embeddedDiscardedIDsC;
    private byte[] simpleEmbeddedIDsC;

    /**
     * After deserialization these are null, and getOrigID then falls back to id.
     */
    private transient volatile String origID;
    private transient volatile Content content;

    public CrawlItem(String id, String parentID) {
        this.id = id;
        this.parentID = parentID;
        // An item starts with batchID -1 and linked set to true.
        this.batchID = -1;
        this.linked = true;
    }

    public void setID(String id) { this.id = id; }

    public void setBatchID(long batchID) { this.batchID = batchID; }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setFetchedDate(long fetchedDate) {
        this.lastFetchedDate = fetchedDate;
    }

    public void setEmittedDate(long emittedDate) {
        this.lastEmittedDate = emittedDate;
    }

    public void setDepth(int depth) { this.depth = depth; }

    public void setSignature(long signature) {
        this.signature = signature;
    }

    public void setContentSignature(String contentSignature) { this.contentSignature = contentSignature; }

    public void setLinks(Set<String> links) {
        this.linksC = setCompressed(links, "links");
    }

    public void setEmbeddedIDs(Set<String> embeddedIDs) {
        this.embeddedIDsC = setCompressed(embeddedIDs, "embedded-IDs");
    }

    public void setDiscardedEmbeddedIDs(Set<String> discardedEmbeddedIDs) {
        this.embeddedDiscardedIDsC = setCompressed(discardedEmbeddedIDs, "discarded-embedded-IDs");
    }

    /**
     * Each entry is encoded as counter#key, so {a.zip=3} is stored as 3#a.zip.
     * getIntegerEmbeddedIDs reverses this by splitting at the first separator.
     */
    public void setIntegerEmbeddedIDs(Map<String,Integer> integerEmbeddedIDs) {
        Set<String> s = new HashSet<>(integerEmbeddedIDs.size());
        for(Map.Entry<String, Integer> seime : integerEmbeddedIDs.entrySet()) {
            s.add(seime.getValue()+ "#" +seime.getKey());
        }
        this.simpleEmbeddedIDsC = setCompressed(s,"simple-embedded-IDs");
    }

    public void setError(CrawlItemException e) {
        try {
            // Writing to a throwaway stream tests serializability. If that fails, the error is
            // replaced by a plain CrawlItemException that carries the message and the full stack
            // trace as text, plus the same phase and component number.
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(e);  // serialization check
        }
        catch (Exception ex) {
            e = new CrawlItemException("Non-serializable error: "+e.getMessage()+"; stack-trace: "+ ExceptionUtils.getStackTrace(e), e.getPhase(), e.getComponentNumber());
        }
        this.error = e;

        // Increment error count if this method is called for a fetch phase error.
        if (e.getPhase().equals(CrawlPhase.FETCH))
            this.errorCount++;
    }

    /**
     * Clears both the error and its count, whereas reset() clears the error but keeps errorCount.
     */
    public void clearError() {
        this.error = null;
        this.errorCount = 0;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void nullifyContent() {
        this.content = null;
    }

    public void setOrigID(String origID) { this.origID = origID; }

    public void setFetched(boolean fetched) { this.fetched = fetched; }

    public void markAsFailedEmit() { this.failedEmit = true; }

    public void discard(String discardMessage) {
        this.discardMessage = discardMessage;
    }

    public void link() { this.linked = true; }

    public void unlink() { this.linked = false; }

    public void clearSignature() { this.signature = 0; }

    public String getID() { return this.id; }

    public String getParentID() { return this.parentID; }

    public long getBatchID() { return this.batchID; }

    public long getLastModified() { return this.lastModified; }

    public int getDepth() { return this.depth; }

    /**
     * A signature of 0 means none, and clearSignature relies on that.
     */
    public boolean hasSignature() { return (0!=signature); }

    public long getSignature() { return this.signature; }

    public String getContentSignature() { return this.contentSignature; }

    public long getFetchedDate() { return this.lastFetchedDate; }

    public long getEmittedDate() { return this.lastEmittedDate; }

    public boolean hasLinks() { return (null!=this.linksC); }

    /**
     * Returns null, not an empty set, when nothing was stored, because setLinks stores null for an
     * empty set.
     */
    public Set<String> getLinks() { return getCompressed(this.linksC, "links"); }

    public boolean hasEmbeddedIDs() { return (null!=this.embeddedIDsC); }

    public Set<String> getEmbeddedIDs() { return getCompressed(this.embeddedIDsC, "embedded-IDs"); }

    public boolean hasDiscardedEmbeddedIDs() { return (null!=this.embeddedDiscardedIDsC); }

    public Set<String> getDiscardedEmbeddedIDs() { return getCompressed(this.embeddedDiscardedIDsC, "discarded-embedded-IDs"); }

    public boolean hasIntegerEmbeddedIDs() { return (null!=this.simpleEmbeddedIDsC); }

    /**
     * Returns null when nothing is stored. Each entry is split at its first separator: the prefix
     * is parsed as the counter and the rest is the key, so 3#a.zip gives a.zip -> 3 when the
     * separator is '#'. A non-numeric prefix throws NumberFormatException.
     */
    public Map<String,Integer> getIntegerEmbeddedIDs() {
        Map<String,Integer> integerIDs = null;
        Set<String> integerIDStrs = getCompressed(this.simpleEmbeddedIDsC,"integer-embedded-IDs");
        if (null != integerIDStrs) {
            integerIDs = new HashMap<>(integerIDStrs.size());
            for(String integerIDStr : integerIDStrs) {
                int idx = integerIDStr.indexOf(EmbeddedContent.SEP_CHAR);
                int counter = Integer.valueOf(integerIDStr.substring(0, idx));
                String parent = integerIDStr.substring(idx+1,integerIDStr.length());
                integerIDs.put(parent, counter);
            }
        }
        return integerIDs;
    }

    public CrawlItemException getError() { return this.error; }

    public int getErrorCount() { return this.errorCount; }

    public boolean hasContent() { return (null != this.content); }

    public Content getContent() { return this.content; }

    public boolean isFetched() { return this.fetched; }

    /**
     * Content is transient, so this is false after deserialization or nullifyContent.
     */
    public boolean isDedupeable() { return (null!=this.content && this.content.isDedupeable()); }

    public String getOrigID() {
        return (null == origID) ? id : origID;
    }

    public boolean isFailedEmit() { return this.failedEmit; }

    public boolean isDiscarded() { return (null != this.discardMessage); }

    /**
     * The default date of 0 means the item was never emitted.
     */
    public boolean isEmitted() { return (this.lastEmittedDate > 0); }

    public boolean isLinked() { return this.linked; }

    public boolean isError() { return (null != this.error); }

    /**
     * Clears the per-attempt state while keeping errorCount, dates, signatures and the ID sets.
     */
    public void reset() {
        discardMessage = null;
        error = null;
        fetched = false;
        failedEmit = false;
    }

    @Override
    public int hashCode() {
        // Because only id is hashed, calling setID while the item sits in a hash-based collection
        // leaves it unreachable there.
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (this==o || (o instanceof CrawlItem && ((CrawlItem)o).id.equals(this.id)));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("id: ").append(this.id).append(Utils.NEWLINE);

        sb.append("parentID: ").append(this.parentID).append(Utils.NEWLINE);

        sb.append("batchID: ").append(this.batchID).append(Utils.NEWLINE);

        sb.append("depth: ").append(this.depth).append(Utils.NEWLINE);

        // An unset date prints as the epoch; emittedDate is printed only once the item has been
        // emitted.
        sb.append("fetchedDate: ").append((new Date(lastFetchedDate)).toString()).append(Utils.NEWLINE);
        if (isEmitted())
            sb.append("emittedDate: ").append((new Date(lastEmittedDate)).toString()).append(Utils.NEWLINE);

        sb.append("lastModified: ").append((new Date(lastModified)).toString()).append(Utils.NEWLINE);

        sb.append("contentSignature: ").append(this.contentSignature).append(Utils.NEWLINE);

        sb.append("signature: ").append(this.signature).append(Utils.NEWLINE);

        sb.append("linked: ").append(isLinked()).append(Utils.NEWLINE);

        sb.append("discarded: ").append(isDiscarded()).append(Utils.NEWLINE);
        if (isDiscarded())
            sb.append("discardMessage: ").append(this.discardMessage).append(Utils.NEWLINE);

        if (hasLinks()) {
            sb.append("links:").append(Utils.NEWLINE);
            for(String link : getLinks())
                sb.append("\t").append(link).append(Utils.NEWLINE);
        }

        if (isError()) {
            sb.append("errorCount: ").append(this.errorCount).append(Utils.NEWLINE);
            sb.append("error:").append(Utils.NEWLINE);
            for(String s : ExceptionUtils.getStackFrames(this.error))
                sb.append("\t").append(s).append(Utils.NEWLINE);
        }
        return sb.toString();
    }

    /**
     * Unlike toString, this includes the embedded ID sets. lastModified stays a raw long while
     * fetchedDate becomes a Date, and integer embedded IDs are listed as key#counter, for example
     * a.zip#3.
     */
    public LinkedHashMap<String, Object> toSimpleMap() {
        LinkedHashMap<String, Object> m = new LinkedHashMap<String,Object>();

        m.put("itemID", this.id);

        m.put("parentID", this.parentID);

        m.put("batchID", this.batchID);

        m.put("depth", this.depth);

        m.put("fetchedDate", (new Date(lastFetchedDate)));
        if (isEmitted())
            m.put("emittedDate", (new Date(lastEmittedDate)));

        m.put("lastModified", this.lastModified);

        m.put("contentSignature", this.contentSignature);

        m.put("signature", this.signature);

        m.put("linked", isLinked());

        m.put("discarded" ,isDiscarded());
        if (isDiscarded())
            m.put("discardMessage", this.discardMessage);

        if (hasLinks())
            m.put("links", getLinks());

        if (hasEmbeddedIDs())
            m.put("embeddedIDs", getEmbeddedIDs());

        if (hasDiscardedEmbeddedIDs())
            m.put("embeddedDiscardedIDs", getDiscardedEmbeddedIDs());

        if (hasIntegerEmbeddedIDs()) {
            Map<String, Integer> im = getIntegerEmbeddedIDs();
            List<String> imStrs = new ArrayList<String>(im.size());
            for(Map.Entry<String,Integer> imme : im.entrySet()) {
                imStrs.add(imme.getKey()+"#"+imme.getValue());
            }
            m.put("integerEmbeddedIDs", imStrs);
        }

        if (isError())
            m.put("error", getError());

        return m;
    }

    /**
     * A null or empty set stores null, so has* reports false in both cases. An I/O failure becomes
     * a RuntimeException naming the set and the item id.
     */
    private byte[] setCompressed(Set<String> s, String nameIfError) {
        if (null == s || s.isEmpty()) {
            return null;
        }

        try {
            return Utils.compress(Utils.stringArrayToByteArray(s.toArray(new String[s.size()])));
        }
        catch(IOException e) {
            throw new RuntimeException("Failed to persist "+nameIfError+" for '"+getID()+"'", e);
        }
    }

    /**
     * Each call builds a new HashSet, so neither the encoded order nor any duplicates are kept.
     */
    private Set<String> getCompressed(byte[] b, String nameIfError) {
        if (null == b) {
            return null;
        }
        try {
            return new HashSet<>(Arrays.asList(Utils.byteArrayToStringArray(Utils.decompress(b))));
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to decompress "+nameIfError+" for '"+getID()+"'", e);
        }
    }
}
