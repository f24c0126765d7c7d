/* Stand-in for JSR-82's OBEX ServerRequestHandler (BlueCove's Android build isn't served). */
package javax.obex;

public class ServerRequestHandler {
	public int onConnect(HeaderSet request, HeaderSet reply) {
		return ResponseCodes.OBEX_HTTP_OK;
	}

	public void onDisconnect(HeaderSet request, HeaderSet reply) {
	}

	public int onPut(Operation op) {
		return ResponseCodes.OBEX_HTTP_OK;
	}

	public int onGet(Operation op) {
		return ResponseCodes.OBEX_HTTP_OK;
	}
}
