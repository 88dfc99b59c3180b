import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.L2CAPConnection;
import org.junit.Test;

public class BluetoothTest {
    // The radio between two phones on one machine: what one sends lands where the other's link
    // thread would put it.
    static final class Air implements L2CAPConnection {
        /**
         * The phone whose game receives what is sent on this link.
         */
        final Phone to;

        Air(Phone to) {
            this.to = to;
        }

        public void send(byte[] data) {
            try {
                synchronized (to.get("packetLock")) {
                    // Cloned so the sender reusing its buffer cannot change what the receiver
                    // holds.
                    to.set("pendingData", data.clone());
                }
                Object lock = to.get("packetSignal");
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }

        public int receive(byte[] data) {
            // No reader thread runs on these links: send delivers straight to the other phone.
            throw new UnsupportedOperationException();
        }

        public boolean ready() {
            return false;
        }

        public int getReceiveMTU() {
            return 128;
        }

        public int getTransmitMTU() {
            return 128;
        }

        public void close() {
        }
    }

    // The link is up: what the link thread does on connecting.
    static void link(Phone phone, Phone other, boolean host) throws Exception {
        // Screen's fields are static, so they are set on the class as this phone's own loader sees
        // it.
        Class link = phone.game.getClassLoader().loadClass("Screen");
        // This phone's sends land in the other phone.
        link.getField("connection").set(null, new Air(other));
        link.getField("connected").set(null, Boolean.TRUE);
        phone.set("hosting", Boolean.valueOf(host));
        phone.call("startSession");
    }

    // Team, tactics and a changed lineup; accepting it starts the exchange with the other phone.
    static void pick(Phone phone, int teamSteps) throws Exception {
        phone.waitFor(15);
        for (int i = 0; i < teamSteps; i++) phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(17);
        phone.key(Phone.FIRE);
        phone.changeLineup(1);
        // Waits at most 20 frames for the lineup animation to end.
        for (int i = 0; i < 20 && phone.num("lineupAnimTime") > 0; i++) phone.frame();
    }

    static void press(Phone phone, int key) throws Exception {
        // A press and a release through the canvas, from the test thread, while both game threads
        // run.
        phone.canvas.getClass().getMethod("keyPressed", new Class[]{int.class}).invoke(phone.canvas, new Object[]{new Integer(key)});
        phone.canvas.getClass().getMethod("keyReleased", new Class[]{int.class}).invoke(phone.canvas, new Object[]{new Integer(key)});
    }

    static int[] ballOf(Phone phone) throws Exception {
        return (int[]) Phone.field(phone.get("ball"), "position");
    }

    @Test
    public void teamsLineupsAndKeysPassBetweenTwoPhonesThatPlayInLockStep() throws Exception {
        Phone host = new Phone();
        host.toMainMenu();
        Phone guest = new Phone();
        guest.toMainMenu();
        link(host, guest, true);
        link(guest, host, false);
        pick(host, 3);
        pick(guest, 5);
        // Copied so these lineups can be compared after the exchange.
        int[] hostLineup = (int[]) ((int[]) Phone.field(host.get("friendlyTeam"), "lineup")).clone();
        int[] guestLineup = (int[]) ((int[]) Phone.field(guest.get("friendlyTeam"), "lineup")).clone();
        // From here each waits for the other's packets, so both run their own game threads.
        host.key(Phone.FIRE);
        guest.key(Phone.FIRE);
        host.run();
        guest.run();
        // This waits up to 30 seconds for both phones to reach state 17.
        for (int i = 0; i < 300 && (host.num("gameState") != 17 || guest.num("gameState") != 17); i++) Thread.sleep(100);
        for (int p = 0; p < 2; p++) {
            Object[] sides = (Object[]) (p == 0 ? host : guest).get("teamTracks");
            // On both phones side 1 is the host's team (3 steps right) and side 0 the guest's (5
            // steps).
            assertEquals(3, ((Integer) Phone.field(sides[1], "team")).intValue());
            assertEquals(5, ((Integer) Phone.field(sides[0], "team")).intValue());
            assertArrayEquals(hostLineup, (int[]) Phone.field(sides[1], "lineup"));
            assertArrayEquals(guestLineup, (int[]) Phone.field(sides[0], "lineup"));
        }
        // The host plays side 1 and kicks off; the guest, side 0, turns its player. Each phone's
        // keys reach the other, which plays the same match.
        int[] before = (int[]) ballOf(host).clone();
        for (int i = 0; i < 20; i++) {
            press(host, Phone.FIRE);
            press(guest, Phone.LEFT);
            Thread.sleep(100);
        }
        host.halt();
        guest.halt();
        // Halted between two frames, one phone may be a frame ahead: both must have taken the
        // same packets before they are compared.
        for (int i = 0; i < 10 && host.num("inSequence") != guest.num("inSequence"); i++) {
            host.run();
            guest.run();
            Thread.sleep(200);
            host.halt();
            guest.halt();
        }
        // The ball has moved, so the keys took effect.
        assertTrue(!java.util.Arrays.equals(before, ballOf(host)));
        // Equal positions show that both phones ran the same frames from the same input.
        assertArrayEquals(ballOf(host), ballOf(guest));
        for (int t = 0; t < 2; t++) {
            Object[] a = (Object[]) Phone.field(((Object[]) host.get("drivers"))[t], "units");
            Object[] b = (Object[]) Phone.field(((Object[]) guest.get("drivers"))[t], "units");
            for (int k = 0; k < a.length; k++) assertArrayEquals((int[]) Phone.field(a[k], "position"), (int[]) Phone.field(b[k], "position"));
        }
    }
}
