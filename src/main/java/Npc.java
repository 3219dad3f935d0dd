/**
 * Enemy actor driven once per tick by update(). The behaviour number passed to changeState mostly
 * becomes state. Timers are stored as the age value when they started.
 */
public final class Npc extends Actor
{
	/**
	 * Selects the variant. Type 1 uses animations 9 to 17 and type 2 uses 18 to 26. The variants
	 * also differ in projectile origin and firing moment. Type 2 never melees and draws an extra
	 * overlay.
	 */
	public byte type;
	public int toggle = 0;
	public int spawnX;
	public int spawnY;
	public int spawnDirection;
	public boolean alerted;
	/**
	 * Ticks spent in state 9 before a respawn. A value of 0 means state 9 never ends.
	 */
	public int cooldown;
	/**
	 * Minimum ticks after lastHitTick before update() starts another attack.
	 */
	public int repeatDelay;
	public int respawnCount;
	/**
	 * When 0, a finished death goes to the final state 10. Otherwise it caps respawnCount.
	 */
	public int maxRespawns;
	/**
	 * Patrol bounds in x. Walking stops 4 pixels inside them.
	 */
	public short patrolMin;
	public short patrolMax;
	public int lastAlertTick;
	public int lastHitTick;
	public int lastSwitchTick;
	public int leftLimit;
	public int rightLimit;
	/**
	 * Tick counter that update() increments and reset() zeroes. Every *Tick field is compared
	 * against it.
	 */
	public int age;
	public int idleDelay;
	public int stunStartTick;
	public boolean hasRetreated;
	public Player target;
	public boolean chaseOnSpawn;
	public int alive;
	public static SpriteModel model;
	public static int[] animTable;
	public static byte[] frameData;

	/**
	 * Shares the static sprite data through the Actor fields. The target is the running game's
	 * hero when a game exists.
	 */
	public Npc()
	{
		super.model = model;
		super.animInfo = animTable;
		frameIndices = frameData;
		if (MainCanvas.game != null)
			target = MainCanvas.game.hero;
	}

	/**
	 * Besides answering, this may reverse facing when a type 9 item lies ahead and no alert
	 * happened in the last 10 ticks.
	 */
	private boolean isPathClear()
	{
		// Facing 0 moves toward patrolMax. For example, with patrolMax 200, an NPC at x 196 facing
		// 0 is blocked.
		if ((x >= patrolMax - 4 && facing == 0) || (x <= patrolMin + 4 && facing == 1))
			return false;
		int idx;
		for (idx = 0; idx < MainCanvas.game.objectCount; idx++)
		{
			MapObject obj = MainCanvas.game.objects[idx];
			// A type 6 object on the same row blocks when its band of plus or minus 4 overlaps the
			// 8 pixels ahead of the NPC.
			if (obj.type == 6 && obj.y == y)
			{
				if (facing == 0 && x + 8 >= obj.x - 4 && x <= obj.x + 4)
					return false;
				if (facing == 1 && x >= obj.x - 4 && x - 8 <= obj.x + 4)
					return false;
			}
		}
		for (idx = 0; idx < MainCanvas.game.itemCount; idx++)
		{
			MapObject item = MainCanvas.game.items[idx];
			// Type 9 items count from the NPC's row up to 20 above it, with a wider band of plus
			// or minus 14.
			if (item.type == 9 && item.y <= y && item.y >= y - 20)
			{
				if (facing == 0 && x + 8 >= item.x - 14 && x <= item.x + 14)
				{
					// Turning back happens only without an alert in the last 10 ticks, so a
					// chasing NPC is not turned around.
					if (age - lastAlertTick > 10)
						facing = 1;
					return false;
				}
				if (facing == 1 && x >= item.x - 14 && x - 8 <= item.x + 14)
				{
					if (age - lastAlertTick > 10)
						facing = 0;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The anim argument is ignored and replaced by the resolved index below. A walk request that
	 * is blocked becomes idle. A walk request while already walking only advances the running
	 * animation, so it does not restart.
	 */
	public final void changeState(int mode, int anim)
	{
		if (mode == 2)
		{
			if (!isPathClear())
			{
				state = 0;
				mode = 0;
			}
			else if (state == 2)
			{
				super.update();
				return;
			}
		}
		// attack() and isAllyInWay() skip NPCs whose alive is 0, so these modes cannot be
		// interrupted by another attack.
		if (mode == 4 || mode == 10 || mode == 9 || mode == 5)
			alive = 0;
		else
			alive = 1;
		if (mode == 8)
			lastSwitchTick = age;
		// Type 2 fires at once. Types 0 and 1 fire later from update() on a given frame. Stamping
		// lastHitTick restarts repeatDelay.
		if (mode == 3)
		{
			if (type == 2)
				fireProjectile();
			lastHitTick = age;
		}
		// A melee hit kills the target within 24 pixels horizontally. Vertically the reach is 28
		// when target.y is greater and 24 otherwise. For example, dx 20 with y 100 and target.y
		// 126 gives -dy 26, which is under 28, so the target dies.
		if (mode == 7)
		{
			int dx = x - target.x;
			if (dx < 0)
				dx = -dx;
			int dy = y - target.y;
			if (dy < 0)
			{
				if (dx < 24 && -dy < 28)
					target.die();
			}
			else if (dx < 24 && dy < 24)
				target.die();
			lastHitTick = age;
		}
		// Each enemy type has its own block of 9 animations
		int resolved;
		if (mode == 8)
			resolved = 0;
		else
			resolved = mode;
		// Mode 7 against a target more than 7 above takes the next animation. For example, type 1
		// at y 100 with the target at y 90 gets 7 + 9 + 1 = 17.
		if (type == 1)
		{
			resolved += 9;
			if (mode == 7 && y - target.y > 7)
				resolved++;
		}
		else if (type == 0)
		{
			if (mode == 7 && y - target.y > 7)
				resolved++;
		}
		else if (type == 2)
			resolved += 18;
		super.changeState(mode, resolved);
	}

	/**
	 * Keeps patrol bounds and respawnCount untouched, so respawns from state 9 reuse them.
	 */
	private void reset()
	{
		x = spawnX;
		y = spawnY;
		facing = spawnDirection;
		// -20 marks "never hit", which update() tests for to allow an immediate first attack.
		lastHitTick = -20;
		lastAlertTick = -20;
		alerted = false;
		hasRetreated = false;
		age = 0;
		alive = 1;
	}

	public final void respawn()
	{
		reset();
		respawnCount = 0;
		// limitIndex picks a triple in triangleData, whose second and third entries are the
		// bounds. Without one, a spawn at x 100 patrols 60 to 140.
		if (limitIndex != -1)
		{
			patrolMin = MainCanvas.game.triangleData[limitIndex * 3 + 1];
			patrolMax = MainCanvas.game.triangleData[limitIndex * 3 + 2];
		}
		else
		{
			patrolMin = (short)(x - 40);
			patrolMax = (short)(x + 40);
		}
		// State 9 waits in update() for the cooldown before the first appearance.
		if (chaseOnSpawn)
		{
			stunStartTick = age;
			state = 9;
			return;
		}
		changeState(0, -1);
	}

	private void fireProjectile()
	{
		// For example, type 2 facing 1 at x 100, y 50 spawns at (75, 28).
		int projectileY;
		if (type != 2)
		{
			if (type == 1)
				projectileY = y - 19;
			else
				projectileY = y - 23;
		}
		else
			projectileY = y - 22;
		int projectileX;
		if (facing == 0)
		{
			if (type != 2)
				projectileX = x + 8;
			else
				projectileX = x + 25;
		}
		else if (type != 2)
			projectileX = x - 8;
		else
			projectileX = x - 25;
		MainCanvas.game.spawnSlot(projectileX, projectileY, facing);
	}

	private void updateAlert()
	{
		int dx = target.x - x;
		if (dx < 0)
			dx = -dx;
		// Gives type 2 up to 32 more pixels of reach past 85. For example, dx 110 becomes 78 and
		// passes the range test below.
		if (dx > 85 && type == 2)
			dx -= 32;
		alerted = false;
		// Leaves alerted false when the target is outside this NPC's vertical band, or is hidden
		// without a recent alert.
		if ((target.hidden && age - lastAlertTick > 10) || y < target.hitTop || y - 40 > target.hitBottom)
			return;
		// Looks up the current sprite so its box on screen can be measured. With bit 0x2000000
		// set, the frame table steps by 4 per frame.
		int frameIdx = super.animInfo[animation];
		int offset = frameIdx & 0xFFFF;
		int spriteIdx;
		if ((frameIdx & 0x2000000) != 0)
			spriteIdx = frameIndices[offset + (frame << 2)];
		else
			spriteIdx = frameIndices[offset + frame];
		int w = super.model.widths[spriteIdx];
		int h = super.model.heights[spriteIdx];
		int screenX = x - MainCanvas.game.cameraX;
		int screenLeft;
		if (facing == 0)
			screenLeft = screenX + super.model.offsetsX[spriteIdx];
		else
			screenLeft = screenX - (super.model.offsetsX[spriteIdx] + w);
		int screenY = y - MainCanvas.game.cameraY + super.model.offsetsY[spriteIdx];
		// Only react while fully visible on screen
		if (screenLeft < 0 || screenLeft + w >= 128 || screenY + h < 0 || screenY >= 104)
			return;
		// Within 8 pixels, the NPC is alerted regardless of facing or walls.
		if (dx <= 8)
		{
			alerted = true;
			return;
		}
		int idx;
		// An ally on the same row within 40 pixels that is in state 4 alerts this NPC and turns it
		// toward the target.
		for (idx = 0; idx < MainCanvas.game.enemyCount; idx++)
		{
			Actor ally = MainCanvas.game.enemies[idx];
			if (y != ally.y)
				continue;
			int allyDx = ally.x - x;
			if (allyDx < 0)
				allyDx = -allyDx;
			if (allyDx <= 40 && ally.state == 4)
			{
				if (facing == 0 && target.x < x)
					facing = 1;
				else if (facing == 1 && target.x > x)
					facing = 0;
				alerted = true;
				lastAlertTick = age;
				return;
			}
		}
		if (dx > 85)
			return;
		if ((target.x >= x && facing == 0) || (target.x <= x && facing == 1))
		{
			// Sight is tested at the target's hitTop, unless that is more than 15 above y, in
			// which case y - 25 is used.
			int hy = target.hitTop >= y - 15 ? target.hitTop : y - 25;
			int fromX = x;
			int toX = target.x;
			if (target.x < x)
			{
				fromX = target.x;
				toX = x;
			}
			// Alert only if no wall rectangle lies between this NPC and the target
			short[] data = MainCanvas.game.rectData;
			for (idx = 0; idx < MainCanvas.game.rectCount; idx++)
			{
				// Each rectangle takes 4 shorts, read as x, top and bottom. It blocks when its x
				// lies between the two ends and its span contains hy. Only the break leaves idx
				// below rectCount.
				if (data[idx * 4 + 1] > hy || hy > data[idx * 4 + 2] || fromX > data[idx * 4] || data[idx * 4] > toX)
					continue;
				break;
			}
			if (idx == MainCanvas.game.rectCount)
			{
				alerted = true;
				lastAlertTick = age;
			}
		}
		else if (age - lastAlertTick < 10)
		{
			alerted = true;
			lastAlertTick = age;
		}
	}

	/**
	 * Checks for another attackable NPC on the same row between this NPC and the target. The far
	 * end reaches 80 past the target while it is in state 5 or resuming to it.
	 */
	private boolean isAllyInWay()
	{
		for (int idx = 0; idx < MainCanvas.game.enemyCount; idx++)
		{
			Npc ally = MainCanvas.game.enemies[idx];
			if (y != ally.y)
				continue;
			if (ally.alive == 0)
				continue;
			if (ally == this)
				continue;
			int minX;
			int maxX;
			if (facing == 0)
			{
				minX = x;
				maxX = target.x;
				if (target.state == 5 || (target.state == 24 && target.resumeState == 5))
					maxX += 80;
			}
			else
			{
				minX = target.x;
				if (target.state == 5 || (target.state == 24 && target.resumeState == 5))
					minX -= 80;
				maxX = x;
			}
			if (ally.x >= minX && ally.x <= maxX)
				return true;
		}
		return false;
	}

	public final void update()
	{
		// States 10 and 11 are final, and target states 35 and 28 freeze every NPC.
		if (state == 10 || state == 11)
			return;
		if (target.state == 35 || target.state == 28)
			return;
		age++;
		int idx;
		MapObject zone;
		boolean wasAlerted;
		int dist;
		switch (state)
		{
			case 6:
				if ((facing == 0 && target.x < x) || (facing != 0 && target.x >= x))
					facing = 1 - facing;
				super.update();
				if (super.animationDone)
					state = 0;
				return;
			// Type 0 fires at frame 3. Type 1 fires at frame 1 only if an earlier tick set toggle,
			// and firing clears it.
			case 3:
				super.update();
				if (type == 0)
				{
					if (frame == 3)
						fireProjectile();
				}
				else if (type == 1)
				{
					if (frame == 1 && toggle == 1)
					{
						fireProjectile();
						toggle = 0;
					}
					else
						toggle = 1;
				}
				if (super.animationDone)
					changeState(0, -1);
				return;
			// At its end, death becomes final or starts the state 9 wait.
			case 4:
			case 5:
				super.update();
				if (state == 5 && frame == 5)
					MainCanvas.playSound(5);
				if (super.animationDone)
				{
					if (maxRespawns == 0)
						state = 10;
					else
					{
						stunStartTick = age;
						state = 9;
					}
				}
				return;
			case 1:
				super.update();
				if (super.animationDone)
				{
					facing = 1 - facing;
					changeState(0, -1);
				}
				return;
			// For example, cooldown 50 with stunStartTick 100 respawns at age 150. It returns
			// before any AI runs.
			case 9:
				if (cooldown != 0 && age - stunStartTick >= cooldown && respawnCount < maxRespawns)
				{
					reset();
					respawnCount++;
					changeState(0, -1);
				}
				return;
			// Unlike the cases above, this one and states 0, 2 and 8 continue into the AI below on
			// the same tick.
			case 7:
				super.update();
				if (super.animationDone)
					changeState(0, -1);
		}
		// Catches the first tick of an alert. That tick plays state 6 and stamps lastHitTick,
		// which delays the first attack by repeatDelay.
		wasAlerted = alerted;
		updateAlert();
		if (alerted)
		{
			if ((facing == 0 && target.x < x) || (facing != 0 && target.x >= x))
				facing = 1 - facing;
			if (!wasAlerted)
			{
				lastHitTick = age;
				changeState(6, -1);
			}
			else if (target.state == 27)
				changeState(0, -1);
			else
			{
				dist = x - target.x;
				if (dist < 0)
					dist = -dist;
				// Types 0 and 1 try walking closer when the target is above, jumping or hidden and
				// at least 24 away. An ally in the way keeps the current state for this tick. A
				// type 1 object within 24 of the span stops the walk, and the attack logic below
				// runs instead.
				if ((type != 2 && ((target.state == 5 && y < target.y + 15) || y < target.y - 10 || target.hidden) && dist >= 24))
				{
					int rayLeft;
					int rayRight;
					if (facing == 1)
					{
						rayLeft = target.x;
						rayRight = x;
					}
					else
					{
						rayRight = target.x;
						rayLeft = x;
					}
					if (isAllyInWay())
						return;
					for (idx = 0; idx < MainCanvas.game.objectCount; idx++)
					{
						zone = MainCanvas.game.objects[idx];
						if (zone.y == y && zone.type == 1 && zone.x - 24 <= rayRight && zone.x + 24 >= rayLeft)
							break;
					}
					if (idx == MainCanvas.game.objectCount)
					{
						changeState(2, -1);
						return;
					}
				}
				// Attacks at once if never hit (-20) and the target is not in state 16, or after
				// repeatDelay has passed. For example, repeatDelay 30 with lastHitTick 100 allows
				// an attack at age 130.
				if ((target.state != 16 && lastHitTick == -20) || age - lastHitTick >= repeatDelay)
				{
					if (isAllyInWay())
						changeState(0, -1);
					else if (dist >= 24)
						changeState(3, -1);
					else if (dist <= 24 && type != 2 && state != 7)
					{
						// The first time against a hidden target, the NPC replays the alert
						// instead of striking. It strikes on a later try.
						if (target.hidden)
						{
							if (hasRetreated)
								changeState(7, -1);
							else
							{
								hasRetreated = true;
								lastHitTick = age;
								changeState(6, -1);
							}
						}
						else
							changeState(7, -1);
					}
				}
			}
		}
		else if (state == 8)
		{
			// idleDelay 0 only restores the spawn facing. Type 2 turns through mode 1, whose end
			// flips facing.
			if (idleDelay == 0)
			{
				if (facing != spawnDirection)
				{
					facing = spawnDirection;
					changeState(0, -1);
				}
			}
			else if (age - lastSwitchTick > idleDelay)
			{
				if (type == 2)
					changeState(1, -1);
				else
				{
					facing = 1 - facing;
					changeState(0, -1);
				}
			}
		}
		else if (facing == 0)
		{
			if ((x < rightLimit) && (x < patrolMax - 4))
				changeState(2, -1);
			else
				changeState(8, -1);
		}
		else if ((x > leftLimit) && (x > patrolMin + 4))
			changeState(2, -1);
		else
			changeState(8, -1);
	}

	/**
	 * Ignored while alive is 0, so dying or waiting NPCs cannot be hit again.
	 */
	public final void attack()
	{
		if (alive != 0)
		{
			MainCanvas.playSound(5);
			changeState(4, -1);
		}
	}

	public final void draw()
	{
		if (state == 9)
			return;
		// The alert marker is drawn 35 pixels above the NPC.
		if (state == 6)
			MainCanvas.sprites[1].draw(7, x - MainCanvas.game.cameraX, y - 35 - MainCanvas.game.cameraY, 0);
		super.draw();
		if (type != 2)
			return;
		int screenX = x - MainCanvas.game.cameraX;
		int screenY = y - MainCanvas.game.cameraY;
		// The type 2 overlay shifts 1 pixel forward while shooting.
		if (state == 3 || state == 11)
		{
			if (facing == 0)
				screenX++;
			else
				screenX--;
		}
		switch (state)
		{
			case 1:
			case 11:
				return;
			case 4:
				super.model.draw(49 + frame, screenX, screenY - 13, facing);
				return;
			case 5:
			case 9:
			case 10:
				super.model.draw(45, screenX, screenY, facing);
				return;
		}
		super.model.draw(49, screenX, screenY - 13, facing);
	}
}
