package com.bribetra.idkit;

import com.bribetra.commons.img.RawGrayscaleImage;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;

/**
 * Class representing a connection to the IDKit library; main entry point for almost all IDKit functionality.
 */
public class IDKit implements Closeable {
  private volatile boolean closed = false;
  /** True for a copy, which shares the handle of the instance it was made from and never closes it. */
  private boolean shared = false;

  /**
   * Closing is idempotent and synchronized with the copy constructor, so a copy cannot take the
   * handle while it is being closed. If the native close fails, closed stays false and a later
   * call retries. The failure is rethrown as RuntimeException because Closeable.close only
   * declares IOException.
   */
  public synchronized void close() throws IOException {
    try {
      if (!closed) {
        // The default instance holds Pointer.NULL, and a copy shares its original's handle, so
        // closing either never reaches the native close.
        if (handle != null && handle != Pointer.NULL && !shared) {
          checkError(getLib().IEngine_CloseConnection(handle));
        }
        // Only the calling thread's selection record is reset. Records on other threads that point
        // at this instance are left unchanged.
        IDKit originalIDKit = thisThreadIDKit.get();
        if (originalIDKit == this) {
          // Calling getInstance() here can be the first thing that creates the default instance.
          thisThreadIDKit.set(getInstance()); // back to default
        }
        closed = true;
      }
    } catch (IDKitException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // If close() throws, super.finalize() is skipped. The JVM ignores exceptions that escape a
    // finalizer.
    close();
    super.finalize();
  }

  /**
   * Helper class for {@link #getVersionInfo()}.
   */
  public static class IENGINE_VERSION extends Structure {
    public int Major; // Major version number.
    public int Minor; // Minor version number.

    /**
     * JNA lays out the native struct in this field order, so it must match the native declaration.
     */
    @Override
    protected List getFieldOrder() {
      return Arrays.asList("Major", "Minor");
    }
  }

  /**
   * Enumeration of configuration parameters to be used in {@link #setParameter} and {@link #getParameter}.
   *
   * ConfigParameter ordinals are sent to the native library as parameter ids. Constants must not
   * be reordered, inserted or removed, and the deprecated entries stay so that later ids keep
   * their place; for example, CFG_RESOLUTION_DPI is sent as 3 and CFG_IFACE_DETECT_FORCED as 19.
   */
  public enum ConfigParameter {

    /**
     * Number of best candidates returned by searches.
     */

    CFG_BEST_CANDIDATES_COUNT,
    /**
     * Similarity threshold.
     */

    CFG_SIMILARITY_THRESHOLD,
    /**
     * Type of the scanner. Deprecated.
     */

    @Deprecated CFG_SCANNER_TYPE,
    /**
     * Resolution at which the images were acquired in pixels per inch (DPI).
     */
    CFG_RESOLUTION_DPI,
    /**
     * Maximum degree of finger skew (rotation).
     */
    CFG_MAX_ROTATION,
    /**
     * Flag, which specifies whether the source images are stored in the database.
     */
    CFG_STORE_IMAGES,
    /**
     * Speed of identification.
     */
    CFG_IDENTIFICATION_SPEED,
    /**
     * Method of network compression. Used to transfer the user data between the client and the server.
     */
    CFG_NETWORK_COMPRESSION,
    /**
     * Used for internal logging.
     */

    CFG_LOG_LEVEL,
    /**
     * Deprecated.
     */
    @Deprecated CFG_MIN_MATCHING_FINGERPRINTS,
    /**
     * Maximum expected template size.
     */
    CFG_MAX_TEMPLATE_SIZE,
    /**
     * JPEG2k compression ratio.
     */
    CFG_JPEG2K_COMPRESSION_RATIO,
    /**
     * Bit rate for WSQ compression.
     */
    CFG_WSQ_BITRATE,
    /**
     * Format of images used in data output methods of {@link User} class.
     */
    CFG_DB_IMAGE_FORMAT,
    /**
     * Sets whether the image loading should be enabled. If disabled, only the templates will be loaded
     */
    CFG_LOAD_IMAGES,
    /**
     * Sets the maximum number of ODBC loading threads.
     */
    CFG_MAX_ODBC_LOADING_THREADS,
    /**
     * Sets the desired version of ICS templates.
     */
    CFG_ICS_TEMPLATE_VERSION,

    /**
     * Carries out critical point extraction from fingerprint image.
     */
    CFG_EXTRACT_CRITICAL_POINTS,

    /**
     * Sets fingerprint extraction algorithm speed.
     */
    CFG_EXTRACTOR_ALGORITHM,

    /**
     * Enforces iFace Standalone detection algorithm.
     */
    CFG_IFACE_DETECT_FORCED
  }

  /**
   * Finger position definitions.
   *
   * next() depends on this declaration order: UNKNOWN_FINGER first, then the right hand from thumb
   * to little finger, then the left hand in the same order.
   */
  public enum FingerPosition {
    /**
     * Unknown finger.
     */
    UNKNOWN_FINGER,
    /**
     * Right thumb.
     */
    RIGHT_THUMB,
    /**
     * Right index finger.
     */
    RIGHT_INDEX,
    /**
     * Right middle finger.
     */
    RIGHT_MIDDLE,
    /**
     * Right ring finger.
     */
    RIGHT_RING,
    /**
     * Right little finger.
     */
    RIGHT_LITTLE,
    /**
     * Left thumb.
     */
    LEFT_THUMB,
    /**
     * Left index finger.
     */
    LEFT_INDEX,
    /**
     * Left middle finger.
     */
    LEFT_MIDDLE,
    /**
     * Left ring finger.
     */
    LEFT_RING,
    /**
     * Left little finger.
     */
    LEFT_LITTLE;

    /**
     * Calculates the next finger of the person - useful when collecting fingerprints as follows:
     * <pre>
     * FingerPosition pos = RIGHT_THUMB;
     * do {
     *   ...
     *   // capture fingerprint for pos
     *   ...
     *   pos = pos.next();
     * } while(pos != FingerPosition.RIGHT_THUMB);
     * </pre>
     *
     * Note: returns the same FingerPosition if UNKNOWN_FINGER.
     *
     * @return next finger, wrapping from LEFT_LITTLE to RIGHT_THUMB
     */
    public FingerPosition next() {
      // UNKNOWN_FINGER maps to itself. A do-while loop like the one in the Javadoc that starts
      // here and waits for RIGHT_THUMB never ends.
      if (this == UNKNOWN_FINGER) {
        return this;
      }
      FingerPosition next;
      // LEFT_LITTLE is the last constant, so without this wrap, ordinal + 1 = 11 would index past
      // values() and throw.
      if (this == LEFT_LITTLE) {
        next = RIGHT_THUMB;
      } else {
        // For example, RIGHT_LITTLE (ordinal 5) is followed by LEFT_THUMB (ordinal 6). values()
        // returns a fresh array on each call.
        next = values()[this.ordinal() + 1];
      }
      return next;
    }
  }

  /**
   * Large-print position definitions.
   */
  public enum LargePrintPosition {
    /**
     * Unknown palm.
     */
    UNKNOWN_PALM(20),
    /* Left/Right Palm Prints (Full Palm) */
    /**
     * Right full palm.
     */
    RIGHT_FULL_PALM(21),
    /**
     * Right writers palm.
     */
    RIGHT_WRITERS_PALM(22),
    /**
     * Left full palm.
     */
    LEFT_FULL_PALM(23),
    /**
     * Left writers palm.
     */
    LEFT_WRITERS_PALM(24),
    /* Left/Right Palm Prints (Levies) */
    /**
     * Right lower palm.
     */
    RIGHT_LOWER_PALM(25),
    /**
     * Right upper palm.
     */
    RIGHT_UPPER_PALM(26),
    /**
     * Left lower palm.
     */
    LEFT_LOWER_PALM(27),
    /**
     * Left upper palm.
     */
    LEFT_UPPER_PALM(28),
    RIGHT_OTHER(29),
    LEFT_OTHER(30),
    /* Left / Right Palm Prints (Individual Areas) */
    /**
     * Right interdigital.
     */
    RIGHT_INTERDIGITAL(31),
    /**
     * Right thenar.
     */
    RIGHT_THENAR(32),
    /**
     * Right hypothenar.
     */
    RIGHT_HYPOTHENAR(33),
    /**
     * Left interdigital.
     */
    LEFT_INTERDIGITAL(34),
    /**
     * Left thenar.
     */
    LEFT_THENAR(35),
    /**
     * Left hypothenar.
     */
    LEFT_HYPOTHENAR(36),
    /**
     * Right grasp.
     */
    RIGHT_GRASP(37),
    /**
     * Left grasp.
     */
    LEFT_GRASP(38),
    /* Subgroup: Left/Right Palm Prints (Miscellaneous) */
    RIGHT_CARPAL_DELTA_AREA(81),
    LEFT_CARPAL_DELTA_AREA(82),
    RIGHT_FULL_PALM_INCLUDING_WRITERS_PALM(83),
    LEFT_FULL_PALM_INCLUDING_WRITERS_PALM(84),
    RIGHT_WRIST_BRACELET(85),
    LEFT_WRIST_BRACELET(86),
    /* Large-print position for feet */
    UNKNOWN_SOLE(60),
    SOLE_RIGHT_FOOT(61),
    SOLE_LEFT_FOOT(62),
    UNKNOWN_TOE(63),
    RIGHT_BIG_TOE(64),
    RIGHT_SECOND_TOE(65),
    RIGHT_MIDDLE_TOE(66),
    RIGHT_FOURTH_TOE(67),
    RIGHT_LITTLE_TOE(68),
    LEFT_BIG_TOE(69),
    LEFT_SECOND_TOE(70),
    LEFT_MIDDLE_TOE(71),
    LEFT_FOURTH_TOE(72),
    LEFT_LITTLE_TOE(73),
    FRONT_BALL_OF_RIGHT_FOOT(74),
    BACK_HEEL_OF_RIGHT_FOOT(75),
    FRONT_BALL_OF_LEFT_FOOT(76),
    BACK_HEEL_OF_LEFT_FOOT(77),
    RIGHT_MIDDLE_OF_FOOT(78),
    LEFT_MIDDLE_OF_FOOT(79);
    /**
     * This is the external code for the position. The codes fall into separate ranges (20 to 38,
     * 81 to 86 and 60 to 79) and do not follow declaration order, so ordinal() must never stand in
     * for getValue().
     */
    private final int value;
    /**
     * The map is filled in a static block because enum constructors run before the enum's other
     * static fields are initialized, so they cannot reach it. If two constants ever shared a code,
     * the one declared later would win.
     */
    private static Map<Integer, LargePrintPosition> map = new HashMap<Integer, LargePrintPosition>();

    static {
      for (LargePrintPosition position : LargePrintPosition.values()) {
        map.put(position.value, position);
      }
    }

    LargePrintPosition(int value) {
      this.value = value;
    }

    /**
     * {@link LargePrintPosition} value getter.
     *
     * @return POSITION value
     */
    public int getValue() {
      return value;
    }

    /**
     * Get {@link LargePrintPosition} from its int value.
     *
     * @param position int value of the position
     * @return {@link LargePrintPosition} or null for values not in set
     */
    public static LargePrintPosition valuesMap(int position) {
      // A code outside the set returns null rather than throwing, so callers must check for null.
      return map.get(position);
    }
  }

  /**
   * Iris position definitions.
   */
  public enum IrisPosition {
    /**
     * Unknown eye.
     */
    UNKNOWN_EYE(0),
    /**
     * Left eye.
     */
    LEFT_EYE(1),
    /**
     * Right eye.
     */
    RIGHT_EYE(2);
    /**
     * The codes currently equal the ordinals (0 to 2), but getValue() is the value to pass on.
     */
    private final int value;

    IrisPosition(int value) {
      this.value = value;
    }

    /**
     * {@link IrisPosition} value getter.
     *
     * @return POSITION value
     */
    public int getValue() {
      return value;
    }
  }

  public enum IrisImageType {
    /**
     * Default type.
     */
    IRIS_IMAGE_TYPE_DEFAULT(0),
    /**
     * Isotype 2.
     */
    IRIS_IMAGE_TYPE_ISOTYPE2(1),
    /**
     * Isotype 3.
     */
    IRIS_IMAGE_TYPE_ISOTYPE3(2),
    /**
     * Isotype 7.
     */
    IRIS_IMAGE_TYPE_ISOTYPE7(3);
    private final int value;

    IrisImageType(int value) {
      this.value = value;
    }

    /**
     * {@link IrisImageType} value getter.
     *
     * @return type value
     */
    public int getValue() {
      return value;
    }
  }

  /**
   * Types of image formats that can be used when converting images with {@link #convertImage}.
   *
   * ImageFormat ordinals are sent as format ids by convertImage, from BMP = 0 to JPEG2K = 6, so
   * the declaration order is fixed.
   */
  public enum ImageFormat {
    /**
     * BMP image format.
     */
    BMP,
    /**
     * PNG image format.
     */
    PNG,
    /**
     * JPEG image format.
     */
    JPG,
    /**
     * GIF image format.
     */
    GIF,
    /**
     * TIFF image format.
     */
    TIF,
    /**
     * WSQ image format.
     */
    WSQ,
    /**
     * JPEG 2000 image format.
     */
    JPEG2K
  }

  /**
   * Fingerprint class types that can be returned by {@link #getFingerprintClass}.
   *
   */
  public enum FingerprintClass {
    /**
     * Unknown fingerprint class.
     */
    Unknown,
    /**
     * Left loop fingerprint class.
     */
    LeftLoop,
    /**
     * Right loop fingerprint class.
     */
    RightLoop,
    /**
     * Arch fingerprint class.
     */
    Arch,
    /**
     * Whorl fingerprint class.
     */
    Whorl
  }

  /**
   * The speed values are powers of two (0, 2, 4, 8), not ordinals, so use getValue().
   */
  public enum ExtractorAlgorithmSpeed {
    /**
     * Normal processing mode.
     */
    NORMAL(0),
    /**
     * Faster processing mode.
     */
    FAST(2),
    /**
     * Fastest processing mode.
     */
    FASTEST(4),
    /**
     * AFIS processing mode.
     */
    AFIS(8);
    private int value;

    ExtractorAlgorithmSpeed(int value) {
      this.value = value;
    }

    /**
     * Get int value of algorithm speed.
     *
     * @return extractor algorithm speed
     */
    public int getValue() {
      return value;
    }
  }

  /**
   * Matching modalities used when matching {@link User}s
   *
   */
  public enum MatchingModalities {
    /**
     * Match fingers.
     */
    FINGER(0x0001),
    /**
     * Match faces.
     */
    FACE(0x0002),
    /**
     * Match large prints, i.e. palm prints.
     */
    LARGE_PRINT(0x0004),
    /**
     * Match irises.
     */
    IRIS(0x0008),
    /**
     * Match all supported biometrics.
     */
    ALL(0xFFFFFFFF); // all

    /**
     * These are bit flags that matchUsersModalities ORs together. ALL is 0xFFFFFFFF, which is -1
     * as an int, so OR-ing it in sets every bit. For example, FINGER together with IRIS gives
     * 0x0009.
     */
    private final int value;

    MatchingModalities(int value) {
      this.value = value;
    }

    /**
     * Gets the value in int.
     *
     * @return value
     */
    public int getValue() {
      return value;
    }
  }

  /**
   * Template format types that can be used when importing/exporting templates with {@link User#exportUserTemplate},
   * {@link User#importUserTemplate} or {@link User#exportCompactTemplate},
   * {@link User#importCompactTemplate}.
   *
   */
  public enum TemplateFormat {
    /**
     * Reserved format for some internal operations. Should not be used when reading or importing user / compact templates.
     */
    RESERVED,
    /**
     * The ICS format.
     */
    ICS,
    /**
     * The ANSI format.
     */
    ANSI,
    /**
     * The ISO format.
     */
    ISO,
    /**
     * The extended (plus) ANSI format.
     */
    ANSI_PLUS,
    /**
     * The extended (plus) ISO format.
     */
    ISO_PLUS,
  }

  /**
   * JNA interface to the IDKit library.
   */
  protected interface IDKitLib extends Library {
    int CRYPT_KEY_LENGTH = 32;
    /**
     * Every int-returning native call uses 0 for success. checkError treats any other value as one
     * of these codes.
     */
    int IENGINE_E_NOERROR = 0;
    int IENGINE_E_BADPARAM = 1101;/// <Bad function parameter.
    int IENGINE_E_NOFINGERPRINT = 1102;/// <There is no fingerprint on the position specified to retrieve from the database.
    int IENGINE_E_DBOPEN = 1111;/// <Failed to open the database.
    int IENGINE_E_DBFAILED = 1112;/// <Database error.
    int IENGINE_E_DBACCESSDENIED = 1113;/// <Database access denied.
    int IENGINE_E_BLANKIMAGE = 1114;/// <A blank image was passed.
    int IENGINE_E_BADIMAGE = 1115; /// <The fingerprint image was of bad quality or unsuitable for the algorithm.
    int IENGINE_E_INIT = 1116; /// <Error while initializing the algorithm module.
    int IENGINE_E_FILE = 1117;/// <General file IO error.
    int IENGINE_E_BADUSER = 1118;
    int IENGINE_E_BADINDEX = 1119;
    int IENGINE_E_MEMORY = 1120;
    int IENGINE_E_NULLPARAM = 1121;
    int IENGINE_E_OTHER = 1122;
    int IENGINE_E_NOIMAGE = 1123;
    int IENGINE_E_INTERNAL = 1124;
    int IENGINE_E_NONEXISTINGID = 1125;
    int IENGINE_E_DUPLICATEID = 1126;
    int IENGINE_E_BADUSERID = 1127;
    int IENGINE_E_DBFULL = 1128;
    int IENGINE_E_BADLICENSE = 1129;/// <Bad license file.
    int IENGINE_E_EXPIREDLICENSE = 1130;/// <Expired license file.
    int IENGINE_E_MISSINGDLL = 1131;
    int IENGINE_E_BADFORMAT = 1132;/// <Bad image or (compact) template format.
    int IENGINE_E_BADVALUE = 1133;
    int IENGINE_E_INCONSISTENTSIZE = 1134;
    int IENGINE_E_BADTEMPLATE = 1135;/// <The template is corrupted.
    int IENGINE_E_QUERYSYNTAX = 1136;
    int IENGINE_E_INCOMPATIBLE_TEMPLATE = 1137; /// <The template was produced by an incompatible producer.
    int IENGINE_E_SEARCHINDEX = 1138;
    int IENGINE_E_BADCRYPTKEY = 1140; /// <Specified cryptography key is bad.
    int IENGINE_E_SSL = 1141; /// <SSL file missing, corrupted or incorrect.
    int IENGINE_E_USERFULL = 1142; /// <Cannot add more fingerprints to this user.
    int IENGINE_E_DBMISSINGTABLE = 1143; /// <Database table was not found, reinitialize.
    int IENGINE_E_DBBADVERSION = 1144; /// <Database contains tables with incorrect column count, try recreating.
    int IENGINE_E_NOTEMPLATES = 1160;
    int IENGINE_E_NOFACES = 1161;
    int IENGINE_E_SRVFAILED = 1201; /// <Error mentioning the server (e.g. server disappeared, etc.).
    int IENGINE_E_CONSTR = 1202; /// <Bad connection string passed in constructor.
    int IENGINE_E_CONTYPE = 1203; /// <Unknown connection type prefix.
    int IENGINE_E_NOTCONNECTED = 1204; /// <The connection was terminated by the client.
    int IENGINE_E_MAXCLIENTS = 1205; /// <Server is at its maximum client capacity.
    int IENGINE_E_NONODE = 1206;
    int IENGINE_E_NODEDISCONNECTED = 1207; /// <A node in server's cluster was disconnected.
    int IENGINE_E_TEMPORARY = 1208; /// <A temporary error occurred, retrying the operation may resolve it.
    int IENGINE_E_PROTOCOL = 1209; /// <Invalid protocol packet was received over the network.
    int IENGINE_E_PASSWORD = 1210; /// <Bad password (wrong password or too long).
    int IENGINE_E_NOTSUPPORTED = 1211; /// <Trying an operation not supported by the server.
    int IENGINE_E_SOAPFAILED = 1212; /// <SOAP protocol-related error.
    int IENGINE_E_PLUGIN_CANNOT_LOAD = 1300;
    int IENGINE_E_PLUGIN_UNKNOWN = 1301;
    int IENGINE_E_PLUGIN_NOT_FOUND = 1302;
    int IENGINE_E_PLUGIN_DUPLICATEID = 1303;
    int IENGINE_E_PLUGIN_UID_INCONSISTENCY = 1304;

    /**
     * Each method binds to the native export with the same name. JNA looks up a function on its
     * first invocation, so a missing export shows up as UnsatisfiedLinkError at that call, not at
     * load time.
     */
    int IEngine_InitModule();

    int IEngine_InitClient(String connectionString);

    int IEngine_InitWithLicense(byte[] license, int length);

    int IEngine_InitWithChallenge(byte[] challenge, IntByReference challengeSize, byte[] hmacSignature, int hmacSignatureLength);

    void IEngine_TerminateModule();

    void IEngine_GetVersionInfo(IENGINE_VERSION version);

    String IEngine_GetProductString();

    int IEngine_SetParameter(int parameter, int value);

    int IEngine_GetParameter(int parameter, IntByReference value);

    int IEngine_SetCryptKey(byte[] cryptKey);

    int IEngine_Connect(String connectionString);

    int IEngine_ClearDatabase();

    int IEngine_RegisterUser(Pointer user, IntByReference userId);

    int IEngine_RegisterUserAs(Pointer user, int userId);

    int IEngine_UpdateUser(Pointer user, int userId);

    int IEngine_RemoveUser(int userId);

    int IEngine_UserExists(int userId, IntByReference exists);

    int IEngine_GetUserIfExists(Pointer user, int userId, IntByReference exists);

    int IEngine_GetUser(Pointer user, int userId);

    int IEngine_GetUserCount(IntByReference count);

    int IEngine_GetMemoryUsage(IntByReference usage);

    int IEngine_GetUserLimit(IntByReference limit);

    int IEngine_GetUserIDs(int[] ids, int maxCount);

    int IEngine_GetHardwareId(byte[] hwId, IntByReference length);

    int IEngine_GetLicenseInformation(byte[] hwId, IntByReference hwIdLength, byte[] clientId, IntByReference clientIdLength,
        IntByReference userLimit, IntByReference clientLimit, IntByReference expirationYear, IntByReference expirationMonth,
        IntByReference expirationDay, byte[] licenseFileLocation);

    int IEngine_ExportCompactTemplate(Pointer user, int index, int maxTemplateSize, byte[] template, IntByReference length);

    int IEngine_ImportCompactTemplate(Pointer user, byte[] template, int position);

    int IEngine_ExportUserTemplate(Pointer user, int format, byte[] template, IntByReference length);

    int IEngine_ImportUserTemplate(Pointer user, int format, byte[] template);

    int IEngine_AttachFingerprintImage(Pointer user, int index, byte[] image);

    int IEngine_SerializeUser(Pointer user, byte flags, byte[] data, IntByReference length);

    int IEngine_DeserializeUser(Pointer user, byte[] data);

    int IEngine_ConvertBmp2RawImage(byte[] bmpImage, int length, byte[] rawImage, IntByReference width, IntByReference height);

    int IEngine_ConvertBmp2RawImageEx(byte[] bmpImage, int length, byte[] rawImage, IntByReference width, IntByReference height);

    int IEngine_ConvertRawImage2Bmp(byte[] rawImage, int width, int height, byte[] bmpImage, IntByReference length);

    int IEngine_ConvertImage(byte[] image, int length, int format, byte[] outImage, IntByReference outLength);

    /**
     * No output length is passed, so the caller sizes userIds and scores. Every caller in this
     * class sizes them to CFG_BEST_CANDIDATES_COUNT.
     */
    int IEngine_FindUser(Pointer user, int[] userIds, int[] scores);

    int IEngine_FindFingerprint(Pointer user, int fingerprintIndex, int[] userIds, int[] bestIndices, int[] scores);

    int IEngine_FindUserInSelection(Pointer user, int selectionSize, int[] selectedUserIds, int[] userIds, int[] scores);

    int IEngine_FindFingerprintInSelection(Pointer user, int fingerprintIndex, int selectionSize, int[] selectedUserIds,
        int[] userIds, int[] bestIndices, int[] scores);

    int IEngine_FindUserInMemory(Pointer user, int recordCount, Pointer[] records, int[] userIds, int[] scores);

    int IEngine_FindFingerprintInMemory(Pointer user, int fingerprintIndex, int recordCount, Pointer[] records, int[] userIds,
        int[] bestIndices, int[] scores);

    int IEngine_MatchUser(Pointer user, int userId, IntByReference score);

    int IEngine_MatchUserEx(Pointer user, int userId, IntByReference score, IntByReference matchingFingers);

    int IEngine_MatchFingerprint(Pointer user, int fingerprintIndex, int userId, IntByReference bestIndex, IntByReference score);

    int IEngine_MatchUsers(Pointer user1, Pointer user2, IntByReference score);

    int IEngine_MatchUsersEx(Pointer user1, Pointer user2, IntByReference score, IntByReference matchingFingers);

    int IEngine_MatchUsersModalities(Pointer user1, Pointer user2, int modalities, IntByReference score);

    int IEngine_MatchFingerprints(Pointer user1, int index1, Pointer user2, int index2, IntByReference score);

    int IEngine_MatchFingerprints_transformation(Pointer user1, int index1, Pointer user2, int index2, IntByReference score,
        IntByReference dx, IntByReference dy, ByteByReference dAngle);

    String IEngine_GetErrorMsg(int errorCode);

    Pointer IEngine_InitUser();

    int IEngine_ClearUser(Pointer user);

    int IEngine_CopyUser(Pointer target, Pointer source, byte flags);

    int IEngine_FreeUser(Pointer user);

    int IEngine_AddFingerprint(Pointer user, int position, byte[] image, int length);

    int IEngine_AddFingerprintEx(Pointer user, int position, byte[] image, int length);

    int IEngine_AddFingerprintRAW(Pointer user, int position, byte[] rawImage, int width, int height);

    int IEngine_AddFingerprintFromFile(Pointer user, int position, String filePath);

    int IEngine_AddFingerprintFromUser(Pointer user, Pointer sourceUser, int index, byte flags);

    int IEngine_SetCustomData(Pointer user, byte[] data, int length);

    int IEngine_SetFingerprint(Pointer user, int index, int position, byte[] image, int length);

    int IEngine_SetFingerprintEx(Pointer user, int index, int position, byte[] image, int length);

    int IEngine_SetFingerprintRAW(Pointer user, int index, int position, byte[] rawImage, int width, int height);

    int IEngine_SetFingerprintFromFile(Pointer user, int index, int position, String filePath);

    int IEngine_SetFingerprintFromUser(Pointer user, int index, Pointer sourceUser, int sourceIndex, byte flags);

    int IEngine_SetFingerPosition(Pointer user, int index, int position);

    int IEngine_RemoveFingerprint(Pointer user, int index);

    int IEngine_GetCustomData(Pointer user, byte[] data, IntByReference length);

    int IEngine_FingerprintImageExists(Pointer user, int index, IntByReference exists);

    int IEngine_GetFingerprintImage(Pointer user, int index, int format, byte[] image, IntByReference length);

    int IEngine_SaveFingerprintImage(Pointer user, int index, int format, String filePath);

    int IEngine_GetFingerPosition(Pointer user, int index, IntByReference position);

    int IEngine_GetFingerprintQuality(Pointer user, int index, IntByReference quality);

    int IEngine_GetFingerprintCount(Pointer user, IntByReference count);

    int IEngine_SaveMinutiaeImage(Pointer user, int index, int format, String filePath);

    int IEngine_GetMinutiaeImage(Pointer user, int index, int format, byte[] image, IntByReference length);

    int IEngine_GetMinutiaePoints(Pointer user, int index, IntByReference count, IENGINE_MINUTIAE[] minutiae);

    int IEngine_GetDeltasAndCores(Pointer user, int index, IntByReference count, IENGINE_CRITICAL_POINT[] points);

    int IEngine_SetStringTag(Pointer user, String name, String value);

    int IEngine_SetIntTag(Pointer user, String name, int value);

    int IEngine_ClearTag(Pointer user, String name);

    int IEngine_GetStringTag(Pointer user, String name, byte[] value, IntByReference length);

    int IEngine_GetIntTag(Pointer user, String name, IntByReference value);

    int IEngine_HasTag(Pointer user, String name, IntByReference hasTag);

    int IEngine_GetTagCount(Pointer user, IntByReference count);

    int IEngine_GetTagName(Pointer user, int index, byte[] name, IntByReference length);

    int IEngine_GetUserIDsByQuery(Pointer collection, String query);

    int IEngine_FindUserByQuery(Pointer user, String query, int[] userIds, int[] scores);

    int IEngine_FindFingerprintByQuery(Pointer user, int index, String query, int[] userIds, int[] bestIndices, int[] scores);

    int IEngine_GetFingerprintClass(byte[] image, int length, IntByReference fingerprintClass);

    int IEngine_GetFingerprintPresence(byte[] image, int length, IntByReference presence);

    int IEngine_CloseConnection(Pointer connection);

    Pointer IEngine_InitConnection();

    int IEngine_SelectConnection(Pointer connection);

    String IEngine_GetServiceState(IntByReference errorCode);

    int IEngine_RegisterPlugin(String pluginPath, String pluginName, int location, IntByReference pluginUid);

    int IEngine_UnregisterPlugin(int pluginUid, int location);

    int IEngine_GetPluginInfo(int pluginUid, ByteByReference majorVersion, ByteByReference minorVersion,
        IntByReference reservedInfo, IntByReference implementedFunctions, byte[] description);

    int IEngine_ExtractPluginTemplate(int pluginUid, byte[] inputData, int inputLength, byte[] templateData,
        IntByReference templateLength, int reserved);

    int IEngine_AddPluginTemplate(Pointer user, int pluginUid, byte templateType, byte bioPosition, byte templateQuality,
        byte extractorMajorVersion, byte extractorMinorVersion, byte[] templateData, int length);

    int IEngine_SetPluginTemplate(Pointer user, int index, int pluginUid, byte templateType, byte bioPosition,
        byte templateQuality, byte extractorMajorVersion, byte extractorMinorVersion, byte[] templateData, int length);

    int IEngine_GetPluginTemplate(Pointer user, int index, IntByReference pluginUid, ByteByReference templateType,
        ByteByReference bioPosition, ByteByReference templateQuality, ByteByReference extractorMajorVersion,
        ByteByReference extractorMinorVersion, byte[] templateData, IntByReference length);

    int IEngine_RemovePluginTemplate(Pointer user, int index);

    int IEngine_GetPluginTemplateCount(Pointer user, IntByReference count);

    int IEngine_AddFace(Pointer user, byte[] image, int length, int option, int flags);

    int IEngine_AddFaceFromFile(Pointer user, String filePath, int option, int flags);

    int IEngine_AddFaceTemplate(Pointer user, byte[] template, int length);

    int IEngine_AddFaceRAW(Pointer user, byte[] rawImage, int width, int height, int option, int flags);

    int IEngine_SetFace(Pointer user, int index, byte[] image, int length, int option, int flags);

    int IEngine_SetFaceRAW(Pointer user, int index, byte[] rawImage, int width, int height, int option, int flags);

    int IEngine_SetFaceTemplate(Pointer user, int index, byte[] template, int length);

    int IEngine_GetFaceTemplate(Pointer user, int index, byte[] template, IntByReference length);

    int IEngine_RemoveFace(Pointer user, int index);

    int IEngine_GetFaceCount(Pointer user, IntByReference count);

    int IEngine_MatchFace(Pointer user, int faceIndex, int userId, IntByReference bestIndex, IntByReference score);

    int IEngine_MatchFaces(Pointer user1, int index1, Pointer user2, int index2, IntByReference score);

    int IEngine_GetFaceQuality(Pointer user, int index, IntByReference quality);

    int IEngine_AddLargePrint(Pointer user, int position, byte[] image, int length);

    int IEngine_AddLargePrintFromFile(Pointer user, int position, String filePath);

    int IEngine_AddLargePrintTemplate(Pointer user, byte[] template, int length);

    int IEngine_AddLargePrintRAW(Pointer user, int position, byte[] rawImage, int width, int height);

    int IEngine_SetLargePrint(Pointer user, int index, int position, byte[] image, int length);

    int IEngine_SetLargePrintRAW(Pointer user, int index, int position, byte[] rawImage, int width, int height);

    int IEngine_SetLargePrintTemplate(Pointer user, int index, byte[] template, int length);

    int IEngine_GetLargePrintTemplate(Pointer user, int index, byte[] template, IntByReference length);

    int IEngine_RemoveLargePrint(Pointer user, int index);

    int IEngine_GetLargePrintCount(Pointer user, IntByReference count);

    int IEngine_MatchLargePrint(Pointer user, int index, int userId, IntByReference bestIndex, IntByReference score);

    int IEngine_MatchLargePrints(Pointer user1, int index1, Pointer user2, int index2, IntByReference score);

    int IEngine_GetLargePrintQuality(Pointer user, int index, IntByReference quality);

    int IEngine_SetLargePrintPosition(Pointer user, int index, int position);

    int IEngine_GetLargePrintPosition(Pointer user, int index, IntByReference position);

    int IEngine_AddIris(Pointer user, int position, int imageType, byte[] image, int length, int option);

    int IEngine_AddIrisFromFile(Pointer user, int position, int imageType, String filePath, int option);

    int IEngine_AddIrisTemplate(Pointer user, byte[] template, int length);

    int IEngine_AddIrisRAW(Pointer user, int position, int imageType, byte[] rawImage, int width, int height, int option);

    int IEngine_SetIris(Pointer user, int index, int position, int imageType, byte[] image, int length, int option);

    int IEngine_SetIrisRAW(Pointer user, int index, int position, int imageType, byte[] rawImage, int width, int height,
        int option);

    int IEngine_SetIrisTemplate(Pointer user, int index, byte[] template, int length);

    int IEngine_GetIrisTemplate(Pointer user, int index, byte[] template, IntByReference length);

    int IEngine_RemoveIris(Pointer user, int index);

    int IEngine_GetIrisCount(Pointer user, IntByReference count);

    int IEngine_MatchIris(Pointer user, int irisIndex, int userId, IntByReference bestIndex, IntByReference score);

    int IEngine_MatchIrises(Pointer user1, int index1, Pointer user2, int index2, IntByReference score);

    int IEngine_GetIrisQuality(Pointer user, int index, IntByReference quality);

    int IEngine_SetIrisPosition(Pointer user, int index, int position);

    int IEngine_GetIrisPosition(Pointer user, int index, IntByReference position);

    int IEngine_SetLogFile(String filePath);

    Pointer IEngine_InitCollection();

    int IEngine_FreeCollection(Pointer collection);

    int IEngine_GetCollectionSize(Pointer collection, IntByReference size);

    int IEngine_GetCollectionIDs(Pointer collection, int[] ids, int maxCount);

    int IEngine_GetAllUserIDs(Pointer collection);
  }

  /**
   * This is assigned only by getLib(), under the class lock.
   */
  private static IDKitLib idkitLib = null;

  /**
   * The library is loaded at most once, under the class lock. JNA resolves the name "idkit" to the
   * platform file, for example libidkit.so or idkit.dll.
   */
  static synchronized IDKitLib getLib() {
    if (!nativeLoaded) {
      idkitLib = Native.loadLibrary("idkit", IDKitLib.class);
      nativeLoaded = true;
    }
    return idkitLib;
  }

  /**
   * This is read and written only inside getLib().
   */
  private static volatile boolean nativeLoaded = false;
  public static final int MAX_MINUTIAE_COUNT = 256;
  public static final int MAX_CRITICAL_POINTS_COUNT = 16;

  /**
   * This is the size of the plugin description buffer in getPluginInfo().
   */
  public static final int IPLUGIN_DESCRIPTION_MAX_LEN = 256;


  /**
   * Holder class for the static default instance.
   */
  protected static class IDKitHolder {
    /**
     * This is a lazy holder: the default instance is built only when IDKitHolder is first touched,
     * by getInstance() or by close().
     */
    private static final IDKit IDKIT;

    static {
      try {
        IDKIT = new IDKit(true);
      } catch (IDKitException ex) {
        // A static initializer cannot throw a checked exception. If it fails, the JVM reports
        // ExceptionInInitializerError, and every later use of the holder fails with
        // NoClassDefFoundError.
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * This holds the instance last selected on each thread. It must mirror the native selection for
   * that thread, or select() will skip a switch that is actually needed.
   */
  static final ThreadLocal<IDKit> thisThreadIDKit = new ThreadLocal<IDKit>();
  private final Pointer handle;

  /**
   * Length of the crypt key in bytes.
   */
  public static final int CRYPT_KEY_LENGTH = IDKitLib.CRYPT_KEY_LENGTH;

  /**
   * Default no-arg constructor.
   *
   * @throws IDKitException
   */
  public IDKit() throws IDKitException {
    // Every public construction opens its own native connection. close() or finalization releases
    // it.
    handle = getLib().IEngine_InitConnection();
    if (handle == null) {
      throw new IDKitException(-1, "IEngine_InitConnection failed and returned NULL");
    }
  }

  /**
   * This is used only for the default instance. The flag is ignored, and the handle is
   * Pointer.NULL, so no native connection is opened.
   */
  private IDKit(boolean def) throws IDKitException {
    handle = Pointer.NULL;
  }

  /**
   * A copy shares the same native handle rather than opening a new connection, and closing it
   * leaves that connection open. It locks the same monitor as close(), so it sees a consistent
   * closed flag and refuses to copy an instance that is already closed.
   */
  protected IDKit(IDKit idkit) {
    synchronized (idkit) {
      if (idkit.closed) {
        throw new IllegalStateException("IDKit instance was already closed");
      }
      this.handle = idkit.handle;
      this.shared = true;
    }
  }

  public static IDKit getInstance() {
    return IDKitHolder.IDKIT;
  }

  /**
   * On any non-zero code this throws, using the native library's own text for that code as the
   * message.
   */
  static void checkError(int errorCode) throws IDKitException {
    if (errorCode != 0) {
      throw new IDKitException(errorCode, getLib().IEngine_GetErrorMsg(errorCode));
    }
  }

  static void checkError(int errorCode, String message) throws IDKitException {
    if (errorCode != 0) {
      // The context is appended in parentheses, giving a message such as "<native text>
      // (connection string='...')".
      throw new IDKitException(errorCode, getLib().IEngine_GetErrorMsg(errorCode) + " (" + message + ")");
    }
  }

  /**
   * Native calls take no connection argument, so the connection last selected on the current
   * thread decides where they act. The thread-local record lets repeated calls on the same
   * instance skip the native select. This returns the previously recorded instance only when a
   * switch happened, and that value can itself be null. It also returns null when no switch was
   * needed, so null does not tell the two cases apart.
   */
  protected IDKit select() throws IDKitException {
    IDKit originalIDKit = thisThreadIDKit.get();
    if (originalIDKit != this) {
      // The native selection runs before the record is updated. If selection fails or the instance
      // is closed, the thread keeps its previous record.
      selectConnection();
      thisThreadIDKit.set(this);
      return originalIDKit;
    } else {
      return null;
    }
  }

  private void selectConnection() throws IDKitException {
    // The closed check happens only when a switch is needed. A thread whose record already points
    // at this instance skips it.
    if (closed) {
      throw new IllegalStateException("IDKit instance was already closed");
    }
    checkError(getLib().IEngine_SelectConnection(handle));
  }

  /**
   * Sets a log file. IDKit prints its own log which is very useful for error reporting. It is supposed to help the programmer to resolve issues.
   * @param filePath The path to the log file.
   * @throws IDKitException
   */
  public static void setLogFile(String filePath) throws IDKitException {
    // This is static and selects no connection.
    checkError(getLib().IEngine_SetLogFile(filePath));
  }

  /**
   * Initializes the algorithm module.
   *
   * Call this function before performing any other IDKit operation. The function IEngine_TerminateModule should be called at termination.
   *
   * @throws IDKitException if the operation fails
   */
  public static void initModule() throws IDKitException {
    checkError(getLib().IEngine_InitModule());
  }

  /**
   * Initializes the IDKitClient library for a local or remote storage described by the connection string.
   *
   * @param connectionString string used to create a connection to the storage
   * @throws IDKitException if the operation fails
   */
  public static void initClient(String connectionString) throws IDKitException {
    checkError(getLib().IEngine_InitClient(connectionString), "connection string='" + connectionString + "'");
  }

  /**
   * Initializes IDKit library with specific license.
   *
   * Use this function if you have your own license (call {@link #initModule} otherwise).
   *
   * @param license binary content of the license file, or null
   * @throws IDKitException if the operation fails
   */
  public static void initWithLicense(byte[] license) throws IDKitException {
    // A null license is sent with length 0.
    if (license == null)
      checkError(getLib().IEngine_InitWithLicense(null, 0));
    else
      checkError(getLib().IEngine_InitWithLicense(license, license.length));
  }

  /**
   * Initializes IDKit library using challenge-response method.
   *
   * @throws IDKitException if the operation fails
   */
  public static void initWithChallenge(byte[] challenge, IntByReference challengeSize, byte[] hmacSignature) throws IDKitException {
    // hmacSignature must not be null, because its length is read here. challengeSize is passed
    // to the native call unchanged.
    checkError(getLib().IEngine_InitWithChallenge(challenge, challengeSize, hmacSignature, hmacSignature.length));
  }

  /**
   * Returns the error string corresponding to the id passed.
   *
   * @param errorCode Error code that was returned to the user.
   * @return The message corresponding to the error code.
   */
  public static String getErrorMsg(int errorCode) {
    return getLib().IEngine_GetErrorMsg(errorCode);
  }

  /**
   * Returns the informative product string of the native library together with the version of this wrapper.
   *
   * @return An informative string about this wrapper (e.g. version of underlying native libraries).
   * @see #getLicenseInformation
   * @see #getLicenseInformationStatic
   */
  public static String getProductString() {
    String wrapperVersion = getLib().getClass().getPackage().getImplementationVersion();
    return getLib().IEngine_GetProductString() + " (Java: " + wrapperVersion + ")";
  }

  /**
   * Terminates the module and releases allocated memory.
   */
  public static void terminateModule() {
    getLib().IEngine_TerminateModule();
  }

  /**
   * Returns the version of the native library as "major.minor".
   *
   * @return the version string
   * @see #getProductString
   * @see #getLicenseInformation
   * @see #getLicenseInformationStatic
   * @deprecated Use {@link #getProductString()} instead.
   */
  @Deprecated
  public static String getVersionInfo() {
    IENGINE_VERSION version = new IENGINE_VERSION();
    // JNA reads the struct fields back from native memory after the call returns.
    getLib().IEngine_GetVersionInfo(version);
    return version.Major + "." + version.Minor;
  }

  /**
   * Sets configuration parameters for the connection (see {@link ConfigParameter} to configured parameters).
   *
   * @param param Parameter to be set.
   * @param value New parameter value (integer).
   * @throws IDKitException if the operation fails
   */
  public void setParameter(ConfigParameter param, int value) throws IDKitException {
    // The parameter id is the constant's ordinal, and it applies to the connection selected just
    // before.
    select();
    checkError(getLib().IEngine_SetParameter(param.ordinal(), value));
  }

  /**
   * Returns the parameter value by given id.
   *
   * @param param Parameter to be retrieved.
   * @return parameter value (integer)
   * @throws IDKitException if the operation fails
   */
  public int getParameter(ConfigParameter param) throws IDKitException {
    select();
    IntByReference value = new IntByReference();
    checkError(getLib().IEngine_GetParameter(param.ordinal(), value));
    return value.getValue();
  }

  /**
   * Sets the cryptography key to secure the data in database and the data sent over the network.
   *
   * @param cryptKey array of 32 bytes containing the key or null, if no crypting is needed
   * @throws IDKitException if the operation fails
   */
  public void setCryptKey(byte[] cryptKey) throws IDKitException {
    select();
    // A null key is passed through to the native call. Any other length than 32 bytes is rejected
    // before the native call, using the same error code the native side defines for a bad key.
    if (cryptKey != null && cryptKey.length != CRYPT_KEY_LENGTH) {
      throw new IDKitException(IDKitLib.IENGINE_E_BADCRYPTKEY, getErrorMsg(IDKitLib.IENGINE_E_BADCRYPTKEY));
    }
    checkError(getLib().IEngine_SetCryptKey(cryptKey));
  }

  /**
   * Connects to the (new) database.
   *
   * @param connectionString string that describes the connection to the database
   * @throws IDKitException if the operation fails
   */
  public void connect(String connectionString) throws IDKitException {
    select();
    checkError(getLib().IEngine_Connect(connectionString), "connection string='" + connectionString + "'");
  }

  /**
   * Clears the whole IDK database.
   *
   * @throws IDKitException if the operation fails
   */
  public void clearDatabase() throws IDKitException {
    select();
    checkError(getLib().IEngine_ClearDatabase());
  }

  /**
   * Registers a new user in database. The user is assigned to a new ID.
   *
   * @param user Template to register.
   * @return a unique user ID assigned to the user.
   * @throws IDKitException if the operation fails
   */
  public int registerUser(final User user) throws IDKitException {
    // This takes only the user's read lock, not the write lock.
    return handleUserAPICall(new Callable<Integer>() {
      @Override
      public Integer call() throws IDKitException {
        IntByReference id = new IntByReference();
        checkError(getLib().IEngine_RegisterUser(user.getUserPointer(), id));
        return id.getValue();
      }
    }, user, false);
  }

  /**
   * Inserts a new user to the database.
   *
   * @param id Unique user ID you want to assign to the user. Make sure it is not used by another user in the database. This can be done by
   * calling {@link #userExists}.
   * @throws IDKitException if the operation fails
   */
  public void registerUserAs(final User user, final int id) throws IDKitException {
    handleUserAPICall(new Callable<Void>() {
      @Override
      public Void call() throws IDKitException {
        checkError(getLib().IEngine_RegisterUserAs(user.getUserPointer(), id));
        return null;
      }
    }, user, false);
  }

  /**
   * Inserts and updates user to the database.
   *
   * @param id Must be a unique user ID; if there was already a user with the same id, it will be overwritten with the {@code user}.
   * @throws IDKitException if the operation fails
   */
  public void updateUser(final User user, final int id) throws IDKitException {
    handleUserAPICall(new Callable<Void>() {
      @Override
      public Void call() throws IDKitException {
        checkError(getLib().IEngine_UpdateUser(user.getUserPointer(), id));
        return null;
      }
    }, user, false);
  }

  /**
   * Removes a user from the database.
   *
   * @throws IDKitException if the operation fails
   */
  public void removeUser(int uid) throws IDKitException {
    select();
    checkError(getLib().IEngine_RemoveUser(uid));
  }

  /**
   * Checks, whether the user with specified ID exists in the database.
   *
   * @param id User id you want to check.
   * @return {@code true} if the user exists, {@code false} otherwise.
   * @throws IDKitException if the operation fails
   */
  public boolean userExists(int id) throws IDKitException {
    select();
    IntByReference exists = new IntByReference();
    checkError(getLib().IEngine_UserExists(id, exists));
    if (exists.getValue() == 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Gets a user from database according to his/her id. If the user is not present in the database, null is returned.
   *
   * @param id User id you want to retrieve from the database.
   * @throws IDKitException if the operation fails
   * @return {@code User} instance or {@code null}
   */
  public User getUserIfExists(int id) throws IDKitException {
    select();
    // The User is created on this connection before it is known whether the ID exists, and it is
    // returned only when the native call reports that it does.
    User user = new User(this);
    IntByReference exists = new IntByReference();
    checkError(getLib().IEngine_GetUserIfExists(user.getUserPointer(), id, exists));
    if (exists.getValue() == 0) {
      return null;
    } else {
      return user;
    }
  }

  /**
   * Returns a user from the database.
   *
   * @param id User id you want to retrieve from the database.
   * @throws IDKitException if the operation fails
   * @see #getUserIfExists
   */
  public User getUser(int id) throws IDKitException {
    select();
    User user = new User(this);
    checkError(getLib().IEngine_GetUser(user.getUserPointer(), id));
    return user;
  }

  /**
   * Gets the user count from the database.
   *
   * @return the number of users in the database.
   * @throws IDKitException if the operation fails
   */
  public int getUserCount() throws IDKitException {
    select();
    IntByReference count = new IntByReference();
    checkError(getLib().IEngine_GetUserCount(count));
    return count.getValue();
  }

  /**
   * Gets the current memory usage of the IDK instance.
   *
   * @return current memory usage
   * @throws IDKitException if the operation fails
   */
  public int getMemoryUsage() throws IDKitException {
    select();
    IntByReference usage = new IntByReference();
    checkError(getLib().IEngine_GetMemoryUsage(usage));
    return usage.getValue();
  }

  /**
   * Gets the user limit from the database.
   *
   * @return the maximum users that can be stored in the database.
   * @throws IDKitException if the operation fails
   */
  public int getUserLimit() throws IDKitException {
    select();
    IntByReference count = new IntByReference();
    checkError(getLib().IEngine_GetUserLimit(count));
    return count.getValue();
  }

  /**
   * Returns byte buffer containing data specific to this machine.
   *
   * @return byte buffer with the hardware identifier
   * @throws IDKitException if the operation fails
   */
  public static byte[] getHardwareId() throws IDKitException {
    IntByReference length = new IntByReference();
    // This is a two-call pattern. The first call, with a null buffer, only reports the required
    // length, and the second call fills a buffer of exactly that size.
    checkError(getLib().IEngine_GetHardwareId(null, length));
    byte[] hwId = new byte[length.getValue()];
    checkError(getLib().IEngine_GetHardwareId(hwId, length));
    return hwId;
  }

  /**
   * Returns the current state of the back-end service in XML format.
   *
   * @return the current state of the backend service in XML format
   * @throws IDKitException if the operation fails
   */
  public String getServiceState() throws IDKitException {
    select();
    IntByReference err = new IntByReference();
    // The native function returns the XML text itself, so its error code arrives through the
    // out-parameter and is checked only after the call.
    String xml = getLib().IEngine_GetServiceState(err);
    checkError(err.getValue());
    return xml;
  }

  /**
   * This class hold the actual information read from the license file.
   */
  public static class LicenseInformation {
    /**
     * The expected hardware identifier.
     */
    public byte[] hwId;
    /**
     * The expected Client identifier.
     */
    public byte[] clientId;
    /**
     * The location of the license file which is currently loaded.
     */
    public byte[] licenseFileLocation;
    /**
     * The maximum number of users allowed to be stored in the license.
     */
    public int userLimit;
    /**
     * The maximum number of clients allowed by the license.
     */
    public int clientLimit;
    /**
     * The year expiring license.
     */
    public int expirationYear;
    /**
     * The month expiring license.
     */
    public int expirationMonth;
    /**
     * The day expiring license.
     */
    public int expirationDay;
  }

  /**
   * getLicenseInformation is connection-based which means that it works for remote and local database connections.
   */
  public LicenseInformation getLicenseInformation() throws IDKitException {
    select();
    LicenseInformation info = new LicenseInformation();
    IntByReference hwIdLength = new IntByReference();
    IntByReference clientIdLength = new IntByReference();
    IntByReference userLimit = new IntByReference();
    IntByReference clientLimit = new IntByReference();
    IntByReference expirationYear = new IntByReference();
    IntByReference expirationMonth = new IntByReference();
    IntByReference expirationDay = new IntByReference();
    // The first call passes null buffers and receives only the two buffer lengths and the scalar
    // license values.
    checkError(getLib().IEngine_GetLicenseInformation(null, hwIdLength, null, clientIdLength, userLimit, clientLimit, expirationYear, expirationMonth, expirationDay, null));
    info.hwId = new byte[hwIdLength.getValue()];
    info.clientId = new byte[clientIdLength.getValue()];
    // The license file location gets a fixed 4096-byte buffer, and no size for it is passed to the
    // native call.
    info.licenseFileLocation = new byte[4096];

    info.userLimit = userLimit.getValue();
    info.clientLimit = clientLimit.getValue();
    info.expirationYear = expirationYear.getValue();
    info.expirationMonth = expirationMonth.getValue();
    info.expirationDay = expirationDay.getValue();

    // The second call fills the byte buffers. The scalars, already read, are passed as null.
    checkError(getLib().IEngine_GetLicenseInformation(info.hwId, hwIdLength, info.clientId, clientIdLength, null, null, null, null, null, info.licenseFileLocation));
    return info;
  }

  /**
   * Does NOT attach to current database connection.
   */
  public static LicenseInformation getLicenseInformationStatic() throws IDKitException {
    // This is the same two-call sequence as getLicenseInformation(), but without selecting a
    // connection first.
    LicenseInformation info = new LicenseInformation();
    IntByReference hwIdLength = new IntByReference();
    IntByReference clientIdLength = new IntByReference();
    IntByReference userLimit = new IntByReference();
    IntByReference clientLimit = new IntByReference();
    IntByReference expirationYear = new IntByReference();
    IntByReference expirationMonth = new IntByReference();
    IntByReference expirationDay = new IntByReference();
    checkError(getLib().IEngine_GetLicenseInformation(null, hwIdLength, null, clientIdLength, userLimit, clientLimit, expirationYear, expirationMonth, expirationDay, null));
    info.hwId = new byte[hwIdLength.getValue()];
    info.clientId = new byte[clientIdLength.getValue()];
    info.licenseFileLocation = new byte[4096];

    info.userLimit = userLimit.getValue();
    info.clientLimit = clientLimit.getValue();
    info.expirationYear = expirationYear.getValue();
    info.expirationMonth = expirationMonth.getValue();
    info.expirationDay = expirationDay.getValue();

    checkError(getLib().IEngine_GetLicenseInformation(info.hwId, hwIdLength, info.clientId, clientIdLength, null, null, null, null, null, info.licenseFileLocation));
    return info;
  }

  /**
   * Detects the class of fingerprint image.
   *
   * @param fingerprintImage fingerprint image passed
   * @return class of fingerprint
   * @throws IDKitException
   * @see FingerprintClass
   */
  public FingerprintClass getFingerprintClass(byte[] fingerprintImage) throws IDKitException {
    select();
    IntByReference iFingerprintClass = new IntByReference(0);
    checkError(getLib().IEngine_GetFingerprintClass(fingerprintImage, fingerprintImage.length, iFingerprintClass));
    // The native class code is mapped by ordinal, from Unknown = 0 to Whorl = 4. A code outside 0
    // to 4 throws ArrayIndexOutOfBoundsException instead of returning a value.
    return FingerprintClass.values()[iFingerprintClass.getValue()];
  }

  /**
   * Analyses the image to determine if it is valid fingerprint image.
   *
   * @param fingerprintImage fingerprint image passed
   * @return fingerprint presence value
   * @throws IDKitException
   */
  public int getFingerprintPresence(byte[] fingerprintImage) throws IDKitException {
    select();
    IntByReference fingerprintPresence = new IntByReference(0);
    checkError(getLib().IEngine_GetFingerprintPresence(fingerprintImage, fingerprintImage.length, fingerprintPresence));
    return fingerprintPresence.getValue();
  }

  /**
   * Put all user IDs in an array.
   *
   * @param maxCount the maximum number of users
   * @return the array of user IDs
   * @throws IDKitException if the operation fails
   */
  public int[] getUserIDs(int maxCount) throws IDKitException {
    select();
    // The buffer is capped at the license user limit. For example, with a limit of 1000, maxCount
    // 5000 allocates 1000 slots.
    final int limit = getUserLimit();
    if (maxCount > limit) {
      maxCount = limit;
    }

    int[] ids = new int[maxCount];
    checkError(getLib().IEngine_GetUserIDs(ids, maxCount));

    // strip trailing unused (zero) entries
    --maxCount;
    // maxCount is now the last index. The scan walks back to the last non-zero ID, so ID 0 is
    // treated as an empty slot, and zeros that come before a non-zero ID are kept. If every slot
    // is 0, the scan ends at -1 and an empty array is returned.
    for (; maxCount >= 0; --maxCount) {
      if (ids[maxCount] != 0) {
        break;
      }
    }

    // For example, with ids {7, 9, 0, 0} the scan stops at index 1, and a 2-element copy {7, 9} is
    // returned. A maxCount of 0 returns the empty buffer unchanged.
    if (ids.length > maxCount + 1) {
      int[] ids2 = new int[maxCount + 1];
      for (int i = 0; i <= maxCount; i++) {
        ids2[i] = ids[i];
      }
      return ids2;
    }
    return ids;
  }

  /**
   * Converts a raw image to BMP.
   *
   * @param rawImage raw image pixel data
   * @return the resulting converted BMP image data
   * @throws IDKitException if the operation fails
   * @see #convertBmp2RawImage
   * @see RawGrayscaleImage
   */
  public byte[] convertRawImage2Bmp(int width, int height, byte[] rawImage) throws IDKitException {
    select();
    IntByReference length = new IntByReference();
    // The first call only reports the BMP size, and the second call fills a buffer of that size.
    checkError(getLib().IEngine_ConvertRawImage2Bmp(rawImage, width, height, null, length));
    byte[] data = new byte[length.getValue()];
    checkError(getLib().IEngine_ConvertRawImage2Bmp(rawImage, width, height, data, length));
    return data;
  }

  /**
   * Converts a raw image to BMP.
   *
   * @param raw raw image
   * @return the resulting converted BMP image data
   * @throws IDKitException if the operation fails
   * @see #convertBmp2RawImage
   * @see RawGrayscaleImage
   */
  public byte[] convertRawImage2Bmp(RawGrayscaleImage raw) throws IDKitException {
    return convertRawImage2Bmp(raw.width, raw.height, raw.pixelData);
  }

  /**
   * Converts a BMP image to a raw image.
   *
   * @param bmpImage BMP image data
   * @return the resulting raw grayscale image
   * @throws IDKitException if the operation fails
   * @see #convertRawImage2Bmp
   * @see RawGrayscaleImage
   */
  public RawGrayscaleImage convertBmp2RawImage(byte[] bmpImage) throws IDKitException {
    select();
    IntByReference width = new IntByReference();
    IntByReference height = new IntByReference();
    try {
      // If the loaded library has no IEngine_ConvertBmp2RawImage export, JNA throws
      // UnsatisfiedLinkError here, and the Ex variant with the same arguments is used instead.
      checkError(getLib().IEngine_ConvertBmp2RawImage(bmpImage, bmpImage.length, null, width, height));
    } catch (UnsatisfiedLinkError ex) {
      checkError(getLib().IEngine_ConvertBmp2RawImageEx(bmpImage, bmpImage.length, null, width, height));
    }
    // The raw image is one byte per pixel, so a 500 x 400 image needs 200000 bytes.
    byte[] data = new byte[width.getValue() * height.getValue()];
    try {
      // The fallback is attempted again on the filling call, because each call looks up the base
      // name first.
      checkError(getLib().IEngine_ConvertBmp2RawImage(bmpImage, bmpImage.length, data, width, height));
    } catch (UnsatisfiedLinkError ex) {
      checkError(getLib().IEngine_ConvertBmp2RawImageEx(bmpImage, bmpImage.length, data, width, height));
    }
    return new RawGrayscaleImage(width.getValue(), height.getValue(), data);
  }

  /**
   * Converts fingerprint image to a different image format.
   *
   * @param image the source image
   * @param convertToFormat new desired format
   * @return converted image
   * @throws IDKitException if the operation fails
   */
  public byte[] convertImage(byte[] image, ImageFormat convertToFormat) throws IDKitException {
    select();
    IntByReference outLength = new IntByReference(0);
    // The first call, with a null buffer, only reports the converted size.
    checkError(getLib().IEngine_ConvertImage(image, image.length, convertToFormat.ordinal(), null, outLength));
    byte[] outImage = new byte[outLength.getValue()];
    checkError(getLib().IEngine_ConvertImage(image, image.length, convertToFormat.ordinal(), outImage, outLength));
    return outImage;
  }

  /**
   * Converts fingerprint image to a different image format, using an output buffer of the expected length.
   *
   * @param image the source image
   * @param convertToFormat new desired format
   * @param expectedLength size of the output buffer
   * @return converted image
   * @throws IDKitException if the operation fails
   */
  public byte[] convertImage(byte[] image, ImageFormat convertToFormat, int expectedLength) throws IDKitException {
    select();
    // This makes a single native call. outLength carries the buffer size in and the written size
    // out, and the written size must not exceed expectedLength or arraycopy throws.
    byte[] outImageEx = new byte[expectedLength];
    IntByReference outLength = new IntByReference(expectedLength);
    checkError(getLib().IEngine_ConvertImage(image, image.length, convertToFormat.ordinal(), outImageEx, outLength));
    byte[] outImage = new byte[outLength.getValue()];
    // The result is trimmed to the written length, so trailing unused buffer bytes are dropped.
    System.arraycopy(outImageEx, 0, outImage, 0, outImage.length);
    return outImage;
  }

  /**
   * Compares two fingerprints on specified positions and returns the resulting match score.
   *
   * A higher score declares higher probability about the fact that the two fingerprints come from the same person.
   *
   * @param user first user
   * @param fingerprintIndex index of the fingerprint that should be matched
   * @param user2 second user
   * @param fingerprintIndex2 index of second fingerprint
   * @return the score
   * @throws IDKitException if the operation fails
   */
  public int matchFingerprints(final User user, final int fingerprintIndex, final User user2, final int fingerprintIndex2) throws IDKitException {
    // Both users are read-locked, in the address order chosen by handleUserAPICall.
    return handleUserAPICall(new Callable<Integer>() {
      @Override
      public Integer call() throws IDKitException {
        IntByReference score = new IntByReference();
        checkError(getLib().IEngine_MatchFingerprints(user.getUserPointer(), fingerprintIndex, user2.getUserPointer(), fingerprintIndex2, score));
        return score.getValue();
      }
    }, user, false, user2, false);
  }

  /**
   * Compares two faces on specified positions and returns the resulting match score.
   *
   * A higher score declares higher probability about the fact that the two faces come from the same person.
   *
   * @param user first user
   * @param faceIndex index of the face that should be matched
   * @param user2 second user
   * @param faceIndex2 index of second face
   * @return the score
   * @throws IDKitException if the operation fails
   */
  public int matchFaces(final User user, final int faceIndex, final User user2, final int faceIndex2) throws IDKitException {
    return handleUserAPICall(new Callable<Integer>() {
      @Override
      public Integer call() throws IDKitException {
        IntByReference score = new IntByReference();
        checkError(getLib().IEngine_MatchFaces(user.getUserPointer(), faceIndex, user2.getUserPointer(), faceIndex2, score));
        return score.getValue();
      }
    }, user, false, user2, false);
  }

  /**
   * Compares two irises on specified positions and returns the resulting match score.
   *
   * A higher score declares higher probability about the fact that the two irises come from the same person.
   *
   * @param user first user
   * @param irisIndex index of the the iris that should be matched
   * @param user2 second user
   * @param irisIndex2 index of second iris
   * @return the score
   * @throws IDKitException if the operation fails
   */
  public int matchIrises(final User user, final int irisIndex, final User user2, final int irisIndex2) throws IDKitException {
    return handleUserAPICall(new Callable<Integer>() {
      @Override
      public Integer call() throws IDKitException {
        IntByReference score = new IntByReference();
        checkError(getLib().IEngine_MatchIrises(user.getUserPointer(), irisIndex, user2.getUserPointer(), irisIndex2, score));
        return score.getValue();
      }
    }, user, false, user2, false);
  }

  /**
   * Fields that do not apply to the call that produced a result are -1, or 0 for the
   * transformation fields.
   */
  public static class MatchResult {

    public int score;
    /**
     * Index of the best matching item in {@link #matchFingerprint}, {@link #matchFace} and {@link #matchIris}; -1 otherwise.
     */
    public int bestIndex;
    /**
     * Number of matching fingers in {@link #matchUserEx} and {@link #matchUsersEx}; -1 otherwise.
     */
    public int matchingFingersCount;
    /**
     * Coordinate X translation in {@link #matchTransformation}.
     */
    public int dx;
    /**
     * Coordinate Y translation in {@link #matchTransformation}.
     */
    public int dy;
    /**
     *  Angle of rotation in {@link #matchTransformation}.
     */
    public byte dAngle;

    MatchResult(int score, int bestIndex, int matchingFingersCount) {
      // Results that are not transformation matches get zero for dx, dy and dAngle.
      this(score, bestIndex, matchingFingersCount, 0, 0, (byte) 0);
    }
    MatchResult(int score, int bestIndex, int matchingFingersCount, int dx, int dy, byte dAngle) {
      this.score = score;
      this.bestIndex = bestIndex;
      this.matchingFingersCount = matchingFingersCount;
      this.dx = dx;
      this.dy = dy;
      this.dAngle = dAngle;
    }

  }

  /**
   * Compares two fingerprints on specified positions and returns the match score together with the transformation between them.
   *
   * A higher score declares higher probability about the fact that the two fingerprints come from the same person.
   *
   * See {@link MatchResult} for the assignment of return parameters to the object fields.
   *
   * @param user first user
   * @param fingerprintIndex index of the fingerprint that should be matched
   * @param user2 second user
   * @param fingerprintIndex2 index of second fingerprint
   * @return the score, dx, dy and dAngle
   * @throws IDKitException if the operation fails
   */
  public MatchResult matchTransformation(final User user, final int fingerprintIndex, final User user2, final int fingerprintIndex2) throws IDKitException {
    return handleUserAPICall(new Callable<MatchResult>() {
      @Override
      public MatchResult call() throws IDKitException {
        IntByReference score = new IntByReference();
        IntByReference dx = new IntByReference();
        IntByReference dy = new IntByReference();
        ByteByReference dAngle = new ByteByReference();
        checkError(getLib().IEngine_MatchFingerprints_transformation(user.getUserPointer(), fingerprintIndex, user2.getUserPointer(), fingerprintIndex2, score, dx, dy, dAngle));
        // bestIndex and matchingFingersCount do not apply to a transformation match and are set to
        // -1.
        return new MatchResult(score.getValue(), -1, -1, dx.getValue(), dy.getValue(), dAngle.getValue());
      }
    }, user, false, user2, false);
  }

  /**
   * Compares two users and returns the resulting match score.
   *
   * A higher score declares higher probability about the fact that the two users are the same person.
   *
   * @param user first user
   * @param user2 second user
   * @return the score
   * @throws IDKitException if the operation fails
   */
  public int matchUsers(final User user, final User user2) throws IDKitException {
    return handleUserAPICall(new Callable<Integer>() {
      @Override
      public Integer call() throws IDKitException {
        IntByReference score = new IntByReference();
        checkError(getLib().IEngine_MatchUsers(user.getUserPointer(), user2.getUserPointer(), score));
        return score.getValue();
      }
    }, user, false, user2, false);
  }

  /**
   * Compares two users and returns the resulting match score and count of matching fingers.
   *
   * A higher score declares higher probability about the fact that the two users are the same person.
   *
   * See {@link MatchResult} for the assignment of return parameters to the object fields.
   *
   * @param user first user
   * @param user2 second user
   * @return the score and number of matching fingers
   * @throws IDKitException if the operation fails
   */
  public MatchResult matchUsersEx(final User user, final User user2) throws IDKitException {
    return handleUserAPICall(new Callable<MatchResult>() {
      @Override
      public MatchResult call() throws IDKitException {
        IntByReference score = new IntByReference();
        IntByReference matchingFingers = new IntByReference();
        checkError(getLib().IEngine_MatchUsersEx(user.getUserPointer(), user2.getUserPointer(), score, matchingFingers));
        // bestIndex does not apply to a whole-user match and is -1.
        return new MatchResult(score.getValue(), -1, matchingFingers.getValue());
      }
    }, user, false, user2, false);
  }

  /**
   * Compares the user against a user from database.
   *
   * @param userID Unique user ID you want to compare against. If you are unsure about its value, you can first check it by calling
   * {@link #userExists}.
   * @return the score (higher values mean higher probability of matching users)
   * @throws IDKitException if operation fails
   * @see #getUserIfExists
   * @see #matchUsers
   */
  public int matchUser(final User user, final int userID) throws IDKitException {
    return handleUserAPICall(new Callable<Integer>() {
      @Override
      public Integer call() throws IDKitException {
        IntByReference score = new IntByReference();
        checkError(getLib().IEngine_MatchUser(user.getUserPointer(), userID, score));
        return score.getValue();
      }
    }, user, false);
  }

  /**
   * Compares the user against a user from database.
   *
   * See {@link MatchResult} for the assignment of return parameters to the object fields.
   *
   * @param userID Unique user ID you want to compare against. If you are unsure about its value, you can first check it by calling
   * {@link #userExists}.
   * @return the score (higher values mean higher probability of matching users) and the number of matching fingers
   * @throws IDKitException if operation fails
   * @see #getUserIfExists
   * @see #matchUsersEx
   */
  public MatchResult matchUserEx(final User user, final int userID) throws IDKitException {
    return handleUserAPICall(new Callable<MatchResult>() {
      @Override
      public MatchResult call() throws IDKitException {
        IntByReference score = new IntByReference();
        IntByReference matchingFingers = new IntByReference();
        checkError(getLib().IEngine_MatchUserEx(user.getUserPointer(), userID, score, matchingFingers));
        return new MatchResult(score.getValue(), -1, matchingFingers.getValue());
      }
    }, user, false);
  }

  /**
   * Compares two users using selected biometric modalities.
   * <p/>
   * A higher score declares higher probability about the fact that the two users are the same person.
   *
   * @param user first user
   * @param user2 second user
   * @param modalities modalities used for matching
   * @return the score
   * @throws IDKitException if the operation fails
   */
  public int matchUsersModalities(final User user, final User user2, final MatchingModalities... modalities) throws IDKitException {
    return handleUserAPICall(new Callable<Integer>() {
      @Override
      public Integer call() throws IDKitException {
        // An empty modalities list sends 0 to the native call.
        int modalitiesInt = 0;
        for (int i = 0; i < modalities.length; i++) {
          modalitiesInt |= modalities[i].getValue();
        }
        IntByReference score = new IntByReference();
        checkError(getLib().IEngine_MatchUsersModalities(user.getUserPointer(), user2.getUserPointer(), modalitiesInt, score));
        return score.getValue();
      }
    }, user, false, user2, false);
  }

  /**
   * Compares a fingerprint of the user against a user from database.
   *
   * @param user user holding the fingerprint
   * @param fingerprintIndex index of the fingerprint that should be matched
   * @param userID ID of the user in the database
   * @return the score and the index of the best matching fingerprint
   * @throws IDKitException if the operation fails
   */
  public MatchResult matchFingerprint(final User user, final int fingerprintIndex, final int userID) throws IDKitException {
    return handleUserAPICall(new Callable<MatchResult>() {
      @Override
      public MatchResult call() throws IDKitException {
        IntByReference score = new IntByReference();
        IntByReference bestIndex = new IntByReference();
        checkError(getLib().IEngine_MatchFingerprint(user.getUserPointer(), fingerprintIndex, userID, bestIndex, score));
        // matchingFingersCount does not apply to a single-item match and is -1.
        return new MatchResult(score.getValue(), bestIndex.getValue(), -1);
      }
    }, user, false);
  }

  /**
   * Compares a face of the user against a user from database.
   *
   * @param user user holding the face
   * @param faceIndex index of the face that should be matched
   * @param userID ID of the user in the database
   * @return the score and the index of the best matching face
   * @throws IDKitException if the operation fails
   */
  public MatchResult matchFace(final User user, final int faceIndex, final int userID) throws IDKitException {
    return handleUserAPICall(new Callable<MatchResult>() {
      @Override
      public MatchResult call() throws IDKitException {
        IntByReference score = new IntByReference();
        IntByReference bestIndex = new IntByReference();
        checkError(getLib().IEngine_MatchFace(user.getUserPointer(), faceIndex, userID, bestIndex, score));
        return new MatchResult(score.getValue(), bestIndex.getValue(), -1);
      }
    }, user, false);
  }

  /**
   * Compares an iris of the user against a user from database.
   *
   * @param user user holding the iris
   * @param irisIndex index of the iris that should be matched
   * @param userID ID of the user in the database
   * @return the score and the index of the best matching iris
   * @throws IDKitException if the operation fails
   */
  public MatchResult matchIris(final User user, final int irisIndex, final int userID) throws IDKitException {
    return handleUserAPICall(new Callable<MatchResult>() {
      @Override
      public MatchResult call() throws IDKitException {
        IntByReference score = new IntByReference();
        IntByReference bestIndex = new IntByReference();
        checkError(getLib().IEngine_MatchIris(user.getUserPointer(), irisIndex, userID, bestIndex, score));
        return new MatchResult(score.getValue(), bestIndex.getValue(), -1);
      }
    }, user, false);
  }

  /**
   * score holds the low 16 bits of the packed native score, and totalMatches holds the bits above
   * them. bestIndex is -1 for whole-user searches.
   */
  public static class SearchResult {

    public int score;
    public int userID;
    public int totalMatches;
    public int bestIndex;

  }

  /**
   * Database search results end at the first ID that is 0 or negative. Slots the native call
   * leaves at their initial 0 count as unused, so 0 can never be reported as a candidate.
   */
  private static int realCandidatesCount(int[] candidateIDs) {
    int candidatesCount = 0;
    while (candidatesCount < candidateIDs.length && candidateIDs[candidatesCount] > 0) {
      ++candidatesCount;
    }
    return candidatesCount;
  }
  /**
   * In-memory results may contain ID 0, and the list ends only at the first negative ID. The Java
   * buffers start zero-filled, so unused slots are excluded only if the native call marks them
   * with a negative ID.
   */
  private static int realCandidatesCountInMemory(int[] candidateIDs) {
    int candidatesCount = 0;
    while (candidatesCount < candidateIDs.length && candidateIDs[candidatesCount] >= 0) {
      ++candidatesCount;
    }
    return candidatesCount;
  }

  /**
   * Finds the user in database. The function tries to fill all "best candidates" slots defined by the
   * {@link ConfigParameter#CFG_BEST_CANDIDATES_COUNT} parameter.
   *
   * @param user template to search for
   * @return List of candidates found by the identification algorithm.
   * @throws IDKitException if the operation fails
   */
  public SearchResult[] findUser(final User user) throws IDKitException {
    return handleUserAPICall(new Callable<SearchResult[]>() {
      @Override
      public SearchResult[] call() throws IDKitException {
        // The result buffers are sized to the configured best-candidates count, since the native
        // search receives no length for them. This getParameter call selects again, but that is a
        // no-op here because this connection is already selected.
        int resultCount = getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);
        int[] score = new int[resultCount];
        int[] userID = new int[resultCount];
        checkError(getLib().IEngine_FindUser(user.getUserPointer(), userID, score));
        int candidatesCount = realCandidatesCount(userID);
        SearchResult[] sr = new SearchResult[candidatesCount];
        for (int i = 0; i < candidatesCount; ++i) {
          sr[i] = new SearchResult();
          // The native score packs two values into one int. For example, 0x00030150 gives score
          // 0x150 = 336 and totalMatches 3. The >> shift is signed, so a set top bit makes
          // totalMatches negative.
          sr[i].score = score[i] & 0xFFFF;
          sr[i].totalMatches = score[i] >> 16;
          sr[i].userID = userID[i];
          sr[i].bestIndex = -1;
        }
        return sr;
      }
    }, user, false);
  }

  /**
   * Finds the user among the selected users in database. The function tries to fill all "best candidates" slots defined by the
   * {@link ConfigParameter#CFG_BEST_CANDIDATES_COUNT} parameter.
   *
   * @param user template to search for
   * @param selectedUserIDs IDs of the users to search in
   * @return List of candidates found by the identification algorithm, or null if no selection is given.
   * @throws IDKitException if the operation fails
   */
  public SearchResult[] findUserInSelection(final User user, final int[] selectedUserIDs) throws IDKitException {
    return handleUserAPICall(new Callable<SearchResult[]>() {
      @Override
      public SearchResult[] call() throws IDKitException {
        // A null selection yields null. This check runs only after the user's lock is taken and
        // the user has been checked as open.
        if (selectedUserIDs == null) {
          return null;
        }
        int resultCount = getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);
        int[] score = new int[resultCount];
        int[] userID = new int[resultCount];
        checkError(getLib().IEngine_FindUserInSelection(user.getUserPointer(), selectedUserIDs.length, selectedUserIDs, userID, score));
        int candidatesCount = realCandidatesCount(userID);
        SearchResult[] sr = new SearchResult[candidatesCount];
        for (int i = 0; i < candidatesCount; ++i) {
          sr[i] = new SearchResult();
          sr[i].score = score[i] & 0xFFFF;
          sr[i].totalMatches = score[i] >> 16;
          sr[i].userID = userID[i];
          sr[i].bestIndex = -1;
        }
        return sr;
      }
    }, user, false);
  }

  /**
   * Finds the fingerprint in database.
   *
   * The function tries to fill all "best candidates" slots defined by the {@link ConfigParameter#CFG_BEST_CANDIDATES_COUNT} parameter.
   *
   * @param user template to search for
   * @param fingerprintIndex index of fingerprint to search for
   * @return List of candidates found by the identification algorithm.
   * @throws IDKitException if the operation fails
   */
  public SearchResult[] findFingerprint(final User user, final int fingerprintIndex) throws IDKitException {
    return handleUserAPICall(new Callable<SearchResult[]>() {
      @Override
      public SearchResult[] call() throws IDKitException {
        int resultCount = getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);
        int[] score = new int[resultCount];
        int[] userID = new int[resultCount];
        int[] bestIndex = new int[resultCount];
        checkError(getLib().IEngine_FindFingerprint(user.getUserPointer(), fingerprintIndex, userID, bestIndex, score));
        int candidatesCount = realCandidatesCount(userID);
        SearchResult[] sr = new SearchResult[candidatesCount];
        for (int i = 0; i < candidatesCount; ++i) {
          sr[i] = new SearchResult();
          sr[i].score = score[i] & 0xFFFF;
          sr[i].totalMatches = score[i] >> 16;
          sr[i].userID = userID[i];
          sr[i].bestIndex = bestIndex[i];
        }
        return sr;
      }
    }, user, false);
  }

  public SearchResult[] findFingerprintInSelection(final User user, final int fingerprintIndex, final int[] selectedUserIDs) throws IDKitException {
    return handleUserAPICall(new Callable<SearchResult[]>() {
      @Override
      public SearchResult[] call() throws IDKitException {
        if (selectedUserIDs == null) {
          return null;
        }
        int resultCount = getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);
        int[] score = new int[resultCount];
        int[] userID = new int[resultCount];
        int[] bestIndex = new int[resultCount];
        checkError(getLib().IEngine_FindFingerprintInSelection(user.getUserPointer(), fingerprintIndex, selectedUserIDs.length, selectedUserIDs, userID, bestIndex, score));
        int candidatesCount = realCandidatesCount(userID);
        SearchResult[] sr = new SearchResult[candidatesCount];
        for (int i = 0; i < candidatesCount; ++i) {
          sr[i] = new SearchResult();
          sr[i].score = score[i] & 0xFFFF;
          sr[i].totalMatches = score[i] >> 16;
          sr[i].userID = userID[i];
          sr[i].bestIndex = bestIndex[i];
        }
        return sr;
      }
    }, user, false);
  }

  public SearchResult[] findUserInMemory(final User user, final Pointer[] recordsInMemory) throws IDKitException {
    // Here a null record array returns null before any lock is taken or the user is checked.
    if (recordsInMemory == null) {
      return null;
    }
    return handleUserAPICall(new Callable<SearchResult[]>() {
      @Override
      public SearchResult[] call() throws IDKitException {
        int resultCount = getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);
        int[] score = new int[resultCount];
        int[] userID = new int[resultCount];
        checkError(getLib().IEngine_FindUserInMemory(user.getUserPointer(), recordsInMemory.length, recordsInMemory, userID, score));
        // These results are counted with the in-memory rule, so a record ID of 0 is kept.
        int candidatesCount = realCandidatesCountInMemory(userID);
        SearchResult[] sr = new SearchResult[candidatesCount];
        for (int i = 0; i < candidatesCount; ++i) {
          sr[i] = new SearchResult();
          sr[i].score = score[i] & 0xFFFF;
          sr[i].totalMatches = score[i] >> 16;
          sr[i].userID = userID[i];
          sr[i].bestIndex = -1;
        }
        return sr;
      }
    }, user, false);
  }

  public SearchResult[] findFingerprintInMemory(final User user, final int fingerprintIndex, final Pointer[] recordsInMemory) throws IDKitException {
    if (recordsInMemory == null) {
      return null;
    }
    return handleUserAPICall(new Callable<SearchResult[]>() {
      @Override
      public SearchResult[] call() throws IDKitException {
        int resultCount = getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);
        int[] score = new int[resultCount];
        int[] userID = new int[resultCount];
        int[] bestIndex = new int[resultCount];
        checkError(getLib().IEngine_FindFingerprintInMemory(user.getUserPointer(), fingerprintIndex, recordsInMemory.length, recordsInMemory, userID, bestIndex, score));
        int candidatesCount = realCandidatesCountInMemory(userID);
        SearchResult[] sr = new SearchResult[candidatesCount];
        for (int i = 0; i < candidatesCount; ++i) {
          sr[i] = new SearchResult();
          sr[i].score = score[i] & 0xFFFF;
          sr[i].totalMatches = score[i] >> 16;
          sr[i].userID = userID[i];
          sr[i].bestIndex = bestIndex[i];
        }
        return sr;
      }
    }, user, false);
  }

  /**
   * PluginLocation ordinals are sent as location ids: 0 for local, 1 for everywhere, 2 for server
   * only. The order must not change.
   */
  public enum PluginLocation {

    REGISTRATION_LOCAL,
    REGISTRATION_EVERYWHERE,
    REGISTRATION_SERVER_ONLY

  }

  /**
   * Registers a plugin.
   *
   * The registered plugin can be used through {@link #getPluginInfo} and {@link #extractPluginTemplate}.
   *
   * @param pluginPath Path to the plugin library.
   * @param pluginName Target name of plugin.
   * @param registrationLocation Where the plugin should be installed:
   * - REGISTRATION_LOCAL only the local connection
   * - REGISTRATION_EVERYWHERE everywhere
   * - REGISTRATION_SERVER_ONLY registers plugin only on server
   *
   * @return UID of registered plugin
   * @throws IDKitException if the operation fails
   */
  public int registerPlugin(String pluginPath, String pluginName, PluginLocation registrationLocation) throws IDKitException {
    select();
    IntByReference uid = new IntByReference();
    checkError(getLib().IEngine_RegisterPlugin(pluginPath, pluginName, registrationLocation.ordinal(), uid));
    return uid.getValue();
  }

  /**
   * Unregisters a plugin.
   *
   * @param pluginUID UID of a plugin
   * @param unregistrationLocation Where the plugin should be uninstalled
   *
   * @throws IDKitException if the operation fails
   */
  public void unregisterPlugin(int pluginUID, PluginLocation unregistrationLocation) throws IDKitException {
    select();
    checkError(getLib().IEngine_UnregisterPlugin(pluginUID, unregistrationLocation.ordinal()));
  }

  public static class PluginInfo {

    public byte majorVersion;
    public byte minorVersion;
    public int reservedInfo;
    public int implementedFunctions;
    public String description;

  }

  /**
   * Retrieves general information about the plugin registered with specified UID.
   *
   * @param pluginUID Unique identifier of a plugin
   *
   * @return General information about the plugin.
   * @throws IDKitException
   */
  public PluginInfo getPluginInfo(int pluginUID) throws IDKitException {
    select();
    PluginInfo info = new PluginInfo();
    ByteByReference majorVersion = new ByteByReference();
    ByteByReference minorVersion = new ByteByReference();
    IntByReference reservedInfo = new IntByReference();
    IntByReference implementedFunctions = new IntByReference();
    // The description buffer is fixed at IPLUGIN_DESCRIPTION_MAX_LEN bytes, and no size for it is
    // passed to the native call.
    byte[] desc = new byte[IPLUGIN_DESCRIPTION_MAX_LEN];
    checkError(getLib().IEngine_GetPluginInfo(pluginUID, majorVersion, minorVersion, reservedInfo, implementedFunctions, desc));
    info.majorVersion = majorVersion.getValue();
    info.minorVersion = minorVersion.getValue();
    info.reservedInfo = reservedInfo.getValue();
    info.implementedFunctions = implementedFunctions.getValue();
    // Decoded up to the first NUL, as the tag getters do.
    info.description = Native.toString(desc);
    return info;
  }

  /**
   * Extracts template(s) using plugin with specified UID.
   *
   * @param pluginUID Unique identifier of a plugin
   * @param inputData Source biometric image in native format.
   * @param reserved Can be 0.
   *
   * @return Extracted template data.
   * @throws IDKitException if the operation fails
   */
  public byte[] extractPluginTemplate(int pluginUID, byte[] inputData, int reserved) throws IDKitException {
    select();
    IntByReference len = new IntByReference(0);
    // The first call, with a null buffer, only reports the template length, and the second fills a
    // buffer of that length.
    checkError(getLib().IEngine_ExtractPluginTemplate(pluginUID, inputData, inputData.length, null, len, reserved));
    byte[] templateData = new byte[len.getValue()];
    checkError(getLib().IEngine_ExtractPluginTemplate(pluginUID, inputData, inputData.length, templateData, len, reserved));
    return templateData;
  }

  public static class PluginTemplateProperties {

    public int pluginUID;
    public byte templateType;
    public byte bioPosition;
    public byte templateQuality;
    public byte extractorMajorVersion;
    public byte extractorMinorVersion;

  }

  /**
   * Searches for the user among the users matching the query.
   *
   * @param user a user
   * @param query a query string
   * @return array of search results
   * @throws IDKitException
   */
  public SearchResult[] findUserByQuery(final User user, final String query) throws IDKitException {
    return handleUserAPICall(new Callable<SearchResult[]>() {
      @Override
      public SearchResult[] call() throws IDKitException {
        int count = getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);
        int[] uids = new int[count];
        int[] scores = new int[count];
        checkError(getLib().IEngine_FindUserByQuery(user.getUserPointer(), query, uids, scores));
        // The query searches count candidates with the database rule, which stops at the first ID
        // that is 0 or negative.
        int candidatesCount = realCandidatesCount(uids);
        SearchResult[] sr = new SearchResult[candidatesCount];
        for (int i = 0; i < candidatesCount; ++i) {
          sr[i] = new SearchResult();
          sr[i].score = scores[i] & 0xFFFF;
          sr[i].totalMatches = scores[i] >> 16;
          sr[i].userID = uids[i];
          sr[i].bestIndex = -1;
        }
        return sr;
      }
    }, user, false);
  }

  /**
   * Searches for a user with matching fingerprint among the users matching the query.
   *
   * @param user a user
   * @param index index of the fingerprint
   * @param query a query string
   * @return array of search results
   * @throws IDKitException
   */
  public SearchResult[] findFingerprintByQuery(final User user, final int index, final String query) throws IDKitException {
    return handleUserAPICall(new Callable<SearchResult[]>() {
      @Override
      public SearchResult[] call() throws IDKitException {
        int count = getParameter(IDKit.ConfigParameter.CFG_BEST_CANDIDATES_COUNT);
        int[] uids = new int[count];
        int[] scores = new int[count];
        int[] bestIndices = new int[count];
        checkError(getLib().IEngine_FindFingerprintByQuery(user.getUserPointer(), index, query, uids, bestIndices, scores));
        int candidatesCount = realCandidatesCount(uids);
        SearchResult[] sr = new SearchResult[candidatesCount];
        for (int i = 0; i < candidatesCount; ++i) {
          sr[i] = new SearchResult();
          sr[i].score = scores[i] & 0xFFFF;
          sr[i].totalMatches = scores[i] >> 16;
          sr[i].userID = uids[i];
          sr[i].bestIndex = bestIndices[i];
        }
        return sr;
      }
    }, user, false);
  }

  /**
   * Gets all user IDs that match the query.
   *
   * @param collection result collection of user IDs that match query
   * @param query query to execute
   * @throws IDKitException
   */
  public void getUserIDsByQuery(UserCollection collection, String query) throws IDKitException {
    select();
    // This is checked after select(), so a closed collection still causes a connection switch
    // first.
    collection.checkOpened();
    checkError(getLib().IEngine_GetUserIDsByQuery(collection.handle, query));
  }

  /**
   * Gets all user IDs for the connection
   *
   * @param collection result collection
   * @see UserCollection for more information
   * @throws IDKitException if the operation fails
   */
  public void getAllUserIDs(UserCollection collection) throws IDKitException {
    select();
    collection.checkOpened();
    checkError(getLib().IEngine_GetAllUserIDs(collection.handle));
  }

  private <T> T handleUserAPICall(Callable<T> callable, User user, boolean writeLock) throws IDKitException {
    // This is the single-user overload. It passes null as the second user, so only user's lock is
    // taken.
    return handleUserAPICall(callable, user, writeLock, null, false);
  }
  /**
   * A null user gets no lock, which is how the single-user overload leaves the second slot empty.
   */
  private static Lock lockOf(User user, boolean writeLock) {
    if (user == null) {
      return null;
    } else {
      return writeLock ? user.userLock.writeLock() : user.userLock.readLock();
    }
  }
  /**
   * Runs a native call that reads one or two User objects while holding their locks, and turns
   * every failure into an IDKitException. The locks are taken before this connection is selected,
   * and they stay held until the callable has returned or thrown.
   */
  private <T> T handleUserAPICall(Callable<T> callable, User user1, boolean writeLock1, User user2, boolean writeLock2) throws IDKitException {
    Lock lock1 = lockOf(user1, writeLock1);
    Lock lock2 = lockOf(user2, writeLock2);
    if (lock2 == null) {
      // With no second lock, user1 must not be null. lockOf returns null for a null user, so
      // this call would throw NullPointerException before anything is locked.
      lock1.lock();
    } else {
      // lock in a consistent order to avoid deadlocks
      if (Pointer.nativeValue(user1.user) < Pointer.nativeValue(user2.user)) {
        // When two users are involved, their locks are always taken in ascending order of native
        // user address. Two threads that match the same pair in opposite argument order therefore
        // lock in the same order and cannot deadlock.
        lock1.lock();
        lock2.lock();
      } else {
        // This branch also runs when both addresses are equal, for example when the same User is
        // passed as both arguments. In that case the same user's lock is acquired twice.
        lock2.lock();
        lock1.lock();
      }
    }
    // The open check is made only after the locks are held. It tests the user's state inside the
    // protected region rather than before it.
    try {
      user1.checkOpened();
      if (lock2 != null) {
        user2.checkOpened();
      }
    } catch (IllegalStateException ex) {
      // The try/finally below has not been entered yet, so the locks are released here.
      lock1.unlock();
      if (lock2 != null) {
        lock2.unlock();
      }
      throw ex;
    }
    try {
      select();
      return callable.call();
    } catch (Exception ex) {
      if (ex instanceof IDKitException) {
        throw (IDKitException) ex;
      } else {
        throw new IDKitException(ex);
      }
    } finally {
      // Both locks are released on every exit path, including exceptions. The release order does
      // not matter for deadlock avoidance, only the acquisition order does.
      if (lock2 == null) {
        lock1.unlock();
      } else {
        lock1.unlock();
        lock2.unlock();
      }
    }
  }
}
