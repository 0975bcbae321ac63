package Maui;

public final class AnimatedSprite {
    protected short x;
    protected short y;
    protected short width = 0;
    protected short height;
    protected short offsetX;
    protected short offsetY;
    protected short speed;
    protected byte frame;
    private byte frameEnd;
    private byte frameStart;
    protected byte active;
    protected byte flipped;
    protected byte alpha;
    protected byte priority;
    protected byte verticalDir;
    protected byte lives;
    protected byte timer;
    protected byte delay;
    protected byte layer;
    protected byte mirror;
    protected byte rotation;
    protected byte group;
    protected byte kind;
    protected byte status;
    protected byte enabled;
    protected byte flags;

    protected AnimatedSprite(short x, short y, short size) {
        this.x = x;
        this.y = y;
        this.active = 1;
        this.enabled = 1;
    }

    /**
     * The old frame is compared before the increment, so frameEnd itself is shown. For example,
     * range 2..4 plays 2, 3, 4, 2.
     */
    final void nextFrame() {
        if (this.frame++ >= this.frameEnd) {
            this.frame = this.frameStart;
        }

    }

    /**
     * This restarts the animation at start. If start exceeds end, every nextFrame call resets to
     * start.
     */
    final void setFrameRange(byte start, byte end) {
        this.frame = start;
        this.frameStart = start;
        this.frameEnd = end;
    }
}
