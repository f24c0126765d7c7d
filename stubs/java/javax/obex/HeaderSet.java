/* Stand-in for JSR-82's OBEX HeaderSet (BlueCove's Android build isn't served). */
package javax.obex;

import java.io.IOException;

public interface HeaderSet {
	Object getHeader(int headerID) throws IOException;

	void setHeader(int headerID, Object headerValue);
}
