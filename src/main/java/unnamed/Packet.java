package unnamed;

public final class Packet {

    public byte slot;
    public byte command;
    public byte reserved;
    public byte[][] payloads;
    public byte[] payloadLengths;
    public byte flags;

    public Packet() {
    }

    public Packet(int capacity) {

        this.payloadLengths = new byte[capacity];
        this.payloads = new byte[capacity][];
    }
}
