package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.UUID;

/**
 * Host side of a Bluetooth game: one slot per joined phone, each an L2CAP link.
 * BluetoothServer accepts the links; the poller thread calls pollSlot for every slot.
 * Host to phones: every packet queued in BluetoothController.outgoingMessages goes to every link
 * (123 and 124 only to the link named by their slot). Phones to host: into the incoming queue.
 */
public class ServerBase {

    /** The game's service id; the joining side searches for the same one. */
    public static final UUID SERVICE_UUID = new UUID("6A1F3C2E9B7D4E508C11A2B3C4D5E6F7", false);

    /** Control commands handled by the link layer itself. */
    static final byte KEEP_ALIVE = 0;
    static final byte LEAVING = 6;
    /** A link that stays silent this long is dropped; each side sends a keep-alive when idle. */
    static final long LINK_TIMEOUT = 20000L;
    static final long KEEP_ALIVE_INTERVAL = 1000L;

    private static ServerBase current = null;

    protected volatile boolean stopped = false;
    public byte maxSlots;
    public byte connectionCount;
    public L2CAPConnection[] connections;
    public short[] receiveMtus;
    public short[] transmitMtus;
    public boolean[] slotActive;
    /** Last time a packet came in on the slot. */
    public long[] lastHeard;
    /** Last time a packet went out on the slot (0: never). */
    public long[] lastSent;
    private Vector[] outboxes;

    protected final void setSlotCount(byte count) {

        // BluetoothController indexes the slots up to maxPlayers - 1
        int size = Math.max(count, BluetoothController.maxPlayers);
        this.maxSlots = count;
        this.connectionCount = 0;
        this.connections = new L2CAPConnection[size];
        this.receiveMtus = new short[size];
        this.transmitMtus = new short[size];
        this.slotActive = new boolean[size];
        this.lastHeard = new long[size];
        this.lastSent = new long[size];
        this.outboxes = new Vector[size];
        for (int slot = 0; slot < size; slot++) {
            this.outboxes[slot] = new Vector();
        }
        BluetoothController.linkFailed = false;
        current = this;
    }

    /** True while a host session runs with at least one joined phone. */
    static boolean isOpen() {

        ServerBase server = current;
        return server != null && !server.stopped && server.connectionCount > 0;
    }

    /** Sends what is queued for the slot, reads what arrived, drops the link if it failed. */
    protected final void pollSlot(byte slot) {

        // Runs on every poll so that what the game queued reaches the outboxes before sending.
        distribute();
        L2CAPConnection link = this.connections[slot];
        if (link == null || !this.slotActive[slot]) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            Vector outbox = this.outboxes[slot];
            while (true) {
                byte[] data;
                // Holds the lock only while taking one packet; sending happens outside it.
                synchronized (outbox) {
                    if (outbox.size() == 0) {
                        break;
                    }
                    data = (byte[]) outbox.elementAt(0);
                    outbox.removeElementAt(0);
                }
                send(link, data);
                this.lastSent[slot] = now;
            }
            // A keep-alive goes out only when nothing was sent within the interval; with lastSent
            // 0 the first poll sends one.
            if (now - this.lastSent[slot] >= KEEP_ALIVE_INTERVAL) {
                Packet ping = new Packet(0);
                ping.command = KEEP_ALIVE;
                send(link, ping.encode());
                this.lastSent[slot] = now;
            }
            // received() may drop the slot (LEAVING); then reading stops.
            while (this.connections[slot] == link && link.ready()) {
                byte[] buffer = new byte[this.receiveMtus[slot] > 0 ? this.receiveMtus[slot] : L2CAPConnection.DEFAULT_MTU];
                int size = link.receive(buffer);
                this.lastHeard[slot] = System.currentTimeMillis();
                Packet packet = Packet.decode(buffer, size);
                if (packet != null) {
                    received(slot, packet);
                }
            }
            // Silence longer than LINK_TIMEOUT is handled like a failed link below.
            if (this.connections[slot] == link && now - this.lastHeard[slot] > LINK_TIMEOUT) {
                throw new IOException("link time-out");
            }
        } catch (Exception e) {
            // IOException, or the stack's own runtime errors on a dead link
            if (this.connections[slot] == link && !this.stopped) {
                BluetoothController.linkFailed = true;
                dropSlot(slot);
            }
        }
    }

    /** Moves the packets queued by the game to the outbox of every open link. */
    private void distribute() {

        Vector queue = BluetoothController.outgoingMessages;
        synchronized (queue) {
            while (queue.size() > 0) {
                Packet packet = (Packet) queue.elementAt(0);
                queue.removeElementAt(0);
                byte[] data = packet.encode();
                // 123 and 124 go only to the slot named in the packet.
                boolean addressed = packet.command == 123 || packet.command == 124;
                for (byte slot = 0; slot < this.maxSlots; slot++) {
                    if (this.connections[slot] != null && this.slotActive[slot] && (!addressed || packet.slot == slot)) {
                        synchronized (this.outboxes[slot]) {
                            this.outboxes[slot].addElement(data);
                        }
                    }
                }
            }
        }
    }

    private void received(byte slot, Packet packet) {

        if (packet.command == KEEP_ALIVE) {
            return;
        }
        if (packet.command == LEAVING) {
            dropSlot(slot);
            return;
        }
        // The name tables are indexed one above the slot.
        byte index = (byte) (slot + 1);
        if (packet.command == 122 && packet.payloadLengths.length > 0 && index < BluetoothController.slotNames.length) {
            // a phone has joined and tells its player name
            String name = new String(packet.payloads[0]);
            BluetoothController.slotNames[index] = name;
            BluetoothController.slotFlags[index] = 1;
            BluetoothController.pendingName = name;
            BluetoothController.hintPending = true;
            BluetoothController.noticePending = true;
        }
        // Tags the packet with the slot it came from.
        packet.slot = slot;
        BluetoothController.enqueue((byte) 0, packet);
    }

    /** Closes the slot's link and frees the slot; tells the game who left. */
    public final void dropSlot(byte slot) {

        L2CAPConnection link;
        // Under the lock a second caller finds the slot empty and returns, so connectionCount is
        // decremented once per link.
        synchronized (this) {
            link = this.connections[slot];
            if (link == null) {
                return;
            }
            this.connections[slot] = null;
            this.slotActive[slot] = false;
            --this.connectionCount;
            if (this.connectionCount == 0) {
                // nobody left to receive what the game queued
                BluetoothController.outgoingMessages.removeAllElements();
            }
        }
        // Cleared so that a later link in this slot gets nothing meant for the old one.
        synchronized (this.outboxes[slot]) {
            this.outboxes[slot].removeAllElements();
        }
        closeConnection(link);
        byte index = (byte) (slot + 1);
        if (index < BluetoothController.slotFlags.length) {
            // The leave notice is only for a named slot, and never while stopping.
            if (!this.stopped && BluetoothController.slotFlags[index] == 1) {
                BluetoothController.pendingName = BluetoothController.slotNames[index];
                BluetoothController.messagePending = true;
                BluetoothController.noticePending = true;
            }
            BluetoothController.slotFlags[index] = 0;
        }
        BluetoothController.needsRedraw = true;
        Game.needsRedraw = true;
    }

    /**
     * Checks that the slot's link is still open; throws if it is not.
     * (The flag is false at every call.)
     */
    public final void checkLink(byte slot, boolean unused) throws IOException {

        L2CAPConnection link = this.connections[slot];
        if (link == null || !this.slotActive[slot]) {
            throw new IOException("slot " + slot + " is empty");
        }
        if (System.currentTimeMillis() - this.lastHeard[slot] > LINK_TIMEOUT) {
            throw new IOException("slot " + slot + " timed out");
        }
        // Called for its IOException on a closed link; the result is ignored.
        link.ready();
    }

    /**
     * Sends a control packet without payload (127 turn away or kick, 5 host quits)
     * straight on the link, ahead of the queue.
     */
    public final void sendControl(L2CAPConnection link, short mtu, byte command, byte team) {

        Packet packet = new Packet(0);
        packet.command = command;
        packet.team = team;
        byte[] data = packet.encode();
        // A missing link is skipped, and so is a packet larger than the transmit MTU.
        if (link == null || mtu > 0 && data.length > mtu) {
            return;
        }
        try {
            send(link, data);
        } catch (Exception e) {
            // the link is gone; the poller drops it
        }
    }

    static void send(L2CAPConnection link, byte[] data) throws IOException {

        // Keeps the poller and sendControl from sending on the same link at once.
        synchronized (link) {
            link.send(data);
        }
    }

    public static void closeConnection(L2CAPConnection link) {

        if (link != null) {
            try {
                link.close();
            } catch (Exception e) {
            }
        }
    }
}
