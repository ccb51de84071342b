/*
 * Exercises a user's face, iris and large-print lists on a live connection. Each test fills a
 * fresh User from several image sources, then replaces, matches and removes entries, checking
 * counts, positions, templates and error codes. The @Before method builds the shared inputs in
 * order: the user, an in-memory BMP of synthetic finger 1, and a temporary file holding the BMP of
 * finger 2. Each source therefore yields a distinct picture. Failures are checked through
 * assertCode, which expects an IDKitException carrying the given code.
 */
package com.bribetra.idkit;

import static com.bribetra.idkit.IDKitTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribetra.idkit.IDKit.IrisImageType;
import com.bribetra.idkit.IDKit.IrisPosition;
import com.bribetra.idkit.IDKit.LargePrintPosition;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;

/** Faces, irises and large prints. */
public class BiometricsTest extends Connected {
  User user;
  byte[] bmp;
  File file;

  @Before
  public void open() throws Exception {
    user = new User(idkit);
    bmp = idkit.convertRawImage2Bmp(Prints.finger(1));
    file = tmp.newFile("image.bmp");
    // The file holds a different finger from bmp, so entries loaded with the FromFile methods can
    // be told apart from entries built from bmp.
    Files.write(file.toPath(), idkit.convertRawImage2Bmp(Prints.finger(2)));
  }

  @Test
  public void facesComeFromImagesAndTemplates() throws Exception {
    user.addFace(bmp);
    // The two extra ints 20 and 80 are accepted here, while 90 with 40 and -1 with 0 are refused
    // as bad parameters further down.
    user.addFace(bmp, 20, 80);
    user.addFace(Prints.colour(Prints.finger(3)));
    user.addFaceFromFile(file.getPath());
    // Appending face 3's template makes a fifth entry, whose template and quality must equal those
    // of face 3.
    user.addFaceTemplate(user.getFaceTemplate(3));
    assertEquals(5, user.getFaceCount());
    assertArrayEquals(user.getFaceTemplate(3), user.getFaceTemplate(4));
    assertEquals(user.getFaceQuality(3), user.getFaceQuality(4));

    user.setFace(0, Prints.colour(Prints.finger(2)));
    user.setFace(1, idkit.convertRawImage2Bmp(Prints.finger(2)), 10, 0);
    user.setFaceTemplate(2, user.getFaceTemplate(0));
    // Face 1 was rebuilt from the finger-2 BMP, the same picture face 3 was loaded from file, so
    // identical templates are expected despite the 10, 0 arguments.
    assertArrayEquals(user.getFaceTemplate(3), user.getFaceTemplate(1));
    // Face 2 now carries face 0's template, so matching them gives 30000, the score these tests
    // expect for identical items.
    assertEquals(30000, idkit.matchFaces(user, 0, user, 2));
    user.removeFace(0);
    assertEquals(4, user.getFaceCount());

    assertCode(IDKitErrorCodes.IENGINE_E_BADPARAM, () -> user.addFace(bmp, 90, 40));
    assertCode(IDKitErrorCodes.IENGINE_E_BADPARAM, () -> user.addFace(bmp, -1, 0));
    // The refused adds must leave the count unchanged at 4.
    assertEquals(4, user.getFaceCount());
  }

  @Test
  public void irisesKeepTheirPositionAndTemplate() throws Exception {
    user.addIris(IrisPosition.LEFT_EYE, IrisImageType.IRIS_IMAGE_TYPE_DEFAULT, bmp, 0);
    user.addIris(IrisPosition.RIGHT_EYE, IrisImageType.IRIS_IMAGE_TYPE_ISOTYPE2, Prints.colour(Prints.finger(3)), 40);
    user.addIrisFromFile(IrisPosition.UNKNOWN_EYE, IrisImageType.IRIS_IMAGE_TYPE_ISOTYPE7, file.getPath(), 0);
    // Iris 1's template is appended as iris 3, and its position RIGHT_EYE comes with it.
    user.addIrisTemplate(user.getIrisTemplate(1));
    assertEquals(4, user.getIrisCount());
    assertEquals(IrisPosition.RIGHT_EYE, user.getIrisPosition(3));
    assertTrue(user.getIrisQuality(0) > 0);

    user.setIris(0, IrisPosition.RIGHT_EYE, IrisImageType.IRIS_IMAGE_TYPE_DEFAULT, idkit.convertRawImage2Bmp(Prints.finger(2)), 0);
    user.setIris(1, IrisPosition.LEFT_EYE, IrisImageType.IRIS_IMAGE_TYPE_DEFAULT, Prints.colour(Prints.finger(2)), 0);
    user.setIrisTemplate(3, user.getIrisTemplate(2));
    user.setIrisPosition(2, IrisPosition.LEFT_EYE);
    assertEquals(IrisPosition.LEFT_EYE, user.getIrisPosition(2));
    // Iris 0 was reset from the finger-2 BMP, and iris 3 took iris 2's template, which came from
    // the finger-2 file, so the pair scores 30000.
    assertEquals(30000, idkit.matchIrises(user, 0, user, 3));
    user.removeIris(0);
    assertEquals(3, user.getIrisCount());

    // The returned template is a byte array the test can edit; changing its first byte, or passing
    // a zeroed 600-byte buffer, is refused as a bad template.
    byte[] broken = user.getIrisTemplate(0);
    broken[0] = 'X';
    assertCode(IDKitErrorCodes.IENGINE_E_BADTEMPLATE, () -> user.addIrisTemplate(broken));
    assertCode(IDKitErrorCodes.IENGINE_E_BADTEMPLATE, () -> user.addIrisTemplate(new byte[600]));
    assertCode(IDKitErrorCodes.IENGINE_E_BADPARAM,
        () -> user.addIris(IrisPosition.LEFT_EYE, IrisImageType.IRIS_IMAGE_TYPE_DEFAULT, bmp, -5));
    assertEquals(3, user.getIrisCount());
  }

  @Test
  public void largePrintsKeepThePositionThatWasSet() throws Exception {
    user.addLargePrint(LargePrintPosition.LEFT_FULL_PALM, bmp);
    user.addLargePrint(LargePrintPosition.RIGHT_THENAR, Prints.finger(3));
    user.addLargePrintFromFile(LargePrintPosition.SOLE_LEFT_FOOT, file.getPath());
    // Entry 1's template is appended as entry 3, carrying RIGHT_THENAR with it.
    user.addLargePrintTemplate(user.getLargePrintTemplate(1));
    assertEquals(4, user.getLargePrintCount());
    assertEquals(LargePrintPosition.RIGHT_THENAR, user.getLargePrintPosition(3));
    assertTrue(user.getLargePrintQuality(2) > 0);

    user.setLargePrint(LargePrintPosition.RIGHT_GRASP, 1, bmp);
    user.setLargePrint(LargePrintPosition.LEFT_WRIST_BRACELET, 2, Prints.finger(2));
    assertEquals(LargePrintPosition.RIGHT_GRASP, user.getLargePrintPosition(1));
    assertEquals(LargePrintPosition.LEFT_WRIST_BRACELET, user.getLargePrintPosition(2));
    // Entries 0 and 1 now come from the same bmp and differ only in position, so writing
    // LEFT_FULL_PALM into byte 9 of entry 1's template must give entry 0's bytes.
    assertArrayEquals(user.getLargePrintTemplate(0), withPosition(user.getLargePrintTemplate(1), LargePrintPosition.LEFT_FULL_PALM));
    user.setLargePrintTemplate(3, user.getLargePrintTemplate(0));
    user.setLargePrintPosition(3, LargePrintPosition.UNKNOWN_TOE);
    assertEquals(LargePrintPosition.UNKNOWN_TOE, user.getLargePrintPosition(3));
    user.removeLargePrint(0);
    assertEquals(3, user.getLargePrintCount());
    // Removing entry 0 shifts the later entries down one index.
    assertEquals(LargePrintPosition.RIGHT_GRASP, user.getLargePrintPosition(0));
    // With three entries left, index 3 is out of range, so setLargePrint only replaces an entry
    // and never appends one.
    assertCode(IDKitErrorCodes.IENGINE_E_BADINDEX, () -> user.setLargePrint(LargePrintPosition.RIGHT_GRASP, 3, bmp));
  }

  /**
   * Clones the template so the caller's array stays unchanged, then stores the low 8 bits of the
   * position value at byte 9.
   */
  private static byte[] withPosition(byte[] template, LargePrintPosition position) {
    byte[] copy = template.clone();
    copy[9] = (byte) position.getValue();
    return copy;
  }
}
