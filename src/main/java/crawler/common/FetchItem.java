package crawler.common;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class for encapsulating fetch item details. This class is merely a
 * facade over a CrawlItem.
 *
 */
public class FetchItem implements Serializable {
	public static final long serialVersionUID = Version.CURRENT.getMajorVersion();
	private static final transient Logger LOG = LoggerFactory.getLogger(FetchItem.class);

	
	/**
	 * Only fetchedID and links live here. Every other getter and setter reads or writes the
	 * wrapped CrawlItem.
	 */
	private String fetchedID;
	private Set<String> links;
	private CrawlItem ci;

	public FetchItem(CrawlItem ci) {
		this.ci = ci;
	}

	/**
	 * Leaves ci null, and nearly every method dereferences it.
	 */
	FetchItem() {
	}
	
	public void setFetchedID(String fetchedID) {
		this.fetchedID = fetchedID;
	}

	public void setLinks(Set<String> links) {
		this.links = links;
	}

	public CrawlItem getCrawlItem() {
		return this.ci;
	}
	
	public String getFetchedID() {
		return this.fetchedID;
	}

	/**
	 * A null link set and an empty one both count as having no links.
	 */
	public boolean hasLinks() {
		return (null != this.links && !this.links.isEmpty());
	}

	public Set<String> getLinks() {
		return this.links;
	}

	/**
	 * True only once a fetched ID is set and differs from the current ID. After merge() the two
	 * match, so this turns false.
	 */
	public boolean isAlias() {
		return ((null != this.fetchedID) && !this.fetchedID.equals(getID()));
	}

	/**
	 * Merges items from this FetchItem with the associated CrawlItem
	 * 
	 * @param mergeLinks
	 *            if true, will merge links
	 */
	public void merge(boolean mergeLinks) {
		// Error items keep their original ID and links, but the local link set is still dropped
		// below.
		if (!this.ci.isError()) {
			// The original ID must be saved before setID overwrites it. fetchedID is copied as is,
			// even when null.
			this.ci.setOrigID(this.ci.getID());
			this.ci.setID(this.fetchedID);
			// With mergeLinks false, the fetched links are discarded rather than kept for a later
			// merge.
			if (mergeLinks && (null != this.links)) {
				this.ci.setLinks(this.links);	
			}
		}

		// Release link references to free up memory
		this.links = null;
	}

	/**
	 * @param lastModified
	 *            the lastModified to set
	 */
	public void setLastModified(long lastModified) {
		this.ci.setLastModified(lastModified);
	}

	/**
	 * @param depth
	 *            the depth to set
	 */
	public void setDepth(int depth) {
		this.ci.setDepth(depth);
	}
	
	/**
	 * @param fetchedDate
	 *            the fetchedDate to set
	 */
	public void setFetchedDate(long fetchedDate) {
		this.ci.setFetchedDate(fetchedDate);
	}
	
	/**
	 * @param emittedDate
	 *            the emittedDate to set
	 */
	public void setEmittedDate(long emittedDate) {
		this.ci.setEmittedDate(emittedDate);
	}

	/**
	 * @param signature
	 *            the signature to set
	 */
	public void setSignature(long signature) {
		this.ci.setSignature(signature);
	}

	/**
	 * @param contentSignature
	 *            the contentSignature to set
	 */
	public void setContentSignature(String contentSignature) {
		this.ci.setContentSignature(contentSignature);
	}
	
	/**
	 * @param c
	 *            set the {@link Content}
	 */
	public void setContent(Content c) {
		this.ci.setContent(c);
	}
	
	/**
	 * Nullifies the content, if any
	 */
	public void nullifyContent() {
		this.ci.nullifyContent();
	}

	/**
	 * @param e
	 *            set the {@link CrawlItemException}
	 */
	public void setError(CrawlItemException e) {
		this.ci.setError(e);
	}
	
	/**
	 * Clears the associated error
	 */
	public void clearError() {
		this.ci.clearError();
	}

	/**
	 * Indicates whether the item has been fetched
	 */
	public void setFetched(boolean fetched) {
		this.ci.setFetched(fetched);
	}

	/**
	 * Discards this item
	 * 
	 * @param discardMessage
	 *            message to discard this item with
	 *            
	 * @param counter
	 *            {@link AtomicLong} to update
	 */
	public void discard(String discardMessage, AtomicLong counter) {
		// The counter counts items, not calls. A second discard leaves it alone but still
		// re-applies the message and logs again.
		if (!isDiscarded()) {
			counter.incrementAndGet();
		}

		this.ci.discard(discardMessage);
		// Logs "[ a -> b ]" for an alias, "[ b ]" when fetched under the same ID, and "[ a ]"
		// before any fetch.
		String idStr = "[ " + ((null == getFetchedID()) ? getID()
				: (isAlias() ? getID() + " -> " + getFetchedID() : getFetchedID())) + " ]";
		LOG.info("discard(msg='{}'): {}", discardMessage, idStr);
	}

	/**
	 * Links this item
	 */
	public void link() {
		this.ci.link();
	}
	
	/**
	 * Clears the signature.
	 */
	public void clearSignature() {
		this.ci.clearSignature();
	}

	/**
	 * @return the id
	 */
	public String getID() {
		return this.ci.getID();
	}

	/**
	 * @return the parent ID
	 */
	public String getParentID() {
		return this.ci.getParentID();
	}
	
	/**
	 * @return the batchID
	 */
	public long getBatchID() {
		return this.ci.getBatchID();
	}

	/**
	 * @return the lastModified
	 */
	public long getLastModified() {
		return this.ci.getLastModified();
	}
	
	/**
	 * @return the depth
	 */
	public int getDepth() {
		return this.ci.getDepth();
	}
	
	/**
	 * @return the signature
	 */
	public long getSignature() {
		return this.ci.getSignature();
	}
	
	/**
	 * @return the contentSignature
	 */
	public String getContentSignature() {
		return this.ci.getContentSignature();
	}
	
	/**
	 * @return the last fetched time
	 */
	public long getFetchedDate() {
		return this.ci.getFetchedDate();
	}

	/**
	 * @return the error
	 */
	public CrawlItemException getError() {
		return this.ci.getError();
	}

	/**
	 * @return the embeddedIDs
	 */
	public Set<String> getEmbeddedIDs() {
		return this.ci.getEmbeddedIDs();
	}

	/**
	 * @return the discardedEmbeddedIDs
	 */
	public Set<String> getDiscardedEmbeddedIDs() {
		return this.ci.getDiscardedEmbeddedIDs();
	}
	
	/**
	 * @return the mapping between integer-ID and actual filenames, if any
	 */
	public Map<String, Integer> getIntegerEmbeddedIDs() {
		return this.ci.getIntegerEmbeddedIDs();
	}
	
	/**
	 * Indicates whether or not this item has content
	 */
	public boolean hasContent() {
		return this.ci.hasContent();
	}

	/**
	 * @return a reference to the associated {@link Content}
	 */
	public Content getContent() {
		return this.ci.getContent();
	}

	/**
	 * Indicates whether this item is deduplicable
	 */
	public boolean isDedupeable() {
		return this.ci.isDedupeable();
	}

	/**
	 * @return the fetched
	 */
	public boolean isFetched() {
		return this.ci.isFetched();
	}

	/**
	 * @return true if emit failed
	 */
	public boolean isFailedEmit() {
		return this.ci.isFailedEmit();
	}
	
	/**
	 * @return the discarded
	 */
	public boolean isDiscarded() {
		return this.ci.isDiscarded();
	}

	/**
	 * @return the emitted
	 */
	public boolean isEmitted() {
		return this.ci.isEmitted();
	}

	/**
	 * @return the error
	 */
	public boolean isError() {
		return this.ci.isError();
	}
	
	/**
	 * Identity follows the CrawlItem alone, so facades that differ only in fetchedID or links are
	 * equal.
	 */
	@Override
	public int hashCode() {
		return this.ci.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return ((o instanceof FetchItem) && this.ci.equals(((FetchItem) o).getCrawlItem()));
	}
	
	@Override
	public String toString() {
		return this.ci.toString();
	}
}
