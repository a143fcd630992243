/*
 * Holds the chat channel tables as parallel arrays indexed by channel number, and clamp folds any
 * index outside them back to the default channel.
 */
package com.meldarex.mobile.game.ui;

public final class MzChatChannels {
    private MzChatChannels() {}

    public static final int NEAR = 0;
    public static final String[] CODE = {"near", "faction", "family", "pm", "me", "do", "try", "shout", "mega"};
    public static final String[] NAME = {"Рядом", "Фракция", "Семья", "Личка", "Действие", "Событие", "Попытка", "Крик", "Мегафон"};
    public static final String[] HINT = {
            "Введите ваш текст...", "Сообщение фракции...", "Сообщение семье...", "ID игрока и текст...",
            "Что делает персонаж...", "Что происходит вокруг...", "Что пытается сделать...", "Крикнуть...",
            "Сказать в мегафон...",
    };
    public static final int CHANNELS = 4;

    /**
     * CODE, NAME and HINT each have nine entries, so valid channels are 0 to 8; clamp(9) and
     * clamp(-1) both return NEAR, which is 0.
     */
    public static int clamp(int channel) {
        return (channel < 0 || channel >= CODE.length) ? NEAR : channel;
    }
}
