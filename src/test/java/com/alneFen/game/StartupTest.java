package com.alneFen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {
    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void gameActivityBuildsTheGameAndLoadsToTheMainMenu() {
        host = Host.start(320, 480);
        assertSame(GameActivity.gameView, GameView.instance);
        assertNotNull(MergeBoard.instance);
        assertNotNull(GameView.overlay);
        assertEquals(8, PayMenu.promptTexts.length);
        assertTrue(PayMenu.promptTexts[3].startsWith("立即获得2000金币。"));
        assertTrue(host.waitFor(() -> GameView.state == -3, 5000));
        assertTrue(host.waitFor(() -> GameView.state == -1, 5000));
        assertTrue(host.waitForState(2));
        assertNotNull(DrawQueue.bitmaps[175]);
        assertNotNull(GameScreen.helpLines);
        assertEquals(320, GameView.screenWidth);
    }

    @Test
    public void largeScreensUseTheHdLayout() {
        host = Host.start(480, 800);
        assertTrue(host.waitForState(2));
        assertEquals(2, GameView.densityMode);
        assertEquals(70, MergeBoard.cellSize);
        assertEquals(75, DrawQueue.bitmaps[6].getWidth());
    }
}
