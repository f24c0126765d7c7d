/* Stand-in for JSR-82's BluetoothStateException (BlueCove's Android build isn't served). */
package javax.bluetooth;

import java.io.IOException;

public class BluetoothStateException extends IOException {
}
