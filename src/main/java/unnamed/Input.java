package unnamed;

// The key state under the name Game and BluetoothController use; everything is in Director.
public final class Input extends Director {
}
