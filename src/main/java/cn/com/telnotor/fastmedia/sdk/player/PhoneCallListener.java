/*
 * Pauses playback for phone calls. When a call rings, it saves the player's current state and
 * stops the player. When the line returns to idle, it starts a new prepare if the saved state was
 * an active one. Answering the call changes nothing.
 */
package cn.com.telnotor.fastmedia.sdk.player;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

class PhoneCallListener extends PhoneStateListener {
	final FWLivePlayer player;

	PhoneCallListener(FWLivePlayer player) {
		super();
		this.player = player;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			// 閒置狀態
			Log.d(FWLivePlayer.TAG, "TelephonyManager.CALL_STATE_IDLE -----");
			// 通話結束繼續播放
			if (player.callState == PlayerState.PLAYING
					|| player.callState == PlayerState.BUFFERING
					|| player.callState == PlayerState.CONNECTING
					|| player.callState == PlayerState.REBUFFERING) {
				player.sendPrepare();
			}
			break;

		case TelephonyManager.CALL_STATE_RINGING:
			// 电话铃响的时候响应
			Log.d(FWLivePlayer.TAG, "TelephonyManager.CALL_STATE_RINGING -----");
			// 來電時暫停播放記錄當前的狀態
			player.callState = FWLivePlayer.playerState;
			player.stop();
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:
			// 接听电话后响应
			Log.d(FWLivePlayer.TAG, "TelephonyManager.CALL_STATE_OFFHOOK -----");
			break;
		}
		super.onCallStateChanged(state, incomingNumber);
	}
}
