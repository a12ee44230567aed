/*
 * Drains embedded-content containers from the shared containerQueue and runs each one as a task on
 * a fixed pool of fetchThreads workers. A worker opens its container, pulls embedded items in
 * chunks of up to chunkSize, drops duplicates, records them in CrawlDB and forwards them to the
 * parse or emit queue, waiting on throttle between chunks. Once stopped, the dispatch loop ends,
 * containers still queued are reported to CrawlDB as STOPPED without being opened, and the pool is
 * awaited. Every container that leaves the queue through run decrements containerCounter once,
 * either in finishUnopenedContainer or in the worker's finally block.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.EmbeddedFetchItem;
import crawler.common.util.NoOpFuture;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerConsumer extends RunnerThread {
	private static final Logger LOG = LoggerFactory.getLogger(ContainerConsumer.class);

	private volatile boolean stopped;

	/**
	 * This is a field initializer, so it runs after the superclass constructor and reads the
	 * inherited crawler from there.
	 */
	private final int chunkSize = crawler.getConfig().getGlobalInteger("chunkSize");

	private final ExecutorService exec;

	public ContainerConsumer(final Crawler crawler, final CrawlDB crawlDB) {
		super(crawler, crawlDB);

		int fetchThreads = crawler.getConfig().getGlobalInteger("fetchThreads");

		// Pool threads reuse this consumer's uncaught-exception handler, so a worker failure is
		// reported the same way as a failure of the dispatch loop.
		exec = Executors.newFixedThreadPool(fetchThreads, new ThreadFactory() {
			private AtomicInteger threadIDCounter = new AtomicInteger(0);

			@Override
			public Thread newThread(final Runnable r) {
				Thread t = new Thread(r);
				t.setName(crawler.getID() + "-" + ContainerConsumer.this.getName() + "-runner-" +
					threadIDCounter.getAndIncrement());
				t.setUncaughtExceptionHandler(ContainerConsumer.this.getUncaughtExceptionHandler());
				return t;
			}
		});
	}

	@Override
	public void stopCleanly() {
		stopped = true;
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				// The timed dequeue lets the loop come back to check stopped even when no
				// container arrives.
				EmbeddedContentContainer ecc = Utils.dequeue(containerQueue, 100L);
				if (null != ecc) {
					// CCRunner is executed as a task, so its run() executes on a pool thread
					// rather than as a thread of its own; what it throws reaches the pool
					// thread's uncaught-exception handler.
					exec.execute(new CCRunner(ecc));
				}
			}
			catch (RuntimeException e) {
				// A failure in dispatch interrupts running workers with shutdownNow and rethrows,
				// so nothing is drained or awaited on this path.
				stopped = true;
				exec.shutdownNow();
				throw e;
			}
		}

		// Tasks already submitted still run after shutdown; each one sees stopped and reports its
		// container as STOPPED.
		exec.shutdown();
		LOG.info("Waiting for the 'containerExectutor' to terminate...");
		// Finish the containers that were never opened
		while (!containerQueue.isEmpty()) {
			finishUnopenedContainer(Utils.dequeue(containerQueue));
		}
		Utils.waitForTermination(exec);
	}

	/**
	 * For an ID of the form parent, SEP_CHAR, number, this returns the parent part; an ID with no
	 * SEP_CHAR makes lastIndexOf return -1 and substring throw.
	 */
	private static String getParentOfIntegerID(final String id) {
		return id.substring(0, id.lastIndexOf(EmbeddedContent.SEP_CHAR));
	}

	/**
	 * Reports a container with no recorded items; the counter is decremented in finally so it
	 * drops even if CrawlDB throws.
	 */
	private void finishUnopenedContainer(final EmbeddedContentContainer ecc) {
		try {
			crawlDB.finishEmbeddedItems(
				ecc,
				Collections.<String>emptySet(),
				Collections.<String>emptySet(),
				Collections.<String,Integer>emptyMap(),
				CrawlDB.EmbeddedStatus.STOPPED
			);
		}
		finally {
			containerCounter.decrementAndGet();
		}
	}

	private class CCRunner extends Thread {
		private final EmbeddedContentContainer ecc;
		/**
		 * These sets persist across chunks: ids holds non-integer IDs already forwarded (used for
		 * duplicate checks), discardedIDs collects what CrawlDB reports as discarded, and
		 * integerIDs maps each parent to its highest zero-based child counter.
		 */
		private Set<String> ids, discardedIDs;
		private Map<String, Integer> integerIDs;
		private boolean error;

		public CCRunner(final EmbeddedContentContainer ecc) {
			this.ecc = ecc;
		}

		@Override
		public void run() {
			// Immediately signal finished if the crawl is stopped
			if (stopped) {
				ContainerConsumer.this.finishUnopenedContainer(ecc);
				return;
			}

			try {
				// Taken before open so the dummy failure item carries the time of the attempt.
				final long openDate = System.currentTimeMillis();
				try {
					ecc.open();
				}
				catch (Exception e) {
					// Create a dummy failed EmbeddedFetchItem to represent the failed open
					crawler.getCounters().inc("fetchedItems");
					crawler.getCounters().inc("failedItems");
					// The dummy item's ID is the container's fetched ID followed by '#'.
					EmbeddedFetchItem eFI = new EmbeddedFetchItem(
						ecc,
						new EmbeddedContent(ecc.getContainerFetchedID() + '#'),
						openDate);
					eFI.setError(
						new CrawlItemException("Embedded open() failure", e, CrawlPhase.FETCH));
					LOG.error("Embedded open() failure: {}{}", Utils.NEWLINE,
						Utils.tab(eFI.toString(), 1));
					emitCounter.incrementAndGet();
					Utils.enqueue(emitQueue,
						new NoOpFuture<>(Collections.singleton(eFI.getCrawlItem())));
					// Returning here still runs the outer finally, which closes the container and
					// decrements the counter, but finishEmbeddedItems is not called for a failed
					// open.
					return;
				}

				ids = new HashSet<String>();
				discardedIDs = new HashSet<String>();
				integerIDs = new HashMap<String, Integer>();
				try {
					while (!error && ecc.hasNext()) {
						processEmbeddedChunk(fetchEmbeddedChunk());
						if (!error) {
							boolean proceed;
							do {
								// Retries every throttle call until it allows progress; stopped is
								// checked on each pass, so a stop ends the container as STOPPED
								// with only the IDs recorded so far.
								proceed = throttle(500, false);
								if (stopped) {
									crawlDB.finishEmbeddedItems(ecc, ids, discardedIDs, integerIDs,
										CrawlDB.EmbeddedStatus.STOPPED);
									return;
								}
							} while (!proceed);
						}
					}
				}
				catch (Exception e) {
					// Any exception from fetching, processing, throttling or CrawlDB ends the
					// container with ERROR status.
					error = true;
					LOG.error("Embedded error", e);
				}
				crawlDB.finishEmbeddedItems(ecc, ids, discardedIDs, integerIDs,
					error ? CrawlDB.EmbeddedStatus.ERROR : CrawlDB.EmbeddedStatus.FINISHED);
			}
			finally {
				// Runs on every path past the stopped check, including the failed-open return and
				// the STOPPED return.
				ecc.close();
				containerCounter.decrementAndGet();
			}
		}

		/**
		 * Collects up to chunkSize distinct items; the ID is peeked before next() so a failing
		 * item can still be reported under its ID.
		 */
		private Set<EmbeddedFetchItem> fetchEmbeddedChunk() throws Exception {
			int successCount = 0;
			Set<EmbeddedFetchItem> eFIs = new HashSet<EmbeddedFetchItem>(chunkSize);

			while (ecc.hasNext() && eFIs.size() < chunkSize) {
				String nextID = ecc.peekNextID();
				long fetchedDate = System.currentTimeMillis();

				EmbeddedFetchItem eFI = null;
				try {
					eFI = new EmbeddedFetchItem(ecc, ecc.next(), fetchedDate);
				}
				catch (Exception e) {
					// terminate iteration after this failed EmbeddedFetchItem is processed
					error = true;

					// Create a FetchItem with a non-existent EmbeddedContent
					// to represent the nextID that had the failure
					crawler.getCounters().inc("fetchedItems");
					crawler.getCounters().inc("failedItems");
					eFI = new EmbeddedFetchItem(ecc, new EmbeddedContent(nextID), fetchedDate);
					eFI.setError(
						new CrawlItemException("Embedded next() failure", e, CrawlPhase.FETCH));
					LOG.error("Embedded next() failure: {}{}", Utils.NEWLINE,
						Utils.tab(eFI.toString(), 1));

					// No-op fetch this dummy item
					eFIs.add(eFI);
					// The dummy error item is returned with the chunk so it gets emitted, and
					// error stops the outer loop afterwards.
					break;
				}

				// We successfully fetched an embedded item!
				++successCount;

				crawler.getCounters().inc("fetchedItems");

				// Needed to handle receiving duplicate embedded objects
				if (eFIs.contains(eFI) || ids.contains(eFI.getID())) {
					eFI.discard("Duplicate", crawler.getCounters().getCounter("discardedItems"));
				}
				else {
					eFIs.add(eFI);
				}
			}

			// successCount counts every successful next(), including items discarded as
			// duplicates.
			if (successCount > 0) {
				LOG.info("Successfully fetched {} embedded item{} from [ {} ]",
					successCount, 1 == successCount ? "" : "s", ecc.getContainerFetchedID());
			}

			return eFIs;
		}

		private void processEmbeddedChunk(final Set<EmbeddedFetchItem> eFIs) {
			// Process embedded items in CrawlDB
			discardedIDs.addAll(crawlDB.processEmbeddedItems(eFIs));

			// If we have any remaining embedded items to forward...
			if (!eFIs.isEmpty()) {
				// Prepare forward
				Collection<CrawlItem> items = new ArrayList<CrawlItem>(eFIs.size());
				Collection<CrawlItem> skippables = new ArrayList<CrawlItem>();

				for (EmbeddedFetchItem eFI : eFIs) {
					if (!eFI.isError()) {
						if (eFI.isIntegerID()) {
							// The counter starts at -1 so a parent's first child stores 0; after
							// children of parent P arrive in two chunks with one child each,
							// integerIDs maps P to 1.
							String parent = ContainerConsumer.getParentOfIntegerID(eFI.getID());
							int counter = -1;
							if (integerIDs.containsKey(parent)) {
								counter = integerIDs.get(parent);
							}
							integerIDs.put(parent, ++counter);
						}
						else {
							ids.add(eFI.getID());
						}
					}

					(eFI.isError() || eFI.isDiscarded() ? skippables : items)
						.add(eFI.getCrawlItem());
				}

				if (!items.isEmpty()) {
					// Forward on for embedded object processing
					if (parsingEnabled) {
						parseCounter.incrementAndGet();
						crawler.doParse(items, parseQueue);
					}
					else {
						emitCounter.incrementAndGet();
						crawler.doEmit(items, emitQueue);
					}
				}

				if (!skippables.isEmpty()) {
					emitCounter.incrementAndGet();
					Utils.enqueue(emitQueue, new NoOpFuture<>(skippables));
				}
			}
		}
	}
}
