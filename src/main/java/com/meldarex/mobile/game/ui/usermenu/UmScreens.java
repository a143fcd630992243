/*
 * Holds the screen ids of the user menu, registers a constructor for each with MzGameUi, and
 * serves hard-coded JSON demo payloads keyed by the same ids. Outside the game, UmScreen.onData
 * calls demo with the screen's name and parses a non-empty result into a second onServer call; an
 * empty string means no demo. Two pairs of ids share a class: family and org both build
 * UmGroupScreen, and daily and quests both build UmDailyScreen. Daily and quests also share one
 * demo payload.
 */
package com.meldarex.mobile.game.ui.usermenu;

import com.meldarex.mobile.game.ui.mz.MzGameUi;

/** Экраны пользовательского меню. */
public final class UmScreens {
    /**
     * UmScreen.closeAll closes the screen with this id, so changing it changes what the close icon
     * shuts.
     */
    static final String MENU = "user_menu";
    static final String CHAR = "um_char";
    static final String FAMILY = "um_family";
    static final String ORG = "um_org";
    static final String COMPLAINTS = "um_cmp";
    static final String REPORT = "um_rep";
    static final String GPS = "um_gps";
    static final String ANIMS = "um_anims";
    static final String PROMO = "um_promo";
    static final String PRIZES = "um_prizes";
    static final String DAILY = "um_daily";
    static final String QUESTS = "um_quests";

    private UmScreens() {}

    /**
     * Registers all twelve ids, each with a constructor reference.
     */
    public static void registerAll() {
        MzGameUi.register(MENU, UserMenuScreen::new);
        MzGameUi.register(CHAR, UmCharScreen::new);
        // This id and ORG map to the same constructor, so any difference between them cannot come
        // from the class chosen here.
        MzGameUi.register(FAMILY, UmGroupScreen::new);
        MzGameUi.register(ORG, UmGroupScreen::new);
        MzGameUi.register(COMPLAINTS, UmComplaintsScreen::new);
        MzGameUi.register(REPORT, UmReportScreen::new);
        MzGameUi.register(GPS, UmGpsScreen::new);
        MzGameUi.register(ANIMS, UmAnimsScreen::new);
        MzGameUi.register(PROMO, UmPromoScreen::new);
        MzGameUi.register(PRIZES, UmPrizesScreen::new);
        MzGameUi.register(DAILY, UmDailyScreen::new);
        MzGameUi.register(QUESTS, UmDailyScreen::new);
    }

    /** Демо-данные экрана для показа вне игры; пустая строка, если их нет. */
    public static String demo(String screen) {
        // String switch compares with equals against the constant labels; a null screen throws
        // NullPointerException before any case is tried.
        switch (screen) {
            case MENU:
                // fam and org are present as empty strings, not absent; inv is a "12/40" string
                // next to the numeric invp.
                return "{\"name\":\"Ivan_Petrov\",\"skin\":14,\"lvl\":7,\"xp\":230,\"need\":400,"
                        + "\"day\":3,\"dclaim\":1,\"quests\":2,\"fam\":\"\",\"org\":\"\","
                        + "\"inv\":\"12/40\",\"invp\":30}";
            case CHAR:
                // rows holds two-element [label, value] string arrays, with numeric values also
                // written as strings.
                return "{\"name\":\"Ivan_Petrov\",\"id\":12,\"lvl\":7,\"xp\":230,\"need\":400,"
                        + "\"cash\":100000000,\"bank\":250000,\"mg\":100000,\"rows\":["
                        + "[\"Наиграно всего\",\"12 ч 30 мин\"],"
                        + "[\"В этой сессии\",\"0 ч 42 мин\"],"
                        + "[\"Дата регистрации\",\"12.09.2026\"],"
                        + "[\"Раундов на аренах\",\"34\"],"
                        + "[\"Побед\",\"9\"],"
                        + "[\"Задач работ выполнено\",\"57\"],"
                        + "[\"Убийств\",\"21\"],"
                        + "[\"Смертей\",\"15\"],"
                        + "[\"У/С\",\"1.40\"],"
                        + "[\"Рекорд дрифта\",\"48210\"],"
                        + "[\"Пол\",\"мужской\"],"
                        + "[\"Скин\",\"26\"],"
                        + "[\"Семья\",\"нет\"],"
                        + "[\"Организация\",\"нет\"],"
                        + "[\"Работа\",\"нет\"]]}";
            case COMPLAINTS:
                // The two items are in different st states, and the second one has an empty rules
                // string.
                return "{\"f\":\"all\",\"items\":["
                        + "{\"id\":14,\"at\":\"27.09 17:12\",\"st\":\"work\",\"sus\":\"Oleg_Morozov\","
                        + "\"from\":\"Ivan_Petrov\",\"rules\":\"2.1\",\"text\":\"Оскорблял в чате у спавна\","
                        + "\"ans\":\"Проверяем журнал чата\",\"adm\":\"Admin\"},"
                        + "{\"id\":9,\"at\":\"26.09 11:02\",\"st\":\"done\",\"sus\":\"Kirill_Belov\","
                        + "\"from\":\"Ivan_Petrov\",\"rules\":\"\",\"text\":\"ДМ на арене\","
                        + "\"ans\":\"Выдан мут на 30 минут\",\"adm\":\"Admin\"}]}";
            case REPORT:
                // Besides one item, players lists [number, name] pairs.
                return "{\"items\":["
                        + "{\"id\":5,\"at\":\"27.09 16:40\",\"st\":\"done\","
                        + "\"text\":\"Как открыть планшет?\","
                        + "\"ans\":\"Кнопка с четырьмя квадратами - плитка «Планшет»\",\"adm\":\"Admin\"}],"
                        + "\"players\":[[3,\"Oleg_Morozov\"],[7,\"Kirill_Belov\"]]}";
            case GPS:
                // cats are [key, label] pairs, and each item's c matches one of those keys; the i
                // values 0, 1, 2, 3, 6 are not contiguous.
                return "{\"on\":1,\"cats\":[[\"imp\",\"Важные места\"],[\"bank\",\"Банки\"],"
                        + "[\"job\",\"Работы\"],[\"fun\",\"Развлечения\"],[\"city\",\"Город\"]],"
                        + "\"items\":["
                        + "{\"i\":0,\"c\":\"imp\",\"t\":\"Площадь появления\",\"s\":\"Здесь появляются новички\",\"d\":10},"
                        + "{\"i\":1,\"c\":\"imp\",\"t\":\"Доска дня\",\"s\":\"Награды и задания дня\",\"d\":137},"
                        + "{\"i\":2,\"c\":\"imp\",\"t\":\"Примерочная\",\"s\":\"Смена одежды и скина\",\"d\":20},"
                        + "{\"i\":3,\"c\":\"bank\",\"t\":\"Банкомат\",\"s\":\"Снять, положить, перевести\",\"d\":138},"
                        + "{\"i\":6,\"c\":\"city\",\"t\":\"Центр города\",\"s\":\"Саут-Сентрал\",\"d\":2247}]}";
            case DAILY:
            // DAILY falls through to this case, so both ids return the identical payload.
            case QUESTS: {
                // 7 дней серии наград и задания дня
                return "{\"streak\":3,\"cur\":3,\"done\":0,\"days\":["
                        + "{\"d\":1,\"r\":\"5 000 ₽\",\"st\":2},"
                        + "{\"d\":2,\"r\":\"300 опыта\",\"st\":2},"
                        + "{\"d\":3,\"r\":\"10 000 ₽\",\"st\":1},"
                        + "{\"d\":4,\"r\":\"20 000 ₽\",\"st\":0},"
                        + "{\"d\":5,\"r\":\"600 опыта\",\"st\":0},"
                        + "{\"d\":6,\"r\":\"30 000 ₽\",\"st\":0},"
                        + "{\"d\":7,\"r\":\"50 000 ₽ + редкий скин\",\"st\":0}],"
                        + "\"big30\":\"150 000 ₽\","
                        + "\"task\":\"1 000 ₽\",\"xp\":50,"
                        + "\"tasks\":[{\"id\":\"t0\",\"t\":\"Проведите в игре 15 минут\",\"p\":15,\"n\":15,\"st\":1},"
                        + "{\"id\":\"t1\",\"t\":\"Выполните 5 задач на работе\",\"p\":2,\"n\":5,\"st\":0},"
                        + "{\"id\":\"t2\",\"t\":\"Сыграйте 2 раунда на аренах\",\"p\":2,\"n\":2,\"st\":2}],"
                        + "\"bonus\":\"2 000 ₽\"}";
            }
            // Ids without a case (FAMILY, ORG, ANIMS, PROMO, PRIZES) and any unknown string land
            // here, so onData makes no demo call for them.
            default:
                return "";
        }
    }
}
