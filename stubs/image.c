/*
 * Stand-in for the native IDKit engine (not the engine): images through FreeImage, the stand-in's
 * own template format, minutiae, cores and deltas, and template scores. No real biometric
 * algorithm: everything is computed plainly from the pixels.
 *
 * Template: "IKT" + kind letter, u32 total length, quality, position, critical point count, 0,
 * u16 minutia count, 0, 0; a 16x16 grid of int16 block means less their mean; critical points
 * (angle, x, y, type: 6 bytes); minutiae (angle, x, y, type, quality: 7 bytes).
 */
#include "idkit.h"

#include <FreeImage.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK 8
#define MIN_CONTRAST 32
static const char KIND_LETTER[KINDS] = {'F', 'C', 'L', 'I'};

int decode_image(const unsigned char *data, int len, grey *out) {
  if (!data) return IENGINE_E_NULLPARAM;
  if (len <= 0) return IENGINE_E_BADIMAGE;
  FIMEMORY *mem = FreeImage_OpenMemory((BYTE *) data, (DWORD) len);
  FREE_IMAGE_FORMAT fif = FreeImage_GetFileTypeFromMemory(mem, 0);
  FIBITMAP *bmp = fif == FIF_UNKNOWN ? NULL : FreeImage_LoadFromMemory(fif, mem, 0);
  FIBITMAP *g = bmp ? FreeImage_ConvertToGreyscale(bmp) : NULL;
  int rc = g ? 0 : IENGINE_E_BADIMAGE;
  if (g) {
    int w = (int) FreeImage_GetWidth(g), h = (int) FreeImage_GetHeight(g);
    unsigned char *px = malloc((size_t) w * h);
    for (int y = 0; y < h; y++) memcpy(px + (size_t) y * w, FreeImage_GetScanLine(g, h - 1 - y), w);
    rc = check_raw(px, w, h, 1, out);
    free(px);
    FreeImage_Unload(g);
  }
  if (bmp) FreeImage_Unload(bmp);
  FreeImage_CloseMemory(mem);
  return rc;
}

int encode_image(const grey *img, int format, blob *out) {
  static const FREE_IMAGE_FORMAT FORMATS[] = {FIF_BMP, FIF_PNG, FIF_JPEG, FIF_GIF, FIF_TIFF,
                                              FIF_UNKNOWN, FIF_JP2};
  if (format == 5) return IENGINE_E_NOTSUPPORTED; /* WSQ */
  if (format < 0 || format > 6) return IENGINE_E_BADFORMAT;
  FIBITMAP *bmp = FreeImage_Allocate(img->w, img->h, 8, 0, 0, 0);
  RGBQUAD *pal = FreeImage_GetPalette(bmp);
  for (int i = 0; i < 256; i++) pal[i].rgbRed = pal[i].rgbGreen = pal[i].rgbBlue = (BYTE) i;
  for (int y = 0; y < img->h; y++)
    memcpy(FreeImage_GetScanLine(bmp, img->h - 1 - y), img->px + (size_t) y * img->w, img->w);
  FIMEMORY *mem = FreeImage_OpenMemory(NULL, 0);
  int rc = FreeImage_SaveToMemory(FORMATS[format], bmp, mem, 0) ? 0 : IENGINE_E_INTERNAL;
  if (!rc) {
    BYTE *data;
    DWORD size;
    FreeImage_AcquireMemory(mem, &data, &size);
    rc = blob_set(out, data, (int) size);
  }
  FreeImage_CloseMemory(mem);
  FreeImage_Unload(bmp);
  return rc;
}

int read_file(const char *path, blob *out) {
  if (!path) return IENGINE_E_NULLPARAM;
  FILE *f = fopen(path, "rb");
  if (!f) return IENGINE_E_FILE;
  fseek(f, 0, SEEK_END);
  long n = ftell(f);
  fseek(f, 0, SEEK_SET);
  out->data = malloc(n > 0 ? n : 1);
  out->len = (int) n;
  int ok = n >= 0 && fread(out->data, 1, n, f) == (size_t) n;
  fclose(f);
  if (!ok) blob_free(out);
  return ok ? 0 : IENGINE_E_FILE;
}

int write_file(const char *path, const void *data, int len) {
  if (!path) return IENGINE_E_NULLPARAM;
  FILE *f = fopen(path, "wb");
  if (!f) return IENGINE_E_FILE;
  int ok = fwrite(data, 1, len, f) == (size_t) len;
  return fclose(f) == 0 && ok ? 0 : IENGINE_E_FILE;
}

/* Copies a raw image (1 byte a pixel, or 3 as B, G, R) into grey; refuses one flat colour. */
int check_raw(const unsigned char *raw, int w, int h, int channels, grey *out) {
  if (!raw) return IENGINE_E_NULLPARAM;
  if (w <= 0 || h <= 0) return IENGINE_E_BADPARAM;
  if (w < 16 || h < 16) return IENGINE_E_BADIMAGE;
  unsigned char *px = malloc((size_t) w * h);
  int flat = 1;
  for (size_t i = 0; i < (size_t) w * h; i++) {
    const unsigned char *p = raw + i * channels;
    px[i] = channels == 1 ? p[0] : (unsigned char) ((p[0] * 29 + p[1] * 150 + p[2] * 77) >> 8);
    flat &= px[i] == px[0];
  }
  if (flat) {
    free(px);
    return IENGINE_E_BLANKIMAGE;
  }
  out->w = w;
  out->h = h;
  out->px = px;
  return 0;
}

/* The length of an image that comes without one: BMP from its header, PNG up to IEND. */
int image_length(const unsigned char *d, int *len) {
  if (!d) return IENGINE_E_NULLPARAM;
  if (d[0] == 'B' && d[1] == 'M') {
    *len = d[2] | d[3] << 8 | d[4] << 16 | d[5] << 24;
    return 0;
  }
  if (memcmp(d, "\x89PNG\r\n\x1a\n", 8)) return IENGINE_E_BADFORMAT;
  int pos = 8;
  for (;;) {
    int n = d[pos] << 24 | d[pos + 1] << 16 | d[pos + 2] << 8 | d[pos + 3];
    int end = !memcmp(d + pos + 4, "IEND", 4);
    pos += 12 + n;
    if (end) break;
  }
  *len = pos;
  return 0;
}

/* ---- analysis on 8x8 blocks ---- */

typedef struct {
  int bw, bh;
  double *mean, *theta, *coherence;
  int *contrast;
} blocks;

static void blocks_make(const grey *img, blocks *b) {
  b->bw = img->w / BLOCK;
  b->bh = img->h / BLOCK;
  int n = b->bw * b->bh;
  b->mean = calloc(n, sizeof(double));
  b->theta = calloc(n, sizeof(double));
  b->coherence = calloc(n, sizeof(double));
  b->contrast = calloc(n, sizeof(int));
  for (int by = 0; by < b->bh; by++) {
    for (int bx = 0; bx < b->bw; bx++) {
      double sum = 0, gxx = 0, gyy = 0, gxy = 0;
      int lo = 255, hi = 0;
      for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
        for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
          int v = img->px[y * img->w + x];
          sum += v;
          lo = v < lo ? v : lo;
          hi = v > hi ? v : hi;
          int xl = x > 0 ? x - 1 : x, xr = x < img->w - 1 ? x + 1 : x;
          int yu = y > 0 ? y - 1 : y, yd = y < img->h - 1 ? y + 1 : y;
          double gx = img->px[y * img->w + xr] - img->px[y * img->w + xl];
          double gy = img->px[yd * img->w + x] - img->px[yu * img->w + x];
          gxx += gx * gx;
          gyy += gy * gy;
          gxy += gx * gy;
        }
      }
      int i = by * b->bw + bx;
      b->mean[i] = sum / (BLOCK * BLOCK);
      b->contrast[i] = hi - lo;
      b->theta[i] = 0.5 * atan2(2 * gxy, gxx - gyy);
      b->coherence[i] = gxx + gyy > 0 ? sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / (gxx + gyy) : 0;
    }
  }
}

static void blocks_free(blocks *b) {
  free(b->mean);
  free(b->theta);
  free(b->coherence);
  free(b->contrast);
}

static unsigned char angle256(double radians) {
  return (unsigned char) ((int) lround(radians * 128 / M_PI) & 255);
}

/* Blocks whose mean is a strict minimum (ending) or maximum (bifurcation) of their 3x3 blocks. */
static int find_minutiae(const blocks *b, IENGINE_MINUTIAE *m) {
  int n = 0;
  for (int by = 1; by < b->bh - 1; by++) {
    for (int bx = 1; bx < b->bw - 1 && n < MAX_MINUTIAE; bx++) {
      int i = by * b->bw + bx, isMin = 1, isMax = 1;
      if (b->contrast[i] < MIN_CONTRAST) continue;
      for (int dy = -1; dy <= 1; dy++)
        for (int dx = -1; dx <= 1; dx++) {
          double v = b->mean[(by + dy) * b->bw + bx + dx];
          if (dx || dy) {
            isMin &= b->mean[i] < v;
            isMax &= b->mean[i] > v;
          }
        }
      if (!isMin && !isMax) continue;
      double gx = b->mean[i + 1] - b->mean[i - 1], gy = b->mean[i + b->bw] - b->mean[i - b->bw];
      m[n].angle = angle256(atan2(gy, gx));
      m[n].x = (int16_t) (bx * BLOCK + BLOCK / 2);
      m[n].y = (int16_t) (by * BLOCK + BLOCK / 2);
      m[n].type = isMin ? 1 : 0;
      m[n].quality = (unsigned char) (b->contrast[i] * 100 / 255);
      n++;
    }
  }
  return n;
}

/* Poincare index of the block orientation field around each block's ring of 8 neighbours. */
static int find_critical(const blocks *b, IENGINE_CRITICAL_POINT *p) {
  static const int RING[8][2] = {{-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};
  int n = 0;
  for (int by = 1; by < b->bh - 1; by++) {
    for (int bx = 1; bx < b->bw - 1; bx++) {
      double sum = 0;
      int usable = 1;
      for (int k = 0; k < 8 && usable; k++) {
        int i = (by + RING[k][1]) * b->bw + bx + RING[k][0];
        int j = (by + RING[(k + 1) % 8][1]) * b->bw + bx + RING[(k + 1) % 8][0];
        usable = b->contrast[i] >= MIN_CONTRAST && b->coherence[i] >= 0.3;
        double d = b->theta[j] - b->theta[i];
        while (d > M_PI / 2) d -= M_PI;
        while (d <= -M_PI / 2) d += M_PI;
        sum += d;
      }
      int halfTurns = usable ? (int) lround(sum / M_PI) : 0;
      int type = halfTurns > 0 ? 1 : 2, x = bx * BLOCK + BLOCK / 2, y = by * BLOCK + BLOCK / 2;
      int near = 0;
      for (int k = 0; k < n; k++)
        near |= abs(p[k].x - x) <= 2 * BLOCK && abs(p[k].y - y) <= 2 * BLOCK;
      for (int k = 0; k < abs(halfTurns) && !near && n < MAX_CRITICAL; k++, n++) {
        p[n].angle = angle256(b->theta[by * b->bw + bx] + M_PI);
        p[n].x = (int16_t) x;
        p[n].y = (int16_t) y;
        p[n].type = (unsigned char) type;
      }
    }
  }
  return n;
}

static int quality_of(const grey *img) {
  double sum = 0, sq = 0, n = (double) img->w * img->h;
  for (size_t i = 0; i < (size_t) n; i++) {
    sum += img->px[i];
    sq += (double) img->px[i] * img->px[i];
  }
  double sd = sqrt(sq / n - (sum / n) * (sum / n));
  int q = (int) lround(sd * 100 / 128);
  return q > 100 ? 100 : q;
}

static void put16(unsigned char *p, int v) { p[0] = v & 255; p[1] = (v >> 8) & 255; }
static int get16(const unsigned char *p) { return (int16_t) (p[0] | p[1] << 8); }
static void put32(unsigned char *p, int v) { put16(p, v); put16(p + 2, v >> 16); }
static int get32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | p[3] << 24; }

static int build(int kind, int quality, int position, const double *grid, int nc,
                 const IENGINE_CRITICAL_POINT *c, int nm, const IENGINE_MINUTIAE *m, blob *out) {
  int len = T_HEADER + 2 * T_GRID + 6 * nc + 7 * nm;
  unsigned char *t = calloc(len, 1);
  memcpy(t, "IKT", 3);
  t[3] = KIND_LETTER[kind];
  put32(t + 4, len);
  t[8] = (unsigned char) quality;
  t[9] = (unsigned char) position;
  t[10] = (unsigned char) nc;
  put16(t + 12, nm);
  unsigned char *p = t + T_HEADER;
  for (int i = 0; i < T_GRID; i++, p += 2) put16(p, (int) lround(grid[i]));
  for (int i = 0; i < nc; i++, p += 6) {
    p[0] = c[i].angle;
    put16(p + 1, c[i].x);
    put16(p + 3, c[i].y);
    p[5] = c[i].type;
  }
  for (int i = 0; i < nm; i++, p += 7) {
    p[0] = m[i].angle;
    put16(p + 1, m[i].x);
    put16(p + 3, m[i].y);
    p[5] = m[i].type;
    p[6] = m[i].quality;
  }
  out->data = t;
  out->len = len;
  return 0;
}

int make_template(const grey *img, int kind, int position, blob *out) {
  double grid[T_GRID], mean = 0;
  for (int gy = 0; gy < 16; gy++) {
    for (int gx = 0; gx < 16; gx++) {
      double sum = 0;
      int x0 = gx * img->w / 16, x1 = (gx + 1) * img->w / 16, y0 = gy * img->h / 16, y1 = (gy + 1) * img->h / 16;
      for (int y = y0; y < y1; y++)
        for (int x = x0; x < x1; x++) sum += img->px[y * img->w + x];
      grid[gy * 16 + gx] = sum / ((x1 - x0) * (y1 - y0));
      mean += grid[gy * 16 + gx] / T_GRID;
    }
  }
  for (int i = 0; i < T_GRID; i++) grid[i] -= mean;
  IENGINE_MINUTIAE m[MAX_MINUTIAE];
  IENGINE_CRITICAL_POINT c[MAX_CRITICAL];
  int nm = 0, nc = 0;
  if (kind == K_FINGER) {
    blocks b;
    blocks_make(img, &b);
    nm = find_minutiae(&b, m);
    nc = find_critical(&b, c);
    blocks_free(&b);
  }
  return build(kind, quality_of(img), position, grid, nc, c, nm, m, out);
}

/* 0 when t holds a template of that kind (-1: any kind) whose lengths agree. */
int template_check(const unsigned char *t, int kind) {
  if (!t) return IENGINE_E_NULLPARAM;
  if (memcmp(t, "IKT", 3) || !memchr(KIND_LETTER, t[3], KINDS) || (kind >= 0 && t[3] != KIND_LETTER[kind]))
    return IENGINE_E_BADTEMPLATE;
  int len = get32(t + 4);
  return len == T_HEADER + 2 * T_GRID + 6 * t[10] + 7 * get16(t + 12) ? 0 : IENGINE_E_BADTEMPLATE;
}

int template_size(const unsigned char *t) { return get32(t + 4); }

int template_critical(const unsigned char *t, IENGINE_CRITICAL_POINT *c) {
  const unsigned char *p = t + T_HEADER + 2 * T_GRID;
  for (int i = 0; i < t[10]; i++, p += 6) {
    c[i].angle = p[0];
    c[i].x = (int16_t) get16(p + 1);
    c[i].y = (int16_t) get16(p + 3);
    c[i].type = p[5];
  }
  return t[10];
}

int template_minutiae(const unsigned char *t, IENGINE_MINUTIAE *m) {
  const unsigned char *p = t + T_HEADER + 2 * T_GRID + 6 * t[10];
  int n = get16(t + 12);
  for (int i = 0; i < n; i++, p += 7) {
    m[i].angle = p[0];
    m[i].x = (int16_t) get16(p + 1);
    m[i].y = (int16_t) get16(p + 3);
    m[i].type = p[5];
    m[i].quality = p[6];
  }
  return n;
}

static int by_quality_desc(const void *a, const void *b) {
  return ((const IENGINE_MINUTIAE *) b)->quality - ((const IENGINE_MINUTIAE *) a)->quality;
}

/* The template cut to at most maxSize bytes by dropping its weakest minutiae. */
int cut_template(const unsigned char *t, int maxSize, blob *out) {
  IENGINE_MINUTIAE m[MAX_MINUTIAE];
  IENGINE_CRITICAL_POINT c[MAX_CRITICAL];
  double grid[T_GRID];
  int nm = template_minutiae(t, m), nc = template_critical(t, c);
  int room = (maxSize - T_HEADER - 2 * T_GRID - 6 * nc) / 7;
  if (maxSize < T_HEADER + 2 * T_GRID + 6 * nc) return IENGINE_E_BADPARAM;
  qsort(m, nm, sizeof m[0], by_quality_desc);
  for (int i = 0; i < T_GRID; i++) grid[i] = get16(t + T_HEADER + 2 * i);
  int kind = (int) ((const char *) memchr(KIND_LETTER, t[3], KINDS) - KIND_LETTER);
  return build(kind, t[8], t[9], grid, nc, c, nm < room ? nm : room, m, out);
}

/* Share of minutiae that lie within 4 pixels of one of the same type in the other template. */
static double minutiae_overlap(const blob *a, const blob *b) {
  IENGINE_MINUTIAE ma[MAX_MINUTIAE], mb[MAX_MINUTIAE];
  int na = template_minutiae(a->data, ma), nb = template_minutiae(b->data, mb), paired = 0;
  if (na + nb == 0) return 1;
  for (int i = 0; i < na; i++) {
    int found = 0;
    for (int j = 0; j < nb && !found; j++)
      found = ma[i].type == mb[j].type && abs(ma[i].x - mb[j].x) <= 4 && abs(ma[i].y - mb[j].y) <= 4;
    paired += found;
  }
  return 2.0 * paired / (na + nb);
}

/* Normalised cross-correlation of the two grids, weighed by the minutiae overlap, as 0..MAX_SCORE. */
int match_templates(const blob *a, const blob *b) {
  double ab = 0, aa = 0, bb = 0;
  for (int i = 0; i < T_GRID; i++) {
    double x = get16(a->data + T_HEADER + 2 * i), y = get16(b->data + T_HEADER + 2 * i);
    ab += x * y;
    aa += x * x;
    bb += y * y;
  }
  double ncc = aa == 0 || bb == 0 ? aa == bb : ab / sqrt(aa * bb);
  return ncc > 0 ? (int) lround(ncc * minutiae_overlap(a, b) * MAX_SCORE) : 0;
}

static void centre(const blob *t, double *x, double *y, double *angle) {
  IENGINE_MINUTIAE m[MAX_MINUTIAE];
  int n = template_minutiae(t->data, m);
  double sx = 0, sy = 0, c = 0, s = 0;
  for (int i = 0; i < n; i++) {
    sx += m[i].x;
    sy += m[i].y;
    c += cos(m[i].angle * M_PI / 128);
    s += sin(m[i].angle * M_PI / 128);
  }
  *x = n ? sx / n : 0;
  *y = n ? sy / n : 0;
  *angle = atan2(s, c);
}

/* dx, dy between the minutiae centroids and dAngle between their mean angles, from a to b. */
void transformation(const blob *a, const blob *b, int *dx, int *dy, unsigned char *dAngle) {
  double ax, ay, aa, bx, by, ba;
  centre(a, &ax, &ay, &aa);
  centre(b, &bx, &by, &ba);
  *dx = (int) lround(bx - ax);
  *dy = (int) lround(by - ay);
  *dAngle = (unsigned char) (angle256(ba) - angle256(aa));
}

/* The image with a small square drawn around each minutia. */
void minutiae_image(const grey *img, const unsigned char *t, grey *out) {
  IENGINE_MINUTIAE m[MAX_MINUTIAE];
  int n = template_minutiae(t, m);
  *out = *img;
  out->px = malloc((size_t) img->w * img->h);
  memcpy(out->px, img->px, (size_t) img->w * img->h);
  for (int i = 0; i < n; i++) {
    for (int d = -3; d <= 3; d++) {
      int xs[4] = {m[i].x + d, m[i].x + d, m[i].x - 3, m[i].x + 3};
      int ys[4] = {m[i].y - 3, m[i].y + 3, m[i].y + d, m[i].y + d};
      for (int k = 0; k < 4; k++)
        if (xs[k] >= 0 && ys[k] >= 0 && xs[k] < img->w && ys[k] < img->h)
          out->px[ys[k] * img->w + xs[k]] = m[i].type ? 0 : 255;
    }
  }
}

/* FingerprintClass ordinal: Unknown 0, LeftLoop 1, RightLoop 2, Arch 3, Whorl 4. */
int analyse_class(const grey *img) {
  IENGINE_CRITICAL_POINT p[MAX_CRITICAL];
  blocks b;
  blocks_make(img, &b);
  int n = find_critical(&b, p), cores = 0, deltas = 0, core = 0, delta = 0;
  blocks_free(&b);
  for (int i = 0; i < n; i++) {
    if (p[i].type == 1) core = i, cores++;
    else delta = i, deltas++;
  }
  if (cores == 0) return 3;
  if (cores == 1 && deltas == 1) return p[delta].x > p[core].x ? 1 : 2;
  if (cores >= 2 || deltas >= 2) return 4;
  return 0;
}

/* Percentage of blocks with contrast. */
int analyse_presence(const grey *img) {
  blocks b;
  blocks_make(img, &b);
  int n = b.bw * b.bh, with = 0;
  for (int i = 0; i < n; i++) with += b.contrast[i] >= MIN_CONTRAST;
  blocks_free(&b);
  return n ? with * 100 / n : 0;
}

/* ---- conversion and analysis of images handed in ---- */

static int convert_out(const grey *img, int format, unsigned char *out, int *length) {
  blob b = {0};
  int rc = encode_image(img, format, &b);
  if (!rc) rc = put_out(b.data, b.len, out, length);
  blob_free(&b);
  free(img->px);
  return rc;
}

EXPORT int IEngine_ConvertImage(const unsigned char *image, int length, int format, unsigned char *out,
                                int *outLength) {
  grey g;
  BEGIN;
  TRY(decode_image(image, length, &g));
  END(convert_out(&g, format, out, outLength));
}

EXPORT int IEngine_ConvertRawImage2Bmp(const unsigned char *raw, int width, int height, unsigned char *bmp,
                                       int *length) {
  grey g;
  BEGIN;
  TRY(check_raw(raw, width, height, 1, &g));
  END(convert_out(&g, 0, bmp, length));
}

EXPORT int IEngine_ConvertBmp2RawImage(const unsigned char *bmp, int length, unsigned char *raw, int *width,
                                       int *height) {
  grey g;
  BEGIN;
  if (!width || !height) END(IENGINE_E_NULLPARAM);
  TRY(decode_image(bmp, length, &g));
  int rc = raw && (*width != g.w || *height != g.h) ? IENGINE_E_MEMORY : 0;
  if (raw && !rc) memcpy(raw, g.px, (size_t) g.w * g.h);
  *width = g.w;
  *height = g.h;
  free(g.px);
  END(rc);
}

static int analyse(const unsigned char *image, int length, int *out, int (*how)(const grey *)) {
  grey g;
  if (!out) return IENGINE_E_NULLPARAM;
  int rc = decode_image(image, length, &g);
  if (!rc) {
    *out = how(&g);
    free(g.px);
  }
  return rc;
}

EXPORT int IEngine_GetFingerprintClass(const unsigned char *image, int length, int *fingerprintClass) {
  BEGIN;
  END(analyse(image, length, fingerprintClass, analyse_class));
}

EXPORT int IEngine_GetFingerprintPresence(const unsigned char *image, int length, int *presence) {
  BEGIN;
  END(analyse(image, length, presence, analyse_presence));
}
