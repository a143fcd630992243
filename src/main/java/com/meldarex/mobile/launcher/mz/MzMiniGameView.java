/*
 * Runs a one-touch endless runner on the UI thread. Each onDraw measures the elapsed time,
 * advances the world through step() while the loop flag is set, paints sky, buildings, road,
 * obstacles, car and sparks, and then posts the next frame. Taps drive a READY, RUNNING, CRASHED
 * state machine through start(), jump(), crash() and reset(), and an optional Listener hears about
 * run starts, score changes and crashes. Positions, speeds and sizes are kept in view-height units
 * and are multiplied by the pixel height only when drawing.
 */
package com.meldarex.mobile.launcher.mz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Tiny side-scroller: a little car jumps over cones, barriers and tire stacks
 * in front of a parallax-scrolling city. Driven by
 * {@link #postInvalidateOnAnimation()} rather than a thread.
 *
 * <p>World coordinates are in units of the view height, so x runs from 0 to
 * the view's aspect ratio and y is measured upwards from the ground line.
 */
public class MzMiniGameView extends View {
    /**
     * READY shows an idle cruise and waits for a tap, RUNNING advances physics, spawning and
     * scoring, and CRASHED stops the scroll while the car settles and sparks fly.
     */
    public enum State { READY, RUNNING, CRASHED }

    /**
     * Its callbacks are made from onTouchEvent or from step() inside onDraw, so they arrive on the
     * UI thread.
     */
    public interface Listener {
        /** Called with 0 when a run starts and whenever the score changes during a run. */
        void onScore(int score);

        /** Called the moment a run starts. */
        void onRunStarted();

        /** Called on the crash frame with the final score and the ms survived. */
        void onCrash(int score, long elapsedMs);
    }

    /**
     * Ceiling on points per second of play, exposed for callers; this view
     * does not apply it itself.
     */
    public static final float MAX_POINTS_PER_SEC = 2f;

    // --- World tuning (units of view height; y up = bigger) ---
    private static final float GROUND = 0.80f;      // ground line, fraction of height
    /**
     * Downward acceleration in view heights per second squared. With JUMP_V the apex is 1.62² / (2
     * × 4.4) ≈ 0.30 view heights, and a jump lasts 2 × 1.62 / 4.4 ≈ 0.74 s.
     */
    private static final float GRAVITY = 4.4f;
    /**
     * Upward speed set by jump(), and also the divisor that normalises the pitch angle in drawCar.
     */
    private static final float JUMP_V = 1.62f;
    /**
     * Multiplied by the aspect ratio for physics and by the pixel width for drawing, so both place
     * the car at the same spot.
     */
    private static final float CAR_X = 0.14f;       // car anchored here; world scrolls left
    private static final float CAR_W = 0.24f;
    private static final float CAR_H = 0.10f;
    private static final float WHEEL_R = 0.032f;
    /**
     * Speed is 1.05 + 0.030 × runTime and reaches SPEED_MAX after about (2.5 − 1.05) / 0.030 ≈ 48
     * s of run time.
     */
    private static final float SPEED_START = 1.05f;
    private static final float SPEED_GAIN = 0.030f; // speed ramp per second of run time
    private static final float SPEED_MAX = 2.5f;
    /**
     * Measured in seconds. It counts down in step(), and a landing while it is still positive
     * fires the stored jump.
     */
    private static final float JUMP_BUFFER = 0.14f; // tolerate a jump pressed while the tire is mid-air

    // --- State ---
    private State state = State.READY;
    /**
     * reset() does not clear it, so the city and the lane dashes keep flowing across runs.
     */
    private float distance;        // total scrolled world distance (drives parallax + dashes)
    private float runTime;         // run seconds (speed ramp)
    private float speed = SPEED_START;
    private float carY;            // height above ground, in units of view height
    /**
     * Vertical speed in view heights per second, positive upwards.
     */
    private float carVy;
    /**
     * Seconds left during which a mid-air tap will still jump on landing.
     */
    private float bufferedJump;
    private int score;
    /**
     * Uptime in ms of the last drawn frame, used to derive dt.
     */
    private long lastFrame;
    /**
     * Red overlay strength from 1 down to 0. It decays at 2.5 per second, so it fades out in 0.4
     * s.
     */
    private float crashFlash;
    /**
     * Uptime of the crash, read by the restart cooldown in onTouchEvent.
     */
    private long crashedAt;

    /**
     * Shared by all drawing helpers, each of which sets the colour it needs before drawing a
     * shape.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sky = new Paint();          // not anti-aliased: large rects only
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final Random rnd = new Random();

    /**
     * Colours are packed ARGB ints, with alpha in the top byte.
     */
    private static final int C_GLASS = 0xFF26343A;
    private static final int C_ACCENT = 0xFFB6FF3C;
    private static final int C_ACCENT_DARK = 0xFF7FB82A;
    /**
     * An alpha of 0x40 makes lit windows about a quarter opaque.
     */
    private static final int C_WINDOW = 0x40FFE08A;
    private static final int C_CONE = 0xFFFF7A1A;
    private static final int C_RED = 0xFFE2303A;
    private static final int C_ROAD = 0xFF15170F;
    private static final int C_ROAD_EDGE = 0x33FFFFFF;
    private static final int C_BUILD_FAR = 0xFF1A1E17;
    private static final int C_BUILD_NEAR = 0xFF222720;
    private static final int C_TIRE = 0xFF0C0D0B;

    /**
     * Geometry is in view-height units, and x drops by the scrolled distance on every RUNNING
     * step.
     */
    private static final class Obstacle {
        float x;       // x of left edge (world, normalized)
        float w, h;
        int kind;      // 0 cone, 1 double cone, 2 barrier, 3 tire stack
        /**
         * Set once the right edge clears the car's left edge, so each obstacle scores at most one
         * point.
         */
        boolean passed;
    }

    /**
     * Background block. Near blocks scroll faster than far ones and are drawn over them.
     */
    private static final class Building {
        float x, w, h;
        boolean near;
        /**
         * Starting seed for the window pattern, so the same windows are lit on every frame.
         */
        long seed;
    }

    /**
     * Crash debris, with position and velocity in view-height units and life in seconds.
     */
    private static final class Spark {
        float x, y, vx, vy, life;
    }

    private final List<Obstacle> obstacles = new ArrayList<>();
    private final List<Building> buildings = new ArrayList<>();
    private final List<Spark> sparks = new ArrayList<>();
    /**
     * World distance left before the next obstacle spawns. reset() sets it to 1.6, which gives the
     * first obstacle a lead-in.
     */
    private float nextSpawn;
    /**
     * May be null; every call is guarded.
     */
    private Listener listener;
    private boolean running;

    // The animation loop re-posts itself via postInvalidateOnAnimation() for
    // as long as {@link #running} is set; detaching or losing window focus
    // clears it, and the flag also keeps back-to-back resume calls from
    // starting a second loop.
    public MzMiniGameView(Context c) { super(c); init(); }

    /**
     * Constructor used when the view is inflated from a layout.
     */
    public MzMiniGameView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the frame loop as soon as the view is on screen.
        resumeLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // With the flag cleared, onDraw stops posting frames and the loop ends.
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus restarts the loop, and losing it pauses the game while the window is in
        // the background.
        if (hasFocus) resumeLoop();
        else running = false;
    }

    private void resumeLoop() {
        // This guard keeps the loop to a single chain of frames.
        if (running) return;
        running = true;
        // Restarting the clock here keeps the paused time out of the next frame's dt.
        lastFrame = android.os.SystemClock.uptimeMillis();
        // Posts the first frame; later frames are posted from onDraw.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sky gradient from the top of the view down to the ground line.
        sky.setShader(new LinearGradient(0, 0, 0, h * GROUND,
                0xFF0A0C08, 0xFF232A1D, Shader.TileMode.CLAMP));
        // The city is seeded once, on the first non-zero size, and later size changes only rebuild
        // the sky gradient. The h > 0 check avoids dividing by zero for the aspect ratio.
        if (buildings.isEmpty() && h > 0) {
            seedCity(w / (float) h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event is consumed so the gesture stays with this view, but only the first finger
        // down acts.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        switch (state) {
            case READY:
                // The first tap both starts the run and jumps.
                start();
                jump();
                break;
            case RUNNING:
                jump();
                break;
            case CRASHED:
                // Small cooldown so a frantic double-tap doesn't instantly restart.
                if (android.os.SystemClock.uptimeMillis() - crashedAt > 700) {
                    // reset() returns to READY and start() moves straight on to RUNNING, so a tap
                    // after a crash begins a new run without an idle screen.
                    reset();
                    start();
                }
                break;
        }
        // Reports the tap as a click to click listeners and accessibility services.
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void start() {
        state = State.RUNNING;
        if (listener != null) listener.onRunStarted();
        // Sending 0 at run start lets a score display clear the previous run's value.
        if (listener != null) listener.onScore(0);
    }

    /**
     * Clears per-run state but keeps distance and the city. It runs after the city is seeded and
     * before each restart.
     */
    public void reset() {
        state = State.READY;
        obstacles.clear();
        sparks.clear();
        carY = 0;
        carVy = 0;
        speed = SPEED_START;
        runTime = 0;
        score = 0;
        crashFlash = 0;
        bufferedJump = 0;
        nextSpawn = 1.6f;
    }

    /**
     * Advances the simulation by dt seconds. aspect is width over height, which is the visible
     * width in world units.
     */
    private void step(float dt, float aspect) {
        // --- World scroll (slow idle cruise on the READY screen, still once crashed) ---
        float desired = state == State.RUNNING ? speed : state == State.READY ? 0.36749998f : 0f;
        float world = desired * dt;
        distance += world;

        for (int i = 0; i < buildings.size(); i++) {
            Building b = buildings.get(i);
            // Parallax: near buildings move noticeably faster than far ones.
            float f = b.near ? 0.35f : 0.15f;
            // For example, at speed 1.05 and dt 0.016 the world moves 0.0168, so a near building
            // shifts 0.0059 and a far one 0.0025.
            b.x -= world * f;
            // Once a building is fully off the left edge it is recycled to the right instead of
            // being replaced.
            if (b.x + b.w < -0.1f) respawnBuilding(b, aspect);
        }

        // --- Car physics ---
        if (state != State.READY) {
            // Physics also runs in CRASHED, so a car that crashes mid-air falls back to the road;
            // READY keeps the car parked.
            carVy -= GRAVITY * dt;
            carY += carVy * dt;
            // Landing clamps the position and speed to the ground, and a buffered jump fires only
            // while running.
            if (carY <= 0) {
                carY = 0;
                carVy = 0;
                if (state == State.RUNNING && bufferedJump > 0) jump();
            }
            // The countdown comes after the landing check, so a tap up to 0.14 s before touchdown
            // still jumps.
            if (bufferedJump > 0) bufferedJump -= dt;
        }

        if (state == State.RUNNING) {
            runTime += dt;
            speed = Math.min(SPEED_MAX, SPEED_START + runTime * SPEED_GAIN);

            // --- Obstacles ---
            nextSpawn -= world;
            // Spawning is driven by distance travelled, not by elapsed time.
            if (nextSpawn <= 0) spawn(aspect);
            float carLeft = CAR_X * aspect;
            // Iterating backwards lets remove(i) drop an obstacle without skipping the next one.
            for (int i = obstacles.size() - 1; i >= 0; i--) {
                Obstacle o = obstacles.get(i);
                o.x -= world;
                // With aspect 2, carLeft is 0.28, so a cone of width 0.07 scores once its x falls
                // below 0.21.
                if (!o.passed && o.x + o.w < carLeft) {
                    o.passed = true;
                    score++;
                    if (listener != null) listener.onScore(score);
                }
                // Obstacles are kept until 0.2 past the left edge, so the drawn shape has left the
                // screen before removal.
                if (o.x + o.w < -0.2f) obstacles.remove(i);
            }

            // Checked after the move, against this frame's positions; a hit ends the run within
            // the same step.
            if (hit()) crash();
        }

        // --- Sparks ---
        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark s = sparks.get(i);
            // Sparks fall under 60% of the car's gravity.
            s.vy -= GRAVITY * 0.6f * dt;
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            s.life -= dt;
            // A spark is dropped when its life runs out or when it falls 0.05 below the ground
            // line.
            if (s.life <= 0 || s.y < -0.05f) sparks.remove(i);
        }
        if (crashFlash > 0) crashFlash = Math.max(0f, crashFlash - dt * 2.5f);
    }

    // Only cones appear during the first 8 seconds of a run; the gap to the
    // next obstacle scales with the current speed.
    private void spawn(float aspect) {
        Obstacle o = new Obstacle();
        // nextInt(2) yields kind 0 or 1, and nextInt(4) yields any of 0 to 3.
        int variety = runTime < 8f ? 2 : 4;
        o.kind = rnd.nextInt(variety);
        switch (o.kind) {
            case 0: o.w = 0.07f; o.h = 0.11f; break;   // cone
            case 1: o.w = 0.19f; o.h = 0.11f; break;   // double cone
            case 2: o.w = 0.16f; o.h = 0.12f; break;   // low wall
            case 3: o.w = 0.10f; o.h = 0.17f; break;   // tire stack
            default: o.w = 0.10f; o.h = 0.17f; break;
        }
        // New obstacles start 0.10 past the right edge, so they slide into view instead of popping
        // up.
        o.x = aspect + 0.10f;
        obstacles.add(o);
        // gapSeconds ranges from about 1.04 to 1.94. For example, a gap of 1.5 at speed 1.05 after
        // a cone gives nextSpawn = 1.05 × 1.5 + 0.07 = 1.645.
        float gapSeconds = Math.max(0.5f, 1.0363636f + rnd.nextFloat() * 0.9f);
        // Adding o.w measures from this obstacle's right edge, so the clear road before the next
        // one is speed × gapSeconds. That keeps the time between obstacles steady as speed rises.
        nextSpawn = speed * gapSeconds + o.w;
    }

    private boolean hit() {
        // Falls back to an aspect of 2 when the view has no height yet.
        float aspect = getHeight() > 0 ? getWidth() / (float) getHeight() : 2f;
        // The hitbox starts 0.024 in from the rear and ends at 90% of the body width; with aspect
        // 2 it spans 0.304 to 0.496.
        float carL = CAR_X * aspect + 0.024f;
        float carR = CAR_X * aspect + CAR_W * 0.9f;
        // Raising the bottom by 0.01 is forgiving. Against a tire stack, whose top is 0.1615, a
        // car at carY 0.15 hits (0.16 < 0.1615) while one at 0.152 clears.
        float carBottom = carY + 0.01f;
        for (int i = 0; i < obstacles.size(); i++) {
            Obstacle o = obstacles.get(i);
            // Small forgiveness inset so near-misses don't feel cheap.
            float l = o.x + o.w * 0.12f, r = o.x + o.w * 0.88f;
            // Cones taper to a point, so only 85% of their height counts; barriers and tire stacks
            // use 95%.
            float top = o.h * (o.kind <= 1 ? 0.85f : 0.95f);
            // Obstacles stand on the ground, so the vertical test only compares the car's bottom
            // with the obstacle's top.
            if (carR > l && carL < r && carBottom < top) return true;
        }
        return false;
    }

    private void crash() {
        state = State.CRASHED;
        crashedAt = android.os.SystemClock.uptimeMillis();
        crashFlash = 1f;
        float aspect = getHeight() > 0 ? getWidth() / (float) getHeight() : 2f;
        // Sparks start at the car's nose, half the body height above its bottom.
        float nx = CAR_X * aspect + CAR_W; // front of car
        for (int i = 0; i < 18; i++) {
            Spark s = new Spark();
            s.x = nx;
            s.y = carY + CAR_H * 0.5f;
            // vx ranges from −0.42 to 0.98, biased forward, vy from 0 to 1.3 upward, and life from
            // 0.4 to 0.9 s.
            s.vx = (rnd.nextFloat() - 0.3f) * 1.4f;
            s.vy = rnd.nextFloat() * 1.3f;
            s.life = 0.4f + rnd.nextFloat() * 0.5f;
            sparks.add(s);
        }
        if (listener != null) {
            // Elapsed time is the summed simulated dt, so paused time is excluded and each long
            // frame counts as at most 50 ms.
            listener.onCrash(score, (long) (runTime * 1000f));
        }
    }

    /**
     * Fills the far layer with 0.02 gaps starting at −0.2 and the near layer with wide random gaps
     * starting at −0.1. Both layers extend 0.5 past the right edge.
     */
    private void seedCity(float aspect) {
        float x = -0.2f;
        while (x < aspect + 0.5f) {
            Building b = new Building();
            b.near = false;
            fillBuilding(b, x);
            buildings.add(b);
            x += b.w + 0.02f;
        }
        x = -0.1f;
        while (x < aspect + 0.5f) {
            Building b = new Building();
            b.near = true;
            fillBuilding(b, x);
            buildings.add(b);
            x += b.w + 0.25f + rnd.nextFloat() * 0.4f;
        }
        // Also prepares the first READY screen, including the first spawn distance.
        reset();
    }

    private void fillBuilding(Building b, float x) {
        b.x = x;
        // Near blocks are 0.16 to 0.34 wide and 0.18 to 0.40 tall, and far ones are 0.12 to 0.34
        // wide and 0.25 to 0.55 tall, so the far skyline shows above the near one.
        b.w = b.near ? 0.16f + rnd.nextFloat() * 0.18f : 0.12f + rnd.nextFloat() * 0.22f;
        b.h = b.near ? 0.18f + rnd.nextFloat() * 0.22f : 0.25f + rnd.nextFloat() * 0.30f;
        b.seed = rnd.nextLong();
    }

    private void respawnBuilding(Building b, float aspect) {
        // Park it at the right edge behind the furthest building of its layer.
        float spawnX = aspect;
        for (Building o : buildings) {
            // spawnX starts at aspect, so a recycled building never lands inside the visible
            // width.
            if (o.near == b.near && o != b) spawnX = Math.max(spawnX, o.x + o.w);
        }
        // These gaps match the spacing seedCity uses for each layer.
        fillBuilding(b, spawnX + (b.near ? 0.25f + rnd.nextFloat() * 0.4f : 0.02f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int wPx = getWidth();
        int hPx = getHeight();
        // Nothing is simulated or drawn before the view has a size.
        if (wPx == 0 || hPx == 0) return;
        float h = hPx;
        float aspect = wPx / h;

        long now = android.os.SystemClock.uptimeMillis();
        // Capping dt at 0.05 s means a stalled frame, say 300 ms, still moves the world and car by
        // only one small step.
        float dt = Math.min(0.05f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // While paused the frame is still drawn, but frozen.
        if (running) step(dt, aspect);

        float groundY = GROUND * h;

        // --- Sky ---
        canvas.drawRect(0, 0, wPx, groundY, sky);

        // --- Buildings: far layer first, then near ---
        for (int i = 0; i < buildings.size(); i++) {
            Building b = buildings.get(i);
            if (!b.near) drawBuilding(canvas, b, h, groundY);
        }
        for (int i = 0; i < buildings.size(); i++) {
            Building b = buildings.get(i);
            if (b.near) drawBuilding(canvas, b, h, groundY);
        }

        // --- Road ---
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(C_ROAD);
        canvas.drawRect(0, groundY, wPx, hPx, paint);
        paint.setColor(C_ROAD_EDGE);
        canvas.drawRect(0, groundY, wPx, groundY + h * 0.006f, paint);
        // Dashed lane line scrolling with the world.
        float dash = h * 0.16f;
        float period = dash * 2f;
        // With h = 1000 px the dash is 160 and the period 320; at distance 1.5, 1500 % 320 = 220,
        // so the first dash starts at −220.
        float offset = (distance * h) % period;
        paint.setColor(0x55FFFFFF);
        float lineY = groundY + h * 0.10f;
        // Starting at −offset lets a partly off-screen dash cover the left edge.
        for (float dx = -offset; dx < wPx; dx += period) {
            canvas.drawRect(dx, lineY, dx + dash, lineY + h * 0.012f, paint);
        }

        // --- Obstacles ---
        for (int i = 0; i < obstacles.size(); i++) {
            drawObstacle(canvas, obstacles.get(i), h, groundY);
        }

        // --- Car ---
        float carLpx = CAR_X * wPx;
        // carY is converted from view heights to pixels above the ground line.
        float carBaseY = groundY - carY * h;
        drawCar(canvas, carLpx, carBaseY, h);

        // --- Sparks ---
        paint.setColor(0xFFFFD554);
        for (int i = 0; i < sparks.size(); i++) {
            Spark s = sparks.get(i);
            float px = s.x * h;
            float py = groundY - s.y * h;
            // Sparks shrink as their life runs down, but never below 30% of full size.
            float sz = 0.008f * h * Math.max(0.3f, s.life);
            canvas.drawRect(px - sz, py - sz, px + sz, py + sz, paint);
        }

        if (crashFlash > 0) {
            paint.setColor(C_RED);
            // setColor also replaces alpha, so the alpha is set afterwards; 90 × crashFlash is at
            // most 90 out of 255.
            paint.setAlpha((int) (90 * crashFlash));
            canvas.drawRect(0, 0, wPx, hPx, paint);
            // Restores full opacity on the shared paint.
            paint.setAlpha(255);
        }

        // Schedule the next frame while the loop is running — see resumeLoop().
        if (running) postInvalidateOnAnimation();
    }

    private void drawBuilding(Canvas canvas, Building b, float h, float groundY) {
        // World x times the pixel height gives pixels, because world units are view heights.
        float x = b.x * h;
        float right = (b.x + b.w) * h;
        float bh = b.h * h;
        paint.setColor(b.near ? C_BUILD_NEAR : C_BUILD_FAR);
        canvas.drawRect(x, groundY - bh, right, groundY, paint);
        paint.setColor(C_WINDOW);
        float cell = 0.035f * h;
        float side = cell * 0.45f;
        long seed = b.seed;
        // Windows sit on a grid with a cell of 0.035 × h, and each lit square is 45% of a cell.
        for (float wy = groundY - bh + cell * 0.6f; wy < groundY - cell; wy += cell) {
            for (float wx = x + cell * 0.5f; wx < right - cell * 0.5f; wx += cell) {
                // The local copy is advanced once per window, so starting again from b.seed on the
                // next frame reproduces the same pattern.
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // The upper bits of the LCG decide which windows are lit.
                if ((seed >>> 60) < 5) {
                    // Only values 0 to 4 of the top four bits pass the test, so about 5 in 16
                    // windows are lit.
                    canvas.drawRect(wx, wy, wx + side, wy + side, paint);
                }
            }
        }
    }

    private void drawObstacle(Canvas canvas, Obstacle o, float h, float groundY) {
        float x = o.x * h;
        float w = o.w * h;
        float oh = o.h * h;
        switch (o.kind) {
            case 0:
                drawCone(canvas, x, w, oh, groundY);
                break;
            case 1:
                // Two cones, each 38% of the width, are placed at both ends of the obstacle.
                drawCone(canvas, x, w * 0.38f, oh, groundY);
                drawCone(canvas, x + w - w * 0.38f, w * 0.38f, oh, groundY);
                break;
            case 2: {
                // Low barrier slung between two stands.
                paint.setColor(0xFF9A9A9A);
                canvas.drawRect(x + w * 0.12f, groundY - oh * 0.55f, x + w * 0.2f, groundY, paint);
                canvas.drawRect(x + w * 0.8f, groundY - oh * 0.55f, x + w * 0.88f, groundY, paint);
                rect.set(x, groundY - oh, x + w, groundY - oh * 0.5f);
                paint.setColor(0xFFFFFFFF);
                canvas.drawRect(rect, paint);
                paint.setColor(C_RED);
                float stripe = w / 5f;
                // Red stripes 0, 2 and 4 go over the white bar, leaving 1 and 3 white.
                for (int s = 0; s < 5; s += 2) {
                    canvas.drawRect(x + s * stripe, rect.top, x + (s + 1) * stripe, rect.bottom, paint);
                }
                break;
            }
            case 3:
            default:
                // Stack of three tires.
                float segH = oh / 3f;
                for (int i = 0; i < 3; i++) {
                    // i = 0 is the bottom tire, and each one above sits segH higher.
                    float sy = groundY - i * segH;
                    rect.set(x, sy - segH, x + w, sy);
                    paint.setColor(C_TIRE);
                    canvas.drawRoundRect(rect, segH * 0.45f, segH * 0.45f, paint);
                    paint.setColor(0xFF3A3D36);
                    // A dark groove band across the middle of each tire.
                    canvas.drawRect(x + w * 0.3f, sy - segH * 0.62f,
                            x + w * 0.7f, sy - segH * 0.38f, paint);
                }
                break;
        }
    }

    private void drawCone(Canvas canvas, float x, float w, float oh, float groundY) {
        // Triangle from the two base corners up to the tip.
        path.reset();
        path.moveTo(x, groundY);
        path.lineTo(x + w * 0.5f, groundY - oh);
        path.lineTo(x + w, groundY);
        path.close();
        paint.setColor(C_CONE);
        canvas.drawPath(path, paint);
        // White reflective band.
        paint.setColor(0xFFFFFFFF);
        // The band lies between 40% and 55% of the cone height and is inset to follow the slanted
        // sides.
        float by = groundY - oh * 0.55f;
        float by2 = groundY - oh * 0.40f;
        float half = w * 0.5f;
        float ti = half * 0.45f;
        path.reset();
        path.moveTo(x + ti, by);
        path.lineTo(x + w - ti, by);
        path.lineTo(x + w - half * 0.6f, by2);
        path.lineTo(x + half * 0.6f, by2);
        path.close();
        canvas.drawPath(path, paint);
        // Base plate.
        paint.setColor(0xFF3A3D36);
        // The base plate reaches 10% of the cone width past each side.
        canvas.drawRect(x - w * 0.1f, groundY - oh * 0.06f, x + w * 1.1f, groundY, paint);
    }

    private void drawCar(Canvas canvas, float x, float bottomY, float h) {
        float cw = CAR_W * h;
        float ch = CAR_H * h;
        float wheelR = WHEEL_R * h;
        // The body is drawn relative to baseY, so the wheels overlap the road line.
        float baseY = bottomY - wheelR * 0.9f; // wheels partly sink into the road

        // Shadow on the road line (shrinks when airborne).
        paint.setColor(0x55000000);
        float shadowY = GROUND * h;
        // At the apex, carY ≈ 0.30 gives 1 − 0.75 = 0.25, which clamps to 0.35, so the shadow's
        // half-width shrinks from 0.45 to about 0.16 of the car width.
        float shadowHalf = 0.45f * Math.max(0.35f, 1f - carY * 2.5f);
        rect.set(x + cw * (0.5f - shadowHalf), shadowY - h * 0.008f,
                x + cw * (0.5f + shadowHalf), shadowY + h * 0.008f);
        canvas.drawOval(rect, paint);

        // A cheap pitch: rotate the car slightly with vertical velocity.
        canvas.save();
        // At takeoff carVy is 1.62, giving −7°, a counter-clockwise nose-up tilt; falling at the
        // same speed gives +7°. Idle and crashed cars stay level.
        float pitch = state == State.RUNNING ? -carVy / JUMP_V * 7f : 0f;
        // Pivots around a point near the body's middle, so the car tilts in place.
        canvas.rotate(pitch, x + cw * 0.5f, baseY - ch * 0.4f);

        // Body — low-poly hatchback: trapezoid cabin, flat-bottom hull.
        path.reset();
        path.moveTo(x + cw * 0.2f, baseY - ch * 0.50f);
        path.lineTo(x + cw * 0.33f, baseY - ch * 1.0f);
        path.lineTo(x + cw * 0.66f, baseY - ch * 1.0f);
        path.lineTo(x + cw * 0.80f, baseY - ch * 0.50f);
        path.close();
        paint.setColor(C_ACCENT_DARK);
        canvas.drawPath(path, paint);

        // Cabin glass.
        path.reset();
        path.moveTo(x + cw * 0.27f, baseY - ch * 0.52f);
        path.lineTo(x + cw * 0.36f, baseY - ch * 0.90f);
        path.lineTo(x + cw * 0.48f, baseY - ch * 0.90f);
        path.lineTo(x + cw * 0.48f, baseY - ch * 0.52f);
        path.close();
        path.moveTo(x + cw * 0.52f, baseY - ch * 0.52f);
        path.lineTo(x + cw * 0.52f, baseY - ch * 0.90f);
        path.lineTo(x + cw * 0.63f, baseY - ch * 0.90f);
        path.lineTo(x + cw * 0.73f, baseY - ch * 0.52f);
        path.close();
        paint.setColor(C_GLASS);
        canvas.drawPath(path, paint);

        // Hull.
        rect.set(x, baseY - ch * 0.55f, x + cw, baseY);
        paint.setColor(C_ACCENT);
        canvas.drawRoundRect(rect, ch * 0.18f, ch * 0.18f, paint);
        // Headlight + taillight.
        paint.setColor(0xFFFFF4C2);
        canvas.drawRect(x + cw * 0.94f, baseY - ch * 0.45f, x + cw, baseY - ch * 0.30f, paint);
        paint.setColor(C_RED);
        canvas.drawRect(x, baseY - ch * 0.45f, x + cw * 0.05f, baseY - ch * 0.30f, paint);
        // Headlight beam.
        paint.setColor(0x22FFF4C2);
        path.reset();
        path.moveTo(x + cw, baseY - ch * 0.4f);
        path.lineTo(x + cw * 2.2f, baseY + ch * 0.1f);
        path.lineTo(x + cw * 2.2f, baseY - ch * 0.75f);
        path.close();
        canvas.drawPath(path, paint);

        // Wheels (with rotating spokes).
        float spin = (float) Math.toDegrees(distance / WHEEL_R) % 360f;
        // Drawn before restore(), so the wheels tilt with the body.
        drawWheel(canvas, x + cw * 0.22f, bottomY - wheelR, wheelR, spin);
        drawWheel(canvas, x + cw * 0.78f, bottomY - wheelR, wheelR, spin);

        canvas.restore();
    }

    private void drawWheel(Canvas canvas, float cx, float cy, float r, float spin) {
        paint.setColor(C_TIRE);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xFF8A8F84);
        canvas.drawCircle(cx, cy, r * 0.55f, paint);
        canvas.save();
        canvas.rotate(spin, cx, cy);
        paint.setColor(C_TIRE);
        // Two crossed bars rotated by spin form the spokes.
        canvas.drawRect(cx - r * 0.5f, cy - r * 0.09f, cx + r * 0.5f, cy + r * 0.09f, paint);
        canvas.drawRect(cx - r * 0.09f, cy - r * 0.5f, cx + r * 0.09f, cy + r * 0.5f, paint);
        canvas.restore();
    }

    private void jump() {
        // The 0.001 tolerance treats a car resting on the ground as grounded.
        if (carY <= 0.001f) {
            carVy = JUMP_V;
            bufferedJump = 0;
        } else {
            bufferedJump = JUMP_BUFFER; // chain right after landing
        }
    }

    /**
     * Read-only view of the current state and score for callers.
     */
    public State state() { return state; }

    public int score() { return score; }

    public void setListener(Listener l) { listener = l; }
}
