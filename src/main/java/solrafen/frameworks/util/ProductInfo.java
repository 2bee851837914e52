package solrafen.frameworks.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Encapsulates product version and name information.
 * <p>
 * This class stores information such as the product's name, version, etc, which is read
 * in from an XML file.
 */
public class ProductInfo {

	/**
	 * Each constant's xmlTag is both the element name matched in the file and the stem of its
	 * setter's name.
	 */
	private enum Key {

		NAME ("NAME"),
		VERSION ("VERSION"),
		;

		public final String xmlTag;

		/**
		 * Matching ignores case, so "name" and "Name" both give NAME; null means the element is
		 * not a product field.
		 */
		public static final Key fromXMLTag(String xmlTag) {
			for (Key key : values()) {
				if (key.xmlTag.equalsIgnoreCase(xmlTag)) {
					return key;
				}
			}
			return null;
		}

		Key(String xmlTag) {
			this.xmlTag = xmlTag;
		}
	}


	/**
	 * Text can arrive in several characters() calls, so it is collected until the element ends.
	 */
	private class MyHandler extends DefaultHandler {
		private String currentValue = "";

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			currentValue += new String(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			currentValue = currentValue.trim();
			Key key = Key.fromXMLTag(qName);
			if (key == null) {
				return;
			}
			// A new Key needs a matching setter that takes one String. Otherwise the value is only
			// logged and then dropped.
			try {
				// Calls the matching setter, e.g. SET_NAME -> setName
				ProductInfo.class.getDeclaredMethod(StringUtils.camelizeUnderscored("SET_" + key.xmlTag, false), String.class).invoke(ProductInfo.this, currentValue);
			} catch (NoSuchMethodException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			} catch (InvocationTargetException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			} catch (IllegalAccessException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
			currentValue = "";
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Drops text seen before a child element, so only the innermost element's text is
			// stored.
			currentValue = "";
		}
	}

	/**
	 * A logger object. Each class should use a separate logger.
	 */
	private final Logger LOGGER = LoggerFactory.getLogger(ProductInfo.class);

	/**
	 * The name and version defaults are kept when the file has no matching element.
	 */
	private String name = "Acme Unknown Product";

	private String version = "0";


	/**
	 * Returns the product name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the product name and version separated by a space.
	 */
	public String getNameAndVersion() {
		return getName() + " " + getVersion();
	}

	/**
	 * Returns the product version.
	 * <p>
	 * E.g. 1.5.1.63582
	 */
	public String getVersion() {
		return version;
	}

	public void load(String path) throws SAXException, IOException {
		XMLReader xr = XMLReaderFactory.createXMLReader();
		MyHandler handler = new MyHandler();
		xr.setContentHandler(handler);
		xr.setErrorHandler(handler);
		// Do not resolve external entities
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// If the parser rejects these features, parsing still goes on.
			LOGGER.debug(e.getLocalizedMessage(), e);
		}

		// Supplying a Reader makes the parser read UTF-8, whatever the XML declaration states.
		Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			InputSource is = new InputSource(r);
			xr.parse(is);
		} finally {
			r.close();
		}

		LOGGER.info("Detected Product: " + this.getNameAndVersion());
	}


	protected void setName(String name) {
		this.name = name;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

}
