package com.calbelio.decorationmate.app.android.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UpdateService extends IntentService {
    /**
     * The string only names the worker thread that runs onHandleIntent.
     */
    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {



    }

    //当intent传递过来，就会调用onStartCommand（）并回调onHandleIntent()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //调用默认操作，继续跑这个服务
        super.onStartCommand(intent, START_REDELIVER_INTENT, startId);
        // START_REDELIVER_INTENT makes the system restart the service and hand back the last
        // intent if the process is killed before the work finishes.
        return START_REDELIVER_INTENT;
    }
}
