/*
 * Stand-in for the terminal's native RFID library librfid (the module behind it can't be had
 * here), with the natives that com.android.RfidControll calls. Its input is the file that Java
 * system property standin.rfid names: the first line is what InspectionModule reports (0 no
 * module, 1 native reader, 2 AS3911); each SendAndReceive on an open port takes the next line,
 * its return value and then the reply bytes in hex, copied into the receive buffer; with none
 * left, or with the port closed, it returns -1.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char path[1024];
static int next_line = 1;
static int opened = 0;

/* Takes the input file's name from the property; a new file starts again at its second line. */
static void sync_path(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "standin.rfid"));
	const char *file = value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
	if (strcmp(file, path) != 0) {
		snprintf(path, sizeof path, "%s", file);
		next_line = 1;
	}
	if (value)
		(*env)->ReleaseStringUTFChars(env, value, file);
}

/* Reads line n (0 first) of the input file into buf; 0 when there is none. */
static int read_line(int n, char *buf, int size)
{
	FILE *f = fopen(path, "r");
	int found = 0;
	if (f) {
		for (int i = 0; i <= n && fgets(buf, size, f); i++)
			found = i == n;
		fclose(f);
	}
	return found;
}

JNIEXPORT jint JNICALL Java_com_android_RfidControll_InspectionModule(JNIEnv *env, jclass cls)
{
	char line[64];
	sync_path(env);
	return read_line(0, line, sizeof line) ? atoi(line) : 0;
}

JNIEXPORT jint JNICALL Java_com_android_RfidControll_OpenComm(JNIEnv *env, jobject obj)
{
	opened = 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_android_RfidControll_CloseComm(JNIEnv *env, jobject obj)
{
	opened = 0;
}

JNIEXPORT jint JNICALL Java_com_android_RfidControll_SendAndReceive(JNIEnv *env, jobject obj,
		jint icdev, jint cmd, jbyteArray sendbuf, jint sendlen, jbyteArray recvbuf, jint recvlen)
{
	char line[2048];
	if (!opened)
		return -1;
	sync_path(env);
	if (!read_line(next_line, line, sizeof line))
		return -1;
	next_line++;
	char *p = line;
	int ret = (int) strtol(p, &p, 10);
	int size = (*env)->GetArrayLength(env, recvbuf);
	if (recvlen < size)
		size = recvlen;
	unsigned int byte;
	for (int i = 0; i < size && sscanf(p, " %2x", &byte) == 1; i++) {
		jbyte b = (jbyte) byte;
		(*env)->SetByteArrayRegion(env, recvbuf, i, 1, &b);
		while (*p == ' ')
			p++;
		p += 2;
	}
	return ret;
}
