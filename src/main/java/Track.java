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
    /**
     * This is 99 << 16, so 99.0 in 16.16.
     */
    public static final int FULL = 6488064;
    public int team;
    public int formation;
    public int[] lineup = {0, 1, 2, 3, 4, 5, 6};
    private final int[] energy = new int[12];
    private final byte[] flags = new byte[12];
    private final byte[] fouls = new byte[12];

    public Track(int team, int formation) {
        this.team = team;
        this.formation = formation;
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
    public final boolean canPlay(int p) {
        // 10 is injured (2) plus sent off (8).
        return (flags[p] & 10) == 0;
    }

    // The lineup slots whose player takes part; Driver builds one unit for each.
    public final int count() {
        int n = 0;
        // Only the seven lineup slots are counted, not the bench.
        for (int k = 7; --k >= 0; ) {
            if (canPlay(lineup[k])) n++;
        }
        return n;
    }

    // An injured player in the lineup has to be replaced before the lineup is accepted.
    public final boolean isInjured(int p) {
        return (flags[p] & 2) != 0;
    }

    // A player sent off may only change places with the others on the pitch.
    public final boolean isSentOff(int p) {
        return (flags[p] & 8) != 0;
    }

    public final int statusOf(int p) {
        return flags[p] & 15;
    }

    public final int energyOf(int p) {
        return energy[p];
    }

    public final void addEnergy(int p, int delta) {
        // Energy stays within 0..FULL. FULL minus 89 << 16 gives 10.0.
        energy[p] = GameMath.clampInt(energy[p] + delta, 0, FULL);
    }

    public final int playerAt(int slot) {
        return lineup[slot];
    }

    // Puts p into the slot: a lineup player changes places, a bench player comes on for the one in
    // the slot unless that one was sent off.
    public final void putPlayer(int slot, int p) {
        // Swapping with a lineup player keeps each player in exactly one slot. When p is already
        // in the slot, nothing changes. A bench player never replaces a sent-off one.
        int old = lineup[slot];
        for (int k = 7; --k >= 0; ) {
            if (lineup[k] == p) {
                lineup[k] = old;
                lineup[slot] = p;
                return;
            }
        }
        if (!isSentOff(old)) lineup[slot] = p;
    }

    // The current player first, then every squad player who can take part.
    public final int[] candidates(int includeCurrent, int current) {
        int[] list = new int[12];
        int n = 0;
        // The list has 12 places: the current player plus at most 11 others.
        if (includeCurrent != 0) list[n++] = current;
        for (int p = 0; p < 12; p++) {
            if (p != current && canPlay(p)) list[n++] = p;
        }
        return GameMath.resizeArray(list, n);
    }

    // The lineup players other than the given one.
    public final int[] candidatesFor(int other) {
        int[] list = new int[7];
        int n = 0;
        for (int k = 0; k < 7; k++) {
            if (lineup[k] != other) list[n++] = lineup[k];
        }
        return GameMath.resizeArray(list, n);
    }

    public final boolean isBooked(int p) {
        return (flags[p] & 4) != 0;
    }

    // Five players on the pitch is the least a team may be left with.
    public final boolean isAtMinimum() {
        return count() <= 5;
    }

    // A foul of the given weight; ten points earn a booking (4), a second one a sending-off (8).
    public final int addFoul(int p, int points) {
        // Once sent off, a player collects no more fouls.
        if ((flags[p] & 8) != 0) return 0;
        fouls[p] += points;
        if (fouls[p] < 10) return 0;
        // The count starts over after a card, so a booking from 6 + 5 points leaves 0, and ten
        // more points are needed for the sending-off.
        fouls[p] = 0;
        int card = (flags[p] & 4) != 0 ? 8 : 4;
        flags[p] |= card;
        return card;
    }

    // A second knock injures the player.
    public final boolean isKnocked(int p) {
        // This is knocked (1) and not yet injured (2).
        return (flags[p] & 3) == 1;
    }

    // No fit bench player is left to come on for one more injured player.
    public final boolean hasNoFitSubstitute() {
        int fit = 0;
        for (int p = 12; --p >= 0; ) {
            if (canPlay(p)) fit++;
        }
        // fit counts the whole squad, lineup included. With 7 playing and 5 of the 12 out, fit is
        // 7, so no bench player is left.
        return fit <= count();
    }

    public final void knock(int p) {
        // A first knock sets 1; the second sets 2 and keeps 1.
        flags[p] |= (flags[p] & 1) != 0 ? 2 : 1;
    }

    /**
     * Only team, formation and lineup are written. Energy and status start fresh in the reading
     * Track's constructor.
     */
    public final void writeTrack(DataOutputStream out) throws IOException {
        out.writeInt(team);
        out.writeInt(formation);
        GameMath.writeIntArray(out, lineup);
    }

    public static final Track readTrack(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so team is read before formation, as written.
        Track track = new Track(in.readInt(), in.readInt());
        track.lineup = GameMath.readIntArray(in);
        return track;
    }
}
