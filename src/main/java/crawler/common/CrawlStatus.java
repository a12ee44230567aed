/*
 * Wraps one controller status and a map of named counters into a read-only value; the is* methods
 * sort that status into running, finished, stopped or error.
 */
package crawler.common;

import crawler.control.CrawlController;

import java.util.Collections;
import java.util.Map;

/**
 * A snapshot of a crawl's status and counters.
 */
public class CrawlStatus {

    private final CrawlController.Status status;
    private final Map<String, Long> counts;

    public CrawlStatus(CrawlController.Status status, Map<String, Long> counts) {
        this.status = status;
        // The wrapper is a view rather than a copy, so later changes to the caller's map show
        // through; a null map throws here.
        this.counts = Collections.unmodifiableMap(counts);
    }

    public CrawlController.Status getStatus() {
        return status;
    }

    public boolean isRunning() {
        // STARTING, STOPPING and FINISHING count as running along with RUNNING; a null status
        // makes every is* method return false.
        return CrawlController.Status.RUNNING == status || CrawlController.Status.STARTING == status
                || CrawlController.Status.STOPPING == status || CrawlController.Status.FINISHING == status;
    }

    public boolean isFinished() {
        return CrawlController.Status.FINISHED == status;
    }

    public boolean isStopped() {
        return CrawlController.Status.STOPPED == status;
    }

    public boolean isError() {
        return CrawlController.Status.ERROR == status;
    }

    public Map<String, Long> getCounts() {
        return counts;
    }

    @Override
    public String toString() {
        return "status=" + status + ", counts=" + counts;
    }
}
