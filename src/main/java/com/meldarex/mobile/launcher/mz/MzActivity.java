package com.meldarex.mobile.launcher.mz;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meldarex.mobile.R;

/**
 * Базовая активити лаунчера (см. {@link MzNav}):
 * <ul>
 *   <li>полноэкранный иммерсив + {@code FLAG_KEEP_SCREEN_ON};</li>
 *   <li>привязка к {@link MzSession};</li>
 *   <li>отметка живого и текущего экрана для навигатора;</li>
 *   <li>общие хелперы шапки: заголовок и кнопка «назад».</li>
 * </ul>
 * Системная кнопка «назад» ведёт по {@link #backTarget()}; {@code null} — никуда.
 */
public abstract class MzActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The window flags are set before any layout is inflated, and the screen is kept on for as
        // long as a launcher screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The SHORT_EDGES cutout mode constant exists only from API 28.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        MzSession.get().attach(this);
        // Marked alive on every create, including re-creation after a configuration change.
        MzNav.markAlive(screen(), true);
    }

    /** Экран закрыт окончательно (не пересоздание) — снимаем отметку «жив». */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A config-change destroy is not finishing, so the screen stays marked alive while it is
        // recreated.
        if (isFinishing()) MzNav.markAlive(screen(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MzUi.immersive(this);
        // The navigator's current screen follows whichever launcher screen was resumed last.
        MzNav.setCurrent(screen());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again each time the window regains focus, for example after a
        // dialog closes.
        if (hasFocus) MzUi.immersive(this);
    }

    /** Код экрана — нужен навигатору. */
    protected abstract MzNav.Screen screen();

    /** Куда ведёт «назад»; {@code null} — экрана назад нет (и аппаратная кнопка ничего не делает). */
    protected MzNav.Screen backTarget() { return null; }

    @Override
    public void onBackPressed() {
        MzNav.Screen back = backTarget();
        // super is never called, so with a null target the back press is swallowed and the screen
        // stays open.
        if (back != null) MzNav.back(this, back);
    }

    /** Заголовок шапки; если в макете его нет — ничего не делаем. */
    protected void setHeader(String title) {
        TextView h = findViewById(R.id.mz_header);
        if (h != null) h.setText(title);
    }

    /** Кнопка «назад» шапки: есть цель — есть кнопка; нет цели = кнопки нет. */
    protected void wireBack() {
        View back = findViewById(R.id.mz_back);
        if (back == null) return;
        // The button is hidden rather than left without an action.
        if (backTarget() == null) { back.setVisibility(View.GONE); return; }
        MzUi.tap(back, new Runnable() {
            @Override
            public void run() { MzNav.back(MzActivity.this, backTarget()); }
        });
    }

    /**
     * Сессии нет — ведём на сплэш.
     *
     * @return true, если окно закрыто и дальше код экрана выполнять нельзя
     */
    protected boolean bounceIfLoggedOut() {
        if (MzSession.get().isLogged()) return false;
        // The splash screen is opened and this one is finished; callers must return at once when
        // this gives true.
        MzNav.goAndFinish(this, MzNav.Screen.SPLASH);
        return true;
    }

    /** Длинный тост; пустые и null-сообщения не показываются. */
    protected void toast(String msg) {
        if (msg == null || msg.isEmpty()) return;
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /** Крутилка «идёт запрос». */
    protected void setBusy(boolean busy) {
        View v = findViewById(R.id.mz_busy);
        // Layouts without mz_busy just skip the spinner.
        if (v == null) return;
        v.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy) {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.mz_rotate));
        } else {
            v.clearAnimation();
        }
    }
}
