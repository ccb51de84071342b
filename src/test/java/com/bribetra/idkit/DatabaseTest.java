/*
 * Checks the user database behind a connection: registering under generated or chosen ids,
 * updating, reading, listing, querying and removing users, plus argument errors, encrypted files
 * and the default connection. Each test gets a fresh connection from Connected, and @Before sets a
 * database path inside the temporary folder. Nothing is connected until a test calls connect,
 * which creates the file. enrolled builds a user with one left-index print of a chosen synthetic
 * finger and a group tag, enough for registration, since an empty user is refused.
 */
package com.bribetra.idkit;

import static com.bribetra.idkit.IDKitTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bribetra.idkit.IDKit.FingerPosition;
import java.io.File;
import org.junit.Before;
import org.junit.Test;

public class DatabaseTest extends Connected {
  String path;

  @Before
  public void open() throws Exception {
    path = new File(tmp.getRoot(), "users.db").getPath();
  }

  User enrolled(int finger, String group) throws IDKitException {
    User user = new User(idkit);
    user.addFingerprint(FingerPosition.LEFT_INDEX, Prints.finger(finger));
    // The group tag is what the queries below select on.
    user.setTag("group", group);
    return user;
  }

  @Test
  public void usersAreRegisteredReadUpdatedAndRemoved() throws Exception {
    idkit.connect(path);
    assertTrue(new File(path).exists());
    idkit.clearDatabase();
    User user = enrolled(1, "a");
    // In an empty database, the first generated id is 1.
    assertEquals(1, idkit.registerUser(user));
    idkit.registerUserAs(enrolled(2, "b"), 555);
    // Once 555 has been taken explicitly, the next generated id is expected to be 556, following
    // the highest id in use.
    assertEquals(556, idkit.registerUser(enrolled(3, "b")));
    user.setCustomData("Hello".getBytes());
    idkit.updateUser(user, 1);
    // Id 7 was never registered, yet updateUser stores it, which is why the count reaches 4.
    idkit.updateUser(enrolled(4, "c"), 7);

    assertArrayEquals("Hello".getBytes(), idkit.getUser(1).getCustomData());
    assertTrue(idkit.userExists(555));
    assertEquals(4, idkit.getUserCount());
    // Ids come back in ascending order, capped at the argument: 10 returns all four, 2 returns
    // only 1 and 7.
    assertArrayEquals(new int[] {1, 7, 555, 556}, idkit.getUserIDs(10));
    assertArrayEquals(new int[] {1, 7}, idkit.getUserIDs(2));
    assertTrue(idkit.getUserLimit() >= 4);
    // This usage figure is sampled so the removal below can be shown to lower it.
    int usage = idkit.getMemoryUsage();
    // The service state is text that includes a UserCount element and the database path.
    assertTrue(idkit.getServiceState().contains("<UserCount>4</UserCount>"));
    assertTrue(idkit.getServiceState().contains(path));

    idkit.removeUser(7);
    assertFalse(idkit.userExists(7));
    assertTrue(idkit.getMemoryUsage() < usage);
    idkit.clearDatabase();
    assertEquals(0, idkit.getUserCount());
  }

  @Test
  public void databaseCallsCheckTheirArguments() throws Exception {
    assertCode(IDKitErrorCodes.IENGINE_E_NOTCONNECTED, () -> idkit.getUserCount());
    assertCode(IDKitErrorCodes.IENGINE_E_NOTCONNECTED, () -> idkit.registerUser(enrolled(1, "a")));
    assertCode(IDKitErrorCodes.IENGINE_E_NULLPARAM, () -> idkit.connect(""));
    // A path whose directory does not exist fails with DBOPEN, so connect does not create parent
    // folders.
    assertCode(IDKitErrorCodes.IENGINE_E_DBOPEN, () -> idkit.connect(tmp.getRoot() + "/missing/users.db"));
    idkit.connect(path);
    idkit.registerUserAs(enrolled(1, "a"), 9);
    assertCode(IDKitErrorCodes.IENGINE_E_DUPLICATEID, () -> idkit.registerUserAs(enrolled(2, "a"), 9));
    // Id 0 is refused as a bad user id, and the duplicate 9 is refused as a duplicate.
    assertCode(IDKitErrorCodes.IENGINE_E_BADUSERID, () -> idkit.registerUserAs(enrolled(2, "a"), 0));
    assertCode(IDKitErrorCodes.IENGINE_E_BADUSER, () -> idkit.registerUser(new User(idkit)));
    assertCode(IDKitErrorCodes.IENGINE_E_NONEXISTINGID, () -> idkit.getUser(10));
    assertCode(IDKitErrorCodes.IENGINE_E_NONEXISTINGID, () -> idkit.removeUser(10));
    // Unlike getUser, getUserIfExists returns null for an unknown id instead of throwing.
    assertNull(idkit.getUserIfExists(10));
    assertEquals(1, idkit.getUserIfExists(9).getFingerprintCount());
  }

  @Test
  public void anotherConnectionReadsTheFileUnderItsKey() throws Exception {
    byte[] key = new byte[32];
    key[3] = 9;
    // The key is set before connect, so the file is written under it.
    idkit.setCryptKey(key);
    idkit.connect(path);
    idkit.registerUserAs(enrolled(1, "a"), 3);

    IDKit reader = new IDKit();
    reader.setCryptKey(key);
    reader.connect(path);
    User stored = reader.getUser(3);
    assertEquals("a", stored.getTags().get("group"));
    assertTrue(stored.fingerprintImageExists(0));

    IDKit wrongKey = new IDKit();
    // Changing byte 3 gives the third connection a key that differs from the one the file was
    // written with.
    key[3] = 10;
    wrongKey.setCryptKey(key);
    assertCode(IDKitErrorCodes.IENGINE_E_BADCRYPTKEY, () -> wrongKey.connect(path));
    IDKit noKey = new IDKit();
    // Opening the encrypted file with no key fails with DBFAILED, not with BADCRYPTKEY.
    assertCode(IDKitErrorCodes.IENGINE_E_DBFAILED, () -> noKey.connect(path));
    reader.close();
    wrongKey.close();
    noKey.close();
  }

  @Test
  public void collectionsHoldAllIdsOrThoseTheQueryMatches() throws Exception {
    idkit.connect(path);
    idkit.registerUserAs(enrolled(1, "a"), 1);
    User two = enrolled(2, "b");
    two.setTag("city", "Oslo");
    idkit.registerUserAs(two, 2);
    idkit.registerUserAs(enrolled(3, "b"), 3);

    // One collection is reused, and each call replaces its contents rather than adding to them.
    UserCollection collection = new UserCollection();
    idkit.getAllUserIDs(collection);
    assertArrayEquals(new int[] {1, 2, 3}, collection.getIDs());
    idkit.getUserIDsByQuery(collection, "group = 'b'");
    assertArrayEquals(new int[] {2, 3}, collection.getIDs());
    idkit.getUserIDsByQuery(collection, "group='b' and city = 'Oslo'");
    assertArrayEquals(new int[] {2}, collection.getIDs());
    // A query matching nobody leaves the collection empty.
    idkit.getUserIDsByQuery(collection, "group = 'z'");
    assertEquals(0, collection.size());
    // An unquoted value and OR both fail with QUERYSYNTAX, while the lowercase and above is
    // accepted.
    assertCode(IDKit.IDKitLib.IENGINE_E_QUERYSYNTAX, () -> idkit.getUserIDsByQuery(collection, "group = b"));
    assertCode(IDKit.IDKitLib.IENGINE_E_QUERYSYNTAX, () -> idkit.getUserIDsByQuery(collection, "group = 'b' OR city = 'x'"));
    collection.close();
  }

  @Test
  public void initClientConnectsTheDefaultConnection() throws Exception {
    // initClient connects the shared instance returned by getInstance, and a user it registers is
    // visible through a separate connection to the same file.
    IDKit.initClient(path);
    IDKit.getInstance().registerUserAs(enrolled(1, "a"), 4);
    idkit.connect(path);
    assertTrue(idkit.userExists(4));
  }
}
