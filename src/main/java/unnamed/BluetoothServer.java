package unnamed;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class BluetoothServer extends ServerBase implements Runnable {

    private L2CAPConnectionNotifier notifier;
    private Thread acceptThread;
    private SlotPoller poller;
    private LocalDevice localDevice;

    /**
     * Clamps the requested slot count to the device's reported connection limit.
     * BluetoothController.playerLevel is only updated when that property exists.
     */
    public BluetoothServer(byte slotCount) {

        if (LocalDevice.getProperty("bluetooth.connected.devices.max") != null) {

            if (slotCount > Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"))) {

                slotCount = (byte) Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));
            }

            BluetoothController.playerLevel = slotCount;
        }

        setSlotCount(slotCount);
        // The accept thread starts from the constructor, so setSlotCount must run first.
        this.acceptThread = new Thread(this);
        this.acceptThread.start();
    }

    public final void run() {

        try {
            boolean readyFlag = false;

            try {

                this.localDevice = LocalDevice.getLocalDevice();
                this.localDevice.setDiscoverable(DiscoveryAgent.LIAC);

                String mtuOptions = "";

                if (Config.useMtu)
                    mtuOptions = ";receivemtu=" + Config.mtuSize + ";transmitmtu=" + Config.mtuSize;

                String url = "btl2cap://localhost:" + SERVICE_UUID.toString() + ";authorize=false" + mtuOptions + ";name=BluetoothFW";

                this.notifier = (L2CAPConnectionNotifier) Connector.open(url, Connector.READ_WRITE, true);

                readyFlag = true;
            } catch (Exception e) {
                // the server stays unavailable
            }

            // This runs whether or not the notifier opened, so the caller learns the outcome
            // either way.
            BluetoothController.advanceStep(readyFlag);

            if (!readyFlag) {
                return;
            }

            ++BluetoothController.step;
            BluetoothController.needsRedraw = true;

            this.poller = new SlotPoller();
            long currentTime = 0L;

            while (!super.stopped) {

                if (!BluetoothController.skipSleep)
                    currentTime = System.currentTimeMillis();

                // Once the connected count reaches minLevel, a pending input wait is ended.
                if (BluetoothController.acceptingPlayers && this.connectionCount == BluetoothController.minLevel && BluetoothController.minLevel > 0) {

                    if (BluetoothController.waitingForInput)
                        Input.finished = true;

                    BluetoothController.needsRedraw = true;
                }

                // Accepting stays on while not full and either a shutdown is requested, the screen
                // state is not 12, or minLevel is not positive.
                if (BluetoothController.maxPlayers != this.connectionCount && (BluetoothController.shutdownRequested || Game.screenState != 12 || BluetoothController.minLevel <= 0)) {
                    BluetoothController.acceptingPlayers = true;
                    BluetoothController.needsRedraw = true;
                } else {
                    BluetoothController.acceptingPlayers = false;
                    BluetoothController.needsRedraw = true;
                }

                // The slot is chosen before acceptAndOpen blocks; -1 means every slot is taken.
                byte connIndex = this.findFreeSlot();
                L2CAPConnection connection = null;
                short receiveMtu;
                short transmitMtu;

                try {
                    connection = this.notifier.acceptAndOpen();
                    receiveMtu = (short) connection.getReceiveMTU();
                    transmitMtu = (short) connection.getTransmitMTU();
                } catch (Exception e) {
                    ServerBase.closeConnection(connection);
                    BluetoothController.sleepFrame(currentTime);
                    continue;
                }

                // Refused peers get a command 127 control message before the connection is closed.
                if (connIndex < 0 || !BluetoothController.acceptingPlayers) {
                    sendControl(connection, transmitMtu, (byte) 127, BluetoothController.localTeam);
                    ServerBase.closeConnection(connection);
                } else {

                    // The slot must be filled before the sends below. Each send skips a null slot
                    // and drops the slot when the send fails.
                    this.connections[connIndex] = connection;
                    this.receiveMtus[connIndex] = receiveMtu;
                    this.transmitMtus[connIndex] = transmitMtu;
                    this.slotActive[connIndex] = true;
                    this.lastHeard[connIndex] = System.currentTimeMillis();
                    this.lastSent[connIndex] = 0L;
                    ++this.connectionCount;
                    this.sendSlotIndex(connIndex);
                    // The count sent is one more than the connected clients.
                    BluetoothController.sendInts(this.connectionCount + 1, GameScreen.enemyCount, (byte) 21, connIndex);
                    BluetoothController.sendStringAndInt(GameScreen.currentLevelName, GameScreen.tankClass, (byte) 22, connIndex);
                    this.sendJoined(connIndex);
                    BluetoothController.needsRedraw = true;
                }

                // While slots are open and players are accepted, the loop skips the frame wait so
                // the next accept starts at once.
                if (!BluetoothController.acceptingPlayers || connIndex < 0) {
                    BluetoothController.sleepFrame(currentTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lowest empty index, or -1 when connectionCount has reached maxSlots.
     */
    private byte findFreeSlot() {
        byte freeSlot = -1;
        if (this.connectionCount < this.maxSlots) {
            for (byte slot = 0; slot < this.maxSlots; ++slot) {
                if (this.connections[slot] == null) {
                    freeSlot = slot;
                    break;
                }
            }
        }
        return freeSlot;
    }

    public final boolean sendStart() {
        boolean success = true;
        for (byte slot = 0; slot < this.maxSlots; ++slot) {
            if (this.connections[slot] != null) {
                Packet packet = new Packet(1);
                packet.slot = (byte) (slot + 1);
                packet.command = 49;
                packet.payloads[0] = BluetoothController.intToBytes(0);
                packet.payloadLengths[0] = (byte) packet.payloads[0].length;
                if (!BluetoothController.sendMessage(packet)) {
                    this.dropSlot(slot);
                    success = false;
                }
                break;
            }
        }
        return success;
    }

    private boolean sendSlotIndex(byte slot) {
        boolean success = true;
        if (this.connections[slot] != null) {
            Packet packet = new Packet(2);
            packet.slot = slot;
            packet.command = 123;
            // Sends the slot as a 1-based index, followed by the game mode byte.
            packet.payloads[0] = BluetoothController.intToBytes(slot + 1);
            packet.payloadLengths[0] = (byte) packet.payloads[0].length;
            packet.payloads[1] = new byte[]{BluetoothController.gameMode};
            packet.payloadLengths[1] = (byte) packet.payloads[1].length;
            if (!BluetoothController.sendMessage(packet)) {
                this.dropSlot(slot);
                success = false;
            }
        }
        return success;
    }

    private boolean sendJoined(byte slot) {
        boolean success = true;
        if (this.connections[slot] != null) {
            Packet packet = new Packet(1);
            packet.slot = slot;
            packet.command = 124;
            packet.payloads[0] = BluetoothController.intToBytes(slot + 1);
            packet.payloadLengths[0] = (byte) packet.payloads[0].length;
            if (!BluetoothController.sendMessage(packet)) {
                this.dropSlot(slot);
                success = false;
            }
        }
        return success;
    }

    public final byte firstOccupiedSlot() {
        byte occupiedSlot = -1;
        for (byte slot = 0; slot < this.maxSlots; ++slot) {
            if (this.connections[slot] != null) {
                occupiedSlot = slot;
                break;
            }
        }
        return occupiedSlot;
    }

    /**
     * Passing -1 starts the search at slot 0. Returns -1 when no later slot is occupied.
     */
    public final byte nextOccupiedSlot(byte currentSlot) {
        byte nextSlot = -1;
        for (byte slot = (byte) (currentSlot + 1); slot < this.maxSlots; ++slot) {
            if (this.connections[slot] != null) {
                nextSlot = slot;
                break;
            }
        }
        return nextSlot;
    }

    public final void stop() {
        super.stopped = true;

        if (this.notifier != null) {
            try {
                // Closing the notifier makes a blocked acceptAndOpen throw, which lets the accept
                // loop see stopped and end.
                this.notifier.close();
            } catch (Exception e) {
                ;
            }
        }

        try {
            // The poller is created on the accept thread. Joining first means this.poller is read
            // only after that thread has finished, so it is either set or never will be.
            this.acceptThread.join();
        } catch (Exception e) {
        }

        if (this.poller != null) {
            this.poller.stop();
        }

        this.poller = null;
    }

    /** Polls the connected slots on its own thread until the server stops. */
    private final class SlotPoller implements Runnable {

        /**
         * Field initializers run in textual order, so server is set before the initializer block
         * starts the thread.
         */
        private Thread thread = new Thread(this);
        private final BluetoothServer server = BluetoothServer.this;

        {
            this.thread.start();
        }

        public final void run() {

            long currentTime = 0L;

            while (!this.server.stopped) {

                if (!BluetoothController.skipSleep)
                    currentTime = System.currentTimeMillis();

                // With nobody connected, the poller only waits one frame per turn.
                if (this.server.connectionCount == 0) {
                    BluetoothController.sleepFrame(currentTime);
                    continue;
                }

                for (byte slot = 0; slot < this.server.maxSlots && !this.server.stopped; ++slot) {
                    this.server.pollSlot(slot);
                }

                BluetoothController.sleepFrame(currentTime);
            }
        }

        public final void stop() {

            // Remaining slots are dropped before joining. The loop already ends because stopped
            // was set first.
            for (byte slot = 0; slot < this.server.maxSlots; ++slot) {
                if (this.server.connections[slot] != null) {
                    this.server.dropSlot(slot);
                }
            }

            try {
                this.thread.join();
            } catch (Exception e) {
            }
        }
    }

}
