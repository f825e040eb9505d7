/*
 * Stand-in for the proprietary native engine libDocSdk, which can't be had: not the real engine.
 * It fills the `native` methods of net.talriria.docsdk, decodes pictures through the JDK's
 * javax.imageio, reads the pipeline configs of stubs/pipelines/ and answers each liveness check
 * from plain pixel statistics instead of a trained model.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_net_talriria_docsdk_##name
#define PKG "net/talriria/docsdk/"
#define RESULT PKG "LivenessPipelineResult"
#define STATUS RESULT "$ValidationStatusCode"
#define WARNING RESULT "$ImageQualityWarning"
#define CALIBRATION PKG "LivenessCheckOptions$Calibration"
#define FROM_CODE(env, cls, code) fromCode(env, cls, "(I)L" cls ";", code)

typedef struct { int w, h; unsigned char rgb[]; } Img;   /* RGB bytes, row by row */
typedef struct { int n; char *names[]; } Pipes;           /* the names of loaded pipelines */
typedef struct { int64_t n, y, yy, c, glare, d; int small; } Stats;

static int threads = 1;

static void *fail(JNIEnv *env, const char *cls, const char *fmt, ...) {
  char msg[1024];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
  return NULL;
}

static int isNull(JNIEnv *env, jobject o, const char *what) {
  return o ? 0 : !fail(env, "java/lang/NullPointerException", "%s is null", what);
}

static void *address(JNIEnv *env, jobject peer) {
  jfieldID f = (*env)->GetFieldID(env, (*env)->FindClass(env, PKG "NativePeer"), "nativeAddress", "J");
  return (void *)(intptr_t)(*env)->GetLongField(env, peer, f);
}

/* The native object behind a peer, or NULL with an exception thrown. */
static void *handle(JNIEnv *env, jobject peer, const char *what) {
  void *p = isNull(env, peer, what) ? NULL : address(env, peer);
  return p || (*env)->ExceptionCheck(env) ? p
      : fail(env, "java/lang/IllegalStateException", "%s is used after close()", what);
}

static jint code(JNIEnv *env, jobject value) {
  if (isNull(env, value, "enum value")) return -1;
  jclass c = (*env)->GetObjectClass(env, value);
  return (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, c, "getCode", "()I"));
}

static jobject fromCode(JNIEnv *env, const char *cls, const char *sig, jint value) {
  jclass c = (*env)->FindClass(env, cls);
  return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "fromCode", sig), value);
}

static Img *newImg(JNIEnv *env, int w, int h) {
  Img *im = malloc(sizeof *im + (size_t)w * h * 3);
  if (!im) return fail(env, "java/lang/OutOfMemoryError", "no memory for a %dx%d image", w, h);
  im->w = w;
  im->h = h;
  return im;
}

/* Decodes a picture with ImageIO.read(input), where input = new cls(arg). */
static jlong decode(JNIEnv *env, const char *cls, const char *ctor, jobject arg, const char *read,
                    const char *what) {
  jclass c = (*env)->FindClass(env, cls), io = (*env)->FindClass(env, "javax/imageio/ImageIO");
  jobject input = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", ctor), arg);
  jobject bi = (*env)->CallStaticObjectMethod(env, io, (*env)->GetStaticMethodID(env, io, "read", read), input);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    return (intptr_t)fail(env, "java/lang/RuntimeException", "%s can't be read", what);
  }
  if (!bi) return (intptr_t)fail(env, "java/lang/RuntimeException", "%s is not a PNG, JPEG, BMP or GIF picture", what);
  jclass bc = (*env)->GetObjectClass(env, bi);
  jint w = (*env)->CallIntMethod(env, bi, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
  jint h = (*env)->CallIntMethod(env, bi, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
  jintArray argb = (*env)->CallObjectMethod(env, bi, (*env)->GetMethodID(env, bc, "getRGB", "(IIII[III)[I"),
                                            0, 0, w, h, NULL, 0, w);
  Img *im = argb ? newImg(env, w, h) : NULL;
  if (!im) return 0;
  jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
  for (size_t i = 0; i < (size_t)w * h; i++) {
    im->rgb[3 * i] = px[i] >> 16;
    im->rgb[3 * i + 1] = px[i] >> 8;
    im->rgb[3 * i + 2] = px[i];
  }
  (*env)->ReleaseIntArrayElements(env, argb, px, JNI_ABORT);
  return (intptr_t)im;
}

JNI(jlong, Image_init1)(JNIEnv *env, jclass cls, jstring path) {
  if (isNull(env, path, "path")) return 0;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  jlong im = decode(env, "java/io/File", "(Ljava/lang/String;)V", path,
                    "(Ljava/io/File;)Ljava/awt/image/BufferedImage;", p);
  (*env)->ReleaseStringUTFChars(env, path, p);
  return im;
}

JNI(jlong, Image_init2)(JNIEnv *env, jclass cls, jbyteArray bytes) {
  return isNull(env, bytes, "bytes") ? 0
      : decode(env, "java/io/ByteArrayInputStream", "([B)V", bytes,
               "(Ljava/io/InputStream;)Ljava/awt/image/BufferedImage;", "image bytes");
}

JNI(jlong, Image_init3)(JNIEnv *env, jclass cls, jbyteArray raw, jlong rows, jlong cols, jobject encoding) {
  if (isNull(env, raw, "rawData") || isNull(env, encoding, "colorEncoding")) return 0;
  jlong len = (*env)->GetArrayLength(env, raw);
  if (rows < 1 || cols < 1 || len / 3 / rows != cols || rows * cols * 3 != len)
    return (intptr_t)fail(env, "java/lang/IllegalArgumentException", "rawData has %ld bytes, not %ld * %ld * 3",
                          (long)len, (long)rows, (long)cols);
  int bgr = code(env, encoding) == 1;
  Img *im = newImg(env, cols, rows);
  if (!im) return 0;
  (*env)->GetByteArrayRegion(env, raw, 0, len, (jbyte *)im->rgb);
  for (jlong i = 0; bgr && i < len; i += 3) {
    unsigned char b = im->rgb[i];
    im->rgb[i] = im->rgb[i + 2];
    im->rgb[i + 2] = b;
  }
  return (intptr_t)im;
}

JNI(void, Image_release)(JNIEnv *env, jobject self) {
  free(address(env, self));
}

JNI(void, Settings_setNumThreads)(JNIEnv *env, jclass cls, jint n) {
  if (n < 1) fail(env, "java/lang/IllegalArgumentException", "numThreads must be at least 1, not %d", n);
  else threads = n;
}

JNI(jobjectArray, Settings_getLicenseInfo)(JNIEnv *env, jclass cls) {
  return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, PKG "DocSdkFeature"), NULL);
}

JNI(void, Settings_setRuntimeLicense)(JNIEnv *env, jclass cls, jstring license) {
  fail(env, PKG "LicenseException", "the stand-in engine has no licence server and can verify no licence");
}

JNI(void, LivenessCheckOptions_init)(JNIEnv *env, jobject self) {
  jclass c = (*env)->FindClass(env, PKG "LivenessCheckOptions");
  jobject regular = FROM_CODE(env, CALIBRATION, 0);
  (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, "calibration", "L" CALIBRATION ";"), regular);
  (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, c, "errorsToIgnore", "[L" STATUS ";"), NULL);
}

/* The first line of a pipeline config that doesn't start with '#', or NULL with an exception. */
static char *pipelineName(JNIEnv *env, jstring path) {
  if (isNull(env, path, "pathToConfig")) return NULL;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  FILE *f = fopen(p, "r");
  int opened = f != NULL;
  char *line = NULL, *name = NULL;
  size_t cap = 0;
  ssize_t len = -1;
  if (opened) {
    while ((len = getline(&line, &cap, f)) >= 0 && line[0] == '#') {}
    fclose(f);
  }
  if (len >= 0 && (line[strcspn(line, "\r\n")] = 0, *line)) name = strdup(line);
  else fail(env, "java/lang/RuntimeException", opened ? "%s: no pipeline name" : "%s: pipeline config can't be read", p);
  free(line);
  (*env)->ReleaseStringUTFChars(env, path, p);
  return name;
}

static void freePipes(Pipes *p) {
  for (int i = 0; p && i < p->n; i++) free(p->names[i]);
  free(p);
}

/* Loads the configs of paths, or the one config path when paths is NULL. */
static jlong loadPipes(JNIEnv *env, jobjectArray paths, jstring path) {
  int n = paths ? (*env)->GetArrayLength(env, paths) : 1;
  Pipes *p = calloc(1, sizeof *p + n * sizeof *p->names);
  if (!p) return (intptr_t)fail(env, "java/lang/OutOfMemoryError", "no memory for %d pipelines", n);
  p->n = n;
  for (int i = 0; i < n; i++) {
    if (!(p->names[i] = pipelineName(env, paths ? (*env)->GetObjectArrayElement(env, paths, i) : path))) {
      freePipes(p);
      return 0;
    }
  }
  return (intptr_t)p;
}

/* Adds the sums of one picture's pixels to s; integers, so that any number of threads agrees. */
static void addPixels(Stats *s, const Img *im) {
  int64_t y = 0, yy = 0, c = 0, glare = 0, d = 0;
#pragma omp parallel for num_threads(threads) reduction(+ : y, yy, c, glare, d)
  for (int row = 0; row < im->h; row++) {
    const unsigned char *p = im->rgb + (size_t)row * im->w * 3;
    for (int x = 0, left = 0; x < im->w; x++, p += 3) {
      int lum = (299 * p[0] + 587 * p[1] + 114 * p[2]) / 1000;
      int max = p[0] > p[1] ? p[0] : p[1], min = p[0] < p[1] ? p[0] : p[1];
      max = p[2] > max ? p[2] : max;
      min = p[2] < min ? p[2] : min;
      y += lum;
      yy += lum * lum;
      c += max - min;
      glare += lum >= 250;
      if (x) d += abs(lum - left);
      left = lum;
    }
  }
  s->n += (int64_t)im->w * im->h;
  s->y += y;
  s->yy += yy;
  s->c += c;
  s->glare += glare;
  s->d += d;
  s->small |= im->w < 64 || im->h < 64;
}

/* The LivenessPipelineResult of the sums s under options (NULL: the defaults). */
static jobject result(JNIEnv *env, const Stats *s, jobject options) {
  jint calibration = 0, ignored[16] = {0};
  if (options) {
    jclass oc = (*env)->FindClass(env, PKG "LivenessCheckOptions");
    jobject cal = (*env)->GetObjectField(env, options, (*env)->GetFieldID(env, oc, "calibration", "L" CALIBRATION ";"));
    jobjectArray ignore = (*env)->GetObjectField(env, options, (*env)->GetFieldID(env, oc, "errorsToIgnore", "[L" STATUS ";"));
    if (cal) calibration = code(env, cal);
    for (jint i = 0; ignore && i < (*env)->GetArrayLength(env, ignore); i++) {
      jint k = code(env, (*env)->GetObjectArrayElement(env, ignore, i));
      if ((*env)->ExceptionCheck(env)) return NULL;
      ignored[k & 15] = 1;
    }
  }
  double n = s->n, mean = s->y / n, sd = sqrt(fmax(0, s->yy / n - mean * mean));
  double chroma = s->c / n, glare = s->glare / n, sharpness = s->d / n;
  int status = s->small && !ignored[5] ? 5 : sd < 2 && !ignored[4] ? 4 : chroma < 2 && !ignored[7] ? 7 : 0;
  jobject value = NULL;
  if (!status) {
    double score = (chroma - 40) / 20, shift = calibration == 1 ? 1 : calibration == 2 ? -1 : 0;
    int warnings[3], k = 0;
    if (sharpness < 4) warnings[k++] = 4;
    if (mean < 50 || mean > 205) warnings[k++] = 6;
    if (glare > 0.05) warnings[k++] = 7;
    jobjectArray array = (*env)->NewObjectArray(env, k, (*env)->FindClass(env, WARNING), NULL);
    for (int i = 0; i < k; i++) (*env)->SetObjectArrayElement(env, array, i, FROM_CODE(env, WARNING, warnings[i]));
    jclass vc = (*env)->FindClass(env, RESULT "$Value");
    value = (*env)->NewObject(env, vc, (*env)->GetMethodID(env, vc, "<init>", "(FFF[L" WARNING ";)V"),
                              (jfloat)(1 / (1 + exp(-(score + shift)))), (jfloat)score,
                              (jfloat)(fmin(1, sharpness / 16) * (1 - glare)), array);
  }
  jclass rc = (*env)->FindClass(env, RESULT);
  return (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "(L" RESULT "$Value;L" STATUS ";)V"),
                           value, FROM_CODE(env, STATUS, status));
}

JNI(jlong, LivenessPipeline_init)(JNIEnv *env, jclass cls, jstring path) {
  return loadPipes(env, NULL, path);
}

JNI(jobject, LivenessPipeline_checkLiveness1)(JNIEnv *env, jobject self, jobject image, jobject options) {
  Stats s = {0};
  Img *im;
  if (!handle(env, self, "pipeline") || !(im = handle(env, image, "image"))) return NULL;
  addPixels(&s, im);
  return result(env, &s, options);
}

JNI(jobject, LivenessPipeline_checkLivenessSequence1)(JNIEnv *env, jobject self, jobjectArray images, jobject options) {
  Stats s = {0};
  if (!handle(env, self, "pipeline") || isNull(env, images, "images")) return NULL;
  jint n = (*env)->GetArrayLength(env, images);
  if (!n) return fail(env, "java/lang/IllegalArgumentException", "images is empty");
  for (jint i = 0; i < n; i++) {
    Img *im = handle(env, (*env)->GetObjectArrayElement(env, images, i), "image");
    if (!im) return NULL;
    addPixels(&s, im);
  }
  return result(env, &s, options);
}

JNI(void, LivenessPipeline_release)(JNIEnv *env, jobject self) {
  freePipes(address(env, self));
}

JNI(jlong, LivenessPipelineComposition_init)(JNIEnv *env, jclass cls, jobjectArray paths) {
  return isNull(env, paths, "pathToConfigs") ? 0 : loadPipes(env, paths, NULL);
}

JNI(jobject, LivenessPipelineComposition_checkLiveness1)(JNIEnv *env, jobject self, jobject image, jobject options) {
  Stats s = {0};
  Pipes *p;
  Img *im;
  if (!(p = handle(env, self, "composition")) || !(im = handle(env, image, "image")) || isNull(env, options, "options"))
    return NULL;
  addPixels(&s, im);
  jclass hc = (*env)->FindClass(env, "java/util/HashMap");
  jobject map = (*env)->NewObject(env, hc, (*env)->GetMethodID(env, hc, "<init>", "()V"));
  jmethodID get = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Map"), "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
  jmethodID put = (*env)->GetMethodID(env, hc, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
  for (int i = 0; i < p->n; i++) {
    jstring name = (*env)->NewStringUTF(env, p->names[i]);
    jobject given = (*env)->CallObjectMethod(env, options, get, name);
    jobject r = (*env)->ExceptionCheck(env) ? NULL : result(env, &s, given);
    if (!r) return NULL;
    (*env)->CallObjectMethod(env, map, put, name, r);
  }
  return map;
}

JNI(void, LivenessPipelineComposition_release)(JNIEnv *env, jobject self) {
  freePipes(address(env, self));
}
