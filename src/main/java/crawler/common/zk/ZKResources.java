package crawler.common.zk;

import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * A single place to configure & work with ZK resources.
 *
 * Uses a Curator client to open & close connections to ZK.
 *
 */
public class ZKResources implements AutoCloseable {

    //number of milliseconds to sleep between retries
    private static final int RETRY_SLEEP = 1000;
    //maximum retries to connect to ZK
    private static final int RETRY_MAX = 3;

    //connection configuration params
    private String zkConnectString;

    //instance of ZK client
    private CuratorFramework client;

    //opened status
    private volatile boolean opened;

    /**
     * Creates an instance using a comma delimited list of ZK server.
     *
     * <b>NOTE</b> the new instance just created is not connected to ZK (i.e. not opened yet).
     *
     * @param zkConnectString comma delimited list of ZK
     *                        servers including optional chroot for root path
     */
    public ZKResources(String zkConnectString) throws IOException {
        this.zkConnectString = zkConnectString;
        opened = false;
        // The client is built here but not started, so open() and close() can always read its
        // state without a null check.
        initNewClient();
    }

    public String getZKConnectString() {
        return zkConnectString;
    }

    /**
     * Opens connection to ZK.
     * Not thread-safe, should be called from a single thread when ZK is still
     * not open.
     *
     * @throws IOException thrown by Curator
     */
    public void open() throws IOException {
        // current client state
        CuratorFrameworkState status = client.getState();

        // can open only if client is in pristine state or if already closed
        if(status.equals(CuratorFrameworkState.LATENT) ||
                status.equals(CuratorFrameworkState.STOPPED)) {
            if(status.equals(CuratorFrameworkState.STOPPED)) {
                //a stopped client is not restarted, so create a new one
                initNewClient();
            }
            // Only a LATENT client reaches this line. A STARTED client is skipped because Curator
            // refuses a second start().
            client.start();
        }

        // This is set even when the client was already STARTED. start() returns before the
        // connection is made, so this flag gates calls but does not prove the link is up.
        opened = true;
    }

    /**
     * Releases the resources of this service (i.e. of the ZK client).
     * Not thread-safe, should be called from a single thread.
     *
     * @throws IOException thrown by Curator
     */
    @Override
    public void close() throws IOException {
        // Only a STARTED client is closed. This makes repeated close() calls harmless and leaves a
        // never-started client LATENT for open().
        if(client.getState().equals(CuratorFrameworkState.STARTED)) {
            client.close();
        }

        // This is cleared every time, so later calls fail in checkClient() until open() runs
        // again.
        opened = false;
    }

    public boolean exists(String resourcePath) throws IOException {

        try {
            checkClient("exists()");
            // Curator returns a null Stat when the node is absent, which means false here.
            return null != client.checkExists().forPath(resourcePath);

        } catch (Exception e) {
            // The catch also wraps checkClient()'s IOException, so a not-opened error shows up as
            // the cause.
            throw new IOException("Failed to check existence of '" + resourcePath + "' in ZK", e);
        }
    }

    public byte[] read(String resourcePath) throws IOException {

        try {
            checkClient("read()");
            return client.getData().forPath(resourcePath);

        } catch (Exception e) {
            throw new IOException("Failed to read '" + resourcePath + "' from ZK", e);
        }
    }

    public void write(String resourcePath, byte[] resource) throws IOException {

        try {
            checkClient("write()");
            // This only creates. It fails if the node already exists or its parent is missing, so
            // it never overwrites.
            client.create().forPath(resourcePath, resource);

        } catch (Exception e) {
            throw new IOException("Failed to write '" + resourcePath + "' to ZK", e);
        }
    }

    private void initNewClient() {
        // Each failed operation is retried up to 3 times. The sleep between attempts is randomized
        // and grows from a 1000 ms base.
        client = CuratorFrameworkFactory.newClient(zkConnectString, new ExponentialBackoffRetry(RETRY_SLEEP, RETRY_MAX));
    }

    private void checkClient(String methodName) throws IOException {
        // This checks the flag only, not whether ZK is currently reachable.
        if(!opened) {
            throw new IOException(methodName + " cannot be called right now, client is not connected to ZK");
        }
    }
}
