package crawler.crawldb;

import crawler.common.Component;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the crawl DB as named, sorted key/value maps that survive between crawls.
 */
public interface Store extends Component<Store> {

    /**
     * @return the map of that name, created empty if it does not exist
     */
    <K, V> Map<K, V> getMap(String name) throws StoreException;

    Set<String> getMapNames() throws StoreException;

    /**
     * Makes every change so far durable.
     */
    void commit() throws StoreException;
}
