package example;

import crawler.Crawler;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigXML;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * The engine example: parses a crawler config XML, builds and starts each crawler, waits until it
 * is no longer running, and prints its status and counts.
 *
 * Usage: EngineExample config.xml
 */
public class EngineExample {

    public static void main(String[] args) throws Exception {
        Map<String, CrawlConfig> configs;
        try (InputStream in = new FileInputStream(args[0])) {
            configs = CrawlConfigXML.parseXML(in);
        }
        for (CrawlConfig config : configs.values()) {
            config.validateAllConfig();
            Crawler crawler = config.buildCrawler();
            crawler.getCrawlController().start();
            CrawlStatus status;
            do {
                Thread.sleep(200);
                status = crawler.getCrawlController().getStatus();
            } while (status.isRunning());
            crawler.getCrawlController().shutdown();
            status = crawler.getCrawlController().getStatus();
            System.out.println(config.getID() + ": " + status.getStatus());
            System.out.println(config.getID() + ": " + status.getCounts());
            if (status.isError()) {
                crawler.getCrawlController().getExceptions().get(0).printStackTrace();
            }
        }
    }
}
