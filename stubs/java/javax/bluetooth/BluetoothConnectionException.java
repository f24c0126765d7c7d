/* Stand-in for JSR-82's BluetoothConnectionException (BlueCove's Android build isn't served). */
package javax.bluetooth;

import java.io.IOException;

public class BluetoothConnectionException extends IOException {
}
