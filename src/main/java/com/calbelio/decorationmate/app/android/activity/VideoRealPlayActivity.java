/*
 * Plays a live stream from one camera on a SurfaceView through the EZOpenSDK player. onCreate
 * reads the camera serial from the projectObject extra and fetches an access token on a worker
 * thread. It then sets the token on the SDK on the UI thread and calls loadCameraInfo, which looks
 * the camera up on another worker and calls startPlay if it is online. The player reports results
 * through the shared handler, which reveals the view, switches quality, restarts or closes the
 * screen. Two tick timers started in onCreate close the screen if playback has not begun within
 * authTimeoutSec seconds, and after signalTimeoutSec seconds in any case.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.SharedPrefs;
import com.calbelio.decorationmate.commons.http.RequestException;
import com.calbelio.decorationmate.net.TickerThread;
import com.calbelio.decorationmate.net.VolleyHelper;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.Utils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRealPlayActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    /**
     * Current SDK player; startPlay stops and releases any previous one before creating a new one,
     * and onDestroy releases it.
     */
    private EZPlayer player;
    /**
     * Written on the loadCameraInfo worker thread and read on the UI thread; stays null until that
     * lookup returns.
     */
    private EZCameraInfo cameraInfo;


    private AVLoadingIndicatorView loadingView;
    private View logoLayout;
    private SurfaceView surfaceView;
    private TextView progressText;

    private SurfaceHolder surfaceHolder;

    /**
     * The access token is set on this instance before loadCameraInfo runs, so the camera lookup
     * and createPlayer run after the token is set.
     */
    private EZOpenSDK sdk = null;

    private TickerThread signalTimer;

    private TickerThread authTimer;

    /**
     * Camera serial from the projectObject extra; stays null if the camera object or its serial
     * cannot be read.
     */
    private String serial = null;

    private boolean hdMode = true;

    /**
     * When false at the first successful play, the handler switches to balanced quality; a
     * successful switch sets it true.
     */
    private boolean hdSelected = false;

    private final int signalTimeoutSec = 300;

    private final int authTimeoutSec = 20;


    private JSONObject projectObject;

    /**
     * Set by finish, so a later final tick of the signal timer closes the screen without the
     * unstable-signal toast.
     */
    private boolean stopped = false;

    /**
     * Set on the first successful play; the auth timer reads it to decide whether to give up.
     */
    private boolean playing = false;

    /**
     * Set in onDestroy so a late startPlay call does not create a player for a finished screen.
     */
    private boolean destroyed = false;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_real_play);
        try {
            // A JSONException from a missing camera object or serial is caught below and only
            // printed, so the screen goes on with serial still null.
            projectObject = new JSONObject(this.getIntent().getStringExtra("projectObject"));
            JSONObject cameraObject = projectObject.getJSONObject("camera");
            serial = cameraObject.getString("serial");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        logoLayout = findViewById(R.id.layLogo);



        loadingView = (AVLoadingIndicatorView)findViewById(R.id.pb_play);
        progressText = (TextView)findViewById(R.id.txtProgress);


        surfaceView = (SurfaceView)findViewById(R.id.sv_play);

        surfaceHolder = surfaceView.getHolder();
        // Lets surfaceCreated hand a recreated surface to a player that already exists.
        surfaceHolder.addCallback(this);

        //获取屏幕显示参数
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        String mode = SharedPrefs.getString(this, "PLAY_MODE", "HD");
        // hdMode is fixed at true, so this reduces to mode equals HD: a stored HD gives true, and
        // any other stored value gives false, which makes the success handler switch to balanced
        // quality.
        hdSelected = hdMode == mode.equals("HD");
        // The stored preference is written back as it was read, so the user's choice is kept.
        SharedPrefs.putString(this, "PLAY_MODE", mode);

        sdk = EZOpenSDK.getInstance();

        // The token request is blocking network I/O, so it runs off the UI thread; the result is
        // posted to the decor view so setAccessToken and loadCameraInfo run on the UI thread.
        new Thread() {
            public void run() {
                try {

                    final String accessToken = fetchAccessToken(ApiConfig.ezvizAppId, ApiConfig.ezvizAppSecret);
                    VideoRealPlayActivity.this.getWindow().getDecorView().post(new Runnable() {
                        public void run() {
                            sdk.setAccessToken(accessToken);
                            loadCameraInfo();
                        }
                    });

                } catch (final Exception e) {

                    AppLogger.logException("err", e);
                    // The alert is shown on the UI thread; this catch runs on the worker.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogUtils.showAlert(VideoRealPlayActivity.this, e.getMessage());
                        }
                    });


                }
            }
        }.start();

        // Both timers start here, so the auth timeout also covers the token fetch and the camera
        // lookup.
        startSignalTimer();
        startAuthTimer();

    }

    private void startAuthTimer() {
        authTimer = new TickerThread(authTimeoutSec, TimeUnit.SECONDS, 1);
        authTimer.setListener(new TickerThread.TickListener() {
            @Override
            public void onTick(final int i) {

                VideoRealPlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Worked example: with authTimeoutSec 20, countdown reaches 0 at tick
                        // index 19 (20 - 19 - 1); if playing is still false then, a timeout toast
                        // is shown and the screen closes.
                        int countdown = authTimeoutSec - i - 1;
                        if(countdown <= 0 && !playing) {
                            DialogUtils.showToast(VideoRealPlayActivity.this, "连接到摄像头超时，请稍后再试。");
                            finish();
                        }
                    }
                });

            }
        });
        authTimer.start();

    }

    private void startSignalTimer() {
        signalTimer = new TickerThread(signalTimeoutSec, TimeUnit.SECONDS, 1);
        signalTimer.setListener(new TickerThread.TickListener() {
            @Override
            public void onTick(final int i) {

                VideoRealPlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With signalTimeoutSec 300, countdown reaches 0 at tick index 299 and the
                        // screen closes even while playing; the toast is skipped when finish has
                        // already run.
                        int countdown = signalTimeoutSec - i - 1;
                        if(countdown <= 0) {
                            if(!stopped) {
                                DialogUtils.showToast(VideoRealPlayActivity.this, "当前信号不稳定，请稍后再试。");
                            }
                            finish();
                        }
                    }
                });

            }
        });
        signalTimer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cameraInfo is set only after loadCameraInfo returns, so until then play starts from that
        // method instead; later resumes restart the stream that onStop stopped.
        if(cameraInfo != null) {
            startPlay(cameraInfo);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // Stops the stream but keeps the player, so the startPlay in onResume can release it
            // and play again.
            player.stopRealPlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the player is released, so any startPlay that runs afterwards returns at
        // once.
        destroyed = true;
        if (player != null) {
            player.stopRealPlay();
            player.release();
        }
    }

    @Override
    public void finish() {
        super.finish();
        try
        {
            // finish is reached from timer ticks, handler messages and the back key, so every one
            // of these paths stops the signal timer here.
            signalTimer.interrupt();
            stopped = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Back is consumed: the SDK session is logged out and the screen is closed instead of
        // running the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            sdk.logout();
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Run for both success and failure messages, so the loading indicator never stays up after the
     * player reports.
     */
    private void showPlayerView() {
        loadingView.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        logoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Built with no Looper while the activity is created on the main thread, so every message here
     * runs on the UI thread, including the ones the player sends after setHandler.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1234567:
                    showPlayerView();
                    DialogUtils.showToast(VideoRealPlayActivity.this, "没有找到设备");
                    finish();
                    break;
                // Posted by startPlay when no player can be created or starting it throws.
                case 1234568:
                    showPlayerView();
                    DialogUtils.showToast(VideoRealPlayActivity.this, "播放失败");
                    finish();
                    break;
                // Posted by switchVideoLevel after a successful quality change, so the stream
                // restarts at the new level.
                case 105:
                    restartPlay();
                    break;
                case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL:
                    showPlayerView();
                    DialogUtils.showToast(VideoRealPlayActivity.this, "视频播放失败");
                    player.stopRealPlay();
                    finish();
                    break;
                // Marks playing so the auth timer no longer closes the screen. Because a
                // successful switch sets hdSelected true, the restarted stream does not switch
                // again.
                case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS:
                    showPlayerView();
                    playing = true;
                    if (!hdSelected) {
                        switchVideoLevel(EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED);
                    }
                    break;
                // Posted by loadCameraInfo when the lookup throws.
                case 0:
                    DialogUtils.showToast(VideoRealPlayActivity.this, "获取摄像头失败。");
                    finish();
                    break;
            }
        }
    };


    private void loadCameraInfo() {
        new Thread()
        {
            public void run() {
                try {
                    cameraInfo = sdk.getCameraInfo(serial);
                    // Only online status 1 counts as playable; a null result or any other status
                    // shows the offline toast and closes the screen.
                    if(cameraInfo != null && cameraInfo.getOnlineStatus() == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraInfo == null)
                                    handler.sendEmptyMessage(1234567);
                                else
                                    startPlay(cameraInfo);
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showToast(VideoRealPlayActivity.this, "设备不在线");
                                finish();
                            }
                        });
                    }
                }
                catch (Exception e) {
                    AppLogger.logException("err", e);
                    handler.sendEmptyMessage(0);
                }
            }
        }
        .start();
    }

    private void startPlay(EZCameraInfo cameraInfo) {
        // onResume or a restart can call this after onDestroy; returning here avoids creating a
        // player then.
        if (destroyed) {
            return;
        }
        try {
            // Only one player is kept: the old one is stopped and released before a new one
            // replaces it.
            if (player != null) {
                player.stopRealPlay();
                player.release();
            }
            loadingView.setVisibility(View.VISIBLE);
            player = sdk.createPlayer(VideoRealPlayActivity.this, cameraInfo.getCameraId());
            if (player == null)
            {
                handler.sendEmptyMessage(1234568);
            } else {
                player.setSurfaceHold(surfaceView.getHolder());
                // The player reports play success or failure through handler, which drives the
                // rest of the flow.
                player.setHandler(handler);
                player.startRealPlay();
                player.openSound();
            }
        }
        catch(Exception e) {
            handler.sendEmptyMessage(1234568);
            AppLogger.logException("err", e);
        }
    }

    private String fetchAccessToken(String appkey, String secret) throws RequestException, JSONException {
        String url = ApiConfig.EZVIZ_TOKEN_URL;
        // The request runs synchronously and returns the body directly, so this must be called off
        // the UI thread, as onCreate does.
        String result = VolleyHelper.createRequest(url)
                .addParam("appKey", appkey)
                .addParam("appSecret", secret)
                .execute()
                .body();

        JSONObject jsonObject = new JSONObject(result);
        JSONObject data = jsonObject.getJSONObject("data");
        // getJSONObject throws if data is missing or not an object, so the fallback below is
        // reached only when the data object lacks accessToken, and it then returns that object as
        // text.
        if(data != null && data.has("accessToken"))
            return data.getString("accessToken");

        return jsonObject.getString("data");

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Before startPlay there is no player; startPlay attaches the holder itself.
        if(player != null)
            player.setSurfaceHold(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    private void switchVideoLevel(final EZConstants.EZVideoLevel qualityMode) {

        // Without a network the change is not attempted and a toast is shown instead.
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            Utils.showToast(this, R.string.realplay_set_fail_network);
        } else if (player != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on a worker thread. Success sets hdSelected and posts 105 to
                        // restart the stream, while an exception is posted as a play failure,
                        // which closes the screen.
                        boolean isSuccess = player.setVideoLevel(qualityMode);
                        if(isSuccess) {
                            hdSelected = true;
                            handler.sendEmptyMessage(105);
                        }
                        AppLogger.logInfo("设置播放模式:" + isSuccess);
                    } catch (BaseException e) {
                        AppLogger.logException("err", e);
                        handler.sendEmptyMessage(EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL);
                    }
                }
            }).start();
        }
    }

    private void restartPlay()
    {
        if (player != null) {
            // Runs on the handler's UI thread: it stops the stream, waits 500 ms, then startPlay
            // releases the stopped player and creates a fresh one.
            player.stopRealPlay();
            SystemClock.sleep(500L);
            startPlay(cameraInfo);
        }
    }
}
