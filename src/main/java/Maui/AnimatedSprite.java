/*
 * Keeps a sprite's position, movement bounds and steps, and byte status flags, and loops its
 * animation frame through an inclusive range set by setFrameRange and advanced by nextFrame.
 */
package Maui;

public final class AnimatedSprite {
    protected short x;
    protected short y;
    protected short transform = 0;
    protected short maxY;
    protected short minY;
    protected short minX;
    protected short maxX;
    protected byte frame;
    private byte frameEnd;
    private byte frameStart;
    protected byte active;
    protected byte stepX;
    protected byte stepY;
    protected byte horizontalDir;
    protected byte verticalDir;
    protected byte ticks;
    protected byte timer;
    protected byte width;
    protected byte height;
    protected byte effect;
    protected byte hit;
    protected byte invisible;
    protected byte fallen;
    protected byte dead;
    protected byte extraHits;
    protected byte state;

    protected AnimatedSprite(short x, short y, short size) {
        this.x = x;
        this.y = y;
        this.active = 1;
        this.extraHits = 1;
    }

    final void nextFrame() {
        // The old frame is compared before the increment, so with start 2 and end 4 the frames run
        // 2, 3, 4 and then back to 2.
        if (this.frame++ >= this.frameEnd) {
            this.frame = this.frameStart;
        }

    }

    final void setFrameRange(byte start, byte end) {
        this.frame = start;
        this.frameStart = start;
        this.frameEnd = end;
    }
}
