/*
 * Launches the game through Host and checks what startup leaves in the shared statics: the view
 * and board singletons, the overlay, eight pay prompts, the states -3, -1 and then 2, and the
 * loaded sprites. A second launch on a 480x800 screen checks that the large layout is chosen.
 */
package com.alneFen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTestBase {
    @Test
    public void gameActivityBuildsTheGameAndLoadsToTheMainMenu() {
        host = Host.start(320, 480);
        assertSame(GameActivity.gameView, GameView.instance);
        assertNotNull(MergeBoard.instance);
        assertNotNull(GameView.overlay);
        assertEquals(8, PayMenu.promptTexts.length);
        // The waits run in sequence, so the test expects state -3, then -1, then 2.
        assertTrue(host.waitFor(() -> GameView.state == -3, 5000));
        assertTrue(host.waitFor(() -> GameView.state == -1, 5000));
        assertTrue(host.waitForState(2));
        // 175 is the highest sprite id that SpriteSheets writes into the packs.
        assertNotNull(DrawQueue.bitmaps[175]);
        assertTrue(GameScreen.helpLines.length > 3);
        assertEquals(320, GameView.screenWidth);
    }

    @Test
    public void largeScreensUseTheLargeLayoutAndSprites() {
        host = Host.start(480, 800);
        assertTrue(host.waitForState(2));
        // At 480x800 the large pack is in use. Sprite 6 is 50x50 in SpriteSheets, so its large
        // size is 50 * 3 / 2 = 75. The cell size of 70 matches the 70x70 large board tiles.
        assertEquals(2, GameView.densityMode);
        assertEquals(70, MergeBoard.cellSize);
        assertEquals(75, DrawQueue.bitmaps[6].getWidth());
    }
}
