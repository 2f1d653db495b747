/*
 * Drives the town map with taps and key codes and checks GameView.state after each step. One test
 * opens each bottom-bar page, returns from it, and then leaves for the main menu with key -7. The
 * other opens town 1's detail page, follows its button to the pay menu and back, moves the
 * selection to town 3 and starts its game, which ends in state 7 with a ready board.
 */
package com.alneFen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest extends GameTestBase {
    @Test
    public void bottomButtonsOpenTheirPagesAndBackFadesToTheMainMenu() {
        host = Host.atTownMap();
        // Each pair holds a button's x on the bottom bar at y 430 and the state it must open. On
        // every page, the tap at (260, 445) must lead back to state 11.
        int[][] buttons = {{60, 59}, {160, 19}, {260, 12}};
        for (int[] button : buttons) {
            host.tap(button[0], 430);
            assertEquals(button[1], GameView.state);
            host.tap(260, 445);
            assertEquals(11, GameView.state);
        }
        GameView.instance.dispatchKey(-7);
        assertTrue(host.waitForState(2));
    }

    @Test
    public void townDetailPlaysAnOpenTownAndOffersALockedOne() {
        host = Host.atTownMap();
        // The tap at (42, 154) selects town 1 and opens its detail page, state 16.
        host.tap(42, 154);
        assertEquals(16, GameView.state);
        assertEquals(1, GameScreen.selectedTown);
        // For town 1 the left button opens the pay menu (state 99) at item 4 instead of a game;
        // the same (60, 435) tap later starts town 3.
        host.tap(60, 435);
        assertEquals(99, GameView.state);
        assertEquals(4, PayMenu.selectedIndex);
        host.tap(260, 445);
        assertEquals(16, GameView.state);
        host.tap(250, 435);
        assertEquals(11, GameView.state);
        // Starting from town 1, key -4 and then key -1 leave town 3 selected.
        GameView.instance.dispatchKey(-4);
        GameView.instance.dispatchKey(-1);
        assertEquals(3, GameScreen.selectedTown);
        // This tap fills GameScreen.wrappedLines with text whose first line holds the checked
        // word.
        host.tap(53, 289);
        assertTrue(GameScreen.wrappedLines[0].contains("菜鸟"));
        host.tap(60, 435);
        // Starting the town loads through to state 7, where the board is built in mode 6.
        assertTrue(host.waitForState(7));
        assertEquals(6, MergeBoard.mode);
        assertTrue(MergeBoard.boardReady);
    }
}
