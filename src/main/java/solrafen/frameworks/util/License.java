package solrafen.frameworks.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Holds data from a license file.
 * <p/>
 * The license file has XML format.  The root element is <LICENSE>.  Its first attribute is taken as the version.
 * <p/>
 * Sub elements with values for licence information are:
 * <ul>
 * <li>PRODUCT_ID</li>
 * <li>CUSTOMER_ID</li>
 * <li>LICENSE_ID</li>
 * <li>ALLOWED_LOGINS</li>
 * <p/>
 * <li>ACCOUNTS</li>
 * <li>MAXIMUM_BANDWIDTH</li>
 * <li>EXPIRATION_DATE</li>
 * <p/>
 * </ul>
 */
public class License {

    /**
     * Each key's tag must match a one-String setter that endElement and reload find by the name
     * camelizeUnderscored builds from "SET_" plus the tag; a key without one only logs an error.
     */
    private enum Key {
        ACCOUNTS("ACCOUNTS"),
        ALLOWED_LOGINS("ALLOWED_LOGINS"),
        CUSTOMER_ID("CUSTOMER_ID"),
        EXPIRATION_DATE("EXPIRATION_DATE"),
        LICENSE_ID("LICENSE_ID"),
        MAXIMUM_BANDWIDTH("MAXIMUM_BANDWIDTH"),
        PRODUCT_ID("PRODUCT_ID");

        /**
         * Returns the Key enum that corresponds to the passed XML Tag.
         *
         * @param xmlTag the XML tag
         * @return the matching key, or null if there is none
         */
        public static final Key fromXMLTag(String xmlTag) {
            for (Key k : Key.values()) {
                // Tags match case-insensitively; unknown tags, the root LICENSE included, give
                // null and are ignored.
                if (k.xmlTag.equalsIgnoreCase(xmlTag)) {
                    return k;
                }
            }
            return null;
        }

        public final String xmlTag;

        Key(String xmlTag) {
            this.xmlTag = xmlTag;
        }
    }

// constants
    /**
     * Bandwidth value meaning no limit.
     */
    public static final long UNLIMITED = Long.MAX_VALUE;

// fields
    private String accounts = "";
    private String allowedLogins = "";
    private String customerId = "";
    private String expirationDate = "";
    private final Logger LOGGER = LoggerFactory.getLogger(License.class);
    private String licenseId = "";
    private String maximumBandwidth = "";
    /**
     * -1 means no bandwidth has been read yet.
     */
    private long maximumBandwidthKbps = -1;
    private String path = null;
    private String productId = "";
    private String version = "";
    /**
     * Stays null until a parse passes isValid; writeLicense expects it set.
     */
    private String xml = null;

// class MyHandler
    private class MyHandler extends DefaultHandler {
        // text of a node is accumulated in this String
        private String currentValue = "";

        /**
         * Overrides default implementation, as sometime the parsing stops mid-string.
         *
         * @param ch characters of the XML text
         * @param start first index of substring
         * @param length number of characters in the substring
         * @throws org.xml.sax.SAXException may be thrown when the inherited class has more specific parsing
         */
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // A parser may deliver one text node in several calls, so the pieces are joined until
            // the element ends.
            currentValue += new String(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // The trim happens before the setter call, so surrounding whitespace never reaches a
            // field.
            currentValue = currentValue.trim();
            Key key = Key.fromXMLTag(qName);
            if (key != null) {
                // try to set this elements key value to the currently accumulate text
                try {
                    // Reflection failures are only logged; parsing goes on and the field keeps its
                    // earlier value.
                    Method method = License.class.getDeclaredMethod(StringUtils.camelizeUnderscored("SET_" + key.xmlTag, false), new Class[]{String.class});
                    // The value goes to the enclosing License, not to the handler.
                    method.invoke(License.this, currentValue);
                } catch (NoSuchMethodException ex) {
                    LOGGER.error(ex.getLocalizedMessage(), ex);
                } catch (InvocationTargetException ex) {
                    LOGGER.error(ex.getLocalizedMessage(), ex);
                } catch (IllegalAccessException ex) {
                    LOGGER.error(ex.getLocalizedMessage(), ex);
                }

                // clear out node text
                currentValue = "";
            }
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // getValue(0) is the first attribute by position; with no attributes it returns null
            // and the version becomes null.
            if (localName.equalsIgnoreCase("LICENSE")) {
                // if this is the root element, set the version using the first attribute value
                setVersion(atts.getValue(0));
            }
            // clear out node text
            currentValue = "";
        }
    }

// non-static methods
    /**
     * Gets accounts
     *
     * @return Accounts that are authorized to use this license, or ANY to enable all accounts.
     */
    public String getAccounts() {
        return accounts;
    }

    /**
     * Gets allowed logins.
     *
     * @return logins that are allowed to use this license.
     */
    public String getAllowedLogins() {
        return allowedLogins;
    }

    /**
     * Gets customer id.
     *
     * @return the customer ID
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * Gets expiration date.
     *
     * @return the expiration date listed in the license
     */
    public String getExpirationDate() {
        return this.expirationDate;
    }

    /**
     * Gets license id.
     *
     * @return license ID
     */
    public String getLicenseId() {
        return licenseId;
    }

    /**
     * Gets max bandwidth.
     *
     * @return Maximum aggregrated bandwidth the product can use.
     */
    public String getMaximumBandwidth() {
        return maximumBandwidth;
    }

    /**
     * Returns the maximum bandwidth specified in the license file.
     *
     * @return maximum bandwidth in kbps
     */
    public long getMaximumBandwidthKbps() {
        return maximumBandwidthKbps;
    }

    /**
     * The path that was last used to load the license. If the license has not been loaded,
     * then this methods returns {@code null}.
     *
     * @return path to the license file
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the product id.
     *
     * @return the product ID listed in the license.
     */
    public String getProductId() {
        return productId;
    }

    /**
     * Gets version.
     *
     * @return License version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Checks if license is valid.
     *
     * @return true if valid, false otherwise
     */
    public boolean isValid() {
        // Only these five fields are required; expiration date, allowed logins and version may be
        // empty.
        return getProductId().length() > 0 &&
                getCustomerId().length() > 0 &&
                getLicenseId().length() > 0 &&
                getAccounts().length() > 0 &&
                getMaximumBandwidth().length() > 0;
    }

    /**
     * Sets the license fields from XML in the specified file.
     * <p/>
     *
     * @param licenseFile license file path.  It may or may not be compressed.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public void loadFile(String licenseFile) throws SAXException, IOException {
        // The path is recorded before reading, so reload uses it even if this load fails.
        this.path = licenseFile;

        // read from licence file
        InputStream fin = null;
        try {
            // GZIPInputStream reads the header at construction and throws when the file is not
            // gzip, so plain XML is then reopened as is. A missing file fails both times and the
            // second exception propagates.
            fin = new GZIPInputStream(new FileInputStream(licenseFile));
        } catch (IOException ioex) {
            fin = new FileInputStream(licenseFile);
        }
        BufferedReader reader = null;
        String xml = "";
        try {
            reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
            // readLine drops line breaks and lines are joined with nothing, keeping the text on
            // one line.
            for (String s; (s = reader.readLine()) != null;) {
                xml += s; // fast enough for small entities
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            // clean up
            fin.close();
            if (reader != null)
                reader.close();
        }

        // The whole license text is logged at debug level.
        LOGGER.debug("License: " + xml);

        parseLicense(xml);
    }

    /**
     * Loads the license from the given string.
     * <p/>
     *
     * @param xml license string
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public void loadString(String xml) throws SAXException, IOException {
        LOGGER.debug("License: " + xml);
        parseLicense(xml);
    }

    /**
     * Parses the XML license file. <p>
     * The license file may have additional information after the license contect. Such
     * exta content is filtered out prior to parsing.
     *
     * @param licenseXml The contents of the license file.
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    protected void parseLicense(String licenseXml) throws SAXException, IOException {
        // ignore any extra cruft after license node
        // The closing tag keeps its case, and DOTALL lets the pattern reach past line ends.
        String strippedXml = licenseXml.replaceAll("(?is)(</license>).*", "$1");

        // create parser
        XMLReader xr = XMLReaderFactory.createXMLReader();
        // do not resolve external entities
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // set parser objects
        MyHandler handler = new MyHandler();
        xr.setContentHandler(handler);
        // DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones, so only
        // malformed XML aborts the parse.
        xr.setErrorHandler(handler);
        // start parsing
        xr.parse(new InputSource(new StringReader(strippedXml)));
        // keep the license text only if all required fields were found
        if (isValid()) {
            // The full text, including anything after the closing tag, is kept. Fields set during
            // a parse that fails validation are not rolled back, and xml keeps any earlier value.
            this.xml = licenseXml;
        }
    }

    /**
     * Reloads the license.  The set of variables is reset to empty, except the path,
     * which is retained.  Then the license is loaded from the path.
     *
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
     public void reload() throws SAXException, IOException {
        // The path must have been set by loadFile or setPath; the assert is checked only when
        // assertions are enabled.
        assert getPath() != null;
        // clear out all fields, since not all fields will be in new license
        for (Key k : Key.values()) {
            try {
                Method method = License.class.getDeclaredMethod(StringUtils.camelizeUnderscored("SET_" + k.xmlTag, false), new Class[]{String.class});
                // Every field gets "", maximumBandwidth included, whose setter also recomputes
                // maximumBandwidthKbps.
                method.invoke(License.this, "");
            } catch (NoSuchMethodException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            } catch (InvocationTargetException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            } catch (IllegalAccessException ex) {
                LOGGER.error(ex.getLocalizedMessage(), ex);
            }
        }
        // Reset after the loop so the setter's conversion of "" does not stand; version and xml
        // are not cleared.
        maximumBandwidthKbps = -1;
        // reload license
        loadFile(getPath());
    }

    /**
     * Sets accounts.
     *
     * @param accounts Accounts that are authorized to use this license, or ANY to enable all accounts.
     */
    protected void setAccounts(String accounts) {
        this.accounts = accounts;
    }

    /**
     * Sets allowed logins.
     *
     * @param allowedLogins Logins that are allowed to use this license.
     */
    protected void setAllowedLogins(String allowedLogins) {
        this.allowedLogins = allowedLogins;
    }

    /**
     * Sets customer id.
     *
     * @param customerId The customer corresponding to this license.
     */
    protected void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Sets expiration date.
     *
     * @param expirationDate Expiration date of license enclosed in quotes.
     */
    protected void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Sets license id.
     *
     * @param licenseId license ID
     */
    protected void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    /**
     * Sets max bandwidth.
     *
     * @param maximumBandwidth Maximum aggregrated bandwidth the product can use.
     */
    protected void setMaximumBandwidth(String maximumBandwidth) {
        this.maximumBandwidth = maximumBandwidth;
        // The Long.MAX_VALUE passed here is the same value as UNLIMITED.
        maximumBandwidthKbps = ConversionUtils.longFromString(maximumBandwidth, Long.MAX_VALUE, false);
    }

    /**
     * Sets the path, which should be the same as the path to the license file.
     * @param licenseFilePath path to set
     */
    public void setPath(String licenseFilePath) {
        this.path = licenseFilePath;
    }

    /**
     * Sets the product id
     *
     * @param productId The product ID as listed in the license
     */
    protected void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Sets version.
     *
     * @param version License version.
     */
    protected void setVersion(String version) {
        this.version = version;
    }

    /**
     * Writes the license XML to disk.
     *
     * @param fileName where to write the license
     * @throws IOException thrown when the file cannot be saved to disk
     */
    public void writeLicense(String fileName) throws IOException {
        assert xml != null;
        // false overwrites any existing file rather than appending.
        FileWriter out = new FileWriter(fileName, false);
        try {
            out.write(xml);
        } finally {
            out.close();
        }
    }
}
