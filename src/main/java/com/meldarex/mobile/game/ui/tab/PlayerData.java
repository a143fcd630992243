package com.meldarex.mobile.game.ui.tab;

/**
 * One row of the player list as the engine sends it. A ping of -1 means unknown.
 */
public class PlayerData {
    public final int id;
    public final String name;
    public final int money;
    public final int score;
    public final int ping;

    public PlayerData(int id, String name, int money, int score, int ping) {
        this.id = id;
        this.name = name;
        this.money = money;
        this.score = score;
        this.ping = ping;
    }
}
