/*
 * Stand-in for libDocImageProc, the document image library behind
 * com.alvizo.docimageproc.DocImageProc, which can't be had. Written against JNI: init marks the
 * library ready, the supported size is the image's own, the detected document is the whole image,
 * and each processing call hands the image back unprocessed as a new Metaimage.
 */
#include <jni.h>

static jobject new_point(JNIEnv *env, jint x, jint y) {
    jclass point = (*env)->FindClass(env, "android/graphics/Point");
    jmethodID init = (*env)->GetMethodID(env, point, "<init>", "(II)V");
    return (*env)->NewObject(env, point, init, x, y);
}

static jobject bitmap_of(JNIEnv *env, jobject image) {
    jclass metaimage = (*env)->GetObjectClass(env, image);
    jmethodID get = (*env)->GetMethodID(env, metaimage, "getBitmap", "()Landroid/graphics/Bitmap;");
    return (*env)->CallObjectMethod(env, image, get);
}

static jint bitmap_int(JNIEnv *env, jobject bitmap, const char *getter) {
    jclass type = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, getter, "()I"));
}

/* The same picture as a new Metaimage. */
static jobject unprocessed(JNIEnv *env, jobject image) {
    jclass metaimage = (*env)->GetObjectClass(env, image);
    jmethodID init = (*env)->GetMethodID(env, metaimage, "<init>", "(Landroid/graphics/Bitmap;)V");
    return (*env)->NewObject(env, metaimage, init, bitmap_of(env, image));
}

JNIEXPORT void JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeInit(JNIEnv *env, jobject self) {
    jclass type = (*env)->GetObjectClass(env, self);
    (*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, type, "eglOK", "Z"), JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeClose(JNIEnv *env, jobject self) {
    jclass type = (*env)->GetObjectClass(env, self);
    (*env)->SetBooleanField(env, self, (*env)->GetFieldID(env, type, "eglOK", "Z"), JNI_FALSE);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeSupportImageSize(JNIEnv *env, jobject self,
        jint width, jint height) {
    return new_point(env, width, height);
}

JNIEXPORT jboolean JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeDetectDocumentCorners(JNIEnv *env,
        jobject self, jobject image, jboolean needPreview, jobject corners) {
    jobject bitmap = bitmap_of(env, image);
    jint width = bitmap_int(env, bitmap, "getWidth");
    jint height = bitmap_int(env, bitmap, "getHeight");
    jclass type = (*env)->GetObjectClass(env, corners);
    const char *point = "Landroid/graphics/Point;";
    (*env)->SetObjectField(env, corners, (*env)->GetFieldID(env, type, "ptUL", point), new_point(env, 0, 0));
    (*env)->SetObjectField(env, corners, (*env)->GetFieldID(env, type, "ptUR", point), new_point(env, width, 0));
    (*env)->SetObjectField(env, corners, (*env)->GetFieldID(env, type, "ptBL", point), new_point(env, 0, height));
    (*env)->SetObjectField(env, corners, (*env)->GetFieldID(env, type, "ptBR", point), new_point(env, width, height));
    (*env)->SetIntField(env, corners, (*env)->GetFieldID(env, type, "rht", "I"), width);
    (*env)->SetIntField(env, corners, (*env)->GetFieldID(env, type, "btm", "I"), height);
    (*env)->SetBooleanField(env, corners, (*env)->GetFieldID(env, type, "isSmartCropMode", "Z"), JNI_TRUE);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeCorrectDocument(JNIEnv *env, jobject self,
        jobject image, jintArray corners) {
    return unprocessed(env, image);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeImageWithoutRotation(JNIEnv *env,
        jobject self, jobject image) {
    return unprocessed(env, image);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeImageOriginal(JNIEnv *env, jobject self,
        jobject image) {
    return unprocessed(env, image);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeImageBWBinarization(JNIEnv *env,
        jobject self, jobject image) {
    return unprocessed(env, image);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeImageGrayBinarization(JNIEnv *env,
        jobject self, jobject image) {
    return unprocessed(env, image);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_docimageproc_DocImageProc_nativeImageColorBinarization(JNIEnv *env,
        jobject self, jobject image) {
    return unprocessed(env, image);
}
