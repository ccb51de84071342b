/*
 * Tests helpers that run in Java alone, with no initialised module: walking finger positions,
 * looking up large-print positions by value, and reading the byte fields of MinutiaPoint and
 * CriticalPoint as unsigned values.
 */
package com.bribetra.idkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribetra.idkit.IDKit.FingerPosition;
import com.bribetra.idkit.IDKit.LargePrintPosition;
import org.junit.Test;

/** The helpers that work in Java alone. */
public class HelpersTest {
  @Test
  public void fingerPositionsGoRoundBothHands() {
    // next wraps from one hand's little finger to the other hand's thumb, and an unknown finger
    // stays unknown.
    assertEquals(FingerPosition.LEFT_THUMB, FingerPosition.RIGHT_LITTLE.next());
    assertEquals(FingerPosition.RIGHT_THUMB, FingerPosition.LEFT_LITTLE.next());
    assertEquals(FingerPosition.UNKNOWN_FINGER, FingerPosition.UNKNOWN_FINGER.next());
    assertEquals(LargePrintPosition.RIGHT_FULL_PALM, LargePrintPosition.valuesMap(21));
    assertEquals(LargePrintPosition.LEFT_WRIST_BRACELET, LargePrintPosition.valuesMap(86));
    // A value with no position gives null, not an exception.
    assertNull(LargePrintPosition.valuesMap(0));
  }

  @Test
  public void pointsReadTheirBytesUnsigned() {
    MinutiaPoint minutia = new MinutiaPoint((byte) -128, (short) 3, (short) 4, (byte) 0, (byte) 50);
    assertEquals(128, minutia.getAngle256());
    // Byte -128 reads unsigned as 128 of 256 steps, and 128 × 360 / 256 gives 180 degrees.
    assertEquals(180, minutia.getAngle360());
    assertTrue(minutia.isBifurcation());
    assertEquals(minutia, new MinutiaPoint((byte) -128, (short) 3, (short) 4, (byte) 0, (byte) 50));
    // Equality includes the type byte, and type 0 is expected to read as a bifurcation.
    assertFalse(minutia.equals(new MinutiaPoint((byte) -128, (short) 3, (short) 4, (byte) 1, (byte) 50)));
    // convert keeps the raw signed byte rather than the unsigned angle.
    assertEquals(-128, minutia.convert().angle);
    CriticalPoint delta = new CriticalPoint((byte) -1, (short) 1, (short) 2, (byte) 2);
    assertTrue(delta.isDelta());
    assertFalse(delta.isCore());
    // Byte -1 reads as 255, and 255 × 360 / 256 = 358.59, truncated to 358. Type 2 reads as a
    // delta.
    assertEquals(358, delta.getAngle360());
  }
}
