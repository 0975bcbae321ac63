/*
 * Checks the title, the menu and what quitting keeps by sending keys to GameController and reading
 * its private fields by reflection. Most tests set store "b" and then restart the MIDlet, so the
 * menu is built on the save state just written. Host.menu waits out the title bounce and opens the
 * menu. choose and handedOver then follow a selection to the GameCanvas the MIDlet holds. Menu
 * entries are numbered 0 to 5, with 0 (RESUME) reachable only while a save exists.
 */
package Maui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title, the menu and its entries, and what leaving the MIDlet keeps. */
public class MenuTest {

    /**
     * Tests that call save or deleteSaveData before any Host helper need the emulator's record
     * stores running first.
     */
    @Before
    public void startTheHost() {
        Host.start();
    }

    private static int selection(GameController menu) throws Exception {
        return Host.num(menu, "selection");
    }

    private static GameCanvas choose(GameController menu) throws Exception {
        Host.key(Canvas.KEY_NUM5);
        return handedOver();
    }

    /** A new GameCanvas shows itself before the menu hands it to the MIDlet, which destroyApp reads. */
    private static GameCanvas handedOver() throws Exception {
        Host.waitFor("a game canvas", () -> Host.current() != null && Host.current() == Host.start().canvas);
        return (GameCanvas) Host.current();
    }

    @Test
    public void anyKeyOpensTheMenuAndNewGameDeletesTheSaveAndShowsLevel1_1() throws Exception {
        // Level index 4 with two lives, so a RESUME entry exists.
        Host.save(4, 2, 3, 0, 0, 0, 0);
        Host.restart();
        GameController menu = Host.menu();
        assertEquals("RESUME is shown and chosen first while there is a save", 0, selection(menu));
        Host.key(Host.DOWN);
        assertEquals(1, selection(menu));

        GameCanvas game = choose(menu);
        // A NEW GAME canvas starts at screenState -2, unlike the -1 that playSaved waits for.
        assertEquals(-2, game.screenState);
        // NEW GAME ignores the saved level index 4 and starts at CODES[0] = 11.
        assertEquals(11, Host.num(game, "levelId"));
        assertFalse("NEW GAME deletes the save", Host.storeExists("b"));
    }

    @Test
    public void theMenuWrapsAndHidesResumeWithoutASave() throws Exception {
        // With no save, selection runs 1 to 5 and wraps between them.
        GameCanvas.deleteSaveData();
        Host.restart();
        GameController menu = Host.menu();
        assertEquals("NEW GAME is the first entry", 1, selection(menu));
        Host.key(Host.UP);
        assertEquals("up past NEW GAME wraps to EXIT", 5, selection(menu));
        // KEY_NUM8 and KEY_NUM2 move down and up like the arrow keys.
        Host.key(Canvas.KEY_NUM8);
        assertEquals("down past EXIT wraps to NEW GAME", 1, selection(menu));
        Host.key(Canvas.KEY_NUM2);
        assertEquals(5, selection(menu));
        Host.key(Host.DOWN);

        // With a save the range widens to 0 to 5, so UP from RESUME wraps to EXIT.
        Host.save(0, 3, 3, 0, 0, 0, 0);
        Host.restart();
        menu = Host.menu();
        Host.key(Host.UP);
        assertEquals("with a save, up past RESUME wraps to EXIT", 5, selection(menu));
        Host.key(Host.DOWN);
        assertEquals(0, selection(menu));
    }

    @Test
    public void leavingDuringPlaySavesTheRunAndResumeGoesOnWithIt() throws Exception {
        // play(1) starts level code 12 with no save, so only what the run does gets written.
        final GameCanvas game = Host.play(1);
        Host.walk(game, Host.RIGHT, "two gems", () -> Host.num(game, "gemCount") == 2);
        // Lives and hit points are read once the player stands, so the saved values match.
        Host.waitFor("standing", () -> Host.landed(game));
        int lives = game.lives, hitPoints = game.hitPoints;
        // Restarting destroys the running MIDlet mid-level, which must write the run to store "b".
        Host.restart();
        assertEquals("record 3 holds the level", 1, Host.record("b", 3).readByte());

        GameController menu = Host.menu();
        assertEquals(0, selection(menu));
        final GameCanvas resumed = choose(menu);
        Host.waitFor("play", () -> resumed.screenState == -1);
        assertEquals(12, Host.num(resumed, "levelId"));
        assertEquals(lives, resumed.lives);
        assertEquals(hitPoints, resumed.hitPoints);
        assertEquals(2, Host.num(resumed, "gemCount"));
        // The flags of the two gems taken must be set, 1 + 1 = 2, so they do not reappear.
        byte[] taken = (byte[]) Host.get(resumed, "gemCollected");
        assertEquals("the gems taken before stay taken", 2, taken[0] + taken[1]);
    }

    @Test
    public void leavingAtATitleOrAtGameOverDeletesTheSave() throws Exception {
        Host.save(0, 3, 3, 0, 0, 0, 0);
        GameController menu = Host.menu();
        // The left soft key leads to a new GameCanvas; restarting while it shows must leave no
        // store "b".
        Host.key(Host.LEFT_SOFT);
        handedOver();
        Host.restart();
        assertFalse(Host.storeExists("b"));

        // One life and no continues, so the fall goes straight to GAME OVER.
        Host.save(1, 1, 0, 0, 0, 0, 0);
        final GameCanvas game = Host.playSaved(1);
        Host.walk(game, Host.RIGHT, "the fall", () -> Host.num(game, "hidden") == 1);
        Host.waitFor("GAME OVER", () -> game.screenState == 3);
        Host.restart();
        assertFalse(Host.storeExists("b"));
    }

    @Test
    public void thePanelsOpenAndCloseBackToTheMenu() throws Exception {
        GameCanvas.deleteSaveData();
        Host.restart();
        final GameController menu = Host.menu();
        // Each pass moves one entry further down from NEW GAME and opens that panel; closers holds
        // the key that closes each.
        int[] stages = {8, 9, 7};
        int[] closers = {Canvas.KEY_NUM5, Host.LEFT_SOFT, Host.LEFT_SOFT};
        for (int i = 0; i < 3; i++) {
            Host.key(Host.DOWN);
            Host.key(Canvas.KEY_NUM5);
            final int stage = stages[i];
            // slideOffset 9 with stepFlag 0 means the panel has finished opening before the close
            // key is sent.
            Host.waitFor("panel " + stage, () -> Host.num(menu, "stage") == stage && Host.num(menu, "slideOffset") == 9
                    && Host.num(menu, "stepFlag") == 0);
            if (stage == 8) {
                assertArrayEquals("the seeded records are MAU", new byte[] {12, 0, 20}, ((byte[][]) Host.get(menu, "records"))[0]);
                assertEquals(500, ((int[]) Host.get(menu, "scores"))[4]);
            }
            Host.key(closers[i]);
            // Every panel must return to stage 6, the stage the next pass starts from.
            Host.waitFor("the menu again", () -> Host.num(menu, "stage") == 6);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameCanvas.deleteSaveData();
        final Maui_2 midlet = Host.restart();
        GameController menu = Host.menu();
        // UP from NEW GAME wraps to EXIT, which 5 then chooses.
        Host.key(Host.UP);
        Host.key(Canvas.KEY_NUM5);
        // The emulator's current MIDlet changes once this one has ended.
        Host.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(1, Host.num(menu, "stopped"));
        assertEquals(null, midlet.controller);
        assertNotSame(menu, Host.current());
    }
}
