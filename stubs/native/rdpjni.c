/*
 * Stand-in for librdpjni.so, the app's native protocol engine: a thin JNI binding of the native
 * methods of rdp.android.androidRdp.rdpjni that have callers. Each one hands its call, unchanged,
 * to the static method of the same name and signature in rdpstub.RdpNative (stubs/native/java),
 * which does the work. The class is looked up on every call through rdpjni's own class loader
 * (Robolectric loads the app in a class loader of its own), so nothing is cached.
 */
#include <jni.h>

static jmethodID target(JNIEnv *e, jclass *k, const char *name, const char *sig)
{
	*k = (*e)->FindClass(e, "rdpstub/RdpNative");
	return *k ? (*e)->GetStaticMethodID(e, *k, name, sig) : NULL;
}

#define NAME(m) Java_rdp_android_androidRdp_rdpjni_##m
#define UNP(...) __VA_ARGS__
/* R: return type, T: its Call<T>Method, P: (, parameters after env and class), A: (, arguments) */
#define FWD(R, T, m, sig, P, A) \
	JNIEXPORT R JNICALL NAME(m)(JNIEnv *e, jclass c UNP P) { \
		jclass k; jmethodID method = target(e, &k, #m, sig); \
		return method ? (R) (*e)->CallStatic##T##Method(e, k, method UNP A) : (R) 0; }
#define VFWD(m, sig, P, A) \
	JNIEXPORT void JNICALL NAME(m)(JNIEnv *e, jclass c UNP P) { \
		jclass k; jmethodID method = target(e, &k, #m, sig); \
		if (method) (*e)->CallStaticVoidMethod(e, k, method UNP A); }
#define STR "Ljava/lang/String;"

FWD(jint, Int, init, "()I", (), ())
FWD(jint, Int, loop, "()I", (), ())
FWD(jint, Int, destroy, "()I", (), ())
FWD(jint, Int, connect, "(I)I", (, jint poolid), (, poolid))
FWD(jint, Int, readHeader, "(I" STR STR ")I", (, jint handle, jstring host, jstring path), (, handle, host, path))
FWD(jint, Int, readData, "(I[BI)I", (, jint handle, jbyteArray data, jint length), (, handle, data, length))
FWD(jint, Int, httpConnect, "(" STR "I" STR ")I", (, jstring hostname, jint port, jstring path), (, hostname, port, path))
VFWD(httpDisconnect, "(I)V", (, jint handle), (, handle))
VFWD(inputUnicode, "(II)V", (, jint time, jint unicode), (, time, unicode))
VFWD(input, "(IIIII)V", (, jint time, jint type, jint flags, jint param1, jint param2), (, time, type, flags, param1, param2))
VFWD(cyimeInput, "([B)V", (, jbyteArray text), (, text))
FWD(jboolean, Boolean, cyimeOK, "()Z", (), ())
VFWD(cyimeSelectWndProcess, "(I)V", (, jint id), (, id))
VFWD(cyimeCloseWnd, "(I)V", (, jint id), (, id))
VFWD(cyimeCloseWndProcess, "(I)V", (, jint id), (, id))
VFWD(cyimeSendDelProcess, "(I)V", (, jint id), (, id))
VFWD(cyimePlist, "()V", (), ())
VFWD(cyimeSelectProcess, "(I)V", (, jint id), (, id))
VFWD(cyimeDelALLProcess, "()V", (), ())
VFWD(cyimeNetTest, "([B)V", (, jbyteArray data), (, data))
FWD(jbyteArray, Object, httpsGet, "(" STR "I" STR "II)[B",
	(, jstring hostname, jint port, jstring path, jint connectTimeout, jint rwTimeout),
	(, hostname, port, path, connectTimeout, rwTimeout))
FWD(jint, Int, getsnddata, "([B)I", (, jbyteArray out), (, out))
FWD(jbyteArray, Object, httpsGetEX, "(" STR "I" STR "II)[B",
	(, jstring hostname, jint port, jstring path, jint connectTimeout, jint rwTimeout),
	(, hostname, port, path, connectTimeout, rwTimeout))
FWD(jint, Int, sslPoolConnect, "(" STR "IZZ)I", (, jstring host, jint port, jboolean isServer, jboolean isNeedWait),
	(, host, port, isServer, isNeedWait))
VFWD(sslPoolFree, "(I)V", (, jint poolid), (, poolid))
