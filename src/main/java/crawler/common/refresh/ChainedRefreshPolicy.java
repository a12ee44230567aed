package crawler.common.refresh;

import crawler.common.CrawlItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internally, this class chains two or more {@link RefreshPolicy}s. Each one is called until one of them determines that
 * a refresh is necessary. {@link RefreshPolicy}s are called in the order in which they appear in the supplied list.
 */
public class ChainedRefreshPolicy implements RefreshPolicy {
    private static final Logger LOG = LoggerFactory.getLogger(ChainedRefreshPolicy.class);
    
    private final List<RefreshPolicy> policies;
    private final boolean diagnosticMode;
    
    public ChainedRefreshPolicy(List<RefreshPolicy> policies, boolean diagnosticMode) {
        // The list is copied, so later changes to the caller's list do not alter the chain.
        this.policies = new ArrayList<RefreshPolicy>(policies);
        this.diagnosticMode = diagnosticMode;
    }
    
    public List<RefreshPolicy> getRefreshPolicies() {
        return new ArrayList<RefreshPolicy>(this.policies);
    }

    @Override
    public boolean shouldRefresh(CrawlItem ci) {
        // The first policy that returns true wins, and later ones are not called. An empty list
        // never refreshes.
        for (RefreshPolicy p : policies) {
            if (p.shouldRefresh(ci)) {
                if(diagnosticMode) LOG.info("Refreshing: [ {} ]; policy={}", ci.getID(), p.getClass().getSimpleName());
                return true;
            }
        }
        if(diagnosticMode) LOG.info("NOT refreshing: [ {} ]", ci.getID());
        return false;
    }
}
