package crawler.control;

import crawler.Crawler;
import crawler.common.Component;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.crawldb.Store;

import java.util.List;
import java.util.Map;

/**
 * Crawl controller interface defines the contract which all implementations must fulfill.
 * Controller functionality:
 * 1. Initialize a crawl.
 * 2. Start - Stop - Abort crawl.
 * 3. Check and provide crawl status.
 * 4. Extract data from the controlled crawl.
 */
public interface CrawlController extends Component<CrawlController> {

    /**
     * Used to set instances of crawler and store bounded to this crawl controller.
     *
     * @throws ComponentInitException could not set link to crawler & store
     */
    void setCrawlerAndStore(Crawler crawler, Store store) throws ComponentInitException;

    /**
     * Starts a crawl.
     */
    void start() throws CrawlControllerException;

    /**
     * Stops a crawl.
     */
    void stop() throws CrawlControllerException;

    /**
     * Aborts the crawl.
     */
    void abort() throws CrawlControllerException;

    /**
     * Returns status of crawl.
     *
     * @return Status
     */
    CrawlStatus getStatus();

    /**
     * Return a list of all controller exceptions occurred up till that call.
     *
     * @return exceptions
     */
    List<CrawlControllerException> getExceptions();

    /***************************************************
     * Methods to extract data from controlled crawl.
     ***************************************************/

    /**
     * Extracts the data size from the underlying store
     *
     * @param mapName the underlying map name whose data size is needed
     * @return the underlying data size of the input map
     * @throws CrawlControllerException exception thrown
     */
    int getAccessibleMapSize(String mapName) throws CrawlControllerException;

    /**
     * Extracts a <key, value> map entry from a store according to its key.
     *
     * @param mapName the underlying map name whose data is extracted
     * @param keyClass the class of the key
     * @param valueClass the class of the value
     * @param key the required key of a <key, value> map entry
     * @param <K> key type
     * @param <V> value type
     * @return a <key, value> map element extracted by its key
     * @throws CrawlControllerException crawl controller exception
     */
    <K, V> Map.Entry<K, V> getMapEntry(String mapName, Class<K> keyClass, Class<V> valueClass, K key) throws CrawlControllerException;

    /**
     * Extracts a partial set of <key, value> map elements, using an SQL-like query
     * arguments. The offset and limit are similar to the 'offset' and 'limit' clauses in
     * an 'SQL SELECT' statement (for retrieving a partial set of records).
     *
     * @param mapName the underlying map name whose data is extracted
     * @param keyClass the class of the key
     * @param valueClass the class of the value
     * @param offset (0-based) return entries starting at that offset
     * @param limit max number of entries to return
     * @param <K> key type
     * @param <V> value type
     * @return a partial set of <key, value> map elements, using an SQL-like query
     * arguments
     * @throws CrawlControllerException crawl controller exception
     */
    <K, V> List<Map.Entry<K, V>> getMapEntries(String mapName, Class<K> keyClass, Class<V> valueClass, int offset, int limit)
            throws CrawlControllerException;

    /**
     * Defines possible statuses that a CrawlController can be in.
     */
    enum Status {

        /**
         * This enum is declared inside the interface, so it is implicitly public and static and is
         * named CrawlController.Status. It is a separate type from the CrawlStatus returned by
         * getStatus().
         */
        INACTIVE,
        /**
         * Declaration order fixes ordinal() and compareTo(): INACTIVE is 0 and ERROR is 8.
         * Inserting or reordering constants shifts every later ordinal and changes any value
         * stored by ordinal.
         */
        READY,
        STARTING,
        RUNNING,
        STOPPING,
        STOPPED,
        FINISHING,
        FINISHED,
        /**
         * valueOf() matches these names exactly and is case-sensitive. Any other string throws
         * IllegalArgumentException, so renaming a constant breaks stored or parsed names.
         */
        ERROR
    }
}
