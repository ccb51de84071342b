/*
 * Stand-in for the native IDKit engine (not the engine): matching and searching on the stand-in's
 * template scores, with the selected connection's threshold and candidate count.
 */
#include "idkit.h"

#include <stdlib.h>
#include <string.h>

static int threshold(void) { return current()->param[CFG_SIMILARITY_THRESHOLD]; }

/* Best score of template t against b's items of the kind, its index, and how many reach the threshold. */
static int best_item(const blob *t, const user *b, int kind, int *index, int *reaching) {
  int best = 0;
  *index = -1;
  *reaching = 0;
  for (int j = 0; j < b->count[kind]; j++) {
    int s = match_templates(t, &b->items[kind][j].tmpl);
    *reaching += s >= threshold();
    if (*index < 0 || s > best) {
      best = s;
      *index = j;
    }
  }
  return best;
}

/* Best pair of the kinds in the modalities bits; matching = a's fingerprints that reach the threshold. */
static int best_pair(const user *a, const user *b, int modalities, int *matching) {
  int best = 0, index, reaching;
  *matching = 0;
  for (int k = 0; k < KINDS; k++) {
    for (int i = 0; (modalities >> k & 1) && i < a->count[k]; i++) {
      int s = best_item(&a->items[k][i].tmpl, b, k, &index, &reaching);
      if (k == K_FINGER) *matching += s >= threshold();
      best = s > best ? s : best;
    }
  }
  return best;
}

static int pair_items(const user *a, int ia, const user *b, int ib, int kind, const blob **ta, const blob **tb) {
  if (!a || !b) return IENGINE_E_NULLPARAM;
  if (ia < 0 || ia >= a->count[kind] || ib < 0 || ib >= b->count[kind]) return IENGINE_E_BADINDEX;
  *ta = &a->items[kind][ia].tmpl;
  *tb = &b->items[kind][ib].tmpl;
  return 0;
}

static int match_items(const user *a, int ia, const user *b, int ib, int kind, int *score) {
  const blob *ta, *tb;
  int rc = pair_items(a, ia, b, ib, kind, &ta, &tb);
  if (!rc && !score) rc = IENGINE_E_NULLPARAM;
  if (!rc) *score = match_templates(ta, tb);
  return rc;
}

EXPORT int IEngine_MatchFingerprints(const user *a, int ia, const user *b, int ib, int *score) {
  BEGIN;
  END(match_items(a, ia, b, ib, K_FINGER, score));
}

EXPORT int IEngine_MatchFaces(const user *a, int ia, const user *b, int ib, int *score) {
  BEGIN;
  END(match_items(a, ia, b, ib, K_FACE, score));
}

EXPORT int IEngine_MatchIrises(const user *a, int ia, const user *b, int ib, int *score) {
  BEGIN;
  END(match_items(a, ia, b, ib, K_IRIS, score));
}

EXPORT int IEngine_MatchFingerprints_transformation(const user *a, int ia, const user *b, int ib, int *score,
                                                     int *dx, int *dy, unsigned char *dAngle) {
  const blob *ta, *tb;
  BEGIN;
  TRY(pair_items(a, ia, b, ib, K_FINGER, &ta, &tb));
  if (!score || !dx || !dy || !dAngle) END(IENGINE_E_NULLPARAM);
  *score = match_templates(ta, tb);
  transformation(ta, tb, dx, dy, dAngle);
  END(0);
}

static int match_users(const user *a, const user *b, int modalities, int *score, int *matching) {
  int m;
  if (!a || !b || !score) return IENGINE_E_NULLPARAM;
  if (modalities == 0) return IENGINE_E_BADPARAM;
  *score = best_pair(a, b, modalities, &m);
  if (matching) *matching = m;
  return 0;
}

EXPORT int IEngine_MatchUsers(const user *a, const user *b, int *score) {
  BEGIN;
  END(match_users(a, b, 1 << K_FINGER, score, NULL));
}

EXPORT int IEngine_MatchUsersEx(const user *a, const user *b, int *score, int *matchingFingers) {
  BEGIN;
  if (!matchingFingers) END(IENGINE_E_NULLPARAM);
  END(match_users(a, b, 1 << K_FINGER, score, matchingFingers));
}

EXPORT int IEngine_MatchUsersModalities(const user *a, const user *b, int modalities, int *score) {
  BEGIN;
  END(match_users(a, b, modalities, score, NULL));
}

/* The stored user with that id, into *stored; its code when it can't be had. */
static int stored(int id, user *into) {
  conn *c = current();
  if (!c->path) return IENGINE_E_NOTCONNECTED;
  return record_user(c, id, into);
}

static int match_stored(const user *a, int id, int *score, int *matching) {
  user b = {0};
  int rc = a ? stored(id, &b) : IENGINE_E_NULLPARAM;
  if (!rc) rc = match_users(a, &b, 1 << K_FINGER, score, matching);
  user_clear(&b);
  return rc;
}

EXPORT int IEngine_MatchUser(const user *a, int userId, int *score) {
  BEGIN;
  END(match_stored(a, userId, score, NULL));
}

EXPORT int IEngine_MatchUserEx(const user *a, int userId, int *score, int *matchingFingers) {
  BEGIN;
  if (!matchingFingers) END(IENGINE_E_NULLPARAM);
  END(match_stored(a, userId, score, matchingFingers));
}

static int match_stored_item(const user *a, int index, int kind, int id, int *bestIndex, int *score) {
  user b = {0};
  int reaching;
  if (!a || !bestIndex || !score) return IENGINE_E_NULLPARAM;
  if (index < 0 || index >= a->count[kind]) return IENGINE_E_BADINDEX;
  int rc = stored(id, &b);
  if (!rc) *score = best_item(&a->items[kind][index].tmpl, &b, kind, bestIndex, &reaching);
  user_clear(&b);
  return rc;
}

EXPORT int IEngine_MatchFingerprint(const user *a, int index, int userId, int *bestIndex, int *score) {
  BEGIN;
  END(match_stored_item(a, index, K_FINGER, userId, bestIndex, score));
}

EXPORT int IEngine_MatchFace(const user *a, int index, int userId, int *bestIndex, int *score) {
  BEGIN;
  END(match_stored_item(a, index, K_FACE, userId, bestIndex, score));
}

EXPORT int IEngine_MatchIris(const user *a, int index, int userId, int *bestIndex, int *score) {
  BEGIN;
  END(match_stored_item(a, index, K_IRIS, userId, bestIndex, score));
}

/* ---- searching ---- */

typedef struct { int id, score, reaching, index; } candidate;

typedef struct {
  const user *probe;
  int fingerprint;              /* the probe's fingerprint, or -1 for the whole user */
  const int *selection;         /* NULL: no selection */
  int selectionSize;
  const char *query;            /* NULL: no query */
  const unsigned char **memory; /* in-memory records instead of the database */
  int memoryCount;
} search;

static int by_score(const void *a, const void *b) {
  const candidate *x = a, *y = b;
  return x->score != y->score ? y->score - x->score : x->id - y->id;
}

static int selected(const search *s, int id) {
  for (int i = 0; s->selection && i < s->selectionSize; i++)
    if (s->selection[i] == id) return 1;
  return !s->selection;
}

/* Scores one candidate; adds it when it reaches the threshold. */
static void consider(const search *s, const user *u, int id, candidate *list, int *n) {
  candidate c = {id, 0, 0, -1};
  if (s->fingerprint < 0) c.score = best_pair(s->probe, u, 1 << K_FINGER, &c.reaching);
  else c.score = best_item(&s->probe->items[K_FINGER][s->fingerprint].tmpl, u, K_FINGER, &c.index, &c.reaching);
  if (c.score >= threshold()) list[(*n)++] = c;
}

static int run(const search *s, int *ids, int *bestIndices, int *scores) {
  char names[16][64], values[16][256];
  int conditions = 0, n = 0, rc = 0;
  conn *c = current();
  if (!s->probe || !ids || !scores || (s->memory == NULL && s->memoryCount > 0)) return IENGINE_E_NULLPARAM;
  if (s->fingerprint >= s->probe->count[K_FINGER]) return IENGINE_E_BADINDEX;
  if (s->query && (rc = query_parse(s->query, names, values, &conditions))) return rc;
  if (s->memoryCount < 0 && !c->path) return IENGINE_E_NOTCONNECTED;
  int total = s->memoryCount < 0 ? c->nrecs : s->memoryCount;
  candidate *list = calloc(total + 1, sizeof(candidate));
  for (int i = 0; i < total && !rc; i++) {
    user u = {0};
    int id = s->memoryCount < 0 ? c->recs[i].id : i;
    if (selected(s, id)) {
      rc = deserialize(s->memoryCount < 0 ? c->recs[i].rec.data : s->memory[i], &u);
      if (!rc && (!s->query || query_match(&u, names, values, conditions))) consider(s, &u, id, list, &n);
    }
    user_clear(&u);
  }
  qsort(list, n, sizeof(candidate), by_score);
  for (int i = 0; i < c->param[CFG_BEST_CANDIDATES_COUNT] && !rc; i++) {
    ids[i] = i < n ? list[i].id : (s->memoryCount < 0 ? 0 : -1);
    scores[i] = i < n ? list[i].reaching << 16 | list[i].score : 0;
    if (bestIndices) bestIndices[i] = i < n ? list[i].index : -1;
  }
  free(list);
  return rc;
}

EXPORT int IEngine_FindUser(const user *u, int *ids, int *scores) {
  search s = {u, -1, NULL, 0, NULL, NULL, -1};
  BEGIN;
  END(run(&s, ids, NULL, scores));
}

EXPORT int IEngine_FindUserInSelection(const user *u, int selectionSize, const int *selection, int *ids,
                                       int *scores) {
  search s = {u, -1, selection, selectionSize, NULL, NULL, -1};
  BEGIN;
  if (!selection) END(IENGINE_E_NULLPARAM);
  END(run(&s, ids, NULL, scores));
}

EXPORT int IEngine_FindUserByQuery(const user *u, const char *query, int *ids, int *scores) {
  search s = {u, -1, NULL, 0, query, NULL, -1};
  BEGIN;
  if (!query) END(IENGINE_E_NULLPARAM);
  END(run(&s, ids, NULL, scores));
}

EXPORT int IEngine_FindUserInMemory(const user *u, int recordCount, const unsigned char **records, int *ids,
                                    int *scores) {
  search s = {u, -1, NULL, 0, NULL, records, recordCount};
  BEGIN;
  if (recordCount < 0) END(IENGINE_E_BADPARAM);
  END(run(&s, ids, NULL, scores));
}

static int fingerprint_search(search *s, int index, int *ids, int *bestIndices, int *scores) {
  if (index < 0) return IENGINE_E_BADINDEX;
  if (!bestIndices) return IENGINE_E_NULLPARAM;
  s->fingerprint = index;
  return run(s, ids, bestIndices, scores);
}

EXPORT int IEngine_FindFingerprint(const user *u, int index, int *ids, int *bestIndices, int *scores) {
  search s = {u, -1, NULL, 0, NULL, NULL, -1};
  BEGIN;
  END(fingerprint_search(&s, index, ids, bestIndices, scores));
}

EXPORT int IEngine_FindFingerprintInSelection(const user *u, int index, int selectionSize, const int *selection,
                                              int *ids, int *bestIndices, int *scores) {
  search s = {u, -1, selection, selectionSize, NULL, NULL, -1};
  BEGIN;
  if (!selection) END(IENGINE_E_NULLPARAM);
  END(fingerprint_search(&s, index, ids, bestIndices, scores));
}

EXPORT int IEngine_FindFingerprintByQuery(const user *u, int index, const char *query, int *ids,
                                          int *bestIndices, int *scores) {
  search s = {u, -1, NULL, 0, query, NULL, -1};
  BEGIN;
  if (!query) END(IENGINE_E_NULLPARAM);
  END(fingerprint_search(&s, index, ids, bestIndices, scores));
}

EXPORT int IEngine_FindFingerprintInMemory(const user *u, int index, int recordCount,
                                           const unsigned char **records, int *ids, int *bestIndices,
                                           int *scores) {
  search s = {u, -1, NULL, 0, NULL, records, recordCount};
  BEGIN;
  if (recordCount < 0) END(IENGINE_E_BADPARAM);
  END(fingerprint_search(&s, index, ids, bestIndices, scores));
}
