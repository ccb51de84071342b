/*
 * Covers fingerprint entries on a user: adding and replacing them from raw images, BMP bytes,
 * files and other users, reading positions, quality, minutiae and core or delta points, and
 * producing, saving and attaching images. It also covers the connection's image helpers for
 * classifying a print, measuring presence and converting between formats. Each test starts from a
 * fresh empty user set in @Before. Several checks rely on lossless round trips, decoding an output
 * back to raw pixels and comparing them with the synthetic input.
 */
package com.bribetra.idkit;

import static com.bribetra.idkit.IDKitTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.idkit.IDKit.FingerPosition;
import com.bribetra.idkit.IDKit.FingerprintClass;
import com.bribetra.idkit.IDKit.ImageFormat;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;

public class FingerprintTest extends Connected {
  User user;

  @Before
  public void open() throws IDKitException {
    user = new User(idkit);
  }

  @Test
  public void fingerprintsComeFromEachSource() throws Exception {
    byte[] bmp = idkit.convertRawImage2Bmp(Prints.finger(1));
    File file = tmp.newFile("finger.bmp");
    Files.write(file.toPath(), idkit.convertRawImage2Bmp(Prints.finger(2)));

    user.addFingerprint(FingerPosition.RIGHT_INDEX, bmp);
    user.addFingerprint(FingerPosition.LEFT_INDEX, Prints.finger(3));
    user.addFingerprintFromFile(FingerPosition.LEFT_THUMB, file.getPath());
    User other = new User(idkit);
    // The final true copies entry 2, the file print, together with its image. The next call passes
    // false and copies only the template, so entry 3 reports no image.
    other.addFingerprintFromUser(user, 2, true);
    user.addFingerprintFromUser(other, 0, false);
    assertEquals(4, user.getFingerprintCount());
    assertEquals(FingerPosition.LEFT_THUMB, user.getFingerPosition(3));
    assertFalse(user.fingerprintImageExists(3));
    // Quality is expected in the range 1 to 100.
    assertTrue(user.getFingerprintQuality(0) > 0 && user.getFingerprintQuality(0) <= 100);

    user.setFingerprint(0, FingerPosition.RIGHT_RING, Prints.finger(4));
    user.setFingerprintFromFile(1, FingerPosition.LEFT_RING, file.getPath());
    user.setFingerprint(2, FingerPosition.RIGHT_THUMB, bmp);
    // Copying again with true restores an image for entry 3.
    user.setFingerprintFromUser(3, other, 0, true);
    user.setFingerPosition(3, FingerPosition.LEFT_LITTLE);
    assertEquals(FingerPosition.RIGHT_RING, user.getFingerPosition(0));
    assertEquals(FingerPosition.LEFT_LITTLE, user.getFingerPosition(3));
    assertTrue(user.fingerprintImageExists(3));
    // Entry 1 was reset from the finger-2 file, and entry 3 descends from the same file print via
    // other, so the pair scores 30000.
    assertEquals(30000, idkit.matchFingerprints(user, 1, user, 3));

    user.removeFingerprint(0);
    assertEquals(3, user.getFingerprintCount());
    // Removing entry 0 shifts LEFT_RING from index 1 down to 0.
    assertEquals(FingerPosition.LEFT_RING, user.getFingerPosition(0));
  }

  @Test
  public void imagesAreKeptSavedAndAttached() throws Exception {
    RawGrayscaleImage raw = Prints.finger(1);
    user.addFingerprint(FingerPosition.RIGHT_INDEX, raw);
    byte[] png = user.getFingerprintImage(0, ImageFormat.PNG);
    // The PNG decodes back to exactly the input pixels, so the stored image and the PNG output are
    // lossless.
    assertArrayEquals(raw.pixelData, idkit.convertBmp2RawImage(idkit.convertImage(png, ImageFormat.BMP)).pixelData);
    File saved = new File(tmp.getRoot(), "saved.bmp");
    user.saveFingerprintImage(0, ImageFormat.BMP, saved.getPath());
    assertArrayEquals(raw.pixelData, idkit.convertBmp2RawImage(Files.readAllBytes(saved.toPath())).pixelData);

    User templateOnly = new User(idkit);
    templateOnly.addFingerprintFromUser(user, 0, false);
    // A template-only copy has no picture to return until one is attached.
    assertCode(IDKitErrorCodes.IENGINE_E_NOIMAGE, () -> templateOnly.getFingerprintImage(0, ImageFormat.BMP));
    templateOnly.attachFingerprintImage(0, png);
    assertTrue(templateOnly.fingerprintImageExists(0));
    // After attaching the PNG, the copy's BMP output matches the source user's byte for byte.
    assertArrayEquals(user.getFingerprintImage(0, ImageFormat.BMP), templateOnly.getFingerprintImage(0, ImageFormat.BMP));
  }

  @Test
  public void imagesAndIndexesAreChecked() throws Exception {
    byte[] flat = new byte[64 * 64];
    // A uniform 64 by 64 image is refused as blank, while four arbitrary bytes are refused as not
    // being an image.
    assertCode(IDKitErrorCodes.IENGINE_E_BLANKIMAGE, () -> user.addFingerprint(FingerPosition.LEFT_INDEX, new RawGrayscaleImage(64, 64, flat)));
    assertCode(IDKitErrorCodes.IENGINE_E_BADIMAGE, () -> user.addFingerprint(FingerPosition.LEFT_INDEX, new byte[] {1, 2, 3, 4}));
    assertCode(IDKitErrorCodes.IENGINE_E_FILE, () -> user.addFingerprintFromFile(FingerPosition.LEFT_INDEX, tmp.getRoot() + "/none.bmp"));
    assertCode(IDKitErrorCodes.IENGINE_E_BADINDEX, () -> user.getFingerprintQuality(0));
    user.addFingerprint(FingerPosition.LEFT_INDEX, Prints.finger(1));
    // With one entry present, index 1 is out of range for set, so set only replaces.
    assertCode(IDKitErrorCodes.IENGINE_E_BADINDEX, () -> user.setFingerprint(1, FingerPosition.LEFT_INDEX, Prints.finger(2)));
    assertCode(IDKitErrorCodes.IENGINE_E_BADINDEX, () -> user.removeFingerprint(-1));
    // WSQ is not available as an output format.
    assertCode(IDKitErrorCodes.IENGINE_E_NOTSUPPORTED, () -> user.getFingerprintImage(0, ImageFormat.WSQ));
    // None of the refused calls added an entry.
    assertEquals(1, user.getFingerprintCount());
  }

  @Test
  public void minutiaeCoresAndDeltasComeFromTheImage() throws Exception {
    // This generated pattern, built from 132, 132, 8 and true, is expected to give a whorl with
    // two critical points, a core at x 132 listed first.
    user.addFingerprint(FingerPosition.LEFT_INDEX, Prints.finger(132, 132, 8, true));
    MinutiaPoint[] minutiae = user.getMinutiaePoints(0);
    assertTrue(minutiae.length > 0 && minutiae.length <= IDKit.MAX_MINUTIAE_COUNT);
    for (MinutiaPoint m : minutiae) {
      // Every minutia must lie strictly inside the Prints.SIZE square, not on its edge.
      assertTrue(m.getX() > 0 && m.getX() < Prints.SIZE && m.getY() > 0 && m.getY() < Prints.SIZE);
    }
    CriticalPoint[] points = user.getDeltasAndCores(0);
    assertEquals(2, points.length);
    assertTrue(points[0].isCore());
    assertEquals(132, points[0].getX());

    byte[] image = user.getMinutiaeImage(0, ImageFormat.BMP);
    // The minutiae image differs from the plain print, so marks are drawn on it.
    assertFalse(java.util.Arrays.equals(user.getFingerprintImage(0, ImageFormat.BMP), image));
    File saved = new File(tmp.getRoot(), "minutiae.png");
    user.saveMinutiaeImage(0, ImageFormat.PNG, saved.getPath());
    // The saved PNG decodes to the same pixels as the BMP minutiae image.
    assertArrayEquals(idkit.convertBmp2RawImage(image).pixelData,
        idkit.convertBmp2RawImage(idkit.convertImage(Files.readAllBytes(saved.toPath()), ImageFormat.BMP)).pixelData);
  }

  @Test
  public void classAndPresenceOfAnImage() throws Exception {
    assertEquals(FingerprintClass.Whorl, idkit.getFingerprintClass(idkit.convertRawImage2Bmp(Prints.finger(132, 132, 8, true))));
    assertEquals(FingerprintClass.Arch, idkit.getFingerprintClass(idkit.convertRawImage2Bmp(Prints.finger(100, 100, 9, false))));
    int presence = idkit.getFingerprintPresence(idkit.convertRawImage2Bmp(Prints.finger(1)));
    // Presence for a real-looking print falls strictly between 30 and 100.
    assertTrue(presence > 30 && presence < 100);
    byte[] ramp = new byte[64 * 64];
    for (int i = 0; i < ramp.length; i++) {
      // Each 64-pixel row runs from 0 to 63, a smooth ramp with no ridges, and its presence is
      // expected to be 0.
      ramp[i] = (byte) (i % 64);
    }
    assertEquals(0, idkit.getFingerprintPresence(idkit.convertRawImage2Bmp(64, 64, ramp)));
  }

  @Test
  public void imagesConvertBetweenFormats() throws Exception {
    RawGrayscaleImage raw = Prints.finger(2);
    byte[] bmp = idkit.convertRawImage2Bmp(raw.width, raw.height, raw.pixelData);
    RawGrayscaleImage back = idkit.convertBmp2RawImage(bmp);
    assertEquals(raw.width, back.width);
    assertArrayEquals(raw.pixelData, back.pixelData);
    for (ImageFormat format : new ImageFormat[] {ImageFormat.PNG, ImageFormat.TIF, ImageFormat.GIF}) {
      byte[] converted = idkit.convertImage(bmp, format);
      // PNG, TIF and GIF must all round-trip to the original pixels, with the format name
      // identifying a failing case.
      assertArrayEquals(format.name(), raw.pixelData, idkit.convertBmp2RawImage(idkit.convertImage(converted, ImageFormat.BMP)).pixelData);
    }
    // The third argument caps the output; with the BMP's length as the cap, the JPEG must come out
    // smaller. Because it is lossy, only the width is compared.
    byte[] jpg = idkit.convertImage(bmp, ImageFormat.JPG, bmp.length);
    assertTrue(jpg.length > 0 && jpg.length < bmp.length);
    assertEquals(raw.width, idkit.convertBmp2RawImage(idkit.convertImage(jpg, ImageFormat.BMP)).width);
    // JPEG 2000 is also checked by width only.
    assertEquals(raw.width, idkit.convertBmp2RawImage(idkit.convertImage(idkit.convertImage(bmp, ImageFormat.JPEG2K), ImageFormat.BMP)).width);
    assertCode(IDKitErrorCodes.IENGINE_E_NOTSUPPORTED, () -> idkit.convertImage(bmp, ImageFormat.WSQ));
  }
}
