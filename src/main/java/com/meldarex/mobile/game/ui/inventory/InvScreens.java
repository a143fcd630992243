/*
 * Registers factories for five screens with MzGameUi under string keys, and holds helpers those
 * screens share. vehName asks native code for a vehicle model name and falls back to a generic
 * label. The demo builders return fixed sample payloads for each screen; PassportScreen swaps in
 * demoPassport when its data object is empty. The item definition array DEFS is spliced as raw
 * text into both the inventory and the trade samples, so one list serves both.
 */
package com.meldarex.mobile.game.ui.inventory;

import com.meldarex.mobile.game.ui.mz.MzGameUi;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Regisztrálja az inventory/trade/passport/givemoney screeneket, és üres adat
 * esetére demo JSON-t szolgál ki.
 */
public final class InvScreens {

    /** Tárgy-definíciók a demo adatokhoz. */
    private static final String DEFS =
            "[[1,\"Аптечка\",\"medkit\",\"heal\",10,500,\"Восстанавливает 60 единиц здоровья.\",0,1500],"
            + "[2,\"Ремкомплект\",\"repair\",\"repair\",5,2000,\"Чинит машину рядом.\",1,5000],"
            + "[3,\"Канистра\",\"canister\",\"fuel\",3,5000,\"10 литров топлива.\",0,1200],"
            + "[4,\"Бургер\",\"burger\",\"food\",10,300,\"+25 здоровья.\",0,250],"
            + "[5,\"Вода\",\"water\",\"drink\",10,500,\"+10 здоровья.\",0,100],"
            + "[6,\"Чипсы\",\"chips\",\"food\",10,150,\"+10 здоровья.\",0,120],"
            + "[7,\"Бронежилет\",\"armour\",\"armour\",3,3000,\"Полная броня.\",2,8000],"
            + "[8,\"Металл\",\"metal\",\"res\",1000,0,\"Ресурс: оружейный завод.\",0,150],"
            + "[9,\"Химикаты\",\"chem\",\"res\",1000,0,\"Ресурс: больница, завод, СТО.\",1,400],"
            + "[10,\"Биоматериал\",\"bio\",\"res\",1000,0,\"Ресурс: с монстров.\",2,900],"
            + "[11,\"Артефакт\",\"artifact\",\"res\",100,0,\"Ресурс: добыча боссов.\",3,25000]]";

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private InvScreens() {}

    /** Egyszer hívd, mielőtt a screenek megnyílnak. */
    public static void registerAll() {
        // The passport key comes from PassportScreen.NAME rather than a literal, so the registered
        // key and the screen's own constant cannot drift apart.
        MzGameUi.register("inventory", InventoryScreen::new);
        MzGameUi.register("trade", TradeScreen::new);
        MzGameUi.register("trade_ask", TradeAskScreen::new);
        MzGameUi.register(PassportScreen.NAME, PassportScreen::new);
        MzGameUi.register("givemoney", GiveMoneyScreen::new);
    }

    /** Jármű modell-név a natív oldalról, hiba esetén tartalék felirat. */
    static String vehName(int model) {
        // Catching Throwable also covers errors such as an unlinked native method, so any native
        // failure, a null result or an empty array ends in the fallback; model 411 with no native
        // name yields "Машина 411".
        try {
            byte[] b = nativeVehName(model);
            if (b != null && b.length > 0) {
                return new String(b, StandardCharsets.UTF_8);
            }
        } catch (Throwable ignored) {
        }
        return "Машина " + model;
    }

    /**
     * Expected to return the name as UTF-8 bytes, which vehName decodes.
     */
    private static native byte[] nativeVehName(int model);

    // ---- demo adatok ----

    private static JSONObject j(String s) {
        // A malformed literal yields an empty object instead of an exception, so callers never get
        // null, but they lose every field of that sample.
        try { return new JSONObject(s); } catch (Exception ignored) { return new JSONObject(); }
    }

    /** InventoryScreen mintája. */
    static JSONObject demoInventory() {
        // DEFS is pasted in unquoted, so it must stay a valid JSON array; a syntax error there
        // makes j return an empty object for this whole payload.
        return j("{\"slots\":75,\"used\":7,\"w\":13550,\"wmax\":30000,"
                + "\"skin\":26,"
                + "\"defs\":" + DEFS + ","
                + "\"items\":[[0,1,3],[1,2,2],[2,3,1],[3,4,5],[4,5,5],[5,6,3],[6,7,1]],"
                + "\"res\":[[8,20],[9,5],[10,0],[11,0]],"
                + "\"cloth\":[26,291,300],"
                + "\"give\":null}");
    }

    /** TradeScreen mintája. */
    static JSONObject demoTrade() {
        // Uses the same DEFS as demoInventory, so edits to the definitions affect both samples.
        return j("{\"slots\":75,\"used\":6,\"w\":12000,\"wmax\":30000,"
                + "\"defs\":" + DEFS + ","
                + "\"items\":[[0,1,3],[1,2,2],[2,3,1],[3,4,5],[4,5,5],[5,6,3]],"
                + "\"res\":[],\"cloth\":[26],"
                + "\"trade\":{\"ref\":3,\"kind\":\"trade\",\"host\":1,\"timer\":0,"
                + "\"cash\":100000000,\"max\":14,"
                + "\"you\":{\"nick\":\"Demo_Player\",\"id\":3,\"ready\":1,\"money\":25000,\"car\":null,"
                + "\"items\":[[3,4,2],[0,1,1]]},"
                + "\"his\":{\"nick\":\"Alex_Sample\",\"id\":12,\"ready\":0,\"money\":0,\"car\":[7,562],"
                + "\"items\":[[-1,7,1],[-1,2,1]]},"
                + "\"cars\":[[4,411]]}}");
    }

    /** TradeAskScreen mintája. */
    static JSONObject demoAsk() {
        // Sample request payload, built through j like the others.
        return j("{\"ref\":3,\"nick\":\"Alex_Sample\",\"pid\":12,\"kind\":\"trade\","
                + "\"text\":\"предлагает обмен\",\"sec\":20}");
    }

    /** PassportScreen mintája. */
    static JSONObject demoPassport() {
        return j("{\"name\":\"Alex Sample\",\"num\":123,\"sex\":\"Мужской\","
                + "\"org\":\"Нет\",\"marriage\":\"Не состоит\",\"level\":7,\"hours\":12,"
                + "\"home\":\"Нет\",\"job\":\"Нет\",\"law\":\"Законопослушный\","
                + "\"skin\":26,\"pid\":12}");
    }

    /** GiveMoneyScreen mintája. */
    static JSONObject demoGiveMoney() {
        // Sample money-transfer payload, built through j like the others.
        return j("{\"pid\":12,\"nick\":\"Alex_Sample\",\"cash\":100000000,\"max\":100000000}");
    }
}
