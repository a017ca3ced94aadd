/* Stand-in for the game engine (see build.sh): JNI_OnLoad, and the natives whose comments in the program say
   that the engine answers by calling back into Java. It calls back with the values it was given. */
#include "engine.h"

#include <pthread.h>
#include <stdlib.h>

/* The lines said since the host last asked, for tests: com.norroren.godsandglory.Engine.calls(). */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_lines[8192];
static int g_count = 0;

void engine_record(const char *line) {
  pthread_mutex_lock(&g_lock);
  if (g_count < (int)(sizeof g_lines / sizeof g_lines[0])) {
    size_t n = strlen(line);
    g_lines[g_count] = strndup(line, n && line[n - 1] == '\n' ? n - 1 : n);
    g_count++;
  }
  pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jobjectArray JNICALL Java_com_norroren_godsandglory_Engine_calls(JNIEnv *env, jclass cls) {
  (void)cls;
  pthread_mutex_lock(&g_lock);
  jobjectArray out = (*env)->NewObjectArray(env, g_count, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < g_count; i++) {
    (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, g_lines[i]));
    free(g_lines[i]);
  }
  g_count = 0;
  pthread_mutex_unlock(&g_lock);
  return out;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  (void)reserved; (void)vm;
  say("[engine] JNI_OnLoad libStrategy (stand-in)\n");
  return JNI_VERSION_1_6;
}

/* The screen size the engine was given, which it reports back as its resource size. */
static jint g_width = 0, g_height = 0;

JNIEXPORT void JNICALL Java_com_norroren_GameView_nativeInit(JNIEnv *env, jobject view, jstring language,
    jstring country, jstring timeZone, jstring dataFolder, jstring userDataDir, jint textureCompressionType,
    jstring glExtensions, jstring deviceId, jstring advertId, jobjectArray supportedFeatures, jint width, jint height,
    jint densityDpi, jstring languageScript, jobjectArray localizationFiles, jboolean isRetina) {
  char b[11][256];
  (void)view;
  g_width = width; g_height = height;
  say("[engine] GameView.nativeInit(language=%s, country=%s, timeZone=%s, dataFolder=%s, userDataDir=%s, "
      "textureCompressionType=%d, glExtensions=%s, deviceId=%s, advertId=%s, supportedFeatures=%s, width=%d, "
      "height=%d, densityDpi=%d, languageScript=%s, localizationFiles=%s, isRetina=%s)\n",
      S(env, language, b[0]), S(env, country, b[1]), S(env, timeZone, b[2]), S(env, dataFolder, b[3]),
      S(env, userDataDir, b[4]), (int)textureCompressionType, S(env, glExtensions, b[5]), S(env, deviceId, b[6]),
      S(env, advertId, b[7]), A(env, supportedFeatures, b[8]), (int)width, (int)height, (int)densityDpi,
      S(env, languageScript, b[9]), A(env, localizationFiles, b[10]), isRetina ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_norroren_GameView_nativeResize(JNIEnv *env, jobject view, jint width, jint height) {
  (void)env; (void)view;
  g_width = width; g_height = height;
  say("[engine] GameView.nativeResize(%d, %d)\n", (int)width, (int)height);
}

/* The engine answers by calling PackFilesManager.setVideoSize with the size it was given. */
JNIEXPORT void JNICALL Java_com_norroren_PackFilesManager_nativeGetVideoSize(JNIEnv *env, jobject manager) {
  say("[engine] PackFilesManager.nativeGetVideoSize() -> setVideoSize(%d, %d)\n", (int)g_width, (int)g_height);
  jclass cls = (*env)->GetObjectClass(env, manager);
  jmethodID set = (*env)->GetMethodID(env, cls, "setVideoSize", "(II)V");
  if (set) (*env)->CallVoidMethod(env, manager, set, g_width, g_height);
}
