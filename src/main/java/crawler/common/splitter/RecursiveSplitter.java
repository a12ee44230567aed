/*
 * Flattens nested containers, such as archives inside archives, into one stream of embedded items.
 * The returned container keeps a stack of open child containers. open() pushes the container made
 * by the first matching splitter for the top-level stream. getNextID() then looks ahead,
 * descending into any entry a splitter claims and popping exhausted levels, so next() always reads
 * from the top of the stack. Nesting stops at maxDepth, which comes from a system property or
 * defaults to 16.
 */
package crawler.common.splitter;

import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.splitter.impl.ArchiveSplitter;
import crawler.common.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recursively iterate through a set of {@link Splitter}s
 */
public class RecursiveSplitter implements Splitter {
    private static final Logger LOG = LoggerFactory.getLogger(RecursiveSplitter.class);
    
    private static final int MAX_DEPTH = 16;
    
    private static final String MAX_DEPTH_PROP = "anda.splitter.maxDepth";
    /*
     * To avoid recursively re-splitting a re-spawned container (e.g. a crafted gzip file), we have a hard-limit on the depth. 
     */
    
    private final int maxDepth;
    /**
     * Stored as given; order matters because the first splitter that claims an ID is the one used.
     */
    private final Collection<Splitter> splitters;

    public RecursiveSplitter(Splitter... splitters) {
        this(Arrays.asList(splitters));
    }

    public RecursiveSplitter(Collection<Splitter> splitters) {
        this.splitters = splitters;
        int maxDepthInt = MAX_DEPTH;
        String maxDepthProp = System.getProperty(MAX_DEPTH_PROP);
        if(null != maxDepthProp) {
            try {
                // A non-numeric value falls back to 16 with a warning. Any number, including zero
                // or a negative one, is used as is, and such a value stops every nested descent.
                maxDepthInt = Integer.parseInt(maxDepthProp);
            } catch(NumberFormatException e) {
                LOG.warn("Invalid "+MAX_DEPTH_PROP+" specified: '"+maxDepthProp+"', using the default value of "+maxDepthInt, e);
            }
        }
        this.maxDepth = maxDepthInt;
    }

    @Override
    public boolean shouldSplit(String id, String mimeType) {
        for (Splitter s : this.splitters) if (s.shouldSplit(id, mimeType)) return true;
        return false;
    }
    
    @Override
    public EmbeddedContentContainer split(final String id, final String mimeType, Callable<InputStream> isCallable, CrawlConfig config) {
        // Nothing is read here; the stream is fetched only when open() is called on the returned
        // container.
        return new RecursiveEmbeddedContentContainer(id, mimeType, isCallable, config);
    }
    
    private final class RecursiveEmbeddedContentContainer extends EmbeddedContentContainer {
        private final String containerID;
        private final String containerMIMEType;
        private final Callable<InputStream> isCallable;
        
        /**
         * ID of the item the next call to next() will return, computed ahead of time; null means
         * the iteration is over.
         */
        private String nextID;
        
        private InputStream is;
        private Stack<EmbeddedContentContainer> stack;
        private CrawlConfig config;
        
        private RecursiveEmbeddedContentContainer(String containerID, String containerMIMEType, Callable<InputStream> isCallable, CrawlConfig config) {
            this.containerID = containerID;
            this.containerMIMEType = containerMIMEType;
            this.isCallable = isCallable;
            this.config = config;
        }
        
        @Override
        public void open() throws Exception {
            this.is = this.isCallable.call();
            this.stack = new Stack<EmbeddedContentContainer>();
            for (Splitter s : splitters) {
                // Only the first matching splitter is used. If none matches, the stack stays empty
                // and hasNext() is false at once.
                if (s.shouldSplit(this.containerID, this.containerMIMEType)) {
                    EmbeddedContentContainer ecc = s.split(this.containerID + "#", this.containerMIMEType, Utils.getInputStreamCallable(this.is), this.config);
                    ecc.open();
                    this.stack.push(ecc);
                    break;
                }
            }
            this.nextID = getNextID();
        }

        @Override
        public void close() {
            // Only the top-level stream is closed here; a failure to close is logged rather than
            // thrown.
            if (null != this.is) {
                try {
                    this.is.close();
                } catch (IOException e) {
                    LOG.warn("Failed to close() the stream", e);
                }
            }
        }

        @Override
        public boolean hasNext() {
            return null != this.nextID;
        }

        @Override
        public String peekNextID() {
            if (null == this.nextID) throw new IllegalStateException("No next item");
            return this.nextID;
        }

        @Override
        public EmbeddedContent next() throws Exception {
            if (null == this.nextID) throw new IllegalStateException("No next item");
            try {
                EmbeddedContent ec = this.stack.peek().next();
                // The flag is taken from the container that produced the item, which is the one on
                // top of the stack.
                if (this.stack.peek().useIntegerIDs()) ec.markAsIntegerID();
                this.nextID = getNextID();
                return ec;
            } catch (Exception e) {
                // Any failure ends the iteration: hasNext() turns false and the exception is
                // rethrown.
                this.nextID = null;
                throw e;
            }
        }
        
        /**
         * Returns the next leaf ID, or null once the whole stack is exhausted, and leaves the
         * container holding that ID on top. Example: a zip holds inner.tar, which contains two
         * files. inner.tar is claimed, a tar container is pushed, and its two entries come out.
         * Once the tar container is empty it is popped and the zip moves on.
         */
        private String getNextID() throws Exception {
            String nID = null;
            while(null==nID && !this.stack.isEmpty()) {
                EmbeddedContentContainer ecc = this.stack.peek();
                if(ecc.hasNext()) {
                    nID = ecc.peekNextID();
                    innerloop:
                    for(Splitter s : splitters) {
                        // Embedded entries carry no MIME type, so splitters must decide from the
                        // ID alone here.
                        if(s.shouldSplit(nID, null)) {
                            // With the default of 16, an entry found while 16 containers are
                            // stacked is returned as an ordinary item instead of being expanded.
                            if(this.stack.size()>=maxDepth) {
                                LOG.warn("maxDepth={} reached, will not re-split: [ {} ]", maxDepth, nID);
                            } else {
                                // descend into the embedded doc
                                LOG.debug("Descending into [ {} ]", nID);
                                try {
                                    // The child container reads the stream of the parent's current
                                    // entry.
                                    ecc = s.split(nID+"#", null, Utils.getInputStreamCallable(ecc.getInputStream()), this.config);
                                    ecc.open();
                                } catch(Exception e) {
                                    LOG.error("Embedded open failure(): "+nID+"#", e);
                                    throw e;
                                }
                                // The recursive call may pop this new container right away if it
                                // is empty, then continue with the parent's later entries.
                                this.stack.push(ecc);
                                // call me again
                                nID = getNextID();
                            }
                            // break out of the inner loop, either gets descended or not
                            break innerloop;
                        }
                    }
                    // either not the type of splittable mime-types OR max-depth already reached, return this now
                } else {
                    // current container exhausted
                    this.stack.pop();
                    // pick the same from the parent-stack
                    while(!this.stack.isEmpty()) {
                        ecc = this.stack.peek();
                        if(ecc.hasNext()) {
                            // Moves the parent on from the entry that was just expanded.
                            ecc.advance();
                            break; // go ahead
                        }
                        // A parent with nothing left is dropped too, unwinding as many levels as
                        // are exhausted.
                        this.stack.pop();
                    }
                }
            }
            return nID;
        }
    }

    public static void main(String[] args) throws Exception {
        // Command-line check: expands the file named by the first argument using only
        // ArchiveSplitter and no config, then logs each item and the total count.
        EmbeddedContentContainer itr = new RecursiveSplitter(new ArchiveSplitter()).split(args[0], null, 
                Utils.getInputStreamCallable(new FileInputStream(args[0])), null);
        int count=0;
        try {
            itr.open();
            while(itr.hasNext()) {
                LOG.info("next(): {}{}", Utils.NEWLINE, itr.next().toString());
                count++;
            }
            LOG.info("Total files: {}", count);
        } finally {
            itr.close();
        }
    }
}
