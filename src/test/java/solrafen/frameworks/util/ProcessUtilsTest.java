/*
 * Runs real shell commands through ProcessUtils, so these tests need sh, echo, head, tr and sleep.
 * execProcessAndWait returns standard output, standard error and the exit code as text, in that
 * order. The non-blocking form reports the same through a ProcessListener.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class ProcessUtilsTest {

  @Test
  public void execAndWaitGivesOutputErrorAndExitCode() throws Exception {
    String[] r = ProcessUtils.execProcessAndWait(new String[] { "sh", "-c", "echo \"$GREETING\"; echo oops >&2; exit 3" },
        Collections.singletonMap("GREETING", "hello"));
    assertEquals("hello\n", r[0]);
    assertEquals("oops\n", r[1]);
    assertEquals("3", r[2]);
  }

  @Test
  public void nonBlockingCallsListener() throws Exception {
    final BlockingQueue<String> done = new ArrayBlockingQueue<String>(1);
    ProcessUtils.execProcessNonBlocking(new String[] { "sh", "-c", "echo out; exit 2" }, null, new ProcessListener() {
      public void processFinished(int exitCode, String output, String error) {
        done.add(exitCode + ":" + output.trim());
      }
    });
    // Polls with a timeout, so a listener that is never called fails the test rather than hanging
    // it.
    assertEquals("2:out", done.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void commandStringQuotesArgumentsWithSpaces() throws Exception {
    // Arguments containing spaces are quoted, and an argument already in quotes is not quoted
    // twice.
    assertEquals("ls \"a b\" \"c d\" x", ProcessUtils.commandStringFromArray(new String[] { "ls", "a b", "\"c d\"", "x" }));
  }

  /**
   * A program that cannot be started raises ProcessForkException.
   */
  @Test(expected = ProcessForkException.class)
  public void missingProgramFailsToFork() throws Exception {
    ProcessUtils.execProcess(new String[] { "/no/such/program" }, null);
  }

  @Test(timeout = 20000)
  public void waitKeepsTimeoutAndReadsBothStreamsWhileChildRuns() throws Exception {
    long start = System.currentTimeMillis();
    try {
      // A 500 ms limit against a 4 s sleep must throw TimeoutException. The 2500 ms bound shows
      // the wait did not run on until the child ended.
      ProcessUtils.execProcessAndWait(new String[] { "sh", "-c", "echo started; sleep 4" }, null, 500);
      fail("no timeout");
    } catch (TimeoutException expected) {
      assertTrue(System.currentTimeMillis() - start < 2500);
    }
    // The child writes 200000 bytes to standard error between two output lines. Both streams must
    // be drained while it runs, or a full pipe would stall it. Standard error keeps at least
    // MAX_OUTPUT_TO_READ characters, and standard output still sees done.
    String[] r = ProcessUtils.execProcessAndWait(new String[] { "sh", "-c",
        "echo start; sleep 0.3; head -c 200000 /dev/zero >&2; echo done" }, null, 15000);
    assertEquals("start\ndone\n", r[0]);
    assertEquals("0", r[2]);
    assertTrue(r[1].length() >= ProcessUtils.MAX_OUTPUT_TO_READ);
    // With 20000 characters on standard output before a late error line, all the output must
    // arrive and the error line must still be read.
    r = ProcessUtils.execProcessAndWait(new String[] { "sh", "-c", "head -c 20000 /dev/zero | tr '\\0' x; sleep 0.3; echo oops >&2" }, null);
    assertEquals(20000, r[0].length());
    assertEquals("oops\n", r[1]);
  }
}
