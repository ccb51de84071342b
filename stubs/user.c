/*
 * Stand-in for the native IDKit engine (not the engine): users with fingerprints, faces, irises,
 * large prints, plugin templates, custom data and tags, and the plugin registry (it records
 * plugins and runs none of their code).
 */
#include "idkit.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define USER(u) if (!(u)) END(IENGINE_E_NULLPARAM)
#define ITEM(var, u, kind, index) \
  USER(u); \
  if ((index) < 0 || (index) >= (u)->count[kind]) END(IENGINE_E_BADINDEX); \
  item *var = &(u)->items[kind][index]

void blob_free(blob *b) {
  free(b->data);
  b->data = NULL;
  b->len = 0;
}

int blob_set(blob *b, const void *data, int len) {
  unsigned char *copy = malloc(len > 0 ? len : 1);
  if (!copy) return IENGINE_E_MEMORY;
  memcpy(copy, data, len);
  free(b->data);
  b->data = copy;
  b->len = len;
  return 0;
}

void item_free(item *it) {
  blob_free(&it->tmpl);
  free(it->image.px);
  memset(it, 0, sizeof *it);
}

int item_copy(item *dst, const item *src, int withImage) {
  *dst = *src;
  dst->tmpl.data = NULL;
  dst->image.px = NULL;
  blob_set(&dst->tmpl, src->tmpl.data, src->tmpl.len);
  if (withImage && src->image.px) {
    size_t n = (size_t) src->image.w * src->image.h;
    dst->image.px = malloc(n);
    memcpy(dst->image.px, src->image.px, n);
  }
  return 0;
}

void user_clear(user *u) {
  for (int k = 0; k < KINDS; k++)
    for (int i = 0; i < u->count[k]; i++) item_free(&u->items[k][i]);
  for (int i = 0; i < u->pluginCount; i++) blob_free(&u->plugin[i].data);
  for (int i = 0; i < u->tagCount; i++) {
    free(u->tagName[i]);
    free(u->tagValue[i]);
  }
  blob_free(&u->custom);
  memset(u, 0, sizeof *u);
}

int user_copy(user *dst, const user *src, int withImages) {
  user tmp = {0};
  for (int k = 0; k < KINDS; k++)
    for (tmp.count[k] = 0; tmp.count[k] < src->count[k]; tmp.count[k]++)
      item_copy(&tmp.items[k][tmp.count[k]], &src->items[k][tmp.count[k]], withImages);
  for (; tmp.pluginCount < src->pluginCount; tmp.pluginCount++) {
    ptemplate *p = &tmp.plugin[tmp.pluginCount];
    *p = src->plugin[tmp.pluginCount];
    p->data.data = NULL;
    blob_set(&p->data, src->plugin[tmp.pluginCount].data.data, src->plugin[tmp.pluginCount].data.len);
  }
  if (src->custom.data) blob_set(&tmp.custom, src->custom.data, src->custom.len);
  for (; tmp.tagCount < src->tagCount; tmp.tagCount++) {
    tmp.tagName[tmp.tagCount] = strdup(src->tagName[tmp.tagCount]);
    tmp.tagValue[tmp.tagCount] = strdup(src->tagValue[tmp.tagCount]);
  }
  user_clear(dst);
  *dst = tmp;
  return 0;
}

int user_empty(const user *u) {
  for (int k = 0; k < KINDS; k++)
    if (u->count[k]) return 0;
  return u->pluginCount == 0;
}

EXPORT user *IEngine_InitUser(void) {
  lock_state();
  user *u = g_inited ? calloc(1, sizeof(user)) : NULL;
  finish(__func__, u ? 0 : IENGINE_E_INIT);
  return u;
}

EXPORT int IEngine_FreeUser(user *u) {
  BEGIN;
  USER(u);
  user_clear(u);
  free(u);
  END(0);
}

EXPORT int IEngine_ClearUser(user *u) {
  BEGIN;
  USER(u);
  user_clear(u);
  END(0);
}

EXPORT int IEngine_CopyUser(user *target, const user *source, unsigned char flags) {
  BEGIN;
  if (!target || !source) END(IENGINE_E_NULLPARAM);
  END(target == source ? 0 : user_copy(target, source, flags == 1));
}

/* ---- custom data and tags ---- */

EXPORT int IEngine_SetCustomData(user *u, const unsigned char *data, int length) {
  BEGIN;
  USER(u);
  if (length < 0) END(IENGINE_E_BADPARAM);
  if (!data || length == 0) {
    blob_free(&u->custom);
    END(0);
  }
  END(blob_set(&u->custom, data, length));
}

EXPORT int IEngine_GetCustomData(user *u, unsigned char *data, int *length) {
  BEGIN;
  USER(u);
  END(put_out(u->custom.data, u->custom.len, data, length));
}

static int tag_index(const user *u, const char *name) {
  for (int i = 0; i < u->tagCount; i++)
    if (!strcmp(u->tagName[i], name)) return i;
  return -1;
}

const char *tag_get(const user *u, const char *name) {
  int i = tag_index(u, name);
  return i < 0 ? NULL : u->tagValue[i];
}

EXPORT int IEngine_SetStringTag(user *u, const char *name, const char *value) {
  BEGIN;
  USER(u);
  if (!name || !value) END(IENGINE_E_NULLPARAM);
  if (!*name) END(IENGINE_E_BADPARAM);
  int i = tag_index(u, name);
  if (i < 0) {
    if (u->tagCount >= MAX_TAGS) END(IENGINE_E_USERFULL);
    i = u->tagCount++;
    u->tagName[i] = strdup(name);
  } else {
    free(u->tagValue[i]);
  }
  u->tagValue[i] = strdup(value);
  END(0);
}

EXPORT int IEngine_ClearTag(user *u, const char *name) {
  BEGIN;
  USER(u);
  if (!name) END(IENGINE_E_NULLPARAM);
  int i = tag_index(u, name);
  if (i >= 0) {
    free(u->tagName[i]);
    free(u->tagValue[i]);
    u->tagCount--;
    memmove(&u->tagName[i], &u->tagName[i + 1], (u->tagCount - i) * sizeof(char *));
    memmove(&u->tagValue[i], &u->tagValue[i + 1], (u->tagCount - i) * sizeof(char *));
  }
  END(0);
}

EXPORT int IEngine_GetStringTag(user *u, const char *name, char *value, int *length) {
  BEGIN;
  USER(u);
  if (!name) END(IENGINE_E_NULLPARAM);
  const char *v = tag_get(u, name);
  if (!v) END(IENGINE_E_BADPARAM);
  END(put_out(v, (int) strlen(v) + 1, value, length));
}

EXPORT int IEngine_HasTag(user *u, const char *name, int *hasTag) {
  BEGIN;
  USER(u);
  if (!name || !hasTag) END(IENGINE_E_NULLPARAM);
  *hasTag = tag_index(u, name) >= 0;
  END(0);
}

EXPORT int IEngine_GetTagCount(user *u, int *count) {
  BEGIN;
  USER(u);
  if (!count) END(IENGINE_E_NULLPARAM);
  *count = u->tagCount;
  END(0);
}

EXPORT int IEngine_GetTagName(user *u, int index, char *name, int *length) {
  BEGIN;
  USER(u);
  if (index < 0 || index >= u->tagCount) END(IENGINE_E_BADINDEX);
  END(put_out(u->tagName[index], (int) strlen(u->tagName[index]) + 1, name, length));
}

/* ---- biometric items, shared by every kind ---- */

static int from_file(const char *path, grey *g) {
  blob b = {0};
  int rc = read_file(path, &b);
  if (!rc) rc = decode_image(b.data, b.len, g);
  blob_free(&b);
  return rc;
}

/* Puts the item at index, or appends it (ADD); frees it when it cannot be placed. */
static int place(user *u, int kind, int index, item *it) {
  if (index == ADD && u->count[kind] < MAX_ITEMS) index = u->count[kind]++;
  else if (index < 0 || index >= u->count[kind]) {
    item_free(it);
    return index == ADD ? IENGINE_E_USERFULL : IENGINE_E_BADINDEX;
  } else item_free(&u->items[kind][index]);
  u->items[kind][index] = *it;
  return 0;
}

/* An item made from an image that decoded with code rc into g. */
static int add_image(user *u, int kind, int index, int position, int imageType, int rc, grey *g) {
  if (rc) return rc;
  item it = {0};
  it.position = position;
  it.imageType = imageType;
  make_template(g, kind, position, &it.tmpl);
  it.quality = it.tmpl.data[8];
  if (kind == K_FINGER) it.image = *g;
  else free(g->px);
  return place(u, kind, index, &it);
}

/* An item made from a template; position -1 keeps the template's own. */
int add_template(user *u, int kind, int index, const unsigned char *t, int length, int position) {
  if (!t) return IENGINE_E_NULLPARAM;
  if (length < T_HEADER + 2 * T_GRID || template_check(t, kind) || template_size(t) > length)
    return IENGINE_E_BADTEMPLATE;
  item it = {0};
  blob_set(&it.tmpl, t, template_size(t));
  it.quality = t[8];
  it.position = position < 0 ? t[9] : position;
  it.tmpl.data[9] = (unsigned char) it.position;
  return place(u, kind, index, &it);
}

static int finger_position(int p) { return p >= 0 && p <= 10 ? 0 : IENGINE_E_BADPARAM; }
static int iris_args(int p, int type, int radius) {
  return p >= 0 && p <= 2 && type >= 0 && type <= 3 && radius >= 0 ? 0 : IENGINE_E_BADPARAM;
}
static int large_position(int p) {
  return (p >= 20 && p <= 38) || (p >= 60 && p <= 79) || (p >= 81 && p <= 86) ? 0 : IENGINE_E_BADPARAM;
}
static int eye_distances(int min, int max) {
  return min < 0 || max < 0 || (max > 0 && min > max) ? IENGINE_E_BADPARAM : 0;
}

static int item_count(user *u, int kind, int *count) {
  if (!u || !count) return IENGINE_E_NULLPARAM;
  *count = u->count[kind];
  return 0;
}

static int remove_item(user *u, int kind, int index) {
  if (!u) return IENGINE_E_NULLPARAM;
  if (index < 0 || index >= u->count[kind]) return IENGINE_E_BADINDEX;
  item_free(&u->items[kind][index]);
  u->count[kind]--;
  memmove(&u->items[kind][index], &u->items[kind][index + 1], (u->count[kind] - index) * sizeof(item));
  memset(&u->items[kind][u->count[kind]], 0, sizeof(item));
  return 0;
}

static int item_field(user *u, int kind, int index, int quality, int *out) {
  if (!u || !out) return IENGINE_E_NULLPARAM;
  if (index < 0 || index >= u->count[kind]) return IENGINE_E_BADINDEX;
  *out = quality ? u->items[kind][index].quality : u->items[kind][index].position;
  return 0;
}

static int set_position(user *u, int kind, int index, int position) {
  if (!u) return IENGINE_E_NULLPARAM;
  if (index < 0 || index >= u->count[kind]) return IENGINE_E_BADINDEX;
  u->items[kind][index].position = position;
  u->items[kind][index].tmpl.data[9] = (unsigned char) position;
  return 0;
}

static int get_template(user *u, int kind, int index, unsigned char *t, int *length) {
  if (!u) return IENGINE_E_NULLPARAM;
  if (index < 0 || index >= u->count[kind]) return IENGINE_E_BADINDEX;
  return put_out(u->items[kind][index].tmpl.data, u->items[kind][index].tmpl.len, t, length);
}

/* ---- fingerprints ---- */

EXPORT int IEngine_AddFingerprint(user *u, int position, const unsigned char *image, int length) {
  grey g;
  BEGIN;
  USER(u);
  TRY(finger_position(position));
  END(add_image(u, K_FINGER, ADD, position, 0, decode_image(image, length, &g), &g));
}

EXPORT int IEngine_AddFingerprintRAW(user *u, int position, const unsigned char *raw, int width, int height) {
  grey g;
  BEGIN;
  USER(u);
  TRY(finger_position(position));
  END(add_image(u, K_FINGER, ADD, position, 0, check_raw(raw, width, height, 1, &g), &g));
}

EXPORT int IEngine_AddFingerprintFromFile(user *u, int position, const char *path) {
  grey g;
  BEGIN;
  USER(u);
  TRY(finger_position(position));
  END(add_image(u, K_FINGER, ADD, position, 0, from_file(path, &g), &g));
}

EXPORT int IEngine_SetFingerprint(user *u, int index, int position, const unsigned char *image, int length) {
  grey g;
  BEGIN;
  USER(u);
  TRY(finger_position(position));
  END(add_image(u, K_FINGER, index, position, 0, decode_image(image, length, &g), &g));
}

EXPORT int IEngine_SetFingerprintRAW(user *u, int index, int position, const unsigned char *raw, int width,
                                     int height) {
  grey g;
  BEGIN;
  USER(u);
  TRY(finger_position(position));
  END(add_image(u, K_FINGER, index, position, 0, check_raw(raw, width, height, 1, &g), &g));
}

EXPORT int IEngine_SetFingerprintFromFile(user *u, int index, int position, const char *path) {
  grey g;
  BEGIN;
  USER(u);
  TRY(finger_position(position));
  END(add_image(u, K_FINGER, index, position, 0, from_file(path, &g), &g));
}

static int from_user(user *u, int index, const user *src, int srcIndex, unsigned char flags) {
  if (!u || !src) return IENGINE_E_NULLPARAM;
  if (srcIndex < 0 || srcIndex >= src->count[K_FINGER]) return IENGINE_E_BADINDEX;
  item it;
  item_copy(&it, &src->items[K_FINGER][srcIndex], flags == 1);
  return place(u, K_FINGER, index, &it);
}

EXPORT int IEngine_AddFingerprintFromUser(user *u, const user *src, int index, unsigned char flags) {
  BEGIN;
  END(from_user(u, ADD, src, index, flags));
}

EXPORT int IEngine_SetFingerprintFromUser(user *u, int index, const user *src, int srcIndex, unsigned char flags) {
  BEGIN;
  END(from_user(u, index, src, srcIndex, flags));
}

EXPORT int IEngine_RemoveFingerprint(user *u, int index) {
  BEGIN;
  END(remove_item(u, K_FINGER, index));
}

EXPORT int IEngine_SetFingerPosition(user *u, int index, int position) {
  BEGIN;
  TRY(finger_position(position));
  END(set_position(u, K_FINGER, index, position));
}

EXPORT int IEngine_GetFingerPosition(user *u, int index, int *position) {
  BEGIN;
  END(item_field(u, K_FINGER, index, 0, position));
}

EXPORT int IEngine_GetFingerprintCount(user *u, int *count) {
  BEGIN;
  END(item_count(u, K_FINGER, count));
}

EXPORT int IEngine_GetFingerprintQuality(user *u, int index, int *quality) {
  BEGIN;
  END(item_field(u, K_FINGER, index, 1, quality));
}

EXPORT int IEngine_FingerprintImageExists(user *u, int index, int *exists) {
  BEGIN;
  ITEM(it, u, K_FINGER, index);
  if (!exists) END(IENGINE_E_NULLPARAM);
  *exists = it->image.px != NULL;
  END(0);
}

/* The fingerprint's image, or with minutiae drawn on it, encoded in the format. */
static int encoded(item *it, int minutiae, int format, blob *out) {
  if (!it->image.px) return IENGINE_E_NOIMAGE;
  grey drawn = it->image;
  if (minutiae) minutiae_image(&it->image, it->tmpl.data, &drawn);
  int rc = encode_image(&drawn, format, out);
  if (minutiae) free(drawn.px);
  return rc;
}

static int fingerprint(user *u, int index, item **it) {
  if (!u) return IENGINE_E_NULLPARAM;
  if (index < 0 || index >= u->count[K_FINGER]) return IENGINE_E_BADINDEX;
  *it = &u->items[K_FINGER][index];
  return 0;
}

/* The fingerprint's image (minutiae drawn on it or not), written to the buffer or the file. */
static int image_out(user *u, int index, int minutiae, int format, unsigned char *image, int *length,
                     const char *path) {
  blob b = {0};
  item *it;
  int rc = fingerprint(u, index, &it);
  if (!rc) rc = encoded(it, minutiae, format, &b);
  if (!rc) rc = path ? write_file(path, b.data, b.len) : put_out(b.data, b.len, image, length);
  blob_free(&b);
  return rc;
}

EXPORT int IEngine_GetFingerprintImage(user *u, int index, int format, unsigned char *image, int *length) {
  BEGIN;
  END(image_out(u, index, 0, format, image, length, NULL));
}

EXPORT int IEngine_SaveFingerprintImage(user *u, int index, int format, const char *path) {
  BEGIN;
  END(image_out(u, index, 0, format, NULL, NULL, path));
}

EXPORT int IEngine_GetMinutiaeImage(user *u, int index, int format, unsigned char *image, int *length) {
  BEGIN;
  END(image_out(u, index, 1, format, image, length, NULL));
}

EXPORT int IEngine_SaveMinutiaeImage(user *u, int index, int format, const char *path) {
  BEGIN;
  END(image_out(u, index, 1, format, NULL, NULL, path));
}

EXPORT int IEngine_AttachFingerprintImage(user *u, int index, const unsigned char *image) {
  int length;
  grey g;
  BEGIN;
  ITEM(it, u, K_FINGER, index);
  TRY(image_length(image, &length));
  TRY(decode_image(image, length, &g));
  free(it->image.px);
  it->image = g;
  END(0);
}

EXPORT int IEngine_GetMinutiaePoints(user *u, int index, int *count, IENGINE_MINUTIAE *minutiae) {
  BEGIN;
  ITEM(it, u, K_FINGER, index);
  if (!count || !minutiae) END(IENGINE_E_NULLPARAM);
  *count = template_minutiae(it->tmpl.data, minutiae);
  END(0);
}

EXPORT int IEngine_GetDeltasAndCores(user *u, int index, int *count, IENGINE_CRITICAL_POINT *points) {
  BEGIN;
  ITEM(it, u, K_FINGER, index);
  if (!count || !points) END(IENGINE_E_NULLPARAM);
  *count = template_critical(it->tmpl.data, points);
  END(0);
}

/* ---- faces ---- */

EXPORT int IEngine_AddFace(user *u, const unsigned char *image, int length, int minEye, int maxEye) {
  grey g;
  BEGIN;
  USER(u);
  TRY(eye_distances(minEye, maxEye));
  END(add_image(u, K_FACE, ADD, 0, 0, decode_image(image, length, &g), &g));
}

EXPORT int IEngine_AddFaceRAW(user *u, const unsigned char *raw, int width, int height, int minEye, int maxEye) {
  grey g;
  BEGIN;
  USER(u);
  TRY(eye_distances(minEye, maxEye));
  END(add_image(u, K_FACE, ADD, 0, 0, check_raw(raw, width, height, 3, &g), &g));
}

EXPORT int IEngine_AddFaceFromFile(user *u, const char *path, int minEye, int maxEye) {
  grey g;
  BEGIN;
  USER(u);
  TRY(eye_distances(minEye, maxEye));
  END(add_image(u, K_FACE, ADD, 0, 0, from_file(path, &g), &g));
}

EXPORT int IEngine_AddFaceTemplate(user *u, const unsigned char *t, int length) {
  BEGIN;
  USER(u);
  END(add_template(u, K_FACE, ADD, t, length, -1));
}

EXPORT int IEngine_SetFace(user *u, int index, const unsigned char *image, int length, int minEye, int maxEye) {
  grey g;
  BEGIN;
  USER(u);
  TRY(eye_distances(minEye, maxEye));
  END(add_image(u, K_FACE, index, 0, 0, decode_image(image, length, &g), &g));
}

EXPORT int IEngine_SetFaceRAW(user *u, int index, const unsigned char *raw, int width, int height, int minEye,
                              int maxEye) {
  grey g;
  BEGIN;
  USER(u);
  TRY(eye_distances(minEye, maxEye));
  END(add_image(u, K_FACE, index, 0, 0, check_raw(raw, width, height, 3, &g), &g));
}

EXPORT int IEngine_SetFaceTemplate(user *u, int index, const unsigned char *t, int length) {
  BEGIN;
  USER(u);
  END(add_template(u, K_FACE, index, t, length, -1));
}

EXPORT int IEngine_RemoveFace(user *u, int index) {
  BEGIN;
  END(remove_item(u, K_FACE, index));
}

EXPORT int IEngine_GetFaceTemplate(user *u, int index, unsigned char *t, int *length) {
  BEGIN;
  END(get_template(u, K_FACE, index, t, length));
}

EXPORT int IEngine_GetFaceQuality(user *u, int index, int *quality) {
  BEGIN;
  END(item_field(u, K_FACE, index, 1, quality));
}

EXPORT int IEngine_GetFaceCount(user *u, int *count) {
  BEGIN;
  END(item_count(u, K_FACE, count));
}

/* ---- irises ---- */

EXPORT int IEngine_AddIris(user *u, int position, int type, const unsigned char *image, int length, int radius) {
  grey g;
  BEGIN;
  USER(u);
  TRY(iris_args(position, type, radius));
  END(add_image(u, K_IRIS, ADD, position, type, decode_image(image, length, &g), &g));
}

EXPORT int IEngine_AddIrisRAW(user *u, int position, int type, const unsigned char *raw, int width, int height,
                              int radius) {
  grey g;
  BEGIN;
  USER(u);
  TRY(iris_args(position, type, radius));
  END(add_image(u, K_IRIS, ADD, position, type, check_raw(raw, width, height, 3, &g), &g));
}

EXPORT int IEngine_AddIrisFromFile(user *u, int position, int type, const char *path, int radius) {
  grey g;
  BEGIN;
  USER(u);
  TRY(iris_args(position, type, radius));
  END(add_image(u, K_IRIS, ADD, position, type, from_file(path, &g), &g));
}

EXPORT int IEngine_AddIrisTemplate(user *u, const unsigned char *t, int length) {
  BEGIN;
  USER(u);
  END(add_template(u, K_IRIS, ADD, t, length, -1));
}

EXPORT int IEngine_SetIris(user *u, int index, int position, int type, const unsigned char *image, int length,
                           int radius) {
  grey g;
  BEGIN;
  USER(u);
  TRY(iris_args(position, type, radius));
  END(add_image(u, K_IRIS, index, position, type, decode_image(image, length, &g), &g));
}

EXPORT int IEngine_SetIrisRAW(user *u, int index, int position, int type, const unsigned char *raw, int width,
                              int height, int radius) {
  grey g;
  BEGIN;
  USER(u);
  TRY(iris_args(position, type, radius));
  END(add_image(u, K_IRIS, index, position, type, check_raw(raw, width, height, 3, &g), &g));
}

EXPORT int IEngine_SetIrisTemplate(user *u, int index, const unsigned char *t, int length) {
  BEGIN;
  USER(u);
  END(add_template(u, K_IRIS, index, t, length, -1));
}

EXPORT int IEngine_RemoveIris(user *u, int index) {
  BEGIN;
  END(remove_item(u, K_IRIS, index));
}

EXPORT int IEngine_GetIrisTemplate(user *u, int index, unsigned char *t, int *length) {
  BEGIN;
  END(get_template(u, K_IRIS, index, t, length));
}

EXPORT int IEngine_GetIrisQuality(user *u, int index, int *quality) {
  BEGIN;
  END(item_field(u, K_IRIS, index, 1, quality));
}

EXPORT int IEngine_SetIrisPosition(user *u, int index, int position) {
  BEGIN;
  TRY(iris_args(position, 0, 0));
  END(set_position(u, K_IRIS, index, position));
}

EXPORT int IEngine_GetIrisPosition(user *u, int index, int *position) {
  BEGIN;
  END(item_field(u, K_IRIS, index, 0, position));
}

EXPORT int IEngine_GetIrisCount(user *u, int *count) {
  BEGIN;
  END(item_count(u, K_IRIS, count));
}

/* ---- large prints ---- */

EXPORT int IEngine_AddLargePrint(user *u, int position, const unsigned char *image, int length) {
  grey g;
  BEGIN;
  USER(u);
  TRY(large_position(position));
  END(add_image(u, K_LARGE, ADD, position, 0, decode_image(image, length, &g), &g));
}

EXPORT int IEngine_AddLargePrintRAW(user *u, int position, const unsigned char *raw, int width, int height) {
  grey g;
  BEGIN;
  USER(u);
  TRY(large_position(position));
  END(add_image(u, K_LARGE, ADD, position, 0, check_raw(raw, width, height, 1, &g), &g));
}

EXPORT int IEngine_AddLargePrintFromFile(user *u, int position, const char *path) {
  grey g;
  BEGIN;
  USER(u);
  TRY(large_position(position));
  END(add_image(u, K_LARGE, ADD, position, 0, from_file(path, &g), &g));
}

EXPORT int IEngine_AddLargePrintTemplate(user *u, const unsigned char *t, int length) {
  BEGIN;
  USER(u);
  END(add_template(u, K_LARGE, ADD, t, length, -1));
}

EXPORT int IEngine_SetLargePrint(user *u, int index, int position, const unsigned char *image, int length) {
  grey g;
  BEGIN;
  USER(u);
  TRY(large_position(position));
  END(add_image(u, K_LARGE, index, position, 0, decode_image(image, length, &g), &g));
}

EXPORT int IEngine_SetLargePrintRAW(user *u, int index, int position, const unsigned char *raw, int width,
                                    int height) {
  grey g;
  BEGIN;
  USER(u);
  TRY(large_position(position));
  END(add_image(u, K_LARGE, index, position, 0, check_raw(raw, width, height, 1, &g), &g));
}

EXPORT int IEngine_SetLargePrintTemplate(user *u, int index, const unsigned char *t, int length) {
  BEGIN;
  USER(u);
  END(add_template(u, K_LARGE, index, t, length, -1));
}

EXPORT int IEngine_RemoveLargePrint(user *u, int index) {
  BEGIN;
  END(remove_item(u, K_LARGE, index));
}

EXPORT int IEngine_GetLargePrintTemplate(user *u, int index, unsigned char *t, int *length) {
  BEGIN;
  END(get_template(u, K_LARGE, index, t, length));
}

EXPORT int IEngine_GetLargePrintQuality(user *u, int index, int *quality) {
  BEGIN;
  END(item_field(u, K_LARGE, index, 1, quality));
}

EXPORT int IEngine_SetLargePrintPosition(user *u, int index, int position) {
  BEGIN;
  TRY(large_position(position));
  END(set_position(u, K_LARGE, index, position));
}

EXPORT int IEngine_GetLargePrintPosition(user *u, int index, int *position) {
  BEGIN;
  END(item_field(u, K_LARGE, index, 0, position));
}

EXPORT int IEngine_GetLargePrintCount(user *u, int *count) {
  BEGIN;
  END(item_count(u, K_LARGE, count));
}

/* ---- plugins: a registry of records ---- */

typedef struct { int uid, location; char name[128], path[1024]; } plugin;
static plugin g_plugins[MAX_PLUGINS];
static int g_pluginCount = 0, g_nextUid = 1;

void reset_plugins(void) { g_pluginCount = 0; }

static plugin *find_plugin(int uid) {
  for (int i = 0; i < g_pluginCount; i++)
    if (g_plugins[i].uid == uid) return &g_plugins[i];
  return NULL;
}

int plugin_known(int uid) { return find_plugin(uid) != NULL; }

EXPORT int IEngine_RegisterPlugin(const char *path, const char *name, int location, int *uid) {
  BEGIN;
  if (!path || !name || !uid) END(IENGINE_E_NULLPARAM);
  if (location < 0 || location > 2 || strlen(name) >= 128 || strlen(path) >= 1024) END(IENGINE_E_BADPARAM);
  if (access(path, F_OK)) END(IENGINE_E_PLUGIN_NOT_FOUND);
  for (int i = 0; i < g_pluginCount; i++)
    if (!strcmp(g_plugins[i].name, name)) END(IENGINE_E_PLUGIN_DUPLICATEID);
  if (g_pluginCount >= MAX_PLUGINS) END(IENGINE_E_MEMORY);
  plugin *p = &g_plugins[g_pluginCount++];
  p->uid = *uid = g_nextUid++;
  p->location = location;
  strcpy(p->name, name);
  strcpy(p->path, path);
  END(0);
}

EXPORT int IEngine_UnregisterPlugin(int uid, int location) {
  BEGIN;
  plugin *p = find_plugin(uid);
  if (!p) END(IENGINE_E_PLUGIN_UNKNOWN);
  *p = g_plugins[--g_pluginCount];
  END(0);
}

EXPORT int IEngine_GetPluginInfo(int uid, unsigned char *major, unsigned char *minor, int *reservedInfo,
                                 int *implementedFunctions, char *description) {
  BEGIN;
  plugin *p = find_plugin(uid);
  if (!p) END(IENGINE_E_PLUGIN_UNKNOWN);
  if (major) *major = 1;
  if (minor) *minor = 0;
  if (reservedInfo) *reservedInfo = p->location;
  if (implementedFunctions) *implementedFunctions = 1;
  if (description) snprintf(description, 256, "%s: %s", p->name, p->path);
  END(0);
}

EXPORT int IEngine_ExtractPluginTemplate(int uid, const unsigned char *input, int inputLength,
                                         unsigned char *t, int *length, int reserved) {
  grey g;
  blob b = {0};
  BEGIN;
  if (!plugin_known(uid)) END(IENGINE_E_PLUGIN_UNKNOWN);
  TRY(decode_image(input, inputLength, &g));
  make_template(&g, K_FINGER, 0, &b);
  free(g.px);
  int rc = put_out(b.data, b.len, t, length);
  blob_free(&b);
  END(rc);
}

/* ---- a user's plugin templates ---- */

static int put_plugin(user *u, int index, int uid, unsigned char type, unsigned char position,
                      unsigned char quality, unsigned char major, unsigned char minor,
                      const unsigned char *data, int length) {
  if (!u || !data) return IENGINE_E_NULLPARAM;
  if (!plugin_known(uid)) return IENGINE_E_PLUGIN_UNKNOWN;
  if (length < 0) return IENGINE_E_BADPARAM;
  if (index == ADD && u->pluginCount >= MAX_ITEMS) return IENGINE_E_USERFULL;
  if (index != ADD && (index < 0 || index >= u->pluginCount)) return IENGINE_E_BADINDEX;
  ptemplate *p = &u->plugin[index == ADD ? u->pluginCount++ : index];
  p->uid = uid;
  p->type = type;
  p->position = position;
  p->quality = quality;
  p->major = major;
  p->minor = minor;
  return blob_set(&p->data, data, length);
}

EXPORT int IEngine_AddPluginTemplate(user *u, int uid, unsigned char type, unsigned char position,
                                     unsigned char quality, unsigned char major, unsigned char minor,
                                     const unsigned char *data, int length) {
  BEGIN;
  END(put_plugin(u, ADD, uid, type, position, quality, major, minor, data, length));
}

EXPORT int IEngine_SetPluginTemplate(user *u, int index, int uid, unsigned char type, unsigned char position,
                                     unsigned char quality, unsigned char major, unsigned char minor,
                                     const unsigned char *data, int length) {
  BEGIN;
  END(put_plugin(u, index, uid, type, position, quality, major, minor, data, length));
}

EXPORT int IEngine_GetPluginTemplate(user *u, int index, int *uid, unsigned char *type, unsigned char *position,
                                     unsigned char *quality, unsigned char *major, unsigned char *minor,
                                     unsigned char *data, int *length) {
  BEGIN;
  USER(u);
  if (index < 0 || index >= u->pluginCount) END(IENGINE_E_BADINDEX);
  ptemplate *p = &u->plugin[index];
  if (uid) *uid = p->uid;
  if (type) *type = p->type;
  if (position) *position = p->position;
  if (quality) *quality = p->quality;
  if (major) *major = p->major;
  if (minor) *minor = p->minor;
  END(put_out(p->data.data, p->data.len, data, length));
}

EXPORT int IEngine_RemovePluginTemplate(user *u, int index) {
  BEGIN;
  USER(u);
  if (index < 0 || index >= u->pluginCount) END(IENGINE_E_BADINDEX);
  blob_free(&u->plugin[index].data);
  u->pluginCount--;
  memmove(&u->plugin[index], &u->plugin[index + 1], (u->pluginCount - index) * sizeof(ptemplate));
  memset(&u->plugin[u->pluginCount], 0, sizeof(ptemplate));
  END(0);
}

EXPORT int IEngine_GetPluginTemplateCount(user *u, int *count) {
  BEGIN;
  USER(u);
  if (!count) END(IENGINE_E_NULLPARAM);
  *count = u->pluginCount;
  END(0);
}
