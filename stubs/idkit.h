/*
 * Stand-in for the native IDKit engine (not the engine): shared declarations.
 * The project ships it because the real engine is a separate product; it runs no real biometric
 * algorithm, but computes every answer from what it is given.
 */
#ifndef IDKIT_STANDIN_H
#define IDKIT_STANDIN_H

#include <limits.h>
#include <stddef.h>
#include <stdint.h>

#define EXPORT __attribute__((visibility("default")))

enum {
  IENGINE_E_BADPARAM = 1101, IENGINE_E_NOFINGERPRINT = 1102, IENGINE_E_DBOPEN = 1111,
  IENGINE_E_DBFAILED = 1112, IENGINE_E_BLANKIMAGE = 1114, IENGINE_E_BADIMAGE = 1115,
  IENGINE_E_INIT = 1116, IENGINE_E_FILE = 1117, IENGINE_E_BADUSER = 1118, IENGINE_E_BADINDEX = 1119,
  IENGINE_E_MEMORY = 1120, IENGINE_E_NULLPARAM = 1121, IENGINE_E_NOIMAGE = 1123,
  IENGINE_E_INTERNAL = 1124, IENGINE_E_NONEXISTINGID = 1125, IENGINE_E_DUPLICATEID = 1126,
  IENGINE_E_BADUSERID = 1127, IENGINE_E_DBFULL = 1128, IENGINE_E_BADLICENSE = 1129,
  IENGINE_E_BADFORMAT = 1132, IENGINE_E_BADVALUE = 1133, IENGINE_E_BADTEMPLATE = 1135,
  IENGINE_E_QUERYSYNTAX = 1136, IENGINE_E_BADCRYPTKEY = 1140, IENGINE_E_USERFULL = 1142,
  IENGINE_E_NOTCONNECTED = 1204, IENGINE_E_NOTSUPPORTED = 1211, IENGINE_E_PLUGIN_UNKNOWN = 1301,
  IENGINE_E_PLUGIN_NOT_FOUND = 1302, IENGINE_E_PLUGIN_DUPLICATEID = 1303
};

#define CRYPT_KEY_LENGTH 32
#define PARAM_COUNT 20
#define CFG_BEST_CANDIDATES_COUNT 0
#define CFG_SIMILARITY_THRESHOLD 1
#define MAX_CONNECTIONS 16   /* besides the default connection */
#define USER_LIMIT 10000     /* users one database holds */
#define MAX_ITEMS 16         /* items of each kind in one user */
#define MAX_TAGS 64
#define MAX_PLUGINS 32
#define MAX_MINUTIAE 256
#define MAX_CRITICAL 16
#define MAX_SCORE 30000

/* Kinds of biometric items; bit (1 << kind) is the kind's MatchingModalities value. */
enum { K_FINGER, K_FACE, K_LARGE, K_IRIS, KINDS };

typedef struct { unsigned char *data; int len; } blob;
typedef struct { int w, h; unsigned char *px; } grey; /* 8-bit grey, rows top-down */

typedef struct {
  int position, imageType, quality;
  blob tmpl;
  grey image; /* fingerprints only; px NULL when absent */
} item;

typedef struct {
  int uid;
  unsigned char type, position, quality, major, minor;
  blob data;
} ptemplate;

typedef struct user {
  item items[KINDS][MAX_ITEMS];
  int count[KINDS];
  ptemplate plugin[MAX_ITEMS];
  int pluginCount;
  blob custom;
  char *tagName[MAX_TAGS], *tagValue[MAX_TAGS];
  int tagCount;
} user;

typedef struct { int id; blob rec; } record; /* rec: the serialised user, images included */

typedef struct conn {
  int open, generation;
  int param[PARAM_COUNT];
  unsigned char key[CRYPT_KEY_LENGTH];
  int hasKey;
  char *path; /* NULL until Connect */
  record *recs;
  int nrecs;
} conn;

typedef struct {
  unsigned char angle; int16_t x, y; unsigned char type, quality;
} IENGINE_MINUTIAE;
typedef struct {
  unsigned char angle; int16_t x, y; unsigned char type;
} IENGINE_CRITICAL_POINT;

/* module.c: state, locking and the error path every export ends on */
extern int g_inited;
extern conn g_conns[MAX_CONNECTIONS + 1];
void lock_state(void);
int finish(const char *fn, int rc); /* logs a failure, unlocks, returns rc */
conn *current(void);
void reset_plugins(void);
#define BEGIN lock_state(); if (!g_inited) return finish(__func__, IENGINE_E_INIT)
#define END(rc) return finish(__func__, (rc))
#define TRY(expr) do { int rc_ = (expr); if (rc_) END(rc_); } while (0)

/* two-call buffers: NULL reports the size; otherwise *length is the capacity */
int put_out(const void *src, int n, void *dst, int *length);

/* image.c */
int decode_image(const unsigned char *data, int len, grey *out);
int encode_image(const grey *img, int format, blob *out);
int read_file(const char *path, blob *out);
int write_file(const char *path, const void *data, int len);
int check_raw(const unsigned char *raw, int w, int h, int channels, grey *out);
int image_length(const unsigned char *data, int *len);
int make_template(const grey *img, int kind, int position, blob *out);
int template_check(const unsigned char *t, int kind);
int template_size(const unsigned char *t);
int template_minutiae(const unsigned char *t, IENGINE_MINUTIAE *m);
int template_critical(const unsigned char *t, IENGINE_CRITICAL_POINT *p);
int cut_template(const unsigned char *t, int maxSize, blob *out);
int match_templates(const blob *a, const blob *b);
void transformation(const blob *a, const blob *b, int *dx, int *dy, unsigned char *dAngle);
void minutiae_image(const grey *img, const unsigned char *t, grey *out);
int analyse_class(const grey *img);
int analyse_presence(const grey *img);
#define T_HEADER 16
#define T_GRID 256

/* user.c */
void blob_free(blob *b);
int blob_set(blob *b, const void *data, int len);
void item_free(item *it);
int item_copy(item *dst, const item *src, int withImage);
void user_clear(user *u);
int user_copy(user *dst, const user *src, int withImages);
int user_empty(const user *u);
const char *tag_get(const user *u, const char *name);
int plugin_known(int uid);
#define ADD INT_MIN /* index that appends */
int add_template(user *u, int kind, int index, const unsigned char *t, int length, int position);

/* store.c */
int serialize(const user *u, int withImages, blob *out);
int deserialize(const unsigned char *data, user *u);
int find_record(conn *c, int id);
int db_connect(conn *c, const char *path);
void db_close(conn *c);
int record_user(conn *c, int id, user *u);
int query_parse(const char *q, char names[][64], char values[][256], int *n);
int query_match(const user *u, char names[][64], char values[][256], int n);

#endif
