/**
 * Popup/notification display state.
 */
public final class Popup {

    /** Whether the popup is currently visible */
    public boolean active;

    /**
     * Clock reading taken by start; update compares elapsed against it, so elapsed minus startTime
     * is how long the popup has been shown.
     */
    public long startTime;

    /** Current time, advanced by each update */
    public long elapsed;

    /** Dialog style/animation mode */
    public int kind;

    /** Text ID or content index */
    public int value;

    /** Mode, type or optional content */
    public int argA;

    /** Key mode or text ID */
    public int argB;

    /** Dialog duration in milliseconds (for timed popups) */
    public int limit;

    /** Page counter */
    public int counter;

    /** Animation/dialog complete flag */
    public boolean finished;

    /** Sprite sheet of the item shown in a message popup */
    public SpriteSheet sprite;

    /**
     * Hides the popup.
     */
    public final void deactivate() {
        this.active = false;
    }

    /**
     * Initializes a popup with the given parameters.
     */
    public final void start(int kind, int value, int argA, int argB, int limit) {
        // Both timestamps start equal, so the age elapsed - startTime begins at zero and grows
        // only by the deltas passed to update, not by later clock readings.
        this.startTime = MainCanvas.getTimeMillis();
        this.elapsed = this.startTime;
        this.kind = kind;
        this.active = true;
        this.value = value;
        this.argA = argA;
        this.argB = argB;
        this.limit = limit;
        // Key state is cleared at start only for key mode 5, one of the two modes that update
        // closes on key 4 or key 8.
        if (argB == 5) {
            MainCanvas.clearKeys();
        }
        // counter is the page index for kind 1 and the phase flag for kind 3, so both kinds begin
        // from zero here.
        this.counter = 0;
        this.finished = false;
    }

    /**
     * Updates popup state each frame.
     */
    public final void update(final long delta) {
        this.elapsed += delta;
        InputState input = MainCanvas.world.input;

        // kind picks the behaviour: 0 and 2 close on a timer, 1 pages through text on key presses,
        // 3 waits for the world to pause and then for a key; any other kind stays active until
        // deactivate.
        switch (this.kind) {
            case 0:
                // Fixed lifetime, strictly over 1000 ms: with 400 ms updates the age goes 400,
                // 800, 1200 and the popup closes on the third update.
                if (this.elapsed - this.startTime > 1000L) {
                    this.active = false;
                }
                return;
            case 1:
                // Paged message: waits for the key selected by argB,
                // then shows the next page or closes.
                switch (this.argB) {
                    // Every mode sets input.rendering while the page waits; the finished block
                    // below clears it again once a key ends the page.
                    case 0:
                        input.rendering = true;
                        if (MainCanvas.isKeyPressed(16)) {
                            this.finished = true;
                        }
                        break;
                    case 1:
                    case 4:
                        input.rendering = true;
                        if (MainCanvas.isKeyPressed(2)) {
                            this.finished = true;
                        }
                        break;
                    case 3:
                    case 13:
                    case 18:
                        input.rendering = true;
                        if (MainCanvas.isKeyPressed(1)) {
                            this.finished = true;
                        }
                        break;
                    case 5:
                    case 8:
                        input.rendering = true;
                        if (MainCanvas.isKeyPressed(4) || MainCanvas.isKeyPressed(8)) {
                            this.finished = true;
                        }
                        break;
                    case 21:
                        input.rendering = true;
                        if (MainCanvas.isKeyPressed(1) || MainCanvas.isKeyPressed(2)) {
                            this.finished = true;
                        }
                        break;
                    default:
                        input.rendering = true;
                        // Unlisted modes accept any key, but only once the popup is over 1000 ms
                        // old; key 16 is released after the press is taken.
                        if (MainCanvas.anyKeyPressed() && this.elapsed - this.startTime > 1000L) {
                            this.finished = true;
                            MainCanvas.releaseKey(16);
                        }
                        break;
                }
                if (this.finished) {
                    input.rendering = false;
                    // counter counts confirmed pages against textRenderer.lineLimit: with
                    // lineLimit 2, confirmations at counter 0 and 1 advance it to 1 and 2, and the
                    // third confirmation closes the popup.
                    if (this.counter >= MainCanvas.textRenderer.lineLimit) {
                        this.active = false;
                        // On close, dirty is cleared and the viewport follows the world input
                        // again; renderItem sets dirty when it retargets the camera for value 999.
                        MainCanvas.viewport.dirty = false;
                        MainCanvas.viewport.follow(MainCanvas.world.input, true);
                    } else {
                        this.counter++;
                        this.finished = false;
                    }
                }
                return;
            case 2:
                // kind 2 lives for limit milliseconds; the test is strictly greater, so a limit of
                // 0 closes on the first update with a positive delta.
                if (this.elapsed - this.startTime > this.limit) {
                    this.active = false;
                }
                return;
            case 3:
                // Waits for the world to pause, then closes on any key.
                if (this.counter == 0) {
                    // Phase 0 only polls isPaused, so keys pressed before the pause are ignored
                    // and closing is possible only from phase 1.
                    if (MainCanvas.world.isPaused()) {
                        this.counter++;
                    }
                } else if (MainCanvas.anyKeyPressed()) {
                    input.rendering = false;
                    this.active = false;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Renders the popup overlay each frame.
     */
    public final void render(Viewport vp) {
        int effectId;
        switch (this.kind) {
            case 0:
                effectId = 0;
                // argA picks a unit name id: 0, 1 and 2 map to 105, 107 and 106, and any other
                // value leaves 0.
                switch (this.argA) {
                    case 0:
                        effectId = 105;
                        break;
                    case 1:
                        effectId = 107;
                        break;
                    case 2:
                        effectId = 106;
                        break;
                }
                MainCanvas.textRenderer.setStyle((byte) 1, 0);
                // Shift binds looser than addition, so x is (vp.x + vp.width) / 2; the icon sits 7
                // px above and the text 7 px below the quarter-height line.
                MainCanvas.textRenderer.drawIcon(122, vp.x + vp.width >> 1, vp.y + (vp.height >> 2) - 7, 12, vp, -1, false);
                String effectStr = String.valueOf(this.value) + FontRenderer.unitName(effectId);
                MainCanvas.textRenderer.drawText(effectStr, vp.x + vp.width >> 1, vp.y + (vp.height >> 2) + 7, 12, vp, -1, false);
                break;
            case 1:
                renderItem(vp);
                break;
            case 2:
                MainCanvas.textRenderer.setStyle((byte) 1, 0);
                // Value 124 is drawn at argA, argB shifted by the camera, and returns before the
                // frame that other values draw.
                if (this.value == 124) {
                    MainCanvas.textRenderer.drawIcon(this.value, this.argA - vp.cameraX, this.argB - vp.cameraY, 12, vp, -1, false);
                    return;
                }
                // For other values the frame goes to argA and to argB minus half a line height, so
                // the line is centred on argB.
                MainCanvas.textRenderer.drawIconAt(this.value, vp.width - 30, vp.height);
                MainCanvas.textRenderer.drawIconFrame(0, this.argA, this.argB - (MainCanvas.textRenderer.lineHeight(-1) >> 1), 8, vp);
                break;
            case 3:
                renderEnd(vp);
                return;
            default:
                return;
        }
    }

    private void renderItem(Viewport vp) {
        short spriteWidth = 0;
        // Value 999 means no item sprite: spriteWidth stays 0, sprite keeps whatever sheet it
        // held, and argA with limit become a camera target when both are non-zero.
        if (this.value == 999) {
            if (this.argA != 0 && this.limit != 0) {
                MainCanvas.viewport.dirty = true;
                MainCanvas.viewport.setTarget(this.argA, this.limit);
            }
        } else {
            // Otherwise value indexes MainCanvas.spriteSheets and argA is the frame; the frame
            // width narrows the space given to drawIconAt and shifts the frame drawn by
            // drawIconFrame right by the same amount.
            this.sprite = MainCanvas.spriteSheets[this.value];
            spriteWidth = this.sprite.frameWidths[this.argA];
        }

        MainCanvas.textRenderer.setStyle((byte) 1, 0);
        MainCanvas.textRenderer.drawIconAt(this.argB,
                MainCanvas.world.hud.width - 16 - spriteWidth,
                MainCanvas.world.hud.height);

        MainCanvas.textRenderer.color = this.counter;
        int popupHeight = MainCanvas.textRenderer.lineHeight(-1) + 36;
        MainCanvas.setColor(0, 0, 0);

        if (this.value == 999) {
            // (vp.height - popupHeight) >> 1 centres the box vertically; the 999 layout is then
            // raised 50 px, and the gold border is raised by the same amount so it stays around
            // the box.
            MainCanvas.fillRectangle(4, vp.y + (vp.height - popupHeight >> 1) - 50, vp.width - 8, popupHeight);
            MainCanvas.textRenderer.drawIconFrame(this.counter, spriteWidth + 10, vp.y - 50, 4, vp);
            MainCanvas.setColor(229, 176, 82);
            MainCanvas.drawRectangle(3, vp.y + (vp.height - popupHeight >> 1) - 1 - 50, vp.width - 6, popupHeight + 2);
        } else {
            // With a sprite the box grows to the frame height when that is taller, so a 60 px
            // frame over a 50 px text box gives a 60 px box.
            int spriteHeight = MainCanvas.spriteSheets[this.value].frameHeights[this.argA];
            if (spriteHeight > popupHeight) {
                popupHeight = spriteHeight;
            }
            MainCanvas.fillRectangle(4, vp.y + (vp.height - popupHeight >> 1), vp.width - 8, popupHeight);
            this.sprite.drawAtViewportOpt(this.argA, vp.y + 5, vp.height - this.sprite.frameHeights[this.argA] >> 1, 0, vp, true);
            MainCanvas.textRenderer.drawIconFrame(this.counter, spriteWidth + 10, vp.y, 4, vp);
            MainCanvas.setColor(229, 176, 82);
            MainCanvas.drawRectangle(3, vp.y + (vp.height - popupHeight >> 1) - 1, vp.width - 6, popupHeight + 2);
        }
    }

    private void renderEnd(Viewport vp) {
        // In phase 0 (world not yet paused) two fixed areas are blacked out and text argB is
        // shown; once update moves counter to 1, text limit is shown instead.
        if (this.counter == 0) {
            MainCanvas.setColor(0, 0, 0);
            MainCanvas.fillRectangle(150, 271, 90, 20);
            MainCanvas.fillRectangle((vp.width >> 1) - 100, vp.y + MainCanvas.panelHeight - 32, 200, 20);

            MainCanvas.textRenderer.setStyle((byte) 1, 0);
            MainCanvas.textRenderer.drawIconAt(this.argB,
                    MainCanvas.viewport.width - 16,
                    MainCanvas.world.hud.height);
            MainCanvas.textRenderer.drawIconFrame(0, MainCanvas.viewport.width >> 1, vp.y, 8, vp);
        } else {
            MainCanvas.textRenderer.setStyle((byte) 1, 0);
            MainCanvas.textRenderer.drawIconAt(this.limit,
                    MainCanvas.viewport.width - 16,
                    MainCanvas.world.hud.height);
            MainCanvas.textRenderer.drawIconFrame(0, MainCanvas.viewport.width >> 1, vp.y, 8, vp);
        }
    }
}
