/*
 * Holds the shop's plain data classes and the static parsers that fill them from server JSON. Each
 * object arrives as a positional array rather than a keyed object, so every parser reads fixed
 * indexes. Missing values fall back to org.json defaults: 0 for numbers and an empty string for
 * text. Each list parser reads the "items" array of a tab's JSON. It skips entries that are not
 * arrays and returns an empty list when the key is absent. Bal is the exception: it is updated in
 * place from keyed fields, so values the server leaves out keep their previous state.
 */
package com.meldarex.mobile.game.ui.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Модели данных магазина, распакованные из JSON-массивов по порядку полей.
 */
final class ShopData {

    /** Типы наград; id шлёт сервер. */
    static final int P_CASH = 0;
    static final int P_MG = 1;
    static final int P_CAR = 2;
    static final int P_SKIN = 3;
    static final int P_ITEM = 4;

    private ShopData() {
    }

    // ===================================================================
    //  Награда: [kind, value, rare, weight, name, code]
    // ===================================================================

    /** Одна награда в списке кейса/оффера. */
    static final class Prize {
        int kind;          // P_*
        int value;         // сумма / модель / id предмета
        int rare;          // редкость, 0..4
        int weight;        // вес в кейсе
        String name;       // имя авто/скина/предмета
        String code;       // код предмета ("" если нет)

        /**
         * Reads indexes 0 to 5 in the order given by the layout heading above. Missing numeric
         * slots become 0, and missing name or code become an empty string.
         */
        static Prize from(JSONArray c) {
            Prize p = new Prize();
            p.kind = c.optInt(0);
            p.value = c.optInt(1);
            // Clamps rarity into 0..4, so 7 becomes 4 and -1 becomes 0.
            p.rare = Math.max(0, Math.min(4, c.optInt(2)));
            p.weight = c.optInt(3);
            p.name = c.optString(4, "");
            p.code = c.optString(5, "");
            return p;
        }

        /** Подпись номинала для карточки: рубли/MG форматируем, остальное — имя. */
        String label() {
            // Cash and MG amounts go through the shared money formatters. Every other kind,
            // including unknown ones, shows its name.
            switch (kind) {
                case P_CASH: return ShopKit.rub(value);
                case P_MG: return ShopKit.mg(value);
                default: return name;
            }
        }

        /** Где окажется награда после получения. */
        String where() {
            switch (kind) {
                case P_CASH: return "наличными";
                case P_MG: return "на балансе";
                case P_CAR: return "в гараже";
                case P_SKIN: case P_ITEM: return "в инвентаре";
                // Unknown kinds are described as going to the balance, the same as MG.
                default: return "на балансе";
            }
        }
    }

    // ===================================================================
    //  Кейс: [key, title, img, price, [prize, …]]
    // ===================================================================

    static final class Case {
        String key, title, img;
        int price;
        List<Prize> items;
        /**
         * Filled by cases() while parsing. It stays 0 for a case with no prizes or with all
         * weights zero.
         */
        int wsum;   // сумма весов призов — для %

        /** Шанс выпадения приза: {@code weight*100/wsum}. */
        String chance(Prize p) {
            // Returns an empty string when there is no positive weight sum, which also avoids
            // dividing by zero.
            if (wsum <= 0) return "";
            double pct = p.weight * 100.0 / wsum;
            // Precision grows as the chance shrinks, and decimals use a comma. With weights
            // summing to 400, weight 384 gives 96%, weight 12 gives 3,0% and weight 2 gives 0,50%.
            if (pct >= 10.0) return Math.round(pct) + "%";
            if (pct >= 1.0) return String.format(Locale.US, "%.1f%%", pct).replace('.', ',');
            return String.format(Locale.US, "%.2f%%", pct).replace('.', ',');
        }
    }

    // ===================================================================
    //  Автомобиль: [model, name, price, speed, fuel, tank, seats, trunk, owned]
    // ===================================================================

    static final class Car {
        int model;
        int price;
        int speed;
        int fuel;
        int tank;
        int seats;
        int trunk;
        boolean owned;
        String name;
    }

    // ===================================================================
    //  Скин: [id, name, price, owned]
    // ===================================================================

    static final class Skin {
        int id, price;
        boolean owned;
        String name;
    }

    // ===================================================================
    //  Услуга: [key, name, desc, price]
    // ===================================================================

    static final class Service {
        String key;
        String name;
        String desc;
        int price;
    }

    // ===================================================================
    //  VIP: [tier, title, price, color, [perk, …]]
    // ===================================================================

    static final class Vip {
        /**
         * Color holds the server's RGB value with full alpha added by vips().
         */
        int tier, price, color;     // color 0xFFRRGGBB
        String title;
        List<String> perks = new ArrayList<>();
    }

    // ===================================================================
    //  Оффер: [key, name, desc, price, bought, [prize, …]]
    // ===================================================================

    static final class Offer {
        String key, name, desc;
        int price;
        boolean bought;
        List<Prize> items;
    }

    // ===================================================================
    //  Разбор списков
    // ===================================================================

    static List<Prize> prizes(JSONArray a) {
        List<Prize> out = new ArrayList<>();
        // A null array gives an empty list, so callers never receive null.
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONArray c = a.optJSONArray(i);
            // Entries that are not arrays are skipped, so the list can be shorter than the JSON
            // array.
            if (c != null) out.add(Prize.from(c));
        }
        return out;
    }

    static List<Case> cases(JSONObject j) {
        List<Case> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONArray c = arr.optJSONArray(i);
            if (c == null) continue;
            Case cs = new Case();
            cs.key = c.optString(0);
            cs.title = c.optString(1);
            cs.img = c.optString(2);
            cs.price = c.optInt(3);
            cs.items = prizes(c.optJSONArray(4));
            // Sums all prize weights once here, so chance() does not re-add them for each prize.
            for (Prize p : cs.items) cs.wsum += p.weight;
            out.add(cs);
        }
        return out;
    }

    static List<Car> cars(JSONObject j) {
        List<Car> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONArray c = arr.optJSONArray(i);
            if (c == null) continue;
            Car cr = new Car();
            cr.model = c.optInt(0);
            cr.name = c.optString(1);
            cr.price = c.optInt(2);
            cr.speed = c.optInt(3);
            cr.fuel = c.optInt(4);
            cr.tank = c.optInt(5);
            cr.seats = c.optInt(6);
            cr.trunk = c.optInt(7);
            // Any nonzero value at index 8 counts as owned. A missing slot reads as 0, meaning not
            // owned.
            cr.owned = c.optInt(8) != 0;
            out.add(cr);
        }
        return out;
    }

    static List<Skin> skins(JSONObject j) {
        List<Skin> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONArray c = arr.optJSONArray(i);
            if (c == null) continue;
            Skin s = new Skin();
            s.id = c.optInt(0);
            s.name = c.optString(1);
            s.price = c.optInt(2);
            s.owned = c.optInt(3) != 0;
            out.add(s);
        }
        return out;
    }

    static List<Service> services(JSONObject j) {
        List<Service> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONArray c = arr.optJSONArray(i);
            if (c == null) continue;
            Service s = new Service();
            s.key = c.optString(0);
            s.name = c.optString(1);
            s.desc = c.optString(2);
            s.price = c.optInt(3);
            out.add(s);
        }
        return out;
    }

    static List<Vip> vips(JSONObject j) {
        List<Vip> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONArray c = arr.optJSONArray(i);
            if (c == null) continue;
            Vip v = new Vip();
            v.tier = c.optInt(0);
            v.title = c.optString(1);
            v.price = c.optInt(2);
            // The OR adds an opaque alpha byte, so 0x3366CC becomes 0xFF3366CC.
            v.color = 0xFF000000 | c.optInt(3);      // RGB с сервера + непрозрачная альфа
            JSONArray perks = c.optJSONArray(4);
            if (perks != null) {
                // Perks keep server order. An absent perks array leaves the list empty, because
                // the field is initialised at construction.
                for (int p = 0; p < perks.length(); p++) v.perks.add(perks.optString(p));
            }
            out.add(v);
        }
        return out;
    }

    static List<Offer> offers(JSONObject j) {
        List<Offer> out = new ArrayList<>();
        JSONArray arr = j.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONArray c = arr.optJSONArray(i);
            if (c == null) continue;
            Offer o = new Offer();
            o.key = c.optString(0);
            o.name = c.optString(1);
            o.desc = c.optString(2);
            o.price = c.optInt(3);
            // Index 4 is a flag, where nonzero means the offer was already bought.
            o.bought = c.optInt(4) != 0;
            o.items = prizes(c.optJSONArray(5));
            out.add(o);
        }
        return out;
    }

    // ===================================================================
    //  Баланс
    // ===================================================================

    /** Баланс игрока: mg/rub/bank, скидка, уровень VIP и курс MG. */
    static final class Bal {
        long mg, rub, bank;
        int disc;       // скидка, %
        int vip;        // текущий уровень VIP
        int rate = 100; // рублей за 1 MG

        static Bal from(JSONObject j, Bal prev) {
            // Updates the previous object in place when one is given. Anyone holding that
            // reference sees the new values, and absent keys keep their old values.
            Bal b = prev != null ? prev : new Bal();
            JSONObject m = j.optJSONObject("bal");
            if (m != null) {
                // The balance fields are read only when the nested "bal" object is present. Each
                // one falls back to its current value.
                b.mg = m.optLong("mg", b.mg);
                b.rub = m.optLong("rub", b.rub);
                b.bank = m.optLong("bank", b.bank);
            }
            b.disc = j.optInt("disc", b.disc);
            b.vip = j.optInt("vip", b.vip);
            // The rate is kept at 1 or more, even if the server sends 0 or a negative value.
            b.rate = Math.max(1, j.optInt("rate", b.rate));
            return b;
        }

        /** Цена со скидкой disc%, не меньше 1. */
        int price(int list) {
            // Applies the discount with integer division. A list price of 250 with disc 10 gives
            // 225. A list price of 1 with disc 50 gives 0, which is raised to 1.
            return Math.max(1, list * (100 - disc) / 100);
        }
    }
}
