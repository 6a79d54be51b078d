/*
 * Sends message 10 to refresh statistics; PlayerHandler schedules it every second after a
 * one-second delay.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import java.util.TimerTask;

class StatsTimerTask extends TimerTask {

    final PlayerHandler handler;

    StatsTimerTask(PlayerHandler handler) {
        super();
        this.handler = handler;
    }

    public void run() {
        handler.sendEmptyMessage(10); //播放信息统计更新
    }
}
