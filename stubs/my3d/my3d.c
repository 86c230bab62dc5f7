/* Stands in for the app's native engine libMy3D (the 3D modeller and raytracer). A thin JNI
   bridge: each native method of the app's classes calls the static method of the same name and
   signature in my3d.My3D (stubs/java/my3d/My3D.java), which holds the scene. */
#include <jni.h>

#define F(ret, cls, name) JNIEXPORT ret JNICALL Java_ddd_dispair_eu_##cls##_##name
#define CALL(R, T, name, sig, ...) jclass k = (*e)->FindClass(e, "my3d/My3D"); \
	R (*e)->CallStatic##T##Method(e, k, (*e)->GetStaticMethodID(e, k, name, sig), ##__VA_ARGS__)

/* MainActivity */
F(void, MainActivity, init)(JNIEnv *e, jobject o, jshort w, jshort h) { CALL(, Void, "init", "(SS)V", w, h); }
F(jobjectArray, MainActivity, getCopies)(JNIEnv *e, jobject o) { CALL(return, Object, "getCopies", "()[Ljava/lang/String;"); }
F(void, MainActivity, freiscen)(JNIEnv *e, jobject o) { CALL(, Void, "freiscen", "()V"); }

/* DDD_Thailand */
F(void, DDD_1Thailand, riss)(JNIEnv *e, jobject o, jint m) { CALL(, Void, "riss", "(I)V", m); }
F(jshort, DDD_1Thailand, breite)(JNIEnv *e, jobject o) { CALL(return, Short, "breite", "()S"); }
F(jshort, DDD_1Thailand, hoehe)(JNIEnv *e, jobject o) { CALL(return, Short, "hoehe", "()S"); }
F(jshort, DDD_1Thailand, brhalb)(JNIEnv *e, jobject o) { CALL(return, Short, "brhalb", "()S"); }
F(jshort, DDD_1Thailand, hohalb)(JNIEnv *e, jobject o) { CALL(return, Short, "hohalb", "()S"); }
F(void, DDD_1Thailand, eyes)(JNIEnv *e, jobject o, jdouble x, jdouble y, jdouble z) { CALL(, Void, "eyes", "(DDD)V", x, y, z); }
F(void, DDD_1Thailand, axes)(JNIEnv *e, jobject o, jdouble x, jdouble y, jdouble z) { CALL(, Void, "axes", "(DDD)V", x, y, z); }
F(void, DDD_1Thailand, licht)(JNIEnv *e, jobject o, jdouble x, jdouble y, jdouble z, jdouble u, jdouble v, jdouble w) { CALL(, Void, "licht", "(DDDDDD)V", x, y, z, u, v, w); }
F(void, DDD_1Thailand, faktor)(JNIEnv *e, jobject o, jint w) { CALL(, Void, "faktor", "(I)V", w); }
F(void, DDD_1Thailand, turn_1u)(JNIEnv *e, jobject o, jint w) { CALL(, Void, "turn_u", "(I)V", w); }
F(void, DDD_1Thailand, turn_1w)(JNIEnv *e, jobject o, jint w) { CALL(, Void, "turn_w", "(I)V", w); }
F(void, DDD_1Thailand, augen)(JNIEnv *e, jobject o, jint w) { CALL(, Void, "augen", "(I)V", w); }
F(void, DDD_1Thailand, thai)(JNIEnv *e, jobject o) { CALL(, Void, "thai", "()V"); }
F(void, DDD_1Thailand, einzel)(JNIEnv *e, jobject o) { CALL(, Void, "einzel", "()V"); }
F(void, DDD_1Thailand, ergebnis)(JNIEnv *e, jobject o) { CALL(, Void, "ergebnis", "()V"); }
F(void, DDD_1Thailand, noveks)(JNIEnv *e, jobject o) { CALL(, Void, "noveks", "()V"); }
F(jboolean, DDD_1Thailand, setlipos)(JNIEnv *e, jobject o, jboolean b) { CALL(return, Boolean, "setlipos", "(Z)Z", b); }
F(jint, DDD_1Thailand, get_1faktor)(JNIEnv *e, jobject o) { CALL(return, Int, "get_faktor", "()I"); }
F(jintArray, DDD_1Thailand, vector)(JNIEnv *e, jobject o) { CALL(return, Object, "vector", "()[I"); }
F(jobjectArray, DDD_1Thailand, getCopies)(JNIEnv *e, jobject o) { CALL(return, Object, "getCopies", "()[Ljava/lang/String;"); }
F(jobjectArray, DDD_1Thailand, getObject)(JNIEnv *e, jobject o) { CALL(return, Object, "getObject", "()[Ljava/lang/String;"); }
F(void, DDD_1Thailand, select)(JNIEnv *e, jobject o, jfloat x, jfloat y) { CALL(, Void, "select", "(FF)V", x, y); }

/* BasicsDialog, DDD4U_Popup */
F(jboolean, BasicsDialog, setlipos)(JNIEnv *e, jobject o, jboolean b) { CALL(return, Boolean, "setlipos", "(Z)Z", b); }
F(void, DDD4U_1Popup, set_1schutz)(JNIEnv *e, jobject o, jstring s) { CALL(, Void, "set_schutz", "(Ljava/lang/String;)V", s); }

/* ObjectDialog */
F(jboolean, ObjectDialog, insertBody)(JNIEnv *e, jobject o, jstring s, jlong t, jshort m, jdoubleArray xs, jdoubleArray ys) { CALL(return, Boolean, "insertBody", "(Ljava/lang/String;JS[D[D)Z", s, t, m, xs, ys); }

/* ProjectDialog, LocalDialog, BodiesSave, CheckPurchases */
F(jobjectArray, ProjectDialog, getBodies)(JNIEnv *e, jobject o, jshort s, jshort c) { CALL(return, Object, "getBodies", "(SS)[Ljava/lang/String;", s, c); }
F(jlong, ProjectDialog, get_1memory)(JNIEnv *e, jobject o) { CALL(return, Long, "get_memory", "()J"); }
F(void, ProjectDialog, set_1nummer)(JNIEnv *e, jobject o, jint n) { CALL(, Void, "set_nummer", "(I)V", n); }
F(jobjectArray, LocalDialog, getBodies)(JNIEnv *e, jobject o, jshort s, jshort c) { CALL(return, Object, "getBodies", "(SS)[Ljava/lang/String;", s, c); }
F(jlong, LocalDialog, get_1memory)(JNIEnv *e, jobject o) { CALL(return, Long, "get_memory", "()J"); }
F(void, LocalDialog, set_1nummer)(JNIEnv *e, jobject o, jint n) { CALL(, Void, "set_nummer", "(I)V", n); }
F(jboolean, LocalDialog, setElements)(JNIEnv *e, jobject o, jstring s, jshort t) { CALL(return, Boolean, "setElements", "(Ljava/lang/String;S)Z", s, t); }
F(jboolean, BodiesSave, setElements)(JNIEnv *e, jobject o, jstring s, jshort t) { CALL(return, Boolean, "setElements", "(Ljava/lang/String;S)Z", s, t); }
F(jlong, billing_CheckPurchases, get_1memory)(JNIEnv *e, jobject o) { CALL(return, Long, "get_memory", "()J"); }

/* CopiesDialog */
F(void, CopiesDialog, freicopy)(JNIEnv *e, jobject o) { CALL(, Void, "freicopy", "()V"); }
F(jlong, CopiesDialog, get_1copory)(JNIEnv *e, jobject o) { CALL(return, Long, "get_copory", "()J"); }
F(void, CopiesDialog, copy_1delete)(JNIEnv *e, jobject o, jshort i, jshort n) { CALL(, Void, "copy_delete", "(SS)V", i, n); }
F(void, CopiesDialog, insertCopy)(JNIEnv *e, jobject o, jshort n, jfloatArray m, jlong u, jshort v) { CALL(, Void, "insertCopy", "(S[FJS)V", n, m, u, v); }

/* RotationDialog */
F(jobjectArray, RotationDialog, getAngles)(JNIEnv *e, jobject o) { CALL(return, Object, "getAngles", "()[Ljava/lang/String;"); }
F(void, RotationDialog, setAngles)(JNIEnv *e, jobject o, jstring s) { CALL(, Void, "setAngles", "(Ljava/lang/String;)V", s); }

/* SelectDialog */
F(jboolean, SelectDialog, set_1select)(JNIEnv *e, jobject o, jint c) { CALL(return, Boolean, "set_select", "(I)Z", c); }
F(jboolean, SelectDialog, setBody)(JNIEnv *e, jobject o, jstring s, jshort a) { CALL(return, Boolean, "setBody", "(Ljava/lang/String;S)Z", s, a); }

/* TraycingDialog */
F(jlong, TraycingDialog, get_1memory)(JNIEnv *e, jobject o) { CALL(return, Long, "get_memory", "()J"); }
F(jobjectArray, TraycingDialog, getColors)(JNIEnv *e, jobject o) { CALL(return, Object, "getColors", "()[Ljava/lang/String;"); }
F(void, TraycingDialog, setColors)(JNIEnv *e, jobject o, jstring s) { CALL(, Void, "setColors", "(Ljava/lang/String;)V", s); }
F(jboolean, TraycingDialog, findBody)(JNIEnv *e, jobject o, jshort i) { CALL(return, Boolean, "findBody", "(S)Z", i); }
F(jboolean, TraycingDialog, deleteLight)(JNIEnv *e, jobject o, jshort i) { CALL(return, Boolean, "deleteLight", "(S)Z", i); }
F(jshort, TraycingDialog, insertLight)(JNIEnv *e, jobject o, jstring s) { CALL(return, Short, "insertLight", "(Ljava/lang/String;)S", s); }
F(jlong, TraycingDialog, raytrace)(JNIEnv *e, jobject o, jshort x, jshort y) { CALL(return, Long, "raytrace", "(SS)J", x, y); }
F(void, TraycingDialog, transfer)(JNIEnv *e, jobject o, jint a, jshort d) { CALL(, Void, "transfer", "(IS)V", a, d); }
