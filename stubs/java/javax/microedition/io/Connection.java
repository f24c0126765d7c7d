/*
 * Stand-in for the JSR-82 Connection of BlueCove (its Android build isn't served): see
 * javax.bluetooth.Radio.
 */
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
	void close() throws IOException;
}
