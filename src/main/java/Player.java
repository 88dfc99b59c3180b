/*
 * Holds one set of fields that serves three roles: the ball (kind 0), a base for Unit (kind 1),
 * and a Unit's decision state machine. As the ball, advance integrates rolling friction, gravity
 * and landing bounces, snaps to the holding Unit while controlled, and then tests net collisions.
 * paint, paintOverlay, update and isDown cast to Unit for kind 1. As a state machine, think either
 * reads keys or calls runCurrentAction, and every change of action goes through setAction, which
 * runs the exit rule, restarts timer and calls the entry routine. simulatePath and timeToReach
 * copy integrate's step rules to predict flight, and initTables must run before any zone lookup or
 * pass.
 */
import javax.microedition.lcdui.Graphics;

public class Player {
    /**
     * Coordinates are x, height and z in 16.16 units; index 1 is the height above the ground,
     * which is why paintShadow projects the shadow with a height of 0.
     */
    public int[] position = new int[3];
    public int heading;
    /**
     * Read by getColumn, so this field rather than heading picks the draw column and sequence.
     */
    public int facingAngle;
    public int spriteId;
    public int shapeId;
    /**
     * Draw variant copied from sectorTransforms by updateAnimation.
     */
    public int spriteTransform;
    /**
     * Animation row inside the shape; updateAnimation sets it to the parity of the column.
     */
    public int sequence;
    public int phase;
    /**
     * Time accumulated since the last attach or launch; updatePhase derives the frame from it.
     */
    public int tick;
    public int moveState;
    /**
     * 0 marks the ball and 1 marks a Unit; the dispatch methods do nothing for any other value.
     */
    public int kind;
    public int role;
    public int flags;
    /**
     * Ground speed per second: each step moves speed * dt / 1000 along headingVector, with dt in
     * milliseconds.
     */
    public int speed;
    /**
     * Components are (sin, cos) of heading in 16.16 and apply to x and z, so heading 0 points
     * along +z.
     */
    public int[] headingVector = new int[2];
    /**
     * Filled by initTables and compared against squared distances by zoneFor and zoneForCoarse.
     */
    public static final int[] zoneReachSq = new int[11];
    public static final int[] zoneReach = new int[11];
    // pairs of kick power and elevation angle, one pair per kick zone
    public static final int[] zoneTable = {983040, 0, 1310720, 524288, 1966080, 524288, 2424832, 524288, 2949120, 524288, 1638400, 2293760, 1769472, 2555904, 2097152, 2293760, 2359296, 2031616, 2490368, 1966080, 2949120, 524288};
    // draw variant for each of the eight heading sectors
    public static final int[] sectorTransforms = {3, 5, 5, 0, 0, 6, 6, 3};
    /**
     * Upward speed per second; gravity lowers it while the ball is above the ground.
     */
    private int verticalSpeed;
    /**
     * Unit that holds the ball, or null while the ball is loose.
     */
    public Unit controller;
    /**
     * Not cleared by launch, so the next attach can tell the previous holder that it lost the
     * ball.
     */
    public Unit lastController;
    /**
     * Position at the start of advance; bounce tests the segment from here to the new position.
     */
    public int[] prevPos = new int[3];
    public int[] renderPos = new int[3];
    /**
     * Predicted stopping or landing point, drawn as a marker by paintShadow.
     */
    public int[] targetPos = new int[3];

    public static int aiMode;

    public static int userMode;

    public Unit actor;
    /**
     * Compared with userMode to choose between key input and the AI update.
     */
    public int mode;
    /**
     * Time since the current action was entered; setAction zeroes it and only runCurrentAction
     * advances it.
     */
    public int timer;
    /**
     * Index of the current action, matching the label order; setActor sets it to -1 before
     * entering action 0.
     */
    public int action;
    /**
     * End time for actions 14 and 18: one full animation cycle of the actor.
     */
    private int deadline;

    static {
        // action names, indexed by action number
        String[] labels = new String[]{"Wait", "Chase", "Kick", "Drible", "Receive", "Return", "Support", "Slide", "Tend", "Intercept", "Put", "Aut", "KickOff", "Down", "PKick", "KKick", "KTend", "Fly", "Throw"};
        aiMode = 0;
        userMode = 1;
    }

    public final int getPhaseCount() {
        // Number of frames in the current sequence of the loaded shape.
        return GameMath.getShapeValue(GameMath.ensureShapeLoaded(this.shapeId), this.sequence);
    }

    public final void updatePhase() {
        int count = this.getPhaseCount();
        // Each frame lasts 83 ticks and the index wraps; for example tick 400 with 4 frames gives
        // 400 / 83 = 4 and 4 % 4 = 0. A count of 0 would throw ArithmeticException.
        this.phase = this.tick / 83 % count;
    }

    /**
     * Angles are in 16.16 degrees. Adding half a sector (1474560 = 22.5 degrees) and dividing by
     * 2949120 (45 degrees) centres sector 0 on angle 0. For example, 30 degrees maps to (30 +
     * 22.5) / 45 = column 1. The result indexes sectorTransforms, so it must stay within 0..7.
     */
    public static int columnOf(int angle) {
        return GameMath.wrapAngle(angle + 1474560) / 2949120;
    }

    public final int getColumn() {
        return columnOf(this.facingAngle);
    }

    public final boolean isDown() {
        // Only a Unit can be tackled; for the ball this is always false.
        return this.kind == 1 ? ((Unit)this).isTackled() : false;
    }

    public final void paint(Graphics graphics) {
        if(this.kind == 0) {
            this.paintSprite(graphics);
        } else if(this.kind == 1) {
            ((Unit)this).draw(graphics);
        }

    }

    public final void paintOverlay(Graphics graphics) {
        if(this.kind == 0) {
            this.paintShadow(graphics);
        } else if(this.kind == 1) {
            ((Unit)this).paintMarker(graphics);
        }

    }

    public final void setPosition(int x, int y, int z) {
        // Replaces the array instead of writing into it, so a reference held to the old position
        // array keeps the old values.
        this.position = new int[]{x, y, z};
    }

    public final void update() {
        // The ball sets flag bits 2 and 4 on each update; isVisible tests bit 2.
        if(this.kind == 0) {
            this.setDefaultFlags();
        } else if(this.kind == 1) {
            ((Unit)this).updateVisibility();
        }

    }

    public final boolean isVisible() {
        return this.hasFlag(2);
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final void addFlag(int flag) {
        this.flags |= flag;
    }

    public final void clearFlag(int flag) {
        this.flags &= ~flag;
    }

    /**
     * stopAt zeroes position and target together with speed and lift.
     */
    public final void reset() {
        // Returns this object to a loose ball at the origin with the default sprite and shape.
        this.kind = 0;
        this.stopAt(0, 0, 0);
        this.controller = null;
        this.spriteId = 20;
        this.shapeId = 38;
        this.tick = 0;
        this.lastController = null;
        this.controller = null;
    }

    public final boolean isKeeperHolding() {
        return this.controller == null ? false : this.controller.isGoalkeeper();
    }

    public final int getControlState() {
        // 0 means loose and 1 means held; the painting and advance code branch on this.
        return this.controller == null ? 0 : 1;
    }

    public final void attach(Unit unit) {
        // The previous holder is told to lose the ball before the handover, even when it is the
        // same unit as the new holder.
        if(this.lastController != null) {
            this.lastController.loseBall();
        }

        this.attachTo(unit);
    }

    public final void attachTo(Unit unit) {
        // Unlike attach, no loseBall call is made; speed, lift and tick are cleared and the ball
        // then snaps to the holder.
        this.controller = unit;
        this.lastController = unit;
        this.speed = 0;
        this.verticalSpeed = 0;
        this.tick = 0;
        this.syncWithController();
    }

    public final boolean hasElapsed(int time) {
        if(this.tick >= time) {
            return true;
        }

        return false;
    }

    public final void stopAt(int x, int y, int z) {
        // The target is set equal to the position, so a ball at rest has no predicted travel.
        this.position[0] = this.targetPos[0] = x;
        this.position[1] = this.targetPos[1] = y;
        this.position[2] = this.targetPos[2] = z;
        this.verticalSpeed = 0;
        this.speed = 0;
    }

    public final void paintShadow(Graphics graphics) {
        int[] screen = GameMath.screenPoint;
        // Both markers are drawn only for a loose ball.
        if(this.getControlState() == 0) {
            // Shadow appears once the ball is higher than half a unit (32768) and is projected
            // straight below at height 0.
            if(this.position[1] > 32768) {
                int image = GameMath.ensureSprite(23);
                GameMath.project(this.position[0], 0, this.position[2], screen);
                GameMath.drawSprite(image, graphics, 0, screen[0] - GameMath.spriteWidth(image) / 2, screen[1] - GameMath.spriteHeight(image) / 2);
            }

            // The landing marker shows at targetPos only while the ball is moving.
            if(GameMath.isBallLoose() && this.speed > 0) {
                GameMath.project(this.targetPos[0], this.targetPos[1], this.targetPos[2], screen);
                GameMath.drawImage(GameMath.ensureImageLoaded(9), graphics, screen[0], screen[1], 3);
            }
        }

    }

    public final void paintSprite(Graphics graphics) {
        // Sprite is chosen by height: above 15 units (983040) it is 22, above 8 units (524288) it
        // is 21, otherwise 20.
        this.spriteId = 20;
        if(this.position[1] > 983040) {
            this.spriteId = 22;
        } else if(this.position[1] > 524288) {
            this.spriteId = 21;
        }

        int image = GameMath.ensureSprite(this.spriteId);
        int frameIndex = GameMath.getShapeByte(GameMath.ensureShapeLoaded(this.shapeId), this.sequence, this.phase);
        int[] screen = GameMath.screenPoint;
        GameMath.project(this.position[0], this.position[1], this.position[2], screen);
        // While the holder is in action 11, the ball is drawn above its ground point, raised by
        // two thirds of part 36's height and shifted half a sprite width toward the side given by
        // the sign of x.
        if(this.controller != null && this.controller.brain.isAction(11)) {
            int holdSprite = GameMath.ensurePartLoaded(36);
            GameMath.project(this.position[0], 0, this.position[2], screen);
            screen[1] -= 2 * GameMath.getPartHeight(holdSprite) / 3;
            screen[0] += GameMath.sign(this.position[0]) * GameMath.spriteWidth(image) / 2;
        }

        // Anchored at the bottom centre of the sprite on the projected point.
        GameMath.drawSpriteFrame(image, graphics, frameIndex, screen[0] - GameMath.spriteWidth(image) / 2, screen[1] - GameMath.spriteHeight(image), this.spriteTransform);
    }

    public final void bounce() {
        // Nets are tested only when both the old and the new height are at most 12 units (786432);
        // dir picks the goal at the end that matches the sign of z.
        if(this.prevPos[1] <= 786432 && this.position[1] <= 786432) {
            int dir = this.position[2] >= 0 ? 1 : -1;
            // Goal line at 80 units (5242880) and back line at 84 units (5505024), both on dir's
            // side.
            int goalLine = 5242880 * dir;
            int backLine = 5505024 * dir;
            boolean hit = false;
            // posts
            if(GameMath.sameSign(dir, this.headingVector[1]) && GameMath.intersectSegments(this.prevPos[0], this.prevPos[2], this.position[0], this.position[2], -1015808, goalLine, -950272, goalLine)) {
                // Only a ball moving toward this goal is stopped: it is put half a unit in front
                // of the goal line, its z direction is reversed, and the method returns without
                // loss of speed.
                this.position[2] = goalLine - dir * 65536 / 2;
                this.headingVector[1] = -this.headingVector[1];
                return;
            }

            if(GameMath.sameSign(dir, this.headingVector[1]) && GameMath.intersectSegments(this.prevPos[0], this.prevPos[2], this.position[0], this.position[2], 950272, goalLine, 1015808, goalLine)) {
                this.position[2] = goalLine - dir * 65536 / 2;
                this.headingVector[1] = -this.headingVector[1];
                return;
            }

            // sides and back of the net
            if(GameMath.intersectSegments(this.prevPos[0], this.prevPos[2], this.position[0], this.position[2], -983040, goalLine, -983040, backLine)) {
                // hit is set when the ball came from inside the net. The ball is put half a unit
                // on the side it came from.
                hit = this.prevPos[0] > -983040;
                this.position[0] = -983040 + (hit ? 1 : -1) * 65536 / 2;
                this.headingVector[0] = -this.headingVector[0];
            } else if(GameMath.intersectSegments(this.prevPos[0], this.prevPos[2], this.position[0], this.position[2], 983040, goalLine, 983040, backLine)) {
                hit = this.prevPos[0] < 983040;
                this.position[0] = 983040 + (hit ? -1 : 1) * 65536 / 2;
                this.headingVector[0] = -this.headingVector[0];
            }

            // A back-net hit always counts as a hit, even when a side was also crossed this frame.
            if(GameMath.intersectSegments(this.prevPos[0], this.prevPos[2], this.position[0], this.position[2], -983040, backLine, 983040, backLine)) {
                this.position[2] = backLine - dir * 65536 / 2;
                this.headingVector[1] = -this.headingVector[1];
                hit = true;
            }

            if(hit) {
                // Any net hit keeps a fortieth of the speed, for example 2621440 becomes 65536.
                this.speed /= 40;
            }
        }
    }

    public final void advance() {
        // Must be saved before any movement so bounce sees the segment travelled this frame.
        this.prevPos = GameMath.cloneArray(this.position);
        // renderPos is clamped to x within ±58 units and z within ±80 units; the true position is
        // left unclamped.
        this.renderPos[0] = GameMath.clampInt(this.position[0], -3801088, 3801088);
        this.renderPos[1] = this.position[1];
        this.renderPos[2] = GameMath.clampInt(this.position[2], -5242880, 5242880);
        this.tick += GameMath.elapsedFrameTime();
        if(this.getControlState() == 0) {
            if(this.speed > 0) {
                this.updatePhase();
            }

            this.integrate();
        } else {
            // A held ball animates only while GameMath.isBallLoose reports true.
            if(GameMath.isBallLoose()) {
                this.updatePhase();
            }

            this.syncWithController();
        }

        // Runs for a held ball as well, after it has snapped to the holder.
        this.bounce();
    }

    public final void syncWithController() {
        this.setHeading(this.controller.heading);
        int x = this.controller.position[0];
        int y = 0;
        int z = this.controller.position[2];
        // A goalkeeper holds the ball 5 units up (327680), and a holder in action 11 holds it 7
        // units up (458752).
        if(this.controller.isGoalkeeper()) {
            y = 327680;
        } else if(this.controller.brain.isAction(11)) {
            y = 458752;
        } else {
            // Otherwise the ball sits on the ground about 2.1 units (137625) ahead; with heading
            // 0, headingVector is (0, 65536), so only z grows, by 137625.
            z += GameMath.mulFixed(this.headingVector[1], 137625);
            x += GameMath.mulFixed(this.headingVector[0], 137625);
        }

        // stopAt also zeroes speed and lift, so a held ball carries no motion into the next
        // launch.
        this.stopAt(x, y, z);
    }

    /**
     * Vertical motion uses verticalSpeed. Speed at or below 19660 (0.3 units) snaps to
     * 0 so rolling always ends.
     */
    private void integrate() {
        int dt = GameMath.elapsedFrameTime();
        // Friction applies only below a third of a unit (21845): 58982 is 0.9 in 16.16, so with dt
        // = 100 the factor is 5898 and about 9% of speed is lost.
        if(this.position[1] < 21845) {
            this.speed -= GameMath.mulFixed(this.speed, 58982 * dt / 1000);
            if(this.speed <= 19660) {
                this.speed = 0;
            }
        }

        int step = this.speed * dt / 1000;
        this.position[0] += GameMath.mulFixed(this.headingVector[0], step);
        this.position[2] += GameMath.mulFixed(this.headingVector[1], step);
        if(this.position[1] > 0) {
            // Gravity lowers lift by 642908 (about 9.81 units) per second, scaled by dt.
            this.verticalSpeed -= GameMath.mulFixed(642908, 65536 * dt / 1000);
        }

        this.position[1] += this.verticalSpeed * dt / 1000;
        // On landing, a downward speed slower than 321454 (about 4.9 units per second) ends
        // vertical motion.
        if(this.position[1] <= 0 && this.verticalSpeed < 0) {
            this.position[1] = 0;
            if(this.verticalSpeed > -321454) {
                this.verticalSpeed = 0;
                return;
            }

            // Faster impacts rebound with a fifth of the speed and keep a third of the ground
            // speed; for example lift -655360 becomes 131072.
            this.verticalSpeed = GameMath.absValue(this.verticalSpeed) / 5;
            this.speed /= 3;
        }

    }

    public final int[] predictPath(int time) {
        return simulatePath(time, this.position, this.headingVector, this.speed, this.verticalSpeed);
    }

    public static int[] simulatePath(int time, int[] start, int[] dir, int speed, int lift) {
        // With zero speed or a start outside GameMath.inBounds, the loop never runs and the start
        // point is returned.
        int[] pos = GameMath.cloneArray(start);
        int[] last = GameMath.cloneArray(start);

        // steps of 200 ms until the ball stops, leaves the area or lands
        while(time > 0 && speed > 0 && GameMath.inBounds(pos[0], pos[2])) {
            // The point saved before each step is what gets returned, so the result is the
            // position at the start of the last step taken; no rebound is simulated.
            last = GameMath.cloneArray(pos);
            int dt = 200;
            // A budget of 500 runs as steps of 200, 200 and 100.
            if(time - 200 >= 0) {
                time -= 200;
            } else {
                dt = time;
                time = 0;
            }

            // Same friction and snap to zero as integrate, applied with the step length dt.
            if(pos[1] < 21845 && (speed -= GameMath.mulFixed(speed, 58982 * dt / 1000)) <= 19660) {
                speed = 0;
            }

            int step = speed * dt / 1000;
            pos[0] += GameMath.mulFixed(dir[0], step);
            pos[2] += GameMath.mulFixed(dir[1], step);
            if(pos[1] > 0) {
                lift -= GameMath.mulFixed(642908, 65536 * dt / 1000);
            }

            pos[1] += lift * dt / 1000;
            // The first landing ends the prediction.
            if(pos[1] <= 0 && lift < 0) {
                pos[1] = 0;
                break;
            }
        }

        return last;
    }

    /**
     * Returns milliseconds of flight until the squared step lengths add up to distanceSq, or until
     * ground speed runs out; it is 0 when distanceSq is not positive or the ground speed is zero.
     */
    public static int timeToReach(int distanceSq, int power, int angle) {
        int elapsed = 0;
        int speed = GameMath.mulFixed(power, GameMath.cosFixed(angle));
        int lift = GameMath.mulFixed(power, GameMath.sinFixed(angle));
        int height = 0;

        while(distanceSq > 0 && speed > 0) {
            elapsed += 200;
            // Fixed 200 ms steps, so the constants are precomputed: 11796 is 58982 * 200 / 1000
            // and 13107 is 65536 * 200 / 1000.
            if(height < 21845 && (speed -= GameMath.mulFixed(speed, 11796)) <= 19660) {
                speed = 0;
            }

            int step = speed * 200 / 1000;
            // The squared step is subtracted, so distanceSq acts as a budget of squared lengths
            // rather than a true distance.
            distanceSq -= GameMath.mulFixed(step, step);
            if(height > 0) {
                lift -= GameMath.mulFixed(642908, 13107);
            }

            // Unlike simulatePath, the ball bounces here with integrate's rules, so time on the
            // ground after a landing is counted.
            if((height += lift * 200 / 1000) <= 0 && lift < 0) {
                height = 0;
                if(lift > -321454) {
                    lift = 0;
                    continue;
                }

                lift = GameMath.absValue(lift) / 5;
                speed /= 3;
            }
        }

        return elapsed;
    }

    /**
     * Frees the ball and splits power by the elevation angle into ground speed and lift. The
     * heading must be set first so resetTarget predicts along the new headingVector.
     */
    public final void launch(int power, int angle, int heading) {
        this.controller = null;
        this.tick = 0;
        this.setHeading(heading);
        // At angle 0 all power becomes ground speed; zone 0 launches at 983040 (15 units per
        // second) with no lift.
        this.speed = GameMath.mulFixed(power, GameMath.cosFixed(angle));
        this.verticalSpeed = GameMath.mulFixed(power, GameMath.sinFixed(angle));
        this.resetTarget();
    }

    public final void launchZone(int zone, int heading) {
        // zoneTable holds power and angle in pairs, so zone must be from 0 to 10.
        this.launch(zoneTable[2 * zone], zoneTable[1 + 2 * zone], heading);
    }

    /**
     * Only targetPos changes. The ball's own headingVector, speed and lift are left untouched.
     */
    public final void aimAt(int power, int angle, int heading) {
        int[] dir = new int[]{GameMath.sinFixed(heading), GameMath.cosFixed(heading)};
        // Predicts with a 10000 ms horizon from the current position.
        this.targetPos = simulatePath(10000, this.position, dir, GameMath.mulFixed(power, GameMath.cosFixed(angle)), GameMath.mulFixed(power, GameMath.sinFixed(angle)));
    }

    private void resetTarget() {
        // Predicts from the motion just set by launch.
        this.targetPos = simulatePath(10000, this.position, this.headingVector, this.speed, this.verticalSpeed);
    }

    private void setHeading(int heading) {
        this.heading = heading;
        this.headingVector[0] = GameMath.sinFixed(this.heading);
        this.headingVector[1] = GameMath.cosFixed(this.heading);
        // Refreshes the sequence and transform after each heading change.
        this.updateAnimation();
    }

    private void updateAnimation() {
        int column = this.getColumn();
        // Even columns use sequence 0 and odd ones sequence 1; the transform comes from the
        // eight-entry table.
        this.sequence = column % 2;
        this.spriteTransform = sectorTransforms[column];
    }

    public final boolean isInBounds() {
        // Rectangle from (-58, -80) units, 116 wide in x and 160 long in z.
        return GameMath.pointInRect(-3801088, -5242880, 7602176, 10485760, this.position[0], this.position[2]);
    }

    /**
     * Returns the highest zone from 9 down to 2 whose squared reach does not exceed distanceSq,
     * and falls back to 1. Zones 0 and 10 are never returned. The downward scan assumes zoneReachSq
     * grow with the zone index.
     */
    public static int zoneFor(int distanceSq) {
        int zone;
        for(zone = 9; zone > 1 && distanceSq < zoneReachSq[zone]; --zone) {
            ;
        }

        return zone;
    }

    public static int zoneForCoarse(int distanceSq) {
        int zone;
        // Same scan as zoneFor but starting at 6, so the result lies from 1 to 6.
        for(zone = 6; zone > 1 && distanceSq < zoneReachSq[zone]; --zone) {
            ;
        }

        return zone;
    }

    /**
     * Must run before zoneFor, zoneForCoarse or passTo. Until then every threshold is 0, so
     * zoneFor always returns 9 and passTo kicks with zero offset. Each zone is simulated from the
     * goal line z = -5242880 straight along +z, and its ground reach is stored in zoneReach and
     * squared in zoneReachSq.
     */
    public static void initTables() {
        // Counts down, so every zone from 10 to 0 is filled before the method returns.
        int zone = 11;

        while(true) {
            --zone;
            if(zone < 0) {
                return;
            }

            int power = zoneTable[zone * 2];
            int angle = zoneTable[zone * 2 + 1];
            // Reach is the stopping z minus the start; for example an end at z = -1310720 gives
            // 3932160 (60 units).
            int reach = simulatePath(10000, new int[]{0, 0, -5242880}, new int[]{0, 65536}, GameMath.mulFixed(power, GameMath.cosFixed(angle)), GameMath.mulFixed(power, GameMath.sinFixed(angle)))[2] + 5242880;
            // mulFixed squares in 16.16, the scale of the squared distances passed to zoneFor.
            zoneReachSq[zone] = GameMath.mulFixed(reach, reach);
            zoneReach[zone] = reach;
        }
    }

    public final void setDefaultFlags() {
        this.addFlag(2);
        this.addFlag(4);
    }

    public final boolean isUserControlled() {
        return this.mode == userMode;
    }

    public final void setActor(Unit unit) {
        this.actor = unit;
        // -1 matches neither 4 nor 6, so the exit rule in setAction clears no stale receiver or
        // supporter before Wait is entered.
        this.action = -1;
        this.setAction(0);
    }

    public final boolean isAction(int action) {
        return this.action == action;
    }

    private static int keyDirection(int keys) {
        // Left gives 1 and right gives -1; left wins when both are held.
        return (keys & 4) != 0?1:((keys & 8) != 0?-1:0);
    }

    /**
     * Keys are cleared on read, so each press acts once. Bit 4 is left, bit 8 is right (12 for
     * either), bit 16 is fire and bit 32 is star. Bits 1 and 2 have their own branches.
     */
    private void handleInput() {
        int keys = this.actor.owner.inputKeys;
        this.actor.owner.inputKeys = 0;
        boolean leftKey = (keys & 4) != 0;
        boolean rightKey = (keys & 8) != 0;
        boolean fireKey = (keys & 16) != 0;
        // Actions 0, 4 and 5 share the final branch: fire starts a slide if energy allows, and a
        // turn key turns the unit and switches to Chase.
        if(this.action != 4 && this.action != 0 && this.action != 5) {
            // Actions 10, 11 and 12 are set pieces handled by the middle branch.
            if(this.action != 12 && this.action != 11 && this.action != 10) {
                if(this.action == 3) {
                    // Keys are tested in order and only the first match acts: fire passes to a
                    // mate ahead, or kicks zone 10 straight ahead; then the shoot bit, then
                    // turning, then sprint.
                    if(fireKey) {
                        if(this.actor.isReadyWithBall()) {
                            Unit mate = this.actor.owner.findMateAhead(this.actor);
                            if(mate != null) {
                                this.actor.owner.passToMate(mate);
                            } else {
                                this.passTo(10);
                            }
                        }
                    } else if((keys & 2) != 0) {
                        if(this.actor.isReadyWithBall()) {
                            GameMath.vibrateOnKick(this.actor.owner);
                            this.shoot();
                        }
                    } else if((keys & 12) != 0) {
                        // Turning keeps action 3.
                        this.actor.turn(keyDirection(keys));
                    } else if((keys & 1) != 0) {
                        this.actor.startSprint();
                    }
                } else if(this.action == 1) {
                    if(fireKey) {
                        if(this.actor.hasEnoughEnergy()) {
                            this.setAction(7);
                        }
                    } else if((keys & 12) != 0) {
                        this.actor.turn(keyDirection(keys));
                    } else if((keys & 1) != 0) {
                        this.actor.startSprint();
                    }
                } else if(this.action == 15) {
                    if(fireKey) {
                        GameMath.vibrateOnKick(this.actor.owner);
                        GameMath.restartPlay();
                    }
                } else if(this.action == 16) {
                    // Left dives to side 1 (x = -15 units), right to side -1.
                    if(leftKey) {
                        this.diveToSide(1);
                    } else if(rightKey) {
                        this.diveToSide(-1);
                    }
                } else {
                    // Other actions run the AI update; in the branches above, timer stays still
                    // because only runCurrentAction advances it.
                    this.runCurrentAction();
                }
            } else if(fireKey) {
                // Every set piece restarts play on fire, but action 12 skips the vibration.
                if(this.action != 12) {
                    GameMath.vibrateOnKick(this.actor.owner);
                }

                GameMath.restartPlay();
            } else if(GameMath.gameState != 17 && (leftKey || rightKey)) {
                this.actor.owner.cycleTarget(leftKey);
                int[] focusPos = this.actor.owner.passTarget.position;
                this.actor.facePoint(focusPos[0], focusPos[2]);
                GameMath.ball.syncWithController();
            }
        } else if(fireKey) {
            if(this.actor.hasEnoughEnergy()) {
                this.setAction(7);
            }
        } else if((keys & 12) != 0) {
            this.actor.turn(keyDirection(keys));
            this.setAction(1);
        }

        // Checked after every branch, whatever the action.
        boolean starKey = (keys & 32) != 0;
        if(GameMath.isBallLoose() && starKey) {
            GameMath.requestLineupChange();
        }

    }

    public final void think() {
        if(this.isUserControlled()) {
            this.handleInput();
        } else {
            this.runCurrentAction();
        }

    }

    private void enterChase() {
        this.actor.setState(1);
        this.actor.headToBall();
    }

    private void updateChase() {
        // By Java precedence this is (nearest and no receiver) or (this unit is the receiver).
        if(this.actor.isNearest() && this.actor.owner.receiver == null || this.actor.owner.receiver == this.actor) {
            this.actor.isCloserThanRival();
            this.actor.headToBall();
            // A unit close enough to challenge switches to a slide.
            if(this.actor.canChallenge()) {
                this.setAction(7);
                return;
            }
        } else {
            // Units that should not chase go back to their home.
            this.setAction(5);
        }

    }

    private void enterWait() {
        this.actor.setState(0);
    }

    private void updateWait() {
        if(GameMath.isBallLoose()) {
            this.actor.headToBall();
            Driver team = this.actor.owner;
            // Acts only when no receiver is set or this unit is the receiver.
            if(team.receiver == null || team.receiver == this.actor) {
                // A computer team holding the ball tries a pass to this unit when it is closer to
                // the line.
                if(team.isComputer() && team.hasPossession() && team.ballCarrier != this.actor && this.actor.isCloserToLine()) {
                    team.tryPass(this.actor);
                }

                if(this.actor.isNearest() && team.receiver == null || team.receiver == this.actor) {
                    this.setAction(1);
                }
            }
        }

    }

    private void enterKick() {
        this.actor.setState(0);
    }

    private void updateKick() {
        // The kick waits until the actor has turned close to its target heading.
        if(GameMath.isNear(this.actor.targetHeading, this.actor.heading)) {
            this.actor.prepareKick();
            this.setAction(14);
        }

    }

    private void enterDribble() {
        // Home is the centre of the far goal line; with goalSide 1 that is x 0, z -5242880.
        this.actor.setHome(0, -this.actor.owner.goalSide * 5242880);
        this.actor.headHome();
        this.actor.owner.setCarrier(this.actor);
        this.actor.setState(1);
    }

    private void updateDribble() {
        Driver team = this.actor.owner;
        // Each frame, a clear shot from the ball's position wins; otherwise pass to the best
        // receiver; with no receiver, a supporter is assigned instead.
        if(team.aimShot(GameMath.ball.position[0], GameMath.ball.position[2])) {
            this.kickWithZone(10, team.aimPoint[0], team.aimPoint[1]);
        } else {
            Unit mate = team.findBestReceiver(this.actor);
            if(mate != null) {
                team.passToPoint(mate, team.aimPoint[0], team.aimPoint[1]);
            } else {
                this.assignSupporter();
            }
        }

    }

    private void enterReturn() {
        if(this.actor.isGoalkeeper()) {
            this.actor.updateHome();
            this.actor.setState(1);
        } else {
            this.actor.updateHome();
            this.actor.setState(1);
        }

    }

    private void updateReturn() {
        if(this.actor.isGoalkeeper()) {
            // On arrival a goalkeeper adopts its current spot as home and starts tending.
            if(this.actor.isAtHome()) {
                this.actor.setHome(this.actor.position[0], this.actor.position[2]);
                this.setAction(8);
            }
        } else {
            // A field unit breaks off its return to chase when it is nearest to a loose ball and
            // no receiver is set.
            if(GameMath.isBallLoose() && this.actor.isNearest() && this.actor.owner.receiver == null) {
                this.setAction(1);
                return;
            }

            this.actor.headHome();
            if(this.actor.isAtHome()) {
                this.actor.setHome(this.actor.position[0], this.actor.position[2]);
                this.setAction(0);
            }
        }

    }

    private void enterReceive() {
        // Registers as both carrier and receiver; leaving action 4 clears the receiver through
        // setAction.
        this.actor.owner.setCarrier(this.actor);
        this.actor.owner.receiver = this.actor;
        if(this.actor.isAtHome()) {
            this.actor.headToBall();
            this.actor.setState(0);
        } else {
            this.actor.headHome();
            this.actor.setState(1);
        }

    }

    private void updateReceive() {
        // Waiting continues only while no opponent is near and the team keeps possession;
        // otherwise the unit chases.
        if(!this.actor.hasOpponentNear() && this.actor.owner.hasPossession()) {
            if(this.actor.isAtHome()) {
                // At home, a unit near the ball chases it; otherwise it settles at its current
                // spot and faces the ball.
                if(this.actor.isNearBall()) {
                    this.setAction(1);
                    return;
                }

                this.actor.setHome(this.actor.position[0], this.actor.position[2]);
                this.actor.setState(0);
                this.actor.headToBall();
                return;
            }

            this.actor.headHome();
            return;
        }

        this.setAction(1);
    }

    private void clearReceiver() {
        this.actor.owner.receiver = null;
    }

    private void enterSupport() {
        this.actor.setState(1);
    }

    private void updateSupport() {
        Driver team = this.actor.owner;
        // Losing possession ends support through a return.
        if(!team.hasPossession()) {
            this.beginReturn();
        } else {
            int[] spot = team.supportSpot();
            // Home follows the support spot whenever it moves.
            if(this.actor.homePos[0] != spot[0] || this.actor.homePos[1] != spot[1]) {
                this.actor.setHome(spot[0], spot[1]);
                this.actor.setState(1);
            }

            // A clear shot from this unit's position asks the team for a pass.
            if(team.aimShot(this.actor.position[0], this.actor.position[2])) {
                team.tryPass(this.actor);
            }

            if(this.actor.isAtHome()) {
                this.actor.setState(0);
                this.actor.faceBall();
                this.actor.headToBall();
                // At home and away from the ball, the unit asks for a pass as well.
                if(!this.actor.isNearBall()) {
                    team.tryPass(this.actor);
                }
            }
        }

    }

    private void clearSupporter() {
        this.actor.owner.supporter = null;
    }

    private void enterSlide() {
        this.actor.slide();
    }

    private void updateSlide() {
        // After 900 time units of sliding the unit chases again.
        if(this.timer > 900) {
            this.setAction(1);
        }

    }

    public final void onBallLost() {
        // A goalkeeper that loses the ball tends its goal; others chase.
        if(this.actor.isGoalkeeper()) {
            this.setAction(8);
        } else {
            this.setAction(1);
        }

    }

    private void enterKickOff() {
        this.actor.setState(0);
    }

    private void updateKickOff() {
        // Set-piece actions restart play by themselves after 2500 time units.
        if(this.timer > 2500) {
            GameMath.restartPlay();
        }

    }

    private void enterThrowIn() {
        this.actor.setState(5);
    }

    private void updateThrowIn() {
        if(this.timer > 2500) {
            GameMath.restartPlay();
        }

    }

    private void enterDown() {
        this.actor.setState(4);
    }

    private void updateDown() {
        // A downed unit returns home after 3000 time units.
        if(this.timer > 3000) {
            this.setAction(5);
        }

    }

    private void enterPenaltyKick() {
        this.actor.faceBall();
        this.actor.setState(0);
    }

    private void updatePenaltyKick() {
        if(this.timer > 2500) {
            GameMath.restartPlay();
        }

    }

    private void enterAfterKick() {
        this.actor.setState(2);
        // 83 per frame matches updatePhase, so the action lasts one cycle of the actor's sequence;
        // 6 frames give 498.
        this.deadline = this.actor.getPhaseCount() * 83;
    }

    private void updateAfterKick() {
        // When the cycle ends, a goalkeeper tends and others return home.
        if(this.timer >= this.deadline) {
            if(this.actor.isGoalkeeper()) {
                this.setAction(8);
            } else {
                this.setAction(5);
            }
        }

    }

    private void enterThrow() {
        this.actor.setState(5);
        this.deadline = this.actor.getPhaseCount() * 83;
    }

    private void updateThrow() {
        if(this.timer >= this.deadline) {
            if(this.actor.isGoalkeeper()) {
                this.setAction(8);
            } else {
                this.setAction(5);
            }
        }

    }

    private void runCurrentAction() {
        // The timer advances before dispatch, so updates see this frame's time included; any
        // action outside 0 to 18 does nothing while the timer keeps growing.
        this.timer += GameCanvas.getFrameTime();
        if(this.action == 0) {
            this.updateWait();
        } else if(this.action == 1) {
            this.updateChase();
        } else if(this.action == 2) {
            this.updateKick();
        } else if(this.action == 3) {
            this.updateDribble();
        } else if(this.action == 4) {
            this.updateReceive();
        } else if(this.action == 5) {
            this.updateReturn();
        } else if(this.action == 6) {
            this.updateSupport();
        } else if(this.action == 7) {
            this.updateSlide();
        } else if(this.action == 8) {
            this.updateTend();
        } else if(this.action == 9) {
            this.updateIntercept();
        } else if(this.action == 10) {
            this.updatePut();
        } else if(this.action == 11) {
            this.updateThrowIn();
        } else if(this.action == 12) {
            this.updateKickOff();
        } else if(this.action == 13) {
            this.updateDown();
        } else if(this.action == 14) {
            this.updateAfterKick();
        } else if(this.action == 15) {
            this.updatePenaltyKick();
        } else if(this.action == 16) {
            this.updatePenaltyTend();
        } else if(this.action == 17) {
            this.updateDive();
        } else if(this.action == 18) {
            this.updateThrow();
        }

    }

    /**
     * The exit rule runs before the switch: leaving action 4 clears the team receiver and leaving
     * 6 clears the supporter. Then the timer restarts and the entry routine of the new action runs.
     */
    public final void setAction(int action) {
        if(this.action == 4) {
            this.clearReceiver();
        } else if(this.action == 6) {
            this.clearSupporter();
        }

        this.timer = 0;
        this.action = action;
        if(this.action == 0) {
            this.enterWait();
        } else if(this.action == 1) {
            this.enterChase();
        } else if(this.action == 2) {
            this.enterKick();
        } else if(this.action == 3) {
            this.enterDribble();
        } else if(this.action == 4) {
            this.enterReceive();
        } else if(this.action == 5) {
            this.enterReturn();
        } else if(this.action == 6) {
            this.enterSupport();
        } else if(this.action == 7) {
            this.enterSlide();
        } else if(this.action == 8) {
            this.enterTend();
        } else if(this.action == 9) {
            this.enterIntercept();
        } else if(this.action == 10) {
            this.enterPut();
        } else if(this.action == 11) {
            this.enterThrowIn();
        } else if(this.action == 12) {
            this.enterKickOff();
        } else if(this.action == 13) {
            this.enterDown();
        } else if(this.action == 14) {
            this.enterAfterKick();
        } else if(this.action == 15) {
            this.enterPenaltyKick();
        } else if(this.action == 16) {
            this.enterPenaltyTend();
        } else if(this.action == 17) {
            this.enterDive();
        } else if(this.action == 18) {
            this.enterThrow();
        }

    }

    public final boolean isBusyAction() {
        // True for actions 2, 13, 14 and 18.
        return this.action == 2 || this.action == 13 || this.action == 14 || this.action == 18;
    }

    private void enterDive() {
        this.actor.startDive();
    }

    private void updateDive() {
        // A dive that reaches the ball catches it; otherwise the keeper tends again on reaching
        // the dive's end point.
        if(this.actor.canReachBall()) {
            this.actor.receiveBall();
            this.actor.faceBall();
            this.actor.setState(3);
        } else if(this.actor.isAtHome()) {
            this.setAction(8);
        }

    }

    private void diveToSide(int dir) {
        // The dive target is x = ∓15 units on the own goal line.
        int[] goal = this.actor.owner.ownGoal();
        if(dir == 1) {
            this.actor.setHome(-983040, goal[1]);
        } else {
            this.actor.setHome(983040, goal[1]);
        }

        this.setAction(17);
    }

    private void enterPenaltyTend() {
        this.actor.setState(0);
    }

    private void updatePenaltyTend() {
        if(GameMath.isBallLoose()) {
            // Each frame while the ball is loose, the keeper moves toward its intercept point and
            // catches if it can.
            int time = this.actor.interceptBall();
            this.actor.headHome();
            if(this.actor.canReachBall()) {
                this.actor.receiveBall();
            } else if(time > 0 && GameMath.randomChance(GameMath.random, 50) && GameMath.absValue(this.actor.getSpeed() * time / 1000) < GameMath.absValue(this.actor.position[0] - this.actor.homePos[0])) {
                // Home z is set to the current z, so the dive is purely sideways.
                this.actor.setHome(this.actor.homePos[0], this.actor.position[2]);
                this.setAction(17);
            }
        }

    }

    private void enterTend() {
        this.actor.faceBall();
        this.actor.setState(0);
    }

    private void updateTend() {
        // Home follows the ball's target x along the keeper's end line each frame.
        this.actor.setHome(Unit.ballTargetX(), this.actor.fieldEndZ());
        if(this.actor.canReachBall()) {
            this.actor.receiveBall();
        } else {
            // The keeper leaves to intercept only when the ball is in range and its team lacks
            // possession.
            if(this.actor.isBallInRange() && !this.actor.owner.hasPossession()) {
                this.setAction(9);
                return;
            }

            if(this.actor.isAwayFromGoal() && this.actor.owner.hasPossession()) {
                this.setAction(5);
            }
        }

    }

    private void enterIntercept() {
        this.actor.setState(1);
    }

    private void updateIntercept() {
        // Intercept is abandoned when away from goal and not closer than the rival.
        if(this.actor.isAwayFromGoal() && !this.actor.isCloserThanRival()) {
            this.setAction(5);
            return;
        }

        int time = this.actor.interceptTarget();
        this.actor.headHome();
        if(this.actor.canReachBall()) {
            this.actor.receiveBall();
        } else if(time > 0 && this.actor.fieldEndZ() - this.actor.homePos[1] < 196608 && GameMath.absValue(this.actor.getSpeed() * time / 1000) < GameMath.absValue(this.actor.position[0] - this.actor.homePos[0])) {
            this.actor.setHome(this.actor.homePos[0], this.actor.position[2]);
            this.setAction(17);
        }

    }

    private void enterPut() {
        this.actor.setState(3);
    }

    private void updatePut() {
        if(this.timer > 2500) {
            GameMath.restartPlay();
        }

    }

    private void beginSupport() {
        // A unit already supporting is not re-entered, which would otherwise restart its timer and
        // home.
        if(this.action != 6) {
            int[] spot = this.actor.owner.supportSpot();
            this.actor.setHome(spot[0], spot[1]);
            this.setAction(6);
        }

    }

    public final void shoot() {
        // Aim is a random 7 to 15 units to the side opposite the opposing keeper's x, on the
        // opponent's goal line; a keeper at positive x draws a negative offset.
        int dx = (GameMath.randomRange(GameMath.random, 7, 15) << 16) * GameMath.sign(-this.actor.owner.opponent.findKeeper().position[0]);
        int dz = this.actor.owner.opponent.goalSide * 5242880;
        this.actor.aimZone(10, dx, dz);
        this.actor.aimBall();
        this.setAction(2);
    }

    public final void passTo(int zone) {
        // The target lies zoneReach[zone] ahead along the actor's heading, so initTables must have
        // run.
        int x = this.actor.position[0] + GameMath.mulFixed(this.actor.headingVector[0], zoneReach[zone]);
        int z = this.actor.position[2] + GameMath.mulFixed(this.actor.headingVector[1], zoneReach[zone]);
        this.actor.aimZone(zone, x, z);
        this.actor.aimBall();
        this.setAction(2);
    }

    public final void kickWithZone(int zone, int x, int z) {
        this.actor.aimZone(zone, x, z);
        this.actor.aimBall();
        this.setAction(2);
    }

    public final void kickTo(int x, int z) {
        // The zone is picked from the squared distance to the target, so longer distances use
        // stronger zones.
        this.actor.aimZone(zoneFor(GameMath.squaredLength(this.actor.position[0] - x, this.actor.position[2] - z)), x, z);
        this.actor.aimBall();
        this.setAction(2);
    }

    public final void throwTo(int x, int z) {
        // Uses the coarse zone scan (at most 6), strikeBall instead of aimBall, and action 18.
        this.actor.aimZone(zoneForCoarse(GameMath.squaredLength(this.actor.position[0] - x, this.actor.position[2] - z)), x, z);
        this.actor.strikeBall();
        this.setAction(18);
    }

    public final void shootPenalty(int x, int aimHeight) {
        int[] goal = this.actor.owner.opponent.ownGoal();
        // Power 2293760 (35 units per second); elevation is aimHeight / 12 units times 8 degrees,
        // so an aimHeight of 393216 (6 units) gives 4 degrees.
        this.actor.aim(2293760, GameMath.mulFixed(GameMath.divFixed(aimHeight, 786432), 524288), x, goal[1]);
        this.actor.aimBall();
        this.setAction(2);
    }

    public final void receiveAt(int x, int z) {
        // A goalkeeper only claims the receiver slot and clears the carrier without moving; others
        // go to (x, z) and enter Receive.
        if(this.actor.isGoalkeeper()) {
            this.actor.owner.setCarrier(null);
            this.actor.owner.receiver = this.actor;
        } else {
            this.actor.setHome(x, z);
            this.actor.headToBall();
            this.setAction(4);
        }

    }

    private void beginReturn() {
        this.setAction(5);
    }

    public final void startPass(Unit unit) {
        Driver team = this.actor.owner;
        // Passes only when no receiver is pending and the actor is ready with the ball, then picks
        // a supporter.
        if(team.receiver == null && this.actor.isReadyWithBall()) {
            team.passToMate(unit);
            this.assignSupporter();
        }

    }

    /**
     * Makes the unit nearest the team's support spot the supporter. A previous supporter that
     * differs is sent back to action 5 first. If no one is found, nothing changes.
     */
    private void assignSupporter() {
        Driver team = this.actor.owner;
        if(team.supporter == null) {
            Unit next = team.findSupporter();
            if(next != null) {
                team.supporter = next;
                next.brain.beginSupport();
            }
        } else {
            Unit next = team.findSupporter();
            if(next != null) {
                if(next != team.supporter) {
                    team.supporter.brain.beginReturn();
                }

                // Reassigning the same unit keeps its support state, because beginSupport skips a
                // unit already in action 6.
                team.supporter = next;
                next.brain.beginSupport();
            }
        }

    }
}
