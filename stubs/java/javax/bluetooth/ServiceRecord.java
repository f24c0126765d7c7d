/* Stand-in for JSR-82's ServiceRecord (BlueCove's Android build isn't served). */
package javax.bluetooth;

public interface ServiceRecord {
	String getConnectionURL(int requiredSecurity, boolean mustBeMaster);
}
