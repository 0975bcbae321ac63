package Maui;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator with no window and plays it through the host's key path. */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static Maui_2 midlet;

    /** Starts the MIDlet once per test JVM and returns it. */
    static synchronized Maui_2 start() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Maui.Maui_2"});
            midlet = (Maui_2) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * Ends the current screen and builds a fresh game at levelIndex with no save, the way NEW
     * GAME and the level changes build one, then waits for play.
     */
    static GameCanvas play(int levelIndex) throws Exception {
        start();
        waitFor("the title", () -> current() != null);
        Displayable shown = current();
        if (shown instanceof GameController) {
            ((GameController) shown).shutdown();
        } else {
            ((GameCanvas) shown).gameOver = -1;
        }
        Thread.sleep(100);
        GameCanvas.deleteSaveData();
        final GameCanvas game = new GameCanvas(Display.getDisplay(midlet), midlet, (byte) levelIndex, (byte) 1, (byte) 1);
        midlet.canvas = game;
        waitFor("play", () -> game.screenState == -1 && current() == game);
        return game;
    }

    /** Holds a key down until the condition holds. */
    static void hold(int key, String what, Condition condition) throws Exception {
        press(key);
        try {
            waitFor(what, condition);
        } finally {
            release(key);
        }
    }

    /**
     * Walks with the key until the condition holds, pressing it again whenever the player stands,
     * since a landing after a fall stops a walk.
     */
    static void walk(GameCanvas game, int key, String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.holds()) {
                if (landed(game)) {
                    press(key);
                    Thread.sleep(15);
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out walking to " + what + state());
                }
                Thread.sleep(2);
            }
        } finally {
            release(key);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void key(int key) throws InterruptedException {
        press(key);
        Thread.sleep(20);
        release(key);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + state());
            }
            Thread.sleep(5);
        }
    }

    static boolean landed(GameCanvas game) throws Exception {
        return num(game, "actionState") == 0 && num(game, "jump") == 0;
    }

    /** From standing in level 1-1, walks to the gap and jumps it. */
    static void crossTheGap(final GameCanvas game) throws Exception {
        walk(game, RIGHT, "the edge of the gap", () -> num(game, "playerWorldX") >= 228);
        waitFor("standing", () -> landed(game));
        press(javax.microedition.lcdui.Canvas.KEY_NUM3);
        release(javax.microedition.lcdui.Canvas.KEY_NUM3);
        waitFor("the landing", () -> num(game, "playerWorldX") > 272 && landed(game));
    }

    private static String state() throws Exception {
        if (!(current() instanceof GameCanvas)) {
            return "";
        }
        GameCanvas game = (GameCanvas) current();
        String[] names = {"playerWorldX", "playerWorldY", "actionState", "jump", "gemCount", "boneCount", "paused", "endPhase"};
        StringBuilder text = new StringBuilder(" (screen " + game.screenState + ", gameOver " + game.gameOver + ", lives " + game.lives + ", hit points " + game.hitPoints);
        for (int i = 0; i < names.length; i++) {
            text.append(", ").append(names[i]).append(' ').append(num(game, names[i]));
        }
        return text.append(')').toString();
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static boolean storeExists(String name) {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
