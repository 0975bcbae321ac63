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
        while(this.owner.gameOver == 0 && GameCanvas.getStatus(this.owner) == 0) {
            if (GameCanvas.getCount(this.owner) == 0 && GameCanvas.getDelay(this.owner) > 0L) {
                GameCanvas.setDelay(this.owner, 1000L);
            }

            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }

        while(this.owner.gameOver == 1) {
            if (this.owner.screenState == 2 && GameCanvas.getRemaining(this.owner) > 0) {
                if (GameCanvas.getPhase(this.owner) != 3 && GameCanvas.getPhase(this.owner) != 2) {
                    GameCanvas.advance(this.owner);
                }
            } else {
                // Outside state 2, or with nothing remaining, this repeats every second until
                // gameOver changes. A failed image load still repaints.
                this.owner.screenState = 3;

                try {
                    GameCanvas.setSprite(this.owner, GameCanvas.createSprite(this.owner, Image.createImage("/go")));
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
