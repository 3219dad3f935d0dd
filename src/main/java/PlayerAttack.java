/**
 * Carries out a triggered action on a list of packed targets over two or more ticks. In state 2 it
 * saves the camera position and the collision map flag, then sets state 1 on list-12 projectiles
 * less than 200 px away horizontally whose y is smaller than its own by under 200. It does the
 * same for list-4 creatures within 200 px on both axes, then moves to state 3. In state 3
 * applyTargets runs on each tick until it completes, which sets state 4 and restores the saved
 * camera and flag.
 */
public final class PlayerAttack
extends Creature
{
    public int savedX;
    public int savedY;
	public boolean savedFlag, facingFlag, useCursor;

    public PlayerAttack(final int x, final int y, final byte type) {
        super(x, y, type);
        this.animations = MainCanvas.itemTypes;
        this.sheet = MainCanvas.spriteSheets[5];
    }

    public final void tick(final long elapsed) {
        final Viewport viewport = MainCanvas.viewport;
        final InputState collisionMap = MainCanvas.world.collisionMap;
        switch (this.state) {
            case 2: {
                this.savedX = viewport.cameraX;
                this.savedY = viewport.cameraY;
                this.savedFlag = collisionMap.flag;
                this.state = 3;

                final int projectileCount = MainCanvas.world.entityCounts[12];
                for (int i = 0; i < projectileCount; i++) {
                	final Projectile projectile = (Projectile)MainCanvas.world.entityLists[12][i];
                	if (Math.abs(projectile.x - x) < 200 && y - projectile.y < 200) {
	                    if (y - projectile.y > 0) {
		                    projectile.state = 1;
	                    }
                	}
                }

                final int enemyCount = MainCanvas.world.entityCounts[4];
                for (int i = 0; i < enemyCount; i++) {
                	final Creature target = (Creature)MainCanvas.world.entityLists[4][i];
                	if (Math.abs(target.x - x) < 200 && Math.abs(target.y - y) < 200) {
	                    target.state = 1;
                	}
                }
                return;
            }
            case 3: {
                this.applyTargets();
            }
        }
    }

    /**
     * Sets stunTimer 31 on every list-3 target, then picks the first target in list 5, 15 or 13,
     * or else the last one; for example, entry 0x0003000A is list 3, index 10. With useCursor set,
     * the step waits until the viewport can see that target, and otherwise the camera follows it.
     * A false trigger marks the viewport dirty and stays in state 3 so the next tick retries; on
     * success every target is triggered. With no targets it goes straight to state 4.
     */
    private void applyTargets() {
        final World world = MainCanvas.world;
        final Viewport viewport = MainCanvas.viewport;
        final InputState collisionMap = MainCanvas.world.collisionMap;
        collisionMap.flag = this.facingFlag;
        Actor2 actor = null;
        // each target packs its list number in the high 16 bits and its index in the low 16 bits
        for (int i = 0; i < this.targetCount; ++i) {
            final int entry = this.targets[i];
            final int index = entry & 65535;
            final int group = entry >> 16;
            actor = world.entityLists[group][index];
            if (group == 3) {
                ((Enemy) actor).stunTimer = 31;
            }
        }
        for (int i = 0; i < this.targetCount; ++i) {
            final int entry = this.targets[i];
            final int index = entry & 65535;
            final int group = entry >> 16;
            actor = world.entityLists[group][index];
            if (group == 5 || group == 15 || group == 13) {
                break;
            }
        }
        if (actor != null) {
        	if (useCursor) {
	            if (!viewport.isVisible(actor.x - (viewport.width >> 1), actor.y - (viewport.height >> 1) - 8, 16, 16)) {
	            	return;
	            }
	        } else viewport.follow(actor);

            if (!actor.trigger()) {
            	viewport.dirty = true;
                return;
            }
            for (int k = 0; k < this.targetCount; ++k) {
                final int entry = this.targets[k];
                final int index = entry & 65535;
                world.entityLists[entry >> 16][index].trigger();
            }
        }
        this.state = 4;
        viewport.dirty = false;
        viewport.scrollTo(savedX, savedY);
        collisionMap.flag = this.savedFlag;
        collisionMap.setMode(0);
    }

    public final void reset() {
        this.state = 0;
        this.hit(4);
    }

	/**
	 * Reads two booleans in this order, so the data must hold facingFlag before useCursor.
	 */
	public final void loadFlags() {
        facingFlag = MainCanvas.readBoolean();
        useCursor = MainCanvas.readBoolean();
	}
}
