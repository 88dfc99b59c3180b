/**
 * A team's eye for open space while it has the ball: about once a second it looks over the 25
 * cells of the pitch grid for the best place for a team mate to receive the next pass, nearer the
 * opponents' goal than the carrier, in passing range and away from opponents. Driver hands the
 * place on as the support spot.
 */
public final class Scanner {
    /**
     * Requires a non-null ball carrier when scan runs: its position is read for every cell.
     */
    private final Driver team;
    private final int[] spot = new int[2];
    private int wait;

    public Scanner(Driver team) {
        this.team = team;
    }

    // Counts down to the next look; a team without the ball looks again as soon as it has it.
    public final void update() {
        wait = team.ballCarrier == null ? 0 : wait - GameMath.elapsedFrameTime();
    }

    /**
     * Looks at most once per 1000 of elapsed frame time, in the units that update subtracts; the
     * first call after the team gains the ball always looks.
     */
    public final void scan() {
        if (wait > 0) return;
        wait = 1000;
        Unit carrier = team.ballCarrier;
        int goal = team.opponentGoalZ();
        // The first cell in range always beats this. If no cell is in range, spot keeps the place
        // from the last look.
        int best = Integer.MIN_VALUE;
        for (int cell = 25; cell > 0; cell--) {
            int x = GameMath.cellPosX(cell, 32768);
            int z = GameMath.cellPosZ(cell, 32768);
            // 8 to 40 units from the carrier, squared.
            int d = GameMath.squaredLength(x - carrier.position[0], z - carrier.position[2]);
            if (d < 4194304 || d > 104857600) continue;
            // This is how much nearer the goal the cell is than the carrier. A carrier 30 units
            // from the goal and a cell 20 units from it give +10 units.
            int score = GameMath.absValue(carrier.position[2] - goal) - GameMath.absValue(z - goal);
            Unit[] rivals = team.opponent.units;
            for (int k = rivals.length; --k >= 0; ) {
                // 8 units less for each opponent within 10 units.
                if (GameMath.squaredLength(rivals[k].position[0] - x, rivals[k].position[2] - z) < 6553600) score -= 524288;
            }
            if (score > best) {
                best = score;
                spot[0] = x;
                spot[1] = z;
            }
        }
    }

    /**
     * The scanner's own array is returned, and each look overwrites it in place.
     */
    public final int[] position() {
        return spot;
    }
}
