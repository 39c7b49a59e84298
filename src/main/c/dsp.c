/*
 * Library dsp: the native side of com.belranor.slice.dsp.DSPJni.
 *
 * A command frame is 0x55, len, the len data bytes, then one check byte: the low 8 bits of the
 * sum of len and the data bytes.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL
Java_com_belranor_slice_dsp_DSPJni_DSPGenWriteDataCmd(JNIEnv *env, jobject thiz, jbyteArray pabyData, jbyte byDataLen)
{
    int len = (unsigned char) byDataLen;
    jbyte frame[255 + 3];
    unsigned char check = (unsigned char) len;
    int i;

    frame[0] = 0x55;
    frame[1] = byDataLen;
    (*env)->GetByteArrayRegion(env, pabyData, 0, len, frame + 2);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    for (i = 0; i < len; i++) {
        check += (unsigned char) frame[2 + i];
    }
    frame[2 + len] = (jbyte) check;

    jbyteArray data = (*env)->NewByteArray(env, len + 3);
    (*env)->SetByteArrayRegion(env, data, 0, len + 3, frame);

    jclass cls = (*env)->FindClass(env, "com/belranor/slice/dsp/CmdFrame");
    jobject cmdFrame = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetByteField(env, cmdFrame, (*env)->GetFieldID(env, cls, "byteLength", "B"), (jbyte) (len + 3));
    (*env)->SetObjectField(env, cmdFrame, (*env)->GetFieldID(env, cls, "abyData", "[B"), data);
    return cmdFrame;
}
