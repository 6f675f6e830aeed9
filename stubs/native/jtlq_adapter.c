/*
 * STAND-IN for the maker's native library jtlq_adapter. Each native method of
 * pelbevia.tlqadapter.TlqInterfaceEx and TlqCompSecInterface only calls the static Java method of the
 * same name in com.pelbevia.tlq.adapter.JtlqAdapter (stubs/java), which does the work.
 */
#include <jni.h>

#define ID    "Lpelbevia/tlqadapter/TlqId;"
#define MSG   "Lpelbevia/tlqadapter/TlqMsgInfo;"
#define EVENT "Lpelbevia/tlqadapter/TlqEventInfo;"
#define PS    "Lpelbevia/tlqadapter/TlqPSInfo;"

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, "com/pelbevia/tlq/adapter/JtlqAdapter");
	return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* a native of owner that returns what the Java method of the same name returns (a pending exception when it is missing) */
#define FORWARD(type, call, owner, name, sig, params, ...) \
	JNIEXPORT type JNICALL Java_pelbevia_tlqadapter_##owner##_##name params \
	{ \
		jclass cls; \
		jmethodID m = find(env, &cls, #name, sig); \
		return m == NULL ? (type)0 : (type)(*env)->call(env, cls, m, __VA_ARGS__); \
	}
#define INT(name, sig, params, ...) FORWARD(jint, CallStaticIntMethod, TlqInterfaceEx, name, "(" sig ")I", params, __VA_ARGS__)
#define BYTES(name) FORWARD(jbyteArray, CallStaticObjectMethod, TlqInterfaceEx, name, "(" ID ")[B", (JNIEnv *env, jclass c, jobject id), id)
#define DATA(name, sig, params, ...) FORWARD(jint, CallStaticIntMethod, TlqCompSecInterface, name, "(" sig "[BI[B[B)I", params, __VA_ARGS__)

INT(tlqConn, ID, (JNIEnv *env, jclass c, jobject id), id)
INT(tlqDisconn, ID, (JNIEnv *env, jclass c, jobject id), id)
INT(tlqLoginEx, ID "I", (JNIEnv *env, jclass c, jobject id, jint flag), id, flag)
INT(tlqLogoutEx, ID, (JNIEnv *env, jclass c, jobject id), id)
INT(tlqBegin, ID, (JNIEnv *env, jclass c, jobject id), id)
INT(tlqCommit, ID, (JNIEnv *env, jclass c, jobject id), id)
INT(tlqRollback, ID, (JNIEnv *env, jclass c, jobject id), id)
INT(tlqPutMsg, ID MSG "I", (JNIEnv *env, jclass c, jobject id, jobject msg, jint ret), id, msg, ret)
INT(tlqGetMsgEx, ID MSG, (JNIEnv *env, jclass c, jobject id, jobject msg), id, msg)
INT(tlqGetEventEx, ID "[B" MSG EVENT, (JNIEnv *env, jclass c, jobject id, jbyteArray q, jobject msg, jobject ev), id, q, msg, ev)
INT(tlqDelMsg, ID MSG EVENT, (JNIEnv *env, jclass c, jobject id, jobject msg, jobject ev), id, msg, ev)
INT(tlqPub, ID MSG PS, (JNIEnv *env, jclass c, jobject id, jobject msg, jobject ps), id, msg, ps)
INT(tlqDelPub, ID MSG PS, (JNIEnv *env, jclass c, jobject id, jobject msg, jobject ps), id, msg, ps)
INT(tlqSub, ID MSG PS, (JNIEnv *env, jclass c, jobject id, jobject msg, jobject ps), id, msg, ps)
INT(tlqDelSub, ID MSG PS, (JNIEnv *env, jclass c, jobject id, jobject msg, jobject ps), id, msg, ps)
INT(tlqGetSubMsgEx, ID MSG PS, (JNIEnv *env, jclass c, jobject id, jobject msg, jobject ps), id, msg, ps)
BYTES(tlqGetErrFromTLQ)
BYTES(tlqGetLocalNode)

DATA(tlqCompData, "", (JNIEnv *env, jclass c, jbyteArray src, jint len, jbyteArray dst, jbyteArray dstLen), src, len, dst, dstLen)
DATA(tlqDeCompData, "", (JNIEnv *env, jclass c, jbyteArray src, jint len, jbyteArray dst, jbyteArray dstLen), src, len, dst, dstLen)
DATA(tlqEncryptData, "Ljava/lang/String;", (JNIEnv *env, jclass c, jstring pass, jbyteArray src, jint len, jbyteArray dst, jbyteArray dstLen), pass, src, len, dst, dstLen)
DATA(tlqDecryptData, "Ljava/lang/String;", (JNIEnv *env, jclass c, jstring pass, jbyteArray src, jint len, jbyteArray dst, jbyteArray dstLen), pass, src, len, dst, dstLen)
