/*
 * Captures the identity of a crawled item (its ID, parent ID, signature and any crawl error) when
 * it is constructed, then records how its deletion went through markAsDeleted and setDeleteError.
 * toString renders all of this as an indented multi-line report, and toSimpleMap returns it as an
 * ordered map.
 */
package crawler.common;

import crawler.common.util.Utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Simple class for encapsulating delete item details.
 *
 */
public class DeleteItem implements Serializable {
	/**
	 * The UID follows the major version, so a serialized instance whose major version differs will
	 * not deserialize.
	 */
	public static final long serialVersionUID = Version.CURRENT.getMajorVersion();

	private final String id;
	private final String parentID;
	private final long signature;
	private final CrawlItemException error;
	
	private boolean deleted;
	private DeleteItemException deleteError;
	
	/**
	 * All four values are read from the CrawlItem once, here, so later changes to that item are
	 * not seen through getters that return a primitive or String.
	 */
	public DeleteItem(CrawlItem ci) {
		this.id = ci.getID();
		this.parentID = ci.getParentID();
		this.signature = ci.getSignature();
		this.error = ci.getError();
	}
	
	public String getID() {
		return id;
	}

	public long getSignature() {
		return signature;
	}

	/**
	 * This refers to the crawl error taken from the CrawlItem; a failure while deleting is
	 * reported by isDeleteError instead.
	 */
	public boolean isError() {
		return (null != error);
	}

	public CrawlItemException getError() {
		return error;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isDeleteError() {
		return (null != deleteError);
	}

	public DeleteItemException getDeleteError() {
		return deleteError;
	}
	
	public void markAsDeleted() {
		this.deleted = true;
	}
	
	public void setDeleteError(DeleteItemException deleteError) {
		this.deleteError = deleteError;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("id: ").append(this.id).append(Utils.NEWLINE);
		ret.append("parentID: ").append(this.parentID).append(Utils.NEWLINE);
		ret.append("signature: ").append(this.signature).append(Utils.NEWLINE);
		// No newline follows this field; each optional error block starts with its own newline, so
		// the report never ends with a blank line.
		ret.append("deleted: ").append(this.deleted);
		
		if (isError()) {
			ret.append(Utils.NEWLINE).append("error:").append(Utils.NEWLINE);
			ret.append("\t").append("componentNumber: ").append(this.error.getComponentNumber()).append(Utils.NEWLINE);
			ret.append("\t").append("stackTrace:");
			// Splitting on an optional carriage return handles both line-ending styles, and each
			// trace line is indented by two tabs under its heading.
			for(String line: ExceptionUtils.getStackTrace(this.error).split("\\r?\\n")) {
				ret.append(Utils.NEWLINE).append("\t").append("\t").append(line);
			}
		}
		
		if (isDeleteError()) {
			ret.append(Utils.NEWLINE).append("deleteError:").append(Utils.NEWLINE);
			ret.append("\t").append("componentNumber: ").append(this.deleteError.getComponentNumber()).append(Utils.NEWLINE);
			ret.append("\t").append("stackTrace:");
			for(String line: ExceptionUtils.getStackTrace(this.deleteError).split("\\r?\\n")) {
				ret.append(Utils.NEWLINE).append("\t").append("\t").append(line);
			}
		}
		
		return ret.toString();
	}

	/**
	 * The LinkedHashMap keeps keys in insertion order, and the ID goes under "deleteID". The error
	 * keys are left out entirely, rather than mapped to null, when there is no error.
	 */
	public Map<String, Object> toSimpleMap() {
		LinkedHashMap<String, Object> m = new LinkedHashMap<>();
		m.put("deleteID", this.id);
		m.put("parentID", this.parentID);
		m.put("signature", this.signature);
		m.put("deleted", this.deleted);
		
		if (isError()) {
			m.put("error", getError());
		}
		
		if (isDeleteError()) {
			m.put("deleteError", getDeleteError());
		}
		
		return m;
	}

}
