package com.calbelio.decorationmate.net;

import java.util.concurrent.TimeUnit;

/**
 * 计数器
 */
public class TickerThread extends Thread {
    private TickListener listener;
    private int count;
    private TimeUnit unit;
    private int interval;

    /**
     * 获取计时器实例
     */
    public TickerThread(int count, TimeUnit unit, int interval) {
        this.count = count;
        this.unit = unit;
        this.interval = interval;
    }

    /**
     * Set listener
     */
    public TickerThread setListener(TickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void run() {
        // Calls onTick with 0..count-1, each after one interval. An interrupt stops the ticks.
        for (int i = 0; i < count; i ++) {
            try {
                unit.sleep(interval);
                if (listener != null)
                    listener.onTick(i);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * 计数监听器
     */
    public static interface TickListener {

        /**
         * 计数
         * @param count
         *      当前计数
         */
        void onTick(int count);
    }
}
