package com.meldarex.mobile.game.ui.mz;

/** Шлюз юзер-меню: закрыть экран, отправить событие, записать в журнал или показать уведомление */
public final class MzUserMenuBridge
{
    private MzUserMenuBridge() {}

    public static final int N_INFO = 0, N_OK = 1, N_ERROR = 2;

    /** Запись в журнал с префиксом «меню игрока» */
    public static void log(int level, String text)
    {
        MzGameUi.log(level, "меню игрока: " + text);
    }

    /** Всплывающее уведомление */
    public static void notify(int level, String text)
    {
        MzGameUi.notify(level, text, 0);
    }

    /** Отправить событие экрана */
    public static void send(String screen, String event, String dataJson)
    {
        MzGameUi.send(screen, event, dataJson);
    }

    /** Закрыть Java-экран с этим именем (если открыт) */
    public static void close(String screen)
    {
        // A null result means the screen is not open, so closing does nothing.
        MzGameScreen used = MzGameUi.find(screen);
        if (used != null) MzGameUi.closeLocal(used);
    }

    /**
     * Open means find() currently returns a screen for this name.
     */
    public static boolean isOpen(String screen) { return MzGameUi.find(screen) != null; }

    /** Игрок в игре */
    public static boolean inGame() { return MzGameUi.inGame(); }
}
