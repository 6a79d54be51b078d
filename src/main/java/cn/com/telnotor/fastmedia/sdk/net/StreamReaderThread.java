/*
 * Runs one download on its own thread. It connects with the configured poll timeout, marks the
 * shared player state BUFFERING and hands the stream to FlvReader.readStream. A failed connect is
 * reported to the callback as error 1 instead. interrupt closes the connector from the calling
 * thread, and the finally block in run closes it again when reading returns.
 */
package cn.com.telnotor.fastmedia.sdk.net;

import android.os.Handler.Callback;

import cn.com.telnotor.fastmedia.sdk.flv.FlvReader;
import cn.com.telnotor.fastmedia.sdk.player.FWLivePlayer;
import cn.com.telnotor.fastmedia.sdk.player.InterruptibleThread;
import cn.com.telnotor.fastmedia.sdk.player.PlayerConfig;
import cn.com.telnotor.fastmedia.sdk.player.PlayerState;
import cn.com.telnotor.fastmedia.sdk.util.ErrorNotifier;

import java.io.DataInputStream;
import java.lang.ref.WeakReference;

public class StreamReaderThread extends InterruptibleThread {
	/**
	 * Held weakly so this thread does not keep the callback alive; interrupt drops it altogether.
	 */
	WeakReference callback;
	FlvReader consumer;
	String url;
	HttpStreamConnector connector;

	public StreamReaderThread(FlvReader consumer, String url, Callback callback) {
		this.consumer = consumer;
		this.url = url;
		this.callback = new WeakReference(callback);
	}

	public void run() {
		connector = new HttpStreamConnector();
		DataInputStream stream = null;
		try {
			stream = connector.connect(url, PlayerConfig.pollTimeoutMs);
			if (stream == null) {
				ErrorNotifier.sendMessage(callback, 1);
				return;
			}
			FWLivePlayer.playerState = PlayerState.BUFFERING;
			consumer.readStream(stream, stopped);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			connector.close();
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		// The connector is still null if interrupt comes before run has started.
		if (connector != null) {
			connector.close();
		}
		callback = null;
	}

	public long getBytesRead() {
		if (consumer != null) {
			return consumer.getBytesRead();
		}
		return 0;
	}
}
