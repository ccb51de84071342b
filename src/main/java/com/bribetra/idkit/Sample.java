package com.bribetra.idkit;

/**
 * Sample program demonstrating some basic usage of Java IDKit.
 */
public class Sample {

    /**
     * Order matters here: initModule comes first, the user is closed before the IDKit connection,
     * and terminateModule runs last.
     */
    public static void main(String[] args) throws Exception {

        // MUST BE CALLED BEFORE USE OF IDKIT FUNCTIONALITY:
        IDKit.initModule();

        // SEE :java:ivar:`com.bribetra.idkit.IDKit`
        IDKit idkit = new IDKit();

        // GET VERSION OF IDKIT:
        System.out.println("IDKit version: " + IDKit.getVersionInfo());

        // SEE :java:ivar:`com.bribetra.idkit.IDKit.Config`
        idkit.setParameter(IDKit.ConfigParameter.CFG_SIMILARITY_THRESHOLD, 12000);
        System.out.println("Similarity threshold: " + idkit.getParameter(IDKit.ConfigParameter.CFG_SIMILARITY_THRESHOLD));

        // SET AUTHENTICATION KEY
        byte[] cryptKey = new byte[IDKit.CRYPT_KEY_LENGTH];
        // Fills every byte of the key with its own index (0, 1, ..., 31).
        for (int i = 0; i < IDKit.CRYPT_KEY_LENGTH; i++) cryptKey[i] = (byte) i;
        idkit.setCryptKey(cryptKey);

        // MANDATORY TO CONNECT TO DATABASE BEFORE DOING ANY OPERATIONS
        idkit.connect("idkit.db");

        // DELETE ALL USERS FROM THE CONNECTED DATABASE:
        idkit.clearDatabase();

        // CREATE AN INSTANCE OF THE USER CLASS
        User user = new User(idkit);

        // SEE :java:ivar:`com.bribetra.idkit.IDKit.FingerPosition`
        // ADDS A FINGERPRINT TO AN USER OBJECT FROM A BITMAP FILE
        user.addFingerprintFromFile(IDKit.FingerPosition.LEFT_INDEX, "01_li.bmp");

        // ENROLLS USER OBJECT, AUTOMATICALLY ASSIGNS NEW ID
        int userID = idkit.registerUser(user);

        // ENROLLED USER OBJECT HAS NEW ID
        System.out.println("User was registered under id " + userID);

        // SAMPLE CUSTOM DATA
        byte[] customData = new byte[]{'H', 'e', 'l', 'l', 'o', 0};

        // STORES CUSTOM DATA OBJECT IN USER OBJECT
        user.setCustomData(customData);

        // UPDATE USER OBJECT IN DATABASE ONLY (CUSTOM DATA INCLUDED)
        idkit.updateUser(user, userID);

        // DELETES DATA FROM USER OBJECT
        user.clear();

        // SAMPLE ENROLLMENT WITH USER-SPECIFIED ID
        user.addFingerprintFromFile(IDKit.FingerPosition.RIGHT_INDEX, "01_ri.bmp");
        // clearDatabase above empties the database on every run, so the fixed ID 555 is always
        // free here.
        idkit.registerUserAs(user, 555);

        // SAMPLE READ USER OBJECT DATA
        user = idkit.getUser(userID);

        // GET CUSTOM DATA
        customData = user.getCustomData();

        // CUSTOM DATA LENGTH AND CUSTOM DATA VALUE
        System.out.println("Custom data length: " + customData.length + " bytes");
        // The trailing 0 byte is counted, so the length shows 6 and the string ends with a NUL
        // char. Bytes are decoded with the platform default charset.
        System.out.println("Custom data string: " + new String(customData));

        // READ LICENSE CONTENT:
        // LIMIT OF USERS SET BY LICENSE:
        System.out.println("Maximum number of users allowed by active IDKit license: " + idkit.getUserLimit());

        // NUMBER OF CURRENTLY ENROLLED USERS:
        System.out.println("Number of users currently registered in the database: " + idkit.getUserCount());

        // SAMPLE LIST OF USER'S IDS:
        int ids[] = idkit.getUserIDs(idkit.getUserCount());
        // The current user count is passed as the number of IDs to fetch. After the two
        // registrations above, that is userID and 555.
        System.out.print("ID list of users registered in the database: ");
        for (int i = 0; i < ids.length; i++) System.out.print(ids[i] + " ");
        System.out.println("");

        // READ AGAIN FROM DATABASE:
        user = idkit.getUser(555);

        // SAVE FINGERPRINT MINUTIAE IMAGE

        // SEE JAVA:class:`com.bribetra.idkit.IDKit.ImageFormat`
        user.saveMinutiaeImage(0, IDKit.ImageFormat.BMP, "01_ri_minutiae.bmp");

        // ACCESS SINGLE FINGERPRINT MINUTIAE
        MinutiaPoint minutiae[] = user.getMinutiaePoints(0);

        // minutiae[0] throws ArrayIndexOutOfBoundsException if the image yielded no minutiae.
        System.out.println("Total minutiae count: " + minutiae.length);
        System.out.println("Coordinates and angle of the first minutiae (x, y, angle): "
                        + minutiae[0].getX() + " "
                        + minutiae[0].getY() + " "
                        + minutiae[0].getAngle360() );

        // DISCONNECTS USER OBJECT:
        user.close();

        // CLOSES CONNECTION TO THE DATABASE:
        idkit.close();

        // TERMINATE MODULE OF IDKIT:
        IDKit.terminateModule();
    }
}
