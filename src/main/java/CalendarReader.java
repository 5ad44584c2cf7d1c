import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a Google Calendar XML feed (Atom) from a link
 * and turns its events into invoice entries
 */
public class CalendarReader {
	public static final String ATOM = "http://www.w3.org/2005/Atom";
	public static final String GD = "http://schemas.google.com/g/2005";
	
	private String link;
	private URL url;
	private String title;
	private ArrayList<InvoiceEntry> entries;
	
	/**
	 * @param link the feed's link, kept as typed
	 * @throws MalformedURLException if the link is not a URL
	 */
	public CalendarReader(String link) throws MalformedURLException {
		this.link = link;
		url = new URL(link);
	}
	
	/**
	 * @return the link as the user typed it
	 */
	public String getURL() {
		return link;
	}
	
	/**
	 * Reads and parses the feed, and makes an entry of each of its events
	 * @throws Exception if the feed cannot be read or is not a calendar feed
	 */
	public void loadXML() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element feed = factory.newDocumentBuilder().parse(url.toString()).getDocumentElement();
		if (!ATOM.equals(feed.getNamespaceURI()) || !"feed".equals(feed.getLocalName())) {
			throw new Exception("Not a calendar feed: " + link);
		}
		ArrayList<InvoiceEntry> loaded = new ArrayList<InvoiceEntry>();
		NodeList events = feed.getElementsByTagNameNS(ATOM, "entry");
		for (int i=0;i<events.getLength();i++) {
			Element event = (Element)events.item(i);
			// An event with no times (such as a recurring one) has no hours to bill
			if (getChild(event, GD, "when") != null) {
				loaded.add(new InvoiceEntry(this, event));
			}
		}
		title = getChildText(feed, ATOM, "title");
		entries = loaded;
	}
	
	/**
	 * @return the entries of the loaded feed, the same ones on every call
	 * @throws DataNotLoaded if loadXML has not yet succeeded
	 */
	public ArrayList<InvoiceEntry> getInvoicesFromXML() throws DataNotLoaded {
		if (entries == null) {
			throw new DataNotLoaded();
		}
		return entries;
	}
	
	/**
	 * @return the calendar's title as the feed gives it
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * @return the first child element of parent with the given name, or null if it has none
	 */
	public static Element getChild(Element parent, String namespace, String name) {
		Element retVal = null;
		for (Node node = parent.getFirstChild(); node != null && retVal == null; node = node.getNextSibling()) {
			if (namespace.equals(node.getNamespaceURI()) && name.equals(node.getLocalName())) {
				retVal = (Element)node;
			}
		}
		return retVal;
	}
	
	/**
	 * @return the text of the first child element of parent with the given name, or "" if it has none
	 */
	public static String getChildText(Element parent, String namespace, String name) {
		Element child = getChild(parent, namespace, name);
		return (child == null) ? "" : child.getTextContent();
	}
}
