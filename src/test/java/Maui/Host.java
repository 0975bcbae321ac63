package Maui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/** Runs the MIDlet in MicroEmulator with no window, held as the window is, and plays it through the host's key path. */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static Maui_2 midlet;

    /** Starts the MIDlet once per test JVM, at the window's pace (stubs/PhoneWindow.java), and returns it. */
    static synchronized Maui_2 start() {
        if (midlet == null) {
            EventDispatcher.maxFps = 15;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Maui.Maui_2"});
            midlet = (Maui_2) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Waits for the title, lets the bounce end and opens the menu with a key. */
    static GameController menu() throws Exception {
        start();
        waitFor("the title", () -> current() instanceof GameController);
        final GameController menu = (GameController) current();
        waitFor("the bounce", () -> num(menu, "bounceCount") == 3);
        key(javax.microedition.lcdui.Canvas.KEY_NUM0);
        waitFor("the menu", () -> num(menu, "menuActive") == 1);
        return menu;
    }

    /** Starts the MIDlet anew, as the phone does: the running one is destroyed first. */
    static Maui_2 restart() throws Exception {
        start();
        Displayable shown = current();
        Object emulator = MIDletBridge.getMicroEmulator();
        Method startMidlet = emulator.getClass().getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(emulator, Maui_2.class, MIDletBridge.getMIDletAccess());
        if (shown instanceof GameCanvas) {
            // the phone ends the old game's threads with the old MIDlet
            ((GameCanvas) shown).gameOver = -1;
        }
        midlet = (Maui_2) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** A fresh game at levelIndex with no save. */
    static GameCanvas play(int levelIndex) throws Exception {
        start();
        GameCanvas.deleteSaveData();
        return playSaved(levelIndex);
    }

    /**
     * Ends the current screen and builds a game at levelIndex on the save there is, the way NEW
     * GAME and the level changes build one, then waits for play.
     */
    static GameCanvas playSaved(int levelIndex) throws Exception {
        start();
        waitFor("the title", () -> current() != null);
        Displayable shown = current();
        Thread old = (Thread) get(shown, shown instanceof GameController ? "thread" : "gameThread");
        if (shown instanceof GameController) {
            ((GameController) shown).shutdown();
        } else {
            ((GameCanvas) shown).gameOver = -1;
        }
        if (old != null) {
            old.join(10000);
        }
        final GameCanvas game = new GameCanvas(Display.getDisplay(midlet), midlet, (byte) levelIndex, (byte) 1, (byte) 1);
        midlet.canvas = game;
        waitFor("play", () -> game.screenState == -1 && current() == game);
        return game;
    }

    /** Writes store "b" in the game's layout: the run state, no collected flags, the level. */
    static void save(int levelIndex, int lives, int continues, int totalScore, int gem1, int gem2, int gem3) throws Exception {
        start();
        GameCanvas.deleteSaveData();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(lives);
        out.writeByte(3);
        out.writeLong(300000);
        out.writeInt(0);
        out.writeInt(totalScore);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(continues);
        out.writeByte(CODES[levelIndex]);
        out.write(new byte[] {0, 0, 0, (byte) gem2, (byte) gem3, (byte) gem1});
        RecordStore store = RecordStore.openRecordStore("b", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.addRecord(new byte[4], 0, 4);
        store.addRecord(new byte[] {(byte) levelIndex}, 0, 1);
        store.closeRecordStore();
    }

    static final byte[] CODES = {11, 12, 13, 21, 22, 23, 31, 32, 33, 41, 42, 43, 51, 52, 53};

    /** Overwrites a world's record in store "a", in the game's layout. */
    static void highScore(int world, int score) throws Exception {
        start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {12, 0, 20});
        out.writeInt(score);
        RecordStore store = RecordStore.openRecordStore("a", false);
        store.setRecord(world, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Writes the three level codes of store "c" whose rings grant gems 1, 2 and 3. */
    static void ringCodes(int first, int second, int third) throws Exception {
        start();
        byte[] codes = {(byte) first, (byte) second, (byte) third};
        RecordStore store = RecordStore.openRecordStore("c", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(codes, 0, 3);
        } else {
            store.setRecord(1, codes, 0, 3);
        }
        store.closeRecordStore();
    }

    static DataInputStream record(String name, int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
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
        try {
            waitFor(what, () -> {
                if (landed(game)) {
                    press(key);
                    Thread.sleep(15);
                }
                return condition.holds();
            });
        } finally {
            release(key);
        }
    }

    static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses and releases a key, and returns once the game has taken both. */
    static void key(int key) throws InterruptedException {
        press(key);
        Thread.sleep(20);
        release(key);
        CountDownLatch taken = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(taken::countDown);
        taken.await(5, TimeUnit.SECONDS);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + state());
            }
            Thread.sleep(5);
        }
    }

    /** Standing still: a key pressed in the same tick as a walk ends would jump with its speed. */
    static boolean landed(GameCanvas game) throws Exception {
        return num(game, "actionState") == 0 && num(game, "jump") == 0 && num(game, "moveSpeed") == 0;
    }

    /**
     * From the start, walks to the level's gap, waits until the bone in it sinks and jumps it.
     */
    static void crossTheGap(final GameCanvas game) throws Exception {
        byte[][] map = (byte[][]) get(game, "tileMap");
        int ground = map.length - 1 - num(game, "playerWorldY") / 16;
        int gap = 2;
        while (map[ground][gap] != 0) {
            gap++;
        }
        final int edge = 16 * gap - 32, far = 16 * gap + 16;
        walk(game, RIGHT, "the edge of the gap", () -> num(game, "playerWorldX") >= edge);
        waitFor("standing", () -> landed(game));
        final AnimatedSprite bone = ((AnimatedSprite[]) get(game, "bones"))[0];
        waitFor("the bone sinking", () -> bone.verticalDir == -1 && bone.y > 90);
        press(javax.microedition.lcdui.Canvas.KEY_NUM3);
        release(javax.microedition.lcdui.Canvas.KEY_NUM3);
        waitFor("the landing", () -> num(game, "playerWorldX") > far && landed(game));
    }

    /** Crosses the gap, takes every gem, jumping the crystals, and walks into the goal. */
    static void playToTheResults(final GameCanvas game) throws Exception {
        crossTheGap(game);
        final AnimatedSprite[] crystals = (AnimatedSprite[]) get(game, "crystals");
        final int gems = ((AnimatedSprite[]) get(game, "gems")).length;
        walk(game, RIGHT, "the goal", () -> {
            for (int i = 0; crystals != null && i < crystals.length; i++) {
                int ahead = crystals[i].x - game.player.x;
                if (ahead >= 32 && ahead <= 40 && num(game, "actionState") == 1) {
                    press(javax.microedition.lcdui.Canvas.KEY_NUM3);
                    release(javax.microedition.lcdui.Canvas.KEY_NUM3);
                }
            }
            return num(game, "gemCount") == gems && num(game, "endPhase") != 0;
        });
        waitFor("the results", () -> game.gameOver == 1 && game.screenState == 0);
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
