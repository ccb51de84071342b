/*
 * Tests matching and searching: pairwise scores between users and their items, modality selection,
 * matches against a stored user, database searches shaped by the threshold and candidate count,
 * selections, queries, and searches over serialized records in memory. Before each test the
 * connection opens a fresh database, and probe is built from synthetic fingers 5 and 6. enrol
 * registers ids 1 to n, each holding one finger numbered from 11 upward, except id 3. That id
 * holds fingers 10 and 6, so only user 3 shares the probe's second finger.
 */
package com.bribetra.idkit;

import static com.bribetra.idkit.IDKitTest.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.idkit.IDKit.ConfigParameter;
import com.bribetra.idkit.IDKit.FingerPosition;
import com.bribetra.idkit.IDKit.MatchResult;
import com.bribetra.idkit.IDKit.MatchingModalities;
import com.bribetra.idkit.IDKit.SearchResult;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import java.io.File;
import org.junit.Before;
import org.junit.Test;

public class MatchTest extends Connected {
  /**
   * Equals the 12000 similarity threshold the shared instance reports; scores for different
   * fingers must fall below it.
   */
  static final int THRESHOLD = 12000;
  User probe;

  @Before
  public void open() throws Exception {
    idkit.connect(new File(tmp.getRoot(), "users.db").getPath());
    probe = user(5, 6);
  }

  User user(int... fingers) throws IDKitException {
    User user = new User(idkit);
    for (int finger : fingers) {
      // Every print is stored under LEFT_INDEX, so entries are told apart by index, not by
      // position.
      user.addFingerprint(FingerPosition.LEFT_INDEX, Prints.finger(finger));
    }
    return user;
  }

  /** Users 1..n with one finger each, user 3 holding the probe's second finger. */
  void enrol(int n) throws IDKitException {
    for (int id = 1; id <= n; id++) {
      // For n = 4 this gives id 1 finger 11, id 2 finger 12, id 3 fingers 10 and 6, and id 4
      // finger 14.
      idkit.registerUserAs(id == 3 ? user(10, 6) : user(10 + id), id);
    }
  }

  @Test
  public void theSameFingerScoresAboveTheThresholdAndAnotherBelow() throws Exception {
    User same = user(6, 11);
    // Probe index 1 and same index 0 both hold finger 6.
    assertEquals(30000, idkit.matchFingerprints(probe, 1, same, 0));
    assertTrue(idkit.matchFingerprints(probe, 0, same, 0) < THRESHOLD);
    assertTrue(idkit.matchFingerprints(probe, 0, same, 1) < THRESHOLD);
    // The transformation result adds offsets to the score, and these are 0 for two copies of the
    // same image.
    MatchResult moved = idkit.matchTransformation(probe, 1, same, 0);
    assertEquals(30000, moved.score);
    assertEquals(0, moved.dx);
    assertEquals(0, moved.dAngle);
    assertEquals(30000, idkit.matchUsers(probe, same));
    MatchResult ex = idkit.matchUsersEx(probe, same);
    // Only finger 6 is shared, so one finger matches.
    assertEquals(1, ex.matchingFingersCount);
    assertTrue(idkit.matchUsers(probe, user(11, 12)) < THRESHOLD);
    // The probe has two prints, so index 2 is out of range.
    assertCode(IDKitErrorCodes.IENGINE_E_BADINDEX, () -> idkit.matchFingerprints(probe, 2, same, 0));
  }

  @Test
  public void modalitiesChooseWhatIsCompared() throws Exception {
    RawGrayscaleImage face = Prints.finger(128, 100, 20, false);
    User first = user(1);
    // Both users get the same face image but different fingers, so the chosen modality decides the
    // score.
    first.addFace(Prints.colour(face));
    User second = user(2);
    second.addFace(Prints.colour(face));
    assertEquals(30000, idkit.matchUsersModalities(first, second, MatchingModalities.FACE));
    assertTrue(idkit.matchUsersModalities(first, second, MatchingModalities.FINGER) < THRESHOLD);
    assertEquals(30000, idkit.matchUsersModalities(first, second, MatchingModalities.ALL));
    // Passing no modality at all is refused.
    assertCode(IDKitErrorCodes.IENGINE_E_BADPARAM, () -> idkit.matchUsersModalities(first, second));
    second.close();
    try {
      // A closed user is rejected with IllegalStateException.
      idkit.matchUsersModalities(first, second, MatchingModalities.FACE);
      fail("closed user matched");
    } catch (IllegalStateException expected) {
    }
    // Both write locks can be taken afterwards, so no match call, including the failed one, left
    // either user's lock held.
    assertTrue(first.userLock.writeLock().tryLock());
    assertTrue(second.userLock.writeLock().tryLock());
  }

  @Test
  public void itemsMatchAgainstAStoredUser() throws Exception {
    User stored = user(11, 6);
    stored.addFace(Prints.colour(Prints.finger(3)));
    stored.addIris(IDKit.IrisPosition.LEFT_EYE, IDKit.IrisImageType.IRIS_IMAGE_TYPE_DEFAULT, Prints.colour(Prints.finger(4)), 0);
    idkit.registerUserAs(stored, 8);
    assertEquals(30000, idkit.matchUser(probe, 8));
    assertEquals(1, idkit.matchUserEx(probe, 8).matchingFingersCount);
    MatchResult finger = idkit.matchFingerprint(probe, 1, 8);
    // Probe print 1, finger 6, matches stored print 1, so bestIndex names the stored user's entry.
    assertEquals(1, finger.bestIndex);
    assertEquals(30000, finger.score);
    probe.addFace(Prints.colour(Prints.finger(3)));
    probe.addIris(IDKit.IrisPosition.LEFT_EYE, IDKit.IrisImageType.IRIS_IMAGE_TYPE_DEFAULT, Prints.colour(Prints.finger(4)), 0);
    assertEquals(30000, idkit.matchFace(probe, 0, 8).score);
    assertEquals(0, idkit.matchIris(probe, 0, 8).bestIndex);
    // Id 9 was never registered here.
    assertCode(IDKitErrorCodes.IENGINE_E_NONEXISTINGID, () -> idkit.matchUser(probe, 9));
  }

  @Test
  public void searchesListTheEnrolledUserFirst() throws Exception {
    enrol(6);
    // With the default threshold, only user 3 scores high enough, through one matching finger.
    SearchResult[] found = idkit.findUser(probe);
    assertEquals(1, found.length);
    assertEquals(3, found[0].userID);
    assertEquals(30000, found[0].score);
    assertEquals(1, found[0].totalMatches);
    SearchResult[] finger = idkit.findFingerprint(probe, 1);
    assertEquals(3, finger[0].userID);
    assertEquals(1, finger[0].bestIndex);
    // Finger 5 matches nobody, so the result is empty rather than an error.
    assertEquals(0, idkit.findFingerprint(probe, 0).length);

    // A threshold of 0 lets every user qualify, and the candidate count of 3 cuts the list to the
    // best three, sorted by descending score.
    idkit.setParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD, 0);
    idkit.setParameter(ConfigParameter.CFG_BEST_CANDIDATES_COUNT, 3);
    found = idkit.findUser(probe);
    assertEquals(3, found.length);
    assertEquals(3, found[0].userID);
    assertTrue(found[1].score >= found[2].score);
  }

  @Test
  public void selectionsAndQueriesLeaveOthersOut() throws Exception {
    enrol(4);
    User tagged = user(6);
    tagged.setTag("group", "x");
    idkit.registerUserAs(tagged, 9);
    // Users 3 and 9 both hold finger 6.
    assertEquals(2, idkit.findUser(probe).length);
    // The selection leaves out user 3, so only user 9 is found.
    SearchResult[] selected = idkit.findUserInSelection(probe, new int[] {1, 2, 9});
    assertEquals(1, selected.length);
    assertEquals(9, selected[0].userID);
    assertEquals(3, idkit.findFingerprintInSelection(probe, 1, new int[] {3})[0].userID);
    assertEquals(9, idkit.findUserByQuery(probe, "group = 'x'")[0].userID);
    // The query keeps only user 9, the one tagged group x.
    assertEquals(1, idkit.findFingerprintByQuery(probe, 1, "group = 'x'").length);
    assertCode(IDKit.IDKitLib.IENGINE_E_QUERYSYNTAX, () -> idkit.findUserByQuery(probe, "group"));
  }

  @Test
  public void inMemorySearchesReportRecordIndexes() throws Exception {
    // Each record is a native copy of a serialized user. Results report the record's array index
    // as userID, so finger 6 at index 0 gives userID 0.
    Pointer[] records = new Pointer[3];
    User[] users = {user(6), user(11), user(12)};
    for (int i = 0; i < records.length; i++) {
      byte[] data = users[i].serializeUser(false);
      Memory memory = new Memory(data.length);
      memory.write(0, data, 0, data.length);
      records[i] = memory;
    }
    SearchResult[] found = idkit.findUserInMemory(probe, records);
    assertEquals(1, found.length);
    assertEquals(0, found[0].userID);
    SearchResult[] finger = idkit.findFingerprintInMemory(probe, 1, records);
    assertEquals(0, finger[0].userID);
    assertEquals(0, finger[0].bestIndex);
    assertEquals(0, idkit.findFingerprintInMemory(probe, 0, records).length);
  }
}
