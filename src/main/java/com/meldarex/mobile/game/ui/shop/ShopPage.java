package com.meldarex.mobile.game.ui.shop;

import android.view.View;

import org.json.JSONObject;

/** Страница магазина. */
abstract class ShopPage {
    final MzShopScreen screen;
    final ShopKit kit;
    View view;

    /**
     * The page reuses the screen's kit, so screen.kit must be set before any page is constructed.
     */
    ShopPage(MzShopScreen screen) { this.screen = screen; this.kit = screen.kit; }

    /** Идентификатор секции. */
    abstract String sec();

    /** Заголовок страницы. */
    abstract String title();

    /** Строит вид страницы. */
    abstract View build();

    /** Страница показана. */
    void onShown() {}

    /** Страница скрыта. */
    void onHidden() {}

    /** Пришли данные секции. */
    void onData(JSONObject msg) {}

    /** Событие для страницы. */
    void onEvent(String evt, JSONObject msg) {}

    /** Обновился баланс. */
    void onBalance() {}

    /** Кнопка "назад" на уровне страницы. true = обработано. */
    boolean onBack() { return false; }
}
