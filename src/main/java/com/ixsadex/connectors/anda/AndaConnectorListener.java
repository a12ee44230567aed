package com.ixsadex.connectors.anda;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.ConnectorListener;
import com.ixsadex.connectors.DataSourceEvent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This listener keeps the crawldb in sync w/ the datasource configuration.  If the user removes the datasource, we 
 * should remove the crawl db as well.
 */
public class AndaConnectorListener extends ConnectorListener {
	private static final Logger LOG = LoggerFactory.getLogger(AndaConnectorListener.class);
	
	public void filteredEvent(DataSourceEvent event) {

		DataSource ds = event.getDataSource();
		
		// Only events with OK status have any effect. valueOf throws IllegalArgumentException for
		// a type name the enum does not have.
		if (DataSourceEvent.Status.OK.toString().equals(event.getStatus())) {
			DataSourceEvent.Type type = DataSourceEvent.Type.valueOf(event.getType());
			switch (type) {
			case ADD:
				// Lets add a directory for the crawl db
				File crawlDBPath = AndaUtils.getCrawlDBPath(ds);
				// mkdirs also returns false when the directory already exists, so failure is
				// logged only if the directory is still missing.
				if (crawlDBPath.mkdirs()) {
					LOG.info("Created the crawldb directory: {}", crawlDBPath.getAbsolutePath());
				} else {
					if (!crawlDBPath.exists()) 
						LOG.error("Failed to create the crawldb directory: {}", crawlDBPath.getAbsolutePath());
				}
				
				// Lets add the container directory
				File containerPath = AndaUtils.getContainerPath(ds);
				if (containerPath.mkdirs()) {
					LOG.info("Created the container directory: {}", containerPath.getAbsolutePath());
				} else {
					if (!containerPath.exists()) 
						LOG.warn("Failed to create the container directory: {}", containerPath.getAbsolutePath());
				}				
				break;
			case REMOVE:
				// Each delete has its own try, so failing to remove the crawldb does not stop the
				// container directory from being removed.
				try {
					FileUtils.deleteDirectory(AndaUtils.getCrawlDBPath(ds));
				} catch (IOException e) {
					LOG.warn("Failed to remove the crawldb directory", e);
				}
				
				try {
					FileUtils.deleteDirectory(AndaUtils.getContainerPath(ds));
				} catch (IOException e) {
					LOG.warn("Failed to remove the container directory", e);
				}	
				break;
			default:
				break;
			}
		}
	}
}
