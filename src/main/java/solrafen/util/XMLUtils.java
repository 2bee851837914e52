/*
 * Parses an XML string with SAX, feeding its events to the caller's DefaultHandler, and builds
 * simple element strings. Parse and stream failures are only logged as warnings, so the handler
 * may have seen partial events with no error reaching the caller.
 */
package solrafen.util;

import java.io.PipedReader;
import java.io.PipedWriter;

import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML utility methods.
 */
public class XMLUtils
{
    public static Logger LOGGER = LoggerFactory.getLogger(XMLUtils.class);

    public static void fromString(String pContents, DefaultHandler pCB) {
        PipedWriter pw = new PipedWriter();
        // the pipe must hold the whole string, since writer and reader share one thread
        PipedReader pr = new PipedReader(pContents == null ? 1024 : pContents.length() + 1);
        try {
            pr.connect(pw);
            // Writing everything and closing the writer before parsing gives the reader
            // end-of-stream after the content; a null string fails here and is logged.
            pw.write(pContents);
            pw.close();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Disabling external entities stops the parser from loading outside resources
            // referenced by the document.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            javax.xml.parsers.SAXParser parser = spf.newSAXParser();
            parser.parse(new InputSource(pr), pCB);
        } catch (Exception e) {
            LOGGER.warn("Parse error: " + e);
        } finally {
            try {
                pw.close();
                pr.close();
            } catch (Exception e) {
                LOGGER.warn("Error closing streams: " + e);
            }
        }
    }

    public static String tag(String tagName, String tagVal) {
        // Values go in unescaped, e.g. tag("a","1") gives "<a>1</a>".
        return "<" + tagName + ">" + tagVal + "</" + tagName + ">";
    }
}
