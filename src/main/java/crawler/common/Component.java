package crawler.common;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * Lifecycle of every crawler component. Components are created by class name, so each
 * implementation needs a public no-arg constructor.
 */
public interface Component<T> {

    void init(CrawlConfig.View<T> config) throws ComponentInitException;

    void shutdown();

    void validateConfig(CrawlConfig.View<T> testConfig) throws CrawlConfigException;
}
