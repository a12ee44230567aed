/*
 * Checks that ScriptRefreshPolicy decides each CrawlItem by calling the script's shouldRefresh
 * with the item id as the first argument. A script without that function must fail in the
 * constructor with ComponentInitException.
 */
package crawler.common.refresh.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;

public class ScriptRefreshPolicyTest {

    @Test
    public void scriptDecidesPerItem() throws Exception {
        ScriptRefreshPolicy p = new ScriptRefreshPolicy(
                "function shouldRefresh(id, depth, lastModified, fetchedDate, emittedDate, error) {"
                + " return id != 'http://h/old'; }");
        assertTrue(p.shouldRefresh(new CrawlItem("http://h/new", null)));
        assertFalse(p.shouldRefresh(new CrawlItem("http://h/old", null)));
    }

    @Test(expected = ComponentInitException.class)
    public void scriptWithoutFunctionFails() throws Exception {
        new ScriptRefreshPolicy("function other(id) { return true; }");
    }
}
