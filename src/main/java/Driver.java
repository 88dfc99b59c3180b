public final class Driver extends Player
{
	public Unit[] nodes;
	public Player[] actors;

	public int speed2;
	public int trackId;
	public int side3;

	public int cachedX;
	public byte cachedY;
	public int[] target = new int[2];

	public int kind2;
	public int state;
	public Driver parent;
	public Track route;
	public Unit current2;
	public Unit previous;
	public Unit candidate;
	public Unit nearest;
	public Unit focus;
	public Player leader;
	private boolean locked;
	public int counter;
	public Scanner sensor;
	public int range;

	public final void assignLead(final Player player)
	{
		// The outgoing leader goes idle and gets action 5 unless it is busy, so only one actor at
		// a time holds the active mode.
		if (this.leader != null)
		{
			this.leader.mode = Player.aiMode;
			if (!this.leader.isBusyAction())
			{
				this.leader.setAction(5);
			}
		}
		// Taking a new leader drops the lock set by seekBall, letting runCurrentAction switch
		// leaders again.
		this.locked = false;
		this.leader = player;
		this.leader.mode = Player.userMode;
		if (!this.leader.actor.hasBall())
		{
			this.leader.actor.faceBall();
		}
	}

	public final void updateCache(int x, final byte z)
	{
		this.cachedX = GameMath.getPartner(this.trackId, x);
		this.cachedY = GameMath.lookupPaired(this.trackId, z);
	}

	public final void configure(final Track track2, final int kind, final int speed, final int side, final Driver parent2)
	{
		this.kind2 = kind;
		this.side3 = side;
		this.speed2 = speed;
		this.trackId = track2.team;
		this.parent = parent2;
		this.buildNodes(track2);
		this.state = -1;
		this.sensor = new Scanner(this);
	}

	public final void buildNodes(final Track track)
	{
		this.route = track;
		int n = track.count();
		this.nodes = new Unit[n];
		this.actors = new Player[n];
		// The array is sized by track.count(), so count() has to equal the number of slots 0..6
		// that canPlay() accepts, or the tail loop meets null entries.
		int k = 7;
		while (--k >= 0)
		{
			if (track.canPlay(track.lineup[k]))
			{
				final Unit unit = new Unit();
				final Player player = new Player();
				unit.init(this, player, k, (k == 6) ? 1 : 0);
				// Slots are scanned from 6 down to 0 and filled from the back, so nodes keep
				// ascending slot order; only slot 6 gets 1 as its last init argument.
				this.nodes[--n] = unit;
				player.setActor(unit);
				this.actors[n] = player;
			}
		}
		// Home positions are only set after every node exists, because dirFromFlags walks the full
		// nodes array.
		this.dirFromFlags((this == GameMath.attackingTeam) ? 0 : 1);
		k = this.nodes.length;
		while (--k >= 0)
		{
			this.nodes[k].resetToHome();
			this.nodes[k].faceBall();
			this.actors[k].setAction(5);
			this.actors[k].mode = Player.aiMode;
		}
	}

	public final void integrate()
	{
		this.current2.brain.throwTo(this.focus.position[0], this.focus.position[2]);
		this.focus.brain.receiveAt(GameMath.ball.targetPos[0], GameMath.ball.targetPos[2]);
	}

	public final void resetTarget()
	{
		this.moveToNode(this.focus);
	}

	public final void moveToNode(final Unit line)
	{
		this.current2.brain.kickTo(line.position[0], line.position[2]);
		line.brain.receiveAt(GameMath.ball.targetPos[0], GameMath.ball.targetPos[2]);
	}

	public final void moveToPoint(final Unit re, final int x, final int z)
	{
		this.current2.brain.kickTo(x, z);
		re.brain.receiveAt(GameMath.ball.targetPos[0], GameMath.ball.targetPos[2]);
	}

	public final void updateAnimation()
	{
		int x = GameMath.aimPos[0];
		int y = GameMath.aimPos[1];
		if (this.kind2 == 0)
		{
			// r runs from 0 to 65536 as a 16.16 fraction; 100 gives 65536, 50 gives 32768, the
			// midpoint of both lerps below.
			final int r = GameMath.randomRange(GameMath.random, 0, 101) * 65536 / 100;
			x = GameMath.lerpFixed(-983040, 983040, r);
			// y sits at 786432 less a cosine term of magnitude 393216, so it varies with x along a
			// curved line rather than staying fixed.
			y = 786432 - GameMath.mulFixed(GameMath.cosFixed(GameMath.wrapAngle(GameMath.lerpFixed(-3276800, 3276800, r))), 393216);
		}
		this.current2.brain.shootPenalty(x, y);
	}

	public final void cycleTarget(final boolean flag)
	{
		int i = 0;
		if (this.focus != null)
		{
			for (int k = this.nodes.length; --k >= 0;)
			{
				if (this.focus == this.nodes[k])
				{
					i = k;
					break;
				}
			}
		}
		// Step through the nodes until one other than the current one lies within range
		Unit line;
		do
		{
			// The step wraps into 0..nodes.length, with -1 for flag true and +1 otherwise; starts
			// from index 0 when focus is unset or not found.
			i = GameMath.wrapInt(i + (flag ? -1 : 1), 0, this.nodes.length);
		}
		while ((line = this.nodes[i]) == this.current2 || GameMath.squaredLength(this.current2.position[0] - line.position[0], this.current2.position[2] - line.position[2]) > this.range);
		this.focus = line;
	}

	public final void handleInput()
	{
		this.nearest = this.clearOwner();
		this.sensor.update();
		// Drivers of kind 0 skip focus and leader updates altogether; handleChase returns true
		// only for kind 0.
		if (!this.handleChase())
		{
			if (this.state == 0)
			{
				this.focus = ((this.current2 == null) ? null : this.findNearestNeighbor(this.current2));
			}
			if (this.state == 0 || this.state == 1)
			{
				this.runCurrentAction();
			}
		}
		// Ready handling and per-node updates run every frame whatever the state.
		this.handleReady();
		this.handleReceive();
	}

	private void handleReceive()
	{
		int k = this.nodes.length;
		while (--k >= 0)
		{
			if (this.nodes[k] != null)
			{
				this.actors[k].think();
				this.nodes[k].updateUnit();
			}
		}
	}

	private Unit findNearest(final int x2, final int z2)
	{
		int i = Integer.MAX_VALUE;
		int j = -1;
		int k = this.nodes.length;
		while (--k >= 0)
		{
			if (!this.nodes[k].isTackled())
			{
				final int l;
				if ((l = GameMath.squaredLength(x2 - this.nodes[k].position[0], z2 - this.nodes[k].position[2])) <= i)
				{
					j = k;
					i = l;
				}
			}
		}
		// Throws when every node is out, because j stays -1; ties go to the lower index since the
		// loop runs downward with <=.
		return this.nodes[j];
	}

	private Unit handleSupport() {
		int x2 = GameMath.ball.position[0];
		int z2 = GameMath.ball.position[2];
		Unit unit = this.handleRun();
		// handleRun may return null, which then excludes nothing.
		return this.findNearestExcluding(x2, z2, unit);
	}

	private Unit findNearestExcluding(int x2, int z2, final Unit unit) {
		int i = Integer.MAX_VALUE;
		int j = -1;
		int k = this.nodes.length;
		while (--k >= 0) {
			if (this.nodes[k] != unit) {
				if (!this.nodes[k].isTackled()) {
					final int l = GameMath.squaredLength(x2 - this.nodes[k].position[0], z2 - this.nodes[k].position[2]);
					if (l <= i) {
						j = k;
						i = l;
					}
				}
			}
		}
		// Same rule as findNearest but skipping unit; throws if no other node is in play.
		return this.nodes[j];
	}

	private Unit clearOwner()
	{
		return this.findNearest(GameMath.ball.position[0], GameMath.ball.position[2]);
	}

	private void handleReady()
	{
		if (this.state == 0)
		{
			// In state 0 a driver with no current unit switches to state 1; otherwise the sensor
			// scans.
			this.clearMarker();
			return;
		}
		if (this.state == 1)
		{
			this.handleTimeout();
			return;
		}
		if (this.state == 3)
		{
			this.handleWait();
		}
	}

	private void handleCover()
	{
		this.dirFromFlags(0);
		this.startMove();
	}

	private void clearMarker()
	{
		if (!this.handleStand())
		{
			this.setHeading(1);
			return;
		}
		this.sensor.scan();
	}

	private void handleRelease()
	{
		this.dirFromFlags(1);
		this.startMove();
	}

	private void handleTimeout()
	{
		if (this.handleStand())
		{
			// Returns from state 1 to state 0 once a current unit is set again.
			this.setHeading(0);
		}
	}

	private void handleWait()
	{
		int k = this.nodes.length;
		while (--k >= 0)
		{
			if (!this.actors[k].isBusyAction())
			{
				this.actors[k].setAction(0);
				this.nodes[k].stopMoving();
			}
		}
	}

	private final void handleWaitLong()
	{
		// Clears every unit and leader reference before a restart, so assignLead afterwards finds
		// no previous leader to demote.
		this.focus = (this.candidate = (this.nearest = (this.current2 = (this.previous = null))));
		this.leader = null;
	}

	private void startTackle()
	{
		this.handleWaitLong();
		this.assignSpeedsAt((GameMath.attackingTeam == this) ? 2 : 3, GameMath.sign2(GameMath.targetPos[0]));
		int k = this.nodes.length;
		while (--k >= 0)
		{
			this.actors[k].setAction(0);
			this.actors[k].mode = Player.aiMode;
			this.nodes[k].resetToHome();
			this.nodes[k].faceBall();
		}
		if (GameMath.attackingTeam == this)
		{
			final Unit unit = this.handleSupport();
			this.current2 = unit;
			if (this.kind2 == 1)
			{
				this.assignLead(unit.brain);
			}
			unit.placeAt(GameMath.targetPos[0], GameMath.targetPos[1]);
			final int[] array = this.handleMoveTimer();
			unit.facePoint(array[0], array[1]);
			unit.attachBall();
			unit.brain.setAction(15);
		}
		else
		{
			final Unit line = this.handleRun();
			if (this.kind2 == 1)
			{
				this.assignLead(line.brain);
			}
			final int[] array2 = this.handleBallTouch();
			line.placeAt(array2[0], array2[1]);
			line.faceCenter();
			line.brain.setAction(16);
		}
	}

	private void handleDelay()
	{
		this.handleWaitLong();
		final boolean flag = GameMath.attackingTeam == this;
		this.dirFromFlags(flag ? 0 : 1);
		int k = this.nodes.length;
		while (--k >= 0)
		{
			this.actors[k].setAction(0);
			this.actors[k].mode = Player.aiMode;
			this.nodes[k].resetToHome();
			this.nodes[k].faceBall();
		}
		if (flag)
		{
			final Unit line = this.handleSupport();
			if (this.kind2 == 1)
			{
				this.assignLead(line.brain);
				this.range = GameMath.square(10485760);
			}
			line.setPosition(GameMath.targetPos[0], 0, GameMath.targetPos[1]);
			this.current2 = line;
			this.focus = this.findNearestExcluding(GameMath.targetPos[0], GameMath.targetPos[1], line);
			if (!this.focus.isGoalkeeper())
			{
				// The partner is put 983040 (15 units) beside the restart point, toward the pitch
				// centre, unless it already holds the ball.
				this.focus.placeAt(GameMath.targetPos[0] + 983040 * ((GameMath.targetPos[0] < 0) ? 1 : -1), GameMath.targetPos[1]);
				this.focus.facePoint(line.position[0], line.position[2]);
			}
			line.facePoint(this.focus.position[0], this.focus.position[2]);
			line.attachBall();
			line.brain.setAction(12);
		}
	}

	private void startFollow()
	{
		this.handleWaitLong();
		final boolean flag = GameMath.attackingTeam == this;
		this.dirFromFlags(flag ? 0 : 1);
		int k = this.nodes.length;
		while (--k >= 0)
		{
			this.actors[k].setAction(0);
			this.actors[k].mode = Player.aiMode;
			this.nodes[k].resetToHome();
			this.nodes[k].faceBall();
		}
		if (flag)
		{
			final Unit line = this.current2 = this.handleSupport();
			if (this.kind2 == 1)
			{
				this.assignLead(line.brain);
				this.range = 419430400;
			}
			line.placeAt(GameMath.targetPos[0], GameMath.targetPos[1]);
			this.focus = this.findNearestExcluding(GameMath.targetPos[0], GameMath.targetPos[1], line);
			if (!this.focus.isGoalkeeper())
			{
				this.focus.placeAt(GameMath.targetPos[0] + 983040 * ((GameMath.targetPos[0] < 0) ? 1 : -1), GameMath.targetPos[1]);
				this.focus.facePoint(line.position[0], line.position[2]);
			}
			line.facePoint(this.focus.position[0], this.focus.position[2]);
			line.brain.setAction(11);
			line.attachBall();
		}
	}

	private void handleLimit()
	{
		int k = this.actors.length;
		while (--k >= 0)
		{
			if (!this.nodes[k].isGoalkeeper())
			{
				this.actors[k].setAction(5);
			}
		}
	}

	private void dirFromFlags(final int n)
	{
		int i = this.nodes.length;
		while (--i >= 0)
		{
			this.nodes[i].formationCell = GameMath.spriteFrame(this.side3, n, this.nodes[i].slot, this.speed2);
			this.nodes[i].setOffset(GameMath.spriteOffsetY(this.side3, n, this.nodes[i].slot, this.speed2), GameMath.spriteOffsetX(this.side3, n, this.nodes[i].slot, this.speed2));
		}
	}

	private void assignSpeedsAt(final int n2, final int n3)
	{
		int i = this.nodes.length;
		while (--i >= 0)
		{
			this.nodes[i].formationCell = GameMath.poseFrame(n2, this.nodes[i].slot, n3, this.speed2);
			this.nodes[i].setOffset(GameMath.poseOffsetY(n2, this.nodes[i].slot, n3, this.speed2), GameMath.poseOffsetX(n2, this.nodes[i].slot, this.speed2));
		}
	}

	private void recover()
	{
		this.handleWaitLong();
		this.dirFromFlags(2);
		int k = this.nodes.length;
		while (--k >= 0)
		{
			this.nodes[k].resetToHome();
			this.nodes[k].faceBall();
			this.actors[k].setAction(0);
			this.actors[k].mode = Player.aiMode;
		}
		if (GameMath.attackingTeam == this)
		{
			if (this.kind2 == 1)
			{
				this.assignLead(this.actors[0]);
				this.range = GameMath.square(3801088);
			}
			(this.current2 = this.nodes[0]).setPosition(-65536 * this.speed2, 0, 65536 * this.speed2);
			// formationCell 13 pins both kick-off nodes instead of their formation side.
			this.nodes[0].formationCell = 13;
			this.nodes[0].setHome(-65536 * this.speed2, 65536 * this.speed2);
			this.focus = this.nodes[1];
			this.nodes[1].setPosition(917504 * this.speed2, 0, 0);
			this.nodes[1].formationCell = 13;
			this.nodes[1].setHome(917504 * this.speed2, 0);
			this.nodes[1].faceBall();
			this.current2.facePoint(this.focus.position[0], this.focus.position[2]);
			this.current2.attachBall();
			this.current2.brain.setAction(12);
		}
	}

	public final void beginKick()
	{
		if (this.candidate != null && this.candidate != GameMath.ball.controller)
		{
			this.candidate.brain.setAction(5);
		}
	}

	private void handleWaitBrief()
	{
		this.handleWaitLong();
		this.assignSpeedsAt((GameMath.attackingTeam == this) ? 0 : 1, GameMath.sign2(GameMath.targetPos[0]));
		int k = this.nodes.length;
		while (--k >= 0)
		{
			this.actors[k].setAction(5);
			this.actors[k].mode = Player.aiMode;
			this.nodes[k].resetToHome();
			this.nodes[k].faceBall();
		}
		if (GameMath.attackingTeam == this)
		{
			final Unit line = this.handleSupport();
			this.current2 = line;
			if (this.kind2 == 1)
			{
				this.assignLead(line.brain);
				this.range = GameMath.square(7602176);
			}
			line.setPosition(GameMath.targetPos[0], 0, GameMath.targetPos[1]);
			this.focus = this.findNearestExcluding(GameMath.targetPos[0], GameMath.targetPos[1], line);
			line.facePoint(this.focus.position[0], this.focus.position[2]);
			line.attachBall();
			line.brain.setAction(12);
		}
	}

	public final Unit handleRun()
	{
		int k = this.nodes.length;
		while (--k >= 0)
		{
			if (this.nodes[k].isGoalkeeper())
			{
				return this.nodes[k];
			}
		}
		return null;
	}

	private void startPreKick()
	{
		this.handleWaitLong();
		this.dirFromFlags(2);
		int k = this.nodes.length;
		while (--k >= 0)
		{
			this.nodes[k].resetToHome();
			this.nodes[k].faceBall();
			this.actors[k].setAction(5);
			this.actors[k].mode = Player.aiMode;
		}
		if (GameMath.attackingTeam == this)
		{
			final Unit line = this.handleRun();
			if (this.kind2 == 1)
			{
				this.assignLead(line.brain);
			}
			line.setPosition(GameMath.targetPos[0], 0, GameMath.targetPos[1]);
			line.attachBall();
			line.faceCenter();
			GameMath.ball.syncWithController();
			this.handOff(line);
			// handOff must precede the kick action: it sets current2 and makes the opposing driver
			// drop its current and candidate units.
			line.brain.setAction(10);
			if (this.kind2 == 1)
			{
				this.range = GameMath.square(10485760);
				// Kind 1 picks focus by cycling within a 160-unit range; other kinds ask
				// findBestAlternate, which also rewrites target.
				this.cycleTarget(false);
				return;
			}
			this.focus = this.findBestAlternate(line);
		}
	}

	private void handleKickTimer()
	{
		this.handleWaitLong();
		this.dirFromFlags(2);
		int k = this.nodes.length;
		while (--k >= 0)
		{
			this.actors[k].mode = Player.aiMode;
		}
		this.handleLimit();
		if (GameMath.attackingTeam == this)
		{
			final Unit line = this.handleRun();
			if (this.kind2 == 1)
			{
				this.assignLead(line.brain);
			}
			line.setHome(0, 0);
			line.brain.setAction(10);
			line.faceCenter();
			GameMath.ball.syncWithController();
			this.handOff(line);
			if (this.kind2 == 1)
			{
				this.range = GameMath.square(10485760);
				this.cycleTarget(false);
				return;
			}
			this.focus = this.findBestAlternate(line);
		}
	}

	public final void setHeading(final int n)
	{
		// state is stored before the handler runs, so handlers can read it; 3 and unknown values
		// change the state only.
		this.state = n;
		if (n == 0)
		{
			this.handleCover();
			return;
		}
		if (n == 1)
		{
			this.handleRelease();
			return;
		}
		if (n == 2)
		{
			this.recover();
			return;
		}
		if (n != 3)
		{
			if (n == 4)
			{
				this.startFollow();
				return;
			}
			if (n == 5)
			{
				this.handleWaitBrief();
				return;
			}
			if (n == 6)
			{
				this.startPreKick();
				return;
			}
			if (n == 8)
			{
				this.handleKickTimer();
				return;
			}
			if (n == 7)
			{
				this.handleDelay();
				return;
			}
			if (n == 9)
			{
				this.startTackle();
			}
		}
	}

	private void startMove()
	{
		int k = this.nodes.length;
		while (--k >= 0)
		{
			if (this.nodes[k].isReady() && (this.actors[k].isAction(0) || this.actors[k].isAction(5)))
			{
				this.actors[k].setAction(5);
			}
		}
	}

	public final void handOff(final Unit candidate)
	{
		this.current2 = candidate;
		// parent is the opposing driver; this call would throw if it were null.
		this.parent.idleAction();
	}

	public final void idleAction()
	{
		this.current2 = (this.candidate = null);
		this.locked = false;
	}

	public final boolean handleChase()
	{
		return this.kind2 == 0;
	}

	public final boolean handleStand()
	{
		return this.current2 != null;
	}

	public final int[] handleBallTouch()
	{
		return GameMath.zoneBounds(this.speed2);
	}

	private int[] handleMoveTimer()
	{
		return GameMath.zoneBounds(this.parent.speed2);
	}

	public final int startSlide()
	{
		return GameMath.zoneOffset(this.parent.speed2);
	}

	public final void seekBall()
	{
		this.locked = true;
	}

	private void runCurrentAction()
	{
		if (this.kind2 == 1)
		{
			if (!this.locked)
			{
				if (this.leader == null || this.leader.actor.isTackled())
				{
					this.assignLead(this.clearOwner().brain);
				}
				else if (this.nearest != this.leader.actor && !this.nearest.isGoalkeeper() && !this.nearest.brain.isBusyAction())
				{
					int ballX = GameMath.ball.position[0];
					int ballZ = GameMath.ball.position[2];
					int leaderX = this.leader.actor.position[0];
					int leaderZ = this.leader.actor.position[2];
					int x = ballX - leaderX;
					int y = ballZ - leaderZ;
					
					// The leader is swapped for the node nearest the ball only when the ball is
					// over 1638400 in squared distance from the leader, which is 20 units in 16.16
					// fixed point (20 << 16 squared then shifted back), to avoid flicking between
					// two close players.
					if (GameMath.squaredLength(x, y) > 1638400)
					{
						this.assignLead(this.nearest.brain);
					}
				}
			}
		}
	}

	public final int[] handleReturn()
	{
		return this.sensor.position();
	}

	public final Unit handleHold()
	{
		int i = Integer.MAX_VALUE;
		int j = -1;
		final int[] array = this.handleReturn();
		for (int k = this.nodes.length; --k >= 0;)
		{
			if (!this.nodes[k].isGoalkeeper())
			{
				if (this.nodes[k] != this.current2)
				{
					if (!this.nodes[k].isTackled())
					{
						final int l;
						if ((l = GameMath.squaredLength(this.nodes[k].position[0] - array[0], this.nodes[k].position[2] - array[1])) < i)
						{
							i = l;
							j = k;
						}
					}
				}
			}
		}
		if (j != -1)
		{
			return this.nodes[j];
		}
		return null;
	}

	public final boolean isClearPath(final int ax, final int az, final int bx, final int bz, final Unit unit)
	{
		for (int k = this.parent.nodes.length; --k >= 0;)
		{
			// Returns true only when every opposing node is blocked by isBlockedBy; any node not
			// beyond the path makes the path unclear.
			if (!isBlockedBy(ax, az, bx, bz, unit, this.parent.nodes[k]))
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

	private boolean canReach(final Unit unit, final Unit unit2)
	{
		final int q = this.startSlide();
		final int n3 = Player.zoneTable[12];
		final int n2 = Player.zoneTable[11];
		int timeToReach;
		if ((timeToReach = Player.timeToReach(GameMath.squaredLength(unit.position[0] - unit2.position[0], unit.position[2] - unit2.position[2]), n3, n2)) < 0)
		{
			return false;
		}
		// The time is scaled by the receiver's speed per 1000 and divided by 3 before intercept
		// points are asked for.
		timeToReach = timeToReach * unit2.getSpeed() / 1000 / 3;
		final int[] array;
		if ((array = GameMath.tangentPoints(unit2.position[0], unit2.position[2], GameMath.ball.position[0], GameMath.ball.position[2], timeToReach)) == null)
		{
			return false;
		}
		int i = Integer.MAX_VALUE;
		boolean b = false;
		int len = array.length / 2;

		// Among in-pitch intercept points, keeps the one whose z is nearest the goal line, leaving
		// it in target; target is unchanged when none qualifies.
		while (--len >= 0)
		{
			final int ii = (array[1 + 2 * len] - q);
			final int u;
			if ((u = GameMath.absValue(ii)) < i)
			{
				if (GameMath.inBounds(array[2 * len], array[1 + 2 * len]))
				{
					i = u;
					b = true;
					this.target[0] = array[2 * len];
					this.target[1] = array[1 + 2 * len];
				}
			}
		}
		return b;
	}

	public final boolean aimAt(final int x2, final int z2)
	{
		this.target = this.handleMoveTimer();
		final int u = Player.zoneTable[20];
		final int u2 = Player.zoneTable[21];
		if (Player.timeToReach(GameMath.squaredLength(this.target[0] - x2, this.target[1] - z2), u, u2) >= 0)
		{
			for (int i = 5; --i >= 0;)
			{
				this.target = this.handleMoveTimer();
				// x is drawn from -15..15 units; the loop returns on the first try when z2 is
				// within 40 units of the goal line, since the check does not depend on the draw.
				this.target[0] = GameMath.randomRange(GameMath.random, -15, 16) << 16;
				if (GameMath.absValue(z2 - this.startSlide()) < 40 << 16)
				{
					return true;
				}
			}
		}
		return false;
	}

	public final void tryOvertake(final Unit unit)
	{
		// A claim is tried on about one frame in ten, assuming chance returns true 90 percent of
		// the time.
		if (!GameMath.randomChance(GameMath.random, 90) && this.isClearPath(this.current2.position[0], this.current2.position[2], unit.position[0], unit.position[2], null))
		{
			this.current2.brain.startPass(unit);
		}
	}

	public final Unit findBestAlternate(final Unit unit)
	{
		int q = GameMath.zoneOffset(this.parent.speed2);
		int diffFromBall = GameMath.absValue(unit.position[2] - q);
		
		// A receiver must get at least 262144 (4 units) nearer the goal line than the passer;
		// otherwise null is returned with target zeroed.
		int bestDiff = diffFromBall - 262144;
		int[] bestTarget = new int[2];
		Unit bestRe = null;
		for (int i = this.nodes.length; --i >= 0;)
		{
			final Unit re = this.nodes[i];
			if (re != unit)
			{
				int dx = unit.position[0] - re.position[0];
				int dz = unit.position[2] - re.position[2];
				// Nodes within 16 units of the passer (1048576 squared distance) are ignored.
				if (GameMath.squaredLength(dx, dz) > 1048576)
				{
					if (this.canReach(unit, re))
					{
						int distFromBall = GameMath.absValue(this.target[1] - q);
						if (distFromBall < bestDiff)
						{
							bestDiff = distFromBall;
							bestRe = re;
							bestTarget = GameMath.cloneArray(this.target);
						}
					}
				}
			}
		}

		this.target = bestTarget;
		return bestRe;
	}

	public final Unit findNearestNeighbor(final Unit other)
	{
		Unit nearest = null;
		int bestDist = 3932160;

		for (int i = this.nodes.length; --i >= 0;)
		{
			Unit candidate = this.nodes[i];
			if (candidate == other)
				continue;

			int dx = candidate.position[0] - other.position[0];
			int dz = candidate.position[2] - other.position[2];

			// Only nodes within 352 units are considered, and only within 60 degrees of the
			// heading if 3932160 is an angle in 16.16 degrees.
			if (GameMath.squaredLength(dx, dz) >= 530841600)
				continue;

			int angle = GameMath.wrapDelta(other.heading, GameMath.vectorAngle(dx, dz));
			int diffFromOffsetAngle = GameMath.absValue(angle);
			
			// The narrowest angle wins, not the shortest distance; returns null when none fits.
			if (diffFromOffsetAngle <= 3932160 && diffFromOffsetAngle < bestDist)
			{
				bestDist = diffFromOffsetAngle;
				nearest = candidate;
			}
		}
		return nearest;
	}
}
