/*
 * Opens an HTTP stream for the reader thread. connect resolves the host, records its address in
 * Stats, opens the connection and wraps its input stream, and close tears both down. The
 * connection and stream fields are the state the two methods share, and StreamReaderThread calls
 * close both from interrupt and after reading ends.
 */
package cn.com.telnotor.fastmedia.sdk.net;

import android.util.Log;

import cn.com.telnotor.fastmedia.sdk.player.PlayerConfig;
import cn.com.telnotor.fastmedia.sdk.util.Stats;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class HttpStreamConnector {
	private static final String TAG = HttpStreamConnector.class
			.getSimpleName();
	private DataInputStream stream;
	private HttpURLConnection connection;
	
	/**
	 * Returns null when the connection fails or gives no input stream. Each IOException also
	 * increments PlayerConfig.connectFailCount, which getConnectFailPercent uses as its failure count.
	 */
	public DataInputStream connect(String url, int timeout) {
		Log.d(TAG, "url = " + url);
		try {
			URL listenURL = new URL(url);
			// The lookup only feeds Stats.serverIp; an unknown host throws an IOException here and
			// is counted as a failed connect, as is a malformed URL.
			InetAddress inetAddress = InetAddress.getByName(listenURL
					.getHost());
			if (inetAddress != null) {
				Stats.serverIp = inetAddress.getHostAddress();
			} else {
				Stats.serverIp = "";
			}
			connection = (HttpURLConnection) listenURL.openConnection();
			// A timeout of zero or less leaves the connection's default timeouts in place.
			if (timeout > 0) {
				connection.setReadTimeout(timeout);
				connection.setConnectTimeout(timeout);
			}
			if (connection != null) {
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				if (inputStream != null) {
					this.stream = new DataInputStream(inputStream);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			PlayerConfig.connectFailCount++;
			close();
		}
		return stream;
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		if (this.stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// close is not interest.
				e.printStackTrace();
			}
			// Both fields are nulled, so a second close, such as one from interrupt followed by
			// one from the reader's finally block, does nothing.
			stream = null;
		}
	}
}
