/* Stands in for the Altemex SDK's native voice-activity detector "vadnn" (libvadnn.so), used through com.altemex.jni.UniVadnn. */
/*
 * Energy-based endpoint detection on 16 kHz 16-bit little-endian mono PCM. The parameters come
 * from vadnn.dat (lines "key=value": threshold, rate, frame_ms). Each frame of frame_ms is speech
 * when its RMS amplitude reaches the threshold. uniVadProcess answers one of the VAD_* states.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define VAD_WAIT 0      /* no speech yet, head time not used up */
#define VAD_SPEECH 1    /* speech has begun and goes on */
#define VAD_END 2       /* tail time of silence after speech */
#define VAD_NO_SPEECH 3 /* no speech within the head time */

typedef struct
{
	double threshold;
	int rate;
	int frameMs;
	int headMs;
	int tailMs;
	int state;
	int elapsedMs;
	int silenceMs;
} Vad;

static int readParams(const char *path, Vad *vad)
{
	char file[4096];
	char line[256];
	struct stat st;
	FILE *f;
	int found = 0;

	/* Given a folder, the parameters are its vadnn.dat; given a file, that file. */
	if (stat(path, &st) == 0 && S_ISDIR(st.st_mode))
		snprintf(file, sizeof(file), "%s/vadnn.dat", path);
	else
		snprintf(file, sizeof(file), "%s", path);
	f = fopen(file, "r");
	if (f == NULL)
		return -1;
	while (fgets(line, sizeof(line), f) != NULL)
	{
		double value;
		char key[64];
		if (sscanf(line, " %63[a-z_] = %lf", key, &value) != 2)
			continue;
		if (strcmp(key, "threshold") == 0)
			vad->threshold = value, found |= 1;
		else if (strcmp(key, "rate") == 0)
			vad->rate = (int) value, found |= 2;
		else if (strcmp(key, "frame_ms") == 0)
			vad->frameMs = (int) value, found |= 4;
	}
	fclose(f);
	if (found != 7 || vad->threshold <= 0 || vad->rate * vad->frameMs < 1000)
		return -1;
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_altemex_jni_UniVadnn_uniVadInit(JNIEnv *env, jclass cls,
		jstring dir, jobject callback)
{
	Vad *vad;
	const char *path;
	int ok;

	if (dir == NULL)
		return -1;
	vad = calloc(1, sizeof(Vad));
	if (vad == NULL)
		return -1;
	path = (*env)->GetStringUTFChars(env, dir, NULL);
	ok = readParams(path, vad);
	(*env)->ReleaseStringUTFChars(env, dir, path);
	if (ok != 0)
	{
		free(vad);
		return -1;
	}
	return (jlong) (intptr_t) vad;
}

JNIEXPORT jint JNICALL Java_com_altemex_jni_UniVadnn_uniVadSetOption(JNIEnv *env, jclass cls,
		jlong handle, jint option, jstring value)
{
	Vad *vad = (Vad *) (intptr_t) handle;
	const char *text;
	int ms;

	if (vad == NULL || value == NULL)
		return -1;
	text = (*env)->GetStringUTFChars(env, value, NULL);
	ms = atoi(text);
	(*env)->ReleaseStringUTFChars(env, value, text);
	if (option == 0)
		vad->headMs = ms;
	else if (option == 2)
		vad->tailMs = ms;
	else
		return -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_altemex_jni_UniVadnn_uniVadProcess(JNIEnv *env, jclass cls,
		jlong handle, jbyteArray pcm, jint length)
{
	Vad *vad = (Vad *) (intptr_t) handle;
	int frameLen, size, pos;
	jbyte *bytes;

	if (vad == NULL || pcm == NULL)
		return -1;
	size = (*env)->GetArrayLength(env, pcm);
	if (length < size)
		size = length;
	frameLen = vad->rate * vad->frameMs / 1000 * 2;
	bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
	for (pos = 0; pos + frameLen <= size && (vad->state == VAD_WAIT || vad->state == VAD_SPEECH);
			pos += frameLen)
	{
		double sum = 0;
		int i;
		for (i = pos; i < pos + frameLen; i += 2)
		{
			int sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
			sum += (double) sample * sample;
		}
		vad->elapsedMs += vad->frameMs;
		if (sqrt(sum / (frameLen / 2)) >= vad->threshold)
		{
			vad->state = VAD_SPEECH;
			vad->silenceMs = 0;
		}
		else if (vad->state == VAD_SPEECH)
		{
			vad->silenceMs += vad->frameMs;
			if (vad->silenceMs >= vad->tailMs)
				vad->state = VAD_END;
		}
		else if (vad->elapsedMs >= vad->headMs)
			vad->state = VAD_NO_SPEECH;
	}
	(*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
	return vad->state;
}

JNIEXPORT jint JNICALL Java_com_altemex_jni_UniVadnn_uniVadReset(JNIEnv *env, jclass cls,
		jlong handle)
{
	Vad *vad = (Vad *) (intptr_t) handle;

	if (vad == NULL)
		return -1;
	vad->state = VAD_WAIT;
	vad->elapsedMs = 0;
	vad->silenceMs = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_altemex_jni_UniVadnn_uniVadFree(JNIEnv *env, jclass cls,
		jlong handle)
{
	free((Vad *) (intptr_t) handle);
	return 0;
}
