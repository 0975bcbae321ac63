package Maui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    @Test
    public void anyKeyOpensTheMenuAndNewGameShowsTheLevelTitle() throws Exception {
        Host.start();
        Host.waitFor("the title", () -> Host.current() instanceof GameController);
        final GameController menu = (GameController) Host.current();
        Host.waitFor("the bounce", () -> Host.num(menu, "bounceCount") == 3);
        Host.key(Canvas.KEY_NUM0);
        Host.waitFor("the menu", () -> Host.num(menu, "menuActive") == 1);
        assertEquals("NEW GAME is the first entry while there is no save", 1, Host.num(menu, "selection"));

        Host.key(Canvas.KEY_NUM5);
        Host.waitFor("a game canvas", () -> Host.current() instanceof GameCanvas);
        GameCanvas game = (GameCanvas) Host.current();
        assertEquals(-2, game.screenState);
        assertEquals(11, Host.num(game, "levelId"));
    }
}
