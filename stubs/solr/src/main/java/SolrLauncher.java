// Launcher for the real Solr server (solr-core's JettySolrRunner) that the tests talk to; not a stand-in.
// Runs in its own JVM, started and stopped by start.sh / stop.sh beside this project.

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;

public class SolrLauncher {

    /** Args: solr home dir, port. Serves http://127.0.0.1:port/solr until the JVM is killed. */
    public static void main(String[] args) {
        String home = args[0];
        int port = Integer.parseInt(args[1]);
        try {
            JettySolrRunner solr = new JettySolrRunner(home,
                    JettyConfig.builder().setContext("/solr").setPort(port).build());
            solr.start();
            if (!solr.isRunning() || !solr.getCoreContainer().getCoreInitFailures().isEmpty()) {
                System.err.println("Solr failed to start: " + solr.getCoreContainer().getCoreInitFailures());
                System.exit(1);
            }
            System.out.println("Solr ready at http://127.0.0.1:" + solr.getLocalPort() + "/solr");
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
