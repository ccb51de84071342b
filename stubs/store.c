/*
 * Stand-in for the native IDKit engine (not the engine): the stand-in's own formats for serialised
 * users and user templates, and its database: one file a connection, rewritten after each change.
 *
 * Serialised user: "IKU1", u32 total length; for each kind a u32 count and per item position,
 * image type, quality, template (u32 length + bytes), image width, height (0 when absent) and
 * pixels; plugin templates; custom data; tags. Database file: "IKDB", u32 count, then per record
 * i32 id, u32 length and the serialised user, XORed with the connection's crypt key when it has one.
 */
#include "idkit.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { unsigned char *d; int len, cap; } writer;
typedef struct { const unsigned char *d; int pos, len, bad; } reader;

static void w_bytes(writer *w, const void *p, int n) {
  if (w->len + n > w->cap) {
    w->cap = (w->len + n) * 2 + 64;
    w->d = realloc(w->d, w->cap);
  }
  memcpy(w->d + w->len, p, n);
  w->len += n;
}

static void w32(writer *w, int v) { w_bytes(w, &v, 4); }

static const unsigned char *r_bytes(reader *r, int n) {
  if (r->bad || n < 0 || r->pos + n > r->len) {
    r->bad = 1;
    return NULL;
  }
  r->pos += n;
  return r->d + r->pos - n;
}

static int r32(reader *r) {
  const unsigned char *p = r_bytes(r, 4);
  int v = 0;
  if (p) memcpy(&v, p, 4);
  return v;
}

static void w_blob(writer *w, const void *p, int n) {
  w32(w, n);
  w_bytes(w, p, n);
}

static char *r_string(reader *r) {
  int n = r32(r);
  const unsigned char *p = r_bytes(r, n);
  char *s = p ? strndup((const char *) p, n) : NULL;
  return s;
}

/* The length a blob of the stand-in's own formats carries after its 4-byte magic. */
static int carried_length(const unsigned char *d) {
  int len;
  memcpy(&len, d + 4, 4);
  return len;
}

int serialize(const user *u, int withImages, blob *out) {
  writer w = {0};
  w_bytes(&w, "IKU1", 4);
  w32(&w, 0);
  for (int k = 0; k < KINDS; k++) {
    w32(&w, u->count[k]);
    for (int i = 0; i < u->count[k]; i++) {
      const item *it = &u->items[k][i];
      int image = withImages && it->image.px;
      w32(&w, it->position);
      w32(&w, it->imageType);
      w32(&w, it->quality);
      w_blob(&w, it->tmpl.data, it->tmpl.len);
      w32(&w, image ? it->image.w : 0);
      w32(&w, image ? it->image.h : 0);
      if (image) w_bytes(&w, it->image.px, it->image.w * it->image.h);
    }
  }
  w32(&w, u->pluginCount);
  for (int i = 0; i < u->pluginCount; i++) {
    const ptemplate *p = &u->plugin[i];
    unsigned char props[5] = {p->type, p->position, p->quality, p->major, p->minor};
    w32(&w, p->uid);
    w_bytes(&w, props, 5);
    w_blob(&w, p->data.data, p->data.len);
  }
  w_blob(&w, u->custom.data, u->custom.len);
  w32(&w, u->tagCount);
  for (int i = 0; i < u->tagCount; i++) {
    w_blob(&w, u->tagName[i], (int) strlen(u->tagName[i]));
    w_blob(&w, u->tagValue[i], (int) strlen(u->tagValue[i]));
  }
  memcpy(w.d + 4, &w.len, 4);
  out->data = w.d;
  out->len = w.len;
  return 0;
}

/* Replaces u's content with the serialised user at data; corrupt data leaves u as it was. */
int deserialize(const unsigned char *data, user *u) {
  if (!data) return IENGINE_E_NULLPARAM;
  if (memcmp(data, "IKU1", 4)) return IENGINE_E_BADTEMPLATE;
  reader r = {data, 8, carried_length(data), 0};
  user tmp = {0};
  for (int k = 0; k < KINDS && !r.bad; k++) {
    int n = r32(&r);
    r.bad |= n < 0 || n > MAX_ITEMS;
    for (; tmp.count[k] < n && !r.bad; tmp.count[k]++) {
      item *it = &tmp.items[k][tmp.count[k]];
      it->position = r32(&r);
      it->imageType = r32(&r);
      it->quality = r32(&r);
      int tlen = r32(&r);
      const unsigned char *t = r_bytes(&r, tlen);
      r.bad |= !t || tlen < T_HEADER + 2 * T_GRID || template_check(t, k) || template_size(t) != tlen;
      if (!r.bad) blob_set(&it->tmpl, t, tlen);
      int w = r32(&r), h = r32(&r);
      const unsigned char *px = r_bytes(&r, w > 0 && h > 0 && w < 16384 && h < 16384 ? w * h : 0);
      r.bad |= w < 0 || h < 0;
      if (px && w > 0 && h > 0 && !r.bad) {
        it->image.w = w;
        it->image.h = h;
        it->image.px = malloc((size_t) w * h);
        memcpy(it->image.px, px, (size_t) w * h);
      }
    }
  }
  int plugins = r32(&r);
  r.bad |= plugins < 0 || plugins > MAX_ITEMS;
  for (; tmp.pluginCount < plugins && !r.bad; tmp.pluginCount++) {
    ptemplate *p = &tmp.plugin[tmp.pluginCount];
    p->uid = r32(&r);
    const unsigned char *props = r_bytes(&r, 5);
    int n = r32(&r);
    const unsigned char *d = r_bytes(&r, n);
    if (props && d) {
      p->type = props[0];
      p->position = props[1];
      p->quality = props[2];
      p->major = props[3];
      p->minor = props[4];
      blob_set(&p->data, d, n);
    }
  }
  int n = r32(&r);
  const unsigned char *custom = r_bytes(&r, n);
  if (custom && n > 0) blob_set(&tmp.custom, custom, n);
  int tags = r32(&r);
  r.bad |= tags < 0 || tags > MAX_TAGS;
  for (; tmp.tagCount < tags && !r.bad; tmp.tagCount++) {
    tmp.tagName[tmp.tagCount] = r_string(&r);
    tmp.tagValue[tmp.tagCount] = r_string(&r);
  }
  if (r.bad || r.pos != r.len) {
    user_clear(&tmp);
    return IENGINE_E_BADTEMPLATE;
  }
  user_clear(u);
  *u = tmp;
  return 0;
}

EXPORT int IEngine_SerializeUser(user *u, unsigned char flags, unsigned char *data, int *length) {
  blob b;
  BEGIN;
  if (!u) END(IENGINE_E_NULLPARAM);
  serialize(u, flags == 1, &b);
  int rc = put_out(b.data, b.len, data, length);
  blob_free(&b);
  END(rc);
}

EXPORT int IEngine_DeserializeUser(user *u, const unsigned char *data) {
  BEGIN;
  if (!u) END(IENGINE_E_NULLPARAM);
  END(deserialize(data, u));
}

/* ---- user templates: "IKX1", u32 total, u8 format, u8 count, per fingerprint u8 position and
 * the template (u32 length + bytes) ---- */

EXPORT int IEngine_ExportUserTemplate(user *u, int format, unsigned char *t, int *length) {
  BEGIN;
  if (!u) END(IENGINE_E_NULLPARAM);
  if (format < 1 || format > 5) END(IENGINE_E_BADPARAM);
  if (!u->count[K_FINGER]) END(IENGINE_E_NOFINGERPRINT);
  writer w = {0};
  unsigned char head[2] = {(unsigned char) format, (unsigned char) u->count[K_FINGER]};
  w_bytes(&w, "IKX1", 4);
  w32(&w, 0);
  w_bytes(&w, head, 2);
  for (int i = 0; i < u->count[K_FINGER]; i++) {
    unsigned char position = (unsigned char) u->items[K_FINGER][i].position;
    w_bytes(&w, &position, 1);
    w_blob(&w, u->items[K_FINGER][i].tmpl.data, u->items[K_FINGER][i].tmpl.len);
  }
  memcpy(w.d + 4, &w.len, 4);
  int rc = put_out(w.d, w.len, t, length);
  free(w.d);
  END(rc);
}

EXPORT int IEngine_ImportUserTemplate(user *u, int format, const unsigned char *t) {
  BEGIN;
  if (!u || !t) END(IENGINE_E_NULLPARAM);
  if (format < 1 || format > 5) END(IENGINE_E_BADPARAM);
  if (memcmp(t, "IKX1", 4)) END(IENGINE_E_BADTEMPLATE);
  reader r = {t, 8, carried_length(t), 0};
  const unsigned char *head = r_bytes(&r, 2);
  if (!head) END(IENGINE_E_BADTEMPLATE);
  if (head[0] != format) END(IENGINE_E_BADFORMAT);
  item items[MAX_ITEMS] = {{0}};
  int n = 0;
  for (; n < head[1] && n < MAX_ITEMS && !r.bad; n++) {
    const unsigned char *position = r_bytes(&r, 1);
    int len = r32(&r);
    const unsigned char *d = r_bytes(&r, len);
    r.bad |= !d || len < T_HEADER + 2 * T_GRID || template_check(d, K_FINGER) || template_size(d) != len;
    if (!r.bad) {
      items[n].position = *position;
      items[n].quality = d[8];
      blob_set(&items[n].tmpl, d, len);
    }
  }
  if (r.bad || n != head[1]) {
    for (int i = 0; i < n; i++) item_free(&items[i]);
    END(IENGINE_E_BADTEMPLATE);
  }
  for (int i = 0; i < u->count[K_FINGER]; i++) item_free(&u->items[K_FINGER][i]);
  memcpy(u->items[K_FINGER], items, sizeof items);
  u->count[K_FINGER] = n;
  END(0);
}

EXPORT int IEngine_ExportCompactTemplate(user *u, int index, int maxTemplateSize, unsigned char *t, int *length) {
  blob b = {0};
  BEGIN;
  if (!u) END(IENGINE_E_NULLPARAM);
  if (index < 0 || index >= u->count[K_FINGER]) END(IENGINE_E_BADINDEX);
  TRY(cut_template(u->items[K_FINGER][index].tmpl.data, maxTemplateSize, &b));
  int rc = put_out(b.data, b.len, t, length);
  blob_free(&b);
  END(rc);
}

EXPORT int IEngine_ImportCompactTemplate(user *u, const unsigned char *t, int position) {
  BEGIN;
  if (!u) END(IENGINE_E_NULLPARAM);
  if (position < 0 || position > 10) END(IENGINE_E_BADPARAM);
  TRY(template_check(t, K_FINGER));
  END(add_template(u, K_FINGER, ADD, t, template_size(t), position));
}

/* ---- the database ---- */

static void crypt(const conn *c, unsigned char *d, int n) {
  for (int i = 0; c->hasKey && i < n; i++) d[i] ^= c->key[i % CRYPT_KEY_LENGTH];
}

static int db_save(conn *c) {
  writer w = {0};
  w_bytes(&w, "IKDB", 4);
  w32(&w, c->nrecs);
  for (int i = 0; i < c->nrecs; i++) {
    w32(&w, c->recs[i].id);
    int at = w.len + 4;
    w_blob(&w, c->recs[i].rec.data, c->recs[i].rec.len);
    crypt(c, w.d + at, c->recs[i].rec.len);
  }
  int rc = write_file(c->path, w.d, w.len) ? IENGINE_E_DBFAILED : 0;
  free(w.d);
  return rc;
}

void db_close(conn *c) {
  for (int i = 0; i < c->nrecs; i++) blob_free(&c->recs[i].rec);
  free(c->recs);
  free(c->path);
  c->recs = NULL;
  c->nrecs = 0;
  c->path = NULL;
}

static int db_load(conn *c, const blob *file) {
  reader r = {file->data, 4, file->len, file->len < 4 || memcmp(file->data, "IKDB", 4)};
  int n = r32(&r);
  if (r.bad || n < 0 || n > USER_LIMIT) return IENGINE_E_DBFAILED;
  c->recs = calloc(n ? n : 1, sizeof(record));
  while (c->nrecs < n) {
    int id = r32(&r), len = r32(&r);
    const unsigned char *d = r_bytes(&r, len);
    if (!d || len < 8) return IENGINE_E_DBFAILED;
    record *rec = &c->recs[c->nrecs++];
    rec->id = id;
    blob_set(&rec->rec, d, len);
    crypt(c, rec->rec.data, len);
    user u = {0};
    if (carried_length(rec->rec.data) != len || deserialize(rec->rec.data, &u)) return IENGINE_E_DBFAILED;
    user_clear(&u);
  }
  return r.pos == r.len ? 0 : IENGINE_E_DBFAILED;
}

int db_connect(conn *c, const char *path) {
  if (!path || !*path) return IENGINE_E_NULLPARAM;
  db_close(c);
  c->path = strdup(path);
  blob file = {0};
  FILE *f = fopen(path, "rb");
  int rc = 0;
  if (f) {
    fclose(f);
    rc = read_file(path, &file) ? IENGINE_E_DBOPEN : db_load(c, &file);
    if (rc == IENGINE_E_DBFAILED && c->hasKey) rc = IENGINE_E_BADCRYPTKEY;
  } else if (db_save(c)) {
    rc = IENGINE_E_DBOPEN;
  }
  blob_free(&file);
  if (rc) db_close(c);
  return rc;
}

int find_record(conn *c, int id) {
  for (int i = 0; i < c->nrecs; i++)
    if (c->recs[i].id == id) return i;
  return -1;
}

int record_user(conn *c, int id, user *u) {
  int i = find_record(c, id);
  return i < 0 ? IENGINE_E_NONEXISTINGID : deserialize(c->recs[i].rec.data, u);
}

/* Inserts (keeping ids ascending) or replaces the record, then rewrites the file. */
static int store(conn *c, const user *u, int id) {
  if (user_empty(u)) return IENGINE_E_BADUSER;
  int i = find_record(c, id);
  if (i < 0) {
    if (c->nrecs >= USER_LIMIT) return IENGINE_E_DBFULL;
    c->recs = realloc(c->recs, (c->nrecs + 1) * sizeof(record));
    for (i = c->nrecs; i > 0 && c->recs[i - 1].id > id; i--) c->recs[i] = c->recs[i - 1];
    c->recs[i].id = id;
    c->recs[i].rec.data = NULL;
    c->nrecs++;
  } else {
    blob_free(&c->recs[i].rec);
  }
  serialize(u, 1, &c->recs[i].rec);
  return db_save(c);
}

#define DB(c) \
  conn *c = current(); \
  if (!c->path) END(IENGINE_E_NOTCONNECTED)

EXPORT int IEngine_Connect(const char *connectionString) {
  BEGIN;
  END(db_connect(current(), connectionString));
}

EXPORT int IEngine_ClearDatabase(void) {
  BEGIN;
  DB(c);
  char *path = strdup(c->path);
  db_close(c);
  c->path = path;
  END(db_save(c));
}

EXPORT int IEngine_RegisterUser(user *u, int *userId) {
  BEGIN;
  DB(c);
  if (!u || !userId) END(IENGINE_E_NULLPARAM);
  int id = c->nrecs ? c->recs[c->nrecs - 1].id + 1 : 1;
  TRY(store(c, u, id));
  *userId = id;
  END(0);
}

EXPORT int IEngine_RegisterUserAs(user *u, int userId) {
  BEGIN;
  DB(c);
  if (!u) END(IENGINE_E_NULLPARAM);
  if (userId <= 0) END(IENGINE_E_BADUSERID);
  if (find_record(c, userId) >= 0) END(IENGINE_E_DUPLICATEID);
  END(store(c, u, userId));
}

EXPORT int IEngine_UpdateUser(user *u, int userId) {
  BEGIN;
  DB(c);
  if (!u) END(IENGINE_E_NULLPARAM);
  if (userId <= 0) END(IENGINE_E_BADUSERID);
  END(store(c, u, userId));
}

EXPORT int IEngine_RemoveUser(int userId) {
  BEGIN;
  DB(c);
  int i = find_record(c, userId);
  if (i < 0) END(IENGINE_E_NONEXISTINGID);
  blob_free(&c->recs[i].rec);
  memmove(&c->recs[i], &c->recs[i + 1], (--c->nrecs - i) * sizeof(record));
  END(db_save(c));
}

EXPORT int IEngine_UserExists(int userId, int *exists) {
  BEGIN;
  DB(c);
  if (!exists) END(IENGINE_E_NULLPARAM);
  *exists = find_record(c, userId) >= 0;
  END(0);
}

EXPORT int IEngine_GetUserIfExists(user *u, int userId, int *exists) {
  BEGIN;
  DB(c);
  if (!u || !exists) END(IENGINE_E_NULLPARAM);
  *exists = find_record(c, userId) >= 0;
  END(*exists ? record_user(c, userId, u) : 0);
}

EXPORT int IEngine_GetUser(user *u, int userId) {
  BEGIN;
  DB(c);
  if (!u) END(IENGINE_E_NULLPARAM);
  END(record_user(c, userId, u));
}

EXPORT int IEngine_GetUserCount(int *count) {
  BEGIN;
  DB(c);
  if (!count) END(IENGINE_E_NULLPARAM);
  *count = c->nrecs;
  END(0);
}

EXPORT int IEngine_GetMemoryUsage(int *usage) {
  BEGIN;
  DB(c);
  if (!usage) END(IENGINE_E_NULLPARAM);
  *usage = 0;
  for (int i = 0; i < c->nrecs; i++) *usage += c->recs[i].rec.len;
  END(0);
}

EXPORT int IEngine_GetUserLimit(int *limit) {
  BEGIN;
  if (!limit) END(IENGINE_E_NULLPARAM);
  *limit = USER_LIMIT;
  END(0);
}

EXPORT int IEngine_GetUserIDs(int *ids, int maxCount) {
  BEGIN;
  DB(c);
  if (!ids) END(IENGINE_E_NULLPARAM);
  for (int i = 0; i < c->nrecs && i < maxCount; i++) ids[i] = c->recs[i].id;
  END(0);
}

EXPORT const char *IEngine_GetServiceState(int *errorCode) {
  static __thread char xml[4352];
  lock_state();
  int rc = g_inited ? 0 : IENGINE_E_INIT, open = 0;
  if (!rc) {
    conn *c = current();
    for (int i = 0; i <= MAX_CONNECTIONS; i++) open += g_conns[i].open;
    snprintf(xml, sizeof xml, "<ServiceState><Database>%.4096s</Database><UserCount>%d</UserCount>"
             "<Connections>%d</Connections></ServiceState>", c->path ? c->path : "", c->nrecs, open);
  }
  if (errorCode) *errorCode = rc;
  finish(__func__, rc);
  return rc ? NULL : xml;
}

/* ---- queries: conditions tag = 'value' joined by AND ---- */

#define MAX_CONDITIONS 16

int query_parse(const char *q, char names[][64], char values[][256], int *n) {
  *n = 0;
  if (!q) return IENGINE_E_NULLPARAM;
  const char *p = q;
  while (isspace((unsigned char) *p)) p++;
  while (*p) {
    if (*n >= MAX_CONDITIONS) return IENGINE_E_QUERYSYNTAX;
    int len = 0;
    while (isalnum((unsigned char) p[len]) || p[len] == '_') len++;
    if (len == 0 || len >= 64) return IENGINE_E_QUERYSYNTAX;
    memcpy(names[*n], p, len);
    names[*n][len] = 0;
    for (p += len; isspace((unsigned char) *p); p++) {}
    if (*p++ != '=') return IENGINE_E_QUERYSYNTAX;
    while (isspace((unsigned char) *p)) p++;
    const char *end = *p == '\'' ? strchr(p + 1, '\'') : NULL;
    if (!end || end - p - 1 >= 256) return IENGINE_E_QUERYSYNTAX;
    memcpy(values[*n], p + 1, end - p - 1);
    values[(*n)++][end - p - 1] = 0;
    for (p = end + 1; isspace((unsigned char) *p); p++) {}
    if (!*p) break;
    if (strncasecmp(p, "AND", 3) || !isspace((unsigned char) p[3])) return IENGINE_E_QUERYSYNTAX;
    for (p += 3; isspace((unsigned char) *p); p++) {}
    if (!*p) return IENGINE_E_QUERYSYNTAX;
  }
  return 0;
}

int query_match(const user *u, char names[][64], char values[][256], int n) {
  for (int i = 0; i < n; i++) {
    const char *v = tag_get(u, names[i]);
    if (!v || strcmp(v, values[i])) return 0;
  }
  return 1;
}

/* ---- collections of user IDs ---- */

typedef struct { int n; int *ids; } collection;

EXPORT collection *IEngine_InitCollection(void) {
  lock_state();
  collection *c = g_inited ? calloc(1, sizeof(collection)) : NULL;
  finish(__func__, c ? 0 : IENGINE_E_INIT);
  return c;
}

EXPORT int IEngine_FreeCollection(collection *c) {
  BEGIN;
  if (!c) END(IENGINE_E_NULLPARAM);
  free(c->ids);
  free(c);
  END(0);
}

EXPORT int IEngine_GetCollectionSize(collection *c, int *size) {
  BEGIN;
  if (!c || !size) END(IENGINE_E_NULLPARAM);
  *size = c->n;
  END(0);
}

EXPORT int IEngine_GetCollectionIDs(collection *c, int *ids, int maxCount) {
  BEGIN;
  if (!c || (!ids && maxCount > 0)) END(IENGINE_E_NULLPARAM);
  for (int i = 0; i < c->n && i < maxCount; i++) ids[i] = c->ids[i];
  END(0);
}

/* Fills the collection with the ids of the stored users that the query matches. */
static int collect(collection *coll, const char *query) {
  char names[MAX_CONDITIONS][64], values[MAX_CONDITIONS][256];
  int n;
  conn *c = current();
  if (!coll) return IENGINE_E_NULLPARAM;
  if (!c->path) return IENGINE_E_NOTCONNECTED;
  int rc = query_parse(query, names, values, &n);
  if (rc) return rc;
  coll->ids = realloc(coll->ids, (c->nrecs + 1) * sizeof(int));
  coll->n = 0;
  for (int i = 0; i < c->nrecs; i++) {
    user u = {0};
    if (!deserialize(c->recs[i].rec.data, &u) && query_match(&u, names, values, n))
      coll->ids[coll->n++] = c->recs[i].id;
    user_clear(&u);
  }
  return 0;
}

EXPORT int IEngine_GetAllUserIDs(collection *coll) {
  BEGIN;
  END(collect(coll, ""));
}

EXPORT int IEngine_GetUserIDsByQuery(collection *coll, const char *query) {
  BEGIN;
  END(collect(coll, query));
}
