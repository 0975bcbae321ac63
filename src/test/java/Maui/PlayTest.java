/*
 * Plays level 1-1 (play(0), code 11) with the host's keys. It checks walking, jumping, kicking,
 * pickups, pause, checkpoint messages and the results by polling the GameCanvas's private fields.
 * Each test starts a fresh game with no save, so the start position is always world x 32, y 48.
 * Positions are world pixels. Host.walk re-presses after landings and Host.crossTheGap times the
 * jump over the gap, either of which would otherwise stop a walk.
 */
package Maui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Level 1-1 played through the host's keys. */
public class PlayTest {

    private static int x(GameCanvas game) throws Exception {
        return Host.num(game, "playerWorldX");
    }

    @Test
    public void walkingTurnsFirstScrollsTheWorldAndStopsAtAWall() throws Exception {
        final GameCanvas game = Host.play(0);
        Host.key(Host.LEFT);
        // The first LEFT press only flips the sprite; the world x stays at 32.
        assertEquals("the first press against the facing only turns", DirectGraphics.FLIP_HORIZONTAL, game.player.transform);
        assertEquals(32, x(game));

        Host.press(Host.LEFT);
        Host.waitFor("the wall", () -> x(game) <= 20);
        // Holding on after reaching x 20 shows the wall keeps the player there.
        Thread.sleep(400);
        Host.release(Host.LEFT);
        assertEquals("the wall at column 1 stops the walk", 20, x(game));

        // One tap turns the player back to the right before holding.
        Host.key(Host.RIGHT);
        Host.hold(Host.RIGHT, "a walk to the right", () -> x(game) >= 100);
        assertEquals("the player stays at x 32 while the world scrolls", 32, game.player.x);
        // The screen x stays fixed while mapCol counts the columns scrolled, at least 3 after
        // walking from 20 to 100.
        assertTrue(Host.num(game, "mapCol") >= 3);
    }

    @Test
    public void aJumpRisesAndLands() throws Exception {
        final GameCanvas game = Host.play(0);
        // playerWorldY grows upward, so the highest value seen is the top of the jump.
        final int[] top = {48};
        Host.hold(Canvas.KEY_NUM2, "the landing", () -> {
            top[0] = Math.max(top[0], Host.num(game, "playerWorldY"));
            return top[0] > 48 && Host.landed(game);
        });
        // 80 to 84 is 32 to 36 px above the ground at 48.
        assertTrue("about 36 px up, not more", top[0] >= 80 && top[0] <= 84);
        assertEquals(48, Host.num(game, "playerWorldY"));
    }

    @Test
    public void twoKicksKillTheWalkerAndItsPickupRaisesTheBoneCount() throws Exception {
        final GameCanvas game = Host.play(0);
        final AnimatedSprite walker = ((AnimatedSprite[]) Host.get(game, "walkers"))[0];
        // At x 80 the walker is within kick range.
        Host.hold(Host.RIGHT, "range of the walker", () -> x(game) >= 80);
        Host.key(Canvas.KEY_NUM5);
        // The first kick clears extraHits and hit but leaves the walker active.
        Host.waitFor("the first hit", () -> walker.extraHits == 0 && walker.hit == 0);
        assertEquals("a walker takes a second hit", 1, walker.active);
        Host.key(Canvas.KEY_NUM5);
        // State 2 is the pickup the walker leaves, which the walk then collects.
        Host.waitFor("the pickup", () -> walker.state == 2);
        Host.walk(game, Host.RIGHT, "the pickup", () -> Host.num(game, "boneCount") == 1);
        assertEquals(1, ((byte[]) Host.get(game, "walkerCollected"))[0]);
    }

    @Test
    public void theFlyerAddsALifeAndTheRingGrantsItsGem() throws Exception {
        // With level 11 as the first ring code, this level's ring is type 1 and grants gem 1 only.
        Host.ringCodes(11, 21, 31);
        final GameCanvas game = Host.play(0);
        assertEquals("level 11 is the first code in store c", 1, Host.num(game, "ringType"));

        Host.walk(game, Host.RIGHT, "the flyer", () -> game.lives == 4);
        Host.walk(game, Host.RIGHT, "the ring", () -> Host.num(game, "ringHit") == 1);
        assertEquals(1, Host.num(game, "gem1"));
        assertEquals(0, Host.num(game, "gem2"));
    }

    @Test
    public void hitsCostHitPointsAndTheLastOneALife() throws Exception {
        final GameCanvas game = Host.play(0);
        // The hold stops at the first hit (3 to 2 hit points); the test then only waits, and the
        // new canvas must carry one life fewer, full hit points 3 and start x 32.
        Host.hold(Host.RIGHT, "the walker", () -> game.hitPoints == 2);
        int lives = game.lives;
        Host.waitFor("the level restarted", () -> Host.current() != game && ((GameCanvas) Host.current()).screenState == -1);
        GameCanvas again = (GameCanvas) Host.current();
        assertEquals(lives - 1, again.lives);
        assertEquals(3, again.hitPoints);
        assertEquals(32, x(again));
    }

    @Test
    public void fallingThroughTheGapKills() throws Exception {
        final GameCanvas game = Host.play(0);
        // hidden turning 1 marks the player gone into the gap.
        Host.walk(game, Host.RIGHT, "the fall", () -> Host.num(game, "hidden") == 1);
        int lives = game.lives;
        Host.waitFor("the level restarted", () -> Host.current() != game);
        assertEquals(lives - 1, ((GameCanvas) Host.current()).lives);
    }

    @Test
    public void theSoftKeysPauseAndResume() throws Exception {
        final GameCanvas game = Host.play(0);
        Host.key(Host.LEFT_SOFT);
        assertEquals(1, Host.num(game, "paused"));
        // Holding jump while paused must change neither animTick nor the height 48.
        Host.press(Canvas.KEY_NUM2);
        int tick = Host.num(game, "animTick");
        Thread.sleep(200);
        assertEquals("nothing moves while paused", tick, Host.num(game, "animTick"));
        assertEquals(48, Host.num(game, "playerWorldY"));
        Host.release(Canvas.KEY_NUM2);

        Host.key(Host.RIGHT_SOFT);
        assertEquals(0, Host.num(game, "paused"));
        Host.waitFor("play again", () -> Host.num(game, "animTick") != tick);
    }

    @Test
    public void theCheckpointsShowTheirMessages() throws Exception {
        final GameCanvas game = Host.play(0);
        final AnimatedSprite[] checkpoints = (AnimatedSprite[]) Host.get(game, "checkpoints");
        Host.waitFor("the first message", () -> checkpoints[0].state == 1);
        // Entry i-1 is the x for checkpoint i; entry 2 is unused because checkpoint 3 is reached
        // by crossing the gap and jumping onto raised ground at y 64.
        int[] stops = {108, 200, 0, 400, 508};
        for (int i = 1; i < 6; i++) {
            final int at = stops[i - 1];
            if (i == 3) {
                Host.crossTheGap(game);
                Host.walk(game, Host.RIGHT, "the raised ground", () -> x(game) >= 316);
                Host.waitFor("standing", () -> Host.landed(game));
                Host.key(Canvas.KEY_NUM2);
                Host.waitFor("on the raised ground", () -> Host.landed(game) && Host.num(game, "playerWorldY") == 64);
            } else {
                Host.walk(game, Host.RIGHT, "checkpoint " + i, () -> x(game) >= at);
            }
            final int n = i;
            Host.waitFor("message " + i, () -> checkpoints[n].state == 1);
        }
    }

    @Test
    public void allGemsOpenTheExitAndTheGoalShowsTheResults() throws Exception {
        final GameCanvas game = Host.play(0);
        Host.crossTheGap(game);
        Host.walk(game, Host.RIGHT, "the last gem", () -> Host.num(game, "gemCount") == 10);
        assertEquals("all gems open the exit", 1, Host.num(game, "exitOpen"));
        Host.walk(game, Host.RIGHT, "the goal", () -> Host.num(game, "endPhase") != 0);
        Host.waitFor("the results", () -> game.gameOver == 1 && game.screenState == 0);
        // 150 per gem, 500 per bone, 100 per life and 10 per whole second left: 2 bones, 3 lives
        // and 120500 ms left give 1500 + 1000 + 300 + 1200 = 4000.
        int expected = 10 * 150 + Host.num(game, "boneCount") * 500 + game.lives * 100
                + (int) (((Long) Host.get(game, "timeLeft")).longValue() / 1000) * 10;
        assertEquals(expected, Host.num(game, "levelScore"));
        long left = (Long) Host.get(game, "timeLeft");
        // Longer than a clock step, so a running clock would show it.
        Thread.sleep(1200);
        assertEquals("the clock stopped at the goal", left, ((Long) Host.get(game, "timeLeft")).longValue());
    }
}
