package unnamed;

public final class Packet {

    public byte slot;
    public byte command;
    public byte team;
    public byte[][] payloads;
    public byte[] payloadLengths;
    public byte flags;

    public Packet() {
    }

    public Packet(int capacity) {

        this.payloadLengths = new byte[capacity];
        this.payloads = new byte[capacity][];
    }

    /**
     * The wire layout, one packet per L2CAP frame (both sides use it):
     * [command][team][slot][flags][n] then n times [length][length bytes].
     */
    public byte[] encode() {

        // The no-argument constructor leaves the arrays null, which encodes as zero payloads.
        int count = this.payloadLengths == null ? 0 : this.payloadLengths.length;
        // The header takes 5 bytes, plus one length byte and the data for each payload. For
        // example, payloads of 4 and 1 bytes give 5 + 5 + 2 = 12.
        int size = 5;
        for (int i = 0; i < count; i++) {
            size += 1 + payloadLength(i);
        }
        byte[] data = new byte[size];
        data[0] = this.command;
        data[1] = this.team;
        data[2] = this.slot;
        data[3] = this.flags;
        data[4] = (byte) count;
        int pos = 5;
        for (int i = 0; i < count; i++) {
            int length = payloadLength(i);
            data[pos++] = (byte) length;
            if (length > 0) {
                System.arraycopy(this.payloads[i], 0, data, pos, length);
                pos += length;
            }
        }
        return data;
    }

    private int payloadLength(int i) {

        // Null or non-positive lengths encode as empty. The length is also capped at the array
        // size.
        if (this.payloads[i] == null || this.payloadLengths[i] <= 0) {
            return 0;
        }
        return Math.min(this.payloadLengths[i], this.payloads[i].length);
    }

    /** Reads a packet written by encode(); null if the frame is malformed. */
    public static Packet decode(byte[] data, int size) {

        if (data == null || size < 5) {
            return null;
        }
        // The count is read unsigned, but each length is read signed, so lengths above 127 are
        // rejected.
        int count = data[4] & 0xFF;
        Packet packet = new Packet(count);
        packet.command = data[0];
        packet.team = data[1];
        packet.slot = data[2];
        packet.flags = data[3];
        // Bytes past the last payload within size are ignored.
        int pos = 5;
        for (int i = 0; i < count; i++) {
            if (pos >= size) {
                return null;
            }
            int length = data[pos++];
            if (length < 0 || pos + length > size) {
                return null;
            }
            packet.payloadLengths[i] = (byte) length;
            packet.payloads[i] = new byte[length];
            System.arraycopy(data, pos, packet.payloads[i], 0, length);
            pos += length;
        }
        return packet;
    }
}
