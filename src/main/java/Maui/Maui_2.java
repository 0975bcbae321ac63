/*
 * Runs the MIDlet lifecycle: startApp builds one GameController, and destroyApp saves or deletes
 * the canvas progress by its screen state and lives, or shuts the controller down when no canvas
 * is set. exit runs destroyApp before notifying the platform.
 */
package Maui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Maui_2 extends MIDlet {
    protected GameController controller = null;
    private Display display = null;
    protected GameCanvas canvas = null;

    /**
     * The display is fetched once here so startApp can hand it to the controller.
     */
    public Maui_2() {
        if (this.display == null) {
            this.display = Display.getDisplay(this);
        }
    }

    protected void startApp() {
        // The null check keeps a resumed MIDlet from building a second controller.
        if (this.controller == null) {
            this.controller = new GameController(this.display, this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            // States 2, 3, -2, 4 and 5 bypass this branch and only delete the save.
            if (this.canvas.screenState != 3 && this.canvas.screenState != 2 && this.canvas.screenState != -2 && this.canvas.screenState != 4 && this.canvas.screenState != 5) {
                // A death with lives left is saved with full hit points, as run does, and zero
                // lives deletes the save instead.
                if (this.canvas.player.dead == 1 && this.canvas.lives > 0) {
                    this.canvas.hitPoints = 3;
                } else if (this.canvas.lives == 0) {
                    GameCanvas.deleteSaveData();
                }

                // With lives left, saveRecord runs with first argument 1 and second argument 1, 2
                // and 3 in turn, then the canvas reference is dropped.
                if (this.canvas.lives != 0) {
                    this.canvas.saveRecord((byte)1, (byte)1);
                    this.canvas.saveRecord((byte)1, (byte)2);
                    this.canvas.saveRecord((byte)1, (byte)3);
                    this.canvas = null;
                }
            } else {
                GameCanvas.deleteSaveData();
            }
        } else if (this.controller != null) {
            this.controller.shutdown();
            this.controller = null;
        }

        this.display = null;
        System.gc();
    }

    protected final void exit() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }
}
