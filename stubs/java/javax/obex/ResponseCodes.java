/* Stand-in for JSR-82's OBEX ResponseCodes (BlueCove's Android build isn't served). */
package javax.obex;

public class ResponseCodes {
	public static final int OBEX_HTTP_OK = 0xA0;
	public static final int OBEX_HTTP_INTERNAL_ERROR = 0xD0;
}
