/*
 * Builds the shop's server-style JSON replies locally, from fixed text plus a small mutable
 * balance, so the shop screen can run without a backend. section() glues the shared header from
 * head() to a literal payload for the requested section and parses it. act() handles actions: a
 * case opening is drawn by weighted random choice over the CASES table and changes the static
 * balance and free-opening counter, while other actions return fixed replies or just raise a
 * notification. Because mg and free are static, every later section or act call reports the
 * balances left by earlier openings.
 */
package com.meldarex.mobile.game.ui.shop;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Локальные демо-данные магазина: ответы секций и действий собираются здесь же, без сервера.
 */
final class ShopDemo {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ShopDemo() {
    }

    /**
     * One unseeded generator serves both the prize draws and the compensation rolls, so results
     * differ from run to run.
     */
    private static final Random RND = new Random();
    /**
     * Reported in every header and reduced by each paid case opening in act().
     */
    private static long mg = 100_000;
    /**
     * Only read by head(); no shown code changes it.
     */
    private static long rub = 100_000_000;
    /**
     * Free daily openings left: decremented by a single "daily" opening and reported in the
     * "cases" section and in every "won" reply.
     */
    private static int free = 1;

    /**
     * In each entry, index 0 is the id act() matches, index 3 the MG price per opening and index 4
     * the drop list; in each drop, index 0 is the section code checked for compensation and index
     * 3 its weight. The "cases" section embeds this same text, so the indices returned in "won"
     * point into the drop order the client already has.
     */
    private static final String CASES = "[[\"daily\",\"Ежедневный\",\"gift\",25,"
            + "[[0,20000,0,300,\"\"],[0,50000,0,220,\"\"],[4,301,0,140,\"Аптечка x3\",\"medkit\"],"
            + "[1,10,1,160,\"\"],[0,100000,1,120,\"\"],[1,25,1,90,\"\"],[3,14,1,40,\"Образ №1\"],"
            + "[3,22,1,40,\"Образ №7\"],[1,100,2,20,\"\"],[3,290,3,8,\"Монстр: Зомби 1\"],"
            + "[2,562,4,2,\"Nissan Skyline GT-R R33 Nismo\"]]],"
            + "[\"start\",\"Стартовый\",\"bronze\",50,"
            + "[[0,50000,0,300,\"\"],[0,150000,0,220,\"\"],[1,30,1,150,\"\"],[0,500000,2,90,\"\"],"
            + "[3,291,3,25,\"Монстр: Зомби 2\"],[2,400,4,10,\"BMW X5 M (E70)\"]]],"
            + "[\"luck\",\"Удача\",\"pirate\",100,"
            + "[[0,100000,0,320,\"\"],[0,300000,0,220,\"\"],[1,50,1,170,\"\"],[0,1000000,1,120,\"\"],"
            + "[1,150,2,90,\"\"],[0,3000000,2,50,\"\"],[1,500,3,20,\"\"],[0,10000000,3,8,\"\"],"
            + "[1,2000,4,2,\"\"]]],"
            + "[\"style\",\"Стиль\",\"silver\",150,[[3,16,0,120,\"Образ №3\"],[3,45,1,100,\"Образ №20\"],"
            + "[1,60,1,120,\"\"],[3,296,3,20,\"Монстр: Охотник\"],[3,300,4,5,\"Монстр: Клоун\"]]],"
            + "[\"monster\",\"Монстры\",\"jungle\",300,[[3,293,0,170,\"Монстр: Зомби 4\"],"
            + "[3,298,1,110,\"Монстр: Громила\"],[3,297,3,45,\"Монстр: Танк\"],[3,300,4,20,\"Монстр: Клоун\"]]],"
            + "[\"auto\",\"Авто\",\"auto\",500,[[0,1000000,0,260,\"\"],[1,200,0,200,\"\"],[4,202,0,160,\"Ремкомплект x2\",\"repair\"],"
            + "[2,400,1,130,\"BMW X5 M (E70)\"],[2,579,2,70,\"Mercedes-Benz G500\"],[2,13110,3,20,\"Nissan Skyline GT-R R34\"],"
            + "[2,503,4,10,\"Nissan GT-R Nismo (R35)\"]]],"
            + "[\"lux\",\"Люкс\",\"gold\",1500,[[1,700,0,260,\"\"],[2,541,1,170,\"Ford GT 2005\"],"
            + "[2,411,2,120,\"Lamborghini Murcielago GT Evo\"],[2,451,3,70,\"Pagani Zonda F\"],"
            + "[2,429,4,25,\"Pagani Zonda R\"],[2,13111,4,10,\"Lamborghini SC18 Alston\"]]]]";

    /**
     * Returns an object without its closing brace, so every caller must append its own fields and
     * the final "}"; ev and sec are inserted without escaping and must not contain quotes or
     * backslashes.
     */
    private static String head(String ev, String sec) {
        return "{\"" + ev + "\":\"" + sec + "\",\"bal\":{\"mg\":" + mg + ",\"rub\":" + rub + ",\"bank\":0}"
                + ",\"disc\":0,\"vip\":0,\"rate\":100";
    }

    /** Демо-ответ для секции магазина с текущим балансом. */
    static JSONObject section(MzShopScreen s, String id) {
        // The header is built at call time, so the balances shown are the current static values.
        String h = head("sec", id);
        String b;
        switch (id) {
            case "currency":
                b = h + ",\"max\":1000000";
                break;
            case "cases":
                b = h + ",\"free\":" + free + ",\"items\":" + CASES;
                break;
            case "vip":
                b = h + ",\"left\":0,\"days\":30,\"items\":"
                        + "[[1,\"bronze\",300,14715466,[\"Цвет ника над головой, на карте и в чате\","
                        + "\"Ежедневный кейс: +1 бесплатн. открытия в день\",\"Скидка 3% на все в магазине\"]],"
                        + "[2,\"silver\",700,14079702,[\"Цвет ника над головой, на карте и в чате\","
                        + "\"Ежедневный кейс: +2 бесплатн. открытия в день\",\"Скидка 5% на все в магазине\"]],"
                        + "[3,\"gold\",1500,16766282,[\"Цвет ника над головой, на карте и в чате\","
                        + "\"Ежедневный кейс: +3 бесплатн. открытия в день\",\"Скидка 10% на все в магазине\"]]]";
                break;
            case "offers":
                b = h + ",\"items\":"
                        + "[[\"novice\",\"Старт в городе\",\"Деньги на первое время, машина и образ\",500,0,"
                        + "[[0,5000000,1,0,\"\"],[2,400,2,0,\"BMW X5 M (E70)\"],[3,14,1,0,\"Образ №1\"]]],"
                        + "[\"racer\",\"Гонщик\",\"Две легенды японского тюнинга\",3500,0,"
                        + "[[2,562,3,0,\"Nissan Skyline GT-R R33 Nismo\"],[2,503,4,0,\"Nissan GT-R Nismo (R35)\"]]],"
                        + "[\"monster\",\"Ночь монстров\",\"Три редких образа монстров\",900,1,"
                        + "[[3,296,3,0,\"Монстр: Охотник\"],[3,297,3,0,\"Монстр: Танк\"],[3,300,4,0,\"Монстр: Клоун\"]]],"
                        + "[\"lux\",\"Люкс\",\"Pagani Zonda R, образ и 20 млн рублей\",6000,0,"
                        + "[[2,429,4,0,\"Pagani Zonda R\"],[3,299,3,0,\"Монстр: Ведьма\"],[0,20000000,3,0,\"\"]]]]";
                break;
            case "skins":
                b = h + ",\"cur\":26,\"items\":"
                        + "[[300,\"Монстр: Клоун\",450,1],[299,\"Монстр: Ведьма\",450,0],[297,\"Монстр: Танк\",450,0],"
                        + "[290,\"Монстр: Зомби 1\",300,0],[14,\"Образ №1\",150,0],[15,\"Образ №2\",150,0]]";
                break;
            case "plates":
                b = h + ",\"ok\":1,\"price\":[300,1500,5000,10000],"
                        + "\"cars\":[[3,579,\"Mercedes-Benz G500\",\"A777AA77\",1],[5,13110,\"Nissan Skyline GT-R R34\",\"MZ 0005\",0],"
                        + "[7,400,\"BMW X5 M (E70)\",\"MZ 0007\",0]]";
                break;
            case "services":
                b = h + ",\"nick\":\"Ivan_Petrov\",\"gender\":0,\"items\":"
                        + "[[\"name\",\"Смена имени\",\"Новое имя персонажа в формате Имя_Фамилия латиницей. "
                        + "Старое имя освобождается, деньги, машины и одежда остаются.\",300],"
                        + "[\"gender\",\"Смена пола\",\"Пол персонажа в документах меняется на противоположный.\",150]]";
                break;
            case "cars":
                b = h + ",\"test\":60,\"items\":"
                        + "[[13111,\"Lamborghini SC18 Alston\",6000,350,22,90,2,60,0],"
                        + "[429,\"Pagani Zonda R\",5000,350,24,85,2,40,1],"
                        + "[415,\"Ferrari 458 Italia\",3800,325,16,86,2,70,0],"
                        + "[470,\"Rolls-Royce Cullinan\",3000,250,15,100,5,560,0],"
                        + "[503,\"Nissan GT-R Nismo (R35)\",2800,315,13,74,4,300,0],"
                        + "[579,\"Mercedes-Benz G500\",2200,210,15,100,5,480,0]]";
                break;
            // Any other id gets only the header and the free-opening counter.
            default:
                b = h + ",\"free\":" + free;
                break;
        }
        // The closing brace is added here once for all branches; parse() never throws, so the
        // caller always gets an object.
        return parse(b + "}");
    }

    /** Демо-обработка действия: открытие кейса разыгрывается локально, остальное показывает уведомление. */
    static JSONObject act(MzShopScreen s, String action, String data) {
        switch (action) {
            case "case":
                String id = data;
                // data is "id" or "id:count", for example "luck:10" gives id "luck" and count 10.
                int count = 1;
                if (data.contains(":")) {
                    id = data.substring(0, data.indexOf(':'));
                }
                try {
                    // Without a colon indexOf is -1, so the whole string is parsed; "daily" fails
                    // and count stays 1, but a bare "5" becomes id "5" with count 5.
                    count = Integer.parseInt(data.substring(data.indexOf(':') + 1));
                } catch (Exception e) {
                    // сохраняем значение по умолчанию
                }
                try {
                    // The table is parsed again from the constant on every opening.
                    JSONArray cases = new JSONArray(CASES);
                    for (int i = 0; i < cases.length(); i++) {
                        JSONArray c = cases.getJSONArray(i);
                        if (!c.getString(0).equals(id)) {
                            continue;
                        }
                        JSONArray drops = c.getJSONArray(4);
                        // Sum of all drop weights, for example 300+220+150+90+25+10 = 795 for
                        // "start".
                        int total = 0;
                        for (int j = 0; j < drops.length(); j++) {
                            total += drops.getJSONArray(j).getInt(3);
                        }
                        // Only a single "daily" opening with a positive counter is free; any
                        // multi-opening is charged in full.
                        boolean useFree = "daily".equals(id) && free > 0 && count == 1;
                        if (useFree) {
                            free--;
                        } else {
                            // Cast to long before multiplying, so for example "luck:10" costs 100
                            // * 10 = 1000 MG; a count of 0 charges nothing and returns empty
                            // arrays.
                            mg -= (long) c.getInt(3) * count;
                        }
                        StringBuilder won = new StringBuilder();
                        StringBuilder comp = new StringBuilder();
                        for (int k = 0; k < count; k++) {
                            // r falls in [0, total); Math.max keeps the bound at least 1, since
                            // nextInt rejects zero.
                            int r = RND.nextInt(Math.max(1, total));
                            int n;
                            // Weights are subtracted until r goes negative, for example in "start"
                            // with r = 400: 400-300 = 100, then 100-220 < 0 picks drop 1.
                            for (n = 0; n < drops.length(); n++) {
                                r -= drops.getJSONArray(n).getInt(3);
                                if (r < 0) {
                                    break;
                                }
                            }
                            // если по весам ничего не выпало, берём первый приз
                            if (n >= drops.length()) {
                                n = 0;
                            }
                            // Commas go before every entry except the first, so both arrays stay
                            // valid JSON and have the same length.
                            if (k > 0) {
                                won.append(',');
                                comp.append(',');
                            }
                            won.append(n);
                            int section = drops.getJSONArray(n).getInt(0);
                            // Drops of section 2 or 3 get 75 in the matching comp slot with a
                            // one-in-three chance; all others get 0.
                            comp.append((section == 2 || section == 3) && RND.nextInt(3) == 0 ? 75 : 0);
                        }
                        // head() runs after the charge, so the balance in this reply already
                        // includes this opening's cost.
                        return parse(head("ev", "won") + ",\"case\":\"" + id + "\",\"free\":" + free + ",\"won\":["
                                + won + "]," + "\"comp\":[" + comp + "]}");
                    }
                } catch (Exception e) {
                    // Any table or JSON error ends the action with null instead of throwing.
                    return null;
                }
                // Reached when no case id matches.
                return null;
            case "try":
                // data is spliced in raw as a JSON value, so it must be valid JSON such as a
                // number; otherwise parse() returns an empty object. The name and price are fixed
                // whatever id is sent.
                return parse(head("ev", "try") + ",\"skin\":" + data
                        + ",\"name\":\"Монстр: Ведьма\",\"price\":450,\"owned\":0}");
            case "tryend":
                return parse(head("ev", "tryend") + "}");
            case "topup":
                // Top-up only shows a notice; null means there is no reply object.
                ShopNative.notify(0, "Пополнение MG откроется вместе с донатом");
                return null;
            default:
                // Every other action just echoes its name and data in a notice.
                ShopNative.notify(1, "Превью: " + action + " " + data);
                return null;
        }
    }

    /**
     * Failures are logged at level 3 and an empty object is returned, so callers never receive
     * null from here.
     */
    private static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            ShopNative.log(3, "демо: JSON не разобран - " + e.getMessage());
            return new JSONObject();
        }
    }
}
