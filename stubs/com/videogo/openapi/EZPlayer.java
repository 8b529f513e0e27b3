/*
 * Stand-in for the EZVIZ camera video SDK, which can't be had here: a player that draws a plain
 * test picture (camera id, quality level, time) on its surface and reports play success to its
 * handler.
 */
package com.videogo.openapi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.exception.BaseException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EZPlayer {
    private final String cameraId;
    private SurfaceHolder holder;
    private Handler handler;
    private boolean playing;
    private boolean sound;
    private EZConstants.EZVideoLevel level = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;

    EZPlayer(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        this.holder = holder;
        if (playing) {
            drawFrame();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean startRealPlay() {
        playing = true;
        // One frame is drawn per call, so the shown time stays fixed until the next start or
        // surface change, unlike the SDK's live stream.
        drawFrame();
        if (handler != null) {
            // Success is posted at once and MSG_REALPLAY_PLAY_FAIL never is, whereas the SDK posts
            // one or the other after the stream connects or fails.
            handler.sendEmptyMessage(EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS);
        }
        return true;
    }

    public boolean stopRealPlay() {
        playing = false;
        return true;
    }

    public void release() {
        playing = false;
        holder = null;
        handler = null;
    }

    public boolean openSound() {
        sound = true;
        return true;
    }

    public boolean closeSound() {
        sound = false;
        return true;
    }

    public boolean setVideoLevel(EZConstants.EZVideoLevel level) throws BaseException {
        if (!playing) {
            throw new BaseException("not playing", 103);
        }
        this.level = level;
        return true;
    }

    private void drawFrame() {
        if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.rgb(0x20, 0x24, 0x28));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(Math.max(16, canvas.getWidth() / 24f));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            canvas.drawText(cameraId + "  " + level.name(), 24, canvas.getHeight() / 2f, paint);
            canvas.drawText(time + (sound ? "  ♪" : ""), 24, canvas.getHeight() / 2f + paint.getTextSize() * 1.5f, paint);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
