package crawler.common;

import java.util.Arrays;
import java.util.Set;

/**
 * Content that fetchers build: it may carry links and embedded content. A discard message keeps
 * the content out of the emitters but keeps its links and embedded items.
 */
public class MutableContent extends Content {

    public MutableContent(String id, long lastModified, byte[] rawContent) {
        super(id, lastModified, rawContent);
    }

    public MutableContent(String id, long lastModified, String signature, byte[] rawContent) {
        super(id, lastModified, signature, rawContent);
    }

    public MutableContent(String id, long lastModified, String discardMessage) {
        super(id, lastModified, discardMessage);
    }

    public MutableContent(String id, long lastModified, String signature, String discardMessage) {
        super(id, lastModified, signature, discardMessage);
    }

    public void setLinks(String[] links) {
        this.links = toLinkSet(Arrays.asList(links));
    }

    public void setLinks(Set<String> links) {
        this.links = toLinkSet(links);
    }

    public void addLinks(Set<String> links) {
        if (null == this.links) {
            setLinks(links);
        } else {
            this.links.addAll(links);
        }
    }

    public void setEmbeddedContent(EmbeddedContentContainer embeddedContent) {
        this.embeddedContent = embeddedContent;
    }
}
