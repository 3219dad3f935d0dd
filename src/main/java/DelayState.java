/**
 * Timer/pause state for delays.
 * Manages timed pauses with various visual feedback modes.
 */
public final class DelayState extends Creature {
    /** Display mode used while active */
    public int option;

    /** Flag read from the stream */
    public boolean flagged;

    /** Byte read from the stream */
    public byte byteA;

    /** Byte read from the stream */
    public byte byteB;

    /** Elapsed time tracker */
    public long elapsed;

    // region Constructor

    /**
     * Constructs a new DelayState.
     */
    public DelayState(int x, int y, byte pauseId) {
        super(x, y, pauseId);
        // Every delay uses sprite sheet 9.
        this.effectType = MainCanvas.effectTypes;
        this.sheet = MainCanvas.spriteSheets[9];
    }

    // endregion

    // region State Reading

    /**
     * Reads state fields from stream.
     */
    @Override
    public final void readState() {
        this.option = MainCanvas.readByte();
        this.flagged = MainCanvas.readBoolean();
        this.byteA = MainCanvas.readByte();
        this.byteB = MainCanvas.readByte();
    }

    // endregion

    // region State Checks

    /**
     * A delay is never busy.
     */
    @Override
    public final boolean isBusy() {
        return false;
    }

    // endregion

    // region Update

    /**
     * Updates the delay state and its animation.
     */
    @Override
    public final void updateState(final long delta) {
        // States 0 and 1 play an intro animation and then enter the active state 2. State 3 is a
        // timed wait that returns to 2.
        switch (this.state) {
            case 0:
                // Play animation 1, then become active
                animate(1, delta);
                if (isFinished()) {
                    MainCanvas.playSound(3);
                    this.state = 2;
                }
                break;
            case 1:
                // Play animation 0, then become active
                if (super.soundId != 0) {
                    MainCanvas.playSound(4);
                }
                animate(0, delta);
                if (isFinished()) {
                    this.state = 2;
                }
                break;

            case 2:
                // Active delay display
                switch (this.option) {
                    case 0:
                        // With a zero count, animation 3 is shown without advancing.
                        if (this.count == 0) {
                            animate(3);
                        } else {
                            animate(3, delta);
                        }
                        break;
                    case 1:
                        animate(2);
                        break;
                }
                break;
            case 3:
                // Wait before becoming active again
                this.elapsed += delta;
                // After a 2500 ms wait, elapsed is at least 2500, so the next checkReady skips the
                // busy check.
                if (this.elapsed >= 2500L) {
                    this.state = 2;
                }
                break;
            default:
                break;
        }
    }

    // endregion

    // region Progress

    /**
     * Mark delay as ready for progression.
     */
    public final void setReady() {
        this.state = 2;
    }

    /**
     * Check if delay is ready to progress.
     */
    public final boolean checkReady() {
        if (this.state == 2) {
            // The wait is entered at most once until elapsed is reset here. Later calls return
            // true even while entities are busy.
            if (anyBusy() && this.elapsed < 2000L) {
                // Still busy: wait and show a notice
                this.state = 3;
                this.elapsed = 0L;
                MainCanvas.world.spawnEffect(2, 31,
                        MainCanvas.viewport.width >> 1,
                        MainCanvas.viewport.y + (MainCanvas.viewport.height >> 1) - 15,
                        2000);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Check if any entity in the delay is busy.
     */
    public final boolean anyBusy() {
        World world = MainCanvas.world;
        for (int i = 0; i < super.count; i++) {
            int actorIdx = ((Actor2) this).ids[i];
            // Each id packs a group in the high 16 bits and a slot in the low 16 bits: 0x00020005
            // selects actors[2][5].
            int slot = actorIdx & 0xFFFF;
            Actor2 entity = world.actors[actorIdx >> 16][slot];

            if (entity.isBusy()) {
                return true;
            }

            // An entity in state 3 also counts as busy.
            if (entity.state == 3) {
                return true;
            }
        }
        return false;
    }

    // endregion
}
