package com.bribetra.idkit;

/**
 * Error codes returned by all {@link IDKit}.
 */
public class IDKitErrorCodes {
/// \defgroup errors IDKit Error Codes
/// \{
/// \note Only some of the functions of IDKit return IENGINE_E_* error codes. Exact list of return codes is described to each function separately.

   //:::::::::::::::
   // BASIC
   //:::::::::::::::

   /**
    * No error occurred.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NOERROR = 0;

   /**
    * Invalid function parameter.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADPARAM = 1101;

   /**
    * Fingerprint is not present in the SDUser object.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NOFINGERPRINT = 1102;

   /**
    * Error while opening a user database.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_DBOPEN = 1111;

   /**
    * Error while accessing a user database.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_DBFAILED = 1112;

   /**
    * IEngineDatabaseClient does not have permission to connect directly to the user database.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_DBACCESSDENIED = 1113;

   /**
    * Biometric image has no actual data.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BLANKIMAGE = 1114;

   /**
    * Biometric image format is invalid.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADIMAGE = 1115;

   /**
    * IDKit module has not been properly initialized (\ref Reference/IDKit.network.md "IDKitClient" object method \ref Reference/IDKit.network.md#IEngineDatabaseClient_Connect "Connect" failed, \ref IDKit::initModule "IDKit::initModule()" function has not been called yet or \ref IDKit::setLicense "IDKit::setLicense()" has not been called yet).
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_INIT = 1116;

   /**
    * File not found, access denied or other file error.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_FILE = 1117;

   /**
    * User object is empty (contains no data).
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADUSER = 1118;

   /**
    * Invalid array index (V5 API compatibility function parameter).
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADINDEX = 1119;

   /**
    * Memory allocation failed.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_MEMORY = 1120;

   /**
    * URL, path or file name is empty (or NULL), or password is NULL (when IDKitClient object is initialized from string).
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NULLPARAM = 1121;

   /**
    * Error which does not fall into another categories.
    * Get detailed error description using \ref IDKit::getServerLastErrorMessage "IDKit::getServerLastErrorMessage()" called on  \ref Reference/IDKit.network.md "IDKitClient" object.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_OTHER = 1122;

   /**
    * Biometric image is not provided (empty SDUser object or missing media object).
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NOIMAGE = 1123;

   /**
    * Error occurred during processing of an image.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_INTERNAL = 1124;

   /**
    * User ID is not present in the database (or corresponding ID was not found in collection).
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NONEXISTINGID = 1125;

   /**
    * Duplicate external ID was provided for the SDUser to be registered.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_DUPLICATEID = 1126;

   /**
    * External ID is not present in the database.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADUSERID = 1127;

   /**
    * User could not be registered, because user limit set by IDKit license was reached.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_DBFULL = 1128;

   /**
    * Invalid or expired license file.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADLICENSE = 1129;

   /**
    * Other error related to software licensing.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_EXPIREDLICENSE = 1130;

   /**
    * DLL file is missing.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_MISSINGDLL = 1131;

   /**
    * Invalid value was provided for VII_Type, VIT_BioCode, VIT_ImageFormat... contstant (first 3 letters define constant type).
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADFORMAT = 1132;

   /**
    * Invalid value 
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADVALUE = 1133;

   /**
    * User object with raw template (SDUser::RT_RAW) passed into function which requires original image of face or fingerprint.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADTEMPLATE = 1135;

   /**
    * Error occurred during processing of authentication key.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_BADCRYPTKEY = 1140;

   //:::::::::::::::
   // SERVICE
   //:::::::::::::::

   /**
    * Service failed to start.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_SRVFAILED = 1201;

   /**
    * Socket creation error or cannot complete the operation checking for MIDL events.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_CONSTR = 1202;

   /**
    * Connection has been already established when \ref Reference/IDKit.network.md#IEngineDatabaseClient_Connect "Connect" function was called.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_CONTYPE = 1203;

   /**
    * Connection between client and server was not established or \ref Reference/IDKit.network.md#IEngineDatabaseClient_Disconnect "Disconnect" method was called.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NOTCONNECTED = 1204;

   /**
    * Service limit for max. number of clients reached. Maximum number of clients is set by IDKit license for given edition.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_MAXCLIENTS = 1205;

   /**
    * Cannot connect to server.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NONODE = 1206;

   /**
    * Server closed.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NODEDISCONNECTED = 1207;

   /**
    * Too high server load. Try again later.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_TEMPORARY = 1208;

   /**
    * Client and service versions mismatch.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_PROTOCOL = 1209;

   /**
    * The password is invalid for entry.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_PASSWORD = 1210;

   /**
    * Requested functionality is not supported.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_NOTSUPPORTED =1211;

   /**
    * SOAP communication failed.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_SOAPFAILED = 1212;

   //:::::::::::::::
   // PLUGIN
   //:::::::::::::::

   /**
    * Plugin can not be loaded with a given license.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_PLUGIN_CANNOT_LOAD = 1300;

   /**
    * Plugin UID is unknown.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_PLUGIN_UNKNOWN = 1301;

   /**
    * Plugin UID not found.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_PLUGIN_NOT_FOUND =1302;

   /**
    * Plugin with same UID is already loaded.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_PLUGIN_DUPLICATEID = 1303;

   /**
    * Plugin cannot be loaded due to an UID inconsistency.
    * @see IDKit#getLastError()
    * @see IDKitException#getErrorCode()
    */
   public final static int IENGINE_E_PLUGIN_UID_INCONSISTENCY =1304;

   //crypto key length
   public final static int CRYPT_KEY_LENGTH = 32;

/// \}

}
