/*
 * Plays the in-game menu, the shop and the recipe pages of a started 320x480 game through Host
 * taps and drags. After each step it checks GameView.state and the static fields of MergeBoard,
 * GameScreen and PayMenu.
 */
package com.alneFen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu, the shop and the scrollable pages. */
public class GameMenuTest extends GameTestBase {
    @Test
    public void theInGameMenuRowsOpenTheirPagesAndBackReturnsToTheGame() {
        host = Host.inFirstTown();
        host.tap(30, 455);
        assertEquals(3, GameView.state);
        // Each row holds a menu row index, the state that row opens, and the x and y of that
        // page's back button; row index r is tapped at y = 109 + 50r, so index 4 is tapped at y
        // 309.
        int[][] rows = {{1, 13, 160, 425}, {2, 19, 260, 445}, {3, 4, 160, 425}, {4, 5, 260, 445}, {0, 59, 260, 445}};
        for (int[] row : rows) {
            host.tap(160, 109 + 50 * row[0]);
            assertEquals(row[1], GameView.state);
            host.tap(row[2], row[3]);
            assertEquals(3, GameView.state);
        }
        host.tap(260, 445);
        assertEquals(7, GameView.state);
        host.tap(30, 455);
        // Row 5, at y 359, leaves the board for the town map, and afterwards the board is no
        // longer ready.
        host.tap(160, 359);
        assertTrue(host.waitForState(11));
        assertTrue(!MergeBoard.boardReady);
    }

    @Test
    public void theShopSellsForCoinsAndRefusesWithoutThem() {
        host = Host.inFirstTown();
        host.tap(290, 455);
        assertEquals(10, GameView.state);
        host.tap(260, 267);
        assertTrue(GameScreen.confirmingPurchase);
        host.tap(175, 255);
        assertEquals(7, GameView.state);
        // A new game holds 500 coins, so this purchase cost 8.
        assertEquals(492, MergeBoard.coins);
        assertEquals(0, MergeBoard.heldItem.type);
        assertEquals(0, MergeBoard.heldItem.level);
        host.tap(290, 455);
        // With only 10 coins, buying the item at y 161 shows a message, and dismissing it opens
        // pay item 3, whose back button returns to the shop.
        MergeBoard.coins = 10;
        host.tap(260, 161);
        assertTrue(GameView.textLines[0].contains("金钱不足"));
        host.dismiss();
        assertTrue(host.waitForState(99));
        assertEquals(3, PayMenu.selectedIndex);
        host.tap(260, 445);
        assertEquals(10, GameView.state);
        host.tap(190, 445);
        assertEquals(99, GameView.state);
        assertEquals(3, PayMenu.selectedIndex);
    }

    @Test
    public void recipePagesScrollByDragAndFling() {
        host = Host.atTownMap();
        host.tap(260, 430);
        assertEquals(12, GameView.state);
        // The offset must pass 50 during the 100-pixel drag and keep growing after the finger
        // lifts, which only the fling gives.
        host.drag(160, 300, 0, -100);
        int dragged = GameScreen.scrollOffset;
        assertTrue(dragged > 50);
        assertTrue(host.waitFor(() -> GameScreen.scrollOffset > dragged + 20, 2000));
        host.tap(260, 445);
        assertEquals(11, GameView.state);
    }
}
