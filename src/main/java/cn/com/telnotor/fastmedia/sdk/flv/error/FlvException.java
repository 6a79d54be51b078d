/*
 * Checked exception carrying only a message; UnsupportedTypeException extends it.
 */
package cn.com.telnotor.fastmedia.sdk.flv.error;

public class FlvException extends Exception {

	public FlvException(String message) {
		super(message);
	}
}
