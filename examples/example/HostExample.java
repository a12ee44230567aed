package example;

import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.DataSourceEvent;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.anda.AndaConnectorListener;
import com.ixsadex.connectors.anda.AndaFetcher;
import com.ixsadex.connectors.anda.ConnectorsEmitter;
import com.ixsadex.connectors.anda.type.FileAndaType;
import com.ixsadex.connectors.anda.type.WebAndaType;
import com.ixsadex.connectors.anda.type.WebDavAndaType;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The host example: it does the host platform's part for the anda plug-in and no more. It reads a
 * data source (id, type, connector and properties) from a properties file, registers the three
 * data-source types, and carries out the commands in order:
 * <ul>
 * <li>add / remove: fires an ADD / REMOVE event through the listener;</li>
 * <li>run: runs a job on a worker thread and prints its state, counters and the documents the
 * pipeline received; run-stop=MS and run-abort=MS also call stop / abort after MS ms;</li>
 * <li>reset: resets the data source (empties its crawl DB).</li>
 * </ul>
 * The data directory comes from the system property connectors.data.dir.
 *
 * Usage: HostExample datasource.properties command...
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            p.load(in);
        }
        Map<String, Object> properties = new HashMap<>();
        for (String name : p.stringPropertyNames()) {
            properties.put(name, p.getProperty(name));
        }
        DataSource ds = new DataSource((String) properties.remove("id"), (String) properties.remove("type"),
                                       (String) properties.remove("connector"), properties);

        AndaConnector connector = new AndaConnector();
        connector.getDataSourceTypes().put("web", newType(WebAndaType.class));
        connector.getDataSourceTypes().put("file", newType(FileAndaType.class));
        connector.getDataSourceTypes().put("webdav", newType(WebDavAndaType.class));
        connector.getDataSourceManager().register(ds);
        AndaConnectorListener listener = new AndaConnectorListener();

        for (int i = 1; i < args.length; i++) {
            String[] command = args[i].split("=");
            switch (command[0]) {
                case "add":
                    listener.filteredEvent(new DataSourceEvent(ds, DataSourceEvent.Status.OK, DataSourceEvent.Type.ADD));
                    break;
                case "remove":
                    listener.filteredEvent(new DataSourceEvent(ds, DataSourceEvent.Status.OK, DataSourceEvent.Type.REMOVE));
                    break;
                case "reset":
                    connector.reset(ds.getId());
                    break;
                case "run":
                case "run-stop":
                case "run-abort":
                    run(connector, ds, command[0], command.length > 1 ? Long.parseLong(command[1]) : 0L);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command: " + args[i]);
            }
            System.out.println(args[i] + ": done");
        }
    }

    private static Object newType(Class<?> type) throws Exception {
        Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static void run(AndaConnector connector, DataSource ds, String mode, long afterMS) throws Exception {
        Pipeline pipeline = new Pipeline();
        ConnectorJob job = new ConnectorJob(connector, ds, pipeline, "context");
        final AndaFetcher fetcher = new AndaFetcher();
        fetcher.init(job);
        Thread worker = new Thread(() -> {
            try {
                fetcher.start(null);
            } catch (Exception e) {
                job.getJobStatus().failed(e);
            }
        }, "worker");
        worker.start();
        if (!"run".equals(mode)) {
            Thread.sleep(afterMS);
            if ("run-stop".equals(mode)) {
                fetcher.stop();
            } else {
                fetcher.abort();
            }
        }
        worker.join();
        JobStatus status = job.getJobStatus();
        System.out.println("state: " + status.getState());
        if (null != status.getException()) {
            System.out.println("exception: " + status.getException());
        }
        System.out.println("counters: " + status.getCounters());
        for (Map<String, Object> document : pipeline.getDocuments()) {
            document.remove(ConnectorsEmitter.RAW_CONTENT_FIELD);
            System.out.println("document: " + document);
        }
        for (String id : pipeline.getDeletes()) {
            System.out.println("deleted: " + id);
        }
    }
}
