package Maui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

final class RefreshThread extends Thread {
    private final GameCanvas owner;

    RefreshThread(GameCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        // This is the once-per-second level clock. While not paused and with time left, it lowers
        // the time left by 1000 ms.
        while(this.owner.gameOver == 0 && GameCanvas.getEndPhase(this.owner) == 0) {
            if (GameCanvas.getPaused(this.owner) == 0 && GameCanvas.getTimeLeft(this.owner) > 0L) {
                GameCanvas.lowerTimeLeft(this.owner, 1000L);
            }

            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }

        while(this.owner.gameOver == 1) {
            if (this.owner.screenState == 2 && GameCanvas.getContinueCount(this.owner) > 0) {
                if (GameCanvas.getOption(this.owner) != 3 && GameCanvas.getOption(this.owner) != 2) {
                    GameCanvas.countDownContinue(this.owner);
                }
            } else {
                // Outside state 2, or with nothing remaining, this repeats every second until
                // gameOver changes. A failed image load still repaints.
                this.owner.screenState = 3;

                try {
                    GameCanvas.setItemPixels(this.owner, GameCanvas.toPixels(Image.createImage("/go")));
                } catch (IOException e) {
                }

                this.owner.repaint(0, 0, 128, 128);
            }

            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }

    }
}
