/*
 * Canvas-drawn settings controls: a fixed-ratio container, an animated on/off toggle, a
 * tap-to-pick segment bar and a drag slider. All sizes go through sdp, which scales a count by the
 * pixel size of one _1sdp dimension, so the controls follow that dimension set. Each control
 * reports changes through its own listener, and setting a value from code either skips the
 * listener (Toggle.set, Segments.setSelected) or reports it with commit false (Slider.setValue).
 */
package com.meldarex.mobile.game.ui.mz;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import com.intuit.sdp.R;

/**
 * Общие примитивы экрана настроек:
 *
 * - Toggle - MZ-переключатель;
 * - Slider - полоса с ручкой;
 * - Segments - сегментированная полоса выбора;
 * - Aspect - контейнер фиксированного соотношения сторон.
 *
 * Всё рисуется на Canvas.
 */
final class MzSetWidgets {
	/**
	 * The colors below are shared by the three widgets: ACCENT for active parts, INK_60 for
	 * inactive labels and knob outlines, and TRACK for unlit bars.
	 */
	static final int ACCENT = 0xFFB6FF3C;
	static final int INK_60 = 0x99FFFFFF;
	static final int TRACK = 0x33FFFFFF;

	private MzSetWidgets() {
	}

	/**
	 * For example, if _1sdp resolves to 2 px, sdp(ctx, 38) returns 76 px.
	 */
	static float sdp(Context ctx, float dp) {
		return ctx.getResources().getDimension(R.dimen._1sdp) * dp;
	}

	/** Контейнер с фиксированным соотношением сторон. */
	static final class Aspect extends FrameLayout {
		private final float ratio;

		Aspect(Context ctx, float ratio) {
			super(ctx);
			this.ratio = ratio;
		}

		/**
		 * Height always follows width, whatever the parent asks: width 300 with ratio 0.5 gives an
		 * exact 300x150 for the children.
		 */
		@Override
		protected void onMeasure(int wSpec, int hSpec) {
			int w = MeasureSpec.getSize(wSpec);
			int h = Math.round(w * ratio);
			super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	/** MZ-переключатель: все состояния через анимацию позиции ручки. */
	static final class Toggle extends View {
		interface Listener {
			void onToggle(boolean on);
		}

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF rc = new RectF();
		private final Listener listener;
		private boolean on;
		/** 0 - выключено, 1 - включено; между ними - анимированный переход. */
		private float pos;
		/**
		 * Holds the running animation, so that a new toggle or set cancels it before pos is
		 * changed again.
		 */
		private ValueAnimator animator;

		Toggle(Context ctx, boolean on, Listener listener) {
			super(ctx);
			this.on = on;
			this.pos = on ? 1f : 0f;
			this.listener = listener;
			setClickable(true);
			setOnClickListener(v -> toggle());
		}

		/**
		 * Jumps straight to the end state without animating and without calling the listener, for
		 * syncing with values that come from code.
		 */
		void set(boolean value) {
			if (animator != null) animator.cancel();
			this.on = value;
			this.pos = value ? 1f : 0f;
			invalidate();
		}

		/**
		 * Flips on first and animates from the current pos, so a tap in the middle of an animation
		 * reverses smoothly from wherever the knob is.
		 */
		private void toggle() {
			on = !on;
			if (animator != null) animator.cancel();
			ValueAnimator a = ValueAnimator.ofFloat(pos, on ? 1f : 0f)
					.setDuration(140);
			a.addUpdateListener(anim -> {
				pos = (float)anim.getAnimatedValue();
				invalidate();
			});
			animator = a;
			a.start();
			// The listener fires at once with the new state and does not wait for the 140 ms
			// animation to end.
			if (listener != null) listener.onToggle(on);
		}

		/**
		 * The size is fixed at 38x20 sdp, whatever the parent's specs are.
		 */
		@Override
		protected void onMeasure(int wSpec, int hSpec) {
			setMeasuredDimension((int)sdp(getContext(), 38),
					(int)sdp(getContext(), 20));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float stroke = sdp(getContext(), 1.2f);
			float h = getHeight();
			float w = getWidth();
			float r = h / 2f;

			rc.set(stroke, stroke, w - stroke, h - stroke);
			// The accent fill fades in with pos, from transparent at 0 to opaque at 1.
			if (pos > 0f) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(ACCENT);
				paint.setAlpha((int)(pos * 255));
				canvas.drawRoundRect(rc, r, r, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke);
			// The outline and knob styles switch at the halfway point of the animation.
			paint.setColor(pos > 0.5f ? ACCENT : 0x80FFFFFF);
			canvas.drawRoundRect(rc, r, r, paint);

			float pad = sdp(getContext(), 3.5f);
			float knob = h - 2 * pad;
			// The knob is 1.5 times as wide as it is tall and travels from pad to w minus pad; at
			// 1 px per sdp, w is 38 and knob is 13, so x runs from 3.5 to 15 and the right edge
			// ends at 34.5.
			float x = pad + (w - 2 * pad - knob * 1.5f) * pos;
			rc.set(x, pad, x + knob * 1.5f, pad + knob);
			if (pos > 0.5f) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFF12140F);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(INK_60);
			}
			canvas.drawRoundRect(rc, knob / 2f, knob / 2f, paint);
		}

		boolean isOn() {
			return on;
		}
	}

	/** Сегментированная полоса выбора. */
	static class Segments extends View {
		interface Listener {
			void onPick(int index);
		}

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF rc = new RectF();
		private final Listener listener;
		private final String[] labels;
		/**
		 * At least 1, which keeps the width divisions in onDraw and onTouchEvent from dividing by
		 * zero.
		 */
		private final int count;
		/**
		 * When true, every segment up to selected is lit, as on a level scale; when false, only
		 * the selected one is lit.
		 */
		private final boolean level;
		/**
		 * Not range-checked: a value below 0 or at count or above lights no segment in single
		 * mode.
		 */
		private int selected;

		/**
		 * @param labels подписи под сегментами; null - без текста.
		 * @param level true - сплошная шкала; false - одиночный выбор.
		 */
		Segments(Context ctx, int count, String[] labels, boolean level,
				int selected, Listener listener) {
			super(ctx);
			this.count = Math.max(1, count);
			this.labels = labels;
			this.level = level;
			this.selected = selected;
			this.listener = listener;
			text.setTextSize(sdp(ctx, 8.5f));
			text.setTextAlign(Paint.Align.CENTER);
			Typeface font = null;
			try {
				font = ResourcesCompat.getFont(ctx, com.meldarex.mobile.R.font.montserrat_medium);
			} catch (Throwable ignore) {
			}
			if (font != null) text.setTypeface(font);
		}

		void setSelected(int value) {
			this.selected = value;
			invalidate();
		}

		@Override
		protected void onMeasure(int wSpec, int hSpec) {
			// The bar area is 14 sdp tall, and another 12 sdp is added only when labels are given.
			float h = sdp(getContext(), 14) + (labels != null
					? sdp(getContext(), 12) : 0);
			setMeasuredDimension(MeasureSpec.getSize(wSpec), (int)h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float gap = sdp(getContext(), 4);
			float barH = sdp(getContext(), 4.5f);
			float barTop = sdp(getContext(), 5);
			float w = getWidth();
			// Gaps come off the width before it is split: w 200, gap 4 and count 5 give segments
			// 36 wide starting at 0, 40, 80, 120 and 160.
			float segW = (w - gap * (count - 1)) / count;

			for (int i = 0; i < count; i++) {
				float x = i * (segW + gap);
				boolean lit = level ? i <= selected : i == selected;
				paint.setColor(lit ? ACCENT : TRACK);
				rc.set(x, barTop, x + segW, barTop + barH);
				canvas.drawRoundRect(rc, barH / 2f, barH / 2f, paint);
				// Labels beyond the array length are skipped, so a shorter array leaves the last
				// segments bare.
				if (labels != null && i < labels.length) {
					text.setColor(i == selected ? ACCENT : INK_60);
					canvas.drawText(labels[i], x + segW / 2f,
							barTop + barH + sdp(getContext(), 12.5f), text);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Claiming the down event is what makes the matching up event arrive here.
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) return true;
			if (e.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0) {
				// The tap maps to equal slices of the full width with gaps ignored: x 130 on width
				// 200 with count 5 gives 130 / 40, which is index 3.
				int idx = (int)(e.getX() / (getWidth() / (float)count));
				idx = Math.max(0, Math.min(count - 1, idx));
				// Tapping the segment that is already selected does nothing: no haptic feedback
				// and no callback.
				if (idx != selected) {
					selected = idx;
					invalidate();
					performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					if (listener != null) listener.onPick(idx);
				}
				return true;
			}
			return super.onTouchEvent(e);
		}
	}

	/** Ползунок: тонкая линия, ручка, значение. */
	static final class Slider extends View {
		interface Listener {
			void onChange(int value, boolean commit);
		}

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF rc = new RectF();
		private Listener listener;
		/**
		 * The range is min..max with max always at least min + 1, and value is kept inside it.
		 */
		private int min;
		private int max;
		private int value;
		/**
		 * While true, setValue does not notify the listener, and the knob is drawn in plain white.
		 */
		private boolean dragging;

		Slider(Context ctx, int min, int max, int value, Listener listener) {
			super(ctx);
			this.min = min;
			// Forcing max above min keeps max - min at 1 or more, which the divisions in onDraw
			// depend on.
			this.max = Math.max(min + 1, max);
			this.value = Math.max(min, Math.min(this.max, value));
			this.listener = listener;
			setMinimumHeight((int)sdp(ctx, 16));
		}

		/** Сдвигает ручку до переданного значения. */
		void setValue(int v) {
			this.value = Math.max(min, Math.min(max, v));
			invalidate();
			// Values set from code are reported with commit false, except during a drag, where
			// track already reports them.
			if (listener != null && !dragging) listener.onChange(value, false);
		}

		@Override
		protected void onMeasure(int wSpec, int hSpec) {
			setMeasuredDimension(MeasureSpec.getSize(wSpec),
					(int)sdp(getContext(), 16));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float pad = 0f;
			float barH = sdp(getContext(), 4.5f);
			float cy = getHeight() / 2f;
			float w = getWidth();
			// The fill position is the value's fraction of the full width: value 25 in 0..100 on
			// width 200 gives x 50.
			float x = pad + (w - pad) * (value - min) / (float)(max - min);

			paint.setColor(TRACK);
			rc.set(pad, cy - barH / 2f, w, cy + barH / 2f);
			canvas.drawRoundRect(rc, barH / 2f, barH / 2f, paint);

			paint.setColor(ACCENT);
			// The fill is never narrower than barH, so a rounded stub still shows at the minimum
			// value.
			rc.set(pad, cy - barH / 2f, Math.max(pad + barH, x), cy + barH / 2f);
			canvas.drawRoundRect(rc, barH / 2f, barH / 2f, paint);

			float r = sdp(getContext(), 11f) / 2f;
			float knobH = barH + sdp(getContext(), 2);
			// The knob center sits r to the left of x and is clamped so the whole knob stays
			// within 0..w.
			float kx = Math.max(pad + r, Math.min(w - r, x - r));
			paint.setColor(dragging ? 0xFFFFFFFF : 0xFFE6FFBF);
			rc.set(kx - r, cy - knobH / 2f, kx + r, cy + knobH / 2f);
			canvas.drawRoundRect(rc, knobH / 2f, knobH / 2f, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			switch (e.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Stops scrolling parents from taking the gesture over while the slider is
					// being dragged.
					if (getParent() != null)
						getParent().requestDisallowInterceptTouchEvent(true);
					dragging = true;
					track(e.getX(), false);
					return true;
				case MotionEvent.ACTION_MOVE:
					track(e.getX(), false);
					return true;
				// Both up and cancel end the drag with a commit report at the last touch position.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					dragging = false;
					track(e.getX(), true);
					return true;
				default:
					return super.onTouchEvent(e);
			}
		}

		private void track(float x, boolean commit) {
			float pad = 0f;
			float w = getWidth();
			// The touch x becomes a 0..1 fraction clamped at both ends, and a width of 0 gives 0.
			float k = w > 0 ? Math.max(0f, Math.min(1f, (x - pad) / (w - pad)))
					: 0f;
			// The fraction is rounded to the nearest step: range 0..10 with x 130 on width 200
			// gives 0.65 × 10 = 6.5, which rounds to 7.
			int next = min + Math.round(k * (max - min));
			boolean changed = next != value;
			this.value = next;
			invalidate();
			// Moves are reported only when the integer value changes, but a commit is always
			// reported, even if the value stayed the same.
			if (changed || commit) {
				if (listener != null) listener.onChange(value, commit);
			}
		}
	}
}
