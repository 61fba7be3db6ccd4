/*
 * Native side of com.selretec.uvra.sysprep.hivex: Registry over libhivex, FileExtendedAttribute
 * over the xattr calls and link(2). Hive and node handles travel to Java as longs. Registry
 * strings are stored as UTF-16LE in the hive and are converted here without going through UTF-8.
 */
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/xattr.h>
#include <jni.h>
#include <hivex.h>

#define REGISTRY(name) JNICALL Java_com_selretec_uvra_sysprep_hivex_Registry__1##name
#define XATTR(name) JNICALL Java_com_selretec_uvra_sysprep_hivex_FileExtendedAttribute__1##name
#define REGISTRY_EXCEPTION "com/selretec/uvra/sysprep/hivex/RegistryException"
#define XATTR_EXCEPTION "com/selretec/uvra/sysprep/hivex/FileExtendedAttributeException"

struct buf {
	char *data;
	size_t len;
};

static void throw_error(JNIEnv *env, const char *cls, const char *what, const char *name, int err)
{
	char msg[1024];
	jclass c = (*env)->FindClass(env, cls);

	if (c == NULL) {
		return;
	}
	snprintf(msg, sizeof msg, "%s%s%s%s%s", what, name ? " " : "", name ? name : "",
		err ? ": " : "", err ? strerror(err) : "");
	(*env)->ThrowNew(env, c, msg);
}

static void throw_registry(JNIEnv *env, const char *what, const char *name)
{
	throw_error(env, REGISTRY_EXCEPTION, what, name, errno);
}

/* A null Java string becomes "", the name of a key's default value. */
static char *dup_utf(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;

	if (s == NULL) {
		return strdup("");
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL) {
		return NULL;
	}
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static hive_h *open_hive(JNIEnv *env, jlong hive)
{
	if (hive == 0) {
		errno = 0;
		throw_registry(env, "hive is closed", NULL);
	}
	return (hive_h *) (intptr_t) hive;
}

static jlongArray to_handles(JNIEnv *env, size_t *handles)
{
	size_t n = 0, i;
	jlongArray result;
	jlong *longs;

	while (handles[n] != 0) {
		n++;
	}
	result = (*env)->NewLongArray(env, n);
	longs = malloc((n + 1) * sizeof(jlong));
	if (result != NULL && longs != NULL) {
		for (i = 0; i < n; i++) {
			longs[i] = handles[i];
		}
		(*env)->SetLongArrayRegion(env, result, 0, n, longs);
	}
	free(longs);
	free(handles);
	return result;
}

/* Characters of UTF-16LE text before the first NUL character or the end. */
static size_t utf16_length(const unsigned char *p, size_t len)
{
	size_t n = 0;

	while (2 * n + 1 < len && (p[2 * n] | p[2 * n + 1]) != 0) {
		n++;
	}
	return n;
}

static jstring from_utf16(JNIEnv *env, const unsigned char *p, size_t n)
{
	jchar *chars = malloc((n + 1) * sizeof(jchar));
	jstring s;
	size_t i;

	if (chars == NULL) {
		return NULL;
	}
	for (i = 0; i < n; i++) {
		chars[i] = p[2 * i] | p[2 * i + 1] << 8;
	}
	s = (*env)->NewString(env, chars, n);
	free(chars);
	return s;
}

static int put(struct buf *b, const void *p, size_t n)
{
	char *data = realloc(b->data, b->len + n + 1);

	if (data == NULL) {
		return -1;
	}
	memcpy(data + b->len, p, n);
	b->data = data;
	b->len += n;
	return 0;
}

static int put_utf16(JNIEnv *env, struct buf *b, jstring s, int terminate)
{
	jsize n = s == NULL ? 0 : (*env)->GetStringLength(env, s), i;
	jchar *chars = malloc((n + 1) * sizeof(jchar));
	unsigned char pair[2];
	int rc = 0;

	if (chars == NULL) {
		return -1;
	}
	if (n > 0) {
		(*env)->GetStringRegion(env, s, 0, n, chars);
	}
	chars[n] = 0;
	for (i = 0; i < n + (terminate ? 1 : 0) && rc == 0; i++) {
		pair[0] = chars[i] & 0xff;
		pair[1] = chars[i] >> 8;
		rc = put(b, pair, 2);
	}
	free(chars);
	return rc;
}

static int put_number(struct buf *b, unsigned long long v, int size, int big_endian)
{
	unsigned char bytes[8];
	int i;

	for (i = 0; i < size; i++) {
		bytes[big_endian ? size - 1 - i : i] = (v >> (8 * i)) & 0xff;
	}
	return put(b, bytes, size);
}

static int is_a(JNIEnv *env, jobject o, const char *cls)
{
	jclass c = (*env)->FindClass(env, cls);

	return c != NULL && (*env)->IsInstanceOf(env, o, c);
}

/* Fills sv from a RegistryValue; on failure an exception is pending and -1 returned. */
static int to_set_value(JNIEnv *env, jobject val, hive_set_value *sv)
{
	jclass cls = (*env)->GetObjectClass(env, val);
	jstring name = (*env)->GetObjectField(env, val, (*env)->GetFieldID(env, cls, "name", "Ljava/lang/String;"));
	jint type = (*env)->GetIntField(env, val, (*env)->GetFieldID(env, cls, "type", "I"));
	jobject value = (*env)->GetObjectField(env, val, (*env)->GetFieldID(env, cls, "value", "Ljava/lang/Object;"));
	struct buf b = { NULL, 0 };
	const char *wanted;
	jmethodID number;
	jsize i, n;
	int rc = 0;

	switch (type) {
	case hive_t_REG_SZ:
	case hive_t_REG_EXPAND_SZ:
	case hive_t_REG_LINK:
		wanted = "java/lang/String";
		break;
	case hive_t_REG_MULTI_SZ:
		wanted = "[Ljava/lang/String;";
		break;
	case hive_t_REG_DWORD:
	case hive_t_REG_DWORD_BIG_ENDIAN:
	case hive_t_REG_QWORD:
		wanted = "java/lang/Number";
		break;
	default:
		wanted = "[B";
	}
	sv->key = dup_utf(env, name);
	if (sv->key == NULL || (value == NULL && strcmp(wanted, "java/lang/Number") == 0)
			|| (value != NULL && !is_a(env, value, wanted))) {
		throw_error(env, REGISTRY_EXCEPTION, "bad value for type, wanted", wanted, 0);
		free(sv->key);
		return -1;
	}
	switch (type) {
	case hive_t_REG_SZ:
	case hive_t_REG_EXPAND_SZ:
	case hive_t_REG_LINK:
		rc = put_utf16(env, &b, value, type != hive_t_REG_LINK);
		break;
	case hive_t_REG_MULTI_SZ:
		n = value == NULL ? 0 : (*env)->GetArrayLength(env, value);
		for (i = 0; i < n && rc == 0; i++) {
			jstring s = (*env)->GetObjectArrayElement(env, value, i);
			if (s != NULL) {
				rc = put_utf16(env, &b, s, 1);
				(*env)->DeleteLocalRef(env, s);
			}
		}
		if (rc == 0) {
			rc = put_utf16(env, &b, NULL, 1);
		}
		break;
	case hive_t_REG_DWORD:
	case hive_t_REG_DWORD_BIG_ENDIAN:
		number = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "intValue", "()I");
		rc = put_number(&b, (unsigned int) (*env)->CallIntMethod(env, value, number), 4,
			type == hive_t_REG_DWORD_BIG_ENDIAN);
		break;
	case hive_t_REG_QWORD:
		number = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "longValue", "()J");
		rc = put_number(&b, (*env)->CallLongMethod(env, value, number), 8, 0);
		break;
	default:
		n = value == NULL ? 0 : (*env)->GetArrayLength(env, value);
		b.data = malloc(n + 1);
		b.len = n;
		rc = b.data == NULL ? -1 : 0;
		if (rc == 0 && n > 0) {
			(*env)->GetByteArrayRegion(env, value, 0, n, (jbyte *) b.data);
		}
	}
	if (rc != 0) {
		throw_registry(env, "out of memory", NULL);
		free(sv->key);
		free(b.data);
		return -1;
	}
	sv->t = type;
	sv->len = b.len;
	sv->value = b.data;
	return 0;
}

JNIEXPORT jlong REGISTRY(open)(JNIEnv *env, jclass cls, jstring filename, jint flags)
{
	char *name = dup_utf(env, filename);
	hive_h *h = name == NULL ? NULL : hivex_open(name, flags);

	if (h == NULL) {
		throw_registry(env, "hivex_open", name);
	}
	free(name);
	return (jlong) (intptr_t) h;
}

JNIEXPORT void REGISTRY(close)(JNIEnv *env, jclass cls, jlong hive)
{
	hive_h *h = open_hive(env, hive);

	if (h != NULL && hivex_close(h) == -1) {
		throw_registry(env, "hivex_close", NULL);
	}
}

JNIEXPORT jlong REGISTRY(root)(JNIEnv *env, jclass cls, jlong hive)
{
	hive_h *h = open_hive(env, hive);
	hive_node_h root = h == NULL ? 0 : hivex_root(h);

	if (h != NULL && root == 0) {
		throw_registry(env, "hivex_root", NULL);
	}
	return root;
}

JNIEXPORT void REGISTRY(commit)(JNIEnv *env, jclass cls, jlong hive, jstring filename, jint flags)
{
	hive_h *h = open_hive(env, hive);
	char *name = filename == NULL ? NULL : dup_utf(env, filename);

	if (h != NULL && hivex_commit(h, name, flags) == -1) {
		throw_registry(env, "hivex_commit", name);
	}
	free(name);
}

JNIEXPORT jstring REGISTRY(node_1name)(JNIEnv *env, jclass cls, jlong hive, jlong node)
{
	hive_h *h = open_hive(env, hive);
	char *name = h == NULL ? NULL : hivex_node_name(h, node);
	jstring result = NULL;

	if (name != NULL) {
		result = (*env)->NewStringUTF(env, name);
		free(name);
	} else if (h != NULL) {
		throw_registry(env, "hivex_node_name", NULL);
	}
	return result;
}

JNIEXPORT jlongArray REGISTRY(node_1children)(JNIEnv *env, jclass cls, jlong hive, jlong node)
{
	hive_h *h = open_hive(env, hive);
	hive_node_h *children = h == NULL ? NULL : hivex_node_children(h, node);

	if (children == NULL) {
		if (h != NULL) {
			throw_registry(env, "hivex_node_children", NULL);
		}
		return NULL;
	}
	return to_handles(env, children);
}

JNIEXPORT jlong REGISTRY(node_1get_1child)(JNIEnv *env, jclass cls, jlong hive, jlong node, jstring subKey)
{
	hive_h *h = open_hive(env, hive);
	char *name = dup_utf(env, subKey);
	hive_node_h child = 0;

	if (h != NULL && name != NULL) {
		errno = 0;
		child = hivex_node_get_child(h, node, name);
		if (child == 0 && errno != 0) {
			throw_registry(env, "hivex_node_get_child", name);
		}
	}
	free(name);
	return child;
}

JNIEXPORT jlongArray REGISTRY(node_1values)(JNIEnv *env, jclass cls, jlong hive, jlong node)
{
	hive_h *h = open_hive(env, hive);
	hive_value_h *values = h == NULL ? NULL : hivex_node_values(h, node);

	if (values == NULL) {
		if (h != NULL) {
			throw_registry(env, "hivex_node_values", NULL);
		}
		return NULL;
	}
	return to_handles(env, values);
}

JNIEXPORT jlong REGISTRY(node_1get_1value)(JNIEnv *env, jclass cls, jlong hive, jlong node, jstring valueName)
{
	hive_h *h = open_hive(env, hive);
	char *name = dup_utf(env, valueName);
	hive_value_h value = 0;

	if (h != NULL && name != NULL) {
		errno = 0;
		value = hivex_node_get_value(h, node, name);
		if (value == 0) {
			throw_registry(env, errno ? "hivex_node_get_value" : "value not found:", name);
		}
	}
	free(name);
	return value;
}

JNIEXPORT jlong REGISTRY(node_1add_1child)(JNIEnv *env, jclass cls, jlong hive, jlong node, jstring subKey)
{
	hive_h *h = open_hive(env, hive);
	char *name = dup_utf(env, subKey);
	hive_node_h child = 0;

	if (h != NULL && name != NULL) {
		child = hivex_node_add_child(h, node, name);
		if (child == 0) {
			throw_registry(env, "hivex_node_add_child", name);
		}
	}
	free(name);
	return child;
}

JNIEXPORT void REGISTRY(node_1delete_1child)(JNIEnv *env, jclass cls, jlong hive, jlong node)
{
	hive_h *h = open_hive(env, hive);

	if (h != NULL && hivex_node_delete_child(h, node) == -1) {
		throw_registry(env, "hivex_node_delete_child", NULL);
	}
}

JNIEXPORT jstring REGISTRY(value_1name)(JNIEnv *env, jclass cls, jlong hive, jlong value)
{
	hive_h *h = open_hive(env, hive);
	char *name = h == NULL ? NULL : hivex_value_key(h, value);
	jstring result = NULL;

	if (name != NULL) {
		result = (*env)->NewStringUTF(env, name);
		free(name);
	} else if (h != NULL) {
		throw_registry(env, "hivex_value_key", NULL);
	}
	return result;
}

JNIEXPORT jint REGISTRY(value_1type)(JNIEnv *env, jclass cls, jlong hive, jlong value)
{
	hive_h *h = open_hive(env, hive);
	hive_type t = hive_t_REG_NONE;

	if (h != NULL && hivex_value_type(h, value, &t, NULL) == -1) {
		throw_registry(env, "hivex_value_type", NULL);
	}
	return t;
}

JNIEXPORT jobject REGISTRY(value_1value)(JNIEnv *env, jclass cls, jlong hive, jlong value)
{
	hive_h *h = open_hive(env, hive);
	hive_type t;
	size_t len, chars, pos;
	char *data = h == NULL ? NULL : hivex_value_value(h, value, &t, &len);
	const unsigned char *p = (const unsigned char *) data;
	jobject result = NULL;
	jclass boxed;
	jint n;

	if (data == NULL) {
		if (h != NULL) {
			throw_registry(env, "hivex_value_value", NULL);
		}
		return NULL;
	}
	switch (t) {
	case hive_t_REG_SZ:
	case hive_t_REG_EXPAND_SZ:
	case hive_t_REG_LINK:
		result = from_utf16(env, p, utf16_length(p, len));
		break;
	case hive_t_REG_MULTI_SZ:
		for (n = 0, pos = 0; pos + 1 < len && (chars = utf16_length(p + pos, len - pos)) > 0; n++) {
			pos += 2 * chars + 2;
		}
		result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
		for (n = 0, pos = 0; result != NULL && pos + 1 < len && (chars = utf16_length(p + pos, len - pos)) > 0; n++) {
			jstring s = from_utf16(env, p + pos, chars);
			(*env)->SetObjectArrayElement(env, result, n, s);
			(*env)->DeleteLocalRef(env, s);
			pos += 2 * chars + 2;
		}
		break;
	case hive_t_REG_DWORD:
	case hive_t_REG_DWORD_BIG_ENDIAN:
		if (len < 4) {
			errno = EINVAL;
			throw_registry(env, "short dword value", NULL);
			break;
		}
		boxed = (*env)->FindClass(env, "java/lang/Integer");
		result = (*env)->CallStaticObjectMethod(env, boxed,
			(*env)->GetStaticMethodID(env, boxed, "valueOf", "(I)Ljava/lang/Integer;"),
			t == hive_t_REG_DWORD ? (jint) (p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24)
				: (jint) (p[3] | p[2] << 8 | p[1] << 16 | (uint32_t) p[0] << 24));
		break;
	case hive_t_REG_QWORD:
		if (len < 8) {
			errno = EINVAL;
			throw_registry(env, "short qword value", NULL);
			break;
		}
		boxed = (*env)->FindClass(env, "java/lang/Long");
		result = (*env)->CallStaticObjectMethod(env, boxed,
			(*env)->GetStaticMethodID(env, boxed, "valueOf", "(J)Ljava/lang/Long;"),
			(jlong) ((uint64_t) (p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24)
				| (uint64_t) (p[4] | p[5] << 8 | p[6] << 16 | (uint32_t) p[7] << 24) << 32));
		break;
	default:
		result = (*env)->NewByteArray(env, len);
		if (result != NULL) {
			(*env)->SetByteArrayRegion(env, result, 0, len, (const jbyte *) data);
		}
	}
	free(data);
	return result;
}

JNIEXPORT void REGISTRY(node_1set_1value)(JNIEnv *env, jclass cls, jlong hive, jlong node, jobject val)
{
	hive_h *h = open_hive(env, hive);
	hive_set_value sv;

	if (h == NULL || to_set_value(env, val, &sv) == -1) {
		return;
	}
	if (hivex_node_set_value(h, node, &sv, 0) == -1) {
		throw_registry(env, "hivex_node_set_value", sv.key);
	}
	free(sv.key);
	free(sv.value);
}

/* Null slots are left out, so the node keeps only the values given. */
JNIEXPORT void REGISTRY(node_1set_1values)(JNIEnv *env, jclass cls, jlong hive, jlong node, jobjectArray values)
{
	hive_h *h = open_hive(env, hive);
	jsize n = values == NULL ? 0 : (*env)->GetArrayLength(env, values), i;
	hive_set_value *svs = malloc((n + 1) * sizeof(hive_set_value));
	size_t count = 0, j;
	int failed = h == NULL;

	if (svs == NULL) {
		throw_registry(env, "out of memory", NULL);
		return;
	}
	for (i = 0; i < n && !failed; i++) {
		jobject val = (*env)->GetObjectArrayElement(env, values, i);
		if (val != NULL) {
			failed = to_set_value(env, val, &svs[count]) == -1;
			count += !failed;
			(*env)->DeleteLocalRef(env, val);
		}
	}
	if (!failed && hivex_node_set_values(h, node, count, svs, 0) == -1) {
		throw_registry(env, "hivex_node_set_values", NULL);
	}
	for (j = 0; j < count; j++) {
		free(svs[j].key);
		free(svs[j].value);
	}
	free(svs);
}

JNIEXPORT jbyteArray XATTR(lgetxattr)(JNIEnv *env, jclass cls, jstring target, jstring attribute)
{
	char *path = dup_utf(env, target), *name = dup_utf(env, attribute), *data = NULL;
	ssize_t n = path == NULL || name == NULL ? -1 : lgetxattr(path, name, NULL, 0);
	jbyteArray result = NULL;

	if (n >= 0 && (data = malloc(n + 1)) != NULL) {
		n = lgetxattr(path, name, data, n);
	}
	if (n >= 0 && data != NULL) {
		result = (*env)->NewByteArray(env, n);
		if (result != NULL) {
			(*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) data);
		}
	} else {
		char what[256];
		snprintf(what, sizeof what, "Could not read attribute %s of", name ? name : "");
		throw_error(env, XATTR_EXCEPTION, what, path, errno);
	}
	free(data);
	free(path);
	free(name);
	return result;
}

JNIEXPORT void XATTR(lsetxattr)(JNIEnv *env, jclass cls, jstring target, jstring attribute, jbyteArray value, jint flags)
{
	char *path = dup_utf(env, target), *name = dup_utf(env, attribute);
	jsize n = value == NULL ? 0 : (*env)->GetArrayLength(env, value);
	jbyte *data = malloc(n + 1);

	if (data != NULL && n > 0) {
		(*env)->GetByteArrayRegion(env, value, 0, n, data);
	}
	if (path == NULL || name == NULL || data == NULL || lsetxattr(path, name, data, n, flags) == -1) {
		char what[256];
		snprintf(what, sizeof what, "Could not set attribute %s of", name ? name : "");
		throw_error(env, XATTR_EXCEPTION, what, path, errno);
	}
	free(data);
	free(path);
	free(name);
}

JNIEXPORT void XATTR(lremovexattr)(JNIEnv *env, jclass cls, jstring target, jstring attribute)
{
	char *path = dup_utf(env, target), *name = dup_utf(env, attribute);

	if (path == NULL || name == NULL || lremovexattr(path, name) == -1) {
		char what[256];
		snprintf(what, sizeof what, "Could not remove attribute %s of", name ? name : "");
		throw_error(env, XATTR_EXCEPTION, what, path, errno);
	}
	free(path);
	free(name);
}

JNIEXPORT void XATTR(link)(JNIEnv *env, jclass cls, jstring src, jstring dst)
{
	char *from = dup_utf(env, src), *to = dup_utf(env, dst);

	if (from == NULL || to == NULL || link(from, to) == -1) {
		char what[1024];
		snprintf(what, sizeof what, "Could not link %s to", from ? from : "");
		throw_error(env, XATTR_EXCEPTION, what, to, errno);
	}
	free(from);
	free(to);
}
