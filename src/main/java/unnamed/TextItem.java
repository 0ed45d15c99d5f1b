package unnamed;

// The text class under the name Game, BluetoothController and PlayerState use; everything is in Label.
public class TextItem extends Label {
	public TextItem(String text) {
		super(text);
	}

	public TextItem(short[] codes) {
		super(codes);
	}
}
