// Stands in for the host search platform: a change to a data source; status and type are handed out as names.
package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;

public class DataSourceEvent {

    public enum Status {
        OK
    }

    public enum Type {
        ADD, REMOVE
    }

    private final DataSource dataSource;
    private final Status status;
    private final Type type;

    public DataSourceEvent(DataSource dataSource, Status status, Type type) {
        this.dataSource = dataSource;
        this.status = status;
        this.type = type;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public String getStatus() {
        return status.name();
    }

    public String getType() {
        return type.name();
    }
}
