/*
 * Covers module-level behaviour without a database: the initModule and terminateModule lifecycle,
 * licence calls, version and error texts, the log file, per-connection parameters and the crypt
 * key. It also defines assertCode and Fallible, which the other IDKit test classes import to
 * expect a specific IDKitException code from a lambda. Each test initialises the module in
 * @Before, because one test terminates it.
 */
package com.bribetra.idkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bribetra.idkit.IDKit.ConfigParameter;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IDKitTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void init() throws IDKitException {
    IDKit.initModule();
  }

  /**
   * Runs the call and fails if it returns normally. An IDKitException must carry the given code,
   * and any other exception is wrapped in an AssertionError. The AssertionError thrown by fail is
   * an Error rather than an Exception, so neither catch swallows it.
   */
  static void assertCode(int code, Fallible call) {
    try {
      call.run();
      fail("expected IDKit error " + code);
    } catch (IDKitException ex) {
      assertEquals(code, ex.getErrorCode());
    } catch (Exception ex) {
      throw new AssertionError(ex);
    }
  }

  /**
   * Lets the lambdas throw checked exceptions, which Runnable would not allow.
   */
  interface Fallible {
    void run() throws Exception;
  }

  @Test
  public void callsBeforeInitModuleFailAndInitModuleEnablesThem() throws Exception {
    // After termination, constructing a connection or user fails with code -1, while calls through
    // the shared instance fail with IENGINE_E_INIT.
    IDKit.terminateModule();
    try {
      new IDKit();
      fail("connection before initModule");
    } catch (IDKitException expected) {
      assertEquals(-1, expected.getErrorCode());
    }
    try {
      new User(IDKit.getInstance());
      fail("user before initModule");
    } catch (IDKitException expected) {
      assertEquals(-1, expected.getErrorCode());
    }
    assertCode(IDKitErrorCodes.IENGINE_E_INIT, () -> IDKit.getInstance().getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));
    // Re-initialising makes the same constructors work again.
    IDKit.initModule();
    IDKit idkit = new IDKit();
    new User(idkit).close();
    idkit.close();
  }

  @Test
  public void licencesAreRefusedAndInformationReportsTheStandIn() throws Exception {
    assertCode(IDKitErrorCodes.IENGINE_E_BADLICENSE, () -> IDKit.initWithLicense(new byte[] {1, 2, 3}));
    // A null licence is refused the same way as a three-byte one.
    assertCode(IDKitErrorCodes.IENGINE_E_BADLICENSE, () -> IDKit.initWithLicense(null));
    assertCode(IDKitErrorCodes.IENGINE_E_BADLICENSE,
        () -> IDKit.initWithChallenge(new byte[8], new com.sun.jna.ptr.IntByReference(8), new byte[32]));
    IDKit idkit = new IDKit();
    IDKit.LicenseInformation info = idkit.getLicenseInformation();
    // The licence details must agree with getHardwareId, the connection's user limit and the
    // static getter. The client id is expected to be empty and the expiration year 0.
    assertArrayEquals(IDKit.getHardwareId(), info.hwId);
    assertTrue(info.hwId.length > 0);
    assertEquals(0, info.clientId.length);
    assertEquals(idkit.getUserLimit(), info.userLimit);
    assertEquals(0, info.expirationYear);
    assertEquals(info.clientLimit, IDKit.getLicenseInformationStatic().clientLimit);
    idkit.close();
  }

  @Test
  public void libraryInformationAndLogFile() throws Exception {
    assertEquals("1.0", IDKit.getVersionInfo());
    assertTrue(IDKit.getProductString().contains("stand-in"));
    assertEquals("Bad license", IDKit.getErrorMsg(IDKitErrorCodes.IENGINE_E_BADLICENSE));
    // Code 4242 is outside the known set and gets the generic text.
    assertEquals("Unknown error", IDKit.getErrorMsg(4242));
    // Each public IENGINE_E_ constant in IDKitLib must have its own message. The fields are
    // static, hence getInt(null).
    for (java.lang.reflect.Field code : IDKit.IDKitLib.class.getFields()) {
      if (code.getName().startsWith("IENGINE_E_")) {
        assertNotEquals(code.getName(), "Unknown error", IDKit.getErrorMsg(code.getInt(null)));
      }
    }

    File log = tmp.newFile("idkit.log");
    IDKit.setLogFile(log.getPath());
    assertCode(IDKitErrorCodes.IENGINE_E_BADLICENSE, () -> IDKit.initWithLicense(null));
    // Logging is switched off before reading, and the file must then name the failing call.
    IDKit.setLogFile(null);
    String text = new String(Files.readAllBytes(log.toPath()));
    assertTrue(text, text.contains("IEngine_InitWithLicense") && text.contains("1129"));
    // A log path in a missing directory is refused with IENGINE_E_FILE.
    assertCode(IDKitErrorCodes.IENGINE_E_FILE, () -> IDKit.setLogFile(tmp.getRoot() + "/missing/idkit.log"));
  }

  @Test
  public void parametersBelongToTheirConnectionAndThread() throws Exception {
    IDKit first = new IDKit();
    IDKit second = new IDKit();
    first.setParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD, 7000);
    second.setParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD, 9000);
    assertEquals(7000, first.getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));
    // The copy constructor carries first's parameter over, and closing the copy leaves first's
    // value unchanged.
    IDKit copy = new IDKit(first);
    assertEquals(7000, copy.getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));
    copy.close();
    assertEquals(7000, first.getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));
    // Setting values on the two connections has not moved the shared instance, which still reports
    // 12000.
    assertEquals(12000, IDKit.getInstance().getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));
    assertEquals(5, first.getParameter(ConfigParameter.CFG_BEST_CANDIDATES_COUNT));
    // The candidate count starts at 5, and 0 is refused as a bad value.
    assertCode(IDKitErrorCodes.IENGINE_E_BADVALUE, () -> first.setParameter(ConfigParameter.CFG_BEST_CANDIDATES_COUNT, 0));

    AtomicInteger seen = new AtomicInteger();
    // A read from another thread still sees second's 9000, so a parameter follows its connection,
    // not the calling thread.
    Thread other = new Thread(() -> {
      try {
        seen.set(second.getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));
      } catch (IDKitException ex) {
        seen.set(-1);
      }
    });
    other.start();
    other.join();
    assertEquals(9000, seen.get());
    assertEquals(7000, first.getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD));

    second.close();
    // A second close is tolerated, but a later use throws IllegalStateException rather than an
    // IDKitException.
    second.close();
    try {
      second.getParameter(ConfigParameter.CFG_SIMILARITY_THRESHOLD);
      fail("closed connection used");
    } catch (IllegalStateException expected) {
    }
    first.close();
  }

  @Test
  public void cryptKeyTakes32BytesOrNull() throws Exception {
    IDKit idkit = new IDKit();
    idkit.setCryptKey(new byte[32]);
    idkit.setCryptKey(null);
    // 32 bytes or null are accepted, while 31 bytes are refused.
    assertCode(IDKitErrorCodes.IENGINE_E_BADCRYPTKEY, () -> idkit.setCryptKey(new byte[31]));
    idkit.close();
  }
}
