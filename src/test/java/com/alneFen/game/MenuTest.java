/*
 * Plays the main menu's carousel, its help and about pages and its settings sliders, each on a
 * fresh 320x480 start. Each test waits until the menu buttons show, then taps them and checks
 * GameView and MusicPlayer statics. The settings test restarts the app to check that the volumes
 * come back from the saved profile.
 */
package com.alneFen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alneFen.qht.MusicPlayer;

import org.junit.Test;

public class MenuTest extends GameTestBase {
    /**
     * Waits for state 2 and for animFrame to reach 0x24; tapping earlier than that is not expected
     * to work in these tests.
     */
    private void mainMenu() {
        host = Host.start(320, 480);
        host.waitForState(2);
        host.waitFor(() -> GameView.animFrame >= 0x24, 5000);
    }

    @Test
    public void arrowsTurnTheCarouselAndStartFadesToTheTownMap() {
        mainMenu();
        // The right arrow moves the carousel from 0 to 1; two taps on the left arrow give 0 and
        // then wrap round to 3; one more right tap brings it back to START.
        host.tap(255, 369);
        assertEquals(1, GameView.selectedIndex);
        host.tap(65, 369);
        host.tap(65, 369);
        assertEquals(3, GameView.selectedIndex);
        host.tap(255, 369);
        host.tap(160, 364);
        assertEquals(8, GameView.mode);
        assertTrue(host.waitForState(11));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() {
        mainMenu();
        host.tap(255, 369);
        host.tap(255, 369);
        host.tap(160, 364);
        assertEquals(5, GameView.state);
        assertTrue(GameScreen.helpLines[0].contains("玩法说明"));
        host.tap(260, 445);
        assertEquals(2, GameView.state);
        host.tap(255, 369);
        host.tap(160, 364);
        assertEquals(6, GameView.state);
        assertTrue(GameScreen.aboutLines[0].contains("关于游戏"));
        host.tap(265, 425);
        assertEquals(2, GameView.state);
    }

    @Test
    public void settingsSlidersSetTheVolumesAndBackSavesThemInTheProfile() {
        mainMenu();
        host.tap(255, 369);
        host.tap(160, 364);
        assertEquals(4, GameView.state);
        // Dragging the music slider 100 pixels right sets the volume to 90, and a 30-pixel drag on
        // the sound slider sets it to 43.
        host.drag(150, 225, 100, 0);
        assertEquals(90, MusicPlayer.musicVolume);
        host.drag(150, 289, 30, 0);
        assertEquals(43, MusicPlayer.soundVolume);
        // Key -3 lowers the music volume from 90 to 71.
        GameView.instance.dispatchKey(-3);
        assertEquals(71, MusicPlayer.musicVolume);
        host.tap(160, 425);
        assertEquals(2, GameView.state);
        // The volumes are expected to survive only because back saved them in the profile before
        // the restart.
        host = host.restart();
        host.waitForState(2);
        assertEquals(71, MusicPlayer.musicVolume);
        assertEquals(43, MusicPlayer.soundVolume);
    }
}
