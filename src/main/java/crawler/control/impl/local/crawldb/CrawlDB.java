package crawler.control.impl.local.crawldb;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.EmbeddedFetchItem;
import crawler.common.FetchItem;
import crawler.common.refresh.ChainedRefreshPolicy;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.refresh.impl.ScriptRefreshPolicy;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The crawl DB of a local crawl: every known item by ID, kept in the store's map {@value #ITEMS_MAP}
 * between crawls. Items reached in this crawl (start links, links of fetched items, embedded
 * items) are "seen"; known items are fetched again as the refresh policy decides, and one that is
 * not keeps its stored links and embedded items. Items that a finished crawl did not reach are
 * removed, and handed to the emitters' delete if they were emitted.
 */
public class CrawlDB {

    public static final String ITEMS_MAP = "crawlItems";
    public static final String INFO_MAP = "crawlInfo";

    public enum EmbeddedStatus {
        STOPPED, ERROR, FINISHED
    }

    private final Crawler crawler;
    private final Store store;
    private final RefreshPolicy refreshPolicy;
    private final Map<String, CrawlItem> items;
    private final Set<String> seen = ConcurrentHashMap.newKeySet();
    private final Queue<CrawlItem> due = new ConcurrentLinkedQueue<>();
    private final AtomicLong batchCounter = new AtomicLong();

    public CrawlDB(Crawler crawler, Store store) throws ComponentInitException {
        this.crawler = crawler;
        this.store = store;
        String script = crawler.getConfig().getGlobalString(Crawler.REFRESH_POLICY_SCRIPT);
        this.refreshPolicy = (null == script) ? null : new ChainedRefreshPolicy(
                Collections.<RefreshPolicy>singletonList(new ScriptRefreshPolicy(script)),
                crawler.getConfig().getGlobalBoolean(Crawler.DIAGNOSTIC_MODE));
        try {
            this.items = new ConcurrentHashMap<>(store.<String, CrawlItem>getMap(ITEMS_MAP));
        } catch (StoreException e) {
            throw new ComponentInitException("Failed to load the crawl DB", e);
        }
    }

    /**
     * Reaches the start links.
     */
    public void seed() {
        String[] startLinks = crawler.getConfig().getGlobalStringArray(Crawler.START_LINKS);
        if (null != startLinks) {
            for (String startLink : startLinks) {
                reach(startLink, 0, null);
            }
        }
    }

    /**
     * @return up to max due items, as one batch
     */
    public List<FetchItem> getDueItems(int max) {
        List<FetchItem> batch = new ArrayList<>();
        long batchID = batchCounter.getAndIncrement();
        CrawlItem ci;
        while (batch.size() < max && null != (ci = due.poll())) {
            ci.setBatchID(batchID);
            batch.add(new FetchItem(ci));
        }
        return batch;
    }

    public boolean hasDueItems() {
        return !due.isEmpty();
    }

    public void processFetchedItems(Collection<FetchItem> c) {
        long now = System.currentTimeMillis();
        for (FetchItem fi : c) {
            CrawlItem ci = fi.getCrawlItem();
            CrawlItem known = fi.isAlias() ? items.get(fi.getFetchedID()) : ci;
            boolean isNew = null == known || 0 == known.getFetchedDate();
            fi.setFetchedDate(now);
            crawler.getCounters().inc("fetchedItems");
            if (fi.isError()) {
                crawler.getCounters().inc("failedItems");
                if (ci.isEmitted()) {
                    // It is gone: delete it
                    items.remove(ci.getID());
                    ci.unlink();
                }
                continue;
            }
            if (isNew) {
                crawler.getCounters().inc("newItems");
            }
            Content content = fi.getContent();
            // A fetch that carries no date (a 304 need not) keeps the known one, as with the ETag.
            if (0L != content.getLastModified()) {
                fi.setLastModified(content.getLastModified());
            }
            if (null != content.getSignature()) {
                fi.setContentSignature(content.getSignature());
            }
            if (fi.isAlias()) {
                items.remove(fi.getID());
                if (!seen.add(fi.getFetchedID())) {
                    fi.discard("Duplicate", crawler.getCounters().getCounter("discardedItems"));
                    fi.merge(false);
                    continue;
                }
            }
            if (content.isDiscarded()) {
                fi.discard(content.getDiscardMessage(), crawler.getCounters().getCounter("discardedItems"));
                if ("Unmodified".equals(content.getDiscardMessage()) && !fi.hasLinks()) {
                    keepLinksAndEmbedded(ci);
                }
            }
            if (fi.hasLinks()) {
                for (String link : fi.getLinks()) {
                    reach(link, ci.getDepth() + 1, fi.getFetchedID());
                }
            }
            fi.merge(true);
            items.put(ci.getID(), ci);
        }
    }

    /**
     * Records embedded items; none is removed from the set.
     *
     * @return the IDs of the discarded ones
     */
    public Set<String> processEmbeddedItems(Set<EmbeddedFetchItem> eFIs) {
        Set<String> discarded = new HashSet<>();
        for (EmbeddedFetchItem eFI : eFIs) {
            CrawlItem ci = eFI.getCrawlItem();
            seen.add(ci.getID());
            if (eFI.isDiscarded()) {
                discarded.add(ci.getID());
            } else if (!eFI.isError()) {
                if (null == items.put(ci.getID(), ci)) {
                    crawler.getCounters().inc("newItems");
                }
            }
        }
        return discarded;
    }

    /**
     * Stores the embedded IDs of a container. After a partial walk (STOPPED, ERROR) the earlier
     * embedded items are kept; after a full one, those no longer in it are left to be deleted.
     */
    public void finishEmbeddedItems(EmbeddedContentContainer ecc, Set<String> ids, Set<String> discardedIDs,
                                    Map<String, Integer> integerIDs, EmbeddedStatus status) {
        CrawlItem ci = ecc.getContainerInfo().getCrawlItem();
        Set<String> allIDs = new HashSet<>(ids);
        Set<String> allDiscardedIDs = new HashSet<>(discardedIDs);
        Map<String, Integer> allIntegerIDs = new ConcurrentHashMap<>(integerIDs);
        if (EmbeddedStatus.FINISHED != status) {
            keepLinksAndEmbedded(ci);
            addAll(allIDs, ci.getEmbeddedIDs());
            addAll(allDiscardedIDs, ci.getDiscardedEmbeddedIDs());
            if (ci.hasIntegerEmbeddedIDs()) {
                for (Map.Entry<String, Integer> e : ci.getIntegerEmbeddedIDs().entrySet()) {
                    allIntegerIDs.merge(e.getKey(), e.getValue(), Math::max);
                }
            }
        }
        ci.setEmbeddedIDs(allIDs);
        ci.setDiscardedEmbeddedIDs(allDiscardedIDs);
        ci.setIntegerEmbeddedIDs(allIntegerIDs);
    }

    /**
     * @return the items a finished crawl did not reach that were emitted, unlinked for deletion;
     *         every unreached item leaves the DB
     */
    public List<CrawlItem> removeUnreachedItems() {
        List<CrawlItem> unreached = new ArrayList<>();
        for (CrawlItem ci : new ArrayList<>(items.values())) {
            if (!seen.contains(ci.getID())) {
                items.remove(ci.getID());
                if (ci.isEmitted()) {
                    ci.unlink();
                    unreached.add(ci);
                }
            }
        }
        return unreached;
    }

    /**
     * @return the emitted items that are to be deleted
     */
    public List<CrawlItem> processEmittedItems(Collection<CrawlItem> c) {
        List<CrawlItem> deletes = new ArrayList<>();
        for (CrawlItem ci : c) {
            if (!ci.isLinked()) {
                deletes.add(ci);
            }
            ci.nullifyContent();
        }
        return deletes;
    }

    public void updateInfoMap() throws StoreException {
        Map<String, Object> info = store.getMap(INFO_MAP);
        info.put("endTime", System.currentTimeMillis());
        info.putAll(crawler.getCounters().toMap());
    }

    public void persist() throws StoreException {
        Map<String, CrawlItem> stored = store.getMap(ITEMS_MAP);
        stored.keySet().retainAll(items.keySet());
        stored.putAll(items);
        store.commit();
    }

    private void reach(String id, int depth, String parentID) {
        if (!seen.add(id)) {
            return;
        }
        CrawlItem ci = items.get(id);
        if (null == ci) {
            ci = new CrawlItem(id, parentID);
            ci.setDepth(depth);
            items.put(id, ci);
            due.add(ci);
        } else if (null == refreshPolicy || refreshPolicy.shouldRefresh(ci)) {
            due.add(ci);
        } else {
            keepLinksAndEmbedded(ci);
        }
    }

    /**
     * Reaches the stored links and keeps the stored embedded items of an item that is not fetched
     * anew.
     */
    private void keepLinksAndEmbedded(CrawlItem ci) {
        if (ci.hasLinks()) {
            for (String link : ci.getLinks()) {
                reach(link, ci.getDepth() + 1, ci.getID());
            }
        }
        addAll(seen, ci.getEmbeddedIDs());
        addAll(seen, ci.getDiscardedEmbeddedIDs());
        if (ci.hasIntegerEmbeddedIDs()) {
            for (Map.Entry<String, Integer> e : ci.getIntegerEmbeddedIDs().entrySet()) {
                for (int i = 0; i <= e.getValue(); i++) {
                    seen.add(e.getKey() + EmbeddedContent.SEP + i);
                }
            }
        }
    }

    private static void addAll(Set<String> to, Set<String> from) {
        if (null != from) {
            to.addAll(from);
        }
    }
}
