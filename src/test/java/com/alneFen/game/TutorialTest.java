/*
 * Plays the novice town's tutorial by answering whatever it shows: text prompts are dismissed and
 * each highlighted cell is tapped, until state 11 is reached or two minutes pass. It then checks
 * that the tutorial reached step 39 after 15 highlights, that points were scored, and that the
 * selection moved from town 6 to town 0.
 */
package com.alneFen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends GameTestBase {
    @Test
    public void theNewbieTownRunsTheTutorialToItsEndAndBackToTheTownMap() {
        host = Host.atTownMap();
        assertEquals(6, GameScreen.selectedTown);
        host.enterTown(6);
        assertEquals(6, MergeBoard.mode);
        int highlights = 0;
        long end = System.currentTimeMillis() + 120000;
        while (GameView.state != 11 && System.currentTimeMillis() < end) {
            // Each wait ends on a text prompt at step 2, a highlight, or a return to state 11. If
            // five seconds pass with none of them, the loop simply polls again until the deadline.
            host.waitFor(() -> GameView.mode == 1 && GameView.textStep == 2 || MergeBoard.highlightRect != null
                    || GameView.state == 11, 5000);
            short[] cell = MergeBoard.highlightRect;
            if (GameView.mode == 1) {
                host.dismiss();
            } else if (cell != null) {
                // The highlight array is read as x, y, width, height, so a cell at {100, 200, 40,
                // 44} is tapped at (120, 222).
                host.tap(cell[0] + cell[2] / 2, cell[1] + cell[3] / 2);
                highlights++;
                host.settle(100);
            }
        }
        host.waitForState(11);
        assertEquals(39, MergeBoard.tutorialStep);
        assertEquals(15, highlights);
        assertTrue(MergeBoard.score > 0);
        assertTrue(host.waitFor(() -> GameView.mode == 1, 3000));
        assertEquals(2, MergeBoard.achievements[0]);
        assertEquals(0, GameScreen.selectedTown);
    }
}
