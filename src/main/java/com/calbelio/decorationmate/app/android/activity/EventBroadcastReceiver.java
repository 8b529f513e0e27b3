/*
 * Turns every broadcast it receives into a SET_UNREAD_COUNT event posted on the default EventBus.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbelio.decorationmate.app.commons.Event;

import org.greenrobot.eventbus.EventBus;

class EventBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent's action and extras are never read, so every delivery produces the same event
        // with no data.
        Event event = new Event(Event.SET_UNREAD_COUNT);
        // 利用EventBus广播事件
        EventBus.getDefault().post(event);
    }
}
