package com.meldarex.mobile.game;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Поверхность для вывода кадров трансляции в GL-текстуру через SurfaceTexture.
 * Поступающие кадры считаются на отдельном потоке.
 */
public final class ScreenSurface {

    private final float[] matrix = new float[16];
    /**
     * Incremented on the listener thread and read from others, hence atomic.
     */
    private final AtomicLong frames = new AtomicLong();

    private SurfaceTexture texture;
    private Surface surface;
    private HandlerThread listenerThread;

    public ScreenSurface(int textureId, int width, int height) {
        texture = new SurfaceTexture(textureId);
        texture.setDefaultBufferSize(width, height);

        surface = new Surface(texture);

        listenerThread = new HandlerThread("ScreenFrames");
        listenerThread.start();

        // слушатель только считает кадры
        texture.setOnFrameAvailableListener(
                t -> frames.incrementAndGet(),
                new Handler(listenerThread.getLooper())
        );
    }

    public long getFrameCount() {
        return frames.get();
    }

    /** Забирает последний кадр в текстуру; false, если это не удалось. */
    public boolean updateTexImage() {
        try {
            // Must run on the thread whose GL context owns textureId. Failure is reported as false
            // rather than thrown.
            texture.updateTexImage();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Матрица преобразования текстурных координат последнего кадра. */
    public float[] getTransformMatrix() {
        // The same array is overwritten on every call. A caller that keeps the matrix must copy
        // it.
        texture.getTransformMatrix(matrix);
        return matrix;
    }

    /** Время последнего кадра в наносекундах. */
    public long getTimestamp() {
        return texture.getTimestamp();
    }

    /**
     * Снимает слушатель кадров, останавливает его поток и освобождает Surface и SurfaceTexture.
     */
    public void release() {
        if (texture != null) {
            // The listener is detached before its thread quits, so no callback is posted to a dead
            // looper.
            texture.setOnFrameAvailableListener(null);
        }

        if (listenerThread != null) {
            listenerThread.quitSafely();
            listenerThread = null;
        }

        // The Surface is released before the SurfaceTexture it was created from. After release,
        // getSurface returns null.
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (texture != null) {
            texture.release();
            texture = null;
        }

    }

    public Surface getSurface() {
        return surface;
    }
}
