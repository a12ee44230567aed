package crawler.common;

/**
 * A fetch item for one item taken out of a container; its parent is the container.
 */
public class EmbeddedFetchItem extends FetchItem {

    public static final long serialVersionUID = Version.CURRENT.getMajorVersion();

    private final boolean integerID;

    public EmbeddedFetchItem(EmbeddedContentContainer ecc, EmbeddedContent ec, long fetchedDate) {
        super(new CrawlItem(ec.getID(), ecc.getContainerFetchedID()));
        this.integerID = ec.isIntegerID();
        setFetchedID(ec.getID());
        setFetchedDate(fetchedDate);
        setDepth(ecc.getContainerInfo().getDepth());
        setContent(ec.toContent());
        setFetched(true);
    }

    public boolean isIntegerID() {
        return integerID;
    }
}
