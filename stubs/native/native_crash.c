/*
 * Stand-in for the game's native library: the JNI entry points of com.vellavia.engine.CrashUtils.
 * Each one ends the process with a real segmentation fault inside itself, so that the crash
 * report names the entry point that was called.
 */
#include <jni.h>

#define NATIVE_CRASH(name)                                                              \
    JNIEXPORT void JNICALL Java_com_vellavia_engine_CrashUtils_##name(                  \
            JNIEnv *env, jclass clazz, jint crash_num) {                                \
        volatile int *volatile address = 0;                                             \
        *address = crash_num;                                                           \
    }

NATIVE_CRASH(callNativeCrash)
NATIVE_CRASH(callNativeCrash0)  NATIVE_CRASH(callNativeCrash1)  NATIVE_CRASH(callNativeCrash2)
NATIVE_CRASH(callNativeCrash3)  NATIVE_CRASH(callNativeCrash4)  NATIVE_CRASH(callNativeCrash5)
NATIVE_CRASH(callNativeCrash6)  NATIVE_CRASH(callNativeCrash7)  NATIVE_CRASH(callNativeCrash8)
NATIVE_CRASH(callNativeCrash9)  NATIVE_CRASH(callNativeCrash10) NATIVE_CRASH(callNativeCrash11)
NATIVE_CRASH(callNativeCrash12) NATIVE_CRASH(callNativeCrash13) NATIVE_CRASH(callNativeCrash14)
NATIVE_CRASH(callNativeCrash15) NATIVE_CRASH(callNativeCrash16) NATIVE_CRASH(callNativeCrash17)
NATIVE_CRASH(callNativeCrash18) NATIVE_CRASH(callNativeCrash19) NATIVE_CRASH(callNativeCrash20)
NATIVE_CRASH(callNativeCrash21) NATIVE_CRASH(callNativeCrash22) NATIVE_CRASH(callNativeCrash23)
NATIVE_CRASH(callNativeCrash24) NATIVE_CRASH(callNativeCrash25) NATIVE_CRASH(callNativeCrash26)
NATIVE_CRASH(callNativeCrash27) NATIVE_CRASH(callNativeCrash28) NATIVE_CRASH(callNativeCrash29)
NATIVE_CRASH(callNativeCrash30) NATIVE_CRASH(callNativeCrash31) NATIVE_CRASH(callNativeCrash32)
NATIVE_CRASH(callNativeCrash33) NATIVE_CRASH(callNativeCrash34) NATIVE_CRASH(callNativeCrash35)
NATIVE_CRASH(callNativeCrash36) NATIVE_CRASH(callNativeCrash37) NATIVE_CRASH(callNativeCrash38)
NATIVE_CRASH(callNativeCrash39) NATIVE_CRASH(callNativeCrash40) NATIVE_CRASH(callNativeCrash41)
NATIVE_CRASH(callNativeCrash42) NATIVE_CRASH(callNativeCrash43) NATIVE_CRASH(callNativeCrash44)
NATIVE_CRASH(callNativeCrash45) NATIVE_CRASH(callNativeCrash46) NATIVE_CRASH(callNativeCrash47)
NATIVE_CRASH(callNativeCrash48) NATIVE_CRASH(callNativeCrash49)
