package com.meldarex.mobile.launcher.mz;

import org.json.JSONObject;

/**
 * Эндпоинты подписки, мини-игры и промокода.
 */
public final class MzExtraApi {

    /**
     * This class holds only static calls and is never instantiated.
     */
    private MzExtraApi() { }

    /** Параметры подписки. */
    public static void subscription(MzApi.Callback cb) {
        MzApi.get("/subscription", cb);
    }

    /** Проверка подписки указанного вида. */
    public static void subscriptionCheck(String kind, MzApi.Callback cb) {
        MzApi.post("/subscription/check", MzApi.obj("kind", kind), cb);
    }

    // --- Мини-игра -------------------------------------------------

    /** Таблица лидеров. */
    public static void minigameTop(MzApi.Callback cb) {
        MzApi.get("/minigame/top", cb);
    }

    /** Отправка результата: очки и время в миллисекундах. */
    public static void minigameScore(int score, long timeMs, MzApi.Callback cb) {
        // Time is sent in milliseconds under the key time_ms.
        MzApi.post("/minigame/score",
                MzApi.obj("score", score, "time_ms", timeMs), cb);
    }

    // --- Промокод --------------------------------------------------

    /** Погашение промокода. */
    public static void promoApply(String code, MzApi.Callback cb) {
        MzApi.post("/promo/apply", MzApi.obj("code", code), cb);
    }

    /** Если в ответе есть баланс gc — обновляет его в сессии. */
    static void takeGc(JSONObject data) {
        // The balance changes only when the key is present. With org.json, optInt turns a value
        // that is not a number into 0.
        if (data != null && data.has("gc")) {
            MzSession.get().setGc(data.optInt("gc"));
        }
    }
}
