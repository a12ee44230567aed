package crawler.common.config;

import crawler.Crawler;
import crawler.common.Component;
import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;
import crawler.control.CrawlController;
import crawler.crawldb.Store;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;
import crawler.parse.Parser;
import crawler.transform.Transformer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * {@link CrawlConfigXML} converts Crawler configs between 
 * XML and the {@link CrawlConfig} object form.
 * 
 * Config objects can be parsed from XML and Crawler configs
 * can be converted back into XML.
 * 
 * A config XML document has a single root element whose
 * children are {@literal <crawler>} elements, each with
 * a unique 'id=' attribute.
 *
 * Each {@literal <crawler>} element has child elements
 * representing the components of the crawler.
 * For each of the properties available in {@link Crawler}, one 
 * can also create an element bearing the property name.
 * 
 * The Crawler sub-components can be configured separately 
 * using the following sub-elements accompanied by their
 * respective class names:
 * 
 * {@code crawlController} - {@link CrawlController}
 * {@code crawlDBStore} - {@link Store}
 * {@code fetcher} - {@link Fetcher}
 * {@code parser} - {@link Parser} (optional)
 * {@code transformers} - list of {@link Transformer}s (optional),
 *                        and each element class/name is configured
 *                        using multiple {@literal <transformer />}
 *                        elements. 
 * {@code emitters} - list of {@link Emitter}s (must define at 
 *                    least 1 child configuration), and each element 
 *                    class/name is configured using multiple 
 *                    {@literal <emitter />} elements.
 * 
 * @see CrawlConfig
 * 
 */
@Deprecated
public class CrawlConfigXML {
    
    
    /**
     * Parses the given XML-format {@code InputStream} into
     * {@code CrawlConfig} objects.
     * 
     * @param in XML {@code InputStream} containing
     *           configuration data
     * @return a {@link Map} of {@link String} crawler ID 
     *         to {@link CrawlConfig}
     * 
     * @throws CrawlConfigException can't be configured because
     *                              properties were initialized
     *                              incorrectly
     * @throws CrawlConfigXMLException can't be configured from
     *                                 XML because XML was
     *                                 improperly formatted.
     *  
     */
    public static Map<String, CrawlConfig> parseXML(InputStream in) 
            throws CrawlConfigException, CrawlConfigXMLException {

        Map<String, CrawlConfig> crawlConfigMap = new HashMap<String, CrawlConfig>();       
        
        // Only the checked exceptions listed in the catch below are wrapped. A
        // CrawlConfigXMLException or CrawlConfigException thrown inside the loop propagates
        // unchanged, and any failure aborts the whole parse, so no partial map is ever returned.
        try {
            // Setup DOM parsing boilerplate, without loading external entities or DTDs
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // If the factory does not recognise one of these features, setFeature throws
            // ParserConfigurationException. That is wrapped below, so parsing fails rather than
            // going ahead with external entities or DTD loading still enabled.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();    
            // Malformed XML surfaces as SAXException and a failed read as IOException; the catch
            // below wraps both.
            Document doc = docBuilder.parse(in);
            
            // First, iterate through all the crawler elements in config 
            // and put together a config for each of them
            NodeList nodeList = doc.getDocumentElement().getChildNodes();
            
            // The root element's tag name is never checked, so any root name is accepted; only its
            // element children are read.
            for (int i = 0; i < nodeList.getLength(); i++) {
                
                Node nodeI = nodeList.item(i);    
                // Skip non-Elements
                if (nodeI instanceof Element) {
                    // Text, comment and whitespace nodes between crawlers were skipped by the
                    // instanceof check. The "crawler" tag match is case-insensitive, unlike the
                    // component tags in the switch below.
                    Element crawlerElem = (Element) nodeI;
                    
                    // Make sure inner element is correct XML
                    if (!crawlerElem.getTagName().equalsIgnoreCase("crawler")) {
                        throw new CrawlConfigXMLException("Illegal XML element encountered: '" 
                                + crawlerElem.getTagName() 
                                + "', expected <crawler>");
                    }
                    // Parse crawler ID 
                    String crawlerID = crawlerElem.getAttribute("id");
                    // DOM getAttribute returns "" for an absent attribute, so this one check
                    // rejects both a missing and an empty id.
                    if (0 == crawlerID.length()) {
                        throw new CrawlConfigXMLException("No 'id=' attribute specified for <crawler>"
                                                          + " element");
                    }
                    
                    // Instantiate the new CrawlConfig object for this ID
                    CrawlConfig config = new CrawlConfig(crawlerID);
                    
                    // Fetch all the "global" properties settable for this config 
                    Map<String, Property> globalPropertiesMap
                        = PropertyUtil.getAllProperties(Crawler.class);
                 
                    // Each flag lets a component element appear at most once per crawler. The
                    // parser and transformers are optional; the other four are checked after the
                    // loop.
                    boolean foundCrawlController = false,
                            foundCrawlDBStore    = false,
                            foundFetcher         = false,
                            foundParser          = false,
                            foundTransformers    = false,
                            foundEmitters        = false;
                    
                    // Parse all the children of the <crawler /> element
                    NodeList crawlerElemChildren = crawlerElem.getChildNodes();
                    // Child elements may appear in any order; non-element nodes are ignored.
                    for (int k = 0; k < crawlerElemChildren.getLength(); k++) {
                        if (crawlerElemChildren.item(k) instanceof Element) {
                            Element crawlerElemChild = (Element) crawlerElemChildren.item(k);
                      
                            // The switch matches tag names case-sensitively. "Fetcher", for
                            // example, falls through to default and must then name a Crawler
                            // property or be rejected.
                            switch (crawlerElemChild.getTagName()) {
                                case "crawlController":
                                    if (foundCrawlController) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, "More than one <crawlController /> found");
                                    }
                                    
                                    // An absent 'class' attribute reads as "", so this also
                                    // rejects a missing attribute.
                                    if (0 == crawlerElemChild.getAttribute("class").length()) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID,
                                                "No value specified for <crawlController />"
                                                + " 'class=' attribute");
                                    }
                                    
                                    // The returned key identifies this component's slot in the
                                    // config; its settings are written through a View bound to
                                    // that key.
                                    CrawlConfig.Key<CrawlController> crawlControllerConfigKey 
                                        = config.setCrawlController(crawlerElemChild.getAttribute("class"));
                                    
                                    // Get all settings for <crawlController /> element
                                    if (crawlerElemChild.getChildNodes().getLength() > 0) {
                                        // This guard is not required, since addXMLToConfig returns
                                        // at once on an empty list; fetcher and parser call it
                                        // without one.
                                        addXMLToConfig(config.new View<>(crawlControllerConfigKey),
                                                       crawlerElemChild.getChildNodes());
                                    }
                                    
                                    // The flag is set only after the element was fully applied, so
                                    // a second element of the same kind is rejected above.
                                    foundCrawlController = true;
                                    break;
                                 
                                case "crawlDBStore":
                                    if (foundCrawlDBStore) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID,
                                                "More than one <crawlDBStore /> found");
                                    }
                                    
                                    if (0 == crawlerElemChild.getAttribute("class").length()) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, 
                                                "No value specified for <crawlDBStore />"
                                                + " 'class=' attribute");
                                    }
                                    
                                    CrawlConfig.Key<Store> crawlDBStoreConfigKey 
                                        = config.setCrawlDBStore(crawlerElemChild.getAttribute("class"));
                                    
                                    // Get all settings for <crawlDBStore /> element
                                    if (crawlerElemChild.getChildNodes().getLength() > 0) {
                                        addXMLToConfig(config.new View<>(crawlDBStoreConfigKey),
                                                       crawlerElemChild.getChildNodes());
                                    }
                                    
                                    foundCrawlDBStore = true;
                                    break;
                                    
                                case "fetcher":
                                    if (foundFetcher) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, "More than one <fetcher /> found");
                                    }
                                    
                                    if (0 == crawlerElemChild.getAttribute("class").length()) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, "No value specified for <fetcher />"
                                                + " 'class=' attribute");
                                    }
                                    
                                    // No child-count guard is needed because addXMLToConfig does
                                    // nothing for an empty NodeList.
                                    CrawlConfig.Key<Fetcher> fetcherConfigKey
                                        = config.setFetcher(crawlerElemChild.getAttribute("class"));
                                    
                                    // Get all settings for <fetcher /> element
                                    addXMLToConfig(config.new View<>(fetcherConfigKey),
                                                        crawlerElemChild.getChildNodes());
                                    
                                    foundFetcher = true;
                                    break;
                                   
                                case "parser":
                                    if (foundParser) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, "More than one <parser /> found");
                                    }
                                    
                                    if (0 == crawlerElemChild.getAttribute("class").length()) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, "No value specified for <parser /> 'class=' attribute");
                                    }
                                    
                                    // Same pattern as fetcher: class is required, and settings
                                    // come from the element's children.
                                    CrawlConfig.Key<Parser> parserConfigKey
                                        = config.setParser(crawlerElemChild.getAttribute("class"));
                                    
                                    // Get all settings for <parser /> element
                                    addXMLToConfig(config.new View<>(parserConfigKey),
                                                        crawlerElemChild.getChildNodes());
                                    
                                    foundParser = true;
                                    break;       
                                    
                                case "transformers":
                                    if (foundTransformers) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, "More than one <transformers /> element found");
                                    }
                                    
                                    // Names and child lists are gathered in parallel lists first,
                                    // so setTransformers receives every class in a single call, in
                                    // document order.
                                    NodeList transformerNodes = crawlerElemChild.getChildNodes();
                                    List<String> transformerClassNames = new ArrayList<>();
                                    List<NodeList> transformerChildNodes = new ArrayList<>();
                                    
                                    for (int p = 0; p < transformerNodes.getLength(); p++) {
                                        if (transformerNodes.item(p) instanceof Element) {
                                            Element transformerElement = (Element) transformerNodes.item(p);
                                            
                                            // The "transformer" match is case-insensitive, and
                                            // non-element nodes between entries are skipped.
                                            if (!transformerElement.getTagName().equalsIgnoreCase("transformer")) {
                                                throw new CrawlConfigXMLException(
                                                        crawlerID, "Illegal element inside <transformers />: '" 
                                                                   + transformerElement.getTagName() + "'");
                                            }
                                            
                                            if (0 == transformerElement.getAttribute("class").length()) {
                                                throw new CrawlConfigXMLException(
                                                        crawlerID,
                                                        "No value specified for <transformers />"
                                                        + " 'class=' attribute");
                                            }
                                            
                                            transformerClassNames.add(transformerElement.getAttribute("class"));
                                            transformerChildNodes.add(transformerElement.getChildNodes());
                                        }
                                    }
                                    
                                    List<CrawlConfig.Key<Transformer>> transformerConfigKeys;
                                    
                                    // An empty <transformers/> configures nothing and leaves the
                                    // flag false, so a later <transformers> element in the same
                                    // crawler is still accepted.
                                    if (transformerClassNames.size() > 0) {
                                        transformerConfigKeys
                                            = config.setTransformers(transformerClassNames.toArray(
                                                                     new String[transformerClassNames.size()]));
                                        
                                        // Pairing by index relies on setTransformers returning
                                        // exactly one key per class name, in the order the names
                                        // were given.
                                        for (int t = 0; t < transformerConfigKeys.size(); t++) {
                                            addXMLToConfig(config.new View<>(transformerConfigKeys.get(t)),
                                                           transformerChildNodes.get(t));
                                        }
                                        
                                        foundTransformers = true;
                                    }
                                    break;
                                    
                                case "emitters":
                                    if (foundEmitters) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, "More than one <emitters /> element found");
                                    }
                                    
                                    // Emitters are parsed like transformers, except that an empty
                                    // list is an error.
                                    NodeList emitterNodes = crawlerElemChild.getChildNodes();
                                    List<String> emitterClassNames = new ArrayList<>();
                                    List<NodeList> emitterChildNodes = new ArrayList<>();
                                    
                                    for (int p = 0; p < emitterNodes.getLength(); p++) {
                                        if (emitterNodes.item(p) instanceof Element) {
                                            Element emitterElement = (Element) emitterNodes.item(p);
                                            
                                            if (!emitterElement.getTagName().equalsIgnoreCase("emitter")) {
                                                throw new CrawlConfigXMLException(
                                                        crawlerID, "Illegal element inside <emitters />: '" 
                                                                   + emitterElement.getTagName() + "'");
                                            }
                                            
                                            if (0 == emitterElement.getAttribute("class").length()) {
                                                throw new CrawlConfigXMLException(
                                                        crawlerID,
                                                        "No value specified for <emitter /> 'class=' attribute");
                                            }
                                            
                                            emitterClassNames.add(emitterElement.getAttribute("class"));
                                            emitterChildNodes.add(emitterElement.getChildNodes());
                                        }
                                    }
                                    
                                    // At least one <emitter> is required. An <emitters> element
                                    // holding only whitespace or comments fails here.
                                    if (0 == emitterClassNames.size()) {
                                        throw new CrawlConfigXMLException(
                                                crawlerID, "No <emitter /> element specified inside <emitters />");
                                    }
                                    
                                    List<CrawlConfig.Key<Emitter>> emitterConfigKeys
                                        = config.setEmitters(emitterClassNames.toArray(
                                                                 new String[emitterClassNames.size()]));
                                    
                                    // Pairing by index relies on setEmitters returning one key per
                                    // class name, in input order.
                                    for (int t = 0; t < emitterConfigKeys.size(); t++) {
                                        addXMLToConfig(config.new View<>(emitterConfigKeys.get(t)),
                                                       emitterChildNodes.get(t));
                                    }
                                    
                                    foundEmitters = true;
                                    break;
                                    
                                // Any other tag must name a Crawler property and is stored under
                                // the global key. Component tag names are matched by the cases
                                // above first, so they can never reach here.
                                default:
                                    // May be global property
                                    if (globalPropertiesMap.containsKey(crawlerElemChild.getTagName())) {
                                        // Init global properties
                                        addPropertyXMLToConfig(config.new View<>(config.getGlobalConfigKey()), 
                                                               globalPropertiesMap,
                                                               crawlerElemChild);
                                    
                                    } else {    
                                        throw new CrawlConfigXMLException(
                                                  crawlerID,
                                                  "Unknown element encountered: '"
                                                  + crawlerElemChild.getTagName()
                                                  + "'");
                                    }                             
                            }
                        }
                    }
                    
                    // The else-if chain reports only the first missing component. For example, a
                    // crawler lacking both fetcher and emitters is reported only as missing the
                    // fetcher.
                    boolean doThrow = false;
                    StringBuilder exceptionMsg = new StringBuilder("Missing required configuration: ");
                    
                    if (!foundCrawlController) {
                        exceptionMsg.append("no <crawlController /> found; ");
                        doThrow = true;
                        
                    } else if (!foundCrawlDBStore) {
                        exceptionMsg.append("no <crawlDBStore /> found; ");
                        doThrow = true;
                        
                    } else if (!foundFetcher) {
                        exceptionMsg.append("no <fetcher /> found; ");
                        doThrow = true;
                        
                    } else if (!foundEmitters) {
                        exceptionMsg.append("no <emitters /> found;");
                        doThrow = true;
                    }
                    
                    // Validation happens before the put, so an incomplete crawler never enters the
                    // map.
                    if (doThrow) {
                        throw new CrawlConfigXMLException(crawlerID, exceptionMsg.toString());
                    }
                    
                    // A repeated crawler id replaces the earlier config here; the last <crawler>
                    // with that id wins.
                    crawlConfigMap.put(crawlerID, config);
                }
            }
        
        } catch (PropertyException|IOException|ParserConfigurationException|SAXException e) {
            // Wrap any parsing or initialization exceptions
            throw new CrawlConfigXMLException("Config parsing or initialization error", e);
        }
        
        // Empty when the root element has no <crawler> children.
        return crawlConfigMap;
    }

    
    /**
     * Returns a {@link Map} of crawler ID 
     * to its corresponding <crawler>
     * {@link Element}.  
     * 
     * 
     * @param configMap {@link Map} of {@link String} crawler ID
     *        to {@link CrawlConfig}
     * 
     * @return {@link Map} of crawler ID to the {@link Element}
     *         with the XML representation of its configuration
     * 
     * @throws CrawlConfigXMLException if config could not be formatted in XML
     */
    public static Map<String, Element> makeXMLElements(Map<String, CrawlConfig> configMap)
            throws CrawlConfigXMLException {
        
        // HashMap, so the iteration order of the returned crawler IDs is unspecified.
        Map<String, Element> configXMLMap = new HashMap<>();
        
        try {
            // These elements belong to this private Document. Before they are appended elsewhere,
            // they must be imported into the target document, which makeXML does.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // Fetched once and shared across all crawlers, since it depends only on the Crawler
            // class.
            Map<String, Property> globalPropsMap = PropertyUtil.getAllProperties(Crawler.class);

            for (String crawlerID : configMap.keySet()) {
                CrawlConfig config = configMap.get(crawlerID);
                
                // <crawler>
                Element crawlerElem = doc.createElement("crawler");  
                crawlerElem.setAttribute("id", crawlerID);
                      
                // Build elements for the global properties set in the config
                Map<String, Element> globalConfigProps = new HashMap<>();
                // Only global properties actually present in the config are written; unset ones,
                // including any defaults, are left out.
                for (Map.Entry<String, Property> pme : globalPropsMap.entrySet()) {
                    if (config.containsProperty(config.getGlobalConfigKey(), pme.getKey())) {
                        globalConfigProps.put(pme.getKey(), 
                                              makePropertyXML(config.new View<>(config.getGlobalConfigKey()), 
                                                              doc, pme.getKey(), pme.getValue()));
                    }
                }
                
                // Append the global properties sorted by property name
                List<String> globalConfigPropNames = new ArrayList<>(globalConfigProps.keySet());
                // Sorting by name gives the same output for the same config regardless of map
                // iteration order. For example, keys "maxDepth" and "delay" are written as delay,
                // then maxDepth.
                Collections.sort(globalConfigPropNames);
                for (String globalConfigPropName : globalConfigPropNames) {
                    crawlerElem.appendChild(globalConfigProps.get(globalConfigPropName));
                }
                
                // Add all sub-components
                crawlerElem.appendChild(makeComponentXML(
                    config, config.getCrawlControllerConfigKey(), doc, "crawlController"));  
                
                // Components are written in a fixed order: controller, store, fetcher, parser,
                // transformers, emitters. parseXML accepts them in any order.
                crawlerElem.appendChild(makeComponentXML(
                    config, config.getCrawlDBStoreConfigKey(), doc, "crawlDBStore"));
                
                crawlerElem.appendChild(makeComponentXML(
                    config, config.getFetcherConfigKey(), doc, "fetcher"));
                
                // A null key means no parser was configured, so the optional element is left out.
                if (null != config.getParserConfigKey()) {
                    crawlerElem.appendChild(makeComponentXML(
                        config, config.getParserConfigKey(), doc, "parser"));        
                }
                
                // A null list omits <transformers>. An empty non-null list writes an empty
                // <transformers/>, which parseXML accepts and ignores.
                if (null != config.getTransformerConfigKeys()) {
                    crawlerElem.appendChild(makeMultiValuedComponentXML(
                        config, config.getTransformerConfigKeys(), doc, "transformers", "transformer"));
                    }
                // Emitters are always written, matching parseXML, which requires at least one.
                crawlerElem.appendChild(makeMultiValuedComponentXML(
                    config, config.getEmitterConfigKeys(), doc, "emitters", "emitter")); 
                
                // Done with this full <crawler> element
                configXMLMap.put(crawlerID, crawlerElem);
            }
            
            return configXMLMap;

        } catch (PropertyException | ParserConfigurationException e) {
            // Wrap any parsing or initialization exceptions
            throw new CrawlConfigXMLException("Config parsing or initialization error", e);
        }
    }
    
    
    /**
     * Returns a {@link Document} representing the given 
     * {@link CrawlConfig} objects in proper config XML.
     * 
     * @param configMap {@link Map} of {@link String} crawler ID
     *        to {@link CrawlConfig}
     * 
     * @return {@link Document} with the full XML representation
     *         of the given configurations 
     * 
     * @throws CrawlConfigXMLException if config could not be formatted in XML
     */
    public static Document makeXML(Map<String, CrawlConfig> configMap) throws CrawlConfigXMLException {
        Document doc = null;
        
        try {
            // A fresh document separate from the one makeXMLElements builds its elements in.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        
            // Create root <config> element
            Element root = doc.createElement("config");
            // The root is named "config"; parseXML reads any root name.
            doc.appendChild(root);
            
            // Add <crawler> XML for each config in map
            Collection<Element> elements = makeXMLElements(configMap).values();
            // The order of <crawler> elements follows the HashMap from makeXMLElements and is
            // unspecified.
            for (Element elem : elements) {
                // A deep import is required: DOM refuses to append a node owned by another
                // Document (WRONG_DOCUMENT_ERR).
                root.appendChild(doc.importNode(elem, true));
            }
            
        } catch (ParserConfigurationException e) {
            // PropertyException needs no handling here because makeXMLElements already wraps it in
            // CrawlConfigXMLException.
            throw new CrawlConfigXMLException("Config parsing error", e);
        }
        
        return doc;
    }
    

    /**
     * Writes the given XML {@link Node} to {@link OutputStream}
     * 
     * @param node {@link Node} to be exported
     * @param out {@link OutputStream} to write the XML content to
     * @param insertXMLHeader {@code true} to insert the XML declaration
     *                        at the beginning of the export, {@code false} to omit the header
     * 
     * @throws CrawlConfigXMLException if unable to write XML to stream
     * @throws IOException if write to the stream failed
     */
    public static void writeNode(Node node, OutputStream out, boolean insertXMLHeader) 
            throws CrawlConfigXMLException, IOException {
    
        try {
            javax.xml.transform.Transformer transformer = 
                    TransformerFactory.newInstance().newTransformer();
            // "yes" omits the declaration. Passing false suits writing a node into a stream that
            // already has a header or surrounding content.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, (insertXMLHeader? "no" : "yes"));
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This matches the charset of the OutputStreamWriter below, so the declared encoding
            // agrees with the bytes written.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // The key is namespace-qualified and specific to the Apache-derived processors.
            // Without it, INDENT may add line breaks but no indentation width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            // The writer wraps the caller's stream; closing it is left to the caller.
            transformer.transform(new DOMSource(node), 
                                  new StreamResult(new OutputStreamWriter(out, "UTF-8")));
        } catch (TransformerException e) {
            throw new CrawlConfigXMLException("Failed to transform XML for streaming", e);
        }
    }
    
    /**
     * Returns an {@link Element} representing the given {@link CrawlConfig}
     * object in XML form.
     * 
     * @param config {@link CrawlConfig}
     * @param configKey {@link CrawlConfig.Key} that maps 
     *                  to the given config
     * @param doc {@link Document} to create the XML elements
     * @param componentName name of the {@link Component} being processed (used in element tags)
     * 
     * @param <T> type of {@link Component} being processed
     * 
     * @throws PropertyException property values could not be identified, listed 
     *                           or converted to strings
     */
    private static <T extends Component> Element makeComponentXML(
                                                    CrawlConfig config, 
                                                    CrawlConfig.Key<T> configKey,
                                                    Document doc,
                                                    String componentName) 
            throws PropertyException {
   
        // Add the component element such as <crawlController />
        Element elem = doc.createElement(componentName);
        // Add 'class=' attribute
        elem.setAttribute("class", configKey.getComponentClass().getName());
        
        // Get all the properties available for the component
        Map<String, Property> props = PropertyUtil.getAllProperties(configKey.getComponentClass());

        // If the config contains a given property, add it to the XML as a property
        // (such as a <property>value</property> entry)
        for (Map.Entry<String, Property> pme : props.entrySet()) {
            // Only properties present in the config are written, so unset properties round-trip as
            // unset rather than as defaults.
            if (config.containsProperty(configKey, pme.getKey())) {
                elem.appendChild(makePropertyXML(
                    config.new View<>(configKey), doc, pme.getKey(), pme.getValue()));
            }
        }
        
        // Get all the property-maps available for the component
        Map<String, PropertyMap> mapProps
                = PropertyUtil.getAllPropertyMaps(configKey.getComponentClass());
        
        // If the config contains a given PropertyMap, add it to the XML as a property-map
        // (an element whose attributes hold the map entries)
        for (Map.Entry<String, PropertyMap> pmme : mapProps.entrySet()) {
            // Property-maps are checked with the same containsProperty call as plain properties,
            // keyed by the map's name.
            if (config.containsProperty(configKey, pmme.getKey())) {
                elem.appendChild(makePropertyMapXML(config.new View<>(configKey), doc, pmme.getKey()));
            }
        }
        
        return elem;
    }

    
    /**
     * Returns an {@link Element} representing the given {@link CrawlConfig.Key}
     * set of components object in XML form.
     * 
     * @param config {@link CrawlConfig}
     * @param configKeys {@link List} of {@link CrawlConfig.Key}s 
     *                  that match the given config
     * @param doc {@link Document} to create the XML elements
     * @param containerName name of the {@link Element} to wrap around the
     *        components
     * @param componentName name of the {@link Component} being processed (used in element tags)
     * 
     * @param <T> type of {@link Component} being processed
     * 
     * @throws PropertyException property values could not be identified, listed 
     *                           or converted to strings
     */
    private static <T extends Component> Element makeMultiValuedComponentXML(
                                                    CrawlConfig config, 
                                                    List<CrawlConfig.Key<T>> configKeys,
                                                    Document doc,
                                                    String containerName,
                                                    String componentName) 
            throws PropertyException {
        
        // One child per key, in list order. parseXML relies on that same order when pairing keys
        // with their elements.
        Element elem = doc.createElement(containerName);
        for (CrawlConfig.Key<T> configKey : configKeys) {
            elem.appendChild(makeComponentXML(config, configKey, doc, componentName));
        }
        return elem;
    }
    

    /**
     * Creates an XML {@link Element} of the given property value.
     * 
     * @param config configuration related to the node
     * @param doc {@link Document} that the property {@link Element}s
     *            will be created from
     * @param propName name of the property
     * @param prop desired property
     * 
     * @return the {@link Element} with the given property value (text) and name (tag name)
     */
    private static Element makePropertyXML(CrawlConfig.View config, Document doc, 
                                           String propName, Property prop) {
        
        // The property name becomes the tag name, so it must be a legal XML name; createElement
        // throws DOMException otherwise.
        Element configElem = doc.createElement(propName);
        
        // This mirrors addPropertyXMLToConfig. For example, {"a","b"} becomes
        // <p><value>a</value><value>b</value></p>, and a single value is written through toString.
        // A round trip depends on PropertyUtil.stringToTypedPropertyValue accepting that text.
        if (prop.type().equals(Property.Type.STRING_ARRAY)) {
            // String arrays get their own separate entry for each array element   
            String[] configValues = config.getStringArray(propName);
            for (String configValue : configValues) {
                Element configValueElem = doc.createElement("value"); // Always 'value'
                configValueElem.setTextContent(configValue);
                configElem.appendChild(configValueElem);
            }
        
        } else {
            // Single values simply get a direct entry 
            configElem.setTextContent(config.get(propName).toString());
        }
        return configElem;
    }
    
    
    /**
     * Creates an XML {@link Element} of the given PropertyMap value.
     * 
     * @param config configuration related to the node
     * @param doc {@link Document} that the property {@link Element}s
     *            will be created from
     * @param propName name of the property
     * 
     * @param <T> specific {@link Component} being converted 
     * 
     * @return the {@link Element} named after the property-map (tag name)
     *         with the map entries as attributes
     */
    private static <T extends Component> Element makePropertyMapXML(
                                                    CrawlConfig.View<T> config, 
                                                    Document doc, 
                                                    String propName) {
        
        Element configElem = doc.createElement(propName);
        
        // Each entry becomes an attribute, so keys must be legal XML attribute names. Values are
        // written with toString and read back by addPropertyMapXMLToConfig as Strings; a
        // non-String value therefore comes back as its text form.
        Map<String, Object> propMap = config.getMap(propName);
        for (Map.Entry<String, Object> pmme : propMap.entrySet()) { 
            configElem.setAttribute(pmme.getKey(), pmme.getValue().toString());   
        }
        return configElem;
    }

    
    /**
     * Adds all the properties from the given XML 
     * {@link NodeList} into the given config.
     * 
     * Ignores any non {@link Element} nodes in the {@link NodeList}.
     * 
     * @param config {@link CrawlConfig.View} to use
     * @param nodes {@link NodeList} of {@link Element}s
     *              containing all the desired configurations.
     *              This method iterates through them until
     *              it runs out of nodes.
     * 
     * @throws CrawlConfigXMLException illegal value provided for
     *                                 of a given property
     * @throws PropertyException if initializing/setting property
     *              in config failed  
     */
    private static void addXMLToConfig(CrawlConfig.View<? extends Component> config, 
                                        NodeList nodes) 
            throws CrawlConfigXMLException, PropertyException {
        
        // An empty list returns before the property definitions are looked up.
        if (nodes.getLength() > 0) {
            // Get the desired properties and property-maps once,
            // as they will be the same throughout this execution
            
            // Fetch all the properties settable for this config 
            Map<String, Property> propertiesMap = PropertyUtil.getAllProperties(
                                                      config.getConfigKey().getComponentClass());
            // Fetch all the property maps settable for this config
            Map<String, PropertyMap> propertyMapsMap = PropertyUtil.getAllPropertyMaps(
                                                          config.getConfigKey().getComponentClass());
            // Properties and property-maps are looked up in the two maps fetched above, once per
            // call rather than once per element.
            for (int i = 0; i < nodes.getLength(); i++) {

                if (nodes.item(i) instanceof Element) {
                    Element elem = (Element) nodes.item(i); 

                    // Attribute presence decides the kind. An element without attributes is a
                    // plain property, even an empty one, whose value is then ""; an element with
                    // attributes is a property-map.
                    if (null != elem.getTextContent() && !elem.hasAttributes()) {
                        // Property value is not null and has no Attributes
                        // (property-maps have attributes but
                        // normal properties have no attributes)
                        addPropertyXMLToConfig(config, propertiesMap, elem);
                        
                    } else if (elem.hasAttributes()) {
                        // Elements with attributes are treated as property-maps
                        addPropertyMapXMLToConfig(config, propertyMapsMap, elem);
                        
                    } else {
                        // No text-content and no attributes
                        throw new CrawlConfigXMLException(
                            "Illegal element found, neither a property nor a property-map: '"
                            + elem.getTagName() + "'");
                    }
                }
            }
        }
    }

    
    /**
     * Adds a single property defined by a given {@link Element}
     * into a {@link CrawlConfig}.
     * 
     * @param config configuration related to the node
     * @param propertiesMap all the properties associated with this node,
     *                      used for looking up the property definition
     *                      (i.e. value type)
     * @param propElement {@link Element} defining the property with
     *                    a name identifying it ('tag name') and a 
     *                    value ('text content') 
     * 
     * @throws CrawlConfigXMLException if the property is unknown, contains
     *                                 illegal elements or could not be set
     */
    private static void addPropertyXMLToConfig(CrawlConfig.View config, 
                                               Map<String, Property> propertiesMap,
                                               Element propElement) 
            throws CrawlConfigXMLException {
        
        // XML element tag name is name of config
        String propName = propElement.getTagName();
        
        // This error carries the component class name but not the crawler id.
        if (!propertiesMap.containsKey(propName)) {
            throw new CrawlConfigXMLException(
                    "Unknown property specified for class "
                    + config.getConfigKey().getComponentClass().getName() 
                    + ": " + propName);
        }

        Property prop = propertiesMap.get(propName);
        
        // Only child <value> elements count, matched case-insensitively. Text placed directly
        // under the property element is ignored, and no <value> children yields an empty array.
        // For example, <seeds><value>a</value><value>b</value></seeds> gives {"a","b"}.
        if (prop.type().equals(Property.Type.STRING_ARRAY)) {
            // String arrays got their own separate entry for each array element, 
            // get the actual values by fetching each child element of the 
            // property and have each one correspond to 1 string array entry
            NodeList propValueNodes = propElement.getChildNodes();

            List<String> propValues = new ArrayList<>();

            for (int t = 0; t < propValueNodes.getLength(); t++) {
                if (propValueNodes.item(t) instanceof Element) {
                    Element propValueElement = (Element) propValueNodes.item(t);

                    if (!propValueElement.getTagName().equalsIgnoreCase("value")) {
                        throw new CrawlConfigXMLException(
                                  "Illegal element inside string-array property '"
                                  + propName + "' : '" + propValueElement.getTagName() + "'");
                    }
                    // getTextContent concatenates all descendant text, so markup nested inside a
                    // <value> is flattened into one string.
                    propValues.add(propValueElement.getTextContent());
                }
            }
            config.setStringArray(propName, 
                                  propValues.toArray(new String[propValues.size()]));
            
        } else {
            // Single values simply get a direct entry 
            try {
                // Conversion from text to the declared type happens here; only this path wraps
                // PropertyException with the property name.
                config.set(propName, 
                           PropertyUtil.stringToTypedPropertyValue(
                               prop, propElement.getTextContent()));
                
            } catch (PropertyException e) {
                throw new CrawlConfigXMLException(
                    "Failed to set property '" + propName + "'", e);
            }
         
        }
    }
    
    
    /**
     * Adds a single {@link PropertyMap} defined by a given {@link Element}
     * into a {@link CrawlConfig}.
     * 
     * @param config configuration related to the node
     * @param propertyMapsMap all the PropertyMaps associated with this node,
     *                        used for looking up the property definition
     * @param propMapElement {@link Element} defining the property-map with
     *                    a name identifying it ('tag name') and the 
     *                    map entries as attributes
     * 
     * @throws CrawlConfigXMLException if property-map definition is illegal.
     */
    private static void addPropertyMapXMLToConfig(CrawlConfig.View<? extends Component> config, 
                                                  Map<String, PropertyMap> propertyMapsMap,
                                                  Element propMapElement) 
            throws CrawlConfigXMLException {
        
        // XML element tag name is name of config
        String propMapName = propMapElement.getTagName();
        
        if (!propertyMapsMap.containsKey(propMapName)) {
            throw new CrawlConfigXMLException(
                    "Unknown property-map specified for class "
                    + config.getConfigKey().getComponentClass().getName() 
                    + ": " + propMapName);
        }
        
        // Values stay Strings, whatever type the map held when it was written out.
        Map<String, Object> propMap = new HashMap<>();
        NamedNodeMap attrMap = propMapElement.getAttributes();
        
        // Attribute order in a NamedNodeMap is not significant. Well-formed XML cannot repeat an
        // attribute name, so no entry is overwritten.
        for (int i = 0; i < attrMap.getLength(); i++) {
            Node attrNode = attrMap.item(i);
            
            if (attrNode instanceof Attr) {
                Attr attr = (Attr) attrNode;
                propMap.put(attr.getNodeName(), attr.getNodeValue());
            }
        }
        // The map replaces whatever the config held for this name; it is not merged with it.
        config.setMap(propMapName, propMap);
    }
}
