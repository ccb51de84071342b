/*
 * Stand-in for the native IDKit engine (not the engine): module state, errors, version, licence
 * (none: every licence is refused), connections and their parameters.
 */
#define _GNU_SOURCE
#include "idkit.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* The stand-in's own defaults, by ConfigParameter ordinal. */
static const int DEFAULT_PARAMS[PARAM_COUNT] = {
  5,     /* CFG_BEST_CANDIDATES_COUNT */
  12000, /* CFG_SIMILARITY_THRESHOLD */
  0,     /* CFG_SCANNER_TYPE */
  500,   /* CFG_RESOLUTION_DPI */
  180,   /* CFG_MAX_ROTATION */
  1,     /* CFG_STORE_IMAGES */
  0,     /* CFG_IDENTIFICATION_SPEED */
  0,     /* CFG_NETWORK_COMPRESSION */
  0,     /* CFG_LOG_LEVEL */
  1,     /* CFG_MIN_MATCHING_FINGERPRINTS */
  0,     /* CFG_MAX_TEMPLATE_SIZE */
  10,    /* CFG_JPEG2K_COMPRESSION_RATIO */
  75,    /* CFG_WSQ_BITRATE */
  0,     /* CFG_DB_IMAGE_FORMAT */
  1,     /* CFG_LOAD_IMAGES */
  1,     /* CFG_MAX_ODBC_LOADING_THREADS */
  0,     /* CFG_ICS_TEMPLATE_VERSION */
  1,     /* CFG_EXTRACT_CRITICAL_POINTS */
  0,     /* CFG_EXTRACTOR_ALGORITHM */
  0      /* CFG_IFACE_DETECT_FORCED */
};

int g_inited = 0;
conn g_conns[MAX_CONNECTIONS + 1]; /* [0] is the default connection */
static pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static FILE *g_log = NULL;
static __thread conn *t_selected = NULL;
static __thread int t_generation = 0;

static const struct { int code; const char *text; } MESSAGES[] = {
  {0, "No error"}, {1101, "Bad function parameter"}, {1102, "No fingerprint"},
  {1111, "Failed to open the database"}, {1112, "Database error"}, {1113, "Database access denied"},
  {1114, "Blank image"}, {1115, "Bad image"}, {1116, "Module not initialized"},
  {1117, "File error"}, {1118, "Bad or empty user"}, {1119, "Bad index"},
  {1120, "Memory error or buffer too small"}, {1121, "Null parameter"}, {1122, "Other error"},
  {1123, "No image"}, {1124, "Internal error"}, {1125, "Non-existing user ID"},
  {1126, "Duplicate user ID"}, {1127, "Bad user ID"}, {1128, "Database full"},
  {1129, "Bad license"}, {1130, "Expired license"}, {1131, "Missing library"},
  {1132, "Bad format"}, {1133, "Bad value"}, {1134, "Inconsistent size"},
  {1135, "Bad template"}, {1136, "Query syntax error"}, {1137, "Incompatible template"},
  {1138, "Search index error"}, {1140, "Bad crypt key"}, {1141, "SSL error"},
  {1142, "User is full"}, {1143, "Database table missing"}, {1144, "Bad database version"},
  {1160, "No templates"}, {1161, "No faces"}, {1201, "Server failed"},
  {1202, "Bad connection string"}, {1203, "Unknown connection type"}, {1204, "Not connected"},
  {1205, "Maximum clients reached"}, {1206, "Cannot connect to server"},
  {1207, "Node disconnected"}, {1208, "Temporary error"}, {1209, "Protocol error"},
  {1210, "Bad password"}, {1211, "Not supported"}, {1212, "SOAP error"},
  {1300, "Plugin cannot be loaded"}, {1301, "Unknown plugin"}, {1302, "Plugin not found"},
  {1303, "Duplicate plugin"}, {1304, "Plugin UID inconsistency"}
};

EXPORT const char *IEngine_GetErrorMsg(int code) {
  for (size_t i = 0; i < sizeof MESSAGES / sizeof MESSAGES[0]; i++)
    if (MESSAGES[i].code == code) return MESSAGES[i].text;
  return "Unknown error";
}

void lock_state(void) { pthread_mutex_lock(&g_lock); }

int finish(const char *fn, int rc) {
  if (rc && g_log) {
    fprintf(g_log, "%s: error %d: %s\n", fn, rc, IEngine_GetErrorMsg(rc));
    fflush(g_log);
  }
  pthread_mutex_unlock(&g_lock);
  return rc;
}

int put_out(const void *src, int n, void *dst, int *length) {
  if (!length) return IENGINE_E_NULLPARAM;
  if (dst) {
    if (*length < n) return IENGINE_E_MEMORY;
    memcpy(dst, src, n);
  }
  *length = n;
  return 0;
}

static void conn_reset(conn *c) {
  db_close(c);
  memcpy(c->param, DEFAULT_PARAMS, sizeof DEFAULT_PARAMS);
  c->hasKey = 0;
  c->generation++;
}

/* The connection this thread selected; the default one when it was closed since. */
conn *current(void) {
  conn *c = t_selected;
  if (!c || !c->open || c->generation != t_generation) return &g_conns[0];
  return c;
}

EXPORT int IEngine_InitModule(void) {
  lock_state();
  if (!g_inited) {
    g_inited = 1;
    g_conns[0].open = 1;
    memcpy(g_conns[0].param, DEFAULT_PARAMS, sizeof DEFAULT_PARAMS);
  }
  END(0);
}

EXPORT int IEngine_InitClient(const char *connectionString) {
  IEngine_InitModule();
  BEGIN;
  END(db_connect(&g_conns[0], connectionString));
}

EXPORT int IEngine_InitWithLicense(const unsigned char *license, int length) {
  lock_state();
  END(IENGINE_E_BADLICENSE);
}

EXPORT int IEngine_InitWithChallenge(const unsigned char *challenge, int *challengeSize,
                                     const unsigned char *hmac, int hmacLength) {
  lock_state();
  END(IENGINE_E_BADLICENSE);
}

EXPORT void IEngine_TerminateModule(void) {
  lock_state();
  for (int i = 0; i <= MAX_CONNECTIONS; i++) {
    conn_reset(&g_conns[i]);
    g_conns[i].open = 0;
  }
  reset_plugins();
  g_inited = 0;
  finish(__func__, 0);
}

typedef struct { int Major, Minor; } IENGINE_VERSION;

EXPORT void IEngine_GetVersionInfo(IENGINE_VERSION *version) {
  if (version) {
    version->Major = 1;
    version->Minor = 0;
  }
}

EXPORT const char *IEngine_GetProductString(void) {
  return "IDKit stand-in 1.0 (not the biometric engine)";
}

EXPORT int IEngine_SetLogFile(const char *filePath) {
  lock_state();
  FILE *f = NULL;
  if (filePath && !(f = fopen(filePath, "a"))) END(IENGINE_E_FILE);
  if (g_log) fclose(g_log);
  g_log = f;
  END(0);
}

static int hardware_id(unsigned char *id) {
  FILE *f = fopen("/etc/machine-id", "r");
  int n = 0;
  if (f) {
    n = (int) fread(id, 1, 64, f);
    fclose(f);
    while (n > 0 && (id[n - 1] == '\n' || id[n - 1] == '\r')) n--;
  }
  if (n == 0) {
    long h = gethostid();
    memcpy(id, &h, 4);
    n = 4;
  }
  return n;
}

EXPORT int IEngine_GetHardwareId(unsigned char *hwId, int *length) {
  unsigned char id[64];
  lock_state();
  END(put_out(id, hardware_id(id), hwId, length));
}

EXPORT int IEngine_GetLicenseInformation(unsigned char *hwId, int *hwIdLength, unsigned char *clientId,
    int *clientIdLength, int *userLimit, int *clientLimit, int *year, int *month, int *day,
    char *licenseFileLocation) {
  unsigned char id[64];
  BEGIN;
  TRY(put_out(id, hardware_id(id), hwId, hwIdLength));
  TRY(put_out("", 0, clientId, clientIdLength));
  if (userLimit) *userLimit = USER_LIMIT;
  if (clientLimit) *clientLimit = MAX_CONNECTIONS;
  if (year) *year = 0;
  if (month) *month = 0;
  if (day) *day = 0;
  if (licenseFileLocation) licenseFileLocation[0] = 0;
  END(0);
}

/* A handle is the slot with its generation, so a handle closed before is unknown even when its
 * slot is in use again. */
EXPORT void *IEngine_InitConnection(void) {
  lock_state();
  intptr_t handle = 0;
  for (int i = 1; g_inited && i <= MAX_CONNECTIONS && !handle; i++) {
    if (!g_conns[i].open) {
      conn_reset(&g_conns[i]);
      g_conns[i].open = 1;
      handle = (intptr_t) g_conns[i].generation << 8 | i;
    }
  }
  finish(__func__, handle ? 0 : IENGINE_E_INIT);
  return (void *) handle;
}

static conn *known(void *handle) {
  intptr_t h = (intptr_t) handle, slot = h & 255;
  if (slot < 1 || slot > MAX_CONNECTIONS) return NULL;
  conn *c = &g_conns[slot];
  return c->open && c->generation == (h >> 8) ? c : NULL;
}

EXPORT int IEngine_SelectConnection(void *handle) {
  BEGIN;
  conn *c = handle ? known(handle) : NULL;
  if (handle && !c) END(IENGINE_E_BADPARAM);
  t_selected = c;
  t_generation = c ? c->generation : 0;
  END(0);
}

EXPORT int IEngine_CloseConnection(void *handle) {
  BEGIN;
  conn *c = known(handle);
  if (!c) END(IENGINE_E_BADPARAM);
  conn_reset(c);
  c->open = 0;
  END(0);
}

EXPORT int IEngine_SetParameter(int parameter, int value) {
  BEGIN;
  if (parameter < 0 || parameter >= PARAM_COUNT) END(IENGINE_E_BADPARAM);
  if (parameter == CFG_BEST_CANDIDATES_COUNT && value <= 0) END(IENGINE_E_BADVALUE);
  current()->param[parameter] = value;
  END(0);
}

EXPORT int IEngine_GetParameter(int parameter, int *value) {
  BEGIN;
  if (parameter < 0 || parameter >= PARAM_COUNT) END(IENGINE_E_BADPARAM);
  if (!value) END(IENGINE_E_NULLPARAM);
  *value = current()->param[parameter];
  END(0);
}

EXPORT int IEngine_SetCryptKey(const unsigned char *key) {
  BEGIN;
  conn *c = current();
  c->hasKey = key != NULL;
  if (key) memcpy(c->key, key, CRYPT_KEY_LENGTH);
  END(0);
}
