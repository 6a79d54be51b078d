/*
 * Lifecycle states held in the static FWLivePlayer.playerState field.
 */
package cn.com.telnotor.fastmedia.sdk.player;

public enum PlayerState {
	ERROR,
	READY,
	CONNECTING,
	BUFFERING,
	PLAYING,
	REBUFFERING,
	STOPING,
	STOPED
}
