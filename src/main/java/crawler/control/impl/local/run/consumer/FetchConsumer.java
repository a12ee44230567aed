/*
 * Takes completed fetch results from fetchQueue, optionally rewrites and filters each item's links
 * in parallel, and records the results in CrawlDB. It then routes every item: content carrying an
 * embedded container is also handed to containerQueue, errored or discarded items go straight to
 * emit, and the rest go to parsing or to emit depending on parsingEnabled. fetchCounter falls by
 * one per result taken, and containerCounter rises by one per container handed on.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.LinkChecker;
import crawler.common.LinkRewriter;
import crawler.common.util.NoOpFuture;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchConsumer extends RunnerThread {
	private static final Logger LOG = LoggerFactory.getLogger(FetchConsumer.class);

	private volatile boolean stopped;

	/**
	 * True when a LinkChecker or a LinkRewriter is configured; linkProcessorExec is only created
	 * in that case, so every use of it is guarded by this flag.
	 */
	private final boolean hasLinkProcessing;
	private final LinkChecker linkChecker = crawler.getConfig().getLinkChecker();
	private final LinkRewriter linkRewriter = crawler.getConfig().getLinkRewriter();

	private ExecutorService linkProcessorExec;

	public FetchConsumer(final Crawler crawler, final CrawlDB crawlDB) {
		super(crawler, crawlDB);

		hasLinkProcessing = (null != linkChecker || null != linkRewriter);
		if (hasLinkProcessing) {
			int fetchThreads = crawler.getConfig().getGlobalInteger("fetchThreads");

			linkProcessorExec = Executors.newFixedThreadPool(fetchThreads, new ThreadFactory() {
				private AtomicInteger threadIDCounter = new AtomicInteger(0);

				@Override
				public Thread newThread(final Runnable r) {
					Thread t = new Thread(r);
					t.setName(crawler.getID() + "-" + LinkChecker.class.getName() + '-' +
						threadIDCounter.getAndIncrement());
					t.setUncaughtExceptionHandler(FetchConsumer.this.getUncaughtExceptionHandler());
					return t;
				}
			});
		}
	}

	@Override
	public void stopCleanly() {
		stopped = true;
	}

	@Override
	public void run() {
		try {
			while (!stopped) {
				// The timed dequeue lets the loop come back to check stopped while the queue is
				// idle.
				Future<Collection<FetchItem>> f = Utils.dequeue(fetchQueue, 100L);
				if (null != f) {
					try {
						Collection<FetchItem> c = Utils.getFuture(f);

						if (hasLinkProcessing) {
							// Links are rewritten and filtered before CrawlDB sees the items, so
							// CrawlDB receives the processed links.
							processLinks(c);
						}

						// Process the result of the fetch
						crawlDB.processFetchedItems(c);

						if (!c.isEmpty()) {
							Collection<CrawlItem> items = new ArrayList<CrawlItem>(c.size());
							Collection<CrawlItem> skippables = new ArrayList<CrawlItem>();

							// Prepare forward
							for (FetchItem fi : c) {
								if (fi.hasContent() && fi.getContent().hasEmbeddedContent()) {
									// Pass off this fetch item's content to another thread for processing
									EmbeddedContentContainer ecc =
										fi.getContent().getEmbeddedContent();
									// Ties the container to its fetch item before it is queued;
									// the item itself still continues below through items or
									// skippables.
									ecc.setContainerInfo(fi);
									containerCounter.incrementAndGet();
									Utils.enqueue(containerQueue, ecc);
								}

								// If the item has been discarded or there is an error,
								// we do not need to run it through parsing and filtering
								// so short-circuit past these phases.
								(fi.isDiscarded() || fi.isError() ? skippables : items)
									.add(fi.getCrawlItem());
							}

							if (!items.isEmpty()) {
								if (parsingEnabled) {
									// Forward the result of the fetch to the parsing phase
									parseCounter.incrementAndGet();
									crawler.doParse(items, parseQueue);
								}
								else {
									// Forward the result of the fetch to the emit phase
									emitCounter.incrementAndGet();
									crawler.doEmit(items, emitQueue);
								}
							}

							// Discarded or failed items go to the emit phase directly
							if (!skippables.isEmpty()) {
								emitCounter.incrementAndGet();
								Utils.enqueue(emitQueue, new NoOpFuture<>(skippables));
							}
						}
					}
					finally {
						// Done with this fetch result
						fetchCounter.decrementAndGet();
					}
				}
			}
		}
		finally {
			// Also on an abort, whose interrupt ends the loop with an exception.
			if (hasLinkProcessing) {
				// shutdown lets queued link tasks finish before waitForTermination returns.
				linkProcessorExec.shutdown();
				LOG.info("Waiting for the 'linkProcessorExecutor' to terminate...");
				Utils.waitForTermination(linkProcessorExec);
			}
		}
	}

	/**
	 * Builds one task per item that has links, and invokeAll blocks until all tasks are done; each
	 * result then passes through Utils.getFuture, and an interrupt goes to Utils.handleInterrupt.
	 */
	private void processLinks(final Collection<FetchItem> c) {
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(c.size());
		for (FetchItem fi : c) {
			if (fi.hasLinks()) {
				tasks.add(new ProcessLinksCallable(fi));
			}
		}
		if (!tasks.isEmpty()) {
			try {
				for (Future<Void> result : linkProcessorExec.invokeAll(tasks)) {
					Utils.getFuture(result);
				}
			}
			catch (InterruptedException e) {
				Utils.handleInterrupt(e);
			}
		}
	}

	private final class ProcessLinksCallable implements Callable<Void> {
		private FetchItem fi;

		private ProcessLinksCallable(final FetchItem fi) {
			this.fi = fi;
		}

		@Override
		public Void call() {
			// Rewritten links are collected apart and appended after the loop, so the list is not
			// added to while being iterated and rewritten links are not processed again; with
			// links [a, b], b rewritten to c and every link legal, the list becomes [a, c].
			List<String> rewrittenLinks = new ArrayList<String>();
			for (Iterator<String> itr = fi.getLinks().iterator(); itr.hasNext();) {
				String link = itr.next();
				String rewrittenLink = (null == linkRewriter ? link : linkRewriter.rewriteLink(link));
				// The checker judges the rewritten form, and a rejected link is dropped whether or
				// not it was rewritten.
				if (null != linkChecker && !linkChecker.isLegalLink(rewrittenLink)) {
					itr.remove();
				}
				else if (!link.equals(rewrittenLink)) {
					itr.remove();
					rewrittenLinks.add(rewrittenLink);
				}
			}
			fi.getLinks().addAll(rewrittenLinks);
			return null;
		}
	}
}
