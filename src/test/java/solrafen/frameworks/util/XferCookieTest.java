/*
 * Splits colon-separated cookies into source, session, job and name. For scp the session id
 * doubles as the job id; for sync the job id is the third field and the name the fifth. Other
 * sources get an empty job id, and null gives an empty source.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XferCookieTest {

  @Test
  public void parsesScpAndSyncCookies() {
    XferCookie scp = new XferCookie("solrafen.scp:abc:nightly");
    assertEquals("solrafen.scp", scp.source);
    assertEquals("abc", scp.sessionId);
    assertEquals("abc", scp.jobId);
    assertEquals("nightly", scp.name);
    XferCookie sync = new XferCookie("solrafen.sync:s1:j7:x:mirror");
    assertEquals("j7", sync.jobId);
    assertEquals("mirror", sync.name);
    XferCookie other = new XferCookie("app:s2:j9");
    assertEquals("", other.jobId);
    assertEquals("", new XferCookie(null).source);
  }
}
