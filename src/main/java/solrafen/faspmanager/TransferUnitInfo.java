/*
 * Holds the name, state and error of one transfer unit and updates them from FASP management
 * messages of either protocol version. toString writes the four fields as XML, one element per
 * field named after the field. The nested SAX handler reads that XML back into the unit it was
 * built with, matching each element to a field by reflection through setField. Equality and
 * hashing use only the name, so two units with the same name are interchangeable in sets and maps
 * whatever their state.
 */
package solrafen.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.util.XMLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TransferUnitInfo 
{
	/**
	 * Each constant's toString is its description, so toString of the unit writes "Complete"
	 * rather than "FINISHED", and setField maps "Complete" back to FINISHED.
	 */
	public static enum State
	{
		FAILED("Error"),
		FINISHED("Complete"),
		TRANSFERRING("Transferring"),
		STOPPED("Stopped");
		
		private State(String description)
		{
			this.description = description;
		}
		
		private String description;
		
		public String toString()
		{
			return description;
		}
		
	}
	
	/**
	 * startElement opens an empty text buffer, characters appends to it, and endElement stores the
	 * buffer in the field named by the element and then closes it. The root element
	 * TransferUnitInfo names no field and is skipped.
	 */
	class TransferUnitInfoXMLParser extends DefaultHandler
	{
		
		TransferUnitInfo tui = null;
		
		TransferUnitInfoXMLParser(TransferUnitInfo inTui)
		{
			tui = inTui;
		}
		
		String currentElementContent = null;
		
		public void characters(char[] ch, int start, int length) throws SAXException 
		{
			super.characters(ch, start, length);
			if(null == currentElementContent)
			{
				LOGGER.error("Unexpected callback");
				return;
			}
			// A parser may deliver one element's text in several chunks, so the chunks are joined.
			currentElementContent += new String(ch, start, length);
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			super.endElement(uri, localName, qName);
			if(qName.equals(TransferUnitInfo.class.getSimpleName()))
			{
				return;
			}
			if(null == currentElementContent)
			{
				LOGGER.error("Unexpected callback");
				return;
			}
			
			try
			{
				// Each element name maps to the field of the same name, declared here even when tui
				// is a subclass
				Field f = TransferUnitInfo.class.getDeclaredField(qName);
				setField(tui, f, currentElementContent);
			}
			catch(Exception e)
			{
				LOGGER.error("Error parsing Transfer Unit Info XML", e);
			}
			
			// Closing the buffer means text that arrives between this end tag and the next start
			// tag, such as whitespace, is logged and dropped rather than added to a field.
			currentElementContent = null;
		}
		
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{
			super.startElement(uri, localName, qName, attributes);
			currentElementContent = "";
		}
	}
	
	private static Logger LOGGER = LoggerFactory.getLogger(TransferUnitInfo.class);
	private FaspError errCode = FaspError.NO_ERROR;
	
	private String errDescription = "";
	private String name = null;
	private State state = State.STOPPED;
	
	/**
	 * Every field the parser sets lands on this object.
	 */
	protected TransferUnitInfoXMLParser transferUnitInfoXMLParser = new TransferUnitInfoXMLParser(this);
	
	/**
	 * Sets the field from its text in the XML of toString: a number for a long or int field, the
	 * constant whose toString is the text for an enum field, else the text itself.
	 */
	static void setField(Object target, Field f, String text) throws IllegalAccessException
	{
		// A long or int field gets a parsed number, and text that is not a number throws
		// NumberFormatException. For an enum field with no constant whose toString equals the
		// text, value stays a String and f.set throws IllegalArgumentException.
		Object value = text;
		if(long.class == f.getType())
		{
			value = Long.valueOf(text);
		}
		else if(int.class == f.getType())
		{
			value = Integer.valueOf(text);
		}
		else if(f.getType().isEnum())
		{
			for(Object constant : f.getType().getEnumConstants())
			{
				if(constant.toString().equals(text))
				{
					value = constant;
				}
			}
		}
		// The fields are private, so they must be made accessible before they can be set.
		f.setAccessible(true);
		f.set(target, value);
	}
	
	/**
	 * Only names are compared. Two units with null names are equal, and so is an instance of a
	 * subclass with the same name.
	 */
	public boolean equals(Object aThat) 
	{
		if(!(aThat instanceof TransferUnitInfo))
		{
			return false;
		}

		TransferUnitInfo that = (TransferUnitInfo) aThat;

		if(null == this.name)
		{
			return that.getName() == null;
		}

		return this.name.equals(that.getName());
	}
	
	/**
	 * Agrees with equals: units with equal names have equal hash codes.
	 */
	public int hashCode() 
	{
		return null == name ? 0 : name.hashCode();
	}
	
	public FaspError getErrCode() 
	{
		return errCode;
	}
	
	public String getErrDescription() 
	{
		return errDescription;
	}

	protected Method getMethod(String name, Class<?>... classes) throws NoSuchMethodException
	{
		return TransferUnitInfo.class.getDeclaredMethod(name, classes);
	}
	
	public String getName() 
	{
		return name;
	}
	
	public State getState() 
	{
		return state;
	}
	
	public String getStatusString() 
	{
		return getState().toString();
	}
	
	/**
	 * The name always comes from the file field. A FILEERROR marks the unit FAILED and maps its
	 * code, or -1 when the code text does not parse. STATS marks it TRANSFERRING and STOP marks it
	 * FINISHED. Any other type leaves state and error unchanged.
	 */
	protected void processFasp1MgmtMessage(FaspMessage msg)
	{
		name = msg.getFile();
		if(FaspMessage.Type.FILEERROR == msg.getType())
		{
			state = State.FAILED;
			errCode = FaspError.fromFasp1Code(ConversionUtils.intFromString(msg.getCode(), -1));
			errDescription = msg.getDescription();
		}
		else if(FaspMessage.Type.STATS == msg.getType())
		{
			state = State.TRANSFERRING;
		}
		else if(FaspMessage.Type.STOP == msg.getType())
		{
			state = State.FINISHED;
		}
	}
	
	/**
	 * Same state rules as processFasp1MgmtMessage, but the name falls back to the channel when the
	 * file is the empty string, and codes map through fromFasp2Code. getFile must not return null,
	 * because its length is read.
	 */
	protected void processFasp2MgmtMessage(FaspMessage msg)
	{
		if(msg.getFile().length() > 0)
		{
			name = msg.getFile();
		}
		else
		{
			name = msg.getChannel();
		}
		if(FaspMessage.Type.FILEERROR == msg.getType())
		{
			state = State.FAILED;
			errCode = FaspError.fromFasp2Code(ConversionUtils.intFromString(msg.getCode(), -1));
			errDescription = msg.getDescription();
		}
		else if(FaspMessage.Type.STATS == msg.getType())
		{
			state = State.TRANSFERRING;
		}
		else if(FaspMessage.Type.STOP == msg.getType())
		{
			state = State.FINISHED;
		}
	}
	
	protected void setErrCode(FaspError errCode) 
	{
		this.errCode = errCode;
	}
	
	protected void setErrDescription(String errDescription) 
	{
		this.errDescription = errDescription;
	}
	
	protected void setName(String name) 
	{
		this.name = name;
	}
	
	protected void setState(State state) 
	{
		this.state = state;
	}
	
	/**
	 * Element names equal the field names so the parser can read the result back. errCode and
	 * state are written through their toString.
	 */
	public String toString()
	{
		String rc = "";

		rc += XMLUtils.tag("errCode", "" + errCode);
		rc += XMLUtils.tag("errDescription", errDescription);
		rc += XMLUtils.tag("name", name);
		rc += XMLUtils.tag("state", "" + state);
		
		return XMLUtils.tag("TransferUnitInfo", rc);
	}
	
}
