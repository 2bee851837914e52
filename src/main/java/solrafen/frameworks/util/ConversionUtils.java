/*
 * Static helpers that turn strings into numbers or booleans. Each returns the given default when
 * the input is null or does not parse, and logs a warning unless the log flag is false. The other
 * helpers convert between bytes and hex strings, take names from files, and read a stream into a
 * string.
 */
package solrafen.frameworks.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionUtils 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ConversionUtils.class);

	public static boolean booleanFromString(String value, boolean defaultValue) 
	{
		return booleanFromString(value, defaultValue, true);
	}

	/**
	 * parseBoolean does not throw. After trimming, only "true" in any letter case gives true, so
	 * "yes" or "1" gives false and not the default. The default is returned only for null.
	 */
	public static boolean booleanFromString(String value, boolean defaultValue, boolean log) 
	{
		if(value == null) 
		{
			return defaultValue;
		}
		
		try
		{
			return Boolean.parseBoolean(value.trim());
		}
		catch(Exception e)
		{
			if(log)
			{
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
		}
		
		return defaultValue;
	}

	public static double doubleFromString(String value, double defaultValue) 
	{
		return doubleFromString(value, defaultValue, true);
	}

	/**
	 * Only NumberFormatException is caught. Surrounding whitespace is accepted, since parseDouble
	 * ignores it.
	 */
	public static double doubleFromString(String value, double defaultValue, boolean log) 
	{
		if(value == null) 
		{
			return defaultValue;
		}
		try 
		{
			return Double.parseDouble(value);
		} 
		catch (NumberFormatException e) 
		{
			if(log)
			{
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
		}
		return defaultValue;
	}
	
	public static float floatFromString(String value, float defaultValue) 
	{
		return floatFromString(value, defaultValue, true);
	}
	
	public static float floatFromString(String value, float defaultValue, boolean log) 
	{
		if(value == null) 
		{
			return defaultValue;
		}
		
		try
		{
			return Float.parseFloat(value.trim());
		}
		catch(Exception e)
		{
			if(log)
			{
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
		}
		
		return defaultValue;
	}

	/**
	 * The string is encoded with the platform default charset before hex conversion.
	 */
	public static String hexStringFromString(String value)
	{
		return hexStringFromBytes(value.getBytes());
	}

	/**
	 * Writes each byte as two hex digits, reading it as unsigned: 0xe9 gives "e9".
	 */
	public static String hexStringFromBytes(byte[] bytes)
	{
		String rc = "";
		
		for(int x = 0; x < bytes.length; x++)
		{
			int unsigned = bytes[x] & 0xff;
			// A value below 16 gives a single hex digit, so it is padded: 0x0a becomes "0a", not
			// "a".
			if(unsigned < 16)
			{
				rc += "0";
			}
			rc += Integer.toHexString(unsigned);
		}
		
		return rc;
	}

	public static int intFromString(String value, int defaultValue) 
	{
		return intFromString(value, defaultValue, true);
	}

	/**
	 * The value is trimmed first. Overflowing input such as "2147483648" fails to parse and
	 * returns the default.
	 */
	public static int intFromString(String value, int defaultValue, boolean logFailure) 
	{
		if(value == null) 
		{
			return defaultValue;
		}
		try 
		{
			return Integer.parseInt(value.trim());
		} 
		catch (Exception e) 
		{
			if(logFailure)
			{
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
		}
		return defaultValue;
	}

	public static long longFromString(String value, long defaultValue) 
	{
		return longFromString(value, defaultValue, true);
	}

	public static long longFromString(String value, long defaultValue, boolean log) 
	{
		if(value == null) 
		{
			return defaultValue;
		}
		try 
		{
			return Long.parseLong(value.trim());
		} 
		catch (Exception e) 
		{
			if(log)
			{
				LOGGER.warn(e.getLocalizedMessage(), e);
			}
		}
		return defaultValue;
	}

	public static long millisFromDate(Date date) 
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.getTimeInMillis();
	}
	
	/**
	 * null input is logged and returns null. Otherwise each file's name is stored at the same
	 * index.
	 */
	public static String[] nameStringsFromFiles(File[] files)
	{
		if(null == files)
		{
			LOGGER.error("Null argument: files");
			return null;
		}
		
		String rc[] = new String[files.length];
		
		for(int x = 0; x < files.length; x++)
		{
			rc[x] = files[x].getName();
		}
		
		return rc;
	}
	
	/**
	 * Decodes the bytes of bytesFromHexString with the default charset. Odd-length input returns
	 * "".
	 */
	public static String stringFromHexString(String value)
	{
		return new String(bytesFromHexString(value));
	}

	/**
	 * Reads two hex digits per byte, "c3a9" giving 0xc3 0xa9. Odd-length input gives no bytes. If
	 * a pair fails to parse, the error is logged and that byte and the later ones stay zero.
	 */
	public static byte[] bytesFromHexString(String value)
	{
		if(value.length() % 2 != 0)
		{
			return new byte[0];
		}
		
		byte bytes[] = new byte[value.length()/2];
		
		try
		{
			for(int x = 0; x < bytes.length; x++)
			{   
				// The cast keeps the low eight bits, so a pair above 7f becomes a negative byte:
				// "e9" gives (byte) -23.
				bytes[x] = (byte) Integer.parseInt(value.substring(2 * x, 2 * x + 2), 16);
			} 
		}
		catch(Exception e)
		{
			LOGGER.error(e.getLocalizedMessage(), e);
		}
		
		return bytes;
	}

	/**
	 * Each byte becomes the char with the same value from 0 to 255, so multi-byte text is not
	 * decoded. For example, 0xc3 0xa9 gives two chars. The stream is read to its end and is left
	 * open.
	 */
	public static String stringFromInputStream(InputStream inputStream) throws IOException 
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		StringBuffer buffer = new StringBuffer();
		int byteValue;
		while ((byteValue = bufferedInputStream.read()) != -1) 
		{
			buffer.append((char) byteValue);
		}

		return buffer.toString();
	}
}
