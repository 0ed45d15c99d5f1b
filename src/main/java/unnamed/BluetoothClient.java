package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Joining side of a Bluetooth game: finds the phones that host the game
 * (inquiry, then a service search for ServerBase.SERVICE_UUID), connects to one of them and carries the
 * packets between BluetoothController's queues and the host, on a reader and a writer thread.
 * It answers the host's link-level messages itself: 123 (player index and game mode), 124 (joined),
 * 127 (turned away or kicked) and 5 (the host quit), and notices a lost link.
 */
public final class BluetoothClient implements DiscoveryListener, Runnable {

    /**
     * Static, so isLinked reports the current link whichever instance made it.
     */
    private static volatile boolean linked = false;

    private DiscoveryAgent agent;
    /** Phones found by the inquiry. */
    private final Vector devices = new Vector();
    /** Service records of the device being searched. */
    private final Vector records = new Vector();
    /** Games found: String[] {host name, connection URL}. */
    private final Vector games = new Vector();
    private volatile boolean searching = false;
    private volatile boolean searchDone = false;
    private boolean serviceSearchDone;
    private volatile int transactionId = -1;

    private final Object linkLock = new Object();
    private L2CAPConnection link;
    private int receiveMtu;
    private volatile boolean closed = false;
    private volatile boolean released = false;
    private volatile boolean joined = false;
    private volatile long lastHeard;
    private volatile long lastSent;

    public BluetoothClient() {

        // run does the radio lookup on its own thread.
        new Thread(this).start();
    }

    static boolean isLinked() {

        return linked;
    }

    /** Gets the radio, then moves the client screen on: step 1, or 10 without a radio. */
    public void run() {

        boolean ok = false;
        try {
            this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            ok = this.agent != null;
        } catch (Throwable e) {
            // no usable radio
        }
        // let the game thread finish the step it is drawing first
        for (int i = 0; i < 100 && BluetoothController.needsRedraw && !this.released; i++) {
            pause(30L);
        }
        if (!this.released) {
            BluetoothController.advanceStep(ok);
        }
    }

    public void startSearch() {

        synchronized (this.games) {
            // games is locked because listItems and connectTo read it from the game thread.
            this.games.removeAllElements();
        }
        this.devices.removeAllElements();
        this.searchDone = false;
        this.searching = false;
        if (this.agent != null) {
            try {
                // Set before the call, so an inquiryCompleted that arrives during it goes on to
                // the service search instead of finishing.
                this.searching = true;
                this.searching = this.agent.startInquiry(DiscoveryAgent.LIAC, this);
            } catch (Exception e) {
                this.searching = false;
            }
        }
        // With no radio, or an inquiry that did not start, the search ends at once and the list
        // shows the placeholder.
        if (!this.searching) {
            finishSearch();
        }
    }

    public void cancelSearch() {

        boolean wasSearching = this.searching;
        // Cleared first so searchGames' loop and wait stop. Nothing is cancelled when no search
        // was running.
        this.searching = false;
        if (this.agent == null || !wasSearching) {
            return;
        }
        try {
            this.agent.cancelInquiry(this);
        } catch (Exception e) {
        }
        int id = this.transactionId;
        if (id != -1) {
            try {
                this.agent.cancelServiceSearch(id);
            } catch (Exception e) {
            }
        }
        synchronized (this) {
            // Wakes searchGames from its wait at once.
            notifyAll();
        }
    }

    /** One item per game found; the placeholder alone once a search found none; null while searching. */
    public Label[] listItems(Label placeholder) {

        synchronized (this.games) {
            if (this.games.size() == 0) {
                return this.searchDone ? new Label[] {placeholder} : null;
            }
            Label[] items = new Label[this.games.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new Label(((String[]) this.games.elementAt(i))[0]);
            }
            return items;
        }
    }

    /** Connects to the game at that list position and starts the reader and writer. */
    public boolean connectTo(byte index) {

        String[] game;
        synchronized (this.games) {
            if (index < 0 || index >= this.games.size()) {
                return false;
            }
            game = (String[]) this.games.elementAt(index);
        }
        cancelSearch();
        L2CAPConnection connection = null;
        try {
            connection = (L2CAPConnection) Connector.open(game[1]);
            // readLoop sizes its buffers by this; 0 or less falls back to DEFAULT_MTU.
            this.receiveMtu = connection.getReceiveMTU();
        } catch (Exception e) {
            ServerBase.closeConnection(connection);
            return false;
        }
        // Set under linkLock, which shutLink also holds, so the link is closed only once.
        synchronized (this.linkLock) {
            this.link = connection;
            this.closed = false;
        }
        this.joined = false;
        // Both clocks start now, so writeLoop neither pings nor times out on its first pass.
        this.lastHeard = this.lastSent = System.currentTimeMillis();
        BluetoothController.hostName = game[0];
        linked = true;
        new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }).start();
        new Thread(new Runnable() {
            public void run() {
                writeLoop();
            }
        }).start();
        return true;
    }

    /** Ends the search and the link (the session is over). */
    public void close() {

        // Set first, so the waits in run and awaitLobby give up.
        this.released = true;
        cancelSearch();
        shutLink();
    }

    /** Tells the host that this phone leaves (control 6), straight on the link. */
    public void sendLeaving(byte slot, byte flags) {

        L2CAPConnection connection = this.link;
        // Sent on the caller's thread, not through outgoingMessages. Nothing is sent once the link
        // is closed, and send errors are ignored.
        if (connection == null || this.closed) {
            return;
        }
        Packet packet = new Packet(0);
        packet.command = ServerBase.LEAVING;
        packet.team = BluetoothController.localTeam;
        packet.slot = slot;
        packet.flags = flags;
        try {
            ServerBase.send(connection, packet.encode());
        } catch (Exception e) {
        }
    }

    // ---- discovery ----

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {

        // An inquiry can report the same phone more than once.
        if (!this.devices.contains(device)) {
            this.devices.addElement(device);
        }
    }

    public void inquiryCompleted(int discoveryType) {

        // A cancelled inquiry just ends. Otherwise the service search gets its own thread, because
        // it blocks for up to 30 s per phone.
        if (!this.searching) {
            finishSearch();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                searchGames();
            }
        }).start();
    }

    public void servicesDiscovered(int transactionId, ServiceRecord[] found) {

        for (int i = 0; found != null && i < found.length; i++) {
            this.records.addElement(found[i]);
        }
    }

    /**
     * Wakes the wait in searchGames.
     */
    public synchronized void serviceSearchCompleted(int transactionId, int responseCode) {

        this.serviceSearchDone = true;
        notifyAll();
    }

    /** Asks each phone found, one after another, whether it hosts the game. */
    private void searchGames() {

        UUID[] uuids = new UUID[] {ServerBase.SERVICE_UUID};
        for (int i = 0; i < this.devices.size() && this.searching; i++) {
            RemoteDevice device = (RemoteDevice) this.devices.elementAt(i);
            this.records.removeAllElements();
            // The monitor is held across searchServices, so serviceSearchCompleted cannot set the
            // flag before the wait starts; wait releases it.
            synchronized (this) {
                this.serviceSearchDone = false;
                try {
                    this.transactionId = this.agent.searchServices(null, uuids, device, this);
                    long start = System.currentTimeMillis();
                    // At most 30 s per phone, checked every second, and cut short by cancelSearch.
                    while (!this.serviceSearchDone && this.searching && System.currentTimeMillis() - start < 30000L) {
                        wait(1000L);
                    }
                } catch (Exception e) {
                }
                // Reset so that cancelSearch does not cancel a finished search.
                this.transactionId = -1;
            }
            // Only the first record with a URL counts, so each phone lists at most one game.
            for (int r = 0; r < this.records.size(); r++) {
                String url = ((ServiceRecord) this.records.elementAt(r))
                        .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                if (url != null) {
                    synchronized (this.games) {
                        this.games.addElement(new String[] {deviceName(device), url});
                    }
                    // The list updates as each game is found, not only at the end.
                    BluetoothController.formReady = true;
                    Game.needsRedraw = true;
                    break;
                }
            }
        }
        finishSearch();
    }

    private void finishSearch() {

        this.searching = false;
        this.searchDone = true;
        BluetoothController.formReady = true;
        Game.needsRedraw = true;
    }

    private static String deviceName(RemoteDevice device) {

        try {
            // false takes the name without asking the phone again. The address is used when the
            // name is empty or fails.
            String name = device.getFriendlyName(false);
            if (name != null && name.length() > 0) {
                return name;
            }
        } catch (IOException e) {
        }
        return device.getBluetoothAddress();
    }

    // ---- the link ----

    private void readLoop() {

        L2CAPConnection connection = this.link;
        try {
            while (!this.closed) {
                byte[] buffer = new byte[this.receiveMtu > 0 ? this.receiveMtu : L2CAPConnection.DEFAULT_MTU];
                int size = connection.receive(buffer);
                // Any packet, keep-alives too, counts as hearing from the host.
                this.lastHeard = System.currentTimeMillis();
                Packet packet = Packet.decode(buffer, size);
                if (packet != null) {
                    try {
                        received(packet);
                    } catch (RuntimeException e) {
                        // a malformed packet is dropped, the link stays
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Also reached when shutLink closes the connection under the reader. shutLink makes
            // that second close a no-op.
            linkLost();
        }
    }

    private void writeLoop() {

        L2CAPConnection connection = this.link;
        Vector queue = BluetoothController.outgoingMessages;
        try {
            while (!this.closed) {
                long start = System.currentTimeMillis();
                while (!this.closed) {
                    Packet packet;
                    synchronized (queue) {
                        if (queue.size() == 0) {
                            break;
                        }
                        packet = (Packet) queue.elementAt(0);
                        queue.removeElementAt(0);
                    }
                    ServerBase.send(connection, packet.encode());
                    this.lastSent = System.currentTimeMillis();
                }
                // A keep-alive goes out only after KEEP_ALIVE_INTERVAL with nothing sent. If this
                // pass sent something, lastSent is after start and no ping goes.
                if (start - this.lastSent >= ServerBase.KEEP_ALIVE_INTERVAL) {
                    Packet ping = new Packet(0);
                    ping.command = ServerBase.KEEP_ALIVE;
                    ServerBase.send(connection, ping.encode());
                    this.lastSent = start;
                }
                // Nothing heard for LINK_TIMEOUT ends the link through linkLost.
                if (start - this.lastHeard > ServerBase.LINK_TIMEOUT) {
                    throw new IOException("link time-out");
                }
                BluetoothController.sleepFrame(start);
            }
        } catch (Exception e) {
            linkLost();
        }
    }

    private void received(Packet packet) {

        switch (packet.command) {
            case ServerBase.KEEP_ALIVE:
                return;
            case 123:
                // the host's answer to a new link: this player's index, and the game mode
                if (BluetoothController.localTeam == -1 && packet.payloadLengths.length > 1
                        && packet.payloadLengths[0] == 4 && packet.payloadLengths[1] > 0) {
                    BluetoothController.localTeam = (byte) BluetoothController.bytesToInt(packet.payloads[0]);
                    BluetoothController.localSlot = 0;
                    BluetoothController.gameMode = packet.payloads[1][0];
                    // this phone's own tank is a player's (GameScreen keeps the flagged teams)
                    BluetoothController.slotFlags[BluetoothController.localTeam] = 1;
                }
                return;
            case 124:
                // joined: the lobby moves on to step 4 (the game screen)
                if (!this.joined && BluetoothController.localTeam != -1
                        && packet.payloadLengths.length > 0 && packet.payloadLengths[0] == 4
                        && BluetoothController.localTeam == (byte) BluetoothController.bytesToInt(packet.payloads[0])
                        && awaitLobby()) {
                    this.joined = true;
                    BluetoothController.infoPending = true;
                    BluetoothController.noticePending = true;
                    BluetoothController.advanceStep(true);
                }
                return;
            case 127:
                // turned away from a full game (step 16, "this game is full"), or removed during the match
                sendLeaving((byte) 0, (byte) 1);
                ended((byte) 16, (byte) 2);
                return;
            case 5:
                ended((byte) 12, (byte) 5);
                return;
            default:
                // Everything else goes to the game's queue as from slot 0.
                BluetoothController.enqueue((byte) 0, packet);
        }
    }

    /** The host turned this phone away (127) or quit (5): in a game GameScreen shows it, else the lobby. */
    private void ended(byte lobbyStep, byte gameCommand) {

        // Read before shutLink. Only the first of ended and linkLost gets past shutLink and acts.
        boolean inGame = this.joined;
        if (!shutLink()) {
            return;
        }
        if (inGame) {
            // In a match the notice goes through the queue, so GameScreen handles command 2 or 5
            // on its own thread.
            Packet notice = new Packet(0);
            notice.command = gameCommand;
            BluetoothController.enqueue((byte) 0, notice);
        } else if (awaitLobby()) {
            showLobbyStep(lobbyStep);
        }
    }

    private void linkLost() {

        boolean inGame = this.joined;
        if (!shutLink()) {
            return;
        }
        if (inGame) {
            GameScreen.showNetworkError((byte) 1);
        } else if (awaitLobby()) {
            showLobbyStep((byte) 15);
        }
    }

    private static void showLobbyStep(byte step) {

        BluetoothController.step = step;
        BluetoothController.needsRedraw = true;
        Game.needsRedraw = true;
    }

    /** Closes the link once; false if it was closed already. */
    private boolean shutLink() {

        L2CAPConnection connection;
        synchronized (this.linkLock) {
            if (this.closed || this.link == null) {
                return false;
            }
            this.closed = true;
            connection = this.link;
        }
        // Cleared before the close, so isLinked is false as soon as shutting starts.
        linked = false;
        ServerBase.closeConnection(connection);
        return true;
    }

    /**
     * Waits until the game thread has shown "connected, waiting for the host" (mode 117, step 3),
     * so that a step set here is not overwritten by connectTo's caller.
     */
    private boolean awaitLobby() {

        // At most 300 × 30 ms = 9 s. It returns false on timeout or close, and then no step is
        // shown.
        for (int i = 0; i < 300 && !this.released; i++) {
            if (BluetoothController.mode == 117 && BluetoothController.step == 3 && !BluetoothController.needsRedraw) {
                return true;
            }
            pause(30L);
        }
        return false;
    }

    private static void pause(long ms) {

        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
