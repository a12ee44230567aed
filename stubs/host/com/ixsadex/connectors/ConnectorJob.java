// Stands in for the host search platform: one run of a connector over a data source.
package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;

public class ConnectorJob {
    private final Connector connector;
    private final DataSource dataSource;
    private final Object pipeline;
    private final Object pipelineContext;
    private final JobStatus jobStatus = new JobStatus();

    public ConnectorJob(Connector connector, DataSource dataSource, Object pipeline, Object pipelineContext) {
        this.connector = connector;
        this.dataSource = dataSource;
        this.pipeline = pipeline;
        this.pipelineContext = pipelineContext;
    }

    public Connector getConnector() {
        return connector;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /** A com.ixsadex.apollo.pipeline.Pipeline. */
    public Object getPipeline() {
        return pipeline;
    }

    public Object getPipelineContext() {
        return pipelineContext;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }
}
