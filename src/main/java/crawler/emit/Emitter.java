/*
 * Contract for components that publish batches of content and remove earlier output by ID.
 */
package crawler.emit;

import crawler.common.Component;
import crawler.common.Content;

import java.util.List;

public interface Emitter extends Component<Emitter> {

   void emit(List<Content> contentList) throws Exception;

   void delete(List<String> ids) throws Exception;
}
