package com.ixsadex.connectors.anda;

import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.control.CrawlControllerException;

import java.util.concurrent.atomic.AtomicBoolean;

public class AndaFetcher extends Fetcher {
	private CrawlConfig config;
	private Crawler crawler;
	private AtomicBoolean stopped;
	private AtomicBoolean aborted;
	private AtomicBoolean shutdown;

	@Override
	public void init(ConnectorJob job) throws ConnectorException {
		super.init(job);

		// initialize the configuration for anda
		this.config = AndaUtils.initConfig(job);

		// is this fetcher stopped?
		this.stopped = new AtomicBoolean(false);

		// is this fetcher aborted?
		this.aborted = new AtomicBoolean(false);

		// is this fetcher shutdown?
		this.shutdown = new AtomicBoolean(false);
	}

	@Override
	public void start(Checkpoint lastCheckpoint) throws ConnectorException {
		super.start(lastCheckpoint);

		// build the crawler according to the configuration
		try {
			this.crawler = this.config.buildCrawler();
		} catch (ComponentInitException e) {
			job.getJobStatus().failed(e);
			return;
		}

		// start the crawler
		try {
			// The crawler runs with this class's loader as the thread context loader, so it
			// resolves classes from this connector; the caller's loader is put back afterwards.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			try {
				this.crawler.getCrawlController().start();
			} finally {
				Thread.currentThread().setContextClassLoader(cl);
			}
		} catch (CrawlControllerException e) {
			job.getJobStatus().failed(e);
			return;
		}

		// check the crawler's status periodically
		while (running) {
			try {
				// sleep for 1 second
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// abort when interrupted
				this.abort();
				return;
			}
			// get crawler's current status
			CrawlStatus s = this.crawler.getCrawlController().getStatus();
			// set job's current status according to crawler's status
			this.setStatus(s);

			// Counters are copied on every poll, before the state is checked.
			if (s.isFinished() || s.isStopped()) {
				// when crawler is no longer running, shutdown anda fetcher
				break;
			} else if (s.isError()) {
				// if there's any exception and the user doesn't abort, this
				// job fails
				if (!aborted.get()) {
					// After an abort the job has already ended as ABORTED, so a crawler error is
					// not reported as a failure.
					failJob();
				}
				// the crawler is shut down below, as when it finishes
				break;
			}
		}

		// shutdown anda fetcher
		this.shutdown();
	}

	@Override
	public void stop() throws ConnectorException {
		if (null == this.crawler || !running) {
			// do nothing if this fetcher is not running anymore
			return;
		}

		// compareAndSet makes stop act only once even when called repeatedly or concurrently; a
		// stop after an abort does nothing.
		if (this.stopped.compareAndSet(false, true) && !aborted.get()) {
			// only stop the crawler when it hasn't been stopped or aborted
			this.shutdown();
			super.stop();
		}
	}

	public void abort() throws ConnectorException {
		if (null == this.crawler || !running) {
			// do nothing if this fetcher is not running anymore
			return;
		}

		// Only the first abort reaches the crawler. If the abort throws, the job is marked failed
		// instead of ABORTED.
		if (this.aborted.compareAndSet(false, true)) {
			try {
				// only abort the crawler when it hasn't been aborted
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				try {
					this.crawler.getCrawlController().abort();
				} finally {
					Thread.currentThread().setContextClassLoader(cl);
				}
			} catch (CrawlControllerException e) {
				job.getJobStatus().failed(e);
				return;
			}
			// set the job as aborted
			job.getJobStatus().end(JobStatus.State.ABORTED);
		}
	}

	/**
	 * Shutdown the fetching
	 */
	private synchronized void shutdown() {
		// The flag makes the crawler shut down and the job end exactly once, whether this is
		// reached from the polling loop or from stop().
		if (this.shutdown.compareAndSet(false, true)) {

			// shutdown crawler
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			this.crawler.getCrawlController().shutdown();
			Thread.currentThread().setContextClassLoader(cl);

			CrawlStatus s = this.crawler.getCrawlController().getStatus();
			this.setStatus(s);

			if (s.isError()) {
				// if there's any exception, then this job fails
				failJob();
			} else {
				// set the job as successfully finished or stopped
				job.getJobStatus().end(s.isFinished() ? JobStatus.State.FINISHED : JobStatus.State.STOPPED);
			}

			// mark fetcher as *not* running anymore
			running = false;
		}
	}

	/**
	 * Mark the job as failed
	 */
	private synchronized void failJob() {
		// if the job status hasn't been updated yet, then update it
		if (!job.getJobStatus().isOneOf(JobStatus.State.EXCEPTION)) {
			// The job is failed with the first exception the crawler recorded.
			job.getJobStatus().failed(crawler.getCrawlController().getExceptions().get(0));
		}
	}

	/**
	 * Update job's status according to the given status of the crawler
	 * 
	 * @param s
	 *            crawler's status
	 */
	private void setStatus(CrawlStatus s) {
		// Maps crawler count names to job counters, for example fetchedItems to input and
		// discardedItems to skipped.
		job.getJobStatus().setCounter("input", s.getCounts().get("fetchedItems"));
        job.getJobStatus().setCounter("new", s.getCounts().get("newItems"));
        job.getJobStatus().setCounter("failed", s.getCounts().get("failedItems"));
        job.getJobStatus().setCounter("output", s.getCounts().get("emittedItems"));
        job.getJobStatus().setCounter("skipped", s.getCounts().get("discardedItems"));
        job.getJobStatus().setCounter("deleted", s.getCounts().get("deletedItems"));
	}
}
