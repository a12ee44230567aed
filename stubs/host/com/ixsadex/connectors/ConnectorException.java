// Stands in for the host search platform: the exception a connector's fetcher throws.
package com.ixsadex.connectors;

public class ConnectorException extends Exception {

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
