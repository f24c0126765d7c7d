/* Stand-in for JSR-82's OBEX HeaderSet (BlueCove's Android build isn't served). */
package javax.obex;

import java.io.IOException;

public interface HeaderSet {
	int NAME = 0x01;
	int LENGTH = 0xC3;

	Object getHeader(int headerID) throws IOException;

	void setHeader(int headerID, Object headerValue);
}
