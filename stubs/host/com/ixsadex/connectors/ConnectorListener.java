// Stands in for the host search platform: the base of a listener to a connector's data-source events.
package com.ixsadex.connectors;

public abstract class ConnectorListener {

    public abstract void filteredEvent(DataSourceEvent event);
}
