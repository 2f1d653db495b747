/*
 * Checks the board rules, the saves, pay.txt and the text wrapping, mostly by arranging first-town
 * boards and placing one held item. Expected scores, levels and counts are read back from the
 * MergeBoard and Item statics. The save tests call SaveManager directly, without going through the
 * screens. The last two tests need only a started game, so they do not enter a town.
 */
package com.alneFen.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alneFen.qht.MusicPlayer;

import org.junit.Test;

/** The rules the jobs rest on, each played on an arranged board of the first town. */
public class RulesTest extends GameTestBase {
    /**
     * Clearing the cells after entering the town leaves only the items each test puts down.
     */
    private void board() {
        host = Host.inFirstTown();
        MergeBoard.cells = new Item[6][6];
    }

    private void play(Item held, int row, int col) {
        MergeBoard.heldItem = held;
        host.place(row, col);
    }

    @Test
    public void mergesChainUpScoreCombosDoubleAndHighLevelsNeedMore() {
        board();
        MergeBoard.taskIds = new byte[] {0, 1, 2};
        MergeBoard.cells[0][0] = new Item(0, 0);
        MergeBoard.cells[0][1] = new Item(0, 0);
        MergeBoard.cells[1][2] = new Item(0, 1);
        MergeBoard.cells[1][3] = new Item(0, 1);
        // The placed item joins the two level-0 items into level 1 on (0, 2). That item then joins
        // the two level-1 items below it into level 2, which clears (1, 2). The chain scores 125
        // in all.
        play(new Item(0, 0), 0, 2);
        assertEquals(2, MergeBoard.cells[0][2].level);
        assertNull(MergeBoard.cells[1][2]);
        assertEquals(125, MergeBoard.score);
        MergeBoard.cells[0][3] = new Item(0, 2);
        MergeBoard.cells[0][4] = new Item(0, 2);
        MergeBoard.cells[1][4] = new Item(0, 2);
        // The level-2 group at (1, 3) also takes in the level-2 item at (0, 2), so five items
        // merge. The result is level 3 with a bonus of 1, and it scores 500 doubled plus 100. It
        // also counts for task 0 and for the type-0 merge count.
        play(new Item(0, 2), 1, 3);
        assertEquals(3, MergeBoard.cells[1][3].level);
        assertEquals(1, MergeBoard.cells[1][3].bonus);
        assertEquals(125 + 500 * 2 + 100, MergeBoard.score);
        assertEquals(1, MergeBoard.taskProgress[0]);
        assertEquals(1, Item.mergedCounts[0]);
        MergeBoard.cells[5][0] = new Item(0, 7);
        MergeBoard.cells[5][1] = new Item(0, 7);
        // Three level-7 items are not enough to merge, so (5, 0) stays at level 7.
        play(new Item(0, 7), 5, 2);
        assertEquals(7, MergeBoard.cells[5][0].level);
        MergeBoard.cells[3][4] = new Item(2, 1);
        MergeBoard.cells[3][5] = new Item(2, 1);
        // Type 5 placed at (4, 5) next to the type-2 zombies gives a tombstone of level 4.
        play(new Item(5, 0), 4, 5);
        assertEquals(3, MergeBoard.cells[4][5].type);
        assertEquals(4, MergeBoard.cells[4][5].level);
    }

    @Test
    public void zombiesShutInTogetherTurnToTombstonesUnlessAFlyingOneIsAmongThem() {
        board();
        MergeBoard.cells[0][0] = new Item(1, 0);
        MergeBoard.cells[0][1] = new Item(1, 0);
        MergeBoard.cells[1][0] = new Item(2, 0);
        MergeBoard.cells[1][1] = new Item(2, 0);
        // The level-9 item closes off the 2x2 zombie group in the corner, and they become
        // tombstones. The second group contains an Item(1, 1), so it stays as zombies.
        play(new Item(0, 9), 0, 2);
        assertEquals(3, MergeBoard.cells[0][0].type);
        assertEquals(3, MergeBoard.cells[0][1].type);
        MergeBoard.cells[5][0] = new Item(1, 0);
        MergeBoard.cells[5][1] = new Item(1, 1);
        MergeBoard.cells[4][0] = new Item(2, 0);
        MergeBoard.cells[4][1] = new Item(2, 0);
        MergeBoard.cells[4][2] = new Item(2, 0);
        play(new Item(0, 9), 5, 2);
        assertEquals(1, MergeBoard.cells[5][0].type);
        assertEquals(2, Item.killCount);
    }

    @Test
    public void aFullBoardFreesTheCellsOfFlyingZombiesBeforeItEndsTheRound() {
        board();
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                MergeBoard.cells[r][c] = new Item(0, (r + c) % 2);
            }
        }
        // The board fills when the last cell is taken, and the Item(1, 1) cell is then emptied
        // instead of ending the round. That leaves one empty cell, scores 4500 and 1000, stays on
        // the board in state 7, and offers no revival.
        MergeBoard.cells[2][2] = new Item(1, 1);
        MergeBoard.cells[5][5] = null;
        play(new Item(0, 5), 5, 5);
        assertNull(MergeBoard.cells[2][2]);
        assertEquals(1, MergeBoard.emptyCount);
        assertEquals(4500 + 1000, MergeBoard.score);
        assertEquals(7, GameView.state);
        assertFalse(GameView.rewardPending);
    }

    @Test
    public void theProfileAndABoardSurviveASaveAndLoad() {
        board();
        MergeBoard.coins = 1234;
        MergeBoard.energy = 77;
        MergeBoard.unlockedSlots = 3;
        MergeBoard.achievements = new byte[] {2, 2, 1, 0, 0, 0};
        MergeBoard.bestScores[2] = 4321;
        Item.killCount = 9;
        MusicPlayer.soundVolume = 33;
        MergeBoard.cells[1][2] = new Item(3, 4);
        MergeBoard.inventory[2] = new Item(5, 0);
        MergeBoard.score = 777;
        MergeBoard.emptyCount = 35;
        // Both slots are saved before any field is cleared. Loading slot 1 is expected to fail
        // while slot 2 restores the profile and the board. After a save with emptyCount at 0, slot
        // 2 no longer loads.
        SaveManager.saveSlot(1);
        SaveManager.saveSlot(2);
        MergeBoard.coins = 0;
        MergeBoard.achievements = new byte[6];
        MergeBoard.bestScores[2] = 0;
        Item.killCount = 0;
        MusicPlayer.soundVolume = 60;
        MergeBoard.cells = new Item[6][6];
        MergeBoard.inventory[2] = null;
        MergeBoard.score = 0;
        assertFalse(SaveManager.loadSlot(1));
        assertTrue(SaveManager.loadSlot(2));
        assertEquals(1234, MergeBoard.coins);
        assertEquals(77, MergeBoard.energy);
        assertEquals(3, MergeBoard.unlockedSlots);
        assertArrayEquals(new byte[] {2, 2, 1, 0, 0, 0}, MergeBoard.achievements);
        assertEquals(4321, MergeBoard.bestScores[2]);
        assertEquals(9, Item.killCount);
        assertEquals(33, MusicPlayer.soundVolume);
        assertEquals(4, MergeBoard.cells[1][2].level);
        assertEquals(5, MergeBoard.inventory[2].type);
        assertEquals(777, MergeBoard.score);
        MergeBoard.emptyCount = 0;
        SaveManager.saveSlot(2);
        assertFalse(SaveManager.loadSlot(2));
    }

    @Test
    public void payItemsAreReadFromPayTxt() {
        host = Host.start(320, 480);
        // pay.txt is expected to give eight items. The fields checked are the free flags, the
        // price of item 4, its name and its full prompt text.
        assertEquals(8, PayMenu.remainingCounts.length);
        assertArrayEquals(new byte[] {0, 0, 1, 1, 0, 1, 0, 0}, PayMenu.freeFlags);
        assertEquals(4, PayMenu.unitPrice[4]);
        assertEquals("全部小镇", PayMenu.itemNames[4]);
        assertEquals("立即开启全部小镇。需支付信息费4元，需发送1条短信，4元/条（不含通信费），是否发送？",
                PayMenu.promptTexts[4]);
        // Empty pieces, and a trailing piece holding only a carriage return, are dropped from the
        // split.
        assertArrayEquals(new String[] {"a", "b"}, MathUtil.split("a||b|\r", "|"));
    }

    @Test
    public void wrappedTextKeepsItsColourAcrossLinesAndBreaksAtBackslashes() {
        host = Host.start(320, 480);
        host.waitForState(2);
        // The backslash breaks the line. Each line begins with a colour tag: #A on the first line,
        // and the first line's last tag, #C, carried to the next.
        String[] lines = DrawQueue.wrapText("ab#Ccd\\ef", 1000);
        assertArrayEquals(new String[] {"#Aab#Ccd", "#Cef"}, lines);
        assertTrue(DrawQueue.wrapText("一二三四五六七八九十", 40).length > 3);
    }
}
