/*
 * Stand-in for libchampman15, the game's native engine, which is not part of this project.
 * Every native method that the Java side declares writes one line, its name and its arguments
 * (strings as text, a byte array as its text up to the given length, a ByteBuffer as its size),
 * to standard output, or appends it to the file that CHAMPMAN15_LOG names, and returns the plain
 * value (nativeProjectRun 0, nativeSetFileSystem true). It runs no game.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *out;

static FILE *begin(const char *name)
{
	pthread_mutex_lock(&lock);
	if (!out) {
		const char *path = getenv("CHAMPMAN15_LOG");
		out = (path && *path) ? fopen(path, "a") : NULL;
		if (!out)
			out = stdout;
	}
	fputs(name, out);
	return out;
}

static void end(void)
{
	fputc('\n', out);
	fflush(out);
	pthread_mutex_unlock(&lock);
}

/* Format: i int, f float, z boolean, s String, b byte[] with the next int as its length,
 * a String[], n ByteBuffer. */
static void line(JNIEnv *env, const char *name, const char *format, ...)
{
	va_list ap;
	FILE *f = begin(name);
	va_start(ap, format);
	for (const char *c = format; *c; c++) {
		fputc(' ', f);
		if (*c == 'i') {
			fprintf(f, "%d", va_arg(ap, jint));
		} else if (*c == 'f') {
			fprintf(f, "%g", va_arg(ap, double));
		} else if (*c == 'z') {
			fprintf(f, "%d", va_arg(ap, jint) ? 1 : 0);
		} else {
			jobject o = va_arg(ap, jobject);
			jint len = *c == 'b' ? va_arg(ap, jint) : 0;
			if (!o) {
				fputs("null", f);
			} else if (*c == 's') {
				const char *s = (*env)->GetStringUTFChars(env, o, NULL);
				fputs(s, f);
				(*env)->ReleaseStringUTFChars(env, o, s);
			} else if (*c == 'b') {
				jbyte *b = (*env)->GetByteArrayElements(env, o, NULL);
				fwrite(b, 1, len, f);
				(*env)->ReleaseByteArrayElements(env, o, b, JNI_ABORT);
			} else if (*c == 'a') {
				jsize n = (*env)->GetArrayLength(env, o);
				for (jsize i = 0; i < n; i++) {
					jstring s = (*env)->GetObjectArrayElement(env, o, i);
					const char *t = s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
					fprintf(f, i ? ",%s" : "%s", t);
					if (s)
						(*env)->ReleaseStringUTFChars(env, s, t);
				}
			} else {
				fprintf(f, "%lld", (long long) (*env)->GetDirectBufferCapacity(env, o));
			}
		}
	}
	va_end(ap);
	end();
}

#define J(cls, name) JNIEXPORT void JNICALL Java_com_quanenia_champman15_##cls##_##name

/* DemoActivity */
J(DemoActivity, nativeProjectCfg)(JNIEnv *e, jclass c, jint id, jint val) { line(e, "nativeProjectCfg", "ii", id, val); }
J(DemoActivity, nativeScreenSizeInit)(JNIEnv *e, jclass c, jboolean large) { line(e, "nativeScreenSizeInit", "z", large); }
JNIEXPORT jboolean JNICALL Java_com_quanenia_champman15_DemoActivity_nativeSetFileSystem(JNIEnv *e, jclass c, jstring apk, jstring data, jint off, jint len)
{
	line(e, "nativeSetFileSystem", "ssii", apk, data, off, len);
	return JNI_TRUE;
}
J(DemoActivity, nativeSetDeviceID)(JNIEnv *e, jclass c, jstring id) { line(e, "nativeSetDeviceID", "s", id); }
J(DemoActivity, nativeSetPause)(JNIEnv *e, jclass c) { line(e, "nativeSetPause", ""); }
J(DemoActivity, nativeSetDeviceMakeModel)(JNIEnv *e, jobject o, jstring make, jstring model, jboolean tablet) { line(e, "nativeSetDeviceMakeModel", "ssz", make, model, tablet); }

/* DemoGLSurfaceView */
J(DemoGLSurfaceView, nativeTouch)(JNIEnv *e, jobject o, jint action, jint id, jint x, jint y) { line(e, "nativeTouch", "iiii", action, id, x, y); }
J(DemoGLSurfaceView, nativeOrientation)(JNIEnv *e, jobject o, jfloat x, jfloat y, jfloat z) { line(e, "nativeOrientation", "fff", (double) x, (double) y, (double) z); }

/* DemoRenderer */
J(DemoRenderer, nativeHttpConnectionSuccess)(JNIEnv *e, jobject o, jint classid, jint id, jbyteArray data, jint len) { line(e, "nativeHttpConnectionSuccess", "iibi", classid, id, data, len, len); }
J(DemoRenderer, nativeHttpConnectionFailure)(JNIEnv *e, jobject o, jint classid, jint id) { line(e, "nativeHttpConnectionFailure", "ii", classid, id); }
J(DemoRenderer, nativeResume)(JNIEnv *e, jobject o) { line(e, "nativeResume", ""); }
J(DemoRenderer, nativePause)(JNIEnv *e, jobject o) { line(e, "nativePause", ""); }
J(DemoRenderer, nativeProjectInit)(JNIEnv *e, jobject o, jint maxmem, jint totalmem) { line(e, "nativeProjectInit", "ii", maxmem, totalmem); }
JNIEXPORT jint JNICALL Java_com_quanenia_champman15_DemoRenderer_nativeProjectRun(JNIEnv *e, jobject o, jint hasFocus)
{
	line(e, "nativeProjectRun", "i", hasFocus);
	return 0;
}
J(DemoRenderer, nativeSaveState)(JNIEnv *e, jobject o) { line(e, "nativeSaveState", ""); }
J(DemoRenderer, nativeExit)(JNIEnv *e, jobject o) { line(e, "nativeExit", ""); }
J(DemoRenderer, nativeSetScreenSize)(JNIEnv *e, jobject o, jint x, jint y, jint ox, jint oy) { line(e, "nativeSetScreenSize", "iiii", x, y, ox, oy); }

/* DCPlatform */
J(DCPlatform, nativeEnableAdvertisingId)(JNIEnv *e, jobject o, jstring id) { line(e, "nativeEnableAdvertisingId", "s", id); }
J(DCPlatform, nativeDisableAdvertisingId)(JNIEnv *e, jobject o) { line(e, "nativeDisableAdvertisingId", ""); }

/* DCHttpManager */
J(DCHttpManager, nativeInit)(JNIEnv *e, jobject o) { line(e, "nativeInit", ""); }
J(DCHttpManager, nativeOnConnectionComplete)(JNIEnv *e, jobject o, jint orderID, jbyteArray data, jint size) { line(e, "nativeOnConnectionComplete", "ibi", orderID, data, size, size); }
J(DCHttpManager, nativeOnConnectionFailed)(JNIEnv *e, jobject o, jint orderID) { line(e, "nativeOnConnectionFailed", "i", orderID); }

/* FacebookManager */
J(FacebookManager, nativeInit)(JNIEnv *e, jobject o) { line(e, "nativeInit", ""); }
J(FacebookManager, nativeFBLoggedIn)(JNIEnv *e, jobject o) { line(e, "nativeFBLoggedIn", ""); }
J(FacebookManager, nativeProcessFriendsList)(JNIEnv *e, jobject o, jobjectArray ids) { line(e, "nativeProcessFriendsList", "a", ids); }
J(FacebookManager, nativeProcessImageRequest)(JNIEnv *e, jobject o, jstring user, jint idx, jobject image, jint w, jint h) { line(e, "nativeProcessImageRequest", "sinii", user, idx, image, w, h); }
J(FacebookManager, nativeProcessInviteList)(JNIEnv *e, jobject o, jobjectArray ids) { line(e, "nativeProcessInviteList", "a", ids); }
J(FacebookManager, nativeDeepLinkSetValue)(JNIEnv *e, jobject o, jstring key, jstring value) { line(e, "nativeDeepLinkSetValue", "ss", key, value); }

/* com.quanenia.core.DDStore */
JNIEXPORT void JNICALL Java_com_quanenia_core_DDStore_nativePurchaseFinished(JNIEnv *e, jclass c, jint idx, jboolean paid) { line(e, "nativePurchaseFinished", "iz", idx, paid); }
