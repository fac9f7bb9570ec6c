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
		jclass k; jmethodID id = target(e, &k, #m, sig); \
		return id ? (R) (*e)->CallStatic##T##Method(e, k, id UNP A) : (R) 0; }
#define VFWD(m, sig, P, A) \
	JNIEXPORT void JNICALL NAME(m)(JNIEnv *e, jclass c UNP P) { \
		jclass k; jmethodID id = target(e, &k, #m, sig); \
		if (id) (*e)->CallStaticVoidMethod(e, k, id UNP A); }
#define STR "Ljava/lang/String;"

FWD(jint, Int, init, "()I", (), ())
FWD(jint, Int, loop, "()I", (), ())
FWD(jint, Int, destroy, "()I", (), ())
FWD(jint, Int, connect, "(I)I", (, jint a), (, a))
FWD(jint, Int, readHeader, "(I" STR STR ")I", (, jint a, jstring b, jstring d), (, a, b, d))
FWD(jint, Int, readData, "(I[BI)I", (, jint a, jbyteArray b, jint d), (, a, b, d))
FWD(jint, Int, httpConnect, "(" STR "I" STR ")I", (, jstring a, jint b, jstring d), (, a, b, d))
VFWD(httpDisconnect, "(I)V", (, jint a), (, a))
VFWD(inputUnicode, "(II)V", (, jint a, jint b), (, a, b))
VFWD(input, "(IIIII)V", (, jint a, jint b, jint d, jint f, jint g), (, a, b, d, f, g))
VFWD(cyimeInput, "([B)V", (, jbyteArray a), (, a))
FWD(jboolean, Boolean, cyimeOK, "()Z", (), ())
VFWD(cyimeSelectWndProcess, "(I)V", (, jint a), (, a))
VFWD(cyimeCloseWnd, "(I)V", (, jint a), (, a))
VFWD(cyimeCloseWndProcess, "(I)V", (, jint a), (, a))
VFWD(cyimeSendDelProcess, "(I)V", (, jint a), (, a))
VFWD(cyimePlist, "()V", (), ())
VFWD(cyimeSelectProcess, "(I)V", (, jint a), (, a))
VFWD(cyimeDelALLProcess, "()V", (), ())
VFWD(cyimeNetTest, "([B)V", (, jbyteArray a), (, a))
FWD(jbyteArray, Object, httpsGet, "(" STR "I" STR "II)[B", (, jstring a, jint b, jstring d, jint f, jint g), (, a, b, d, f, g))
FWD(jint, Int, getsnddata, "([B)I", (, jbyteArray a), (, a))
FWD(jbyteArray, Object, httpsGetEX, "(" STR "I" STR "II)[B", (, jstring a, jint b, jstring d, jint f, jint g), (, a, b, d, f, g))
FWD(jint, Int, sslPoolConnect, "(" STR "IZZ)I", (, jstring a, jint b, jboolean d, jboolean f), (, a, b, d, f))
VFWD(sslPoolFree, "(I)V", (, jint a), (, a))
