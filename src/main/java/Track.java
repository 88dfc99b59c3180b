import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One team's record: the team (one of 16, 12-man squads), its formation 0..6 and its lineup of
 * seven squad players by slot, slot 6 being the goalkeeper. Per squad player it keeps the energy
 * (16.16, full at 99.0) and the status bits drawn in the HUD and on the lineup screens: 1 knocked,
 * 2 injured, 4 booked, 8 sent off.
 */
public final class Track {
    public static final int FULL = 6488064;
    public int team;
    public int level;
    public int[] steps = {0, 1, 2, 3, 4, 5, 6};
    private final int[] energy = new int[12];
    private final byte[] flags = new byte[12];
    private final byte[] fouls = new byte[12];

    public Track(int team, int level) {
        this.team = team;
        this.level = level;
        reset();
    }

    // Before each match: fresh legs, no cards, no knocks.
    public final void reset() {
        for (int p = 12; --p >= 0; ) {
            energy[p] = FULL;
            flags[p] = 0;
            fouls[p] = 0;
        }
    }

    // A player takes part while he is neither injured nor sent off.
    public final boolean contains(int p) {
        return (flags[p] & 10) == 0;
    }

    // The lineup slots whose player takes part; Driver builds one node for each.
    public final int count() {
        int n = 0;
        for (int k = 7; --k >= 0; ) {
            if (contains(steps[k])) n++;
        }
        return n;
    }

    public final boolean isReady(int p) {
        return contains(p);
    }

    public final boolean isCleared(int p) {
        return contains(p);
    }

    // An injured player in the lineup has to be replaced before the lineup is accepted.
    public final boolean isDone(int p) {
        return (flags[p] & 2) != 0;
    }

    // A player sent off may only change places with the others on the pitch.
    public final boolean isFree(int p) {
        return (flags[p] & 8) != 0;
    }

    public final int costOf(int p) {
        return flags[p] & 15;
    }

    public final int timeFor(int p) {
        return costOf(p);
    }

    public final int valueOf(int p) {
        return energy[p];
    }

    public final int rating(int p) {
        return energy[p];
    }

    public final void addValue(int p, int delta) {
        energy[p] = GameMath.clampInt(energy[p] + delta, 0, FULL);
    }

    public final int getPair(int slot) {
        return steps[slot];
    }

    // Puts p into the slot: a lineup player changes places, a bench player comes on for the one in
    // the slot unless that one was sent off.
    public final void setPair(int slot, int p) {
        int old = steps[slot];
        for (int k = 7; --k >= 0; ) {
            if (steps[k] == p) {
                steps[k] = old;
                steps[slot] = p;
                return;
            }
        }
        if (!isFree(old)) steps[slot] = p;
    }

    // The current player first, then every squad player who can take part.
    public final int[] candidates(int first, int current) {
        int[] list = new int[12];
        int n = 0;
        if (first != 0) list[n++] = current;
        for (int p = 0; p < 12; p++) {
            if (p != current && contains(p)) list[n++] = p;
        }
        return GameMath.resizeArray(list, n);
    }

    // The lineup players other than the given one.
    public final int[] candidatesFor(int other) {
        int[] list = new int[7];
        int n = 0;
        for (int k = 0; k < 7; k++) {
            if (steps[k] != other) list[n++] = steps[k];
        }
        return GameMath.resizeArray(list, n);
    }

    public final boolean isLocked(int p) {
        return (flags[p] & 4) != 0;
    }

    // Five players on the pitch is the least a team may be left with.
    public final boolean isEmpty() {
        return count() <= 5;
    }

    // A foul of the given weight; ten points earn a booking (4), a second one a sending-off (8).
    public final int step(int p, int points) {
        if ((flags[p] & 8) != 0) return 0;
        fouls[p] += points;
        if (fouls[p] < 10) return 0;
        fouls[p] = 0;
        int card = (flags[p] & 4) != 0 ? 8 : 4;
        flags[p] |= card;
        return card;
    }

    // A second knock injures the player.
    public final boolean isFull(int p) {
        return (flags[p] & 3) == 1;
    }

    // No fit bench player is left to come on for one more injured player.
    public final boolean hasLock() {
        int fit = 0;
        for (int p = 12; --p >= 0; ) {
            if (contains(p)) fit++;
        }
        return fit <= count();
    }

    public final void reset(int p) {
        flags[p] |= (flags[p] & 1) != 0 ? 2 : 1;
    }

    public final void writeTrack(DataOutputStream out) throws IOException {
        out.writeInt(team);
        out.writeInt(level);
        GameMath.writeIntArray(out, steps);
    }

    public static final Track readTrack(DataInputStream in) throws IOException {
        Track track = new Track(in.readInt(), in.readInt());
        track.steps = GameMath.readIntArray(in);
        return track;
    }
}
