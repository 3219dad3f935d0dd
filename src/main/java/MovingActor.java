/**
 * A creature that, once triggered, moves 6 px every 90 ms from its y toward a target y. It hits
 * creatures in world list 16 around it with a hit type chosen by its motion, and it drags the
 * world's collision cursor along when that cursor's kind is 23. trigger aims it at targetY and
 * shows a 2000-ms effect at the viewport centre; reset puts it back at its start in state 0. On
 * arrival it snaps to the target, returns to state 0, releases key bits 1 and 2 and puts the
 * cursor in mode 0.
 */
public final class MovingActor extends Creature {

    public int startX;
    public int startY;
    public int topY;
    public int targetY;
    public int targetPos;
    public InputState cursor;
    public byte kind;

    /**
     * topY and targetY bound the vertical range of hitNearby, and targetY is also where trigger
     * sends the actor.
     */
    public MovingActor(final int x, final int y, final byte type, final int topY, final int targetY, final byte kind) {
        super(x, y, type);
        this.cursor = MainCanvas.world.collisionMap;
        this.topY = topY;
        this.targetY = targetY;
        this.animations = MainCanvas.itemTypes;
        this.sheet = MainCanvas.spriteSheets[5];
        this.startX = x;
        this.startY = y;
        this.kind = kind;
    }

    public final boolean trigger() {
        setTarget(this.targetY);
        MainCanvas.world.spawnEffect(2, 118, MainCanvas.viewport.width >> 1, MainCanvas.viewport.top + (MainCanvas.viewport.height >> 1) - 15, 2000);
        return true;
    }

    public final void setTarget(final int targetPos) {
        this.targetPos = targetPos;
        this.state = 1;
    }

    public final void reset() {
        this.state = 0;
        this.x = this.startX;
        this.y = this.startY;
    }

    private void hitNearby(final int hitType) {
        final int creatureCount = MainCanvas.world.entityCounts[16];
        for (int i = 0; i < creatureCount; ++i) {
            final Creature creature = (Creature) MainCanvas.world.entityLists[16][i];
            // Hits creatures within 44 px horizontally and with y from topY - 50 to targetY.
            // Creatures whose type equals hitType are left alone.
            if (creature.x >= this.x - 44 && creature.x <= this.x + 44 && creature.y >= topY - 50 && creature.y <= targetY) {
                if (creature.type != hitType) {
                    creature.hit(hitType);
                }
            }
        }
    }

    /**
     * In state 0 it stays put, hitting with 21 when isAligned is true and with 18 otherwise, and
     * only animates. In state 1 the ticks add up in elapsed, and it moves once the sum passes 90
     * ms, with the remainder dropped: with 50-ms ticks it moves every second tick.
     */
    public final void tick(long elapsed) {
        int direction;
        if (this.state != 0) {
            elapsed += this.elapsed;
            this.elapsed = elapsed;
            if (this.elapsed > 90L) {
                this.elapsed = 0L;
                direction = 0;
            } else {
                return;
            }
        } else {
            if (isAligned()) {
                hitNearby(21);
            } else {
                hitNearby(18);
            }
            advance(16, elapsed);
            return;
        }
        // As y increases, say from 100 toward 112, it steps to 106 and hits with 20, then reaches
        // 112, snaps, stops and hits with 18; as y decreases, each step hits with 19.
        if (this.y < this.targetPos) {
            this.y += 6;
            if (this.cursor.kind == 23) {
                cursor.y = this.y;
                this.cursor.refresh();
            }
            if (this.y >= this.targetPos) {
                this.y = this.targetPos;
                this.state = 0;
                if (this.cursor.kind == 23) {
                    MainCanvas.releaseKey(1);
                    MainCanvas.releaseKey(2);
                    cursor.y = this.y ;
                    cursor.setMode(0);
                    this.cursor.refresh();
                }
                hitNearby(18);
                return;
            }
        }
        if (this.y > this.targetPos) {
            direction = 1;
            this.y -= 6;
            if (this.cursor.kind == 23) {
                cursor.y = this.y;
                this.cursor.refresh();
            }
            if (this.y <= this.targetPos) {
                this.y = this.targetPos;
                this.state = 0;
                if (this.cursor.kind == 23) {
                    MainCanvas.releaseKey(1);
                    MainCanvas.releaseKey(2);
                    cursor.y = this.y;
                    cursor.setMode(0);
                    this.cursor.refresh();
                }
                hitNearby(18);
                return;
            }
        } else {
            direction = 0;
        }
        if (direction != 0) {
            hitNearby(19);
            return;
        }
        hitNearby(20);
    }
}
