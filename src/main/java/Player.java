// Main character class with physics, collision, and player state management
public final class Player extends Actor {

  /**
   * Used by reset as the position when spawnX is -1, meaning no spawn point has been recorded.
   */
  public int startX, startY;
  /**
   * Facing given to the player after a soft reset when checkpointType is neither 5 nor 4.
   */
  public int defaultDirection;
  /**
   * Set from System.currentTimeMillis only on a hard reset.
   */
  public long startTime;
  /**
   * Raised by each soft reset and zeroed by a hard one.
   */
  public int respawns;

  /**
   * Read by updatePhysics to skip the wall and span push-out, and by the floor check at the end of
   * update.
   */
  public boolean collides = true;

  /**
   * rectData rows are four shorts: a wall column x, its top y, its bottom y and a side flag. In
   * updatePhysics a flag of 1 pushes the box to the right of the column, and any other value
   * pushes it to the left.
   */
  private static final int RECT_STRIDE = 4;
  /**
   * triangleData rows are three shorts: a span's y, its left x and its right x.
   */
  private static final int TRI_STRIDE = 3;

  /**
   * With these values the standing box is x-4..x+4 by y-27..y, inclusive, so it is 9 px wide and
   * 28 px tall.
   */
  private static final int HIT_HALF_WIDTH = 4;
  private static final int HIT_HEIGHT = 27;

  /**
   * Key captured in state 10 and replayed by handleDirection once the state 11 animation ends.
   */
  public int pendingInput;

  /**
   * Static, so the values outlive a Player instance; -1 means reset falls back to startX and
   * startY.
   */
  public static int spawnX = -1;
  public static int spawnY = -1;
  /**
   * Holds the hitSprite value of the hit box whose bottom centre matches the spawn point. reset
   * turns 5 into facing 0 and 4 into facing 1.
   */
  public static int checkpointType = -1;

  /**
   * Indexed by KNIFE and GUN. reset refills the KNIFE slot to 4 each time and zeroes the GUN slot
   * only on a hard reset.
   */
  public int ammo[] = new int[2];

  public boolean hidden;

  /**
   * Indexed by weapon: the minimum number of frames between lastUseTime and a new shot.
   */
  public int reloadTimes[] = { 20, 2, 0 };
  public int weapon = KNIFE;
  public int maxAmmo[] = { 4, 20 };
  /**
   * reset sets it to -100, so the first knife shot is never held back. Example: at frame 0 the gap
   * is 0 - (-100) = 100, which is not below 20.
   */
  public int lastUseTime;

  /**
   * Gates the switch from KNIFE to GUN in update. A hard reset clears it.
   */
  public boolean unlocked;

  static final int KNIFE = 0, GUN = 1;

  /**
   * True when this frame's push-out in updatePhysics moved the player. State 14 uses it to check
   * the floor early.
   */
  public boolean wasPushed;
  /**
   * Key stored when leaving state 22 and replayed through handleDirection after the state 23
   * animation.
   */
  public int savedInput;

  /**
   * Inclusive box bounds, rebuilt by updateBox from x, y and state. Several methods widen or
   * narrow them for a moment before rebuilding.
   */
  public int hitLeft, hitRight, hitTop, hitBottom;
  /**
   * Offset of the edgeData row last matched by tryLadder. handleLadder reads the climb limit from
   * it.
   */
  public int hitIndex;

  public boolean crouching;
  /**
   * Item of type 8 found by tryRope. Its param packs the top and bottom of its travel, and states
   * 32 to 34 move its y.
   */
  public MapObject rope;
  /**
   * Destination y for state 33, found by scanning for a span in handleRope.
   */
  public int targetY;
  /**
   * Key that handleRope repeats on its next call; -1 means none.
   */
  public int queuedInput;

  /**
   * State restored directly, not through changeState, when state 24 ends.
   */
  public int resumeState;
  /**
   * Object used in state 28. Its param indexes MainCanvas.game.items to pick grabbedTarget.
   */
  public MapObject generator;
  public MapObject grabbedTarget;
  /**
   * Object pushed in state 26 while it stays on the player's y.
   */
  public MapObject crate;

  public Npc enemyTarget;

  /**
   * Set to -1 when walking starts in state 2. When the facing key is let go, or less than 4 px are
   * free ahead, handleWalk stores the current frame here, and the check that follows returns to
   * state 0 in the same call.
   */
  public int holdTarget;
  public int checkpointTime;
  /**
   * frameCounter at the moment die ran.
   */
  public int deathTime;

  /**
   * y where the current fall began. fall measures the drop from it on landing.
   */
  public int jumpStartY;

  /**
   * State 5 uses a low box, x-12..x+12 by y-8..y, which is 25 px wide and 9 px tall. Every other
   * state uses the 9 by 28 standing box.
   */
  private void updateBox() {
    hitLeft = x - HIT_HALF_WIDTH;
    hitRight = x + HIT_HALF_WIDTH;
    hitTop = y - HIT_HEIGHT;
    hitBottom = y;
    if (state == 5) {
      hitLeft = x - 12;
      hitRight = x + 12;
      hitTop = y - 8;
      hitBottom = y;
    }
  }

  /**
   * Wall columns are resolved first, sideways. Spans are resolved vertically only when the current
   * animation frame carries a nonzero move byte. The box is rebuilt after each pass, so the next
   * test sees the new x or y.
   */
  public final void updatePhysics(int step) {
    super.updatePhysics(step);
    updateBox();
    wasPushed = false;
    // States 18, 19 and 20 clear collides, so they skip the push-out. The box is still rebuilt and
    // wasPushed still cleared.
    if (!collides) {
      return;
    }

    // The low 16 bits of animInfo give the animation's start in frameIndices, with 4 bytes per
    // frame and the move byte at index 2. Example: offset 40 and frame 3 read index 40 + 12 + 2 =
    // 54.
    int offset = animInfo[animation] & 0xFFFF;
    int hasMoves = (animInfo[animation] & 0x2000000) != 0 ? 1 : 0;
    byte move = 0;
    if (hasMoves != 0) {
      move = frameIndices[offset + (frame << 2) + 2];
    }

    short rectData[] = MainCanvas.game.rectData;
    for (int i = 0; i < MainCanvas.game.rectCount; i++) {
      int rIdx = i * RECT_STRIDE;
      short bx = rectData[rIdx];
      short by1 = rectData[rIdx + 1];
      short by2 = rectData[rIdx + 2];
      int fin = rectData[rIdx + 3] == 1 ? 1 : 0;

      // Example: hitRight 105 against a column at 100 with flag 0 gives x += 100 - 1 - 105 = -6,
      // so hitRight becomes 99, just left of the column.
      if (hitLeft <= bx && bx <= hitRight && by1 <= hitBottom && by2 >= hitTop) {
        if (fin == 0) {
          x += bx - 1 - hitRight;
        } else {
          x += bx + 1 - hitLeft;
        }
        wasPushed = true;
      }
    }
    updateBox();
    if (move != 0) {
      short triData[] = MainCanvas.game.triangleData;
      for (int i = 0; i < MainCanvas.game.triangleCount; i++) {
        int rowIdx = i * TRI_STRIDE;
        short ty = triData[rowIdx];
        short txMin = triData[rowIdx + 1];
        short txMax = triData[rowIdx + 2];
        if (hitTop <= ty && ty <= hitBottom && txMin <= hitRight && txMax >= hitLeft) {
          // A positive move puts hitBottom at ty-1, and any other nonzero move puts hitTop at
          // ty+1. Example: hitBottom 203 with a span at 200 gives y += -4, so hitBottom becomes
          // 199.
          if (move > 0) {
            y += ty - 1 - hitBottom;
          } else {
            y += ty + 1 - hitTop;
          }
          wasPushed = true;
        }
      }
    }
    updateBox();

    limitIndex = platformAt(x, y);
  }

  /**
   * collides is false only in states 18, 19 and 20. hidden is true only in 22, 32, 33 and 34.
   * Entering any other state clears hasRetreated on every entry of enemies, not just the first
   * enemyCount.
   */
  public final void changeState(int state, int anim) {
    if (state == 19 || state == 20 || state == 18) {
      collides = false;
    } else {
      collides = true;
    }

    if (state == 22 || state == 32 || state == 33 || state == 34) {
      hidden = true;
    } else {
      hidden = false;
      for (int i = 0; i < MainCanvas.game.enemies.length; i++) {
        MainCanvas.game.enemies[i].hasRetreated = false;
      }
    }

    if (state == 9) {
      // Firing needs ammo and at least reloadTimes[weapon] frames since lastUseTime; otherwise it
      // goes to state 10 instead. Example: KNIFE reloads in 20, so firing at frame 115 after a use
      // at 100 is refused. Only a KNIFE throw restamps lastUseTime, so GUN is timed from the last
      // KNIFE throw.
      if (ammo[weapon] <= 0 || MainCanvas.frameCounter - lastUseTime < reloadTimes[weapon]) {
        super.changeState(10, 12);
        return;
      } else {
        // fireProjectile runs before super.changeState, so it still sees the previous state (8 or
        // 10 from update) and uses the short muzzle offset.
        ammo[weapon]--;
        if (ammo[weapon] < 0) {
          ammo[weapon] = 0;
        }

        MainCanvas.redraw = true;
        fireProjectile();
        if (weapon == KNIFE) {
          lastUseTime = MainCanvas.frameCounter;
        }
      }
    }

    // This state clears all keys. If 6 px ahead are blocked, animation 21 is used. If 6 px are
    // free but 12 are not, the player first steps 6 px toward the facing side, then uses animation
    // 21.
    if (state == 14) {
      MainCanvas.keys = 0;
      if (!canMove(6)) {
        anim = 21;
      } else if (!canMove(12)) {
        if (facing == 0) {
          x += 6;
        } else {
          x -= 6;
        }
        anim = 21;
      }
    }
    super.changeState(state, anim);
  }

  /**
   * Key value 256 sets state 24 directly, so collides and hidden keep the values set for 22. The
   * exit keys are read only once the entry animation has finished.
   */
  private void handleHiding() {
    if (MainCanvas.keys == 256) {
      resumeState = 22;
      state = 24;
      MainCanvas.redraw = true;
      return;
    }

    super.update();
    if (!animationDone) {
      return;
    }

    if (MainCanvas.keys == 1 || MainCanvas.keys == 4 || MainCanvas.keys == 8 || MainCanvas.keys == 16) {
      // Entered from a crawl, a sideways key returns to state 5. Any other exit goes through state
      // 23. Key 1 is cleared before being saved, so state 23 then replays 0.
      if (crouching && (MainCanvas.keys == 4 || MainCanvas.keys == 8)) {
        changeState(5, 15);
        return;
      }
      changeState(23, 24);
      if (MainCanvas.keys == 1) {
        MainCanvas.keys = 0;
      }
      savedInput = MainCanvas.keys;
    }
  }

  private void handleWalk() {
    super.update();

    // For facing 0 the held key must be 8, and for facing 1 it must be 4, with 4 px of room. Once
    // holdTarget is no longer -1, the first branch is taken whatever the key.
    if (canMove(4) && (facing != 0 || MainCanvas.keys == 8) && (facing == 0 || MainCanvas.keys == 4) || holdTarget != -1) {
      if (MainCanvas.keys == 1) {
        if (tryLadder(true)) {
          return;
        }
        if (tryRope()) {
          return;
        }

        changeState(14, 20);
        return;
      } else if (MainCanvas.keys == 2) {
        if (tryRope()) {
          return;
        }
        if (tryLadder(false)) {
          return;
        }
        if (tryHide()) {
          return;
        } else {
          changeState(4, 14);
          return;
        }
      }
    } else {
      holdTarget = MainCanvas.frameCounter;
    }

    // Key 16 returns before the holdTarget check. tryGenerator or tryInteract changes state either
    // way.
    if (MainCanvas.keys == 16) {
      if (!tryGenerator()) {
        tryInteract();
      }
      return;
    } else if (holdTarget != -1) {
      if (MainCanvas.frameCounter >= holdTarget) {
        changeState(0, 0);
      }
      return;
    }
  }

  private void handleRope() {
    // param packs the rope's top in the high and its bottom in the low 16 bits
    int top = rope.param >> 16;
    int bottom = rope.param & 0xFFFF;

    // The scan starts 72 px above y and moves up one pixel at a time until a span lies within
    // targetY..targetY+2, or the rope top is passed. A span 1 to 5 px above the result raises the
    // goal 6 px more. State 33 then carries player and rope there.
    if (MainCanvas.keys == 1 || queuedInput == 1) {
      if (y > top) {
        queuedInput = -1;
        targetY = y - 72;
        while (targetY >= top && !overlapsPlatform(hitLeft, hitRight, targetY, targetY + 2)) {
          targetY--;
        }
        if (overlapsPlatform(hitLeft, hitRight, targetY - 5, targetY - 1)) {
          targetY -= 6;
        }
        MainCanvas.keys = 0;
        changeState(33, 31);
        return;
      }
    }

    // Same scan downward from y+72 with a 2 px window, limited by the rope bottom. There is no
    // extra adjustment after it.
    if (MainCanvas.keys == 2 || queuedInput == 2) {
      if (y < bottom) {
        queuedInput = -1;
        targetY = y + 72;
        while (targetY <= bottom && !overlapsPlatform(hitLeft, hitRight, targetY, targetY + 1)) {
          targetY++;
        }
        MainCanvas.keys = 0;
        changeState(33, 31);
        return;
      }
    }

    if (MainCanvas.keys == 4 || MainCanvas.keys == 8) {
      // Key 8 faces 0 and key 4 faces 1. handleDirection may then leave the rope for walking or
      // turning.
      facing = (MainCanvas.keys == 8 ? 0 : 1);
      handleDirection(MainCanvas.keys);
    }
  }

  private void handleCrawl() {
    // Hiding is tried before the camera key and before any movement, so key 2 near a hiding object
    // always wins.
    if (MainCanvas.keys == 2 && tryHide()) {
      return;
    }
    if (MainCanvas.keys == 256) {
      resumeState = 5;
      state = 24;
      MainCanvas.redraw = true;
      return;
    }

    int anim = -1;
    int mov = 0;
    if (MainCanvas.keys == 4) {
      // Key 4 plays 16 when facing 0 and 15 when facing 1, and key 8 the reverse. Animation 16
      // needs 1 px free on the facing side and 15 needs 15 px. super.update is called only when
      // movement is allowed.
      anim = (facing == 0 ? 16 : 15);
      mov = 1;
    } else if (MainCanvas.keys == 8) {
      anim = (facing == 0 ? 15 : 16);
      mov = 1;
    }

    if (anim != -1 && animation != anim) {
      playAnimation(anim);
    }

    if (anim == 16 && !canMove(1)) {
      mov = 0;
    }
    if (anim == 15 && !canMove(15)) {
      mov = 0;
    }
    if (mov != 0) {
      super.update();
    }

    // Rising to state 6 (key 1) or state 7 (key 16) needs the standing box, with its top 2 px
    // trimmed, clear of spans. Key 1 is used up even when blocked. Key 16 is not.
    if (MainCanvas.keys == 1) {
      MainCanvas.keys = 0;
      if (!overlapsPlatform(x - HIT_HALF_WIDTH, x + HIT_HALF_WIDTH, y - HIT_HEIGHT + 2, y)) {
        changeState(6, 17);
      }
      return;
    } else if (MainCanvas.keys == 16) {
      if (!overlapsPlatform(x - HIT_HALF_WIDTH, x + HIT_HALF_WIDTH, y - HIT_HEIGHT + 2, y)) {
        changeState(7, 17);
      }
      return;
    }

    // hidden is recomputed on every crawl frame. When it ends false, every enemy's hasRetreated is
    // cleared again.
    hidden = false;
    int shrinkX = 10;
    int shrinkTop = 8;

    // The zone test box is x-10..x+10 by y-8..y, tighter across than the crawl hit box.
    int xMin = x - shrinkX;
    int xMax = x + shrinkX;
    int yMin = y - shrinkTop;
    int yMax = y;

    // Only zones whose zoneDeadly entry is 0 count, and the 21 x 9 box must lie wholly inside
    // one.
    for (int i = 0; i < MainCanvas.game.zoneCount; i++) {
      int zXMin = MainCanvas.game.zoneLeft[i];
      int zXMax = MainCanvas.game.zoneRight[i];
      int zYMin = MainCanvas.game.zoneTop[i];
      int zYMax = MainCanvas.game.zoneBottom[i];
      if (MainCanvas.game.zoneDeadly[i] != 0)
        continue;
      if (xMin >= zXMin && xMax <= zXMax && yMin >= zYMin && yMax <= zYMax) {
        hidden = true;
        break;
      }
    }

    if (!hidden) {
      for (int n = 0; n < MainCanvas.game.enemies.length; n++) {
        MainCanvas.game.enemies[n].hasRetreated = false;
      }
    }
  }

  public final void die() {
    // A second call while already in state 16 does nothing, so the vibration and deathTime happen
    // once per death.
    if (state == 16) {
      return;
    }

    MainCanvas.vibrate();
    int anim = 22;
    // Animation 33 is used when dying from a crawl, and 22 otherwise. update then calls fall(true)
    // until a floor is reached.
    if (state == 5) {
      anim = 33;
    }
    changeState(16, anim);

    deathTime = MainCanvas.frameCounter;
  }

  /**
   * True if any wall column's x lies within left..right and its y span meets top..bottom, with all
   * bounds inclusive. The side flag is ignored.
   */
  private static boolean overlapsTile(int left, int right, int top, int bottom) {
    short rectData[] = MainCanvas.game.rectData;
    for (int i = 0; i < MainCanvas.game.rectCount; i++) {
      int rIdx = i * RECT_STRIDE;
      short rx = rectData[rIdx];
      short rTop = rectData[rIdx + 1];
      short rBottom = rectData[rIdx + 2];
      if (left <= rx && rx <= right && rTop <= bottom && rBottom >= top) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if any span's x range meets left..right and its y lies within top..bottom, inclusive.
   */
  private static boolean overlapsPlatform(int left, int right, int top, int bottom) {
    short triData[] = MainCanvas.game.triangleData;
    for (int i = 0; i < MainCanvas.game.triangleCount; i++) {
      int rowIdx = i * TRI_STRIDE;
      int ty = triData[rowIdx];

      int txMin = triData[rowIdx + 1];
      int txMax = triData[rowIdx + 2];
      if (left <= txMax && txMin <= right && ty <= bottom && ty >= top) {
        return true;
      }
    }
    return false;
  }

  /**
   * The box is widened by |offset| on the side the player faces, and an offset of 0 tests the box
   * as it is. Example: facing 1 with offset 6 gives -6, so hitLeft is lowered by 6. A negative
   * offset widens the side behind.
   */
  private boolean canMove(int offset) {
    if (facing != 0) {
      offset = -offset;
    }

    int left = hitLeft;
    int right = hitRight;
    if (offset > 0) {
      right += offset;
    } else if (offset < 0) {
      left += offset;
    }

    return !overlapsTile(left, right, hitTop, hitBottom);
  }

  private void fireProjectile() {
    // The spawn point is 14 px ahead and 23 px up, or 35 px ahead and 22 px up in state 30. Sound
    // 3 plays for state 30 or GUN, and sound 2 otherwise.
    if (facing == 0) {
      if (state == 30) {
        MainCanvas.game.spawnSlot(x + 35, y - 22, facing);
      } else {
        MainCanvas.game.spawnSlot(x + 14, y - 23, facing);
      }
    } else {
      if (state == 30) {
        MainCanvas.game.spawnSlot(x - 35, y - 22, facing);
      } else {
        MainCanvas.game.spawnSlot(x - 14, y - 23, facing);
      }
    }

    if (state == 30 || weapon == GUN) {
      MainCanvas.playSound(3);
    } else {
      MainCanvas.playSound(2);
    }
  }

  /**
   * The first object in state 0 on the same y whose span x-23..x meets x-8..x+8 is used. The
   * player is placed at its x-17, facing 0.
   */
  private boolean tryGenerator() {
    for (int i = 0; i < MainCanvas.game.objectCount; i++) {
      MapObject obj = MainCanvas.game.objects[i];
      if (obj.type != 0 || y != obj.y || x + 8 < obj.x - 23 || x - 8 > obj.x) {
        continue;
      }
      facing = 0;
      x = obj.x - 17;
      generator = obj;
      // Entering state 28 sets generator.type to 13 on every frame, so it no longer passes the
      // type 0 test here.
      changeState(28, 28);
      return true;
    }

    return false;
  }

  /**
   * edgeData rows are three shorts; the third is a column x, and the first is the y that
   * handleLadder climbs to. Only columns strictly within 16 px of x count. hitIndex is set for
   * every column in range, even one skipped below. A blocked snap returns false at once, without
   * trying later rows.
   */
  private boolean tryLadder(boolean upward) {
    short edgeData[] = MainCanvas.game.edgeData;
    for (int i = 0; i < edgeData.length; i += 3) {
      if (edgeData[i + 2] - 16 >= x || edgeData[i + 2] + 16 <= x) {
        continue;
      }

      hitIndex = i;

      short ey = edgeData[i];
      short ex = edgeData[i + 1];
      // Upward needs the row's second value at or below y-24 and its first value at or above y.
      // Example: y 200 with values 120 and 190 matches. Downward needs the first value to be
      // exactly y+1.
      if (upward && ex >= y - 24 && ey <= y) {
        // dx is negated for facing 1 because canMove negates it again, so the box is always
        // widened toward the column. Example: x 100, column 110, facing 1: dx 10 becomes -10,
        // canMove restores 10 and raises hitRight by 10.
        int dx = edgeData[i + 2] - x;
        if (facing == 1) {
          dx = -dx;
        }
        if (!canMove(dx)) {
          return false;
        }
        x = edgeData[i + 2];
        changeState(17, 4);
      } else if (!upward && ey == y + 1) {
        int dx = edgeData[i + 2] - x;
        if (facing == 1) {
          dx = -dx;
        }
        if (!canMove(dx)) {
          return false;
        }
        x = edgeData[i + 2];
        changeState(20, 6);
      } else {
        continue;
      }
      return true;
    }

    return false;
  }

  /**
   * Matches an object in state 7 on the same y within 12 px. Setting the object to state 18 stops
   * it matching again. crouching records entry from state 5, and handleHiding reads it.
   */
  private boolean tryHide() {
    for (int i = 0; i < MainCanvas.game.objectCount; i++) {
      MapObject obj = MainCanvas.game.objects[i];
      if (obj.type == 7 && y == obj.y && x <= obj.x + 12 && x >= obj.x - 12) {
        // canMove(-4) tests 4 px on the side opposite the facing. The player is then placed 2 px
        // from the object's x, on the side the facing points away from.
        if (!canMove(-4)) {
          return false;
        }

        obj.type = 18;

        if (facing == 0) {
          x = obj.x - 2;
        } else {
          x = obj.x + 2;
        }
        crouching = (state == 5);
        MainCanvas.keys = 0;
        changeState(22, 23);

        return true;
      }
    }

    return false;
  }

  /**
   * A dead (alive 0) enemy of type 2 in reach is taken at once, before any nearer one.
   * Otherwise the nearest enemy in reach by |dx| is used. The player turns to it if it is more
   * than 4 px behind and stands 5 px from it. If that spot hits a wall or edge, the player stays
   * and the enemy is moved instead. With no enemy, a probe at y-20 picks state 8 or 0.
   */
  private void tryInteract() {
    Npc best = null;
    int bestDist = 10000;
    for (int i = 0; i < MainCanvas.game.enemyCount; i++) {
      Npc e = MainCanvas.game.enemies[i];
      if (e.alive == 0) {
        if (e.type != 2) {
          continue;
        }

        // Reach for a dead enemy spans e.x-8..e.x+12 against x-8..x+12. For a live one it is
        // e.x-8..e.x+8 against x-12..x+12. Both need the same y.
        if (e.x - 8 > x + 12 || e.x + 12 < x - 8 || e.y != y) {
          continue;
        }

        enemyTarget = e;
        changeState(29, 29);
        x = enemyTarget.x;
        facing = enemyTarget.facing;
        return;
      } else {
        if (e.x - 8 > x + 12 || e.x + 8 < x - 12 || e.y != y) {
          continue;
        }
        int d = e.x - x;
        if (d < 0) {
          d = -d;
        }
        // The comparison is strict, so on a tie the enemy earlier in the array is kept.
        if (d < bestDist) {
          best = e;
          bestDist = d;
        }
      }
    }

    if (best != null) {
      Npc n = best;
      if (facing == 0) {
        if (n.x < x - 4) {
          facing = 1;
        }
      } else {
        if (n.x > x + 4) {
          facing = 0;
        }
      }

      int oldX = x;
      n.facing = facing;
      if (facing == 0) {
        x = n.x - 5;
        updateBox();
        if (!canMove(0) || overlapsPlatform(hitLeft, hitRight, hitTop, hitBottom)) {
          x = oldX;
          n.x = x + 5;
        }
      } else {
        x = n.x + 5;
        updateBox();
        if (!canMove(0) || overlapsPlatform(hitLeft, hitRight, hitTop, hitBottom)) {
          x = oldX;
          n.x = x - 5;
        }
      }

      MainCanvas.keys = 0;

      // The enemy changes state before the player. The player then uses state 27, which returns to
      // 0 after its animation.
      n.changeState(5, -1);
      changeState(27, 27);
      return;
    }

    boolean blocked;

    // The probe is a single row at y-20, widened 8 px ahead for facing 0 and 10 px ahead for
    // facing 1. A clear probe leads to state 8, whose animation ends in the firing state 9.
    if (facing == 0) {
      blocked = overlapsTile(hitLeft, hitRight + 8, y - 20, y - 20);
    } else {
      blocked = overlapsTile(hitLeft - 10, hitRight, y - 20, y - 20);
    }

    if (!blocked) {
      changeState(8, 10);
    } else {
      changeState(0, 0);
    }
  }

  /**
   * Called with false while falling (state 12) and with true in state 16. Landing snaps y onto the
   * floor. Without dying, a drop of 70 px or more kills. Example: a drop from 100 to 175 is 75.
   * Only a landing with dying returns true.
   */
  private boolean fall(boolean dying) {
    // The floor search looks 8 px below the box, matching the 8 px the player drops on each frame
    // without a floor.
    int floor = findFloorY(8);
    if (floor != -1) {
      y = floor;
      if (dying) {
        return true;
      }
      if (y - jumpStartY >= 70) {
        die();
        MainCanvas.playSound(4);
      } else {
        changeState(13, 19);
      }
    } else {
      // Walls met during the drop are resolved sideways against the box from before the drop.
      // updateBox below then rebuilds it at the new y.
      y += 8;

      short rectData[] = MainCanvas.game.rectData;
      for (int i = 0; i < MainCanvas.game.rectCount; i++) {
        int rIdx = i * RECT_STRIDE;
        short bx = rectData[rIdx];
        short blocks = rectData[rIdx + 1];
        short blocke = rectData[rIdx + 2];

        if (blocks > hitBottom + 1 || blocke < hitTop + 1) {
          continue;
        }
        if (hitLeft > bx || bx > hitRight) {
          continue;
        }

        // Here a flag of 0 pushes the box left of the column, and any other value pushes it right.
        if (MainCanvas.game.rectData[rIdx + RECT_STRIDE-1] == 0) {
          x += bx - 1 - hitRight;
        } else {
          x += bx + 1 - hitLeft;
        }
      }
    }

    updateBox();
    return false;
  }

  private boolean tryRope() {
    for (int i = 0; i < MainCanvas.game.itemCount; i++) {
      MapObject obj = MainCanvas.game.items[i];
      if (obj.type != 8) {
        continue;
      }

      int ls = obj.param >> 16;
      int le = obj.param & 0xFFFF;
      // Reach is 24 px on either side of the rope's x. The rope's range must include y at the top
      // and come within 14 px above y at the bottom.
      if (obj.x - 24 <= hitRight && hitLeft <= obj.x + 24 && ls <= y && le >= y - 14) {
        rope = obj;
        // If the rope hangs within 12 px of the player's y, the player snaps onto it. That needs
        // 11 px horizontally, and failing it tries the next item while rope stays set. Otherwise
        // state 34 brings the rope toward the player.
        if (obj.y >= y - 12 && obj.y <= y + 12) {
          if (obj.x - 11 > hitRight || hitLeft > obj.x + 11) {
            continue;
          }
          y = rope.y;
          x = rope.x;
          changeState(32, 31);
          // The current key is queued so handleRope repeats a climb on its first call in state 32.
          queuedInput = MainCanvas.keys;
        } else {
          changeState(34, 0);
        }
        return true;
      }
    }

    return false;
  }

  public final void update() {
    // Switching to GUN needs unlocked; the key is used up only if weapon changed.
    if (MainCanvas.keys == 64) {
      int oldWeapon = weapon;
      switch (weapon) {
        case KNIFE:
          if (unlocked) {
            weapon = GUN;
          }
          break;
        case GUN:
          weapon = KNIFE;
          break;
      }
      if (oldWeapon != weapon) {
        MainCanvas.keys = 0;
        MainCanvas.redraw = true;
      }
    }

    switch (state) {
      case 0:
        handleDirection(MainCanvas.keys);
        break;
      // After one frame, state 3 follows only if the key for the facing side is held and 6 px are
      // free. Otherwise the player returns to state 0.
      case 2:
        super.update();
        if ((canMove(6) && ((facing == 0 && MainCanvas.keys == 8) || (facing == 1 && MainCanvas.keys == 4)))) {
          holdTarget = -1;
          changeState(3, 3);
        } else {
          changeState(0, 0);
        }
        break;
      case 1:
        super.update();
        if (animationDone) {
          // Turning flips facing only after the animation ends.
          facing = 1 - facing;
          changeState(0, 0);
        }
        break;
      case 3:
        handleWalk();
        break;
      case 4:
        super.update();
        if (animationDone) {
          changeState(5, 15);
        }
        break;
      case 5:
        handleCrawl();
        break;
      case 6:
        super.update();
        if (animationDone) {
          changeState(0, 0);
        }
        break;
      case 7:
        super.update();
        if (animationDone) {
          tryInteract();
        }
        break;
      case 8:
        super.update();
        if (animationDone) {
          changeState(9, 11);
        }
        break;
      case 9:
        super.update();
        if (animationDone) {
          changeState(10, 12);
        }
        break;
      // Movement keys and key 256 are stored and finish through state 11. Key 16 goes back into
      // state 9, where changeState checks ammo and reload again.
      case 10:
        if (MainCanvas.keys == 4 || MainCanvas.keys == 8 || MainCanvas.keys == 1
            || MainCanvas.keys == 2 || MainCanvas.keys == 256) {
          pendingInput = MainCanvas.keys;
          changeState(11, 13);
        }
        if (MainCanvas.keys == 16) {
          // With GUN the key stays set after the shot.
          if (weapon == KNIFE) {
            MainCanvas.keys = 0;
          }
          changeState(9, 11);
        }
        break;
      case 11:
        super.update();
        if (animationDone) {
          changeState(0, 0);
          // Keys 1 and 2 try a rope first and queue the key for handleRope. The return here skips
          // the floor check below.
          if (pendingInput != 0) {
            if ((pendingInput == 2 || pendingInput == 1) && tryRope()) {
              queuedInput = pendingInput;
              return;
            }
            handleDirection(pendingInput);
          }
        }
        break;
      case 12:
        if (!fall(false)) {
          break;
        }
        break;
      case 13:
        super.update();
        if (animationDone) {
          changeState(0, 0);
        }
        break;
      case 14:
        super.update();
        // After frame 9, or once pushed, no floor within 1 px starts a fall.
        if (frame > 9 || wasPushed) {
          if (findFloorY(1) == -1) {
            startFall();
            break;
          }
        }

        if (animationDone) {
          changeState(0, 0);
        }
        break;
      case 15:
        super.update();
        if (animationDone) {
          MainCanvas.finishLevel();
        }
        break;
      case 16:
        super.update();
        // fall(true) returns true only on a floor, so resetLevel waits for both landing and the
        // end of the animation.
        if (!fall(true)) {
          break;
        }
        if (animationDone) {
          MainCanvas.game.resetLevel(false);
        }
        break;
      case 17:
        // States 17 and 20 both lead into state 18, with animations 7 and 8.
        super.update();
        if (animationDone) {
          changeState(18, 7);
        }
        break;
      case 18:
        handleLadder();
        break;
      case 19:
        super.update();
        if (animationDone) {
          changeState(0, 0);
        }
        break;
      case 20:
        super.update();
        if (animationDone) {
          changeState(18, 8);
        }
        break;
      case 21:
        super.update();
        if (animationDone) {
          changeState(0, 0);
        }
        break;
      case 22:
        handleHiding();
        break;
      case 23:
        super.update();
        if (animationDone) {
          changeState(0, 0);
          handleDirection(savedInput);
        }
        break;
      // Holding key 256 keeps state 24. The camera goal is x-35 or x-91, clamped to
      // 0..mapWidthTiles*16-128. Example: 20 tiles with x 300 and facing 0 gives 265, clamped to
      // 192. State is restored directly, so collides, hidden and the animation stay as they were.
      case 24:
        if (MainCanvas.keys == 256) {
          break;
        }

        // resume the previous state once the camera has caught up
        int scrollX;
        if (facing == 0) {
          scrollX = x - 35;
        } else {
          scrollX = x - 91;
        }

        if (scrollX < 0) {
          scrollX = 0;
        }
        if (scrollX + 128 > MainCanvas.game.mapWidthTiles * 16) {
          scrollX = MainCanvas.game.mapWidthTiles * 16 - 128;
        }
        int diff = MainCanvas.game.cameraX - scrollX;
        if (diff < 0) {
          diff = -diff;
        }
        if (diff < 20) {
          state = resumeState;
          MainCanvas.redraw = true;
        }
        break;
      case 25:
        super.update();
        if (animationDone) {
          if ((facing == 0 && MainCanvas.keys == 8) || (facing == 1 && MainCanvas.keys == 4)) {
            changeState(26, 26);
          } else {
            changeState(0, 0);
          }
        }
        break;
      case 26:
        // Each frame with the key toward the facing held, the crate on the player's y and canPush
        // true, push gets +1 for facing 0 and -1 for facing 1. Any other case returns to state 0.
        // The return skips the floor check.
        if ((facing == 0 && MainCanvas.keys == 8) || (facing == 1 && MainCanvas.keys == 4)) {
          if (crate.y == y) {
            int dir = facing == 0 ? 1 : -1;
            if (crate.canPush()) {
              crate.push(dir);
              super.update();
              return;
            }
          }
        }
        changeState(0, 0);
        break;
      case 27:
        super.update();
        if (animationDone) {
          changeState(0, 0);
        }
        break;
      case 28:
        super.update();
        // Set on every frame of state 28. After the animation the item chosen by generator.param
        // becomes the target of state 35.
        generator.type = 13;
        if (animationDone) {
          grabbedTarget = MainCanvas.game.items[generator.param];
          changeState(35, 32);
          MainCanvas.game.updateCamera(true);
        }
        break;
      case 29:
        // Key 16 enters state 30 before fireProjectile, so the shot uses the 35 px offset and
        // sound 3. Keys 4 and 8 turn the player and enemyTarget together.
        if (MainCanvas.keys == 16) {
          changeState(30, 30);
          enemyTarget.state = 11;
          enemyTarget.playAnimation(21);
          fireProjectile();
        } else if (MainCanvas.keys == 1) {
          MainCanvas.keys = 0;
          changeState(0, 0);
        } else if (MainCanvas.keys == 4 && facing == 0) {
          facing = 1;
          enemyTarget.facing = 1;
        } else if (MainCanvas.keys == 8 && facing == 1) {
          facing = 0;
          enemyTarget.facing = 0;
        }
        break;
      case 30:
        super.update();
        if (animationDone) {
          // After the state 30 animation the enemy goes to state 10 with animation 18, and the
          // player waits in state 29 again.
          enemyTarget.state = 10;
          enemyTarget.playAnimation(18);
          changeState(29, 29);
        }
        break;
      case 32:
        handleRope();
        break;
      case 33:
        // Player and rope move together in steps of 2 px, at most 4 px per frame. State 0 follows
        // once y reaches or passes targetY. Example: y 229 and targetY 228 end at 227.
        if (y > targetY) {
          if (y <= targetY) {
            changeState(0, 0);
          } else {
            rope.y -= 2;
            y -= 2;
            if (y <= targetY) {
              changeState(0, 0);
            } else {
              rope.y -= 2;
              y -= 2;
            }
          }
        } else if (y < targetY) {
          if (y >= targetY) {
            changeState(0, 0);
          } else {
            rope.y += 2;
            y += 2;
            if (y >= targetY) {
              changeState(0, 0);
            } else {
              rope.y += 2;
              y += 2;
            }
          }
        } else {
          changeState(0, 0);
        }
        break;
      case 34:
        // The rope moves 4 px per frame toward the player's y. It is clamped to its top s and
        // bottom e, and to y itself, and state 0 follows.
        int s = rope.param >> 16;
        int e = rope.param & 0xFFFF;
        if (rope.y > y) {
          rope.y -= 4;

          if (rope.y <= s) {
            rope.y = s;
            changeState(0, 0);
          } else if (rope.y <= y) {
            rope.y = y;
            changeState(0, 0);
          }
        } else {
          rope.y += 4;
          if (rope.y >= e) {
            rope.y = e;
            changeState(0, 0);
          } else if (rope.y >= y) {
            rope.y = y;
            changeState(0, 0);
          }
        }
        break;
      case 35:
        super.update();

        // At frame 12 the target becomes type 14. The level 3 and level 5 rules below check that
        // type on other items.
        if (frame == 5) {
          MainCanvas.playSound(6);
        }

        if (frame == 12) {
          grabbedTarget.type = 14;
        }
        if (animationDone) {
          changeState(0, 0);
          MainCanvas.game.smoothCamera();
          MainCanvas.game.updateCamera(true);

          // Only hit boxes with index below 100, the low three hitFlags bits clear and a hitSprite
          // value below 255 are changed. hitSpriteBase keeps the value held before the change.
          if (grabbedTarget.param < 100 && (MainCanvas.game.hitFlags[grabbedTarget.param] & 7) == 0 && MainCanvas.game.hitSprite[grabbedTarget.param] < 255) {

            MainCanvas.game.hitSpriteBase[grabbedTarget.param] = MainCanvas.game.hitSprite[grabbedTarget.param];

            // Each current value is remapped by level. Example: on level 0 a value of 3 becomes 5,
            // and entry 1 is also set to 5 with its old value saved in hitSpriteBase[1].
            if (MainCanvas.game.hitSprite[grabbedTarget.param] == 5) {
              if (MainCanvas.levelIndex == 3) {
                MainCanvas.game.hitSprite[grabbedTarget.param] = 0;
                MainCanvas.game.hitSpriteBase[grabbedTarget.param] = 3;
              } else {
                MainCanvas.game.hitSprite[grabbedTarget.param] = 4;
              }
            } else if (MainCanvas.game.hitSprite[grabbedTarget.param] == 4) {
              if (MainCanvas.levelIndex == 4) {
                if (grabbedTarget.param == 0) {
                  MainCanvas.game.hitSprite[grabbedTarget.param] = 0;
                  MainCanvas.game.hitSpriteBase[grabbedTarget.param] = 0;
                } else {
                  if (grabbedTarget.param == 4) {
                    MainCanvas.game.hitSprite[grabbedTarget.param] = 3;
                    MainCanvas.game.hitSpriteBase[grabbedTarget.param] = 4;

                    MainCanvas.game.hitSpriteBase[5] = MainCanvas.game.hitSprite[5];
                    MainCanvas.game.hitSprite[5] = 4;
                    if ((MainCanvas.game.hitLeft[5] + MainCanvas.game.hitRight[5]) / 2 == spawnX && MainCanvas.game.hitBottom[5] - 1 == spawnY) {
                      checkpointType = MainCanvas.game.hitSprite[5];
                    }
                  } else {
                    MainCanvas.game.hitSprite[grabbedTarget.param] = 5;
                  }
                }
              } else {
                MainCanvas.game.hitSprite[grabbedTarget.param] = 5;
              }
            } else if (MainCanvas.game.hitSprite[grabbedTarget.param] == 3) {
              if (MainCanvas.levelIndex == 3) {
                if (MainCanvas.game.items[4].type == 14 && MainCanvas.game.items[2].type == 14) {
                  MainCanvas.game.hitSprite[grabbedTarget.param] = 5;
                  MainCanvas.game.hitSpriteBase[grabbedTarget.param] = 3;
                }
              } else if (MainCanvas.levelIndex == 5) {
                if (MainCanvas.game.items[0].type == 14 && MainCanvas.game.items[1].type == 14) {
                  MainCanvas.game.hitSprite[3] = 5;
                  MainCanvas.game.hitSpriteBase[3] = 5;
                  if ((MainCanvas.game.hitLeft[3] + MainCanvas.game.hitRight[3]) / 2 == spawnX && MainCanvas.game.hitBottom[3] - 1 == spawnY) {
                    checkpointType = MainCanvas.game.hitSprite[3];
                  }
                }
                if (grabbedTarget.param == 1) {
                  MainCanvas.game.hitSprite[grabbedTarget.param] = 5;
                  MainCanvas.game.hitSpriteBase[grabbedTarget.param] = 3;
                } else {
                  MainCanvas.game.hitSprite[grabbedTarget.param] = 0;
                }
              } else {
                MainCanvas.game.hitSprite[grabbedTarget.param] = 0;

                if (MainCanvas.levelIndex == 0) {
                  MainCanvas.game.hitSprite[grabbedTarget.param] = 5;
                  MainCanvas.game.hitSpriteBase[1] = MainCanvas.game.hitSprite[1];
                  MainCanvas.game.hitSprite[1] = 5;
                  if ((MainCanvas.game.hitLeft[1] + MainCanvas.game.hitRight[1]) / 2 == spawnX && MainCanvas.game.hitBottom[1] - 1 == spawnY) {
                    checkpointType = MainCanvas.game.hitSprite[1];
                  }
                }
              }
            } else if (MainCanvas.game.hitSprite[grabbedTarget.param] == 0) {
              if (MainCanvas.levelIndex == 2 || MainCanvas.levelIndex == 4) {
                MainCanvas.game.hitSprite[grabbedTarget.param] = 4;
              } else {
                MainCanvas.game.hitSprite[grabbedTarget.param] = 3;
              }
            }
            // If the changed box's horizontal centre equals spawnX and its bottom minus 1 equals
            // spawnY, checkpointType follows the new value. The facing chosen by reset then
            // changes with it.
            if ((MainCanvas.game.hitLeft[grabbedTarget.param] + MainCanvas.game.hitRight[grabbedTarget.param]) / 2 == spawnX && MainCanvas.game.hitBottom[grabbedTarget.param] - 1 == spawnY) {
              checkpointType = MainCanvas.game.hitSprite[grabbedTarget.param];
            }
          }
        }
        break;
    }
    // In the listed states and whenever collides is false, floor loss is not checked. In other
    // states, no floor 1 px below starts a fall. State 5 narrows the box to 9 px for the test and
    // rebuilds it only when a floor is found.
    boolean skipFloorCheck = false;
    if (!collides || state == 14 || state == 12 || state == 16 || state == 18 || state == 19 || state == 20 || state == 16 || state == 32 || state == 33) {
      skipFloorCheck = true;
    }
    if (skipFloorCheck) {
      return;
    }
    if (state == 5) {
      hitLeft = x - 4;
      hitRight = x + 4;
    }
    if (findFloorY(1) == -1) {
      startFall();
      return;
    } else if (state == 5) {
      updateBox();
    }
  }

  private void startFall() {
    // When leaving a crawl, state is set to 12 first so updateBox builds the standing box. The
    // player then shifts 6 px ahead and 15 px down if that box, moved 6 px ahead and 25 px down,
    // meets no span.
    jumpStartY = y;

    if (state == 5) {
      state = 12;
      updateBox();
      int dx = (facing == 0 ? 6 : -6);
      if (!overlapsPlatform(hitLeft + dx, hitRight + dx, hitTop + 25, hitBottom + 25)) {
        x += dx;
        y += 15;
      }
    }
    changeState(12, 18);
  }

  // Returns the y just above the floor under the hit box, or -1 if there is none to stand on
  private int findFloorY(int below) {
    // The first pass finds the highest span whose x range meets the box and whose y lies from
    // hitTop to hitBottom+below. Each later match must be above the last one found.
    int floorY = 10000;
    short triData[] = MainCanvas.game.triangleData;
    for (int i = 0; i < MainCanvas.game.triangleCount; i++) {
      int rowIdx = i * TRI_STRIDE;
      short ty = triData[rowIdx];
      short txMin = triData[rowIdx + 1];
      short txMax = triData[rowIdx + 2];
      if (hitLeft <= txMax && txMin <= hitRight && ty <= hitBottom + below && ty >= hitTop && ty <= floorY) {
        floorY = ty - 1;
      }
    }
    if (floorY == 10000) {
      return -1;
    }

    int gapLeft = 10000;
    int gapRight = -1;

    // Spans at that floor y that contain x return at once. Otherwise gapRight takes the nearest
    // span end at or left of x, and gapLeft the nearest span start at or right of x.
    for (int i = 0; i < MainCanvas.game.triangleCount; i++) {
      int rowIdx = i * TRI_STRIDE;
      short ty;
      if ((ty = triData[rowIdx]) == floorY + 1) {
        short txMin = triData[rowIdx + 1];
        short txMax = triData[rowIdx + 2];

        if (x >= txMin && x <= txMax) {
          return floorY;
        }

        if (x >= txMax && txMax >= gapRight) {
          gapRight = txMax;
        }

        if (x <= txMin && txMin <= gapLeft) {
          gapLeft = txMin;
        }
      }
    }

    int w = hitRight - hitLeft + 1;

    short rectData[] = MainCanvas.game.rectData;
    for (int i = 0; i < MainCanvas.game.rectCount; i++) {
      int rIdx = i * RECT_STRIDE;
      short bx = rectData[rIdx];
      short blocks = rectData[rIdx + 1];
      short blocke = rectData[rIdx + 2];
      // A wall column crossing the floor y, within w px of a gap edge, sets both gap ends to x and
      // closes the gap.
      if (blocks < floorY && floorY < blocke) {
        if (gapLeft != 10000 && gapLeft - w <= bx && bx <= gapLeft
            || gapRight != -1 && gapRight <= bx && bx <= gapRight + w) {
          if (x < gapLeft) {
            gapLeft = x;
          }
          if (x > gapRight) {
            gapRight = x;
          }
        }
      }
    }

    // Example: spans end at 95 and start at 108 with w 9, so 108 - 95 = 13 > 9 and the player
    // falls. With no span on the right but a wall column at 98, both ends become x, the gap is 0
    // and floorY is returned.
    if (gapLeft - gapRight > w) {
      return -1;
    }

    return floorY;
  }

  private void handleDirection(int input) {
    // The check reads MainCanvas.keys, not input, so it also applies when a stored key is
    // replayed.
    if (MainCanvas.keys == 256) {
      resumeState = 0;
      state = 24;
      MainCanvas.redraw = true;
      return;
    }

    // A key opposite the facing starts the turn in state 1. The key matching the facing starts
    // state 2 only with 4 px of room.
    if (input == 8) {
      if (facing == 0) {
        if (canMove(4)) {
          changeState(2, 2);
        }
      } else {
        changeState(1, 1);
      }
    }
    if (input == 4) {
      if (facing == 0) {
        changeState(1, 1);
      } else {
        if (canMove(4)) {
          changeState(2, 2);
        }
      }
    }

    if (input == 1) {
      if (tryLadder(true)) {
        return;
      }
      if (tryRope()) {
        return;
      }

      changeState(14, 20);
    }
    if (input == 2) {
      if (tryLadder(false)) {
        return;
      }
      if (tryRope()) {
        return;
      }

      if (tryHide()) {
        return;
      }

      // To start a crawl, the state 5 box is tried in place. If walls lie inside it, the player is
      // shifted by findSnapOffset. An offset of 0 here means more than one wall, so x, state and
      // box are restored and nothing starts.
      int oldState = state;
      int oldX = x;
      state = 5;
      updateBox();

      if (!canMove(0)) {
        int xOffset = findSnapOffset();
        if (xOffset == 0) {
          x = oldX;
          state = oldState;
          updateBox();
          return;
        }
        x += xOffset;
      }

      changeState(4, 14);
      return;
    }

    if (input == 16) {
      if (!tryGenerator()) {
        tryInteract();
      }
    }
  }

  /**
   * Returns the push-out for the single wall inside the box, or 0 when there are none or more
   * than one.
   */
  private int findSnapOffset() {
    int snapFlag = 0;
    int hits = 0;

    short rectData[] = MainCanvas.game.rectData;
    for (int i = 0; i < MainCanvas.game.rectCount; i++) {
      int rIdx = i * RECT_STRIDE;
      short bx = rectData[rIdx];
      short blocks = rectData[rIdx + 1];
      short blocke = rectData[rIdx + 2];

      if (hitLeft > bx || bx > hitRight) {
        continue;
      }
      if (blocks > hitBottom || blocke < hitTop) {
        continue;
      }

      // Example: x 100 gives a crawl box of 88..112. A column at 110 with flag 0 gives 110 - 1 -
      // 112 = -3, so x becomes 97 and hitRight 109.
      if (rectData[rIdx + RECT_STRIDE-1] != 1) {
        snapFlag = bx - 1 - hitRight;
      } else {
        snapFlag = bx + 1 - hitLeft;
      }
      hits++;
    }

    if (hits > 1) {
      snapFlag = 0;
    }

    return snapFlag;
  }

  private void handleLadder() {
    if (MainCanvas.keys == 1) {
      if (animation != 7) {
        playAnimation(7);
      }

      // Climbing stops once the box top is within 6 px of the row's first value. Example: hitTop
      // 125 with a value of 120 snaps y to 119 and enters state 19.
      short ey = MainCanvas.game.edgeData[hitIndex];
      if (hitTop - 6 <= ey) {
        y = ey - 1;
        MainCanvas.keys = 0;
        changeState(19, 5);
        return;
      }
      super.update();
      return;
    } else if (MainCanvas.keys == 2) {
      if (animation != 8) {
        playAnimation(8);
      }

      // platformAt gives a row index into triangleData. The descent ends once y+15 reaches that
      // span's y, and the player stands just above it.
      int idx = platformAt(x, y);
      int ty = MainCanvas.game.triangleData[idx * 3];
      if (y + 15 >= ty) {
        y = ty - 1;
        MainCanvas.keys = 0;
        changeState(21, 9);
        return;
      }
      super.update();
      return;
    } else {
      // Sideways keys only change facing: key 4 faces 1 and key 8 faces 0.
      if (MainCanvas.keys == 4) {
        facing = 1;
        return;
      }
      if (MainCanvas.keys == 8) {
        facing = 0;
      }
    }
  }

  public final void reset(boolean hard) {
    // A recorded spawn point takes priority over startX and startY.
    if (spawnX == -1) {
      x = startX;
      y = startY;
    } else {
      x = spawnX;
      y = spawnY;
    }

    ammo[KNIFE] = 4;

    if (hard) {
      unlocked = false;
      ammo[GUN] = 0;
      weapon = KNIFE;
    }
    // -100 keeps the reload check from blocking the first shot after any reset.
    lastUseTime = -100;
    checkpointTime = -100;

    if (hard) {
      startTime = System.currentTimeMillis();
      respawns = 0;
      checkpointType = -1;
    } else {
      respawns++;
    }

    hidden = false;

    // changeState(0, 0) sets collides to true and hidden to false again, and clears hasRetreated
    // on every enemy.
    changeState(0, 0);

    if (!hard) {
      // A hard reset has already set checkpointType to -1 and leaves facing untouched. A soft
      // reset picks 0 for type 5, 1 for type 4, and defaultDirection otherwise.
      if (checkpointType == 5) {
        facing = 0;
      } else if (checkpointType == 4) {
        facing = 1;
      } else {
        facing = defaultDirection;
      }
    }
  }
}
