/**
 * Plays a one-shot effect: setPosition places it and sets state 1, and tick advances the animation
 * until finished() is true, then returns to state 0 at frame 0. paint skips state 0 and draws each
 * packed part of the current frame twice, the second copy flipped and set just right of the first.
 */
public final class AnimatedSprite extends Creature {

    public AnimatedSprite() {
        super(0, 0, (byte) 0);
        this.sheet = MainCanvas.spriteSheets[9];
        this.animations = MainCanvas.effectTypes;
        this.state = 0;
    }

    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
        this.state = 1;
    }

    public final void tick(final long elapsed) {
        if (this.state == 0) {
            return;
        }
        this.advance(7, elapsed);
        if (this.finished()) {
            this.state = 0;
            this.setFrame(0);
        }
    }

    public final void paint(final Viewport viewport) {
        if (this.state == 0) {
            return;
        }
        if (this.sheet == null) {
            return;
        }
        final Frame frameData = this.animations[this.type].frames[this.frameIndex];
        final int[] packed = frameData.packed;
        // each part is drawn twice, the second copy mirrored beside the first
        for (int k = 0; k < frameData.count; ++k) {
            final int entry = packed[k];
            final int frameID = entry & 0xFF;
            // The low byte of each entry picks the sheet frame, and the next two bytes are signed
            // offsets, so 0xF6 becomes -10.
            byte offsetX = (byte) (entry >> 8 & 0xFF);
            byte offsetY = (byte) (entry >> 16 & 0xFF);
            int drawX = this.x + offsetX;
            if ((this.flags & 0x1) != 0x0) {
                // With flag bit 0 set the part is flipped about x, so its right edge sits offsetX
                // to the left of x.
                drawX = this.x - (offsetX + this.sheet.frameWidths[frameID]);
            }
            this.sheet.drawAtViewport(frameID, drawX, y + offsetY, this.flags, viewport);
            final int mirroredX = drawX + this.sheet.frameWidths[frameID];
            this.sheet.drawAtViewport(frameID, mirroredX, y + offsetY, this.flags ^ 0x1, viewport);
        }
    }
}
