package unnamed;

/** Decides whether BluetoothController may queue a packet for sending. */
public final class Validator {

    private Validator() {
    }

    /**
     * A payload must fit its length byte (0..127; a longer one has wrapped negative) and there must be
     * a link to send on: the host needs a running server with a joined phone, a joining phone its host.
     */
    public static boolean isValid(int payloadLength) {

        if (payloadLength < 0 || payloadLength > Byte.MAX_VALUE) {
            return false;
        }
        // Role 1 is checked against the server, and every other role against the client link.
        if (BluetoothController.role == 1) {
            return ServerBase.isOpen();
        }
        return BluetoothClient.isLinked();
    }
}
