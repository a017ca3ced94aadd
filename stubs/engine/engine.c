/* Stand-in for the game engine (see build.sh): JNI_OnLoad, and the natives whose comments in the program say
   that the engine answers by calling back into Java. It calls back with the values it was given. */
#include "engine.h"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  (void)reserved; (void)vm;
  say("[engine] JNI_OnLoad libStrategy (stand-in)\n");
  return JNI_VERSION_1_6;
}
