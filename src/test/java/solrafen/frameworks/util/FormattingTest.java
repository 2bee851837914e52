/*
 * Checks the string, number, unit, time and XML helpers against fixed inputs. Tests that depend on
 * the platform charset or locale call assumeTrue first, so on other setups they are skipped rather
 * than failed. Each assertion pins one rounding, default-value or formatting rule, so a changed
 * helper shows up as the exact case that moved.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.junit.Test;

public class FormattingTest {

  @Test
  public void convertsHexAndParsesNumbers() throws Exception {
    // The hex form follows the bytes of the default charset, so the expected values only hold
    // under UTF-8.
    assumeTrue(Charset.defaultCharset().name().equals("UTF-8"));
    assertEquals("c3a90a", ConversionUtils.hexStringFromString("\u00e9\n"));
    assertEquals("\u00e9\n", ConversionUtils.stringFromHexString("c3a90a"));
    // An odd-length hex string decodes to an empty string rather than throwing.
    assertEquals("", ConversionUtils.stringFromHexString("abc"));
    // Surrounding spaces are trimmed before parsing. A decimal fails the integer parse and yields
    // the given default, as do null and non-numeric text for the other types.
    assertEquals(42, ConversionUtils.intFromString(" 42 ", -1));
    assertEquals(-1, ConversionUtils.intFromString("4.2", -1, false));
    assertEquals(7L, ConversionUtils.longFromString(null, 7L));
    assertTrue(ConversionUtils.booleanFromString(null, true));
    // "yes" is not taken as true, and it does not fall back to the default of true either.
    assertFalse(ConversionUtils.booleanFromString("yes", true));
    assertEquals(1.5, ConversionUtils.doubleFromString("x", 1.5, false), 0);
    assertEquals("ab", ConversionUtils.stringFromInputStream(new ByteArrayInputStream("ab".getBytes())));
  }

  @Test
  public void printsRatesSizesTimesAndLists() {
    assumeTrue(Locale.getDefault().getLanguage().equals("en"));
    // 2500000 gives 2.5 Mbps. 999999 stays in Kbps as 999.9, so the fraction is cut off rather
    // than rounded up to 1000.0 or into Mbps.
    assertEquals("2.5 Mbps", PrintUtils.stringFromRate(2500000));
    assertEquals("999.9 Kbps", PrintUtils.stringFromRate(999999));
    // Sizes step by 1024, so 1536 bytes is 1.5 KB. In a fraction both values use the larger one's
    // unit and are truncated: 5000/1024 = 4.88 shows as 4 and 20000/1024 = 19.53 as 19. Equal
    // values collapse to a single size.
    assertEquals("1.5 KB", PrintUtils.stringFromSize(1536));
    assertEquals("4 / 19 KB", PrintUtils.stringFromSizeFraction(5000, 20000));
    assertEquals("1.5 KB", PrintUtils.stringFromSizeFraction("1536", "1536"));
    // Only the two largest units are shown: 90061 s is 1d 1h 1m 1s, printed as 1d 1h.
    assertEquals("1d 1h", PrintUtils.timePeriodStringFromSeconds(90061));
    assertEquals("2m 5s", PrintUtils.timePeriodStringFromSeconds(125));
    // The separator goes only between elements, verbatim, with none at either end.
    assertEquals("1,2", PrintUtils.stringFromArray(new int[] { 1, 2 }, ","));
    assertEquals("a][b", PrintUtils.stringFromArray(new Object[] { "a", "b" }, "]["));
    LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
    map.put("a", 1);
    // A one-entry map makes the result independent of HashMap ordering; each entry prints as
    // key=value.
    assertEquals("a=1", PrintUtils.stringFromHashMap(new java.util.HashMap<String, Integer>(map)));
    // The epoch offset is subtracted so the instant is 17:00 local time on the first day in any
    // zone. The pattern "h:mm a" then prints 5:00 PM.
    assertEquals("5:00 PM", PrintUtils.timeStringFromEpoch(17 * 3600 * 1000L - java.util.TimeZone.getDefault().getOffset(0), "h:mm a"));
  }

  @Test
  public void carriesARoundedUpSmallerTimeUnit() {
    // The smaller unit is rounded and carried. 7199 s is 1h 59m 59s, whose seconds round the
    // minutes up to 60, giving 2h 0m. 172000 s is 1d 23h 46m 40s, which rounds to 2d 0h.
    assertEquals("2h 0m", PrintUtils.timePeriodStringFromSeconds(7199));
    assertEquals("2d 0h", PrintUtils.timePeriodStringFromSeconds(172000));
  }

  @Test
  public void transformsStrings() {
    // Words split on underscores are lower-cased, and each word after the first is capitalised.
    // The flag decides whether the first word is capitalised too.
    assertEquals("setName", StringUtils.camelizeUnderscored("SET_NAME", false));
    assertEquals("MaxRate", StringUtils.camelizeUnderscored("MAX_RATE", true));
    assertEquals("\"a b\"", StringUtils.addQuotes("a b"));
    assertEquals("\"\"", StringUtils.addQuotes(""));
    // Expects no quotes, so this line holds only when not running on Windows.
    assertEquals("a b", StringUtils.addQuotesIfWindows("a b"));
    assertEquals("done.", StringUtils.addPeriod("done"));
    assertEquals("users", StringUtils.pluralize("user", 0));
    // Characters such as : and ? are removed outright, not replaced.
    assertEquals("ab.txt", StringUtils.sanitizeFileName("a:b?.txt"));
    // Trailing slashes and backslashes are stripped alike.
    assertEquals("a/b", StringUtils.stripTrailingSlashes("a/b//\\"));
  }

  @Test
  public void convertsUnits() {
    // 1.2345 Mbps gives 1234 and 5.9 Kbps gives 5, so the fraction is cut off. 32.3 Mbps must
    // still give exactly 32300 despite floating-point error.
    assertEquals(32300, RateUnitE.kbpsFromUnit(32.3, RateUnitE.MBPS));
    assertEquals(1234, RateUnitE.kbpsFromUnit(1.2345, RateUnitE.MBPS));
    assertEquals(5, RateUnitE.kbpsFromUnit(5.9, RateUnitE.KBPS));
    assertEquals(1.5, RateUnitE.kbpsToUnit(1500, RateUnitE.MBPS), 0);
    assertEquals(7200, TimeUnitE.secondsFromUnit(2, TimeUnitE.HOURS));
    // Going to a larger unit rounds to the nearest whole: 5400 s is 1.5 h, giving 2, and 89 s is
    // 1.48 min, giving 1. A negative count of minutes yields -1 rather than a negative number of
    // seconds.
    assertEquals(2, TimeUnitE.secondsToUnit(5400, TimeUnitE.HOURS));
    assertEquals(1, TimeUnitE.secondsToUnit(89, TimeUnitE.MINUTES));
    assertEquals(-1, TimeUnitE.secondsFromUnit(-3, TimeUnitE.MINUTES));
    assertEquals(0, CalcUtils.javaTimeFromWindowsTime(116444736000000000L));
    assertEquals(1, CalcUtils.secondsToHours(5399));
    // 65535 is the largest accepted port, and 65536 is rejected.
    assertTrue(ValidationUtils.validatePort(65535));
    assertFalse(ValidationUtils.validatePort(65536));
  }

  @Test
  public void buildsXml() {
    // Generated tags are indented with one tab per level and end with CRLF.
    assertEquals("\t\t<a>1</a>\r\n", XMLUtils.genTagPair("a", "1", 2).toString());
    assertEquals("\t<a>\r\n", XMLUtils.genStartTag("a", 1).toString());
    assertEquals("</a>\r\n", XMLUtils.genEndTag("a", 0).toString());
    assertEquals("<a>1</a>", solrafen.util.XMLUtils.tag("a", "1"));
    final StringBuilder seen = new StringBuilder();
    // The handler appends element names and text in the order SAX reports them, so "rax" means r,
    // then a, then the text x.
    solrafen.util.XMLUtils.fromString("<r><a>x</a></r>", new org.xml.sax.helpers.DefaultHandler() {
      @Override
      public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes) {
        seen.append(qName);
      }

      @Override
      public void characters(char[] ch, int start, int length) {
        seen.append(ch, start, length);
      }
    });
    assertEquals("rax", seen.toString());
  }
}
