/*
 * Plays rounds in the first town on arranged boards: merges, zombies, tools, chests, the
 * warehouse, tasks, the daily bonus and energy. Each test writes MergeBoard cells and fields
 * directly, then places the held item through Host taps, so the game's own touch handling does the
 * move. Expectations are read back from the MergeBoard, Item, GameView and PayMenu statics.
 */
package com.alneFen.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** A round in the first town: the board, its items, the warehouse, tasks and energy. */
public class PlayTest extends GameTestBase {
    /** Town 0 with the tutorial done, on an empty board holding the given item. */
    private void emptyBoard(Item held) {
        // Replacing cells after entering the town drops whatever items the new board started with,
        // so only the arranged items take part.
        host = Host.inFirstTown();
        MergeBoard.cells = new Item[6][6];
        MergeBoard.heldItem = held;
    }

    @Test
    public void placingThreeEqualItemsMergesThemAndTheGameIsSavedAndResumed() {
        emptyBoard(new Item(0, 0));
        MergeBoard.cells[0][0] = new Item(0, 0);
        MergeBoard.cells[0][1] = new Item(0, 0);
        // Placing at (0, 2) next to two level-0 items merges all three into one level-1 item on
        // the placed cell. That counts as one move, scores 25 and takes one of the 150 energy
        // points.
        host.place(0, 2);
        assertNull(MergeBoard.cells[0][0]);
        assertNull(MergeBoard.cells[0][1]);
        assertEquals(1, MergeBoard.cells[0][2].level);
        assertEquals(25, MergeBoard.score);
        assertEquals(1, MergeBoard.moves);
        assertEquals(149, MergeBoard.energy);
        // The restart keeps the saved files, so the score and the merged item come back when the
        // town is entered again.
        host = host.restart();
        host.toTownMap();
        host.enterTown(0);
        assertEquals(25, MergeBoard.score);
        assertEquals(1, MergeBoard.cells[0][2].level);
    }

    @Test
    public void zombiesMoveAndTurnToTombstonesWhenShutIn() {
        emptyBoard(new Item(0, 9));
        MergeBoard.cells[0][0] = new Item(1, 0);
        MergeBoard.cells[0][1] = new Item(2, 0);
        Item walker = new Item(1, 0);
        MergeBoard.cells[5][5] = walker;
        // Placing at (1, 0) closes off the two zombies in the corner, and they become a tombstone
        // of type 3. The walker at (5, 5) takes one step to an adjacent free cell.
        host.place(1, 0);
        assertEquals(3, MergeBoard.cells[0][0].type);
        assertEquals(1, Item.killCount);
        assertTrue(MergeBoard.cells[4][5] == walker || MergeBoard.cells[5][4] == walker);
    }

    @Test
    public void bombCrystalAndShovelActOnTheBoard() {
        // Type 4 dropped on the zombie at (2, 2) turns it into a tombstone and starts one effect.
        // The next steps wait for that effect to end, so it does not overlap the following
        // placements.
        emptyBoard(new Item(4, 0));
        MergeBoard.cells[2][2] = new Item(1, 0);
        host.place(2, 2);
        assertEquals(3, MergeBoard.cells[2][2].type);
        assertEquals(1, EffectManager.effects.size());
        assertTrue(host.waitFor(() -> EffectManager.effects.isEmpty(), 3000));
        // Type 5 joins the two level-1 items beside it, so the merge gives level 2.
        MergeBoard.heldItem = new Item(5, 0);
        MergeBoard.cells[4][0] = new Item(0, 1);
        MergeBoard.cells[4][1] = new Item(0, 1);
        host.place(4, 2);
        assertEquals(2, MergeBoard.cells[4][2].level);
        assertNull(MergeBoard.cells[4][0]);
        // Placing type 7 on the tree picks the tree up, and the next placement puts that same
        // object down at (0, 5), leaving its old cell empty.
        MergeBoard.heldItem = new Item(7, 0);
        Item tree = MergeBoard.cells[4][2];
        host.place(4, 2);
        assertSame(tree, MergeBoard.pickedItem);
        host.place(0, 5);
        assertSame(tree, MergeBoard.cells[0][5]);
        assertNull(MergeBoard.cells[4][2]);
    }

    @Test
    public void aChestIsSoldForCoinsWithAMessageThatATapCloses() {
        emptyBoard(new Item(0, 0));
        MergeBoard.cells[3][3] = new Item(3, 3);
        // One tap on the chest is enough, with no aim-then-place. It sells for 150 coins, so 500
        // becomes 650, and closing the message clears the cursor to row -1.
        host.tapCell(3, 3);
        assertNull(MergeBoard.cells[3][3]);
        assertEquals(650, MergeBoard.coins);
        assertEquals(1, GameView.mode);
        assertTrue(GameView.textLines[0].contains("获得150金币"));
        host.dismiss();
        assertEquals(0, GameView.mode);
        assertEquals(-1, MergeBoard.cursorRow);
    }

    @Test
    public void theWarehouseStoresAndSwapsAndItsLockedSlotsOfferMore() {
        emptyBoard(new Item(4, 0));
        // The first warehouse slot, at (36, 81), stores the held item, and the next item becomes
        // held. A second tap swaps the two again. Slot two, at x 97, is locked and opens pay item
        // 5.
        host.tap(36, 81);
        assertEquals(4, MergeBoard.inventory[0].type);
        Item next = MergeBoard.heldItem;
        host.tap(36, 81);
        assertEquals(4, MergeBoard.heldItem.type);
        assertSame(next, MergeBoard.inventory[0]);
        host.tap(97, 81);
        assertEquals(99, GameView.state);
        assertEquals(5, PayMenu.selectedIndex);
    }

    @Test
    public void finishedTasksPayCoins() {
        emptyBoard(new Item(0, 0));
        // With moves at 499, this placement makes the 500th move. That completes task 0, which
        // pays 50 coins, and shows a message.
        MergeBoard.taskIds = new byte[] {5, 0, 1};
        MergeBoard.taskProgress = new byte[3];
        MergeBoard.moves = 499;
        host.place(5, 5);
        assertEquals(1, MergeBoard.taskProgress[0]);
        assertEquals(550, MergeBoard.coins);
        assertTrue(GameView.textLines[0].contains("完成1个任务"));
    }

    @Test
    public void aNewBoardRollsThreeDifferentTasks() {
        host = Host.atTownMap();
        MergeBoard.achievements[0] = 2;
        int[] draws = {5, 3, 4};
        // Only nextInt calls made under rollTasks receive the fixed draws 5, 3 and 4; every other
        // call, and any call after the three, uses the normal random values. The expected ids 5, 3
        // and 6 show that the draws are not turned into ids one to one.
        MathUtil.random = new Random() {
            int drawn;

            @Override
            public int nextInt() {
                boolean rolling = StackWalker.getInstance()
                        .walk(frames -> frames.anyMatch(frame -> frame.getMethodName().equals("rollTasks")));
                return rolling && drawn < draws.length ? draws[drawn++] : super.nextInt();
            }
        };
        host.enterTown(0);
        assertArrayEquals(new byte[] {5, 3, 6}, MergeBoard.taskIds);
    }

    @Test
    public void halfAnHourOfPlayOnANewDayPaysTheDailyBonus() {
        emptyBoard(new Item(0, 0));
        // One more counted second makes 1800, or half an hour, which pays 50 coins and records the
        // current day as the last bonus day.
        MergeBoard.secondsCount = 1799;
        assertTrue(host.waitFor(() -> MergeBoard.coins == 550, 5000));
        assertNotNull(GameView.textLines);
        assertEquals(MergeBoard.todayDay, MergeBoard.lastDay);
    }

    @Test
    public void placementsCostEnergyWhichRegrowsAndRunningOutOffersUnlimitedEnergy() {
        emptyBoard(new Item(0, 0));
        MergeBoard.energy = 50;
        // Setting the last refill 95 seconds back gives three energy points, so a point takes
        // between about 24 and 31 seconds.
        MergeBoard.lastEnergyTime = GameView.lastFrameTime - 95000;
        assertTrue(host.waitFor(() -> MergeBoard.energy == 53, 2000));
        MergeBoard.energy = 1;
        host.place(5, 5);
        assertEquals(0, MergeBoard.energy);
        assertEquals(0, MergeBoard.playable);
        // With energy at 0, a placement is refused and opens pay item 0 instead.
        host.place(5, 4);
        assertEquals(99, GameView.state);
        assertEquals(0, PayMenu.selectedIndex);
        assertNull(MergeBoard.cells[5][4]);
    }
}
