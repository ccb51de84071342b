/*
 * Tests User's copying, custom data, tag map and locking. The tag tests use getTags() as a Map
 * that starts with the tags set by setTag, keeps insertion order and supports changes through its
 * views. The lock tests reach into userLock and hold it from the test thread while started() parks
 * a second thread on it. This lets a call be made to wait, a user be closed under a waiting call,
 * or two copies in opposite directions be raced.
 */
package com.bribetra.idkit;

import static com.bribetra.idkit.IDKitTest.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bribetra.idkit.IDKitTest.Fallible;
import com.bribetra.idkit.IDKit.FingerPosition;
import com.bribetra.idkit.IDKit.IrisPosition;
import com.bribetra.idkit.IDKit.LargePrintPosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.junit.Before;
import org.junit.Test;

public class UserTest extends Connected {
  User user;

  @Before
  public void open() throws IDKitException {
    user = new User(idkit);
  }

  @Test
  public void cloneAndCopyCarryThisUserIntoTheOther() throws Exception {
    user.addFingerprint(FingerPosition.RIGHT_THUMB, Prints.finger(1));
    user.setCustomData(new byte[] {7});
    // clone(true) gives a user with the print, its image and the custom data, while the source
    // keeps its own single print.
    User clone = user.clone(true);
    assertEquals(1, clone.getFingerprintCount());
    assertEquals(1, user.getFingerprintCount());
    assertEquals(FingerPosition.RIGHT_THUMB, clone.getFingerPosition(0));
    assertTrue(clone.fingerprintImageExists(0));
    assertArrayEquals(new byte[] {7}, clone.getCustomData());

    User destination = new User(idkit);
    destination.addFingerprint(FingerPosition.LEFT_LITTLE, Prints.finger(2));
    // copy replaces what destination held: its LEFT_LITTLE print is gone, and with false no image
    // comes across.
    user.copy(destination, false);
    assertEquals(FingerPosition.RIGHT_THUMB, destination.getFingerPosition(0));
    assertFalse(destination.fingerprintImageExists(0));
    assertEquals(1, user.getFingerprintCount());

    IDKit other = new IDKit();
    // The user is moved to a second IDKit, and other is closed only after destination.
    destination.changeIDKitInstance(other);
    destination.clear();
    assertEquals(0, destination.getFingerprintCount());
    assertNull(destination.getCustomData());
    // After close, any further call is expected to throw IllegalStateException.
    destination.close();
    try {
      destination.getFingerprintCount();
      fail("closed user used");
    } catch (IllegalStateException expected) {
    }
    other.close();
  }

  @Test
  public void customDataIsKeptAndNullRemovesIt() throws Exception {
    assertNull(user.getCustomData());
    user.setCustomData("Hello".getBytes());
    assertArrayEquals("Hello".getBytes(), user.getCustomData());
    // Passing null removes the data, so the getter returns null again rather than an empty array.
    user.setCustomData(null);
    assertNull(user.getCustomData());
  }

  @Test
  public void tagsWorkAsAMap() throws Exception {
    user.setTag("name", "Ann");
    Map<String, String> tags = user.getTags();
    // put returns the previous value, which is null for a new key.
    assertNull(tags.put("city", "Oslo"));
    assertEquals("Ann", tags.put("name", "Bea"));
    assertEquals("Bea", tags.get("name"));
    assertTrue(tags.containsKey("city"));
    assertFalse(tags.containsKey("zip"));
    assertEquals(2, tags.size());

    List<String> keys = new ArrayList<String>();
    // Entries come in insertion order, and setValue on an entry changes the map and returns the
    // old value.
    for (Map.Entry<String, String> entry : tags.entrySet()) {
      keys.add(entry.getKey());
      if (entry.getKey().equals("city")) {
        assertEquals("Oslo", entry.setValue("Rome"));
      }
    }
    assertEquals(Arrays.asList("name", "city"), keys);
    assertEquals("Rome", tags.get("city"));

    assertEquals("Rome", tags.remove("city"));
    assertNull(tags.remove("city"));
    // Removing through the entry-set iterator deletes the only remaining tag, name.
    Iterator<Map.Entry<String, String>> it = tags.entrySet().iterator();
    it.next();
    it.remove();
    assertTrue(tags.isEmpty());
    tags.put("a", "1");
    tags.put("b", "2");
    tags.clear();
    assertEquals(0, tags.size());
  }

  @Test
  public void removingTagsWhileIteratingVisitsEveryTag() throws Exception {
    Map<String, String> tags = user.getTags();
    for (String name : new String[] {"a1", "a2", "b1", "a3", "b2"}) {
      tags.put(name, name.toUpperCase());
    }
    // a1 and a2 are adjacent, so removing the first must not make the iteration skip the second;
    // b1 and b2 keep their order.
    tags.keySet().removeIf(name -> name.startsWith("a"));
    assertEquals(Arrays.asList("b1", "b2"), new ArrayList<String>(tags.keySet()));
    tags.keySet().remove("b1");
    assertEquals(Arrays.asList("b2"), new ArrayList<String>(tags.keySet()));
  }

  /** Starts call on a daemon thread and returns once it waits for a lock or is done. */
  static Thread started(Fallible call, AtomicReference<Exception> thrown) {
    Thread thread = new Thread(() -> {
      try {
        call.run();
      } catch (Exception ex) {
        // Failures are passed back through thrown for the test thread to check after join.
        thrown.set(ex);
      }
    });
    thread.setDaemon(true);
    thread.start();
    // A thread blocked on a ReentrantReadWriteLock parks and shows the state WAITING, while a call
    // that never blocks simply ends; either case stops the loop.
    while (thread.isAlive() && thread.getState() != Thread.State.WAITING) {
      Thread.yield();
    }
    return thread;
  }

  @Test
  public void changesWaitForCallsThatRead() throws Exception {
    // The cast requires userLock to be a ReentrantReadWriteLock, which hasQueuedThread below
    // depends on.
    ReentrantReadWriteLock lock = (ReentrantReadWriteLock) user.userLock;
    for (Fallible change : new Fallible[] {
        () -> user.setLargePrintPosition(0, LargePrintPosition.RIGHT_FULL_PALM),
        () -> user.setIrisPosition(0, IrisPosition.LEFT_EYE),
        () -> user.attachFingerprintImage(0, new byte[] {1})}) {
      // With a read lock held here, each change is expected to queue, which shows that it needs
      // the write lock.
      lock.readLock().lock();
      Thread thread = started(change, new AtomicReference<Exception>());
      // hasQueuedThread shows the thread is waiting on this particular lock and not somewhere
      // else.
      assertTrue(lock.hasQueuedThread(thread));
      lock.readLock().unlock();
      // Releasing the read lock lets the change run, and join waits for it before the next change
      // starts.
      thread.join();
    }
  }

  @Test
  public void aUserClosedWhileAwaitedIsNotUsed() throws Exception {
    user.addFingerprint(FingerPosition.RIGHT_THUMB, Prints.finger(1));
    for (int i = 0; i < 3; i++) {
      User other = new User(idkit);
      other.addFingerprint(FingerPosition.LEFT_INDEX, Prints.finger(2));
      Fallible[] calls = {() -> user.copy(other, false), () -> user.addFingerprintFromUser(other, 0, false),
          () -> user.setFingerprintFromUser(0, other, 0, false)};
      // Holding other's write lock makes the call wait on other, and other is then closed while
      // the call waits.
      other.userLock.writeLock().lock();
      AtomicReference<Exception> thrown = new AtomicReference<Exception>();
      Thread thread = started(calls[i], thrown);
      other.close();
      other.userLock.writeLock().unlock();
      thread.join();
      // Once the waiting call gets the lock, it must fail with an IllegalStateException as the
      // cause; String.valueOf keeps the message readable even if nothing was thrown.
      assertTrue(String.valueOf(thrown.get()), thrown.get().getCause() instanceof IllegalStateException);
    }
    // None of the three failed calls changed user's first print.
    assertEquals(FingerPosition.RIGHT_THUMB, user.getFingerPosition(0));
  }

  @Test
  public void twoUsersCopiedIntoEachOtherAtOnceBothFinish() throws Exception {
    User other = new User(idkit);
    user.addFingerprint(FingerPosition.RIGHT_THUMB, Prints.finger(1));
    other.addFingerprint(FingerPosition.LEFT_INDEX, Prints.finger(2));
    Fallible[][] pairs = {{() -> user.copy(other, true), () -> other.copy(user, true)},
        {() -> user.addFingerprintFromUser(other, 0, false), () -> other.addFingerprintFromUser(user, 0, false)}};
    for (Fallible[] pair : pairs) {
      // With user's write lock held, both threads are started before either can run past user's
      // lock; releasing it lets the two opposite calls run together.
      user.userLock.writeLock().lock();
      AtomicReference<Exception> thrown = new AtomicReference<Exception>();
      Thread there = started(pair[0], thrown);
      Thread back = started(pair[1], thrown);
      user.userLock.writeLock().unlock();
      // The five-second joins bound the wait, so a deadlock shows up as a live thread rather than
      // a hung test.
      there.join(5000);
      back.join(5000);
      assertFalse(there.isAlive() || back.isAlive());
      // Both threads share one reference, so a failure in either one is seen here.
      assertNull(thrown.get());
    }
  }
}
