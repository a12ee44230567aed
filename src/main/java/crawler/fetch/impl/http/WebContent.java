/*
 * Web content that can carry a parsed jsoup Document beside what MutableContent holds; only code
 * in this package can attach the Document, and it is cleared along with the raw content.
 */
package crawler.fetch.impl.http;

import crawler.common.MutableContent;

import org.jsoup.nodes.Document;

public class WebContent extends MutableContent {
	
	private Document doc;

	public WebContent(String id, long lastModified, byte[] rawContent) {
		super(id, lastModified, rawContent);
	}
	
	public WebContent(String id, long lastModified, String signature, byte[] rawContent) {
		super(id, lastModified, signature, rawContent);
	}
	
	public WebContent(String id, long lastModified, String discardMessage) {
		super(id, lastModified, discardMessage);
	}
	
	public WebContent(String id, long lastModified, String signature, String discardMessage) {
		super(id, lastModified, signature, discardMessage);
	}
	
	void setDocument(Document doc) {
		this.doc = doc;
	}
	
	/**
	 * False until setDocument is called, and false again after nullifyRawContent.
	 */
	public boolean hasDocument() { return null != doc; }
	
	public Document getDocument() { return doc; }
	
	@Override
	public void nullifyRawContent() {
		// Dropping the Document here keeps a parsed copy from outliving the raw bytes.
		this.doc = null;
		super.nullifyRawContent();
	}

}
