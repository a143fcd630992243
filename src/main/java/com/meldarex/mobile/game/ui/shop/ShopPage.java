package com.meldarex.mobile.game.ui.shop;

import android.view.View;

import org.json.JSONObject;

/** Страница магазина. */
abstract class ShopPage {
    final MzShopScreen screen, s;
    final ShopKit kit, k;
    View view;

    /**
     * The page reuses the screen's kit, so screen.kit must be set before any page is constructed.
     */
    ShopPage(MzShopScreen screen) { this.screen = s = screen; this.kit = k = screen.kit; }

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
