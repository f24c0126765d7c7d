/* Stand-in for JSR-82's OBEX Operation (BlueCove's Android build isn't served). */
package javax.obex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

public interface Operation extends Connection {
	HeaderSet getReceivedHeaders() throws IOException;

	void sendHeaders(HeaderSet headers) throws IOException;

	InputStream openInputStream() throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;
}
