/*
 * Each Screen runs on its own thread, and the static fields hold what all of them share: the one
 * live link, whether it is up, the last read error and the host URL. A join (mode 3) stores that
 * URL for a later reconnect (mode 4). The reader made by connect keeps reading only while its link
 * is still the static connection. Discovery is a wait-notify handshake: join blocks in pause under
 * the object's lock while the DiscoveryListener callbacks fill devices and hostUrl, and done or
 * cancel wake it. Outcomes go back to GameMath as a started session or an error code.
 */
import java.io.IOException;
import java.util.Vector;
import javax.bluetooth.BluetoothStateException;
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
 * The L2CAP link of the two-player match. A thread made with a mode hosts (1: registers the
 * service and waits for the peer), joins (3: finds a host and connects), connects again to the
 * host found last (4), waits again for the peer (5) or closes the link (6); one made with a
 * connection reads the peer's packets and hands each to GameMath.
 */
public final class Screen implements Runnable, DiscoveryListener {
    /**
     * Set by the reading constructor and cleared by close or by a read failure on the current
     * link; send refuses to write while it is false.
     */
    public static boolean connected;
    /**
     * Text of the read failure that took the link down; send throws it.
     */
    public static String lastError;
    public static L2CAPConnection connection;
    /**
     * Connection URL of the first service record a join found; mode 4 connects to it again.
     */
    private static String hostUrl;
    /**
     * The Screen that is joining, so cancelSearch can reach its discovery agent; null when no join
     * is running.
     */
    private static Screen search;
    /**
     * Shared by all threads: cleared when a join or a reconnect starts, and checked by pause, the
     * device loop and connect.
     */
    private static boolean cancelled;
    private final int mode;
    private final L2CAPConnection link;
    private final Vector devices = new Vector();
    private DiscoveryAgent agent;
    /**
     * Id of the running service search, or -1 when there is none, so cancel knows whether there is
     * one to stop.
     */
    private int transaction = -1;
    /**
     * True while a discovery step is outstanding; done clears it.
     */
    private boolean waiting;

    public Screen(int mode) {
        this.mode = mode;
        this.link = null;
    }

    /**
     * Making a reader also makes its link the current connection, so an earlier reader leaves its
     * loop once its receive returns.
     */
    public Screen(L2CAPConnection link) {
        this.mode = 0;
        this.link = link;
        connection = link;
        lastError = null;
        connected = true;
    }

    public static void send(byte[] data) throws IOException {
        if (!connected) throw new IOException(lastError);
        connection.send(data);
    }

    // Cancels the search for a host.
    public static void cancelSearch() {
        // The flag is set first so that a join stops at its next check even before it searches.
        // search is copied to a local because join may clear it meanwhile.
        cancelled = true;
        Screen s = search;
        if (s != null) s.cancel();
    }

    // Cancels connecting again.
    public static void cancelReconnect() {
        // With the flag set, a connect that finishes afterwards closes its new link and reports 8
        // instead of starting the session.
        cancelled = true;
        close();
    }

    public final void run() {
        // Mode 0 comes only from the connection constructor; the other modes come from the int
        // constructor.
        switch (mode) {
            case 0:
                read();
                break;
            case 1:
                int result = GameMath.enableDiscoverable();
                if (result == 0) GameMath.startSession();
                else GameMath.reportHostError(result);
                break;
            case 3:
                join();
                break;
            case 4:
                // A reconnect clears any earlier cancel and reuses the URL from the last
                // successful join.
                cancelled = false;
                connect(hostUrl);
                break;
            case 5:
                result = GameMath.acceptConnection();
                if (result == 0) GameMath.startSession();
                else GameMath.reportAcceptAgainError(result);
                break;
            case 6:
                close();
                // After closing, the host waits for the peer again, while the guest connects to
                // the host again.
                if (GameMath.hosting) GameMath.waitForPeerAgain();
                else GameMath.reconnectToHost();
                break;
        }
    }

    private void read() {
        try {
            // The buffer holds one packet of up to the receive MTU and is reused, so each packet
            // is copied out at its exact length.
            byte[] buffer = new byte[link.getReceiveMTU()];
            while (connection == link) {
                int length = link.receive(buffer);
                byte[] packet = new byte[length];
                System.arraycopy(buffer, 0, packet, 0, length);
                // pendingData holds one packet only, so a new packet replaces one that has not
                // been taken yet; waiters on packetSignal are woken after it is stored.
                synchronized (GameMath.packetLock) {
                    GameMath.pendingData = packet;
                }
                synchronized (GameMath.packetSignal) {
                    GameMath.packetSignal.notifyAll();
                }
            }
        } catch (IOException e) {
            // A failure on a link that has already been replaced leaves the shared state alone.
            if (connection == link) {
                lastError = e.toString();
                connected = false;
            }
        }
        // Waiters are woken once more when the reader ends, so they can see that connected has
        // turned false.
        synchronized (GameMath.packetSignal) {
            GameMath.packetSignal.notifyAll();
        }
    }

    private static void close() {
        connected = false;
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
    }

    // Finds the devices, then the first one offering the game's service, and connects to it.
    private void join() {
        cancelled = false;
        search = this;
        hostUrl = null;
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // The inquiry starts under the lock, so a done from the callbacks blocks until pause
            // releases the lock in wait, and its wake-up is not lost. If startInquiry returns
            // false, pause returns at once.
            synchronized (this) {
                waiting = agent.startInquiry(DiscoveryAgent.GIAC, this);
                pause();
            }
            UUID[] service = {new UUID("509bd5200dee11dc83140800200c9a66", false)};
            // Devices are tried in the order they were found until one record sets hostUrl or the
            // search is cancelled.
            for (int i = 0; i < devices.size() && hostUrl == null && !cancelled; i++) {
                synchronized (this) {
                    // Service searches run one at a time; the transaction id is kept so that
                    // cancel can stop the search.
                    transaction = agent.searchServices(new int[]{256}, service, (RemoteDevice) devices.elementAt(i), this);
                    waiting = true;
                    pause();
                    transaction = -1;
                }
            }
        } catch (BluetoothStateException e) {
            GameMath.errorMessage = e.toString();
            search = null;
            // 8 means the user cancelled; any other Bluetooth state failure reports 1.
            GameMath.reportJoinError(cancelled ? 8 : 1);
            return;
        }
        search = null;
        GameMath.errorMessage = null;
        // Codes: 8 cancelled, 4 no device found, 5 no device offered the service.
        if (cancelled) GameMath.reportJoinError(8);
        else if (devices.isEmpty()) GameMath.reportJoinError(4);
        else if (hostUrl == null) GameMath.reportJoinError(5);
        else connect(hostUrl);
    }

    // Opens the link, starts its reader and the session; a failure is reported instead.
    private static void connect(String url) {
        // The code starts at 8 for the one path that falls through without an exception: a link
        // opened after a cancel is closed and reported as cancelled.
        int error = 8;
        try {
            L2CAPConnection c = (L2CAPConnection) Connector.open(url);
            if (!cancelled) {
                // The reader thread starts before startSession, so the peer's packets are already
                // being read when the session begins.
                GameMath.linkReader = new Screen(c);
                new Thread(GameMath.linkReader).start();
                GameMath.errorMessage = null;
                GameMath.startSession();
                return;
            }
            c.close();
        } catch (SecurityException e) {
            GameMath.errorMessage = e.toString();
            error = 2;
        } catch (IOException e) {
            GameMath.errorMessage = e.toString();
            error = 3;
        }
        GameMath.reportJoinError(cancelled ? 8 : error);
    }

    private void pause() {
        // The loop waits again after interrupts or early wake-ups. It ends when done clears
        // waiting or when a cancel sets the flag. The caller holds the lock.
        while (waiting && !cancelled) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized, it can run while the joiner sits in wait; notifyAll wakes pause, which then
     * sees the cancelled flag.
     */
    private synchronized void cancel() {
        if (agent != null) {
            agent.cancelInquiry(this);
            if (transaction != -1) agent.cancelServiceSearch(transaction);
        }
        notifyAll();
    }

    private synchronized void done() {
        waiting = false;
        notifyAll();
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass type) {
        devices.addElement(device);
    }

    public final void inquiryCompleted(int type) {
        done();
    }

    /**
     * Only the first record of the first device that offers the service is kept; the URL asks for
     * neither authentication nor encryption and does not require this side to be master.
     */
    public final void servicesDiscovered(int id, ServiceRecord[] records) {
        if (hostUrl == null && records.length > 0) {
            hostUrl = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
    }

    public final void serviceSearchCompleted(int id, int type) {
        done();
    }
}
