// Stands in for the host search platform: the base of a connector's fetcher. start() runs on a worker
// thread; stop() and abort() may come from other threads.
package com.ixsadex.connectors;

import com.ixsadex.common.models.Checkpoint;

public abstract class Fetcher {
    protected ConnectorJob job;
    protected volatile boolean running;

    public void init(ConnectorJob job) throws ConnectorException {
        this.job = job;
    }

    public void start(Checkpoint lastCheckpoint) throws ConnectorException {
        running = true;
    }

    public void stop() throws ConnectorException {
        running = false;
    }

    public void abort() throws ConnectorException {
        running = false;
    }
}
