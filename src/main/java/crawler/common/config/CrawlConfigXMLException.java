package crawler.common.config;

/**
 * Exception thrown when a {@link CrawlConfig} could not be 
 * parsed from or transformed into the XML format.
 * 
 */
@Deprecated
public class CrawlConfigXMLException extends Exception {
    
    public CrawlConfigXMLException(String msg) {
        super(msg);
    }
    
    /**
     * The id is prefixed to the message. For example, ("news", "No x") gives "crawler id='news';
     * No x".
     */
    public CrawlConfigXMLException(String crawlerID, String msg) {
        super("crawler id='" + crawlerID + "'; " + msg);
    }
    
    public CrawlConfigXMLException(String msg, Throwable cause) {
        super(msg, cause); 
    }
    
    /**
     * Same prefix format as the two-string constructor, with the cause kept.
     */
    public CrawlConfigXMLException(String crawlerID, String msg, Throwable cause) {
        super("crawler id='" + crawlerID + "'; " + msg, cause); 
    }
}
