/* Stand-in for the game engine (see build.sh): helpers shared by engine.c and the generated natives. */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>

/* What the engine received, kept for the host's Engine.calls() (engine.c) until read. */
void engine_record(const char *line);

/* Prints one line of what the engine received, unbuffered so that it stands between the Java lines. */
static void say(const char *fmt, ...) {
  char line[2048];
  va_list ap; va_start(ap, fmt); vsnprintf(line, sizeof line, fmt, ap); va_end(ap);
  fputs(line, stdout); fflush(stdout);
  engine_record(line);
}

/* A Java string as text in buf ("null" for null), cut to the buffer. */
static const char *S(JNIEnv *env, jstring s, char *buf) {
  if (!s) return "null";
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  snprintf(buf, 256, "\"%s\"", c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return buf;
}

/* An array as its length, and its items where they are strings. */
static const char *A(JNIEnv *env, jarray a, char *buf) {
  if (!a) return "null";
  jsize n = (*env)->GetArrayLength(env, a);
  int len = snprintf(buf, 256, "[%d]{", (int)n);
  jclass str = (*env)->FindClass(env, "java/lang/String");
  jclass objs = (*env)->FindClass(env, "[Ljava/lang/Object;");
  if (objs && (*env)->IsInstanceOf(env, a, objs)) {
    for (jsize i = 0; i < n && len < 200; i++) {
      jobject o = (*env)->GetObjectArrayElement(env, (jobjectArray)a, i);
      if (o && (*env)->IsInstanceOf(env, o, str)) {
        const char *c = (*env)->GetStringUTFChars(env, (jstring)o, NULL);
        len += snprintf(buf + len, 256 - len, "%s\"%.40s\"", i ? "," : "", c);
        (*env)->ReleaseStringUTFChars(env, (jstring)o, c);
      }
      if (o) (*env)->DeleteLocalRef(env, o);
    }
  }
  (*env)->ExceptionClear(env);
  snprintf(buf + (len < 250 ? len : 250), 6, "}");
  return buf;
}
