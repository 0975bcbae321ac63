/*
 * Drives the game past the end of a level through the Host helpers. Each test first sets the
 * record-store state it relies on, builds a GameCanvas at a level index and plays it with the
 * host's keys. It then polls private fields by reflection until the screen state it expects
 * appears. goOn and next chain one level's results to the next level's canvas, and
 * dieWithTheLastLife sets up the CONTINUE and GAME OVER cases. All tests share one running MIDlet
 * and its in-memory stores, so nothing may be assumed from an earlier test.
 */
package Maui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The level clock, the level changes, NEW RECORD, CONTINUE, GAME OVER and the endings. */
public class AfterLevelTest {

    /**
     * timeLeft is a Long; the tests read it in steps of 1000 per second.
     */
    private static long clock(GameCanvas game) throws Exception {
        return ((Long) Host.get(game, "timeLeft")).longValue();
    }

    /** Confirms the initials that NEW RECORD shows, if it shows. */
    private static void goOn(final GameCanvas game) throws Exception {
        Host.key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        // Returns once the results screen (screenState 0 with gameOver 1) has been left, either
        // for NEW RECORD or for the next level.
        Host.waitFor("the next screen", () -> game.screenState != 0 || game.gameOver != 1);
        // The loop stops when initialPos reaches 4 or the screen leaves NEW RECORD; the 30 ms
        // pause lets the game take each press before the field is read again.
        while (game.screenState == 1 && Host.num(game, "initialPos") < 4) {
            Host.key(Host.RIGHT_SOFT);
            Thread.sleep(30);
        }
    }

    private static GameCanvas next(final GameCanvas game) throws Exception {
        // A level change builds a new GameCanvas, so the old reference is never the next level;
        // screenState -1 is the state playSaved also waits for.
        Host.waitFor("the next level", () -> Host.current() != game && ((GameCanvas) Host.current()).screenState == -1);
        return (GameCanvas) Host.current();
    }

    /** Plays the level into the pit with one life left. */
    private static GameCanvas dieWithTheLastLife(int continues) throws Exception {
        // Lives 1 and no score or gems; level index 1 is Host.CODES[1] = 12, and the walk right
        // ends when hidden turns 1, as in the fall through the gap.
        Host.save(1, 1, continues, 0, 0, 0, 0);
        final GameCanvas game = Host.playSaved(1);
        Host.walk(game, Host.RIGHT, "the fall", () -> Host.num(game, "hidden") == 1);
        return game;
    }

    @Test
    public void theClockCountsDownOnceASecondWhileNotPaused() throws Exception {
        final GameCanvas game = Host.play(0);
        final long start = clock(game);
        Host.waitFor("a second", () -> clock(game) == start - 1000);
        // Timing starts after the first step, so the span measured lies between two steps and not
        // from the level start.
        long at = System.currentTimeMillis();
        Host.waitFor("another second", () -> clock(game) == start - 2000);
        long second = System.currentTimeMillis() - at;
        // The 800–1300 ms window leaves room for the 5 ms polling and the frame pacing.
        assertTrue("about a second: " + second, second > 800 && second < 1300);

        Host.key(Host.LEFT_SOFT);
        long paused = clock(game);
        // 1.5 s is longer than one step, so a running clock would have changed.
        Thread.sleep(1500);
        assertEquals("the clock stops while paused", paused, clock(game));
        Host.key(Host.LEFT_SOFT);
        Host.waitFor("the clock again", () -> clock(game) == paused - 1000);
    }

    @Test
    public void fiveOnTheResultsPlaysTheLevelsInOrderToTheEnding() throws Exception {
        GameCanvas game = Host.play(0);
        // Fourteen passes cover the fifteen codes in Host.CODES; the fifteenth level's results
        // lead to an ending instead.
        for (int i = 1; i < 15; i++) {
            Host.playToTheResults(game);
            goOn(game);
            game = next(game);
            // For example, after the first results (i = 1) the new canvas must hold CODES[1] = 12.
            assertEquals(Host.CODES[i], Host.num(game, "levelId"));
            assertEquals("record 3 follows the level", i, Host.record("b", 3).readByte());
        }
        Host.playToTheResults(game);
        goOn(game);
        final GameCanvas last = game;
        // All three gem flags at 1 give ending screenState 5, any missing gem gives 4.
        final int ending = Host.num(game, "gem1") + Host.num(game, "gem2") + Host.num(game, "gem3") == 3 ? 5 : 4;
        Host.waitFor("the ending", () -> last.screenState == ending);
    }

    /** Plays level 1-3 on a run score to its results and presses 5. */
    private static GameCanvas finishLevel1_3(int runScore) throws Exception {
        // Level index 2 (code 13), three lives and three continues, with the run score passed in.
        Host.save(2, 3, 3, runScore, 0, 0, 0);
        GameCanvas game = Host.playSaved(2);
        Host.playToTheResults(game);
        // Presses 5 directly instead of goOn, so a caller can still see NEW RECORD before any
        // initials are confirmed.
        Host.key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        return game;
    }

    @Test
    public void newRecordOpensAboveTheWorldsRecordAndWritesTheInitials() throws Exception {
        // A run score of 0 stays below 900000, so no NEW RECORD; level 21 is CODES[3], the level
        // after index 2.
        Host.highScore(1, 900000);
        assertEquals("a lower score goes straight on", 21, Host.num(next(finishLevel1_3(0)), "levelId"));
        // Record 1 of store "a" holds three initial bytes and then the score int, which must be
        // unchanged.
        DataInputStream record = Host.record("a", 1);
        record.skipBytes(3);
        assertEquals(900000, record.readInt());

        // Lowering the record to 500 lets a run score of 90000 beat it.
        Host.highScore(1, 500);
        final GameCanvas game = finishLevel1_3(90000);
        Host.waitFor("NEW RECORD", () -> game.screenState == 1);
        int[] keys = {Host.UP, Host.DOWN, Host.DOWN, Host.RIGHT_SOFT, Host.LEFT_SOFT, Host.RIGHT_SOFT, Host.RIGHT, Host.RIGHT_SOFT, Host.UP};
        for (int i = 0; i < keys.length; i++) {
            Host.key(keys[i]);
            Thread.sleep(50);
        }
        assertEquals("B, A, Z confirmed, back to Z, Z again, A, A confirmed, B", 3, Host.num(game, "initialPos"));
        assertEquals(1, Host.num(game, "initialIndex"));
        // Read before confirming, since the next level starts the run score at 0.
        int total = Host.num(game, "totalScore");
        Host.key(Host.RIGHT_SOFT);

        GameCanvas world2 = next(game);
        assertEquals(21, Host.num(world2, "levelId"));
        assertEquals("the run score starts over", 0, Host.num(world2, "totalScore"));
        record = Host.record("a", 1);
        // The three initial bytes entered above, then the run total.
        assertEquals(25, record.readByte());
        assertEquals(0, record.readByte());
        assertEquals(1, record.readByte());
        assertEquals(total, record.readInt());

        // After a restart the menu's first score must show the new world 1 record.
        Host.restart();
        GameController menu = Host.menu();
        assertEquals("HI-SCORE shows it", total, ((int[]) Host.get(menu, "scores"))[0]);
    }

    @Test
    public void continueCountsDownAndYesRestartsTheLevelWithThreeLives() throws Exception {
        final GameCanvas game = dieWithTheLastLife(3);
        Host.waitFor("CONTINUE", () -> game.gameOver == 1 && game.screenState == 2);
        // Continues go from 3 to 2 as soon as CONTINUE is offered.
        assertEquals(2, Host.num(game, "continues"));
        // The jump field holds the countdown shown on CONTINUE.
        final int shown = Host.num(game, "jump");
        assertTrue(shown >= 9);
        Host.waitFor("the count", () -> Host.num(game, "jump") == shown - 1);
        long at = System.currentTimeMillis();
        Host.waitFor("the count", () -> Host.num(game, "jump") == shown - 2);
        long second = System.currentTimeMillis() - at;
        assertTrue("about a second: " + second, second > 800 && second < 1300);

        Host.key(Host.RIGHT_SOFT);
        GameCanvas again = next(game);
        // Yes replays the same level code 12 rather than moving on, and keeps the continue count.
        assertEquals(12, Host.num(again, "levelId"));
        assertEquals(3, again.lives);
        assertEquals(2, Host.num(again, "continues"));
    }

    @Test
    public void noTheCountsEndOrNoContinueLeftShowGameOver() throws Exception {
        final GameCanvas no = dieWithTheLastLife(3);
        Host.waitFor("CONTINUE", () -> no.screenState == 2);
        Host.key(Host.LEFT_SOFT);
        Host.waitFor("GAME OVER", () -> no.screenState == 3);
        // 84 × 14 = 1176 pixels, the size of the image drawn for GAME OVER.
        assertEquals("the GAME OVER image", 84 * 14, ((short[]) Host.get(no, "itemPixels")).length);

        final GameCanvas waited = dieWithTheLastLife(1);
        Host.waitFor("CONTINUE", () -> waited.screenState == 2);
        long at = System.currentTimeMillis();
        Host.waitFor("GAME OVER", () -> waited.screenState == 3);
        // With no key pressed the countdown must run out, which takes over 8 s.
        assertTrue(System.currentTimeMillis() - at > 8000);

        final GameCanvas none = dieWithTheLastLife(0);
        final boolean[] offered = {false};
        Host.waitFor("GAME OVER", () -> {
            // Polling every 5 ms would catch even a short CONTINUE screen, so the flag records
            // whether one appeared.
            offered[0] |= none.screenState == 2;
            return none.gameOver == 1 && none.screenState == 3;
        });
        assertFalse("no continues left: no CONTINUE", offered[0]);
    }

    @Test
    public void theEndingFollowsTheGemsAfterLevel5_3() throws Exception {
        // A high world 5 record keeps NEW RECORD from opening before the ending.
        Host.highScore(5, 900000);
        int[][] gems = {{1, 1, 1}, {1, 0, 1}};
        for (int i = 0; i < 2; i++) {
            // The ring codes name world 1 levels, so level 53 grants no gem and the flags come
            // only from the save.
            Host.ringCodes(11, 12, 13);
            Host.save(14, 3, 3, 0, gems[i][0], gems[i][1], gems[i][2]);
            final GameCanvas game = Host.playSaved(14);
            Host.playToTheResults(game);
            Host.key(javax.microedition.lcdui.Canvas.KEY_NUM5);
            // i = 0 has every gem and expects ending 5; i = 1 lacks gem 2 and expects 4.
            final int ending = 5 - i;
            Host.waitFor("the ending", () -> game.screenState == ending);
        }
    }
}
