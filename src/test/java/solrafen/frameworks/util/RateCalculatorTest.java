/*
 * Checks RateCalculator against rates worked out by hand from samples of time and cumulative
 * bytes. Times are in microseconds: 1000000 is one second. The rate uses the sample nearest to one
 * period before the newest, or the oldest sample it keeps when no sample is that old.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RateCalculatorTest {

  @Test
  public void measuresRateOverPeriodFromZeroByteStart() {
    RateCalculator calc = new RateCalculator(1000000, 1);
    assertEquals(0, calc.getRateKbps());
    calc.addDataPt(1000000, 0);
    calc.addDataPt(2000000, 125000);
    // 125000 bytes in one second is 1000000 bits per second, or 1000 Kbps.
    assertEquals(1000, calc.getRateKbps());
    calc.addDataPt(2000000, 250000);
    // A second sample at the same time: 250000 bytes over the 1 s since the zero-byte start gives
    // 2000 Kbps.
    assertEquals(2000, calc.getRateKbps());
    calc.addDataPt(2500000, 300000);
    // At 2.5 s, the samples at 2.0 s are under a period old, so the start at 1.0 s is used: 300000
    // bytes over 1.5 s is 1600 Kbps.
    assertEquals(1600, calc.getRateKbps());
  }

  @Test
  public void usesOldestSampleWhenPeriodIsNotReachedAndWrapsRing() {
    RateCalculator calc = new RateCalculator(10000000, 1);
    for (int i = 1; i <= 15; i++) {
      // One sample every 0.1 s, each adding 1000 bytes, so a 10 s period is never reached. 11000
      // bytes over 1.1 s is 80000 bits per second, or 80 Kbps.
      calc.addDataPt(i * 100000L, i * 1000L);
    }
    // 12 slots: the oldest kept sample is the 4th, 1.1 s and 11000 bytes before the newest
    assertEquals(80, calc.getRateKbps());
    calc.clearData();
    // Clearing drops every sample, so the rate falls back to 0.
    assertEquals(0, calc.getRateKbps());
  }
}
