/*
 * Shows the shop's case section as two stacked screens: a grid of cases, and an opening screen
 * with a count selector, open button, prize list and a horizontal roulette strip. onData parses
 * cases and rebuilds the grid; a card tap or openKey calls showOpen, which swaps the screens.
 * doOpen checks the balance, sets waiting and sends a "case" action. The "won" event in onEvent
 * then drives spinTo to the first won prize, and its end callback builds the result overlay. The
 * flags spinning, waiting and resultShown are shared state that gates the open button, back
 * handling and repaints; build must run first because it creates every view field.
 */
package com.meldarex.mobile.game.ui.shop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldarex.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * «Кейсы» - сетка кейсов, затем экран открытия с лентой рулетки.
 */
final class ShopCasesPage extends ShopPage {
	/**
	 * Parent of both screens; besides hosting them, its resources and size supply the display
	 * metrics used for row, strip and overlay sizing.
	 */
	private FrameLayout rootF;

	/**
	 * Выбор кейса.
	 */
	private View selectView;

	/**
	 * Экран открытия.
	 */
	private ShopKit.Percent openView;

	private LinearLayout grid;

	/**
	 * Replaced wholesale by each onData; it starts empty, so an openKey call before the first data
	 * lands in pendingKey.
	 */
	private List<ShopData.Case> cases = new ArrayList<>();

	/**
	 * Открываемый кейс.
	 */
	private ShopData.Case open;

	private ImageView caseImg;

	private TextView caseName;

	/**
	 * Окно ленты рулетки.
	 */
	private FrameLayout window;

	private LinearLayout strip;

	private LinearLayout prizeGrid;

	private TextView openBtn;

	private TextView fastBtn;

	private TextView freeNote;

	/**
	 * One button per COUNTS entry at the same index, filled in buildOpen and recoloured by
	 * paintCount.
	 */
	private final TextView[] xBtns = new TextView[COUNTS.length];

	private static final int[] COUNTS = {1, 2, 5, 10};

	/**
	 * Cells built per strip; fillStrip stops earlier only if no prize can be drawn.
	 */
	private static final int STRIP_CELLS = 56;

	/**
	 * The winning cell's index; a spin travels from cell 3 to this cell, 44 cells, while the idle
	 * strip centres cell 6.
	 */
	private static final int STRIP_WIN = 47;

	/**
	 * Cell sizes are computed in fillStrip and read by offsetFor, so fillStrip must run before any
	 * offset is taken.
	 */
	private int cellW;

	private int cellH;

	private int cellGap;

	/**
	 * Анимация ленты.
	 */
	private ValueAnimator spin;

	/**
	 * Endless rotation of the result overlay's sun image; it is cancelled in closeResult and
	 * onHidden.
	 */
	private ObjectAnimator sunSpin;

	/**
	 * Выбранное число кейсов.
	 */
	private int count = 1;

	/**
	 * Switches the spin length between 700 and 6200 ms; toggling it only affects the next spin.
	 */
	private boolean fast;

	/**
	 * True from the start of spinTo until its animation ends; it blocks doOpen, makes back finish
	 * the spin, and keeps onData and onEvent from touching the prize list or starting a second
	 * spin.
	 */
	private boolean spinning;

	/**
	 * Set when an open request is sent and cleared by the next "won" event or by waitTimeout,
	 * whichever comes first.
	 */
	private boolean waiting;

	/**
	 * Clears waiting only if no reply has cleared it already, then repaints so the open button
	 * regains full opacity.
	 */
	private final Runnable waitTimeout = () -> {
		if (waiting) {
			waiting = false;
			paintOpenButton();
		}
	};

	/**
	 * Lets overlayBack and onHidden know whether the result overlay is up.
	 */
	private boolean resultShown;

	/**
	 * Key remembered by openKey when cases have not arrived; only the latest request is kept.
	 */
	private String pendingKey;

	private JSONObject lastWon;

	private final Random rnd = new Random();

	ShopCasesPage(MzShopScreen screen) {
		super(screen);
	}

	@Override
	String sec() {
		return "cases";
	}

	@Override
	String title() {
		return "Кейсы";
	}

	@Override
	View build() {
		rootF = new FrameLayout(k.c);
		selectView = buildSelect();
		rootF.addView(selectView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		openView = buildOpen();
		openView.setVisibility(View.GONE);
		rootF.addView(openView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootF;
	}

	private View buildSelect() {
		ShopKit.Percent root = new ShopKit.Percent(k.c);

		TextView sub = k.line("Основные кейсы", 12, 0xFFFFFFFF, k.black);
		sub.setAllCaps(true);
		sub.setGravity(Gravity.BOTTOM);
		root.add(sub, 0.0466f, 0.18f, 0.6000f, 0.2320f);

		View cut = new View(k.c);
		cut.setBackgroundColor(0x1AFFFFFF);
		root.add(cut, 0.0466f, 0.2450f, 0.9534f, 0.2470f);

		ScrollView scroll = new ScrollView(k.c);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		grid = new LinearLayout(k.c);
		grid.setOrientation(LinearLayout.VERTICAL);
		// The grid matches the width but wraps its height, so the ScrollView can scroll it.
		scroll.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.add(scroll, 0.0466f, 0.2650f, 0.9534f, 0.9850f);
		return root;
	}

	/**
	 * Rebuilds the card grid from cases in rows of four, each row 34% of the screen height; called
	 * on data and balance changes.
	 */
	private void fillGrid() {
		grid.removeAllViews();
		// Строки по 4 кейса; остаток последней строки заполняется
		// пустыми ячейками, чтобы кейсы не растягивались вширь.
		int rowH = Math.round(rootF.getResources().getDisplayMetrics().heightPixels * 0.34f);
		// Stays null when there are no cases, which keeps the padding loop from running.
		LinearLayout row = null;
		for (int i = 0; i < cases.size(); i++) {
			if (i % 4 == 0) {
				row = new LinearLayout(k.c);
				row.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowH);
				if (i > 0) {
					rp.topMargin = k.px(6);
				}
				grid.addView(row, rp);
			}
			LinearLayout.LayoutParams lp = ShopKit.weight();
			if (i % 4 > 0) {
				lp.leftMargin = k.px(6);
			}
			row.addView(caseCard(cases.get(i)), lp);
		}
		// Pads the last row with blanks: 6 cases give 6 % 4 = 2, so blanks are added at i = 2 and
		// 3; 8 cases give 0 and the loop does not run.
		for (int i = cases.size() % 4; i > 0 && i < 4 && row != null; i++) {
			LinearLayout.LayoutParams lp = ShopKit.weight();
			lp.leftMargin = k.px(6);
			row.addView(new View(k.c), lp);
		}
	}

	private View caseCard(ShopData.Case c) {
		FrameLayout card = new FrameLayout(k.c);
		card.setBackground(k.grad(0, 0x26B6FF3C, 3, 0x1AFFFFFF));

		ImageView img = k.image(ShopKit.caseImage(c.img), ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The 30 px bottom margin keeps the image clear of the name and price pill pinned below
		// it.
		ip.setMargins(k.px(6), k.px(5), k.px(6), k.px(30));
		card.addView(img, ip);

		TextView name = k.line(c.title, 10, 0xFFFFFFFF, k.black);
		name.setAllCaps(true);
		name.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
		np.bottomMargin = k.px(18);
		card.addView(name, np);

		View price = pricePill(c);
		FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-2, k.px(12), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		pp.bottomMargin = k.px(4);
		card.addView(price, pp);

		// The free badge appears only on the "daily" case while free opens remain, matching the
		// rule in freeNow.
		if ("daily".equals(c.key) && s.freeLeft > 0) {
			TextView f = k.line("Бесплатно: " + s.freeLeft, 7.5f, 0xFF73FF50, k.black);
			f.setAllCaps(true);
			f.setPadding(k.px(4), k.px(1.5f), k.px(4), k.px(1.5f));
			f.setBackground(k.round(0x4059E237, 2));
			FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
			fp.setMargins(k.px(4), k.px(4), 0, 0);
			card.addView(f, fp);
		}
		ShopKit.click(card, () -> showOpen(c));
		return card;
	}

	/**
	 * Цена в MG; при скидке рядом зачёркнутая старая цена.
	 */
	private View pricePill(ShopData.Case c) {
		LinearLayout pill = new LinearLayout(k.c);
		pill.setGravity(Gravity.CENTER_VERTICAL);
		pill.setPadding(k.px(5), 0, k.px(5), 0);
		pill.setBackground(k.round(0xFF1D1D1D, 3));
		// The main figure is c.price passed through s.bal.price; the struck-out raw c.price is
		// added only while s.bal.disc is positive.
		pill.addView(k.mgAmount(s.bal.price(c.price), 8.5f, -1));
		if (s.bal.disc > 0) {
			TextView old = k.line(ShopKit.money(c.price), 6.5f, 0xFFFDC433, k.bold);
			old.setPaintFlags(old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2, -2);
			op.leftMargin = k.px(3);
			pill.addView(old, op);
		}
		return pill;
	}

	/**
	 * Builds the opening screen once; showOpen later fills it for the chosen case.
	 */
	private ShopKit.Percent buildOpen() {
		ShopKit.Percent root = new ShopKit.Percent(k.c);

		caseImg = k.image(R.drawable.mz_shop_case_gold, ImageView.ScaleType.FIT_CENTER);
		root.add(caseImg, 0.0466f, 0.2052f, 0.3326f, 0.6200f);
		caseName = k.line("", 13, 0xFFFFFFFF, k.black);
		caseName.setAllCaps(true);
		caseName.setGravity(Gravity.CENTER);
		root.add(caseName, 0.0466f, 0.6250f, 0.3326f, 0.6800f);

		LinearLayout side = new LinearLayout(k.c);
		side.setOrientation(LinearLayout.VERTICAL);
		side.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		side.setPadding(k.px(8), 0, k.px(8), k.px(10));
		fastBtn = k.line("", 8, -1, k.bold);
		fastBtn.setGravity(Gravity.CENTER);
		fastBtn.setPadding(k.px(6), k.px(2.5f), k.px(6), k.px(2.5f));
		// The tap only flips the flag and repaints; a spin already running keeps its duration.
		ShopKit.tap(fastBtn, () -> {
			fast = !fast;
			paintFast();
		});
		side.addView(fastBtn, new LinearLayout.LayoutParams(-2, -2));

		freeNote = k.line("", 7.5f, 0xFF73FF50, k.bold);
		freeNote.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams fn = new LinearLayout.LayoutParams(-2, -2);
		fn.topMargin = k.px(5);
		side.addView(freeNote, fn);

		// Кнопки числа кейсов одним рядом.
		LinearLayout xrow = new LinearLayout(k.c);
		xrow.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < COUNTS.length; i++) {
			// Copied into a final local so each button's lambda sets its own count.
			final int n = COUNTS[i];
			TextView b = k.line("X" + n, 10, -1, k.black);
			b.setGravity(Gravity.CENTER);
			xBtns[i] = b;
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, k.px(17), 1);
			if (i > 0) {
				bp.leftMargin = k.px(4);
			}
			xrow.addView(b, bp);
			ShopKit.tap(b, () -> {
				count = n;
				paintCount();
			});
		}
		LinearLayout.LayoutParams xp = new LinearLayout.LayoutParams(-1, -2);
		xp.topMargin = k.px(6);
		side.addView(xrow, xp);

		openBtn = k.button("Открыть", 0, 9);
		LinearLayout.LayoutParams ob = new LinearLayout.LayoutParams(-1, k.px(22));
		ob.topMargin = k.px(5);
		side.addView(openBtn, ob);
		// All open requests go through doOpen, which ignores taps while no case is open, a spin
		// runs or a reply is awaited.
		ShopKit.click(openBtn, this::doOpen);
		root.add(side, 0.3326f, 0.1852f, 0.6674f, 0.7000f);

		// Содержимое кейса.
		LinearLayout prizes = new LinearLayout(k.c);
		prizes.setOrientation(LinearLayout.VERTICAL);
		TextView head = k.line("Содержимое кейса", 8, 0x99FFFFFF, k.black);
		head.setAllCaps(true);
		prizes.addView(head, new LinearLayout.LayoutParams(-2, -2));
		ScrollView ps = new ScrollView(k.c);
		ps.setVerticalScrollBarEnabled(false);
		ps.setOverScrollMode(View.OVER_SCROLL_NEVER);
		prizeGrid = new LinearLayout(k.c);
		prizeGrid.setOrientation(LinearLayout.VERTICAL);
		ps.addView(prizeGrid, new FrameLayout.LayoutParams(-1, -2));
		LinearLayout.LayoutParams pgp = new LinearLayout.LayoutParams(-1, 0, 1);
		pgp.topMargin = k.px(3);
		prizes.addView(ps, pgp);
		root.add(prizes, 0.6724f, 0.1952f, 0.9534f, 0.6700f);

		// Лента рулетки.
		window = new FrameLayout(k.c);
		// Clipping hides the parts of the strip outside the window, since the strip is far wider
		// than it.
		window.setClipChildren(true);
		strip = new LinearLayout(k.c);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		strip.setGravity(Gravity.CENTER_VERTICAL);
		// WRAP_CONTENT is only a start; fillStrip sets an explicit width from the cell count.
		window.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.add(window, 0f, 0.7120f, 1f, 0.9695f);

		// Линии над и под лентой.
		View top = new View(k.c);
		top.setBackgroundColor(0x1AFFFFFF);
		root.add(top, 0.0466f, 0.7000f, 0.9534f, 0.7025f);
		View bot = new View(k.c);
		bot.setBackgroundColor(0x1AFFFFFF);
		root.add(bot, 0.0466f, 0.9790f, 0.9534f, 0.9815f);
		// Стрелки сверху и снизу ленты.
		ImageView a1 = k.image(R.drawable.mz_shop_arrow, ImageView.ScaleType.FIT_CENTER);
		a1.setColorFilter(0xFFB6FF3C, PorterDuff.Mode.SRC_IN);
		root.add(a1, 0.4850f, 0.6820f, 0.5150f, 0.7300f);
		ImageView a2 = k.image(R.drawable.mz_shop_arrow, ImageView.ScaleType.FIT_CENTER);
		a2.setColorFilter(0xFFB6FF3C, PorterDuff.Mode.SRC_IN);
		a2.setRotation(180);
		root.add(a2, 0.4850f, 0.9515f, 0.5150f, 0.9995f);

		// Initial paint; paintOpenButton returns early here because no case is open yet.
		paintFast();
		paintCount();
		return root;
	}

	private void paintFast() {
		fastBtn.setText(fast ? "Быстрое открытие: вкл" : "Быстрое открытие: выкл");
		fastBtn.setTextColor(fast ? 0xFF12140F : 0xFFFFFFFF);
		fastBtn.setBackground(fast ? k.round(0xFFB6FF3C, 8) : k.grad(0x26FFFFFF, 0x14FFFFFF, 8, 0x1AFFFFFF));
	}

	/**
	 * Highlights the button whose value equals count, then refreshes the open button, whose price
	 * depends on count.
	 */
	private void paintCount() {
		for (int i = 0; i < COUNTS.length; i++) {
			boolean on = COUNTS[i] == count;
			xBtns[i].setBackground(on ? k.grad(0x33B6FF3C, 0x1AB6FF3C, 3, 0xFFB6FF3C)
					: k.grad(0x1AFFFFFF, 0x0DFFFFFF, 3, 0x1AFFFFFF));
			xBtns[i].setTextColor(on ? 0xFFB6FF3C : 0xFFFFFFFF);
		}
		paintOpenButton();
	}

	/**
	 * Бесплатное открытие: ежедневный кейс, бесплатные ещё есть, открывается один.
	 */
	private boolean freeNow() {
		// count must be exactly 1; choosing X2 on the daily case switches to paid pricing for
		// every case opened.
		return open != null && "daily".equals(open.key) && s.freeLeft > 0 && count == 1;
	}

	private void paintOpenButton() {
		if (open == null) {
			return;
		}
		if (freeNow()) {
			openBtn.setText("Открыть бесплатно");
		} else {
			// Widened to long before multiplying, so a large price times count cannot overflow
			// int; e.g. a price of 250 at X10 shows 2500.
			long total = (long) s.bal.price(open.price) * count;
			openBtn.setText("Открыть за " + ShopKit.mg(total));
		}
		// Dimmed while spinning or waiting, the same states in which doOpen ignores taps.
		openBtn.setAlpha(spinning || waiting ? 0.5f : 1f);
		// For the daily case the note shows either the remaining free opens or that the next free
		// open is tomorrow; other cases clear it.
		if ("daily".equals(open.key)) {
			freeNote.setText(s.freeLeft > 0
					? "Бесплатных открытий сегодня: " + s.freeLeft
					: "Бесплатное открытие - завтра");
		} else {
			freeNote.setText("");
		}
	}

	/**
	 * Lists the open case's prizes in rows of three, each row 15.5% of the screen height, with
	 * each tile showing its chance from open.chance.
	 */
	private void fillPrizes() {
		prizeGrid.removeAllViews();
		if (open == null) {
			return;
		}
		int rowH = Math.round(rootF.getResources().getDisplayMetrics().heightPixels * 0.155f);
		LinearLayout row = null;
		for (int i = 0; i < open.items.size(); i++) {
			if (i % 3 == 0) {
				row = new LinearLayout(k.c);
				LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, rowH);
				if (i > 0) {
					rp.topMargin = k.px(3);
				}
				prizeGrid.addView(row, rp);
			}
			LinearLayout.LayoutParams lp = ShopKit.weight();
			if (i % 3 > 0) {
				lp.leftMargin = k.px(3);
			}
			row.addView(k.prizeTile(open.items.get(i), open.chance(open.items.get(i)), 6), lp);
		}
		// Same padding as the case grid: 7 prizes give 7 % 3 = 1, so blanks go in at i = 1 and 2.
		for (int i = open.items.size() % 3; i > 0 && i < 3 && row != null; i++) {
			LinearLayout.LayoutParams lp = ShopKit.weight();
			lp.leftMargin = k.px(3);
			row.addView(new View(k.c), lp);
		}
	}

	/**
	 * Случайный приз с учётом весов.
	 */
	private ShopData.Prize randomPrize() {
		if (open == null || open.items.isEmpty()) {
			return null;
		}
		// Weighted draw: with weights 5, 3, 2 and wsum 10, r = 6 becomes 1 after the first prize
		// and -2 after the second, so the second prize wins. Math.max keeps the bound at least 1,
		// because nextInt rejects 0.
		int r = rnd.nextInt(Math.max(1, open.wsum));
		for (ShopData.Prize p : open.items) {
			r -= p.weight;
			if (r < 0) {
				return p;
			}
		}
		// Reached only when the weights add up to less than wsum, such as all zero weights; the
		// last prize is then returned.
		return open.items.get(open.items.size() - 1);
	}

	/**
	 * Заполняет ленту ячейками призов.
	 *
	 * @param win приз для выигрышной ячейки; {@code null} - лента без выигрыша.
	 */
	private void fillStrip(ShopData.Prize win) {
		strip.removeAllViews();
		strip.setTranslationX(0);
		int wh = window.getHeight();
		// Before layout the window height is 0, so 25% of the screen height stands in. With a
		// height of 200, cellH is 180 and cellW is round(201.6) = 202.
		int h = wh > 0 ? wh : Math.round(rootF.getResources().getDisplayMetrics().heightPixels * 0.25f);
		cellH = Math.round(h * 0.90f);
		cellW = Math.round(cellH * 1.12f);
		cellGap = k.px(3);
		for (int i = 0; i < STRIP_CELLS; i++) {
			ShopData.Prize p = (i == STRIP_WIN && win != null) ? win : randomPrize();
			// A null means the case has no prizes, so the strip stays empty.
			if (p == null) {
				break;
			}
			FrameLayout cell = k.prizeTile(p, null, 6.5f);
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(cellW, cellH);
			cp.leftMargin = cellGap;
			strip.addView(cell, cp);
		}
		FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) strip.getLayoutParams();
		// Each cell carries a left gap, and one trailing gap is added: 56 cells of 202 px with 3
		// px gaps give 56 × 205 + 3 = 11483 px.
		sp.width = strip.getChildCount() * (cellW + cellGap) + cellGap;
		strip.setLayoutParams(sp);
	}

	/**
	 * Сдвиг ленты, при котором ячейка {@code index} стоит по центру окна.
	 */
	private float offsetFor(int index, float jitter) {
		float center = cellGap + (float) index * (cellW + cellGap) + cellW / 2f;
		return window.getWidth() / 2f - center + jitter;
	}

	private void idleStrip() {
		// Posted so the window has its real width and height when offsets are computed; if a spin
		// started in the meantime, the strip is left alone.
		window.post(() -> {
			if (spinning) {
				return;
			}
			fillStrip(null);
			strip.setTranslationX(offsetFor(6, 0f));
		});
	}

	private void spinTo(ShopData.Prize win, Runnable done) {
		fillStrip(win);
		float start = offsetFor(3, 0f);
		// Остановка на выигрышной ячейке со случайным смещением от её центра.
		float end = offsetFor(STRIP_WIN, (rnd.nextFloat() - 0.5f) * cellW * 0.6f);
		strip.setTranslationX(start);
		spinning = true;
		paintOpenButton();
		spin = ValueAnimator.ofFloat(0f, 1f);
		spin.setDuration(fast ? 700 : 6200);
		// Quartic ease-out: at t = 0.5 progress is already 1 − 0.0625 = 0.9375, so most of the
		// travel happens early and the strip creeps to a stop.
		spin.setInterpolator(t -> 1f - (float) Math.pow(1f - t, 4));
		spin.addUpdateListener(a -> strip.setTranslationX(start + (end - start) * (Float) a.getAnimatedValue()));
		spin.addListener(new AnimatorListenerAdapter() {
			// Окончание не должно срабатывать дважды.
			private boolean fired;

			@Override
			public void onAnimationEnd(Animator a) {
				// end() from onBack or onHidden also reaches onAnimationEnd; this guard makes sure
				// done runs once.
				if (fired) {
					return;
				}
				fired = true;
				spinning = false;
				paintOpenButton();
				// The callback given by onEvent shows the result overlay.
				done.run();
			}
		});
		spin.start();
	}

	/**
	 * Opens a case by key, for callers outside this page. If the key is unknown it waits in
	 * pendingKey, and onData retries it; it stays pending until some data contains it.
	 */
	void openKey(String key) {
		for (ShopData.Case c : cases) {
			if (c.key.equals(key)) {
				showOpen(c);
				return;
			}
		}
		// Кейсы ещё не пришли - откроется после onData.
		pendingKey = key;
	}

	private void showOpen(ShopData.Case c) {
		open = c;
		caseImg.setImageResource(ShopKit.caseImage(c.img));
		caseName.setText(c.title);
		s.setTitle("Кейс «" + c.title + "»");
		// The daily case with free opens left forces count to 1, so the free open applies at once.
		if ("daily".equals(c.key) && s.freeLeft > 0) {
			count = 1;
		}
		// open is assigned first because paintCount and fillPrizes read it.
		paintCount();
		fillPrizes();
		idleStrip();
		selectView.setVisibility(View.GONE);
		openView.setVisibility(View.VISIBLE);
		// Starts transparent and fades in over 140 ms.
		openView.setAlpha(0f);
		openView.animate().alpha(1f).setDuration(140).start();
		ShopNative.log(0, "кейс " + c.key + " выбран");
	}

	/**
	 * Clears open so the open-screen methods return early, and restores the section title.
	 */
	private void showSelect() {
		open = null;
		s.setTitle(title());
		openView.setVisibility(View.GONE);
		selectView.setVisibility(View.VISIBLE);
	}

	private void doOpen() {
		if (open == null || spinning || waiting) {
			return;
		}
		// A free open costs 0, so the balance check always passes.
		int n = freeNow() ? 0 : count;
		long total = (long) s.bal.price(open.price) * n;
		if (total > s.bal.mg) {
			// Passes the shortfall, e.g. a cost of 900 against a balance of 600 passes 300.
			s.showNoMg((int) (total - s.bal.mg));
			return;
		}
		waiting = true;
		paintOpenButton();
		// Снять ожидание, если ответ не пришёл.
		openBtn.removeCallbacks(waitTimeout);
		openBtn.postDelayed(waitTimeout, 6000);
		// The payload is key and count, e.g. "daily:1"; the count is sent even for a free open.
		s.act("case", open.key + ":" + count);
	}

	@Override
	void onData(JSONObject p) {
		// Remembers the open case by key so it can be re-pointed to the matching object in the new
		// list.
		String keep = open != null ? open.key : null;
		cases = ShopData.cases(p);
		fillGrid();
		if (keep != null) {
			for (ShopData.Case c : cases) {
				if (c.key.equals(keep)) {
					open = c;
					paintCount();
					// During a spin the prize list is left as it is and only the button is
					// repainted.
					if (!spinning) {
						fillPrizes();
					}
				}
			}
		}
		if (pendingKey != null) {
			String key = pendingKey;
			pendingKey = null;
			openKey(key);
		}
	}

	@Override
	void onEvent(String type, JSONObject p) {
		if (!"won".equals(type)) {
			return;
		}
		waiting = false;
		String key = p.optString("case");
		if (spinning) {
			ShopNative.log(3, "кейс " + key + ": лента уже крутится");
			return;
		}
		// Выигрыш по другому кейсу - открыть его экран.
		if (open == null || !open.key.equals(key)) {
			for (ShopData.Case c : cases) {
				if (c.key.equals(key)) {
					showOpen(c);
				}
			}
		}
		if (open == null) {
			return;
		}
		JSONArray won = p.optJSONArray("won");
		if (won == null || won.length() == 0) {
			return;
		}
		// won holds indices into open.items; the strip spins to the first, and showResult lists
		// all of them.
		int first = won.optInt(0);
		if (first < 0 || first >= open.items.size()) {
			ShopNative.log(3, "кейс " + key + ": приз " + first + " вне списка");
			return;
		}
		lastWon = p;
		ShopNative.log(1, "кейс " + key + " x" + won.length() + ": лента крутится к призу " + first);
		// The whole payload p goes to showResult once the strip stops.
		spinTo(open.items.get(first), () -> showResult(p));
	}

	private void showResult(JSONObject p) {
		if (open == null) {
			return;
		}
		JSONArray won = p.optJSONArray("won");
		JSONArray comp = p.optJSONArray("comp");
		FrameLayout overlay = new FrameLayout(k.c);
		overlay.setClickable(true);
		overlay.setBackgroundColor(0xD905070C);

		// Before layout the page height is 0, so the screen height stands in.
		int sh = rootF.getHeight() > 0 ? rootF.getHeight() : rootF.getResources().getDisplayMetrics().heightPixels;
		ImageView sun = k.image(R.drawable.mz_shop_sun, ImageView.ScaleType.FIT_CENTER);
		// The sun image is 1.25 × the page height on each side, centred behind the prizes.
		FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(Math.round(sh * 1.25f), Math.round(sh * 1.25f), Gravity.CENTER);
		overlay.addView(sun, sp);
		sunSpin = ObjectAnimator.ofFloat(sun, View.ROTATION, 0f, 360f);
		sunSpin.setDuration(24000);
		sunSpin.setRepeatCount(ValueAnimator.INFINITE);
		sunSpin.setInterpolator(new LinearInterpolator());
		sunSpin.start();

		LinearLayout content = new LinearLayout(k.c);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);

		TextView head = k.line(won.length() > 1 ? "Ваши призы" : "Ваш приз", 15, -1, k.black);
		head.setAllCaps(true);
		content.addView(head, new LinearLayout.LayoutParams(-2, -2));

		// Не больше 5 призов в ряд; при большем числе плитки мельче.
		int items = won.length();
		// With sh 800 and 3 prizes the tiles are 272 × 305; with 7 prizes they shrink to 200 × 224
		// and wrap as 5 + 2.
		int perRow = Math.min(items, 5);
		float tileScale = (items > 5 ? 0.25f : 0.34f) * sh;
		int tileH = Math.round(tileScale);
		int tileW = Math.round(tileH * 1.12f);
		boolean hasVeh = false;
		boolean hasItem = false;
		LinearLayout trow = null;
		for (int i = 0; i < items; i++) {
			if (i % perRow == 0) {
				trow = new LinearLayout(k.c);
				trow.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
				rp.topMargin = k.px(6);
				content.addView(trow, rp);
			}
			int pos = won.optInt(i);
			if (pos < 0 || pos >= open.items.size()) {
				// Indices outside the prize list are skipped, with no column added for them.
				continue;
			}
			ShopData.Prize pr = open.items.get(pos);
			LinearLayout col = new LinearLayout(k.c);
			col.setOrientation(LinearLayout.VERTICAL);
			col.setGravity(Gravity.CENTER_HORIZONTAL);
			col.addView(k.prizeTile(pr, null, items > 5 ? 6.5f : 8f), new LinearLayout.LayoutParams(tileW, tileH));
			TextView rare = k.line(ShopKit.RARE[pr.rare], 6.5f, ShopKit.rare(pr.rare), k.black);
			rare.setAllCaps(true);
			col.addView(rare);
			// comp runs parallel to won; a positive value means the prize became MG, described as
			// "no room" for items and "already had" for everything else.
			int cv = comp != null ? comp.optInt(i) : 0;
			if (cv > 0) {
				String reason = pr.kind == ShopData.P_ITEM ? "нет места" : "уже было";
				col.addView(k.line(reason + " · +" + ShopKit.mg(cv), 6.5f, 0xFFFFD784, k.bold));
			} else {
				col.addView(k.line(pr.where(), 6, 0x99FFFFFF, k.bold));
				// Only prizes actually received turn on the garage or inventory buttons;
				// compensated ones do not.
				if (pr.kind == ShopData.P_CAR) {
					hasVeh = true;
				}
				if (pr.kind == ShopData.P_SKIN || pr.kind == ShopData.P_ITEM) {
					hasItem = true;
				}
			}
			LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
			if (i % perRow > 0) {
				cp.leftMargin = k.px(5);
			}
			trow.addView(col, cp);
		}

		// Ряд кнопок.
		LinearLayout row = new LinearLayout(k.c);
		row.setGravity(Gravity.CENTER);
		// Button width comes from the page width and height from the page height, so every button
		// in the row is the same size.
		int bw = Math.round(rootF.getWidth() * 0.1805f);
		int bh = Math.round(sh * 0.1019f);
		TextView take = k.button("Забрать", 0, 9);
		row.addView(take, new LinearLayout.LayoutParams(bw, bh));
		ShopKit.click(take, this::closeResult);
		if (hasVeh) {
			TextView toGarage = k.button("В гараж", 1, 9);
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(bw, bh);
			bp.leftMargin = k.px(6);
			row.addView(toGarage, bp);
			ShopKit.click(toGarage, () -> {
				closeResult();
				s.act("garage", "");
			});
		}
		if (hasItem) {
			TextView toInv = k.button("В инвентарь", 1, 9);
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(bw, bh);
			bp.leftMargin = k.px(6);
			row.addView(toInv, bp);
			ShopKit.click(toInv, () -> {
				closeResult();
				s.act("inventory", "");
			});
		}
		LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
		rp.topMargin = k.px(10);
		content.addView(row, rp);

		overlay.addView(content, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
		// Set before the overlay is shown, so back presses reach overlayBack at once.
		resultShown = true;
		s.showOverlay(overlay, new FrameLayout.LayoutParams(-1, -1));

		// Scales in from 90% over 220 ms.
		overlay.setScaleX(0.9f);
		overlay.setScaleY(0.9f);
		overlay.animate().scaleX(1f).scaleY(1f).setDuration(220).start();
	}

	/**
	 * Stops the sun animation with the overlay and repaints the button, whose free-open note may
	 * have changed.
	 */
	private void closeResult() {
		resultShown = false;
		if (sunSpin != null) {
			sunSpin.cancel();
		}
		s.hideOverlay();
		paintOpenButton();
	}

	/**
	 * Returns true when it closed the result overlay, so the back press is consumed.
	 */
	boolean overlayBack() {
		if (!resultShown) {
			return false;
		}
		closeResult();
		return true;
	}

	@Override
	boolean onBack() {
		// Во время вращения «назад» сразу доводит ленту до конца.
		if (spinning && spin != null) {
			spin.end();
			return true;
		}
		if (open != null) {
			showSelect();
			return true;
		}
		return false;
	}

	@Override
	void onShown() {
		if (open == null) {
			s.setTitle(title());
		} else {
			s.setTitle("Кейс «" + open.title + "»");
		}
	}

	@Override
	void onHidden() {
		if (spin != null && spin.isRunning()) {
			spin.end();
		}
		if (resultShown) {
			closeResult();
		}
		if (sunSpin != null) {
			sunSpin.cancel();
		}
	}

	@Override
	void onBalance() {
		// The case cards' price pills follow the discount too.
		if (grid != null) {
			fillGrid();
		}
		// Recomputes the total shown on the open button; it does nothing while no case is open.
		paintOpenButton();
	}
}
