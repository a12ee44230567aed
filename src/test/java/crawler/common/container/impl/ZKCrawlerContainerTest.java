/*
 * Runs ZKCrawlerContainer against an in-process ZooKeeper server that Curator's TestingServer
 * starts before each test and closes after it. Setup creates the node the container writes into,
 * and container() connects a new ZKResources client to the same server. One test covers writing,
 * checking, reading and listing resources. The other shows that WebFetcher's config validation
 * reads its credentials file through the container attached to the config.
 */
package crawler.common.container.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.zk.ZKResources;
import crawler.fetch.impl.http.WebFetcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ZKCrawlerContainerTest {

    /**
     * Created fresh for each test; both startServer and container() take its connect string.
     */
    private TestingServer server;

    @Before
    public void startServer() throws Exception {
        // random ports; client port bound to 127.0.0.1 only
        InstanceSpec spec = new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1");
        // Passing true starts the server at once, so the client opened next can connect right
        // away.
        server = new TestingServer(spec, true);
        // RetryOneTime(100) retries one time after 100 ms; try-with-resources closes this setup
        // client, leaving only the container's own connection open.
        try (CuratorFramework zk = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100))) {
            zk.start();
            // creatingParentsIfNeeded creates /anda and /anda/c1 in one call, and /anda/c1 is
            // where the resource names used below resolve.
            zk.create().creatingParentsIfNeeded().forPath("/anda/c1");
        }
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    /**
     * The home path /anda joined with the config id "c1" gives /anda/c1, the node created in
     * startServer.
     */
    private ZKCrawlerContainer container(CrawlConfig config) throws IOException {
        return new ZKCrawlerContainer(new ZKResources(server.getConnectString()), config, "/anda");
    }

    @Test
    public void writesChecksAndReadsUnderHomeAndId() throws Exception {
        ZKCrawlerContainer c = container(new CrawlConfig("c1"));

        // Asserting absence first shows that the later true comes from the write.
        assertFalse(c.resourceExists("res.txt"));
        c.writeResource("res.txt", "hello".getBytes(StandardCharsets.UTF_8));
        assertTrue(c.resourceExists("res.txt"));
        // A relative name and the full path /anda/c1/res.txt reach the same node.
        assertTrue(c.resourceExists("/anda/c1/res.txt"));
        assertEquals("hello", new String(c.readResource("res.txt"), StandardCharsets.UTF_8));
        try {
            c.readResource("missing.txt");
            fail();
        } catch (IOException expected) {
        }
        try {
            c.listAllResources(true);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void webFetcherReadsCredentialsFileFromZK() throws Exception {
        CrawlConfig config = new CrawlConfig("c1");
        config.setFetcher(WebFetcher.class.getName());
        config.set(config.getFetcherConfigKey(), WebFetcher.CREDENTIALS_FILE_PROP, "creds.json");
        ZKCrawlerContainer c = container(config);
        config.setContainer(c);
        // This file has every field, so the validateConfig call below must pass without throwing.
        c.writeResource("creds.json", ("[{\"type\":\"basic\",\"host\":\"127.0.0.1\",\"port\":80,"
                + "\"userName\":\"u\",\"password\":\"p\"}]").getBytes(StandardCharsets.UTF_8));

        new WebFetcher().validateConfig(config.new View<>(config.getFetcherConfigKey()));

        // The second file lacks userName and port; the errors must be keyed only on the
        // credentials property and must name both missing fields.
        config.set(config.getFetcherConfigKey(), WebFetcher.CREDENTIALS_FILE_PROP, "bad.json");
        c.writeResource("bad.json", "[{\"type\":\"basic\",\"host\":\"127.0.0.1\",\"password\":\"p\"}]"
                .getBytes(StandardCharsets.UTF_8));
        try {
            new WebFetcher().validateConfig(config.new View<>(config.getFetcherConfigKey()));
            fail();
        } catch (CrawlConfigException e) {
            assertEquals(Collections.singleton(WebFetcher.CREDENTIALS_FILE_PROP), e.getPropertyErrors().keySet());
            assertTrue(e.getPropertyErrors().get(WebFetcher.CREDENTIALS_FILE_PROP).contains("userName"));
            assertTrue(e.getPropertyErrors().get(WebFetcher.CREDENTIALS_FILE_PROP).contains("port"));
        }
    }
}
