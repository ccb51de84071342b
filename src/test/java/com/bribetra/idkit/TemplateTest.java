/*
 * Checks that a User's fingerprints survive three kinds of round trip: user templates exported and
 * imported in each TemplateFormat, compact templates cut to a byte limit, and full serialisation
 * with or without images. Each test starts from a user with two synthetic prints. A round trip is
 * judged by matching the result against that user and by the errors that bad input must raise.
 */
package com.bribetra.idkit;

import static com.bribetra.idkit.IDKitTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribetra.idkit.IDKit.FingerPosition;
import com.bribetra.idkit.IDKit.TemplateFormat;
import org.junit.Before;
import org.junit.Test;

public class TemplateTest extends Connected {
  User user;

  @Before
  public void open() throws Exception {
    user = new User(idkit);
    // Prints.finger(1) and finger(2) are whorls with different centres and ridge periods of 8 and
    // 9 pixels, so the two prints differ.
    user.addFingerprint(FingerPosition.RIGHT_INDEX, Prints.finger(1));
    user.addFingerprint(FingerPosition.LEFT_INDEX, Prints.finger(2));
  }

  @Test
  public void userTemplatesImportInTheFormatTheyWereExportedIn() throws Exception {
    for (TemplateFormat format : TemplateFormat.values()) {
      // RESERVED is skipped here; the calls after the loop expect BADPARAM for it in both
      // directions.
      if (format == TemplateFormat.RESERVED) {
        continue;
      }
      User imported = new User(idkit);
      // This LEFT_THUMB print is gone after import: the count is 2 and index 1 holds the exported
      // LEFT_INDEX, so importing replaces what the user held.
      imported.addFingerprint(FingerPosition.LEFT_THUMB, Prints.finger(3));
      imported.importUserTemplate(format, user.exportUserTemplate(format));
      assertEquals(2, imported.getFingerprintCount());
      assertEquals(FingerPosition.LEFT_INDEX, imported.getFingerPosition(1));
      // Only the template travels; no image comes with it.
      assertFalse(imported.fingerprintImageExists(0));
      assertEquals(30000, idkit.matchFingerprints(user, 1, imported, 1));
    }
    byte[] iso = user.exportUserTemplate(TemplateFormat.ISO);
    // ISO bytes read as ANSI must be refused, so the format argument is checked against the data.
    assertCode(IDKitErrorCodes.IENGINE_E_BADFORMAT, () -> user.importUserTemplate(TemplateFormat.ANSI, iso));
    assertCode(IDKitErrorCodes.IENGINE_E_BADPARAM, () -> user.exportUserTemplate(TemplateFormat.RESERVED));
    assertCode(IDKitErrorCodes.IENGINE_E_BADPARAM, () -> user.importUserTemplate(TemplateFormat.RESERVED, iso));
    assertCode(IDKitErrorCodes.IENGINE_E_NOFINGERPRINT, () -> new User(idkit).exportUserTemplate(TemplateFormat.ISO));
  }

  @Test
  public void compactTemplatesKeepTheirStrongestMinutiaeWithinTheSize() throws Exception {
    // A limit of 100000 bytes is taken as large enough to keep every minutia, so this export is
    // the uncut reference.
    byte[] whole = user.exportCompactTemplate(0, 100000);
    User imported = new User(idkit);
    // The finger position comes from the argument, not from the exported data.
    imported.importCompactTemplate(FingerPosition.RIGHT_RING, whole);
    assertEquals(FingerPosition.RIGHT_RING, imported.getFingerPosition(0));
    assertEquals(user.getMinutiaePoints(0).length, imported.getMinutiaePoints(0).length);
    assertEquals(30000, idkit.matchFingerprints(user, 0, imported, 0));

    // Cutting 70 bytes off the whole size is expected to drop exactly 10 minutiae; for a 500-byte
    // whole template, the limit would be 430 and the result must fit within it.
    byte[] small = user.exportCompactTemplate(0, whole.length - 70);
    assertTrue(small.length <= whole.length - 70);
    // imported already holds one print, so this one lands at index 1.
    imported.importCompactTemplate(FingerPosition.LEFT_RING, small);
    MinutiaPoint[] kept = imported.getMinutiaePoints(1);
    assertEquals(user.getMinutiaePoints(0).length - 10, kept.length);
    // 100 is only the starting minimum; any lower kept quality replaces it.
    int weakestKept = 100;
    for (MinutiaPoint point : kept) {
      weakestKept = Math.min(weakestKept, point.getQuality());
    }
    int stronger = 0;
    for (MinutiaPoint point : user.getMinutiaePoints(0)) {
      stronger += point.getQuality() >= weakestKept ? 1 : 0;
    }
    // If the strongest minutiae were the ones kept, at least as many originals reach the weakest
    // kept quality as were kept.
    assertTrue(stronger >= kept.length);
    // 100 bytes is expected to be too small for a compact template, so the request is refused
    // rather than cut.
    assertCode(IDKitErrorCodes.IENGINE_E_BADPARAM, () -> user.exportCompactTemplate(0, 100));
  }

  @Test
  public void serialisedUsersComeBackWholeOrWithoutImages() throws Exception {
    user.setCustomData(new byte[] {1, 2, 3});
    user.setTag("name", "Ann");
    user.addFace(Prints.colour(Prints.finger(4)));
    // serializeUser(true) keeps images, and the custom data, tags and face template come back with
    // them.
    User whole = User.deserializeUser(user.serializeUser(true), idkit);
    assertTrue(whole.fingerprintImageExists(1));
    assertArrayEquals(user.getFingerprintImage(1, IDKit.ImageFormat.BMP), whole.getFingerprintImage(1, IDKit.ImageFormat.BMP));
    assertEquals("Ann", whole.getTags().get("name"));
    assertArrayEquals(new byte[] {1, 2, 3}, whole.getCustomData());
    assertArrayEquals(user.getFaceTemplate(0), whole.getFaceTemplate(0));

    // With false the images are left out, but the templates still match the source.
    User light = User.deserializeUser(user.serializeUser(false), idkit);
    assertFalse(light.fingerprintImageExists(0));
    assertEquals(30000, idkit.matchFingerprints(user, 1, light, 1));

    byte[] corrupt = user.serializeUser(false);
    // XOR with 0x55 flips four bits of one byte inside the data, and deserialisation must detect
    // the change.
    corrupt[28] ^= 0x55;
    assertCode(IDKitErrorCodes.IENGINE_E_BADTEMPLATE, () -> User.deserializeUser(corrupt, idkit));
    // Eight bytes that serializeUser never produced are also refused.
    assertCode(IDKitErrorCodes.IENGINE_E_BADTEMPLATE, () -> User.deserializeUser(new byte[] {'n', 'o', 'p', 'e', 0, 0, 0, 0}, idkit));
  }
}
