/*
 * Stand-in for the JSR-82 Connector of BlueCove (its Android build isn't served): opens OBEX
 * services and sessions on the in-process radio, javax.bluetooth.Radio.
 */
package javax.microedition.io;

import java.io.IOException;

import javax.bluetooth.Radio;

public class Connector {
	public static Connection open(String sURL) throws IOException {
		return Radio.open(sURL);
	}
}
