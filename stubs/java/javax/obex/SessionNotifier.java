/* Stand-in for JSR-82's OBEX SessionNotifier (BlueCove's Android build isn't served). */
package javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SessionNotifier extends Connection {
	Connection acceptAndOpen(ServerRequestHandler handler) throws IOException;
}
