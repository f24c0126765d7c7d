/* Stand-in for JSR-82's OBEX ClientSession (BlueCove's Android build isn't served). */
package javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface ClientSession extends Connection {
	HeaderSet createHeaderSet();

	HeaderSet connect(HeaderSet headers) throws IOException;

	Operation put(HeaderSet headers) throws IOException;

	HeaderSet disconnect(HeaderSet headers) throws IOException;
}
