public final class Driver extends Player
{
	public Unit[] units;
	public Player[] brains;

	public int goalSide;
	public int teamId;
	public int formation;

	public int kitColor;
	public byte kitVariant;
	public int[] aimPoint = new int[2];

	public int controlType;
	public int state;
	public Driver opponent;
	public Track squad;
	public Unit ballCarrier;
	public Unit supporter;
	public Unit receiver;
	public Unit nearestToBall;
	public Unit passTarget;
	public Player userBrain;
	private boolean locked;
	public int inputKeys;
	public Scanner sensor;
	public int passRangeSq;

	public final void setUserBrain(final Player player)
	{
		// The outgoing user brain goes idle and gets action 5 unless it is busy, so only one brain
		// at a time is under the user's control.
		if (this.userBrain != null)
		{
			this.userBrain.mode = Player.aiMode;
			if (!this.userBrain.isBusyAction())
			{
				this.userBrain.setAction(5);
			}
		}
		// Taking a new user brain drops the lock set by lockUserBrain, letting updateUserBrain
		// switch brains again.
		this.locked = false;
		this.userBrain = player;
		this.userBrain.mode = Player.userMode;
		if (!this.userBrain.actor.hasBall())
		{
			this.userBrain.actor.faceBall();
		}
	}

	public final void pickKit(int rivalColor, final byte rivalVariant)
	{
		this.kitColor = GameMath.getTeamColor(this.teamId, rivalColor);
		this.kitVariant = GameMath.getTeamKit(this.teamId, rivalVariant);
	}

	public final void configure(final Track squad, final int controlType, final int goalSide, final int formation, final Driver opponent)
	{
		this.controlType = controlType;
		this.formation = formation;
		this.goalSide = goalSide;
		this.teamId = squad.team;
		this.opponent = opponent;
		this.buildUnits(squad);
		this.state = -1;
		this.sensor = new Scanner(this);
	}

	public final void buildUnits(final Track track)
	{
		this.squad = track;
		int n = track.count();
		this.units = new Unit[n];
		this.brains = new Player[n];
		// The array is sized by track.count(), so count() has to equal the number of slots 0..6
		// that canPlay() accepts, or the tail loop meets null entries.
		int k = 7;
		while (--k >= 0)
		{
			if (track.canPlay(track.lineup[k]))
			{
				final Unit unit = new Unit();
				final Player brain = new Player();
				unit.init(this, brain, k, (k == 6) ? 1 : 0);
				// Slots are scanned from 6 down to 0 and filled from the back, so units keep
				// ascending slot order; only slot 6 gets 1 as its last init argument.
				this.units[--n] = unit;
				brain.setActor(unit);
				this.brains[n] = brain;
			}
		}
		// Home positions are only set after every unit exists, because applyFormation walks the full
		// units array.
		this.applyFormation((this == GameMath.attackingTeam) ? 0 : 1);
		k = this.units.length;
		while (--k >= 0)
		{
			this.units[k].resetToHome();
			this.units[k].faceBall();
			this.brains[k].setAction(5);
			this.brains[k].mode = Player.aiMode;
		}
	}

	public final void throwIn()
	{
		this.ballCarrier.brain.throwTo(this.passTarget.position[0], this.passTarget.position[2]);
		this.passTarget.brain.receiveAt(GameMath.ball.targetPos[0], GameMath.ball.targetPos[2]);
	}

	public final void passToTarget()
	{
		this.passToMate(this.passTarget);
	}

	public final void passToMate(final Unit mate)
	{
		this.ballCarrier.brain.kickTo(mate.position[0], mate.position[2]);
		mate.brain.receiveAt(GameMath.ball.targetPos[0], GameMath.ball.targetPos[2]);
	}

	public final void passToPoint(final Unit mate, final int x, final int z)
	{
		this.ballCarrier.brain.kickTo(x, z);
		mate.brain.receiveAt(GameMath.ball.targetPos[0], GameMath.ball.targetPos[2]);
	}

	public final void takePenalty()
	{
		int x = GameMath.aimPos[0];
		int y = GameMath.aimPos[1];
		if (this.controlType == 0)
		{
			// r runs from 0 to 65536 as a 16.16 fraction; 100 gives 65536, 50 gives 32768, the
			// midpoint of both lerps below.
			final int r = GameMath.randomRange(GameMath.random, 0, 101) * 65536 / 100;
			x = GameMath.lerpFixed(-983040, 983040, r);
			// y sits at 786432 less a cosine term of magnitude 393216, so it varies with x along a
			// curved line rather than staying fixed.
			y = 786432 - GameMath.mulFixed(GameMath.cosFixed(GameMath.wrapAngle(GameMath.lerpFixed(-3276800, 3276800, r))), 393216);
		}
		this.ballCarrier.brain.shootPenalty(x, y);
	}

	public final void cycleTarget(final boolean backward)
	{
		int i = 0;
		if (this.passTarget != null)
		{
			for (int k = this.units.length; --k >= 0;)
			{
				if (this.passTarget == this.units[k])
				{
					i = k;
					break;
				}
			}
		}
		// Step through the units until one other than the carrier lies within range
		Unit mate;
		do
		{
			// The step wraps into 0..units.length, with -1 backward and +1 otherwise; starts
			// from index 0 when passTarget is unset or not found.
			i = GameMath.wrapInt(i + (backward ? -1 : 1), 0, this.units.length);
		}
		while ((mate = this.units[i]) == this.ballCarrier || GameMath.squaredLength(this.ballCarrier.position[0] - mate.position[0], this.ballCarrier.position[2] - mate.position[2]) > this.passRangeSq);
		this.passTarget = mate;
	}

	public final void updateTeam()
	{
		this.nearestToBall = this.findNearestToBall();
		this.sensor.update();
		// Computer teams skip the pass target and user brain updates altogether.
		if (!this.isComputer())
		{
			if (this.state == 0)
			{
				this.passTarget = (this.ballCarrier == null) ? null : this.findMateAhead(this.ballCarrier);
			}
			if (this.state == 0 || this.state == 1)
			{
				this.updateUserBrain();
			}
		}
		// Ready handling and per-unit updates run every frame whatever the state.
		this.runState();
		this.updateUnits();
	}

	private void updateUnits()
	{
		int k = this.units.length;
		while (--k >= 0)
		{
			if (this.units[k] != null)
			{
				this.brains[k].think();
				this.units[k].updateUnit();
			}
		}
	}

	private Unit findNearest(final int x, final int z)
	{
		int bestDist = Integer.MAX_VALUE;
		int bestIndex = -1;
		int k = this.units.length;
		while (--k >= 0)
		{
			if (!this.units[k].isTackled())
			{
				final int dist;
				if ((dist = GameMath.squaredLength(x - this.units[k].position[0], z - this.units[k].position[2])) <= bestDist)
				{
					bestIndex = k;
					bestDist = dist;
				}
			}
		}
		// Throws when every unit is out, because bestIndex stays -1; ties go to the lower index since the
		// loop runs downward with <=.
		return this.units[bestIndex];
	}

	private Unit findNearestOutfielder() {
		// findKeeper may return null, which then excludes nothing.
		return this.findNearestExcluding(GameMath.ball.position[0], GameMath.ball.position[2], this.findKeeper());
	}

	private Unit findNearestExcluding(int x, int z, final Unit unit) {
		int bestDist = Integer.MAX_VALUE;
		int bestIndex = -1;
		int k = this.units.length;
		while (--k >= 0) {
			if (this.units[k] != unit) {
				if (!this.units[k].isTackled()) {
					final int dist = GameMath.squaredLength(x - this.units[k].position[0], z - this.units[k].position[2]);
					if (dist <= bestDist) {
						bestIndex = k;
						bestDist = dist;
					}
				}
			}
		}
		// Same rule as findNearest but skipping unit; throws if no other unit is in play.
		return this.units[bestIndex];
	}

	private Unit findNearestToBall()
	{
		return this.findNearest(GameMath.ball.position[0], GameMath.ball.position[2]);
	}

	private void runState()
	{
		if (this.state == 0)
		{
			// In state 0 a team that has lost the ball switches to state 1; otherwise the sensor
			// scans.
			this.updateAttack();
			return;
		}
		if (this.state == 1)
		{
			this.updateDefence();
			return;
		}
		if (this.state == 3)
		{
			this.holdStill();
		}
	}

	private void startAttack()
	{
		this.applyFormation(0);
		this.returnToFormation();
	}

	private void updateAttack()
	{
		if (!this.hasPossession())
		{
			this.enterState(1);
			return;
		}
		this.sensor.scan();
	}

	private void startDefence()
	{
		this.applyFormation(1);
		this.returnToFormation();
	}

	private void updateDefence()
	{
		if (this.hasPossession())
		{
			// Returns from state 1 to state 0 once the team has the ball again.
			this.enterState(0);
		}
	}

	private void holdStill()
	{
		int k = this.units.length;
		while (--k >= 0)
		{
			if (!this.brains[k].isBusyAction())
			{
				this.brains[k].setAction(0);
				this.units[k].stopMoving();
			}
		}
	}

	private final void clearRoles()
	{
		// Clears every unit and brain reference before a restart, so setUserBrain afterwards finds
		// no previous user brain to demote.
		this.passTarget = this.receiver = this.nearestToBall = this.ballCarrier = this.supporter = null;
		this.userBrain = null;
	}

	private void startPenalty()
	{
		this.clearRoles();
		this.applySetPieceFormation((GameMath.attackingTeam == this) ? 2 : 3, GameMath.sign2(GameMath.restartSpot[0]));
		int k = this.units.length;
		while (--k >= 0)
		{
			this.brains[k].setAction(0);
			this.brains[k].mode = Player.aiMode;
			this.units[k].resetToHome();
			this.units[k].faceBall();
		}
		if (GameMath.attackingTeam == this)
		{
			final Unit taker = this.findNearestOutfielder();
			this.ballCarrier = taker;
			if (this.controlType == 1)
			{
				this.setUserBrain(taker.brain);
			}
			taker.placeAt(GameMath.restartSpot[0], GameMath.restartSpot[1]);
			final int[] goal = this.opponentGoal();
			taker.facePoint(goal[0], goal[1]);
			taker.attachBall();
			taker.brain.setAction(15);
		}
		else
		{
			final Unit keeper = this.findKeeper();
			if (this.controlType == 1)
			{
				this.setUserBrain(keeper.brain);
			}
			final int[] keeperSpot = this.ownGoal();
			keeper.placeAt(keeperSpot[0], keeperSpot[1]);
			keeper.faceCenter();
			keeper.brain.setAction(16);
		}
	}

	private void startFreeKick()
	{
		this.clearRoles();
		final boolean attacking = GameMath.attackingTeam == this;
		this.applyFormation(attacking ? 0 : 1);
		int k = this.units.length;
		while (--k >= 0)
		{
			this.brains[k].setAction(0);
			this.brains[k].mode = Player.aiMode;
			this.units[k].resetToHome();
			this.units[k].faceBall();
		}
		if (attacking)
		{
			final Unit taker = this.findNearestOutfielder();
			if (this.controlType == 1)
			{
				this.setUserBrain(taker.brain);
				this.passRangeSq = GameMath.square(10485760);
			}
			taker.setPosition(GameMath.restartSpot[0], 0, GameMath.restartSpot[1]);
			this.ballCarrier = taker;
			this.passTarget = this.findNearestExcluding(GameMath.restartSpot[0], GameMath.restartSpot[1], taker);
			if (!this.passTarget.isGoalkeeper())
			{
				// The partner is put 983040 (15 units) beside the restart point, toward the pitch
				// centre, unless it already holds the ball.
				this.passTarget.placeAt(GameMath.restartSpot[0] + 983040 * ((GameMath.restartSpot[0] < 0) ? 1 : -1), GameMath.restartSpot[1]);
				this.passTarget.facePoint(taker.position[0], taker.position[2]);
			}
			taker.facePoint(this.passTarget.position[0], this.passTarget.position[2]);
			taker.attachBall();
			taker.brain.setAction(12);
		}
	}

	private void startThrowIn()
	{
		this.clearRoles();
		final boolean attacking = GameMath.attackingTeam == this;
		this.applyFormation(attacking ? 0 : 1);
		int k = this.units.length;
		while (--k >= 0)
		{
			this.brains[k].setAction(0);
			this.brains[k].mode = Player.aiMode;
			this.units[k].resetToHome();
			this.units[k].faceBall();
		}
		if (attacking)
		{
			final Unit taker = this.ballCarrier = this.findNearestOutfielder();
			if (this.controlType == 1)
			{
				this.setUserBrain(taker.brain);
				this.passRangeSq = 419430400;
			}
			taker.placeAt(GameMath.restartSpot[0], GameMath.restartSpot[1]);
			this.passTarget = this.findNearestExcluding(GameMath.restartSpot[0], GameMath.restartSpot[1], taker);
			if (!this.passTarget.isGoalkeeper())
			{
				this.passTarget.placeAt(GameMath.restartSpot[0] + 983040 * ((GameMath.restartSpot[0] < 0) ? 1 : -1), GameMath.restartSpot[1]);
				this.passTarget.facePoint(taker.position[0], taker.position[2]);
			}
			taker.facePoint(this.passTarget.position[0], this.passTarget.position[2]);
			taker.brain.setAction(11);
			taker.attachBall();
		}
	}

	private void returnOutfielders()
	{
		int k = this.brains.length;
		while (--k >= 0)
		{
			if (!this.units[k].isGoalkeeper())
			{
				this.brains[k].setAction(5);
			}
		}
	}

	private void applyFormation(final int variant)
	{
		int i = this.units.length;
		while (--i >= 0)
		{
			this.units[i].formationCell = GameMath.getFormationCell(this.formation, variant, this.units[i].slot, this.goalSide);
			this.units[i].setOffset(GameMath.getFormationOffsetX(this.formation, variant, this.units[i].slot, this.goalSide), GameMath.getFormationOffsetZ(this.formation, variant, this.units[i].slot, this.goalSide));
		}
	}

	private void applySetPieceFormation(final int variant, final int flank)
	{
		int i = this.units.length;
		while (--i >= 0)
		{
			this.units[i].formationCell = GameMath.getSetPieceCell(variant, this.units[i].slot, flank, this.goalSide);
			this.units[i].setOffset(GameMath.getSetPieceOffsetX(variant, this.units[i].slot, flank, this.goalSide), GameMath.getSetPieceOffsetZ(variant, this.units[i].slot, this.goalSide));
		}
	}

	private void startKickOff()
	{
		this.clearRoles();
		this.applyFormation(2);
		int k = this.units.length;
		while (--k >= 0)
		{
			this.units[k].resetToHome();
			this.units[k].faceBall();
			this.brains[k].setAction(0);
			this.brains[k].mode = Player.aiMode;
		}
		if (GameMath.attackingTeam == this)
		{
			if (this.controlType == 1)
			{
				this.setUserBrain(this.brains[0]);
				this.passRangeSq = GameMath.square(3801088);
			}
			(this.ballCarrier = this.units[0]).setPosition(-65536 * this.goalSide, 0, 65536 * this.goalSide);
			// formationCell 13 pins both kick-off units instead of their formation side.
			this.units[0].formationCell = 13;
			this.units[0].setHome(-65536 * this.goalSide, 65536 * this.goalSide);
			this.passTarget = this.units[1];
			this.units[1].setPosition(917504 * this.goalSide, 0, 0);
			this.units[1].formationCell = 13;
			this.units[1].setHome(917504 * this.goalSide, 0);
			this.units[1].faceBall();
			this.ballCarrier.facePoint(this.passTarget.position[0], this.passTarget.position[2]);
			this.ballCarrier.attachBall();
			this.ballCarrier.brain.setAction(12);
		}
	}

	public final void cancelReceiver()
	{
		if (this.receiver != null && this.receiver != GameMath.ball.controller)
		{
			this.receiver.brain.setAction(5);
		}
	}

	private void startCorner()
	{
		this.clearRoles();
		this.applySetPieceFormation((GameMath.attackingTeam == this) ? 0 : 1, GameMath.sign2(GameMath.restartSpot[0]));
		int k = this.units.length;
		while (--k >= 0)
		{
			this.brains[k].setAction(5);
			this.brains[k].mode = Player.aiMode;
			this.units[k].resetToHome();
			this.units[k].faceBall();
		}
		if (GameMath.attackingTeam == this)
		{
			final Unit taker = this.findNearestOutfielder();
			this.ballCarrier = taker;
			if (this.controlType == 1)
			{
				this.setUserBrain(taker.brain);
				this.passRangeSq = GameMath.square(7602176);
			}
			taker.setPosition(GameMath.restartSpot[0], 0, GameMath.restartSpot[1]);
			this.passTarget = this.findNearestExcluding(GameMath.restartSpot[0], GameMath.restartSpot[1], taker);
			taker.facePoint(this.passTarget.position[0], this.passTarget.position[2]);
			taker.attachBall();
			taker.brain.setAction(12);
		}
	}

	public final Unit findKeeper()
	{
		int k = this.units.length;
		while (--k >= 0)
		{
			if (this.units[k].isGoalkeeper())
			{
				return this.units[k];
			}
		}
		return null;
	}

	private void startGoalKick()
	{
		this.clearRoles();
		this.applyFormation(2);
		int k = this.units.length;
		while (--k >= 0)
		{
			this.units[k].resetToHome();
			this.units[k].faceBall();
			this.brains[k].setAction(5);
			this.brains[k].mode = Player.aiMode;
		}
		if (GameMath.attackingTeam == this)
		{
			final Unit keeper = this.findKeeper();
			if (this.controlType == 1)
			{
				this.setUserBrain(keeper.brain);
			}
			keeper.setPosition(GameMath.restartSpot[0], 0, GameMath.restartSpot[1]);
			keeper.attachBall();
			keeper.faceCenter();
			GameMath.ball.syncWithController();
			this.setCarrier(keeper);
			// setCarrier must precede the kick action: it sets ballCarrier and makes the opposing team
			// drop its carrier and receiver.
			keeper.brain.setAction(10);
			if (this.controlType == 1)
			{
				this.passRangeSq = GameMath.square(10485760);
				// A user team picks passTarget by cycling within a 160-unit range; a computer team
				// asks findBestReceiver, which also rewrites aimPoint.
				this.cycleTarget(false);
				return;
			}
			this.passTarget = this.findBestReceiver(keeper);
		}
	}

	private void startKeeperBall()
	{
		this.clearRoles();
		this.applyFormation(2);
		int k = this.units.length;
		while (--k >= 0)
		{
			this.brains[k].mode = Player.aiMode;
		}
		this.returnOutfielders();
		if (GameMath.attackingTeam == this)
		{
			final Unit keeper = this.findKeeper();
			if (this.controlType == 1)
			{
				this.setUserBrain(keeper.brain);
			}
			keeper.setHome(0, 0);
			keeper.brain.setAction(10);
			keeper.faceCenter();
			GameMath.ball.syncWithController();
			this.setCarrier(keeper);
			if (this.controlType == 1)
			{
				this.passRangeSq = GameMath.square(10485760);
				this.cycleTarget(false);
				return;
			}
			this.passTarget = this.findBestReceiver(keeper);
		}
	}

	public final void enterState(final int newState)
	{
		// state is stored before the handler runs, so handlers can read it; 3 and unknown values
		// change the state only.
		this.state = newState;
		if (newState == 0)
		{
			this.startAttack();
			return;
		}
		if (newState == 1)
		{
			this.startDefence();
			return;
		}
		if (newState == 2)
		{
			this.startKickOff();
			return;
		}
		if (newState != 3)
		{
			if (newState == 4)
			{
				this.startThrowIn();
				return;
			}
			if (newState == 5)
			{
				this.startCorner();
				return;
			}
			if (newState == 6)
			{
				this.startGoalKick();
				return;
			}
			if (newState == 8)
			{
				this.startKeeperBall();
				return;
			}
			if (newState == 7)
			{
				this.startFreeKick();
				return;
			}
			if (newState == 9)
			{
				this.startPenalty();
			}
		}
	}

	private void returnToFormation()
	{
		int k = this.units.length;
		while (--k >= 0)
		{
			if (this.units[k].canPlay() && (this.brains[k].isAction(0) || this.brains[k].isAction(5)))
			{
				this.brains[k].setAction(5);
			}
		}
	}

	public final void setCarrier(final Unit unit)
	{
		this.ballCarrier = unit;
		// This call would throw if the opponent were null.
		this.opponent.loseBall();
	}

	public final void loseBall()
	{
		this.ballCarrier = this.receiver = null;
		this.locked = false;
	}

	public final boolean isComputer()
	{
		return this.controlType == 0;
	}

	public final boolean hasPossession()
	{
		return this.ballCarrier != null;
	}

	public final int[] ownGoal()
	{
		return GameMath.goalCenter(this.goalSide);
	}

	private int[] opponentGoal()
	{
		return GameMath.goalCenter(this.opponent.goalSide);
	}

	public final int opponentGoalZ()
	{
		return GameMath.goalLineZ(this.opponent.goalSide);
	}

	public final void lockUserBrain()
	{
		this.locked = true;
	}

	private void updateUserBrain()
	{
		if (this.controlType == 1)
		{
			if (!this.locked)
			{
				if (this.userBrain == null || this.userBrain.actor.isTackled())
				{
					this.setUserBrain(this.findNearestToBall().brain);
				}
				else if (this.nearestToBall != this.userBrain.actor && !this.nearestToBall.isGoalkeeper() && !this.nearestToBall.brain.isBusyAction())
				{
					int dx = GameMath.ball.position[0] - this.userBrain.actor.position[0];
					int dz = GameMath.ball.position[2] - this.userBrain.actor.position[2];
					
					// The user brain is swapped for the unit nearest the ball only when the ball is
					// over 1638400 in squared distance from the user's unit, which is 5 units in
					// 16.16 fixed point (25.0, 5 squared), to avoid flicking between two close
					// players.
					if (GameMath.squaredLength(dx, dz) > 1638400)
					{
						this.setUserBrain(this.nearestToBall.brain);
					}
				}
			}
		}
	}

	public final int[] supportSpot()
	{
		return this.sensor.position();
	}

	public final Unit findSupporter()
	{
		int bestDist = Integer.MAX_VALUE;
		int bestIndex = -1;
		final int[] spot = this.supportSpot();
		for (int k = this.units.length; --k >= 0;)
		{
			if (!this.units[k].isGoalkeeper())
			{
				if (this.units[k] != this.ballCarrier)
				{
					if (!this.units[k].isTackled())
					{
						final int dist;
						if ((dist = GameMath.squaredLength(this.units[k].position[0] - spot[0], this.units[k].position[2] - spot[1])) < bestDist)
						{
							bestDist = dist;
							bestIndex = k;
						}
					}
				}
			}
		}
		if (bestIndex != -1)
		{
			return this.units[bestIndex];
		}
		return null;
	}

	public final boolean isClearPath(final int ax, final int az, final int bx, final int bz, final Unit unit)
	{
		for (int k = this.opponent.units.length; --k >= 0;)
		{
			// Returns true only when every opposing node is blocked by isBlockedBy; any node not
			// beyond the path makes the path unclear.
			if (!isBlockedBy(ax, az, bx, bz, unit, this.opponent.units[k]))
			{
				return false;
			}
		}
		return true;
	}
	

	// True when node is farther from a than b is and, if unit is given, nearer to b than unit is
	private static boolean isBlockedBy(int ax, int az, int bx, int bz, Unit unit, Unit node)
	{
		int nx = node.position[0];
		int nz = node.position[2];

		int ab = GameMath.squaredLength(ax - bx, az - bz);
		int an = GameMath.squaredLength(nx - ax, nz - az);

		if (ab >= an)
			return false;

		if (unit == null)
			return true;

		int bn = GameMath.squaredLength(bx - nx, bz - nz);
		int bt = GameMath.squaredLength(bx - unit.position[0], bz - unit.position[2]);

		return bn < bt;
	}

	private boolean canReach(final Unit passer, final Unit mate)
	{
		final int goalZ = this.opponentGoalZ();
		int flightTime;
		if ((flightTime = Player.timeToReach(GameMath.squaredLength(passer.position[0] - mate.position[0], passer.position[2] - mate.position[2]), Player.zoneTable[12], Player.zoneTable[11])) < 0)
		{
			return false;
		}
		// The time is scaled by the receiver's speed per 1000 and divided by 3 before intercept
		// points are asked for.
		flightTime = flightTime * mate.getSpeed() / 1000 / 3;
		final int[] intercepts;
		if ((intercepts = GameMath.tangentPoints(mate.position[0], mate.position[2], GameMath.ball.position[0], GameMath.ball.position[2], flightTime)) == null)
		{
			return false;
		}
		int bestDz = Integer.MAX_VALUE;
		boolean found = false;
		int len = intercepts.length / 2;

		// Among in-pitch intercept points, keeps the one whose z is nearest the goal line, leaving
		// it in aimPoint; aimPoint is unchanged when none qualifies.
		while (--len >= 0)
		{
			final int dz = intercepts[1 + 2 * len] - goalZ;
			final int absDz;
			if ((absDz = GameMath.absValue(dz)) < bestDz)
			{
				if (GameMath.inBounds(intercepts[2 * len], intercepts[1 + 2 * len]))
				{
					bestDz = absDz;
					found = true;
					this.aimPoint[0] = intercepts[2 * len];
					this.aimPoint[1] = intercepts[1 + 2 * len];
				}
			}
		}
		return found;
	}

	public final boolean aimShot(final int x, final int z)
	{
		this.aimPoint = this.opponentGoal();
		if (Player.timeToReach(GameMath.squaredLength(this.aimPoint[0] - x, this.aimPoint[1] - z), Player.zoneTable[20], Player.zoneTable[21]) >= 0)
		{
			for (int i = 5; --i >= 0;)
			{
				this.aimPoint = this.opponentGoal();
				// x is drawn from -15..15 units; the loop returns on the first try when z is
				// within 40 units of the goal line, since the check does not depend on the draw.
				this.aimPoint[0] = GameMath.randomRange(GameMath.random, -15, 16) << 16;
				if (GameMath.absValue(z - this.opponentGoalZ()) < 40 << 16)
				{
					return true;
				}
			}
		}
		return false;
	}

	public final void tryPass(final Unit unit)
	{
		// A pass is tried on about one call in ten: randomChance returns true 90 percent of the
		// time.
		if (!GameMath.randomChance(GameMath.random, 90) && this.isClearPath(this.ballCarrier.position[0], this.ballCarrier.position[2], unit.position[0], unit.position[2], null))
		{
			this.ballCarrier.brain.startPass(unit);
		}
	}

	public final Unit findBestReceiver(final Unit passer)
	{
		int goalZ = GameMath.goalLineZ(this.opponent.goalSide);
		int passerGoalDist = GameMath.absValue(passer.position[2] - goalZ);
		
		// A receiver must get at least 262144 (4 units) nearer the goal line than the passer;
		// otherwise null is returned with aimPoint zeroed.
		int bestGoalDist = passerGoalDist - 262144;
		int[] bestTarget = new int[2];
		Unit bestMate = null;
		for (int i = this.units.length; --i >= 0;)
		{
			final Unit mate = this.units[i];
			if (mate != passer)
			{
				int dx = passer.position[0] - mate.position[0];
				int dz = passer.position[2] - mate.position[2];
				// Mates within 4 units of the passer (1048576 is 16.0, 4 squared) are ignored.
				if (GameMath.squaredLength(dx, dz) > 1048576)
				{
					if (this.canReach(passer, mate))
					{
						int targetGoalDist = GameMath.absValue(this.aimPoint[1] - goalZ);
						if (targetGoalDist < bestGoalDist)
						{
							bestGoalDist = targetGoalDist;
							bestMate = mate;
							bestTarget = GameMath.cloneArray(this.aimPoint);
						}
					}
				}
			}
		}

		this.aimPoint = bestTarget;
		return bestMate;
	}

	public final Unit findMateAhead(final Unit other)
	{
		Unit bestMate = null;
		int bestAngle = 3932160;

		for (int i = this.units.length; --i >= 0;)
		{
			Unit mate = this.units[i];
			if (mate == other)
				continue;

			int dx = mate.position[0] - other.position[0];
			int dz = mate.position[2] - other.position[2];

			// Only mates within 90 units (530841600 is 8100.0, 90 squared) are considered, and
			// only within 60 degrees (3932160) of the heading.
			if (GameMath.squaredLength(dx, dz) >= 530841600)
				continue;

			int angle = GameMath.wrapDelta(other.heading, GameMath.vectorAngle(dx, dz));
			int angleOff = GameMath.absValue(angle);
			
			// The narrowest angle wins, not the shortest distance; returns null when none fits.
			if (angleOff <= 3932160 && angleOff < bestAngle)
			{
				bestAngle = angleOff;
				bestMate = mate;
			}
		}
		return bestMate;
	}
}
