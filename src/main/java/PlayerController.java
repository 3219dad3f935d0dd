/**
 * Drives the player character as a state machine built on Animation. animate reads
 * GameView.keyState and dispatches on kind, and its cases are keyed by the numbers that
 * reset(anim, next) receives as its first argument. reset also carries out the side effects of
 * entering a state, such as spending ammo or consuming a key. Movement is tested against level
 * geometry shared in Game (vertical wall segments, horizontal floor segments, ladders, doors,
 * enemies, items and actors) through an inclusive hitbox that updateHitbox rebuilds after moves.
 * goToStep pushes the body out of walls and floors after each animation step, and the end of
 * animate starts a fall when findLandingY finds no support.
 */
public final class PlayerController extends Animation {
    /**
     * Checkpoint position shared by all instances. In savedX, -1 means none is stored, so
     * reset(boolean) falls back to startX and startY. Case 35 compares it with an item slot's
     * centre to set exitType.
     */
    public static int savedX = -1;

    public static int savedY = -1;
    /**
     * State copied from the item whose slot holds the checkpoint. On a respawn, 5 makes facing 0
     * and 4 makes facing 1. A restart sets it back to -1.
     */
    public static int exitType = -1;

    public Actor actor;
    /**
     * Inclusive hitbox bounds kept in step with x, y and kind by updateHitbox. Every wall and
     * floor test reads these bounds rather than x and y.
     */
    public int hitLeft;
    public int hitRight;
    public int hitTop;
    public int hitBottom;

    /**
     * Set by goToStep when the last step had to be pushed out of a wall or floor. Case 14 reads it
     * to cut the rising part of state 14 short.
     */
    public boolean collided;
    /**
     * False only after reset enters 18, 19 or 20. goToStep then skips the push-out and animate
     * skips the support check, so those states may overlap walls and floors.
     */
    public boolean stepEnabled = true;

    /**
     * Records whether tryPushCrate started from kind 5. If so, handleCrouch lets a horizontal key
     * return to kind 5 instead of going to state 23.
     */
    public boolean shielded;

    /**
     * Level start position and facing. They are used when no checkpoint is stored, and startFacing
     * is used for a respawn whose exitType is neither 4 nor 5.
     */
    public int startX;
    public int startY;
    public int startFacing;

    /**
     * Millisecond stamp taken on restart. The respawns and kills counters also start again from
     * zero at that point.
     */
    public long startTime;
    public int respawns;
    public int kills;

    /**
     * Key saved by state 10 and replayed when state 11 finishes.
     */
    public int lastKey;
    /**
     * Set on entering 22 or 32 to 34, and by handleLadder when the player is inside a closed door.
     * Wherever it is cleared, the enemies' flagged marks are cleared with it.
     */
    public boolean onGround;
    /**
     * Index of the ladder triple picked by tryStartClimb. handleClimb reads the ladder top through
     * it.
     */
    public int wallIndex;
    /**
     * State that look mode (kind 24) returns to once the camera settles.
     */
    public int returnState;
    /**
     * Actor that state 26 moves along facing while the key is held.
     */
    public Actor platform;

    /**
     * Enemy held during states 29 and 30. Its kind, frame and facing are driven from here.
     */
    public Assets grabbedEnemy;
    /**
     * Tick of the last weapon 0 shot, used with reloadTimes in reset.
     */
    public int lastShotTick;
    public int checkpointTick;

    /**
     * Selected weapon, 0 or 1. It indexes ammo and reloadTimes, and key 64 toggles it in animate.
     */
    public int weapon = 0;

    /**
     * Minimum number of ticks between shots for each weapon. reset compares it with GameView.tick
     * - lastShotTick.
     */
    public int[] reloadTimes = new int[]{20, 2, 0};

    /**
     * Only when this is true can key 64 switch from weapon 0 to weapon 1. A restart clears it.
     */
    public boolean armed;

    /**
     * Rounds per weapon. Entering state 9 spends one and refuses to fire at zero, and every
     * reset(boolean) refills weapon 0 to 4.
     */
    public int[] ammo = new int[2];

    public int[] timers = new int[]{4, 20};

    /**
     * Elevator actor found by tryEnterElevator. States 32 to 34 move it and unpack its travel
     * limits from animFrame.
     */
    public Actor targetEntity;
    /**
     * y where the current fall began. fallStep measures the drop from it.
     */
    public int fallStartY;
    /**
     * Destination y that handleElevator picks for state 33.
     */
    public int targetY;
    /**
     * Up (1) or down (2) key to apply once the player is aboard the elevator. handleElevator sets
     * it to -1 after using it.
     */
    public int pendingAction;

    /**
     * Item chosen by tryInteractNpc. State 28 holds it in state 13 and then uses its animFrame as
     * an index into Game.actors.
     */
    public Actor spawnActor;

    /**
     * -1 while a run is live; otherwise the tick at which running stopped. handleRunning returns
     * to state 0 once that tick is reached.
     */
    public int lastEventTick;

    /**
     * Key stored by handleCrouch and replayed through handleInput when state 23 ends.
     */
    public int lastButton;

    /**
     * Game.wallSegments holds four shorts per vertical wall: x, first y, last y and a side flag.
     * Returns true if any wall's x lies in [left, right] and its y span meets [top, bottom], with
     * all bounds inclusive.
     */
    private static boolean overlapsBlock(int left, int right, int top, int bottom) {
        short[] walls = Game.wallSegments;
        int wallCount = Game.wallCount;
        for (int k = 0; k < wallCount; k++) {
            short segX = walls[(k << 2)];
            short segY = walls[(k << 2) + 1];
            short segEnd = walls[(k << 2) + 2];
            if (left <= segX && segX <= right && segY <= bottom && segEnd >= top) {
                return true;
            }
        }
        return false;
    }

    /**
     * Game.floorSegments holds three shorts per horizontal floor: y, first x and last x (here segX
     * holds the y and segY the first x). Returns true if any floor's y lies in [top, bottom] and
     * its x span meets [left, right].
     */
    private static boolean overlapsHazard(int left, int right, int top, int bottom) {
        short[] floor = Game.floorSegments;
        int floorCount = Game.floorCount;
        for (int k = 0; k < floorCount; k++) {
            short segX = floor[k * 3];
            short segY = floor[k * 3 + 1];
            if (left <= floor[k * 3 + 2] && segY <= right && segX <= bottom && segX >= top) {
                return true;
            }
        }
        return false;
    }

    /**
     * dx is relative to facing: facing 0 moves toward larger x, facing 1 toward smaller x. Only
     * the moving side of the box is stretched before the wall test. Example: facing 1, dx 6,
     * hitLeft 96 and hitRight 104 tests [90, 104]. A dx of 0 just asks whether the current box is
     * clear.
     */
    private boolean canMoveBy(int dx) {
        if (facing != 0) dx = -dx;
        int left, right;
        if (dx > 0) {
            left = hitLeft;
            right = hitRight + dx;
        } else if (dx < 0) {
            left = hitLeft + dx;
            right = hitRight;
        } else {
            left = hitLeft;
            right = hitRight;
        }
        return !overlapsBlock(left, right, hitTop, hitBottom);
    }

    /**
     * Returns the x shift that clears the one wall the hitbox overlaps. A wall with flag 1 pushes
     * the box right so that hitLeft sits one past it; any other flag pushes it left so that
     * hitRight sits one before it. Example: a wall at 103, hitRight 104 and flag 0 gives 103 - 1 -
     * 104 = -2. Returns -1 when no wall, or more than one wall, overlaps.
     */
    private int findStepTarget() {
        int target = -1;
        int hits = 0;
        short[] walls = Game.wallSegments;
        int wallCount = Game.wallCount;
        for (int k = 0; k < wallCount; k++) {
            short segX = walls[(k << 2)];
            short segY = walls[(k << 2) + 1];
            short segEnd = walls[(k << 2) + 2];
            int dir = walls[(k << 2) + 3] == 1 ? 1 : 0;
            if (hitLeft <= segX && segX <= hitRight && segY <= hitBottom && segEnd >= hitTop) {
                if (dir == 0) {
                    target = segX - 1 - hitRight;
                } else {
                    target = segX + 1 - hitLeft;
                }
                hits++;
            }
        }
        if (hits > 1) target = -1;
        return target;
    }

    /**
     * Returns the y to stand at, one above the highest floor under the hitbox whose y lies between
     * hitTop and hitBottom + extra. Returns -1 if there is no such floor, or if the centre x is
     * over a gap wider than the body.
     */
    private int findLandingY(int extra) {
        int landing = 10000;
        short[] floor = Game.floorSegments;
        int floorCount = Game.floorCount;
        for (int k = 0; k < floorCount; k++) {
            int off = (k << 1) + k;
            short floorY = floor[off];
            short floorStart = floor[off + 1];
            short floorEnd = floor[off + 2];
            // landing already holds the chosen floor's y minus 1, so a later floor is taken only
            // if it is strictly higher.
            if (hitLeft <= floorEnd && floorStart <= hitRight && floorY <= hitBottom + extra && floorY >= hitTop && floorY <= landing) {
                landing = floorY - 1;
            }
        }
        if (landing == 10000) return -1;
        // x itself is over no floor piece at the chosen height. The loop finds the nearest piece
        // ending left of x and the nearest piece starting right of x, which bound the gap.
        int leftEdge = -1;
        int rightEdge = 10000;
        for (int k = 0; k < floorCount; k++) {
            int off = (k << 1) + k;
            short floorY;
            if ((floorY = floor[off]) == landing + 1) {
                short floorStart = floor[off + 1];
                short floorEnd = floor[off + 2];
                if (x >= floorStart && x <= floorEnd) return landing;
                if (x > floorEnd && floorEnd >= leftEdge) leftEdge = floorEnd;
                if (x < floorStart && floorStart <= rightEdge) rightEdge = floorStart;
            }
        }
        // A wall that crosses the landing height within one body width of either gap edge
        // collapses both edges to x. The gap then counts as zero and the player stays supported.
        int width = hitRight - hitLeft + 1;
        short[] walls = Game.wallSegments;
        for (int k = 0; k < Game.wallCount; k++) {
            short segX = walls[(k << 2)];
            short segY = walls[(k << 2) + 1];
            short segEnd = walls[(k << 2) + 2];
            if (segY < landing && landing < segEnd && ((rightEdge != 10000 && rightEdge - width <= segX && segX <= rightEdge) || (leftEdge != -1 && leftEdge <= segX && segX <= leftEdge + width))) {
                if (x < rightEdge) rightEdge = x;
                if (x > leftEdge) leftEdge = x;
            }
        }
        // Example: with width 9, leftEdge 100 and rightEdge 105 the gap is 5, so the landing
        // stands. With no piece on one side, that edge keeps its sentinel and the gap exceeds
        // width unless a wall closed it.
        if (rightEdge - leftEdge > width) return -1;
        return landing;
    }

    /**
     * The standing box is 9 wide and 28 tall, with its bottom row at y. Kind 5 uses a low box 25
     * wide and 9 tall, so code that changes kind or x calls this before testing geometry.
     */
    private void updateHitbox() {
        hitLeft = x - 4;
        hitRight = x + 4;
        hitTop = y - 27;
        hitBottom = y;
        if (kind == 5) {
            hitLeft = x - 12;
            hitRight = x + 12;
            hitTop = y - 8;
            hitBottom = y;
        }
    }

    /**
     * After the base step, clears collided. When stepEnabled, it pushes the body out of walls
     * sideways and, if the frame's step data asks for it, out of floors vertically. It then
     * refreshes segment from findSegment.
     */
    public final void goToStep(int stepIndex) {
        super.goToStep(stepIndex);
        updateHitbox();
        collided = false;
        if (!stepEnabled) return;

        // The low 16 bits of the frame word index pixelData, with four bytes per step. Byte 2 is
        // read as a signed vertical push only when the 0x2000000 bit is set.
        int pixelBase = frameData[frameIndex] & 0xFFFF;
        int hasStep = (frameData[frameIndex] & 0x2000000) != 0 ? 1 : 0;
        byte stepDelta = 0;
        if (hasStep != 0) {
            stepDelta = pixelData[pixelBase + (step << 2) + 2];
        }

        short[] walls = Game.wallSegments;
        int wallCount = Game.wallCount;
        // Every overlapping wall shifts x by the same rule as findStepTarget. The box is not
        // rebuilt between walls, so every wall is tested against the box as it was before the
        // loop.
        for (int k = 0; k < wallCount; k++) {
            short segX = walls[k << 2];
            short segY = walls[(k << 2) + 1];
            short segEnd = walls[(k << 2) + 2];
            int dirFlag = (walls[(k << 2) + 3] == 1 ? 1 : 0);

            if (hitLeft <= segX && segX <= hitRight && segY <= hitBottom && segEnd >= hitTop) {
                if (dirFlag == 0) {
                    x += (segX - 1 - hitRight);
                } else {
                    x += (segX + 1 - hitLeft);
                }
                collided = true;
            }
        }
        updateHitbox();

        // A positive push lifts the body so that hitBottom sits one above the floor. A negative
        // push lowers it so that hitTop sits one below the floor.
        if (stepDelta != 0) {
            short[] floor = Game.floorSegments;
            int floorCount = Game.floorCount;
            for (int k = 0; k < floorCount; k++) {
                int off = (k << 1) + k;
                short floorY = floor[off];
                short floorStart = floor[off + 1];
                short floorEnd = floor[off + 2];
                if (hitTop <= floorY && floorY <= hitBottom && floorStart <= hitRight && floorEnd >= hitLeft) {
                    if (stepDelta > 0) {
                        y += (floorY - 1 - hitBottom);
                    } else {
                        y += (floorY + 1 - hitTop);
                    }
                    collided = true;
                }
            }
        }
        updateHitbox();
        segment = findSegment(x, y);
    }

    /**
     * Applies the side effects of entering state anim, and may change next or anim itself, before
     * passing both to Animation.reset.
     */
    public final void reset(int anim, int next) {
        // States 18, 19 and 20 turn off push-out and the support check; any other state turns them
        // back on.
        if (anim == 19 || anim == 20 || anim == 18) {
            stepEnabled = false;
        } else {
            stepEnabled = true;
        }
        // Only 22 and 32 to 34 count as grounded. Entering any other state clears flagged on the
        // first enemyCount enemies.
        if (anim == 22 || anim == 32 || anim == 33 || anim == 34) {
            onGround = true;
        } else {
            onGround = false;
            for (int k = 0; k < Game.enemyCount; k++) {
                Game.enemies[k].flagged = false;
            }
        }

        // Entering 9 fires a shot. With no ammo, or fewer than reloadTimes[weapon] ticks since
        // lastShotTick, the call becomes reset(10, 12) and nothing else runs. Example: a weapon 0
        // shot at tick 100 blocks the next one until tick 120.
        if (anim == 9) {
            if (ammo[weapon] <= 0 || GameView.tick - lastShotTick < reloadTimes[weapon]) {
                super.reset(10, 12);
                return;
            }
            ammo[weapon]--;
            if (ammo[weapon] < 0) ammo[weapon] = 0;
            GameView.hudDirty = true;

            fireProjectile();
            // Only weapon 0 stamps lastShotTick, so the reload check for weapon 1 is measured from
            // weapon 0's last shot.
            if (weapon == 0) {
                lastShotTick = GameView.tick;
            }
        }
        // Entering 14 consumes the key and probes ahead. A wall within 6 px sets next to 21. A
        // wall within 12 px moves the player 6 px forward and also sets 21. Otherwise the caller's
        // next is kept.
        if (anim == 14) {
            GameView.keyState = 0;
            if (!canMoveBy(6)) {
                next = 21;
            } else if (!canMoveBy(12)) {
                if (facing == 0) {
                    x += 6;
                } else {
                    x -= 6;
                }
                next = 21;
            }
        }
        super.reset(anim, next);
    }

    /**
     * Places the player for a new run (restart true) or a respawn, at savedX and savedY when a
     * checkpoint is stored. Only a restart clears weapon 1, armed and the run counters; a respawn
     * adds one to respawns.
     */
    public final void reset(boolean restart) {
        if (savedX == -1) {
            x = startX;
            y = startY;
        } else {
            x = savedX;
            y = savedY;
        }
        ammo[0] = 4;

        if (restart) {
            armed = false;
            ammo[1] = 0;
            weapon = 0;
        }

        // -100 lets the first shot pass the reload check: at tick 0 the difference is 100, above
        // every reload time.
        lastShotTick = -100;
        checkpointTick = -100;

        if (restart) {
            startTime = GameView.nowMillis();
            respawns = 0;
            exitType = -1;
            kills = 0;
        } else {
            respawns++;
        }

        onGround = false;
        reset(0, 0);
        // A respawn takes facing from exitType: 5 gives 0, 4 gives 1, and anything else gives
        // startFacing. A restart does not set facing here.
        if (!restart) {
            if (exitType == 5) {
                facing = 0;
                return;
            }
            if (exitType == 4) {
                facing = 1;
                return;
            }
            facing = startFacing;
        }
    }

    /**
     * Applies the weapon toggle, runs the current state's case, then checks for support.
     */
    public final void animate() {
        // Key 64 switches weapon 0 to 1 only when armed, and 1 back to 0. The key is consumed and
        // hudDirty raised only if the weapon actually changed.
        if (GameView.keyState == 64) {
            int prevWeapon = weapon;
            switch (weapon) {
                case 0:
                    if (armed) weapon = 1;
                    break;
                case 1:
                    weapon = 0;
                    break;
            }
            if (prevWeapon != weapon) {
                GameView.keyState = 0;
                GameView.hudDirty = true;
            }
        }

        // Most cases play their animation and move on with reset once finished is set. Others poll
        // keys or move the body directly.
        switch (kind) {
            case 0:
                handleInput(GameView.keyState);
                break;

            case 1:
                super.animate();
                if (finished) {
                    facing = 1 - facing;
                    reset(0, 0);
                }
                break;
            case 2:
                super.animate();
                // State 2 goes on to running (state 3) only if 6 px ahead is clear and the held
                // key points along facing: 8 for facing 0, 4 for facing 1. lastEventTick -1 marks
                // the run as live.
                if (!(!canMoveBy(6) || (facing != 0 || GameView.keyState != 8) && (facing != 1 || GameView.keyState != 4))) {
                    lastEventTick = -1;
                    reset(3, 3);
                } else {
                    reset(0, 0);
                }
                break;
            case 3:
                handleRunning();
                break;

            case 4:
                super.animate();
                if (finished) {
                    reset(5, 15);
                }
                break;
            case 5:
                handleLadder();
                break;

            case 6:
                super.animate();
                if (finished) {
                    reset(0, 0);
                }
                break;
            case 7:
                super.animate();
                if (finished) {
                    tryGrabEnemy();
                }
                break;
            case 8:
                super.animate();
                if (finished) {
                    reset(9, 11);
                }
                break;
            case 9:
                super.animate();
                if (finished) {
                    reset(10, 12);
                }
                break;
            case 10:
                // State 10 waits for input. A move, up, down or 256 key is saved in lastKey and
                // replayed after state 11, and key 16 fires again.
                if (GameView.keyState == 4 || GameView.keyState == 8 || GameView.keyState == 1 || GameView.keyState == 2 || GameView.keyState == 256) {
                    lastKey = GameView.keyState;
                    reset(11, 13);
                }
                if (GameView.keyState == 16) {
                    // For weapon 0 the key is consumed, so each shot needs a new press. For weapon
                    // 1 the key stays set, so a held 16 keeps firing.
                    if (weapon == 0) {
                        GameView.keyState = 0;
                    }
                    reset(9, 11);
                }
                break;
            case 11:
                super.animate();
                // When 11 ends, the saved key runs. Up or down tries an elevator first, and the
                // ride direction is deferred through pendingAction.
                if (finished) {
                    reset(0, 0);
                    if (lastKey != 0) {
                        if (lastKey == 2 || lastKey == 1) {
                            if (tryEnterElevator()) {
                                pendingAction = lastKey;
                                return;
                            }
                        }
                        handleInput(lastKey);
                    }
                }
                break;
            case 12:
                fallStep(false);
                break;
            case 13:
                super.animate();
                if (finished) {
                    reset(0, 0);
                }
                break;

            case 14:
                super.animate();
                // Up to step 9 without a collision, the animation plays on. After that it needs a
                // floor within 1 px below, or it turns into a fall.
                if (step <= 9 && !collided || findLandingY(1) != -1) {
                    if (finished) {
                        reset(0, 0);
                    }
                } else {
                    startFall();
                }
                break;
            case 15:
                super.animate();
                if (finished) {
                    GameView.finishLevel();
                }
                break;
            case 16:
                super.animate();
                // State 16 drops the body onto the floor. Game logic is unlocked only once the
                // body has landed and the animation has finished.
                if (fallStep(true) && finished) {
                    GameView.gameLogic.setLocked(false);
                }
                break;

            case 17:
                super.animate();
                if (finished) {
                    reset(18, 7);
                }
                break;
            case 18:
                handleClimb();
                break;

            case 19:
                super.animate();
                if (finished) {
                    reset(0, 0);
                }
                break;
            case 20:
                super.animate();
                if (finished) {
                    reset(18, 8);
                }
                break;

            case 21:
                super.animate();
                if (finished) {
                    reset(0, 0);
                }
                break;
            case 22:
                handleCrouch();
                break;
            case 23:
                super.animate();
                if (finished) {
                    reset(0, 0);
                    handleInput(lastButton);
                }
                break;
            case 24:
                // Nothing happens while 256 is held. After release, cameraX is x - 35 for facing 0
                // and x - 91 otherwise, clamped to [0, widthTiles*16 - 208]. The state ends once
                // scrollX is within 20 px of cameraX. Example: x 50 with facing 1 gives -41,
                // clamped to 0.
                if (GameView.keyState != 256) {
                    int cameraX;
                    if ((cameraX = facing == 0 ? x - 35 : x - 91) < 0) {
                        cameraX = 0;
                    }
                    if (cameraX + 208 > GameView.gameLogic.widthTiles * 16) {
                        cameraX = GameView.gameLogic.widthTiles * 16 - 208;
                    }
                    int scrollDist;
                    if ((scrollDist = GameView.gameLogic.scrollX - cameraX) < 0) {
                        scrollDist = -scrollDist;
                    }
                    if (scrollDist < 20) {
                        kind = returnState;
                        GameView.hudDirty = true;
                    }
                }
                break;

            case 25:
                super.animate();
                if (finished) {
                    if (facing == 0 && GameView.keyState == 8) {
                        reset(26, 26);
                        break;
                    }
                    if (facing == 1 && GameView.keyState == 4) {
                        reset(26, 26);
                        break;
                    }
                    reset(0, 0);
                }
                break;
            case 26:
                boolean onTrigger = false;
                // The platform moves one unit along facing per call only while the key along
                // facing is held, it is level with the player and isPathClear allows. The player's
                // animation advances only on those calls.
                if (facing == 0 && GameView.keyState == 8 || facing == 1 && GameView.keyState == 4) {
                    onTrigger = true;
                }
                if (onTrigger && platform.posY == y) {
                    int dir = facing == 0 ? 1 : -1;
                    if (platform.isPathClear()) {
                        platform.move(dir);
                        super.animate();
                        return;
                    }
                }
                reset(0, 0);
                break;
            case 27:
                super.animate();
                if (finished) {
                    kills++;
                    reset(0, 0);
                }
                break;

            case 28:
                super.animate();
                // The item is held in state 13 on every call. On finish, the actor it names
                // through animFrame becomes actor, the player enters 35 and the room is reloaded.
                spawnActor.state = 13;
                if (finished) {
                    actor = Game.actors[spawnActor.animFrame];
                    reset(35, 32);
                    GameView.gameLogic.loadRoom(true);
                }
                break;
            case 29:
                // While holding an enemy, 16 fires through it (the enemy goes to kind 11, frame
                // 21) and 1 lets go. 4 or 8 turn both player and enemy when the key points
                // opposite to facing.
                if (GameView.keyState == 16) {
                    reset(30, 30);
                    grabbedEnemy.kind = 11;
                    grabbedEnemy.restartAt(21);
                    fireProjectile();
                } else if (GameView.keyState == 1) {
                    GameView.keyState = 0;
                    reset(0, 0);
                } else if (GameView.keyState == 4 && facing == 0) {
                    facing = 1;
                    grabbedEnemy.facing = 1;
                } else if (GameView.keyState == 8 && facing == 1) {
                    facing = 0;
                    grabbedEnemy.facing = 0;
                }
                break;
            case 30:
                super.animate();
                if (finished) {
                    // After the shot, the enemy returns to kind 10, frame 18, and the hold
                    // resumes.
                    grabbedEnemy.kind = 10;
                    grabbedEnemy.restartAt(18);
                    reset(29, 29);
                }
                break;

            case 32:
                handleElevator();
                break;
            case 33:
                // Rides the elevator 2 px at a time, at most twice per call (4 px), carrying
                // targetEntity along. It returns to state 0 once y reaches targetY.
                if (y > targetY) {
                    if (y <= targetY) {
                        reset(0, 0);
                        break;
                    }
                    targetEntity.posY -= 2;
                    y -= 2;
                    if (y <= targetY) {
                        reset(0, 0);
                        break;
                    }
                    targetEntity.posY -= 2;
                    y -= 2;
                } else if (y >= targetY) {
                    reset(0, 0);
                } else {
                    targetEntity.posY += 2;
                    y += 2;
                    if (y >= targetY) {
                        reset(0, 0);
                        break;
                    }
                    targetEntity.posY += 2;
                    y += 2;
                }
                break;
            case 34:
                // Calls the elevator toward the player 4 px per call. The limits are lo (upper 16
                // bits) and hi (lower 16 bits); the car stops at the player's y or at a limit,
                // whichever comes first.
                int lo = targetEntity.animFrame >> 16;
                int hi = targetEntity.animFrame & 0xFFFF;
                if (targetEntity.posY > y) {
                    targetEntity.posY -= 4;
                    if (targetEntity.posY <= lo) {
                        targetEntity.posY = lo;
                        reset(0, 0);
                        break;
                    }
                    if (targetEntity.posY <= y) {
                        targetEntity.posY = y;
                        reset(0, 0);
                    }
                } else {
                    targetEntity.posY += 4;
                    if (targetEntity.posY >= hi) {
                        targetEntity.posY = hi;
                        reset(0, 0);
                        break;
                    }
                    if (targetEntity.posY >= y) {
                        targetEntity.posY = y;
                        reset(0, 0);
                    }
                }
                break;
            case 35:
                super.animate();
                // At step 12 the used actor enters state 14, a state the mission rules below test
                // on other actors.
                if (step == 12) {
                    actor.state = 14;
                }
                if (finished) {
                    reset(0, 0);
                    GameView.gameLogic.clearRoom();
                    GameView.gameLogic.loadRoom(true);
                    // Updates item actor.animFrame only if the index is below 100, none of the low
                    // three flag bits are set and the state is below 255. itemNextStates keeps the
                    // prior state unless a branch overwrites it.
                    if (!(actor.animFrame >= 100 || (Game.itemFlags[actor.animFrame] & 7) != 0 || Game.itemStates[actor.animFrame] >= 255)) {
                        Game.itemNextStates[actor.animFrame] = Game.itemStates[actor.animFrame];
                        // State 5 goes to 0 with next 3 in mission 3, and to 4 in any other
                        // mission.
                        if (Game.itemStates[actor.animFrame] == 5) {
                            if (GameView.selectedMission == 3) {
                                Game.itemStates[actor.animFrame] = 0;
                                Game.itemNextStates[actor.animFrame] = 3;
                            } else {
                                Game.itemStates[actor.animFrame] = 4;
                            }
                        } else if (Game.itemStates[actor.animFrame] == 4) {
                            if (GameView.selectedMission == 4) {
                                if (actor.animFrame == 0) {
                                    Game.itemStates[actor.animFrame] = 0;
                                    Game.itemNextStates[actor.animFrame] = 0;
                                } else if (actor.animFrame == 4) {
                                    Game.itemStates[actor.animFrame] = 3;
                                    Game.itemNextStates[actor.animFrame] = 4;
                                    Game.itemNextStates[5] = Game.itemStates[5];
                                    Game.itemStates[5] = 4;
                                    if ((Game.slotLeft[5] + Game.slotRight[5]) / 2 == savedX && Game.slotTop[5] - 1 == savedY) {
                                        exitType = Game.itemStates[5];
                                    }
                                } else {
                                    Game.itemStates[actor.animFrame] = 5;
                                }
                            } else {
                                Game.itemStates[actor.animFrame] = 5;
                            }
                        } else if (Game.itemStates[actor.animFrame] == 3) {
                            if (GameView.selectedMission == 3) {
                                if (Game.actors[4].state == 14 && Game.actors[2].state == 14) {
                                    Game.itemStates[actor.animFrame] = 5;
                                    Game.itemNextStates[actor.animFrame] = 3;
                                }
                            } else if (GameView.selectedMission == 5) {
                                if (Game.actors[0].state == 14 && Game.actors[1].state == 14) {
                                    Game.itemStates[3] = 5;
                                    Game.itemNextStates[3] = 5;
                                    if ((Game.slotLeft[3] + Game.slotRight[3]) / 2 == savedX && Game.slotTop[3] - 1 == savedY) {
                                        exitType = Game.itemStates[3];
                                    }
                                }
                                if (actor.animFrame == 1) {
                                    Game.itemStates[actor.animFrame] = 5;
                                    Game.itemNextStates[actor.animFrame] = 3;
                                } else {
                                    Game.itemStates[actor.animFrame] = 0;
                                }
                            } else {
                                Game.itemStates[actor.animFrame] = 0;
                                if (GameView.selectedMission == 0) {
                                    Game.itemStates[actor.animFrame] = 5;
                                    Game.itemNextStates[1] = Game.itemStates[1];
                                    Game.itemStates[1] = 5;
                                    if ((Game.slotLeft[1] + Game.slotRight[1]) / 2 == savedX && Game.slotTop[1] - 1 == savedY) {
                                        exitType = Game.itemStates[1];
                                    }
                                }
                            }
                        } else if (Game.itemStates[actor.animFrame] == 0) {
                            // State 0 goes to 4 in missions 2 and 4, and to 3 otherwise.
                            if (GameView.selectedMission == 2 || GameView.selectedMission == 4) {
                                Game.itemStates[actor.animFrame] = 4;
                            } else {
                                Game.itemStates[actor.animFrame] = 3;
                            }
                        }
                        // An item holds the checkpoint when savedX equals its slot centre and
                        // savedY equals its top minus 1. Example: slotLeft 40, slotRight 60 and
                        // slotTop 100 match savedX 50 and savedY 99. The new state then becomes
                        // exitType.
                        if ((Game.slotLeft[actor.animFrame] + Game.slotRight[actor.animFrame]) / 2 == savedX && Game.slotTop[actor.animFrame] - 1 == savedY) {
                            exitType = Game.itemStates[actor.animFrame];
                        }
                    }
                }
                break;
        }
        boolean skipCheck = false;
        // States 12, 14, 16, 18 to 20, 32 and 33 handle their own vertical motion, so the fall
        // check is skipped for them and whenever stepEnabled is false.
        if (!stepEnabled || kind == 14 || kind == 12 || kind == 16 ||
                kind == 18 || kind == 19 || kind == 20 || kind == 16 || kind == 32 || kind == 33) {
            skipCheck = true;
        }
        if (!skipCheck) {
            // For kind 5, support is judged on a 9 px footprint around x rather than the 25 px
            // box. The box is restored only if support is found; otherwise startFall rebuilds it.
            if (kind == 5) {
                hitLeft = x - 4;
                hitRight = x + 4;
            }
            if (findLandingY(1) == -1) {
                startFall();
            } else {
                if (kind == 5) {
                    updateHitbox();
                }
            }
        }
    }

    /**
     * Records fallStartY and enters state 12. From kind 5 the box returns to standing size. If no
     * floor crosses that box shifted 6 px forward and 25 px down, the player is nudged 6 px
     * forward and 15 px down.
     */
    private void startFall() {
        fallStartY = y;

        if (kind == 5) {
            kind = 12;
            updateHitbox();
            int dx = facing == 0 ? 6 : -6;
            if (!overlapsHazard(hitLeft + dx, hitRight + dx, hitTop + 25, hitBottom + 25)) {
                x += dx;
                y += 15;
            }
        }
        reset(12, 18);
    }

    /**
     * Turns one key into a new state. 8 or 4 along facing starts state 2 if 4 px ahead is clear,
     * and the opposite key starts state 1, which flips facing. 1 tries a ladder, then an elevator,
     * then state 14. 2 tries a ladder, an elevator, a crate, then kind 5. 16 tries an item, then
     * an enemy. Look mode tests GameView.keyState, not key.
     */
    private void handleInput(int key) {
        if (GameView.keyState == 256) {
            returnState = 0;
            kind = 24;
            GameView.hudDirty = true;
            return;
        }
        if (key == 8) {
            if (facing == 0) {
                if (canMoveBy(4)) {
                    reset(2, 2);
                }
            } else {
                reset(1, 1);
            }
        }
        if (key == 4) {
            if (facing == 0) {
                reset(1, 1);
            } else if (canMoveBy(4)) {
                reset(2, 2);
            }
        }
        if (key == 1) {
            if (tryStartClimb(true)) return;
            if (tryEnterElevator()) return;
            reset(14, 20);
        }
        if (key == 2) {
            if (tryStartClimb(false)) return;
            if (tryEnterElevator()) return;
            if (tryPushCrate()) return;

            // kind is set to 5 so that updateHitbox builds the low box. If that box hits walls and
            // no single-wall shift exists, x, kind and the box are restored and nothing happens.
            int prevKind = kind;
            int prevX = x;
            kind = 5;
            updateHitbox();
            if (!canMoveBy(0)) {
                int climb;
                if ((climb = findStepTarget()) == -1) {
                    x = prevX;
                    kind = prevKind;
                    updateHitbox();
                    return;
                }
                x += climb;
            }
            reset(4, 14);
            return;
        }
        if (key == 16) {
            if (tryInteractNpc()) return;
            tryGrabEnemy();
        }
    }

    /**
     * Advances the run, taking up, down and 16 from here, and ends it once the run key is released
     * or blocked.
     */
    private void handleRunning() {
        super.animate();
        // While lastEventTick is -1, the run continues only if 4 px ahead is clear and the key
        // along facing is held. Otherwise lastEventTick gets the current tick, which the final
        // check meets at once, so the run ends on this call unless 16 is pressed.
        if (canMoveBy(4) && (facing != 0 || GameView.keyState == 8) && (facing == 0 || GameView.keyState == 4) || lastEventTick != -1) {
            if (GameView.keyState == 1) {
                if (tryStartClimb(true)) return;
                if (tryEnterElevator()) return;
                reset(14, 20);
                return;
            }
            if (GameView.keyState == 2) {
                if (tryEnterElevator()) return;
                if (tryStartClimb(false)) return;
                if (tryPushCrate()) return;
                reset(4, 14);
                return;
            }
        } else {
            lastEventTick = GameView.tick;
        }
        if (GameView.keyState == 16) {
            if (tryInteractNpc()) return;
            tryGrabEnemy();
        } else if (lastEventTick != -1 && GameView.tick >= lastEventTick) {
            reset(0, 0);
        }
    }

    /**
     * The spawn point depends on kind at call time: 35 px ahead and 22 up when kind is 30,
     * otherwise 14 px ahead and 23 up. reset(9, ...) calls this before Animation.reset, so the
     * state seen there is the one being left.
     */
    private void fireProjectile() {
        if (kind == 30) {
            GameView.gameLogic.spawnEffect(facing == 0 ? x + 35 : x - 35, y - 22, facing);
        } else {
            GameView.gameLogic.spawnEffect(facing == 0 ? x + 14 : x - 14, y - 23, facing);
        }
        GameView.playSound(6);
    }

    /**
     * Scans the enemies once. An enemy with dormant 0 and mode 2, within range at the same y, is
     * grabbed at once into state 29. Among enemies whose dormant is not 0, the nearest one in
     * range at the same y is kept for state 27.
     */
    private void tryGrabEnemy() {
        Assets grabbed = null;
        int bestDist = 10000;
        for (int k = 0; k < Game.enemyCount; k++) {
            Assets enemy;
            if ((enemy = Game.enemies[k]).dormant == 0) {
                if (enemy.mode == 2 && enemy.x - 8 <= x + 12 && enemy.x + 12 >= x - 8 && enemy.y == y) {
                    grabbedEnemy = enemy;
                    reset(29, 29);
                    x = grabbedEnemy.x;
                    facing = grabbedEnemy.facing;
                    return;
                }
            } else if (enemy.x - 8 <= x + 12 && enemy.x + 8 >= x - 12 && enemy.y == y) {
                int dist;
                if ((dist = enemy.x - x) < 0) {
                    dist = -dist;
                }
                if (dist < bestDist) {
                    grabbed = enemy;
                    bestDist = dist;
                }
            }
        }
        if (grabbed != null) {
            Assets enemy = grabbed;
            // Turns toward the target if it is more than 4 px behind, then stands 5 px on the near
            // side of it. If that spot meets a wall or a floor segment, the player stays put and
            // the enemy is moved 5 px in front instead.
            if (facing == 0) {
                if (enemy.x < x - 4) {
                    facing = 1;
                }
            } else if (enemy.x > x + 4) {
                facing = 0;
            }
            int prevX = x;

            enemy.facing = facing;
            if (facing == 0) {
                x = enemy.x - 5;
                updateHitbox();
                if (!canMoveBy(0) || overlapsHazard(hitLeft, hitRight, hitTop, hitBottom)) {
                    x = prevX;
                    enemy.x = x + 5;
                }
            } else {
                x = enemy.x + 5;
                updateHitbox();
                if (!canMoveBy(0) || overlapsHazard(hitLeft, hitRight, hitTop, hitBottom)) {
                    x = prevX;
                    enemy.x = x - 5;
                }
            }
            GameView.keyState = 0;
            enemy.reset(5, -1);
            reset(27, 27);
        } else {
            // With no target, a swing (state 8, which leads on to a shot) happens only if no wall
            // lies at y - 20 within 8 px ahead, or within 10 px when facing 1.
            boolean blocked;
            if (facing == 0) {
                blocked = overlapsBlock(hitLeft, hitRight + 8, y - 20, y - 20);
            } else {
                blocked = overlapsBlock(hitLeft - 10, hitRight, y - 20, y - 20);
            }
            if (!blocked) {
                reset(8, 10);
            } else {
                reset(0, 0);
            }
        }
    }

    /**
     * Runs kind 5. Down may start tryPushCrate and 256 enters look mode. 4 or 8 pick frame 15 when
     * the key points along facing and frame 16 when it points against it.
     */
    private void handleLadder() {
        if (GameView.keyState == 2 && tryPushCrate()) {
            return;
        }
        if (GameView.keyState == 256) {
            returnState = 5;
            kind = 24;
            GameView.hudDirty = true;
            return;
        }
        int wantedKind = -1;
        int moved = 0;
        if (GameView.keyState == 4) {
            if (facing == 0) {
                wantedKind = 16;
            } else {
                wantedKind = 15;
            }
            moved = 1;
        } else if (GameView.keyState == 8) {
            if (facing == 0) {
                wantedKind = 15;
            } else {
                wantedKind = 16;
            }
            moved = 1;
        }
        // restartAt runs only when the frame changes, so holding a key continues the animation
        // instead of restarting it.
        if (wantedKind != -1 && frameIndex != wantedKind) {
            restartAt(wantedKind);
        }
        // Frame 16 advances only if 1 px ahead is clear; frame 15 only if 15 px ahead is clear.
        if (wantedKind == 16 && !canMoveBy(1)) {
            moved = 0;
        }
        if (wantedKind == 15 && !canMoveBy(15)) {
            moved = 0;
        }
        if (moved != 0) {
            super.animate();
        }
        // Up enters state 6 and 16 enters state 7, each only if no floor segment crosses the
        // standing-size box. The up key is consumed even when refused.
        if (GameView.keyState == 1) {
            GameView.keyState = 0;
            if (!overlapsHazard(x - 4, x + 4, y - 25, y)) {
                reset(6, 17);
            }
        } else if (GameView.keyState == 16) {
            if (!overlapsHazard(x - 4, x + 4, y - 25, y)) {
                reset(7, 17);
            }
        } else {
            // With no action key, onGround is true only while a 21 by 9 box around the player lies
            // fully inside a door whose doorOpen is 0.
            onGround = false;
            int left = x - 10;
            int right = x + 10;
            int top = y - 8;
            int bottomY = y;
            for (int k = 0; k < Game.doorCount; k++) {
                int doorL = Game.doorLeft[k];
                int doorR = Game.doorRight[k];
                int doorT = Game.doorTop[k];
                int doorB = Game.doorBottom[k];
                if (Game.doorOpen[k] == 0 && left >= doorL && right <= doorR && top >= doorT && bottomY <= doorB) {
                    onGround = true;
                    break;
                }
            }
            if (!onGround) {
                for (int k = 0; k < Game.enemies.length; k++) {
                    Game.enemies[k].flagged = false;
                }
            }
        }
    }

    /**
     * Enters state 16 unless already in it. The second argument is 33 from kind 5 and 22
     * otherwise.
     */
    public final void die() {
        if (kind == 16) {
            return;
        }
        int target = 22;
        if (kind == 5) {
            target = 33;
        }
        reset(16, target);
    }

    /**
     * Lands if a floor lies within 8 px below. With checkOnly it only snaps y and returns true.
     * Otherwise a drop of 70 px or more from fallStartY calls die, and a shorter drop plays state
     * 13; e.g. from 100 to 175 is 75, so die. With no floor, y drops 8 and walls are pushed out
     * against the pre-drop box shifted down 1.
     */
    private boolean fallStep(boolean checkOnly) {
        int landY;
        if ((landY = findLandingY(8)) != -1) {
            y = landY;
            if (checkOnly) {
                return true;
            }
            if (y - fallStartY >= 70) {
                die();
            } else {
                reset(13, 19);
            }
        } else {
            y += 8;
            short[] walls = Game.wallSegments;
            int wallCount = Game.wallCount;
            for (int k = 0; k < wallCount; k++) {
                short segX = walls[(k << 2)];
                short segY = walls[(k << 2) + 1];
                short segEnd = walls[(k << 2) + 2];
                if (segY <= hitBottom + 1 && segEnd >= hitTop + 1 && hitLeft <= segX && segX <= hitRight) {
                    if (Game.wallSegments[(k << 2) + 3] == 0) {
                        x += segX - 1 - hitRight;
                    } else {
                        x += segX + 1 - hitLeft;
                    }
                }
            }
        }
        updateHitbox();
        return false;
    }

    /**
     * ladderSegments holds triples: top y, bottom y, x. The first ladder within 16 px of x that
     * meets the condition decides. Going up, its span must meet y - 24 to y. Going down, the
     * player must stand at its top minus 1. A blocked path to its x returns false without trying
     * other ladders.
     */
    private boolean tryStartClimb(boolean upward) {
        int length = Game.ladderSegments.length;
        short[] ladders = Game.ladderSegments;
        for (int i = 0; i < length; i += 3) {
            if (ladders[i + 2] - 16 < x && ladders[i + 2] + 16 > x) {
                wallIndex = i / 3;
                short ladderTop = ladders[i];
                short ladderBottom = ladders[i + 1];
                int dist;
                if (upward && ladderBottom >= y - 24 && ladderTop <= y) {
                    // dist is turned into facing-relative form for canMoveBy. Example: ladder at
                    // 120, x at 110 and facing 1 give -10, which canMoveBy flips back to a 10 px
                    // probe toward larger x.
                    dist = ladders[i + 2] - x;
                    if (facing == 1) {
                        dist = -dist;
                    }
                    if (!canMoveBy(dist)) {
                        return false;
                    }
                    x = ladders[i + 2];
                    reset(17, 4);
                    return true;
                } else if (!upward && ladderTop == y + 1) {
                    dist = ladders[i + 2] - x;
                    if (facing == 1) {
                        dist = -dist;
                    }
                    if (!canMoveBy(dist)) {
                        return false;
                    }
                    x = ladders[i + 2];
                    reset(20, 6);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Actors in state 8 serve as elevators, with animFrame packing their limits. A car qualifies
     * when it is within 24 px horizontally and its range reaches the player: lo at most y, hi at
     * least y - 14.
     */
    private boolean tryEnterElevator() {
        int count = Game.actorCount;
        Actor[] actors = Game.actors;
        for (int i = 0; i < count; i++) {
            Actor candidate;
            if ((candidate = actors[i]).state == 8) {
                // animFrame packs the upper and lower travel limits
                int lo = candidate.animFrame >> 16;
                int hi = candidate.animFrame & 0xFFFF;
                if (candidate.posX - 24 <= hitRight && hitLeft <= candidate.posX + 24 && lo <= y && hi >= y - 14) {
                    targetEntity = candidate;
                    // A car within 12 px of the player's height is boarded, snapping the player to
                    // its position, but only if it is also within 11 px horizontally; otherwise
                    // the scan continues. A farther car is called over with state 34. targetEntity
                    // is set even for a car that is skipped.
                    if (candidate.posY >= y - 12 && candidate.posY <= y + 12) {
                        if (candidate.posX - 11 > hitRight || hitLeft > candidate.posX + 11) {
                            continue;
                        }
                        y = targetEntity.posY;
                        x = targetEntity.posX;
                        reset(32, 31);
                        pendingAction = GameView.keyState;
                    } else {
                        reset(34, 0);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the first item in state 0 at the player's y with x in [posX - 31, posX + 8]. The
     * player faces 0, stands at posX - 17 and enters state 28.
     */
    private boolean tryInteractNpc() {
        int count = Game.itemCount;
        Actor[] items = Game.items;
        int i = 0;
        while (i < count) {
            Actor item;
            if ((item = items[i]).state != 0 || y != item.posY || x + 8 < item.posX - 23 || x - 8 > item.posX) {
                i++;
                continue;
            }
            facing = 0;
            x = item.posX - 17;
            spawnActor = item;
            reset(28, 28);
            return true;
        }
        return false;
    }

    /**
     * Takes an item in state 7 at the player's y within 12 px of x, provided 4 px behind the
     * player is clear. It marks the item 18, stands 2 px before it on the facing side, notes
     * whether this began in kind 5, and enters state 22.
     */
    private boolean tryPushCrate() {
        int count = Game.itemCount;
        Actor[] items = Game.items;
        int i = 0;
        while (i < count) {
            Actor item;
            if ((item = items[i]).state != 7 || y != item.posY || x > item.posX + 12 || x < item.posX - 12) {
                i++;
                continue;
            }
            if (!canMoveBy(-4)) {
                return false;
            }
            item.state = 18;
            if (facing == 0) {
                x = item.posX - 2;
            } else {
                x = item.posX + 2;
            }
            shielded = kind == 5;
            GameView.keyState = 0;
            reset(22, 23);
            return true;
        }
        return false;
    }

    /**
     * Up plays frame 7 and leaves at the top (state 19), with feet at ladderTop - 1, once hitTop
     * is within 6 px of the ladder top. Down plays frame 8 and leaves (state 21) once the floor of
     * the current segment is within 15 px below. 4 and 8 only turn.
     */
    private void handleClimb() {
        if (GameView.keyState == 1) {
            if (frameIndex != 7) {
                restartAt(7);
            }
            short ladderTop = Game.ladderSegments[wallIndex * 3];
            if (hitTop - 6 <= ladderTop) {
                y = ladderTop - 1;
                GameView.keyState = 0;
                reset(19, 5);
            } else {
                super.animate();
            }
        } else if (GameView.keyState == 2) {
            if (frameIndex != 8) {
                restartAt(8);
            }
            int seg = findSegment(x, y);
            short floorY = Game.floorSegments[seg * 3];
            if (y + 15 >= floorY) {
                y = floorY - 1;
                GameView.keyState = 0;
                reset(21, 9);
            } else {
                super.animate();
            }
        } else if (GameView.keyState == 4) {
            facing = 1;
        } else if (GameView.keyState == 8) {
            facing = 0;
        }
    }

    /**
     * 256 enters look mode from state 22. Otherwise, once the animation finishes, a shielded
     * horizontal key returns to kind 5, and keys 1, 4, 8 or 16 go to state 23 with the key saved.
     * Key 1 is consumed first, so lastButton becomes 0 for it.
     */
    private void handleCrouch() {
        if (GameView.keyState == 256) {
            returnState = 22;
            kind = 24;
            GameView.hudDirty = true;
            return;
        }
        super.animate();
        if (!finished) return;
        if (GameView.keyState == 1 || GameView.keyState == 4 || GameView.keyState == 8 || GameView.keyState == 16) {
            if (shielded && (GameView.keyState == 4 || GameView.keyState == 8)) {
                reset(5, 15);
                return;
            }
            reset(23, 24);
            if (GameView.keyState == 1) {
                GameView.keyState = 0;
            }
            lastButton = GameView.keyState;
        }
    }

    /**
     * Up or down, from the key or from pendingAction, picks a stop and starts state 33. 4 or 8 set
     * facing and step off through handleInput.
     */
    private void handleElevator() {
        int lo = targetEntity.animFrame >> 16;
        int hi = targetEntity.animFrame & 0xFFFF;
        if ((GameView.keyState == 1 || pendingAction == 1) && y > lo) {
            pendingAction = -1;
            // Going up, the stop starts 72 px above and keeps rising until a floor crosses
            // [targetY, targetY + 2] or it passes lo. A floor within 5 px above then moves it 6 px
            // higher. Going down, it starts 72 px below and sinks until a floor crosses [targetY,
            // targetY + 1] or it passes hi.
            targetY = y - 72;
            while (targetY >= lo && !overlapsHazard(hitLeft, hitRight, targetY, targetY + 2)) {
                targetY--;
            }
            if (overlapsHazard(hitLeft, hitRight, targetY - 5, targetY - 1)) {
                targetY -= 6;
            }
            GameView.keyState = 0;
            reset(33, 31);
        } else if ((GameView.keyState == 2 || pendingAction == 2) && y < hi) {
            pendingAction = -1;
            targetY = y + 72;
            while (targetY <= hi && !overlapsHazard(hitLeft, hitRight, targetY, targetY + 1)) {
                targetY++;
            }
            GameView.keyState = 0;
            reset(33, 31);
        } else if (GameView.keyState == 4 || GameView.keyState == 8) {
            facing = GameView.keyState == 8 ? 0 : 1;
            handleInput(GameView.keyState);
        }
    }
}
