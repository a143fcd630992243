/*
 * Plain stand-in for the native game engine (libengine), which is not part of this repository.
 * It exports one JNI function for each `native` method of the Java classes, records each call to
 * the Android log under tag EngineStub as "<Class>.<method>(<args>)", and answers with plain zero
 * values (0, false, 0.0, NULL), but for GameActivity.nativeAcceptsMouse: it takes mouse input.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const void *s, size_t n)
{
    if (b->n + n > b->cap) {
        size_t cap = 2 * (b->n + n) + 64;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

static void put_bytes(JNIEnv *env, Buf *b, jbyteArray a)
{
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    if (!p) return;
    put(b, p, (size_t)n);
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
}

/*
 * Logs "<call>(<args>)" with android.util.Log.i("EngineStub", ...). Each char of types names the
 * next argument: i jint, j jlong, f jfloat/jdouble, z jboolean, s jstring, b jbyteArray (its bytes
 * as UTF-8 text in quotes), a other array ("[len]"), o other object ("obj"); null is "null".
 * Strings go through Java's UTF-8 coding both ways. If android.util.Log is missing (a plain JVM),
 * nothing is logged; any exception raised here is cleared.
 */
static void rec(JNIEnv *env, const char *call, const char *types, ...)
{
    Buf b = {0};
    va_list ap;
    jclass str = (*env)->FindClass(env, "java/lang/String"), log;
    jmethodID getBytes = NULL, init = NULL, info;
    jstring utf8 = NULL, tag, msg;
    jbyteArray raw;

    if (str) getBytes = (*env)->GetMethodID(env, str, "getBytes", "(Ljava/lang/String;)[B");
    if (getBytes) init = (*env)->GetMethodID(env, str, "<init>", "([BLjava/lang/String;)V");
    if (init) utf8 = (*env)->NewStringUTF(env, "UTF-8");
    if (!utf8) goto done;

    put(&b, call, strlen(call));
    put(&b, "(", 1);
    va_start(ap, types);
    for (const char *t = types; *t && !(*env)->ExceptionCheck(env); t++) {
        char num[32];
        const char *s = num;
        jobject o, u;
        if (t != types) put(&b, ",", 1);
        switch (*t) {
        case 'i': snprintf(num, sizeof num, "%d", (int)va_arg(ap, jint)); break;
        case 'j': snprintf(num, sizeof num, "%lld", (long long)va_arg(ap, jlong)); break;
        case 'f': snprintf(num, sizeof num, "%g", va_arg(ap, double)); break;
        case 'z': s = va_arg(ap, int) ? "true" : "false"; break;
        default:
            o = va_arg(ap, jobject);
            if (!o) s = "null";
            else if (*t == 's') {
                s = "";
                u = (*env)->CallObjectMethod(env, o, getBytes, utf8);
                if (!(*env)->ExceptionCheck(env) && u) put_bytes(env, &b, u);
            } else if (*t == 'b') {
                put(&b, "\"", 1);
                put_bytes(env, &b, o);
                s = "\"";
            } else if (*t == 'a') {
                snprintf(num, sizeof num, "[%d]", (int)(*env)->GetArrayLength(env, o));
            } else s = "obj";
        }
        put(&b, s, strlen(s));
    }
    va_end(ap);
    put(&b, ")", 1);
    if (!b.p || (*env)->ExceptionCheck(env)) goto done;

    log = (*env)->FindClass(env, "android/util/Log");
    if (!log) goto done;
    info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (!info || !(raw = (*env)->NewByteArray(env, (jsize)b.n))) goto done;
    (*env)->SetByteArrayRegion(env, raw, 0, (jsize)b.n, (const jbyte *)b.p);
    msg = (*env)->NewObject(env, str, init, raw, utf8);
    tag = msg ? (*env)->NewStringUTF(env, "EngineStub") : NULL;
    if (tag) (*env)->CallStaticIntMethod(env, log, info, tag, msg);
done:
    (*env)->ExceptionClear(env);
    free(b.p);
}

/* com.meldarex.mobile.game.ui.ButtonPanel */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_ButtonPanel_nativeOnButtonClick(JNIEnv *env, jobject self, jint buttonId)
{ rec(env, "ButtonPanel.nativeOnButtonClick", "i", buttonId); }

/* com.meldarex.mobile.game.ui.ChatWindow */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_ChatWindow_nativeOnChatInput(JNIEnv *env, jobject self, jbyteArray text)
{ rec(env, "ChatWindow.nativeOnChatInput", "b", text); }

/* com.meldarex.mobile.game.ui.ClothesUI */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_ClothesUI_sendCommand(JNIEnv *env, jobject self, jbyteArray command)
{ rec(env, "ClothesUI.sendCommand", "b", command); }

/* com.meldarex.mobile.game.ui.pause.ControlLayout */
JNIEXPORT jboolean JNICALL Java_com_meldarex_mobile_game_ui_pause_ControlLayout_nativeReadWidget(JNIEnv *env, jobject self, jint widgetId, jfloatArray out)
{ rec(env, "ControlLayout.nativeReadWidget", "ia", widgetId, out); return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_pause_ControlLayout_nativeResetWidgets(JNIEnv *env, jobject self)
{ rec(env, "ControlLayout.nativeResetWidgets", ""); }
JNIEXPORT jboolean JNICALL Java_com_meldarex_mobile_game_ui_pause_ControlLayout_nativeResetSampWidget(JNIEnv *env, jobject self, jint widgetId, jfloatArray out)
{ rec(env, "ControlLayout.nativeResetSampWidget", "ia", widgetId, out); return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_pause_ControlLayout_nativeUpdateWidget(JNIEnv *env, jobject self, jint widgetId, jfloat x, jfloat y, jfloat scale)
{ rec(env, "ControlLayout.nativeUpdateWidget", "ifff", widgetId, x, y, scale); }

/* com.dranofen.client.GameActivity */
JNIEXPORT void JNICALL Java_com_dranofen_client_GameActivity_main(JNIEnv *env, jobject self)
{ rec(env, "GameActivity.main", ""); }
JNIEXPORT void JNICALL Java_com_dranofen_client_GameActivity_setCurrentScreenSize(JNIEnv *env, jobject self, jint width, jint height)
{ rec(env, "GameActivity.setCurrentScreenSize", "ii", width, height); }
JNIEXPORT jboolean JNICALL Java_com_dranofen_client_GameActivity_nativeHasJoined(JNIEnv *env, jclass cls)
{ rec(env, "GameActivity.nativeHasJoined", ""); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_dranofen_client_GameActivity_nativeAcceptsMouse(JNIEnv *env, jobject self)
{ rec(env, "GameActivity.nativeAcceptsMouse", ""); return JNI_TRUE; } /* the stand-in takes mouse input */
JNIEXPORT void JNICALL Java_com_dranofen_client_GameActivity_nativeMouse(JNIEnv *env, jobject self, jfloat deltaX, jfloat deltaY, jint button, jfloat verticalScroll)
{ rec(env, "GameActivity.nativeMouse", "ffif", deltaX, deltaY, button, verticalScroll); }
JNIEXPORT void JNICALL Java_com_dranofen_client_GameActivity_nativeQueueConnection(JNIEnv *env, jobject self, jstring host, jint port, jstring nickname, jbyteArray password)
{ rec(env, "GameActivity.nativeQueueConnection", "sisb", host, port, nickname, password); }
JNIEXPORT void JNICALL Java_com_dranofen_client_GameActivity_nativeVoiceAvailability(JNIEnv *env, jobject self, jboolean available)
{ rec(env, "GameActivity.nativeVoiceAvailability", "z", available); }

/* com.meldarex.mobile.game.ui.pause.GameSettings */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_pause_GameSettings_updateMenuParam(JNIEnv *env, jclass cls, jint paramId, jint value)
{ rec(env, "GameSettings.updateMenuParam", "ii", paramId, value); }

/* com.meldarex.mobile.game.ui.inventory.InvScreens */
JNIEXPORT jbyteArray JNICALL Java_com_meldarex_mobile_game_ui_inventory_InvScreens_nativeVehName(JNIEnv *env, jclass cls, jint model)
{ rec(env, "InvScreens.nativeVehName", "i", model); return NULL; }

/* com.meldarex.mobile.game.ui.mz.MzGameUi */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzGameUi_nativeAction(JNIEnv *env, jclass cls, jbyteArray name, jbyteArray action, jbyteArray payload)
{ rec(env, "MzGameUi.nativeAction", "bbb", name, action, payload); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzGameUi_nativeInit(JNIEnv *env, jclass cls)
{ rec(env, "MzGameUi.nativeInit", ""); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzGameUi_nativeLog(JNIEnv *env, jclass cls, jint sev, jbyteArray msg)
{ rec(env, "MzGameUi.nativeLog", "ib", sev, msg); }
JNIEXPORT jint JNICALL Java_com_meldarex_mobile_game_ui_mz_MzGameUi_nativePing(JNIEnv *env, jclass cls)
{ rec(env, "MzGameUi.nativePing", ""); return 0; }
JNIEXPORT jint JNICALL Java_com_meldarex_mobile_game_ui_mz_MzGameUi_nativeRole(JNIEnv *env, jclass cls)
{ rec(env, "MzGameUi.nativeRole", ""); return 0; }
JNIEXPORT jboolean JNICALL Java_com_meldarex_mobile_game_ui_mz_MzGameUi_nativeServerUi(JNIEnv *env, jclass cls)
{ rec(env, "MzGameUi.nativeServerUi", ""); return JNI_FALSE; }

/* com.meldarex.mobile.game.MzRejoin */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_MzRejoin_nativeInit(JNIEnv *env, jclass cls)
{ rec(env, "MzRejoin.nativeInit", ""); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_MzRejoin_nativeResult(JNIEnv *env, jclass cls, jbyteArray ticket, jbyteArray error, jboolean terminal)
{ rec(env, "MzRejoin.nativeResult", "bbz", ticket, error, terminal); }

/* com.meldarex.mobile.game.ui.mz.MzSettingsNative */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzSettingsNative_nativeGui(JNIEnv *env, jclass cls, jbyteArray tag, jint on)
{ rec(env, "MzSettingsNative.nativeGui", "bi", tag, on); }
JNIEXPORT jint JNICALL Java_com_meldarex_mobile_game_ui_mz_MzSettingsNative_nativeEngineGet(JNIEnv *env, jclass cls, jint type)
{ rec(env, "MzSettingsNative.nativeEngineGet", "i", type); return 0; }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzSettingsNative_nativeEngineSet(JNIEnv *env, jclass cls, jint type, jint value)
{ rec(env, "MzSettingsNative.nativeEngineSet", "ii", type, value); }
JNIEXPORT jint JNICALL Java_com_meldarex_mobile_game_ui_mz_MzSettingsNative_nativeGfxPreset(JNIEnv *env, jclass cls)
{ rec(env, "MzSettingsNative.nativeGfxPreset", ""); return 0; }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzSettingsNative_nativeGfxReload(JNIEnv *env, jclass cls)
{ rec(env, "MzSettingsNative.nativeGfxReload", ""); }

/* com.meldarex.mobile.game.ui.mz.MzTuningScreen */
JNIEXPORT jintArray JNICALL Java_com_meldarex_mobile_game_ui_mz_MzTuningScreen_nativeInfo(JNIEnv *env, jclass cls)
{ rec(env, "MzTuningScreen.nativeInfo", ""); return NULL; }
JNIEXPORT jintArray JNICALL Java_com_meldarex_mobile_game_ui_mz_MzTuningScreen_nativeParts(JNIEnv *env, jclass cls)
{ rec(env, "MzTuningScreen.nativeParts", ""); return NULL; }
JNIEXPORT jbyteArray JNICALL Java_com_meldarex_mobile_game_ui_mz_MzTuningScreen_nativePartName(JNIEnv *env, jclass cls, jint id)
{ rec(env, "MzTuningScreen.nativePartName", "i", id); return NULL; }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzTuningScreen_nativeOrbit(JNIEnv *env, jclass cls, jfloat dx, jfloat dy)
{ rec(env, "MzTuningScreen.nativeOrbit", "ff", dx, dy); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzTuningScreen_nativeZoom(JNIEnv *env, jclass cls, jfloat factor)
{ rec(env, "MzTuningScreen.nativeZoom", "f", factor); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzTuningScreen_nativeCam(JNIEnv *env, jclass cls, jint presetOrMinus1)
{ rec(env, "MzTuningScreen.nativeCam", "i", presetOrMinus1); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_mz_MzTuningScreen_nativeSetOpen(JNIEnv *env, jclass cls, jboolean open)
{ rec(env, "MzTuningScreen.nativeSetOpen", "z", open); }
JNIEXPORT jfloatArray JNICALL Java_com_meldarex_mobile_game_ui_mz_MzTuningScreen_nativeHandling(JNIEnv *env, jclass cls)
{ rec(env, "MzTuningScreen.nativeHandling", ""); return NULL; }

/* com.meldarex.mobile.game.MzVoiceCapture */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_MzVoiceCapture_nativeInit(JNIEnv *env, jclass cls)
{ rec(env, "MzVoiceCapture.nativeInit", ""); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_MzVoiceCapture_nativeStatus(JNIEnv *env, jclass cls, jint flags, jint rate, jstring info)
{ rec(env, "MzVoiceCapture.nativeStatus", "iis", flags, rate, info); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_MzVoiceCapture_nativeFrame(JNIEnv *env, jclass cls, jshortArray frame, jint samples, jint rate)
{ rec(env, "MzVoiceCapture.nativeFrame", "aii", frame, samples, rate); }

/* com.meldarex.mobile.game.NetWifiLock */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_NetWifiLock_nativeWifiLock(JNIEnv *env, jclass cls, jint mode, jboolean held)
{ rec(env, "NetWifiLock.nativeWifiLock", "iz", mode, held); }

/* com.meldarex.mobile.game.SAMP */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_SAMP_onTabClose(JNIEnv *env, jobject self)
{ rec(env, "SAMP.onTabClose", ""); }

/* com.meldarex.mobile.game.ui.pause.PauseMenu */
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_pause_PauseMenu_nativeToggleMap(JNIEnv *env, jobject self, jboolean toggle)
{ rec(env, "PauseMenu.nativeToggleMap", "z", toggle); }
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_ui_pause_PauseMenu_nativeResume(JNIEnv *env, jobject self)
{ rec(env, "PauseMenu.nativeResume", ""); }
