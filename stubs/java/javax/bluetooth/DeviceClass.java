/* Stand-in for JSR-82's DeviceClass (BlueCove's Android build isn't served). */
package javax.bluetooth;

public class DeviceClass {
}
