/*
 * Plays the feature page, the pay dialog and the round's end. The billing SDK's answer is switched
 * by answerPaid, which GameTestBase resets to unpaid after every test. Each feature row either
 * opens a PayMenu item or shows a message when its feature cannot be bought. Rewards and counts
 * are read back once the SDK has replied on the main looper.
 */
package com.alneFen.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Feature purchases, the pay dialog and the billing SDK's replies, the end of a round. */
public class PurchaseTest extends GameTestBase {
    @Test
    public void featureRowsOpenTheirPayItemsOrSayWhyNot() {
        host = Host.atTownMap();
        host.tap(60, 430);
        assertEquals(59, GameView.state);
        // Feature rows sit 57 pixels apart, starting at y 119; the first row opens pay item 3, and
        // back returns to page 59.
        host.tap(160, 119);
        assertEquals(99, GameView.state);
        assertEquals(3, PayMenu.selectedIndex);
        host.tap(260, 445);
        assertEquals(59, GameView.state);
        // The three rows after the first refuse with a message once their limit is reached: four
        // unlocked slots, all towns opened, and no count left for item 6. The last row opens pay
        // item 7.
        MergeBoard.unlockedSlots = 4;
        host.tap(160, 176);
        assertTrue(GameView.textLines[0].contains("仓库数已达上限"));
        host.dismiss();
        java.util.Arrays.fill(MergeBoard.achievements, (byte) 2);
        host.tap(160, 233);
        assertTrue(GameView.textLines[0].contains("全部小镇已开启"));
        host.dismiss();
        PayMenu.remainingCounts[6] = 0;
        host.tap(160, 290);
        assertTrue(GameView.textLines[0].contains("此功能已开启"));
        host.dismiss();
        host.tap(160, 347);
        assertEquals(99, GameView.state);
        assertEquals(7, PayMenu.selectedIndex);
    }

    @Test
    public void okOrdersThroughTheBillingSdkWhichAnswersUnpaid() {
        host = Host.atTownMap();
        host.tap(60, 430);
        host.tap(160, 119);
        assertTrue(PayMenu.promptTexts[3].contains("2000金币"));
        // The pause lets the pay dialog settle before OK is tapped. OK sets menuState to 1 while
        // the order runs, and the unpaid reply returns to page 59.
        host.settle(200);
        host.tap(60, 445);
        assertEquals(1, PayMenu.menuState);
        assertTrue(host.waitFor(() -> GameView.state == 59, 5000));
        assertEquals(0, PayMenu.menuState);
        // The unpaid reply carries status 401 and leaves the coins at 500 and item 3's count at 1.
        // The test waits for the SDK's task thread to go idle, so the next test starts with no
        // order still running.
        assertEquals(401, mm.purchasesdk.PurchaseCode.getStatusCode());
        assertTrue(host.waitFor(() -> !mm.purchasesdk.TaskThread.isBusy(), 2000));
        assertEquals(500, MergeBoard.coins);
        assertEquals(1, PayMenu.remainingCounts[3]);
    }

    @Test
    public void aPaidOrderGrantsItsReward() {
        host = Host.atTownMap();
        mm.purchasesdk.b.b.answerPaid(true);
        host.tap(60, 430);
        host.tap(160, 119);
        host.settle(200);
        host.tap(60, 445);
        // A paid answer for item 3 adds 2000 coins, so 500 becomes 2500, and the count stays at 1.
        // Buying the row at y 290 uses up item 6.
        assertTrue(host.waitFor(() -> MergeBoard.coins == 2500, 5000));
        assertEquals(59, GameView.state);
        assertEquals(1, PayMenu.remainingCounts[3]);
        host.dismiss();
        host.tap(160, 290);
        host.settle(200);
        host.tap(60, 445);
        assertTrue(host.waitFor(() -> PayMenu.remainingCounts[6] == 0, 5000));
    }

    @Test
    public void aFullBoardOffersARevivalThenSettlesTheScoreAndTheResultLeadsToTheTownMap() {
        host = Host.inFirstTown();
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // Levels 0 and 1 alternate in a checkerboard, so no two neighbouring items are
                // equal and nothing merges. Filling the one free cell therefore fills the board.
                MergeBoard.cells[r][c] = new Item(0, (r + c) % 2);
            }
        }
        MergeBoard.cells[0][0] = new Item(0, 8);
        MergeBoard.cells[5][5] = null;
        MergeBoard.heldItem = new Item(0, 5);
        MergeBoard.score = 245500;
        MergeBoard.moves = 24;
        MergeBoard.taskIds = new byte[] {0, 1, 2};
        // A full board opens pay item 2 as the revival offer, with a reward pending. The unpaid
        // reply to OK goes on to the result screen, state 18.
        host.place(5, 5);
        assertEquals(99, GameView.state);
        assertEquals(2, PayMenu.selectedIndex);
        assertTrue(GameView.rewardPending);
        host.settle(200);
        host.tap(60, 445);
        assertTrue(host.waitFor(() -> GameView.state == 18 && GameView.mode == 0, 10000));
        assertFalse(GameView.rewardPending);
        // Placing the level-5 item adds 4500, so 245500 becomes a best score of 250000. Settling
        // the score pays 158 coins and gives the reward tier, rewards and rank shown here.
        assertEquals(250000, MergeBoard.bestScores[0]);
        assertEquals(2, MergeBoard.rewardTier);
        assertArrayEquals(new short[] {30, 3, 25, 0, 0, 100, 0, 0}, MergeBoard.rewards);
        assertEquals(3, MergeBoard.rankTier);
        assertEquals(500 + 158, MergeBoard.coins);
        assertEquals(1, MergeBoard.achievements[4]);
        assertTrue(GameScreen.animFrame <= 10);
        // Leaving the result returns to the town map, which shows a message, and achievement 1 is
        // then expected at 2.
        host.tap(160, 445);
        assertTrue(host.waitFor(() -> GameView.state == 11, 10000));
        assertTrue(host.waitFor(() -> GameView.mode == 1, 3000));
        assertEquals(2, MergeBoard.achievements[1]);
    }
}
