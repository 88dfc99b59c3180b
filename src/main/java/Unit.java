/*
 * Models one footballer on the pitch. The unit is tied to a lineup slot of its owner's squad, and
 * every rating and energy reading goes through owner.squad.lineup[slot]. Each frame updateUnit
 * counts down the kick cooldown and moves the unit as a keeper (role 1) or an outfielder. It then
 * spends energy while sprinting or regains it otherwise. Movement follows heading and
 * headingVector, which setHeading keeps in step, while targetHeading is the angle that
 * turnToHeading steers toward. Ball possession passes through the shared GameMath.ball by
 * grabbing, tackling, receiving and kicking, and the brain's action decides when a unit is tackled
 * or busy.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Player {
    /**
     * Indexed by direction column 0 to 7. Columns c and 8-c (c from 1 to 3) share a frame and
     * differ only in DIR_TRANSFORMS, so one side is drawn as a transformed copy of the other.
     */
    public static final int[] DIR_FRAMES = {0, 4, 2, 3, 1, 3, 2, 4};
    public static final int[] DIR_TRANSFORMS  = {0, 0, 2, 2, 0, 0, 0, 2};
    /**
     * slot indexes owner.squad.lineup. formationCell and the offsets give home through
     * cellPosX/cellPosZ. targetHeading is where turnToHeading and the keeper moves turn heading.
     */
    public int slot, formationCell, targetHeading;
    public Driver owner;
    /**
     * cooldown is counted down in ms by updateUnit and set to 1000 by a kick; while it is above 0,
     * tryGrabBall and canReachBall refuse. kickPower and kickAngle come from aim or aimZone, and
     * both set aimOffset back to 0.
     */
    private int cooldown, sprintTime, kickPower, kickAngle, aimOffset;
    private int offsetX, offsetZ;
    public Player brain;
    /**
     * Home target as {x, z}; isAtHome, headHome and the keeper's walk all measure against it.
     */
    public int[] homePos = new int[2];

    public final void startSprint() {
        // A sprint needs at least 40.0 energy and lasts 3000 ms, counted down in updateUnit, which
        // drains energy for as long as it runs.
        if (getEnergy() >= 2621440) sprintTime = 3000;
    }

    private boolean isSprinting() {
        if (sprintTime > 0) return true;
        return false;
    }

    public final boolean isGoalkeeper() {
        if (role == 1) return true;
        return false;
    }

    public final boolean isTackled() {
        if (brain.action == 13) return true;
        return false;
    }

    public static int ballTargetX() {
        // With no controller, the ball's target x is clamped to ±15.0. Otherwise the ball x in
        // [-58.0, 58.0] is mapped linearly onto [-15.0, 15.0]: x = 0 gives -15 + 58*30/116 = 0,
        // and x = 58.0 gives -15 + 30 = 15.0.
        if (GameMath.ball.controller == null) return GameMath.clampInt(GameMath.ball.targetPos[0], -983040, 983040);
        return -983040 + GameMath.divFixed(GameMath.mulFixed(GameMath.ball.position[0] + 3801088, 1966080), 7602176);
    }

    public final int fieldEndZ() {
        // 5242880 is 80.0, the pitch half-length that also bounds position[2]; the sign comes from
        // goalSide.
        return owner.goalSide * 5242880;
    }

    public final boolean isAwayFromGoal() {
        // ownGoal gives {x, z}; reachDist is compared with a squared length, so it is a squared
        // distance.
        int[] goal = owner.ownGoal();
        int dx = position[0] - goal[0];
        int dz = position[2] - goal[1];
        if (GameMath.squaredLength(dx, dz) > GameMath.reachDist) return true;
        return false;
    }

    public final boolean isNearBall() {
        int dx = position[0] - GameMath.ball.position[0];
        int dz = position[2] - GameMath.ball.position[2];
        if (GameMath.squaredLength(dx, dz) <= GameMath.reachDist) return true;
        return false;
    }

    public final String getName() {
        int player = owner.squad.lineup[slot];
        return GameMath.getPlayerName(owner.teamId, player);
    }

    public final boolean canPlay() {
        int player = owner.squad.lineup[slot];
        return owner.squad.canPlay(player);
    }

    public final int getEnergy() {
        int player = owner.squad.lineup[slot];
        return owner.squad.energyOf(player);
    }

    /**
     * Energy changes go through addEnergy with a signed delta; spendEnergy just negates its
     * argument.
     */
    private final void gainEnergy(int delta) {
        int player = owner.squad.lineup[slot];
        owner.squad.addEnergy(player, delta);
    }

    private final void spendEnergy(int minus) {
        int player = owner.squad.lineup[slot];
        owner.squad.addEnergy(player, -minus);
    }

    /**
     * A player's rating for one stat, cut to a third when his energy (16.16) is under 5.0 and to
     * two thirds when it is under 30.0.
     */
    private final int getAttribute(int stat) {
        int player = owner.squad.lineup[slot];
        int attr = GameMath.getPlayerRating(owner.teamId, player, stat);
        int energy = owner.squad.energyOf(player);
        // Example: a rating of 90 at 20.0 energy falls into the second branch and becomes 90*2/3 =
        // 60; the multiply comes first so the third is not lost to integer division.
        if (energy < 327680) {
            attr /= 3;
        } else if (energy < 1966080) {
            attr = attr * 2 / 3;
        }
        return attr;
    }

    // 16.16 fixed point
    public final int getSpeed() {
        // Base speed is 6.0 with the ball and 9.0 without. A rating of 55 in stat 2 is neutral,
        // and each point above or below moves speed by 1%. Example: no ball, rating 75: 9.0 +
        // 9.0*0.2 = 10.8, and a sprint multiplies by 1.7 (111411) to about 18.36.
        int base = hasBall() ? 393216 : 589824;
        base += GameMath.mulFixed(base, (getAttribute(2) - 55) * 65536 / 100);
        if (isSprinting()) base = GameMath.mulFixed(base, 111411);
        return base;
    }

    private int getTurnSpeed() {
        hasBall();
        // Angles are 16.16 degrees with 360.0 a full turn, so this is 240 degrees per second at
        // rating 55, scaled 1% per rating point and capped at 360 per second (reached at rating
        // 105).
        return GameMath.clampInt(15728640 + GameMath.mulFixed(15728640, (getAttribute(2) - 55) * 65536 / 100), 0, 23592960);
    }

    public final int getStatus() {
        return owner.squad.statusOf(owner.squad.lineup[slot]);
    }

    private final void commitFoul(int points) {
        int player = owner.squad.lineup[slot];
        // The foul is skipped only when the player is already booked and the squad is at its
        // minimum; in every other case addFoul counts the points.
        if (!owner.squad.isBooked(player) || !owner.squad.isAtMinimum()) {
            int card;
            // A result of 8 is a sending-off and 4 a booking; other results need nothing here.
            if ((card = owner.squad.addFoul(player, points)) == 8) {
                GameMath.recordSendingOff(owner);
            } else if (card == 4) {
                GameMath.recordBooking(owner);
            }
        }
    }

    private final void takeKnock() {
        int player = owner.squad.lineup[slot];
        if (owner.squad.isKnocked(player)) {
            // A second knock injures the player, unless no fit substitute is left to replace him.
            if (owner.squad.hasNoFitSubstitute()) return;
            GameMath.recordInjury(owner);
        }
        // Runs for a first knock and also after an injury is recorded on a second one.
        owner.squad.knock(player);
    }

    public final void init(Driver driver, Player brain_, int slot_, int role_) {
        // kind 1 marks the object as a unit. Flags are cleared and then flag 1 is set for both
        // roles, so setHeading also moves the facing angle.
        kind = 1;
        flags = 0;
        brain = brain_;
        owner = driver;
        position = new int[3];
        slot = slot_;
        role = role_;
        // Role 0 uses sprite 36 and shape 39, and every other role 37 and 40; the shape feeds the
        // frame lookup in draw.
        if (role == 0) {
            spriteId = 36;
            shapeId = 39;
            addFlag(1);
        } else {
            spriteId = 37;
            shapeId = 40;
            addFlag(1);
        }
        cooldown = 0;
        // A fresh home array is made here. setState(0) refreshes the animation only if moveState
        // was not 0 already.
        homePos = new int[2];
        setState(0);
    }

    public final void paintMarker(Graphics g) {
        // project writes into the shared GameMath.screenPoint, so pos has to be read before the
        // next project call.
        int[] pos = GameMath.screenPoint;
        GameMath.project(position[0], position[1], position[2], pos);
        int shadow = GameMath.ensureSprite(26);
        GameMath.drawSprite(shadow, g, 0, pos[0] - GameMath.spriteWidth(shadow) / 2, pos[1] - GameMath.spriteHeight(shadow) / 2);
        if (this == GameMath.activePlayer()) {
            int ring = GameMath.ensureSprite(25);
            GameMath.drawSprite(ring, g, 0, pos[0] - GameMath.spriteWidth(ring) / 2, pos[1] - GameMath.spriteHeight(ring) / 2);
            // Pairs of 16.16 factors (x, y) per direction column that place the arrow around the
            // ring; 0xaaaa is about 0.667 and 0x8000 is 0.5.
            int[] arrowOffsets = {0x0000, 0xaaaa, 0x8000, 0x8000, 0xaaaa, 0x0000, 0x8000, -0x8000, 0x0000, -0xaaaa, -0x8000, -0x8000, -0xaaaa, 0x0000, -0x8000, 0x8000};
            // The reach is half the ring plus a whole arrow, so the arrow sits outside the ring.
            int tx = GameMath.spriteWidth(ring) / 2;
            int ty = GameMath.spriteHeight(ring) / 2;
            int arrow = GameMath.ensureSprite(19);
            tx += GameMath.spriteWidth(arrow);
            ty += GameMath.spriteHeight(arrow);
            int column = Player.columnOf(targetHeading);
            int hx = pos[0];
            int hy = pos[1];
            hx += (arrowOffsets[column * 2 + 0] * tx >> 16);
            hy += (arrowOffsets[column * 2 + 1] * ty >> 16);
            // The arrow is centred only across the axis it points along. Column 0 (offsets 0,
            // 0.667) keeps hy and centres hx, while column 2 (0.667, 0) keeps hx and centres hy;
            // diagonals centre both.
            if (column != 0 && column != 4) hy -= GameMath.spriteHeight(arrow) / 2;
            if (column != 2 && column != 6) hx -= GameMath.spriteWidth(arrow) / 2;
            GameMath.drawSpriteFrame(arrow, g, DIR_FRAMES[column], hx, hy, DIR_TRANSFORMS[column]);
        }
    }

    public final void updateVisibility() {
        int face = GameMath.ensurePartLoaded(spriteId);
        int pos[] = GameMath.screenPoint;
        GameMath.project(position[0], position[1], position[2], pos);
        int fw = GameMath.getPartWidth(face);
        int fh = GameMath.getPartHeight(face);
        int x = pos[0], y = pos[1];
        // The screen is taken as 240x320. The test point is the sprite's middle, half its height
        // above the projected foot point, and a fully on-screen unit returns here with flag 6.
        if (GameMath.pointInRect(0, 0, 240, 320, x, y - fh / 2)) {
            addFlag(6);
            return;
        } else if (GameMath.rectsOverlap(0, 0, 240, 320, x - fw / 2, y - fh, fw, fh)) {
            addFlag(2);
            clearFlag(4);
        } else {
            clearFlag(2);
            clearFlag(4);
        }
    }

    public final void draw(Graphics g) {
        int[] pos = GameMath.screenPoint;
        GameMath.project(position[0], position[1], position[2], pos);
        int frameId = GameMath.ensurePartLoaded(spriteId);
        // The part is anchored at its bottom centre on the projected foot point.
        int x = pos[0] - GameMath.getPartWidth(frameId) / 2;
        int y = pos[1] - GameMath.getPartHeight(frameId);
        // The frame comes from the shape table, indexed by timer (set by updateAnimation) and
        // phase.
        int frameIndex = GameMath.getShapeByte(GameMath.ensureShapeLoaded(shapeId), timer, phase);
        g.setColor(owner.kitColor);
        // The kit colour fills the frame's cell first, and drawComposite then draws over it.
        g.fillRect(
                x + GameMath.getTransformedCellX(frameId, frameIndex, mode),
                y + GameMath.getTransformedCellY(frameId, frameIndex, mode),
                GameMath.getCellWidth(frameId, frameIndex),
                GameMath.getCellHeight(frameId, frameIndex));
        byte detail[];
        if (role == 0) {
            // Outfielders (role 0) get detail {5, kitVariant} and others {5, 6, 7, kitVariant}.
            detail = new byte[]{5, owner.kitVariant};
        } else {
            detail = new byte[]{5, 6, 7, owner.kitVariant};
        }
        GameMath.drawComposite(frameId, g, frameIndex, x, y, 20, mode, detail);
        if (this == GameMath.currentTarget() && hasFlag(4)) {
            int spr = GameMath.ensureSprite(27);
            // A bob that repeats every 750 ms of clock. The sprite is raised by a quarter of its
            // height times 1 plus the sine of the cycle angle.
            int oy = GameMath.mulFixed(65536 + GameMath.sinFixed((int) (23592960L * GameMath.stateTime / 750L % 23592960L)), GameMath.spriteHeight(spr)) / 4;
            GameMath.drawSpriteAt(spr, g, 0, pos[0], y - oy, 33);
        }
    }

    public final void updateUnit() {
        int dt = GameMath.elapsedFrameTime();
        // cooldown can go below 0; every check uses <= 0, so that is harmless.
        if (cooldown > 0) {
            cooldown -= dt;
        }
        if (role == 1) {
            moveKeeper();
        } else {
            moveOutfielder();
        }
        // A sprint costs 20.0 energy per second and rest regains 2.0 per second. Example: one 83
        // ms sprinting frame costs 83*1310720/1000 = 108789, about 1.66.
        if (isSprinting()) {
            sprintTime -= dt;
            spendEnergy(dt * 1310720 / 1000);
        } else {
            gainEnergy(dt * 131072 / 1000);
        }
    }

    public final void startDive() {
        // State 4 when goalSide is -1, otherwise 5; beginSupport moves for any state of 4 or above.
        setState(owner.goalSide == -1 ? 4 : 5);
        // Heading and facing are set directly, so the dive starts toward home at once instead of
        // turning over several frames.
        headHome();
        setHeading(targetHeading);
        setFacingAngle(targetHeading);
    }

    private final void moveKeeper() {
        int dt = GameMath.elapsedFrameTime();
        // Dive states move at twice the normal speed along the heading fixed by startDive and stop
        // at home; no brain check applies.
        if (moveState >= 4) {
            if (!isAtHome()) {
                if (tick > 0) updatePhase();
                speed = 2 * getSpeed();
                int ms = dt * speed / 1000;
                int mx = GameMath.mulFixed(headingVector[0], ms);
                int mz = GameMath.mulFixed(headingVector[1], ms);
                position[0] = GameMath.clampInt(position[0] + mx, -3801088, 3801088);
                position[2] = GameMath.clampInt(position[2] + mz, -5242880, 5242880);
            }
        } else if (moveState != 3) {
            if (isAtHome()) {
                // At home the keeper only turns its move direction to where it already faces.
                setHeading(facingAngle);
            } else {
                if (tick > 0) updatePhase();
                headHome();
                // With flag 1 this also turns facing toward home, but the facing update below runs
                // after it, so the keeper walks home while looking at the ball.
                setHeading(targetHeading);
                // Stays in place, turned toward home, while the brain is in a busy action.
                if (brain.isBusyAction()) return;
                speed = getSpeed();
                int ms = dt * speed / 1000;
                int mx = GameMath.mulFixed(headingVector[0], ms);
                int mz = GameMath.mulFixed(headingVector[1], ms);
                position[0] = GameMath.clampInt(position[0] + mx, -3801088, 3801088);
                position[2] = GameMath.clampInt(position[2] + mz, -5242880, 5242880);
            }
            if (!hasBall()) {
                // An out-of-bounds ball makes the keeper face the pitch centre instead.
                if (GameMath.ball.isInBounds()) {
                    setFacingAngle(GameMath.vectorAngle(GameMath.ball.position[0] - position[0], GameMath.ball.position[2] - position[2]));
                } else {
                    faceCenter();
                }
            }
        }
        // tick grows by the frame time in every state, including an in-place wait; only setState
        // zeroes it.
        tick += dt;
    }

    private final void moveOutfielder() {
        int dt = GameMath.elapsedFrameTime();
        // Turning runs before the move so this frame's step uses the updated headingVector.
        turnToHeading();
        // While the brain is in action 11 the animation phase stays put.
        if (tick > 0 && !brain.isAction(11)) {
            updatePhase();
        }
        // State 1 runs with collision avoidance and can pick up the ball, state 3 slides and can
        // tackle, state 0 can only pick up the ball, and other states do nothing here.
        if (moveState == 1) {
            moveAvoiding();
            tryGrabBall();
        } else if (moveState == 3) {
            moveSlide();
            tryTackle();
        } else if (moveState == 0) {
            tryGrabBall();
        }
        tick += dt;
    }

    public final void setState(int newState) {
        int old = moveState;
        moveState = newState;
        // tick resets even when the state is unchanged, but phase and animation reset only on a
        // real change.
        tick = 0;
        if (old != moveState) {
            phase = 0;
            updateAnimation();
        }
    }

    private void turnToHeading() {
        int dt = GameMath.elapsedFrameTime();
        // This frame's turn step. Example: 240 degrees per second over 83 ms gives 1305477, about
        // 19.9 degrees.
        int ms = dt * getTurnSpeed() / 1000;
        if (!GameMath.isNear(heading, targetHeading)) {
            int diff = GameMath.wrapDelta(targetHeading, heading);
            // A gap of 90 degrees or more doubles the step, so a 120 degree gap turns about 39.8
            // degrees this frame.
            if (GameMath.absValue(diff) >= 5898240) ms <<= 1;
            if (diff >= 0) {
                // A gap smaller than the step snaps straight to the target, so the heading never
                // swings past it.
                if (diff < ms) {
                    setHeading(targetHeading);
                } else {
                    setHeading(GameMath.wrapAngle(heading + ms));
                }
            } else {
                if (GameMath.absValue(diff) < ms) {
                    setHeading(targetHeading);
                } else {
                    setHeading(GameMath.wrapAngle(heading - ms));
                }
            }
        }
    }

    private void moveSlide() {
        int dt = GameMath.elapsedFrameTime();
        // Fixed slide speed of 17.0, not taken from ratings.
        speed = 1114112;
        int ms = dt * speed / 1000;
        int mx = GameMath.mulFixed(headingVector[0], ms);
        int mz = GameMath.mulFixed(headingVector[1], ms);
        position[0] = GameMath.clampInt(position[0] + mx, -3801088, 3801088);
        position[2] = GameMath.clampInt(position[2] + mz, -5242880, 5242880);
    }

    private void moveAvoiding() {
        int dt = GameMath.elapsedFrameTime();
        speed = getSpeed();
        int ms = dt * speed / 1000;
        int mx = GameMath.mulFixed(headingVector[0], ms);
        int mz = GameMath.mulFixed(headingVector[1], ms);
        // Looks for another object near the spot this step would reach. A tackled unit is ignored,
        // so runners pass a player who has been brought down.
        Player hit = GameMath.findObjectNear(this, position[0] + mx, position[2] + mz, 1);
        if (hit != null && ((Unit) hit).isTackled()) hit = null;
        // Each axis is zeroed only when the obstacle lies ahead on that axis, so the unit slides
        // along it instead of stopping dead.
        if (mx != 0) {
            if (hit != null && (mx > 0 ? hit.position[0] > position[0] : hit.position[0] < position[0])) mx = 0;
        }
        if (mz != 0) {
            if (hit != null && (mz > 0 ? hit.position[2] > position[2] : hit.position[2] < position[2])) mz = 0;
        }
        position[0] = GameMath.clampInt(position[0] + mx, -3801088, 3801088);
        position[2] = GameMath.clampInt(position[2] + mz, -5242880, 5242880);
    }

    public final boolean hasBall() {
        if (this == GameMath.ball.controller) return true;
        return false;
    }

    private void grabBall() {
        // The team's previous holder state is dropped before the ball is attached to this unit.
        // Action 3 then goes to the brain, and the current selection is cancelled.
        owner.loseBall();
        GameMath.ball.attach(this);
        faceCenter();
        owner.setCarrier(this);
        brain.setAction(3);
        GameMath.cancelSelection();
    }

    public final void attachBall() {
        GameMath.ball.attachTo(this);
    }

    public final void receiveBall() {
        owner.loseBall();
        faceCenter();
        GameMath.ball.attach(this);
        owner.setCarrier(this);
        // Unlike grabBall, this leaves the brain's action alone and reports a catch at the unit's
        // position through keeperCatch.
        GameMath.keeperCatch(this, position[0], position[2]);
    }


    public final void loseBall() {
        owner.cancelReceiver();
        brain.onBallLost();
    }


    public final void aimZone(int zone, int x, int z) {
        // zoneTable holds (power, angle) pairs per zone. The home point becomes the aim point, and
        // headHome turns targetHeading toward it.
        kickPower = zoneTable[zone * 2 + 0];
        kickAngle = zoneTable[zone * 2 + 1];
        setHome(x, z);
        headHome();
        aimOffset = 0;
    }

    public final void aim(int power, int angle, int x, int z) {
        kickPower = power;
        kickAngle = angle;
        setHome(x, z);
        headHome();
        aimOffset = 0;
    }

    public final void aimBall() {
        // The aim uses targetHeading, the angle the unit is turning to, while the kicks below use
        // the current heading.
        int angle = GameMath.wrapAngle(targetHeading + aimOffset);
        GameMath.ball.aimAt(kickPower, kickAngle, angle);
    }

    public final void prepareKick() {
        // A kick costs 15.0 energy. The 1000 ms cooldown then keeps the kicker from taking the
        // ball straight back through tryGrabBall or canReachBall.
        spendEnergy(983040);
        int angle = GameMath.wrapAngle(heading + aimOffset);
        GameMath.ball.launch(kickPower, kickAngle, angle);
        cooldown = 1000;
    }

    public final void strikeBall() {
        spendEnergy(983040);
        int angle = GameMath.wrapAngle(heading + aimOffset);
        GameMath.ball.launch(kickPower, kickAngle, angle);
        cooldown = 1000;
    }

    private void updateAnimation() {
        int column = getColumn();
        mode = DIR_TRANSFORMS[column];
        // Each state has a block of 5 frames. Example: state 1 in column 2 gives 2 + 5 = 7, with
        // transform 2.
        timer = DIR_FRAMES[column] + moveState * 5;
    }

    /**
     * headingVector is the unit vector of heading and is used by every move step. With flag 1 the
     * facing angle and animation follow too.
     */
    private void setHeading(int angle) {
        heading = angle;
        headingVector[0] = GameMath.sinFixed(heading);
        headingVector[1] = GameMath.cosFixed(heading);
        if (hasFlag(1)) {
            setFacingAngle(angle);
        }
    }

    private void setFacingAngle(int angle) {
        facingAngle = angle;
        updateAnimation();
    }

    private void faceHeading(int angle) {
        // Target, heading and facing are all set at once, so turnToHeading has nothing left to
        // turn.
        targetHeading = angle;
        setHeading(angle);
        setFacingAngle(angle);
    }

    public final void turn(int dir) {
        int dt = GameMath.elapsedFrameTime();
        int ms = dt * getTurnSpeed() / 1000;
        // Only the target moves, and turnToHeading brings the heading after it; dir sets the
        // direction and multiplies the step.
        targetHeading = GameMath.wrapAngle(targetHeading + dir * ms);
    }

    private void tryTackle() {
        Unit ballHolder = GameMath.ball.controller;
        // A tackle applies to a loose ball or one held by an outfield opponent; an opposing
        // keeper's ball cannot be tackled.
        if (GameMath.isBallLoose() && (ballHolder != null && !ballHolder.isGoalkeeper() && ballHolder.owner != owner || ballHolder == null)) {
            int dist = GameMath.squaredLength(position[0] - GameMath.ball.position[0], position[2] - GameMath.ball.position[2]);
            // The ball must lie within squared distance 147456 and below height 2.0, tighter than
            // the 409600 used for picking it up.
            if (dist <= 147456 && GameMath.ball.position[1] < 131072) {
                // The ball is knocked away along the heading, turned by a random whole number of
                // degrees drawn from randomRange(-22, 22).
                int knockAngle = GameMath.randomRange(GameMath.random, -22, 22);
                knockAngle = GameMath.wrapAngle(heading + knockAngle * 65536);
                GameMath.ball.attach(this);
                GameMath.ball.launchZone(0, knockAngle);
                if (ballHolder != null) {
                    int headingGap = GameMath.absValue(GameMath.wrapDelta(heading, ballHolder.heading));
                    // Action 13 makes ballHolder.isTackled() true, which moveAvoiding then
                    // ignores.
                    ballHolder.brain.setAction(13);
                    int foulPoints = 5;
                    int foulChance = 5;
                    int knockChance = 20;
                    // Headings more than 11796470 apart (just under 180.0, facing each other) give
                    // 10 foul points with chances 40 and 40. Headings under 10 raw units apart
                    // give 7 points with 40 and 30. Any other gap gives 5 points with 5 and 20.
                    if (headingGap > 11796470) {
                        foulPoints = 10;
                        foulChance = 40;
                        knockChance = 40;
                    } else if (headingGap < 10) {
                        foulPoints = 7;
                        foulChance = 40;
                        knockChance = 30;
                    }
                    if (GameMath.randomChance(GameMath.random, foulChance)) {
                        commitFoul(foulPoints);
                        // The chance to knock the victim grows with this unit's energy,
                        // which is capped at 33.0 and shaped by curve.
                        int h2h = knockChance * GameMath.lerpFixed(2, 65536, GameMath.divFixed(GameMath.clampInt(getEnergy(), 0, 2162688), 2162688)) >> 16;
                        if (GameMath.randomChance(GameMath.random, h2h)) ballHolder.takeKnock();
                        // Where the foul happened decides the restart: a penalty inside the area
                        // tested for owner.goalSide, otherwise a free kick.
                        if (GameMath.inPenaltyArea(ballHolder.position[0], ballHolder.position[2], owner.goalSide)) {
                            GameMath.awardPenalty(this, ballHolder);
                        } else {
                            GameMath.awardFreeKick(this, ballHolder);
                        }
                    }
                }
            }
        }
    }

    public final boolean canReachBall() {
        // A wider check than tryGrabBall: squared distance up to 1048576, an opposing keeper's
        // ball allowed, and no receiver rule.
        return GameMath.isBallLoose()
                && !hasBall()
                && cooldown <= 0
                && GameMath.squaredLength(position[0] - GameMath.ball.position[0], position[2] - GameMath.ball.position[2]) <= 1048576
                && GameMath.ball.position[1] < 458752
                && (GameMath.ball.controller == null || owner != GameMath.ball.controller.owner);
    }

    private void tryGrabBall() {
        if (GameMath.isBallLoose()
                && !hasBall()
                && cooldown <= 0
                && GameMath.squaredLength(position[0] - GameMath.ball.position[0], position[2] - GameMath.ball.position[2]) <= 409600
                && GameMath.ball.position[1] < 458752
                && (GameMath.ball.controller == null
                ||
                (!GameMath.ball.controller.isGoalkeeper() && owner != GameMath.ball.controller.owner))
                && (owner.receiver == null || owner.receiver == this)) {
            grabBall();
        }
    }

    public final boolean isReadyWithBall() {
        return cooldown <= 0 & hasBall();
    }

    public final boolean isNearest() {
        // Only the team's unit nearest the ball can be closer than the rival, and a tie counts as
        // not closer.
        if (this == owner.nearestToBall) return true;
        return false;
    }

    public final boolean isCloserThanRival() {
        if (isNearest()) {
            Player rival = owner.opponent.nearestToBall;
            // With no rival nearest unit, this unit wins by default.
            if (rival == null) return true;
            int px = GameMath.ball.position[0];
            int pz = GameMath.ball.position[2];
            int near = GameMath.squaredLength(px - position[0], pz - position[2]);
            int far = GameMath.squaredLength(px - rival.position[0], pz - rival.position[2]);
            if (near < far) return true;
            return false;
        } else {
            return false;
        }
    }

    public final boolean isAtHome() {
        int dist = GameMath.squaredLength(position[0] - homePos[0], position[2] - homePos[1]);
        // Home counts as reached within squared distance 65536.
        if (dist <= 65536) return true;
        return false;
    }

    public final void placeAt(int hx, int hz) {
        // Height is zeroed and home set to the same point, so isAtHome is true at once.
        setPosition(hx, 0, hz);
        setHome(hx, hz);
    }

    public final void setOffset(int ox, int oz) {
        // Stored only; updateHome or resetToHome uses them on their next run.
        offsetX = ox;
        offsetZ = oz;
    }

    public final void headHome() {
        targetHeading = GameMath.vectorAngle(homePos[0] - position[0], homePos[1] - position[2]);
    }

    public final void headToBall() {
        targetHeading = GameMath.vectorAngle(GameMath.ball.position[0] - position[0], GameMath.ball.position[2] - position[2]);
    }

    public final void faceBall() {
        faceHeading(GameMath.vectorAngle(GameMath.ball.position[0] - position[0], GameMath.ball.position[2] - position[2]));
    }

    public final void facePoint(int lx, int lz) {
        faceHeading(GameMath.vectorAngle(lx - position[0], lz - position[2]));
    }

    public final void faceCenter() {
        facePoint(0, 0);
    }

    private static int randomJitter() {
        // A whole-unit offset from randomRange(-4, 5), shifted into 16.16.
        int r = GameMath.randomRange(GameMath.random, -4, 5);
        r <<= 16;
        return r;
    }

    public final void updateHome() {
        // Jitter is drawn again on every call, so home moves a little each time.
        homePos[0] = GameMath.cellPosX(formationCell, offsetX) + randomJitter();
        homePos[0] = GameMath.clampInt(homePos[0], -3801088, 3801088);
        homePos[1] = GameMath.cellPosZ(formationCell, offsetZ) + randomJitter();
        homePos[1] = GameMath.clampInt(homePos[1], -5242880, 5242880);
    }

    public final void resetToHome() {
        placeHome(0);
    }

    private void placeHome(int zShift) {
        // Like updateHome, but it also puts the unit on its home point at height 0. zShift moves
        // only z, and resetToHome passes 0.
        homePos[0] = GameMath.cellPosX(formationCell, offsetX) + randomJitter();
        homePos[0] = GameMath.clampInt(homePos[0], -3801088, 3801088);
        position[0] = homePos[0];
        position[1] = 0;
        homePos[1] = GameMath.cellPosZ(formationCell, offsetZ) + randomJitter();
        homePos[1] += zShift;
        homePos[1] = GameMath.clampInt(homePos[1], -5242880, 5242880);
        position[2] = homePos[1];
    }

    public final void setHome(int x, int z) {
        this.homePos[0] = x;
        this.homePos[1] = z;
    }

    public final boolean hasOpponentNear() {
        int mx, mz;
        // Any opponent within squared distance 100*65536 is enough, and the first match returns.
        for (int i = owner.opponent.units.length; --i >= 0; ) {
            mx = owner.opponent.units[i].position[0];
            mz = owner.opponent.units[i].position[2];
            if (GameMath.squaredLength(mx - position[0], mz - position[2]) < 100 * 65536)
                return true;
        }
        return false;
    }

    public final boolean isBallInRange() {
        // The ball must be within the same squared distance as hasOpponentNear and no higher than
        // 7.0.
        if (GameMath.squaredLength(position[0] - GameMath.ball.position[0], position[2] - GameMath.ball.position[2]) <= 100 * 65536
                && GameMath.ball.position[1] <= 7 * 65536) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isCloserToLine() {
        int axis = owner.opponentGoalZ();
        // Compares only z distances to the opponent goal line; owner.ballCarrier must not be null
        // here. The result is true only when this unit is strictly closer than the carrier.
        if (GameMath.absValue(position[2] - axis) < GameMath.absValue(owner.ballCarrier.position[2] - axis)) {
            return true;
        }
        return false;
    }

    public final boolean canChallenge() {
        Unit ballHolder = GameMath.ball.controller;
        // A challenge needs 15.0 energy and an opponent holding the ball. ball.hasElapsed(500)
        // must also hold, and the ball must lie within squared distance 36*65536.
        if (hasEnoughEnergy() && ballHolder != null
                && ballHolder.owner != owner
                && GameMath.ball.hasElapsed(500)
                && GameMath.squaredLength(position[0] - GameMath.ball.position[0], position[2] - GameMath.ball.position[2]) <= 36 * 65536) {
            return true;
        }
        return false;
    }

    public final boolean hasEnoughEnergy() {
        // 983040 (15.0) is what slide, prepareKick and strikeBall each take from the energy.
        if (getEnergy() >= 983040) {
            return true;
        }
        return false;
    }

    public final void slide() {
        // moveOutfielder then handles state 3 with moveSlide and tryTackle. faceHeading sets
        // targetHeading to the current heading, so the slide runs straight.
        spendEnergy(983040);
        setState(3);
        faceHeading(heading);
    }

    public final void stopMoving() {
        // Home becomes the current spot, so isAtHome is true and the keeper logic stops walking.
        setHome(position[0], position[2]);
        // A fresh zero vector; the unit stays in place until setHeading writes headingVector again.
        headingVector = new int[2];
    }

    public final int interceptBall() {
        int[] dist = new int[2];
        dist[0] = GameMath.ball.position[0] - position[0];
        dist[1] = GameMath.ball.position[2] - position[2];
        int ms = 0;
        int spd;
        if ((spd = GameMath.ball.speed) != 0) {
            // The lead time is distance over ball speed through divFixed; 20.0 over 10.0 gives
            // 131072 (2.0). A still ball leaves it at 0, which asks predictPath for time 0.
            ms = GameMath.divFixed(GameMath.vectorLength(dist), spd);
        }
        int[] pos = GameMath.ball.predictPath(ms);
        // predictPath returns {x, y, z}, and home takes x and z.
        setHome(pos[0], pos[2]);
        return ms;
    }

    public final int interceptTarget() {
        int[] dist = new int[2];
        // Same as interceptBall, but the distance is measured to the ball's target point; the
        // position used is still from predictPath.
        dist[0] = GameMath.ball.targetPos[0] - position[0];
        dist[1] = GameMath.ball.targetPos[2] - position[2];
        int ms = 0;
        int spd;
        if ((spd = GameMath.ball.speed) != 0) {
            ms = GameMath.divFixed(GameMath.vectorLength(dist), spd);
        }
        int[] pos = GameMath.ball.predictPath(ms);
        setHome(pos[0], pos[2]);
        return ms;
    }
}
