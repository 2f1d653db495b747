/*
 * Runs a 6x6 merge board: it draws the board and HUD, takes key and touch input, places the held
 * item, merges matching groups, moves type-1 items after each turn, and pays rewards, daily
 * bonuses and task coins. All state is static and shared, and the constructor only stores itself
 * in instance. A selection goes through previewDrop, which sets canDrop, canMerge, overTarget,
 * scoreDelta and the flagged marks. A confirm then goes through handleKey(-5), which applies that
 * result through placeItem, collectNeighbours and tryMerge, updates score and tasks, rolls the
 * next item, spreads moving items and checks for a full board. render and update run each frame
 * and read cells and particles, so startGame must build those first.
 */
package com.alneFen.game;

import com.alneFen.qht.MusicPlayer;

import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

/**
 * Every field is static, so one board exists at a time; the instance is needed only for the input
 * handlers and timer scheduling.
 */
public final class MergeBoard {
	/**
	 * Play mode: indexes modeSpeeds and bestScores and offsets the save slot (mode + 2); 6 runs
	 * the scripted tutorial, 4 blocks the centre 2x2 cells and 1 uses the swaying particle field.
	 */
	static byte mode;
	/**
	 * When true, the next startGame deals a fresh board instead of loading the mode's save slot,
	 * then clears itself.
	 */
	static boolean needsRebuild;
	/**
	 * Index of the next tutorial script step that update runs in mode 6; it advances by one per
	 * dispatch.
	 */
	static int tutorialStep;
	static int tutorialDelay;
	/**
	 * Screen rectangle x, y, width, height the tutorial waits on; while set, update dims
	 * everything else and holds the step until isInsideHighlight sees a touch inside it.
	 */
	static short[] highlightRect;
	static boolean tickRunning;
	static byte tickCounter;
	static int lastRow;
	static int lastCol;
	/**
	 * Board grid indexed [row][col]; null is an empty cell, and startGame rebuilds it as rows x
	 * cols.
	 */
	static Item[][] cells;
	/**
	 * Selected cell; -1 in either cursor field means no selection, which makes moveCursor and
	 * previewDrop return at once.
	 */
	static byte cursorRow;
	public static MergeBoard instance;
	static byte cursorCol;
	/**
	 * Item the next confirm places; rollNextItem replaces it and takes nextItem first when the
	 * tutorial has queued one.
	 */
	static Item heldItem;
	static Item nextItem;
	/**
	 * Result of the last mergeChain: the type and level a merge would produce, with comboFlag 1
	 * when the group was larger than needed; placeItem builds the new item from these.
	 */
	static int mergeType;
	static int mergeLevel;
	static int comboFlag;
	/**
	 * Points gathered for the pending move: previewDrop resets it, mergeChain and collectAt add to
	 * it, and handleKey(-5) applies it to score.
	 */
	static int scoreDelta;
	/**
	 * Set by previewDrop for the cursor cell: canMerge when a merge would happen, canDrop when
	 * canPlace allows the held item, overTarget when the cell holds a type-3 item of level 3 or 4
	 * that a confirm sells.
	 */
	static boolean canMerge;
	static boolean canDrop;
	static boolean overTarget;
	/**
	 * Item lifted off the board by a type-7 held item, with the cell it came from; it is absent
	 * from cells until placed again or put back by a stash action.
	 */
	static Item pickedItem;
	static int pickedRow;
	static int pickedCol;
	/**
	 * Per-category coin rewards from settleScore, summed into totalReward; rewardTier and rankTier
	 * are the score stage and reward rank found there.
	 */
	static short[] rewards;
	static int totalReward;
	static byte rewardTier;
	static byte rankTier;
	/**
	 * Background particles: in mode 1 each row is x, y, base x, fall speed, sway amplitude and
	 * angle; otherwise x, y, leftward speed and sprite id.
	 */
	static short[][] particles;
	public static int score;
	public static int moves;
	public static byte emptyCount;
	public static int bestScore;
	public static boolean allTasksDone;
	public static boolean boardReady;
	/**
	 * The last* fields hold the last day the daily bonus was paid and the today* fields the date
	 * from refreshDate; months are Calendar's zero-based values.
	 */
	static short lastYear;
	static short todayYear;
	static byte lastMonth;
	static byte todayMonth;
	static byte lastDay;
	static byte todayDay;
	public static int coins = 500;
	public static short energy = 150;
	/**
	 * Time of the last energy refill, compared with GameView.lastFrameTime in steps of 30000; 0
	 * means not yet set.
	 */
	public static long lastEnergyTime = 0L;
	public static int[] bestScores = new int[6];
	public static short speed = 100;
	public static short rewardScale = 100;
	/**
	 * Three distinct task ids from rollTasks that index GameScreen.requiredCounts; taskProgress
	 * holds each one's progress or done flag.
	 */
	public static byte[] taskIds = new byte[3];
	public static byte[] taskProgress = new byte[3];
	public static int chainCount = 0;
	public static byte[] achievements = new byte[6];
	public static byte playable = 1;
	public static boolean ready = true;
	/**
	 * Type-1 items turned to type 3 or bombed during the current placement; each confirm resets
	 * it, and 8 or more unlocks achievements[3].
	 */
	public static byte mergeStreak = 0;
	static byte streakDays = 0;
	/**
	 * Play-time counter raised every 20 frames in update, capped at 1800 and reset by refreshDate
	 * when the date changes.
	 */
	static short secondsCount = 0;
	static boolean paused = false;
	static boolean inputEnabled = true;
	/**
	 * speed for each mode, indexed by mode 0..6.
	 */
	static final short[] modeSpeeds = {100, 50, 50, 150, 200, 300, 100};
	static boolean tasksRolled = false;
	static boolean hintShown = false;
	static int boardX = 15;
	static int boardY = 155;
	static int flashTimer = 0;
	static int lastHint = 0;
	/**
	 * Board size in cells; fillBoard, moveCursor and both hit tests assume cells has these
	 * dimensions.
	 */
	static byte cols = 6;
	static byte rows = 6;
	/**
	 * Usable inventory slots; touching a higher slot opens PayMenu item 5 instead.
	 */
	static byte unlockedSlots = 1;
	static Item[] inventory = new Item[4];
	static int cellSize = 55;
	/**
	 * Positions with velocities of items launched by checkBoardFull; render draws and moves them
	 * until the move animation ends.
	 */
	static Vector floaters = new Vector();
	/**
	 * Move animation counter: -1 when idle, otherwise 0..9, advanced by update and set to 0 when
	 * spreadItems or checkBoardFull moves something.
	 */
	static byte animFrame = -1;
	/**
	 * Argument stored by queueAction for the scheduled tick.
	 */
	byte pendingArg;

	public MergeBoard() {
		instance = this;
	}

	/**
	 * Draws one frame: background, tiles with corner pieces, items, sliding items and floaters,
	 * the cursor preview, the flash on a rejected cell, particles, the HUD row and the bottom
	 * buttons. It also advances state that only drawing uses: idle animation counters, floater and
	 * particle positions, and flashTimer.
	 */
	public static void render() {
		int camX = DrawQueue.cameraX, camY = DrawQueue.cameraY;
		DrawQueue.drawImage(mode == 1 ? 111 : 110, GameView.screenWidth / 2 + camX, GameView.screenHeight / 2 + camY, (byte) 18, (byte) 0, 0);
		int ax = camX + boardX;
		int ay = camY + boardY;
		int image = mode == 1 ? 49 : 48;
		for (int row = 0; row < cells.length; ++row) {
			for (int col = 0; col < cells[row].length; ++col) {
				byte frame;
				byte mask;
				// Cells holding any item except a type-1 item draw the plain frame 17 with no
				// corners; empty and type-1 cells get a tile chosen from which sides are blocked.
				if (cells[row][col] != null && (cells[row][col].type != 1)) {
					mask = 0;
					frame = 17;
				} else {
					// Bits of surround are 8 above, 4 right, 2 below and 1 left, set when that
					// neighbour is off the board or holds a non-type-1 item.
					byte surround = 0;
					if (!isOpen(row - 1, col)) {
						surround |= 8;
					}
					if (!isOpen(row, col + 1)) {
						surround |= 4;
					}
					if (!isOpen(row + 1, col)) {
						surround |= 2;
					}
					if (!isOpen(row, col - 1)) {
						surround |= 1;
					}
					// mask bits mark corners whose two neighbouring edges are open
					mask = (byte) (~(byte) ((surround | (surround >> 3) | (surround << 1)) & 0xF) & 0xF);
					// Example: only the upper side blocked gives surround 8 and mask ~(8|1|16)&0xF
					// = 6, so only the two lower corners can get a corner piece; surround 0 maps
					// to -1, which draws no base tile but allows all four corners.
					frame = new byte[] {-1, 3, 16, 10, 2, 14, 6, 12, 11, 9, 15, 8, 0, 7, 13, 4}[surround];
					// A fully enclosed cell alternates to frame 1 on a checkerboard by (row + col)
					// parity.
					if (surround == 0xF && (row + col) % 2 == 0) {
						frame = 1;
					}
				}
				if (frame >= 0) {
					// The sheet is a 6x3 grid, so frame 17 is column 5, row 2.
					DrawQueue.drawImageScaled(image, cellSize * col + ax, cellSize * row + ay, 6, 3, frame % 6, frame / 6, (byte) 9, (byte) 0, 0);
				}
				// A corner piece is drawn only where both edges around it are open but the
				// diagonal cell is not; all four use the same frame with different transform
				// values.
				if (mask > 0) {
					if ((mask & 8) != 0 && !isOpen(row - 1, col + 1)) {
						DrawQueue.drawImageScaled(image, cellSize * col + ax, cellSize * row + ay, 6, 3, 5, 0, (byte) 9, (byte) 1, 5);
					}
					if ((mask & 4) != 0 && !isOpen(row + 1, col + 1)) {
						DrawQueue.drawImageScaled(image, cellSize * col + ax, cellSize * row + ay, 6, 3, 5, 0, (byte) 9, (byte) 3, 5);
					}
					if ((mask & 2) != 0 && !isOpen(row + 1, col - 1)) {
						DrawQueue.drawImageScaled(image, cellSize * col + ax, cellSize * row + ay, 6, 3, 5, 0, (byte) 9, (byte) 2, 5);
					}
					if ((mask & 1) != 0 && !isOpen(row - 1, col - 1)) {
						DrawQueue.drawImageScaled(image, cellSize * col + ax, cellSize * row + ay, 6, 3, 5, 0, (byte) 9, (byte) 0, 5);
					}
				}
			}
		}
		// Mode 4 overlays image 50 on the blocked centre block starting at cell (2,2).
		if (mode == 4) {
			DrawQueue.drawImage(50, 2 * cellSize + ax, 2 * cellSize + ay, (byte) 9, (byte) 0, 0);
		}
		for (int row = 0; row < cells.length; ++row) {
			int rowY = ay + cellSize * row;
			for (int col = 0; col < cells[row].length; ++col) {
				int colX = ax + cellSize * col, tilt = 0;
				if (cells[row][col] != null) {
					// bounce runs 0,1,2,3,2,1 over 12 frames; flagged items that a merge would
					// remove nudge toward the cursor by it, on x and y separately, and all other
					// items stay still.
					int bounce = new byte[] {0, 1, 2, 3, 2, 1}[GameView.frameCounter / 2 % 6];
					if (canDrop && cells[row][col].flagged) {
						tilt = cursorRow > row ? bounce : (cursorRow < row ? 0 - bounce : 0);
						bounce = cursorCol > col ? bounce : (cursorCol < col ? 0 - bounce : 0);
					} else {
						bounce = 0;
					}
					// Type-1 items use their own sheets (98 + level) and animation tables instead
					// of drawItem.
					if (cells[row][col].type == 1) {
						int baseX = cellSize * col + (cellSize / 2 + ax);
						int baseY = ay + cellSize * (row + 1);
						int pose = 0;
						int lift;
						if (animFrame >= 0) {
							// animFrame runs 0..9 and slides the item from its old cell, decoded
							// from fromIndex, to its new one. For example, moving from column 1 to
							// column 3 at frame 0 offsets x by -2*cellSize; at frame 10 the offset
							// is 0.
							baseX -= cellSize * (col - cells[row][col].fromIndex % cells[row].length) * (10 - animFrame) / 10;
							baseY -= cellSize * (row - cells[row][col].fromIndex / cells[row].length) * (10 - animFrame) / 10;
							// A level-1 item arcs while moving: lift is -(f-5)^2*4+100, so 0 at
							// frame 0, 100 at frame 5 and 36 at frame 9, and from frame 8 on it
							// shows pose 7.
							if (cells[row][col].level == 1) {
								lift = 0 - (animFrame - 5) * (animFrame - 5) * 4 + 100;
								pose = animFrame < 8 ? 6 : 7;
							} else {
								lift = animFrame / 2 % 2 * 2;
							}
						} else {
							lift = 0;
						}
						// Rows 0 and 1 are the long level-0 and level-1 animations; rows 2 and 3
						// are the four-frame idle loops, picked as level + 2.
						byte[][] animList = {{0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 3, 2, 1}, {0, 1, 2, 3, 2, 3, 2, 3, 2, 1}, {0, 5, 6, 5}, {0, 4, 5, 4}};
						byte animIndex = cells[row][col].level;
						int frameCount = animList[animIndex].length;
						// The (row+col)*5 offset keeps neighbouring items out of step; frameTick /
						// 3 picks one of the four idle frames.
						int frameTick = ((row + col) * 5 + GameView.frameCounter) % 12;
						// While bonus is above 0, the long animation plays at three frames per
						// step and wraps to 0 after frameCount*3; a new one starts only on tick 0
						// when rollChance(20) succeeds.
						if (cells[row][col].bonus > 0) {
							cells[row][col].bonus = (byte) ((cells[row][col].bonus + 1) % (frameCount * 3));
						} else if (frameTick == 0 && MathUtil.rollChance(20)) {
							cells[row][col].bonus = 1;
						}
						byte pick = pose == 0 ? (cells[row][col].bonus == 0 ? animList[animIndex + 2][frameTick / 3] : animList[animIndex][cells[row][col].bonus / 3]) : (byte) pose;
						DrawQueue.drawImage(15, baseX, baseY, (byte) 34, (byte) 0, 5);
						DrawQueue.drawImageScaled(animIndex + 98, baseX, baseY - lift - cellSize / 4, animIndex == 0 ? 7 : 8, 1, pick, 0, (byte) 34, (byte) 0, baseY + 1000);
					} else {
						drawItem(cells[row][col], bounce + colX + cellSize / 2, tilt + rowY + cellSize);
					}
				}
			}
		}
		for (int i = 0; i < floaters.size(); ++i) {
			short[] pos = (short[]) floaters.elementAt(i);
			// Floaters rise on an arc that peaks at 50 pixels at animFrame 5 while drifting by
			// their stored velocity each frame.
			int rise = 0 - (animFrame - 5) * (animFrame - 5) * 2 + 50;
			DrawQueue.drawImageScaled(99, pos[0], pos[1] - rise - cellSize / 4, 8, 1, 6, 0, (byte) 34, (byte) 0, pos[1] + 1000);
			pos[0] += pos[2];
			pos[1] += pos[3];
		}
		// The cursor is drawn only when no move animation is playing and a cell is selected.
		if (animFrame < 0) {
			int selectX = ax + cursorCol * cellSize;
			int selectY = ay + cursorRow * cellSize;
			if (cursorRow >= 0 && cursorCol >= 0) {
				if (overTarget) {
					DrawQueue.drawImageScaled(34, selectX + 5, selectY + 5, 3, 1, 1, 0, (byte) 9, (byte) 0, 2000);
				} else if (canDrop) {
					// When the held icon id is 95, the cursor cell and its neighbours, clipped to
					// the board, are outlined twice; at (0,0) the outline starts at the cursor and
					// spans 2 by 2 cells.
					int heldClass = heldItem.getIconId();
					if (heldClass == 95) {
						int oldY = Math.max(cursorRow - 1, 0);
						int oldX = Math.max(cursorCol - 1, 0);
						int cols = Math.min(cursorCol + 1, cells[cursorRow].length - 1) - oldX + 1;
						int rows = Math.min(cursorRow + 1, cells.length - 1) - oldY + 1;
						oldX = (oldX - cursorCol) * cellSize + selectX;
						oldY = (oldY - cursorRow) * cellSize + selectY;
						DrawQueue.drawRoundRect(oldX, oldY, cellSize * cols, cellSize * rows, 4, 4, 5, 0xFFFFFC00, (byte) 9, 10);
						DrawQueue.drawRoundRect(oldX, oldY, cellSize * cols, cellSize * rows, 4, 4, 3, 0xFFFF7700, (byte) 9, 10);
					}
					// With an item picked up, the preview shows that item at the cursor; otherwise
					// it shows the held item's icon with a marker above it that bobs 0..2 pixels.
					if (pickedItem != null) {
						DrawQueue.drawImage(15, cellSize / 2 + selectX, cellSize + selectY, (byte) 34, (byte) 0, 10);
						if (pickedItem.type == 1) {
							if (pickedItem.level == 0) {
								DrawQueue.drawImageScaled(98, cellSize / 2 + selectX, cellSize / 2 + selectY, 7, 1, 0, 0, (byte) 34, (byte) 0, selectY + 1000);
							} else {
								DrawQueue.drawImageScaled(99, cellSize / 2 + selectX, cellSize / 2 + selectY, 8, 1, 0, 0, (byte) 34, (byte) 0, selectY + 1000);
							}
						} else {
							drawItem(pickedItem, cellSize / 2 + selectX, cellSize / 2 + selectY);
						}
					} else {
						DrawQueue.drawImageScaled(34, cellSize / 2 + selectX, cellSize / 2 + selectY, 3, 1, 2, 0, (byte) 18, (byte) 0, 2000);
						DrawQueue.drawImage(heldClass, selectX + cellSize / 2, selectY + cellSize / 2, (byte) 18, (byte) 0, 2000);
						int floatY = GameView.frameCounter / 3 % 3;
						DrawQueue.drawImage(33, cellSize / 2 + selectX, floatY + selectY, (byte) 34, (byte) 0, 2000);
					}
				} else {
					DrawQueue.drawImageScaled(34, cellSize / 2 + selectX, cellSize / 2 + selectY, 3, 1, 0, 0, (byte) 18, (byte) 0, 2000);
				}
			}
		}
		// A rejected touch sets flashTimer to 5, and it counts down here once per rendered frame.
		if (flashTimer > 0) {
			int selectX = boardX + camX + lastCol * cellSize + cellSize / 2;
			int selectY = boardY + camY + lastRow * cellSize;
			DrawQueue.drawImageScaled(34, selectX, cellSize / 2 + selectY, 3, 1, 0, 0, (byte) 18, (byte) 0, 3000);
			flashTimer--;
		}
		// Mode 1 clips falling particles to the area image 111 covers: minY lies half the width
		// difference above the board and h spans the board plus both margins. If image 111 were
		// 350 wide, minY = 155 - 10 = 145 and h = 350.
		if (mode == 1) {
			int imageHeight = DrawQueue.imageHeight(119);
			int minY = boardY - (DrawQueue.imageWidth(111) - cellSize * cols) / 2;
			int w = cellSize * cols;
			int h = (boardY - minY) * 2 + w;
			DrawQueue.pushClip(DrawQueue.cameraX, DrawQueue.cameraY + minY, GameView.screenWidth, h, 3000);
			DrawQueue.queueParticles(particles);
			DrawQueue.popClip(3000);
			for (int i = 0; i < particles.length; ++i) {
				// Each angle advances 3..6 degrees per frame, the particle falls by its speed and
				// sways around its base x, with >> 8 scaling sin * amplitude down by 256; once
				// below the clip it restarts above the top with new random values.
				particles[i][5] = (short) ((particles[i][5] + MathUtil.randomBetween(3, 6)) % 360);
				particles[i][1] += particles[i][3];
				particles[i][0] = (short) (particles[i][2] + ((MathUtil.sin(particles[i][5]) * particles[i][4]) >> 8));
				if (particles[i][1] >= minY + h) {
					particles[i][1] = (short) (minY - imageHeight);
					particles[i][2] = (short) MathUtil.randomUpTo(GameView.screenWidth);
					particles[i][3] = (short) MathUtil.randomBetween(2, 4);
					particles[i][4] = (short) MathUtil.randomBetween(4, 15);
					particles[i][5] = (short) MathUtil.randomUpTo(359);
				}
			}
		} else {
			updateParticles();
		}
		int hw = DrawQueue.bitmaps[5].getWidth();
		int hh = DrawQueue.bitmaps[5].getHeight();
		int bw = DrawQueue.bitmaps[6].getWidth();
		int bh = DrawQueue.bitmaps[6].getHeight();
		DrawQueue.bitmaps[6].getWidth();
		int slotH = DrawQueue.bitmaps[6].getHeight();
		// margin splits the leftover width into four gaps around the two side panels and the
		// centre slot.
		int margin = (GameView.screenWidth - hw * 2 - bw) / 4;
		// Spaces the inventory slots and the recipe button evenly. For example, width 240 and slot
		// 40 gives (240-200)/6 = 6 pixels.
		int spacing = (GameView.screenWidth - (inventory.length + 1) * bw) / (inventory.length + 2);
		int gap = GameView.densityMode == 2 ? 5 : 3;
		int textY = GameView.offsetY + camY + gap + bh / 2;
		DrawQueue.drawImage(5, camX + margin, textY, (byte) 17, (byte) 0, 10000);
		DrawQueue.drawImage(6, GameView.screenWidth / 2 + camX, textY, (byte) 18, (byte) 0, 10000);
		DrawQueue.drawImageScaled(34, GameView.screenWidth / 2 + camX, textY, 3, 1, 1, 0, (byte) 18, (byte) 0, 10000);
		DrawQueue.drawImage(5, GameView.screenWidth + camX - margin, textY, (byte) 20, (byte) 0, 10000);
		DrawQueue.drawImage(heldItem.getIconId(), GameView.screenWidth / 2 + camX, textY, (byte) 18, (byte) 0, 10000);
		// The counter shows energy while PayMenu.remainingCounts[0] > 0, otherwise moves.
		int counterValue = PayMenu.remainingCounts[0] > 0 ? energy : moves;
		if (PayMenu.remainingCounts[0] > 0) {
			// The bar under the counter fills over 30000 units since lastEnergyTime, the interval
			// regenEnergy uses for one point; 15000 elapsed draws half of barW.
			long timePast = GameView.lastFrameTime - lastEnergyTime;
			int barW = hw * 9 / 10;
			DrawQueue.drawRect(hw / 20 + (camX + margin), textY + hh / 3, barW, 2, 0x50000000, (byte) 9, 10000);
			long clamped = Math.max(0L, Math.min(30000L, timePast));
			DrawQueue.drawRect(hw / 20 + (camX + margin), textY + hh / 3, (int) clamped * barW / 30000, 2, -6250336, (byte) 9, 10000);
		}
		DrawQueue.drawText(counterValue + "步", camX + hw + margin - 8, textY, -1, (byte) 20, 10000);
		DrawQueue.drawText(score + "分", GameView.screenWidth + camX - margin - 8, textY, -1, (byte) 20, 10000);
		int slotY = textY + (gap + bh);
		for (int i = 0; i < inventory.length; ++i) {
			// Slot centres sit at (bw + spacing)*(i+1) - bw/2, matching the hit grid in
			// handleTouch that starts at x = spacing: with width 240 and slot 40, slot 0 spans
			// 6..46 and the recipe button starts at 190.
			int slotX = (bw + spacing) * (i + 1) + camX - bw / 2;
			DrawQueue.drawImage(6, slotX, slotY, (byte) 18, (byte) 0, 10000);
			// Slots at or past unlockedSlots draw a lock image over the frame.
			if (i >= unlockedSlots) {
				DrawQueue.drawImage(31, slotX, slotY, (byte) 18, (byte) 0, 10000);
			}
			if (inventory[i] != null) {
				DrawQueue.drawImage(inventory[i].getIconId(), slotX, slotY, (byte) 18, (byte) 0, 10000);
			}
		}
		int recipeX = (bw + spacing) * inventory.length + camX + spacing;
		// The pressed frame shows only while the pointer is over the button on the play screen
		// (GameView.mode 0, state 7) outside the tutorial.
		boolean recipePressed = GameView.mode == 0 && mode != 6 && GameView.state == 7 && GameView.isHit(recipeX, slotY - slotH / 2, bw, bh);
		DrawQueue.drawImageScaled(112, recipeX, slotY - slotH / 2, 2, 1, recipePressed ? 1 : 0, 0, (byte) 9, (byte) 0, 10000);
		int coinW = DrawQueue.bitmaps[5].getWidth();
		int coinH = DrawQueue.bitmaps[5].getHeight();
		// Bitmap 30 holds two button frames side by side, so one button is half its width.
		int buttonW = DrawQueue.bitmaps[30].getWidth() / 2;
		int buttonH = DrawQueue.bitmaps[30].getHeight();
		int left = DrawQueue.cameraX;
		int bottom = DrawQueue.cameraY + GameView.screenHeight - GameView.offsetY;
		boolean buttonsActive = GameView.mode == 0 && mode != 6;
		if (GameView.state == 7) {
			DrawQueue.drawImageScaled(32, left, bottom, 2, 1, buttonsActive && GameView.isHit(left, bottom - buttonH, buttonW, buttonH) ? 1 : 0, 0, (byte) 33, (byte) 0, 10000);
			boolean shopHit = buttonsActive && GameView.isHit(GameView.screenWidth + left - buttonW, bottom - buttonH, buttonW, buttonH);
			DrawQueue.drawImageScaled(30, GameView.screenWidth + left, bottom, 2, 1, shopHit ? 1 : 0, 0, (byte) 36, (byte) 0, 10000);
			int coinY = bottom - (GameView.densityMode == 2 ? 10 : 6);
			DrawQueue.drawImage(5, left + GameView.screenWidth / 2, coinY, (byte) 34, (byte) 0, 10000);
			DrawQueue.drawImage(17, GameView.screenWidth / 2 + left - coinW / 2 + 8, coinY - coinH / 2, (byte) 17, (byte) 0, 10000);
			int textX = GameView.screenWidth / 2 + left + DrawQueue.bitmaps[17].getWidth() / 2 + 4;
			String text = "" + coins;
			DrawQueue.drawText(text, textX, coinY - coinH / 2, -668350, (byte) 18, 10000);
		}
		EffectManager.drawEffects();
	}

	/**
	 * Dims the screen around a rectangle with four translucent bands above, left of, right of and
	 * below it, passing 10005 as the last argument, above the 10000 the HUD uses.
	 */
	private static void drawShade(int bx, int by, int bw, int bh) {
		int ax = DrawQueue.cameraX, ay = DrawQueue.cameraY, cx = DrawQueue.cameraX + GameView.screenWidth, cy = DrawQueue.cameraY + GameView.screenHeight;
		DrawQueue.drawRect(ax, ay, GameView.screenWidth, by - ay, 0x60000000, (byte) 9, 10005);
		DrawQueue.drawRect(ax, by, bx - ax, bh, 0x60000000, (byte) 9, 10005);
		DrawQueue.drawRect(cx, by, cx - bx - bw, bh, 0x60000000, (byte) 12, 10005);
		DrawQueue.drawRect(ax, cy, GameView.screenWidth, cy - by - bh, 0x60000000, (byte) 33, 10005);
	}

	/**
	 * If (r,c) holds a type-1 item, isEnclosed floods its group; when the group has no empty
	 * neighbour and no level-1 member, each member becomes a type-3 level-0 item and adds its cost
	 * to scoreDelta, and one each to mergeStreak and Item.killCount. With cascade set, tryMerge
	 * then merges from (r,c).
	 */
	private void collectAt(int r, int c, boolean cascade) {
		if (cells[r][c] != null && cells[r][c].type == 1) {
			// Clearing marks first makes active mark only the cells this fill visits.
			clearMarks();
			if (isEnclosed(r, c)) {
				for (int ar = 0; ar < cells.length; ar++) {
					for (int ac = 0; ac < cells[ar].length; ac++) {
						// Only the group is active here, since isEnclosed sets active on type-1
						// cells it enters.
						if (cells[ar][ac] != null && cells[ar][ac].active) {
							mergeStreak++;
							Item.killCount++;
							cells[ar][ac].setup(3, 0);
							scoreDelta += Item.costOf(cells[ar][ac]);
						}
					}
				}
				if (cascade) {
					tryMerge(r, c);
				}
			}
		}
	}

	public static void update() {
		// Ends the move animation after ten frames and drops the floaters it carried.
		if (animFrame >= 0 && ++animFrame >= 10) {
			animFrame = -1;
			floaters.removeAllElements();
		}
		EffectManager.updateEffects();
		EffectManager.wobble();
		if (mode == 6) {
			if (mode == 6 && GameView.mode == 0) {
				// Tutorial flow: count down tutorialDelay, then wait on a pending highlight, else
				// run the current step once and advance tutorialStep.
				if (tutorialDelay > 0) {
					tutorialDelay--;
				} else if (highlightRect != null) {
					drawShade(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3]);
					if (tutorialStep == 29 && GameView.frameCounter / 3 % 2 == 0) {
						short x = highlightRect[0];
						DrawQueue.drawImageScaled(34, highlightRect[2] / 2 + x, highlightRect[1] + highlightRect[3] / 2, 3, 1, 1, 0, (byte) 18, (byte) 0, 10005);
					}
				} else {
					switch (tutorialStep) {
						case 0:
							GameView.showMessage(new String[]{"\u70b9\u51fb#C\u7a7a\u5730#A\u653e\u7f6e\u7269\u54c1"});
							break;
						case 1:
							highlightCell(3, 3);
							break;
						case 2:
							GameView.showMessage(new String[]{"\u518d\u6b21\u70b9\u51fb\u786e\u8ba4\u653e\u7f6e"});
							break;
						case 3:
							// Steps that set nextItem choose what rollNextItem hands out next, so
							// the scripted placements use known items.
							nextItem = new Item(0, 0);
							highlightCell(3, 3);
							break;
						case 4:
							GameView.showMessage(new String[]{"\u7ee7\u7eed\u653e\u7f6e\u4e00\u68f5\u5c0f\u8349"});
							break;
						case 5:
							highlightCell(3, 2);
							break;
						case 6:
							GameView.showMessage(new String[]{"#C\u4e09\u4e2a\u6216\u4ee5\u4e0a#A\u7269\u54c1\u53ef\u4ee5",
									"\u5408\u6210\u66f4\u9ad8\u7ea7\u7684\u7269\u54c1"});
							break;
						case 7:
							GameView.showMessage(new String[]{"\u5468\u56f4\u7684\u7269\u54c1\u4f1a#C\u6296\u52a8",
									"#A\u63d0\u793a\u53ef\u5728\u6b64\u5904\u5408\u6210"});
							break;
						case 8:
							GameView.showMessage(new String[]{"\u7528\u5c0f\u8349\u5408\u6210\u4e00\u68f5#C\u704c\u6728"});
							break;
						case 9:
							nextItem = new Item(0, 1);
							highlightCell(3, 2);
							break;
						case 10:
							GameView.showMessage(new String[]{"\u704c\u6728\u51fa\u73b0\u4e86\uff01",
									"\u7528\u5b83\u5408\u6210\u4e00\u68f5#C\u5927\u6811"});
							break;
						case 11:
							highlightCell(3, 3);
							break;
						case 12:
							nextItem = new Item(0, 2);
							highlightCell(3, 3);
							break;
						case 13:
							GameView.showMessage(new String[]{"\u5927\u6811\u51fa\u73b0\u4e86\uff01",
									"\u7528\u5b83\u5408\u6210\u4e00\u4e2a#C\u8305\u5c4b"});
							break;
						case 14:
							highlightCell(3, 4);
							break;
						case 15:
							nextItem = new Item(1, 0);
							highlightCell(3, 4);
							break;
						case 16:
							GameView.showMessage(new String[]{"#C\u50f5\u5c38#A\u51fa\u73b0\u4e86\uff01",
									"\u628a\u5b83\u653e\u5728\u7a7a\u5730\u4e0a"});
							break;
						case 17:
							highlightCell(1, 1);
							break;
						case 18:
							nextItem = new Item(4, 0);
							highlightCell(1, 1);
							break;
						case 19:
							GameView.showMessage(new String[]{"\u50f5\u5c38\u4f1a\u56db\u5904\u79fb\u52a8",
									"\u5c3d\u91cf\u628a\u5b83\u4eec\u5708\u517b\u8d77\u6765"});
							break;
						case 20:
							GameView.showMessage(new String[]{"\u5f53\u5b83\u4eec\u65e0\u5904\u53ef\u8d70\u65f6",
									"\u4f1a\u53d8\u6210\u4e00\u4e2a#C\u5893\u7891"});
							break;
						case 21:
							GameView.showMessage(new String[]{"\u540e\u671f\u4f1a\u51fa\u73b0#C\u98de\u5929\u50f5\u5c38",
									"#A\u5b83\u4eec\u4f1a\u4e0d\u505c\u56db\u5904\u4e71\u7a9c"});
							break;
						case 22:
							GameView.showMessage(new String[]{"#C\u70b8\u5f39#A\u53ef\u4ee5\u70b8\u6bc1\u5efa\u7b51",
									"\u6216\u8005\u5c06\u50f5\u5c38\u53d8\u6210\u5893\u7891"});
							break;
						case 23:
							GameView.showMessage(new String[]{"\u7528\u70b8\u5f39\u70b8\u6389\u4e00\u4e2a\u50f5\u5c38"});
							break;
						case 24:
							highlightCell(0, 1);
							break;
						case 25:
							nextItem = new Item(4, 0);
							highlightCell(0, 1);
							break;
						case 26:
							GameView.showMessage(new String[]{"\u6709\u6682\u65f6\u4e0d\u60f3\u7528\u7684\u7269\u54c1",
									"\u53ef\u4ee5\u5b58\u653e\u5728\u4ed3\u5e93\u91cc"});
							break;
						case 27:
							GameView.showMessage(new String[]{"\u70b9\u51fb\u4e0a\u65b9\u7684\u4ed3\u5e93"});
							break;
						case 28: {
							nextItem = new Item(5, 0);
							short slotW = (short) DrawQueue.bitmaps[6].getWidth();
							short slotH = (short) DrawQueue.bitmaps[6].getHeight();
							// Targets inventory slot 0: x is the slot spacing and y the slot top,
							// the same values the hit grid in handleTouch uses.
							highlightRect = new short[]{(short) ((GameView.screenWidth - (inventory.length + 1) * slotW) / (inventory.length + 2)),
									(short) ((GameView.densityMode == 2 ? 5 : 3) * 2 + GameView.offsetY + slotH), slotW, slotH};
							break;
						}
						case 29:
							GameView.showMessage(new String[]{"#C\u6c34\u6676#A\u51fa\u73b0\u4e86\uff01",
									"\u5b83\u80fd\u548c\u4efb\u4f55\u7269\u54c1\u5408\u6210"});
							break;
						case 30:
							GameView.showMessage(new String[]{"\u7528\u6c34\u6676\u5408\u6210\u4e00\u4e2a#A\u6728\u5c4b"});
							break;
						case 31:
							highlightCell(2, 4);
							break;
						case 32:
							highlightCell(2, 4);
							break;
						case 33:
							GameView.showMessage(new String[]{"\u6728\u5c4b\u5408\u6210\u4e86\uff01"});
							break;
						case 34:
							GameView.showMessage(new String[]{"\u66f4\u591a\u5408\u6210\u89c4\u5219\u53ef\u70b9\u51fb",
									"\u53f3\u4e0a\u89d2#C\u5408\u6210\u5217\u8868#A\u67e5\u770b"});
							break;
						case 35:
							GameView.showMessage(new String[]{"\u70b9\u51fb#C\u53f3\u4e0b\u89d2#A\u8fdb\u5165\u5546\u5e97",
									"\u8d2d\u4e70\u4f60\u6240\u9700\u8981\u7684\u7269\u54c1"});
							break;
						case 36:
							GameView.showMessage(new String[]{"\u6bcf\u5929\u6e38\u620f\u8d85\u8fc730\u5206\u949f",
									"\u53ef\u83b7\u5f97\u989d\u5916\u91d1\u5e01\u5956\u52b1\uff01"});
							break;
						case 37:
							GameView.showMessage(new String[]{"\u9a6c\u4e0a\u5f00\u59cb\u6e38\u620f\u5427\uff01",
									"\u795d\u4f60\u6210\u4e3a\u5408\u4f53\u8fbe\u4eba\uff01"});
							break;
						case 38:
							// The last step leaves the tutorial and marks achievements[0], which
							// openScreen(1) checks to choose the starting town.
							GameView.startTransition((byte) 7, (byte) 11);
							if (achievements[0] == 0) {
								achievements[0] = 1;
							}
							GameScreen.selectedTown = 0;
							break;
						default:
							break;
					}
					if (highlightRect != null) {
						drawShade(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3]);
					}
					tutorialStep++;
				}
			}
		} else if (GameView.frameCounter % 20 == 0) {
			// daily bonus once 1800 checks (every 20 frames) have passed on a new day
			if ((secondsCount = (short) Math.min(secondsCount + 1, 1800)) >= 1800 && GameView.mode == 0 && GameView.state == 7
					&& (todayYear != lastYear || todayMonth != lastMonth || todayDay != lastDay)) {
				// Adds one day to the last paid date; if that is not today, a day was skipped and
				// the streak restarts. The streak then rises to at most 7 and pays 50 coins per
				// day, doubled while PayMenu.remainingCounts[7] <= 0, so a third straight day pays
				// 150, or 300.
				Calendar c = Calendar.getInstance();
				c.set(lastYear, lastMonth, lastDay);
				c.add(Calendar.DAY_OF_MONTH, 1);
				short nextYear = (short) c.get(Calendar.YEAR);
				byte nextMonth = (byte) c.get(Calendar.MONTH);
				byte nextDay = (byte) c.get(Calendar.DAY_OF_MONTH);
				if (!(nextYear == todayYear && nextMonth == todayMonth && nextDay == todayDay)) {
					streakDays = 0;
				}
				streakDays = (byte) Math.min(streakDays + 1, 7);
				// Recording today as paid stops the bonus from repeating until the date changes.
				lastYear = todayYear;
				lastMonth = todayMonth;
				lastDay = todayDay;
				int base = streakDays * 50;
				int bonus = (PayMenu.remainingCounts[7] > 0 ? 1 : 2) * base;
				coins += bonus;
				SaveManager.saveSlot(1);
				GameView.showMessage(new String[]{"\u60a8\u8fde\u7eed" + (int) streakDays + "\u5929\u6e38\u620f\u8d85\u8fc730\u5206\u949f",
						"\u7279\u522b\u5956\u52b1\u60a8" + bonus + "\u91d1\u5e01\uff01"});
			}
			// Every 1200 frames the date is read again, and a new date resets secondsCount.
			if (GameView.frameCounter % 1200 == 0) {
				refreshDate();
			}
		}
	}

	/**
	 * Loads resources for a screen. Target 1 loads save slot 1, SMS data and the date, and wraps
	 * the help and about texts to image 9's width less a margin on both sides (6, or 10 at
	 * densityMode 2). Target 2 loads sounds and sprites.
	 */
	private static void openScreen(int target) {
		int ratio = 6;
		switch (target) {
			case 1:
				SaveManager.loadSlot(1);
				SaveManager.loadSms();
				refreshDate();
				// Without achievements[0] the selected town starts at 6.
				if (achievements[0] == 0) {
					GameScreen.selectedTown = 6;
				}
				ImageLoader.loadSpritesFor(new short[]{9, 106, 107, 108});
				if (GameView.densityMode == 2) {
					ratio = 10;
				}
				// substring(1) drops each asset's first character before wrapping.
				GameScreen.helpLines = DrawQueue.wrapText(ImageLoader.readAssetText("help.txt").substring(1), DrawQueue.imageWidth(9) - ratio * 2);
				GameScreen.aboutLines = DrawQueue.wrapText(ImageLoader.readAssetText("about.txt").substring(1), DrawQueue.imageWidth(9) - ratio * 2);
				break;
			case 2:
				MusicPlayer.loadSounds();
				ImageLoader.loadSprites();
				break;
			default:
				break;
		}
	}

	/**
	 * Puts a candidate item at (r,c) and counts the same-type, same-level group around it. While
	 * the group reaches mergeSize(), it raises the level and tries again. The original cell content
	 * is always put back at the end, so this only computes mergeType, mergeLevel, canMerge and the
	 * flagged marks. placeItem applies the result later.
	 */
	private void mergeChain(int type, int level, int r, int c) {
		canMerge = false;
		mergeType = type;
		mergeLevel = level;
		Item combined = new Item(type, level);
		Item origin = cells[r][c];
		do {
			// The candidate sits in the cell during counting so it joins the group it would touch.
			cells[r][c] = combined;
			// The count includes the candidate, and cells still active from an earlier round
			// return 0, so each level counts only new members.
			int found = countConnected(combined.type, combined.level, r, c);
			int need = combined.mergeSize();
			if (found >= need) {
				canMerge = true;
				++mergeLevel;
				combined.level = (byte) mergeLevel;
				// The combined item leaves active before marks are copied, so placeItem never
				// removes the cell it fills.
				combined.active = false;
				for (int ar = 0; ar < cells.length; ++ar) {
					for (int ac = 0; ac < cells[ar].length; ++ac) {
						if (cells[ar][ac] != null) {
							// flagged builds up the active members of every round so far, and
							// placeItem deletes those cells.
							cells[ar][ac].flagged = cells[ar][ac].active;
						}
					}
				}
				// If mergeSize() needs 3 and 4 items connect, comboFlag is 1 and the merged item's
				// cost counts double.
				comboFlag = found > need ? 1 : 0;
				scoreDelta += Item.costOf(combined) * (found > need ? 2 : 1);
				// A type-2 item reaching level 2 turns into a type-3 level-4 item and the chain
				// continues as that type.
				if (mergeType == 2 && mergeLevel == 2) {
					combined.type = 3;
					mergeType = 3;
					combined.level = 4;
					mergeLevel = 4;
				}
				Item.beginEvent(combined);
			} else {
				break;
			}
		} while (mergeLevel != Item.maxLevelOf(mergeType));
		// Putting the original back leaves the board unchanged by a preview.
		cells[r][c] = origin;
	}

	/**
	 * Runs collectAt on each orthogonal neighbour inside the board, so one placement can seal
	 * several adjacent type-1 groups.
	 */
	private void collectNeighbours(int r, int c, boolean cascade) {
		if (r - 1 >= 0) {
			collectAt(r - 1, c, cascade);
		}
		if (r + 1 < cells.length) {
			collectAt(r + 1, c, cascade);
		}
		if (c - 1 >= 0) {
			collectAt(r, c - 1, cascade);
		}
		if (c + 1 < cells[r].length) {
			collectAt(r, c + 1, cascade);
		}
	}

	/**
	 * Draws an item anchored at its base and passes y + 1000 as the layer, as the type-1 sprites
	 * do; a negative sprite id draws nothing.
	 */
	private static void drawItem(Item item, int x, int y) {
		int sprite = item.getSpriteId();
		if (sprite >= 0) {
			DrawQueue.drawImage(sprite, x, y, (byte) 34, (byte) 0, y + 1000);
		}
	}

	/**
	 * Returns true only when the point is inside the pending tutorial rectangle, and then clears
	 * it so update moves on; with no rectangle it returns false.
	 */
	static boolean isInsideHighlight(int pointerX, int pointerY) {
		if (highlightRect == null) {
			return false;
		}
		boolean done = GameView.isHitAt(highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3], pointerX, pointerY);
		if (done) {
			highlightRect = null;
		}
		return done;
	}

	/**
	 * Depth-first count of the 4-connected cells matching type and level from (r,c), using active
	 * to visit each cell once. Empty, visited or different cells add 0, so callers clear marks
	 * first and read active afterwards as group membership.
	 */
	private int countConnected(int type, int level, int r, int c) {
		if (cells[r][c] == null || cells[r][c].active) return 0;
		if (type != cells[r][c].type || level != cells[r][c].level) return 0;
		cells[r][c].active = true;
		int connected = 1;
		if (r - 1 >= 0) {
			connected = 1 + countConnected(type, level, r - 1, c);
		}
		if (r + 1 < cells.length) {
			connected += countConnected(type, level, r + 1, c);
		}
		if (c - 1 >= 0) {
			connected += countConnected(type, level, r, c - 1);
		}
		if (c + 1 < cells[r].length) {
			connected += countConnected(type, level, r, c + 1);
		}
		return connected;
	}

	public static void onStart() {
	}

	/**
	 * Steps the cursor with wrap-around and refreshes the preview; row 0 with dr = -1 gives (0 - 1
	 * + 6) % 6 = 5. In mode 4, landing in rows 2-3 and columns 2-3 jumps over the blocked centre
	 * to 4 or 1 along the axis of motion, and moveCursor(0,0) only re-runs the preview.
	 */
	private void moveCursor(int dr, int dc) {
		if (cursorRow < 0 || cursorCol < 0) return;
		cursorRow = (byte) ((cursorRow + dr + rows) % rows);
		cursorCol = (byte) ((cursorCol + dc + cols) % cols);
		if (mode == 4 && cursorRow / 2 == 1 && cursorCol / 2 == 1) {
			if (dr != 0) {
				cursorRow = (byte) (dr > 0 ? 4 : 1);
			} else if (dc != 0) {
				cursorCol = (byte) (dc > 0 ? 4 : 1);
			}
		}
		previewDrop(heldItem, cursorRow, cursorCol);
	}

	/**
	 * Placement rules: never onto a type-6 cell; a type-4 level-1 item goes anywhere and level 0
	 * only onto an occupied cell; type 7 with nothing picked up needs an occupied cell to lift;
	 * everything else, including a type 7 carrying an item, needs an empty cell.
	 */
	private static boolean canPlace(Item item, int r, int c) {
		if (cells[r][c] != null && cells[r][c].type == 6) return false;
		if (item.type == 4) {
			return (item.level == 1 || cells[r][c] != null);
		}
		if (item.type == 7 && pickedItem == null) {
			return cells[r][c] != null;
		}
		return cells[r][c] == null;
	}

	public static void onWake() {
	}

	/**
	 * Sets the tutorial highlight to the screen rectangle of one board cell.
	 */
	private static void highlightCell(int r, int c) {
		highlightRect = new short[]{(short) (boardX + cellSize * c), (short) (boardY + cellSize * r), (short) cellSize, (short) cellSize};
	}

	public static void startGame() {
		score = 0;
		moves = 0;
		lastHint = 0;
		cursorCol = -1;
		cursorRow = -1;
		chainCount = 0;
		pickedItem = null;
		// Modes 1 and 2 pay half, since rewardScale 50 scales collectCoins and settleScore.
		rewardScale = (short) ((mode == 1 || mode == 2) ? 50 : 100);
		speed = modeSpeeds[mode];
		cells = new Item[rows][cols];
		// The tutorial starts from a fixed layout with an empty inventory and a type-0 level-0
		// item in hand; rollTasks still runs, but tasksRolled is reset.
		if (mode == 6) {
			tutorialStep = 0;
			rollTasks();
			tasksRolled = false;
			for (int i = 0; i < inventory.length; ++i) {
				inventory[i] = null;
			}
			cells = new Item[rows][cols];
			cells[0][0] = new Item(0, 0);
			cells[1][0] = new Item(0, 0);
			cells[2][1] = new Item(0, 0);
			cells[0][2] = new Item(0, 1);
			cells[1][2] = new Item(0, 0);
			cells[4][3] = new Item(0, 0);
			cells[0][3] = new Item(0, 0);
			cells[3][1] = new Item(0, 1);
			cells[3][5] = new Item(0, 2);
			cells[4][5] = new Item(0, 2);
			cells[1][4] = new Item(0, 3);
			cells[4][2] = new Item(0, 3);
			cells[4][0] = new Item(2, 0);
			cells[4][4] = new Item(2, 0);
			heldItem = new Item(0, 0);
		} else if (needsRebuild || !SaveManager.loadSlot(mode + 2)) {
			needsRebuild = false;
			rollTasks();
			fillBoard();
			for (int i = 0; i < inventory.length; ++i) {
				inventory[i] = null;
			}
			rollNextItem();
			countEmpty();
			SaveManager.saveSlot(1);
			SaveManager.saveSlot(mode + 2);
		}
		// Counting again here covers a board that was just loaded.
		countEmpty();
		if (mode == 1) {
			int imageHeight = DrawQueue.imageHeight(119);
			int minY = boardY - (DrawQueue.imageWidth(111) - cellSize * cols) / 2;
			int w = cellSize * cols;
			int h = (boardY - minY) * 2 + w;
			particles = new short[30][6];
			// Mode 1 seeds 30 swaying particles spread over the clipped area; other modes seed two
			// kind-1 particles.
			for (int i = 0; i < 30; ++i) {
				particles[i][1] = (short) MathUtil.randomBetween(minY - imageHeight, minY + h);
				particles[i][2] = (short) MathUtil.randomUpTo(GameView.screenWidth);
				particles[i][3] = (short) MathUtil.randomBetween(2, 4);
				particles[i][4] = (short) MathUtil.randomBetween(4, 15);
				particles[i][5] = (short) MathUtil.randomUpTo(359);
				particles[i][0] = (short) (particles[i][2] + ((MathUtil.sin(particles[i][5]) * particles[i][4]) >> 8));
			}
		} else {
			seedParticles(2, 1);
		}
		boardReady = true;
		MusicPlayer.playMusic(2);
	}

	/**
	 * Open means on the board and either empty or holding a type-1 item; render shapes the tiles
	 * from this.
	 */
	private static boolean isOpen(int r, int c) {
		return r >= 0 && c >= 0 && r < cells.length && c < cells[r].length && (cells[r][c] == null || cells[r][c].type == 1);
	}

	/**
	 * Sells a type-3 item: level 3 pays rewardScale*150/100 and level 4 rewardScale*500/100,
	 * doubled while PayMenu.remainingCounts[7] <= 0, so rewardScale 50 at level 4 gives 250, or
	 * 500. Other levels keep the cell and pay 0.
	 */
	private static void collectCoins(int r, int c) {
		int value = 0;
		if (cells[r][c].level == 3) {
			cells[r][c] = null;
			value = rewardScale * 150 / 100;
		} else if (cells[r][c].level == 4) {
			cells[r][c] = null;
			value = rewardScale * 500 / 100;
		}
		value *= (PayMenu.remainingCounts[7] > 0 ? 1 : 2);
		coins += value;
		GameView.showMessage(new String[] {"获得" + value + "金币！"});
	}

	/**
	 * Ends play by seeding four kind-0 particles, flagging the town unlock, marking the board not
	 * ready and switching music; beginRound does the same but leaves boardReady set.
	 */
	public static void finishRound() {
		seedParticles(4, 0);
		GameScreen.pendingTownUnlock = true;
		boardReady = false;
		MusicPlayer.playMusic(1);
	}

	/**
	 * Applies a merge found by mergeChain: removes every flagged cell, then puts a new
	 * mergeType/mergeLevel item at (x,y) with comboFlag as its bonus. No clearMarks may run in
	 * between, or nothing is removed.
	 */
	private static void placeItem(int x, int y) {
		for (int r = 0; r < cells.length; ++r) {
			for (int c = 0; c < cells[r].length; ++c) {
				if (cells[r][c] != null && cells[r][c].flagged) {
					cells[r][c] = null;
				}
			}
		}
		cells[x][y] = new Item(mergeType, mergeLevel);
		cells[x][y].bonus = (byte) comboFlag;
		Item.tallyCounts();
	}

	public static void beginRound() {
		seedParticles(4, 0);
		GameScreen.pendingTownUnlock = true;
		MusicPlayer.playMusic(1);
	}

	/**
	 * Merges a type-3 level-0 item at (r,c) with its group when mergeChain finds enough, after
	 * collectAt makes such items or one is placed.
	 */
	private void tryMerge(int r, int c) {
		if (cells[r][c] != null && cells[r][c].type == 3 && cells[r][c].level == 0) {
			mergeChain(3, 0, r, c);
			if (canMerge) {
				placeItem(r, c);
			}
		}
	}

	public static void openMainMenu() {
		MusicPlayer.playMusic(0);
	}

	/**
	 * Flood fill over the type-1 group at (r,c) that stays true only when the group is sealed: an
	 * empty cell or a level-1 member makes it false, while other types and visited cells act as
	 * walls. &= keeps visiting every branch after a false, so the whole group ends up active.
	 */
	private boolean isEnclosed(int r, int c) {
		if (cells[r][c] == null) return false;
		if (cells[r][c].active || cells[r][c].type != 1) return true;
		if (cells[r][c].level == 1) return false;
		cells[r][c].active = true;
		boolean ok = true;
		if (r - 1 >= 0) {
			ok &= isEnclosed(r - 1, c);
		}
		if (r + 1 < cells.length) {
			ok &= isEnclosed(r + 1, c);
		}
		if (c - 1 >= 0) {
			ok &= isEnclosed(r, c - 1);
		}
		if (c + 1 < cells[r].length) {
			ok &= isEnclosed(r, c + 1);
		}
		return ok;
	}

	public static void openHelp() {
		openScreen(1);
	}

	/**
	 * Creates count particles at random x with a speed from randomBetween(1, 4): kind 0 takes
	 * sprites 163-170 placed over the screen height, kind 1 takes sprites 160-162 placed within
	 * the board's rows.
	 */
	private static void seedParticles(int count, int kind) {
		particles = new short[count][4];
		for (int i = 0; i < count; ++i) {
			particles[i][0] = (short) MathUtil.randomUpTo(GameView.screenWidth);
			particles[i][2] = (short) MathUtil.randomBetween(1, 4);
			if (kind == 0) {
				particles[i][3] = (short) MathUtil.randomBetween(163, 170);
				particles[i][1] = (short) MathUtil.randomUpTo(GameView.screenHeight - DrawQueue.imageHeight(particles[i][3]));
			} else {
				particles[i][3] = (short) MathUtil.randomBetween(160, 162);
				particles[i][1] = (short) MathUtil.randomBetween(boardY, boardY + cellSize * rows - DrawQueue.imageHeight(particles[i][3]));
			}
		}
	}

	public static void openAbout() {
		openScreen(2);
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	/**
	 * Resets flagged and active on every item; any flood fill or merge search needs this first,
	 * since they read these marks.
	 */
	public static void clearMarks() {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c] != null) {
					cells[r][c].flagged = false;
					cells[r][c].active = false;
				}
			}
		}
	}

	/**
	 * Called when checkBoardFull reports a full board; flags a pending reward and opens PayMenu
	 * item 2.
	 */
	public static void endGame() {
		GameView.rewardPending = true;
		PayMenu.selectItem(2);
	}

	/**
	 * Removes eight items at random cells with an effect at each; a draw that hits an empty or
	 * type-6 cell repeats, so the board must hold eight removable items.
	 */
	public static void scatterItems() {
		int ax = DrawQueue.cameraX + boardX;
		int selectX = cellSize / 2 + ax;
		int ay = DrawQueue.cameraY + boardY;
		int selectY = cellSize + ay;
		for (int i = 0; i < 8; ++i) {
			int r = MathUtil.randomUpTo(rows - 1);
			int c = MathUtil.randomUpTo(cols - 1);
			if (cells[r][c] == null || cells[r][c].type == 6) {
				--i;
				continue;
			}
			cells[r][c] = null;
			EffectManager.addEffect(0, c * cellSize + selectX, r * cellSize + selectY);
		}
	}

	public static void settleScore() {
		rewards = new short[8];
		rewards[0] = 1;
		rewardTier = 0;
		// wa is rewardScale, doubled while PayMenu.remainingCounts[7] <= 0, and scales each payout
		// as a percentage.
		int wa = rewardScale * (PayMenu.remainingCounts[7] > 0 ? 1 : 2);
		int[] stages = {50000, 200000, 800000, 3200000, 12800000, 71200000, 712000000};
		short[] raw = {10, 30, 60, 180, 540, 1620, 4860};
		// Keeps the highest stage the score reaches: 250000 passes 50000 and 200000, so rewardTier
		// is 2 and rewards[0] = 30*200/100 = 60 when wa is 200; below 50000 it stays 1.
		for (int i = 0; i < stages.length && score >= stages[i]; ++i) {
			rewards[0] = (short) (raw[i] * wa / 100);
			rewardTier = (byte) (i + 1);
		}
		// Moves are rounded up to tens, so 23 moves give 3*wa/100.
		rewards[1] = (short) (((moves + 9) / 10) * wa / 100);
		for (int r = 0; r < cells.length; ++r) {
			for (int c = 0; c < cells[r].length; ++c) {
				// Each high-level type-0 item sets the slot for its level, so several items of one
				// level still pay once.
				if (cells[r][c] != null && cells[r][c].type == 0) {
					switch (cells[r][c].level) {
						case 5:
							rewards[2] = (short) (wa * 25 / 100);
							break;
						case 6:
							rewards[3] = (short) (wa * 50 / 100);
							break;
						case 7:
							rewards[4] = (short) (wa * 75 / 100);
							break;
						case 8:
							rewards[5] = (short) (wa * 100 / 100);
							break;
						case 9:
							rewards[6] = (short) (wa * 200 / 100);
							break;
						case 10:
							rewards[7] = (short) (wa * 500 / 100);
							break;
						default:
							break;
					}
				}
			}
		}
		totalReward = 0;
		for (int i = 0; i < rewards.length; ++i) {
			totalReward += rewards[i];
		}
		// rankTier is the first threshold, scaled by wa, that totalReward reaches, so 0 is the
		// best rank; with wa 200 a total of 150 passes only 100 and gets rank 3.
		short[] ranks = {1000, 500, 200, 50, 0};
		for (byte i = 0; i < ranks.length; ++i) {
			if (totalReward >= (ranks[i] * wa / 100)) {
				rankTier = i;
				break;
			}
		}
		bestScore = Math.max(score, bestScore);
		bestScores[mode] = Math.max(score, bestScores[mode]);
		if (achievements[1] == 0) {
			achievements[1] = 1;
		}
		if (score >= 250000 && achievements[4] == 0) {
			achievements[4] = 1;
		}
		if (score >= 1000000 && achievements[5] == 0) {
			achievements[5] = 1;
		}
		if (chainCount >= 2000 && achievements[2] == 0) {
			achievements[2] = 1;
		}
		coins += totalReward;
	}

	/**
	 * Adds one energy per full 30000 units since lastEnergyTime, up to 100, then restarts the
	 * timer at now, dropping any remainder; 75000 elapsed adds 2. An unset or future
	 * lastEnergyTime, full energy or the feature being off only restarts the timer.
	 */
	public static void regenEnergy() {
		if (PayMenu.remainingCounts[0] > 0 && energy < 100) {
			long timePast = GameView.lastFrameTime - lastEnergyTime;
			if (timePast >= 0 && lastEnergyTime != 0) {
				if (timePast >= 30000) {
					energy = (short) Math.min((int) Math.min(100L, timePast / 30000L) + energy, 100);
					lastEnergyTime = GameView.lastFrameTime;
				}
			} else {
				lastEnergyTime = GameView.lastFrameTime;
			}
		} else {
			lastEnergyTime = GameView.lastFrameTime;
		}
	}

	/**
	 * Draws and scrolls the non-mode-1 particles left; one that fully leaves the left edge
	 * re-enters at the right with a new speed, a sprite and height from its own family: 160-162
	 * within the board rows, others across the screen.
	 */
	public static void updateParticles() {
		int camX = DrawQueue.cameraX, camY = DrawQueue.cameraY;
		for (int i = 0; i < particles.length; ++i) {
			short sprite = particles[i][3];
			DrawQueue.drawImage(sprite, particles[i][0] + camX, particles[i][1] + camY, (byte) 9, (byte) 0, particles[i][1] + 3000);
			particles[i][0] -= particles[i][2];
			if (particles[i][0] <= -DrawQueue.bitmaps[sprite].getWidth()) {
				particles[i][0] = (short) GameView.screenWidth;
				particles[i][2] = (short) MathUtil.randomBetween(1, 3);
				if (sprite >= 160 && sprite <= 162) {
					particles[i][3] = (short) MathUtil.randomBetween(160, 162);
					int ar = boardY + cellSize * rows - DrawQueue.imageHeight(particles[i][3]);
					particles[i][1] = (short) MathUtil.randomBetween(boardY, ar);
				} else {
					particles[i][3] = (short) MathUtil.randomBetween(163, 170);
					int ar = GameView.screenHeight - DrawQueue.imageHeight(particles[i][3]);
					particles[i][1] = (short) MathUtil.randomUpTo(ar);
				}
			}
		}
	}

	/**
	 * Reads today's date and, only when it differs from the stored one, resets secondsCount so the
	 * 1800-count wait starts again for the new day.
	 */
	private static void refreshDate() {
		Calendar c = Calendar.getInstance();
		short year = (short) c.get(Calendar.YEAR);
		byte month = (byte) c.get(Calendar.MONTH);
		byte day = (byte) c.get(Calendar.DAY_OF_MONTH);
		if (year != todayYear || month != todayMonth || day != todayDay) {
			secondsCount = 0;
			todayYear = year;
			todayMonth = month;
			todayDay = day;
		}
	}

	private static void rollTasks() {
		tasksRolled = true;
		for (int i = 0; i < taskIds.length; ++i) {
			// Draws three distinct ids from 0..9. Each draw comes from a range one smaller than
			// the last and is shifted up past every earlier id at or below it, taken in ascending
			// order.
			taskIds[i] = (byte) MathUtil.randomUpTo(9 - i);
			taskProgress[i] = 0;
			// The bound rereads taskIds[i], so a value shifted onto another taken id keeps
			// shifting; with 2 and 3 taken, a draw of 2 becomes 3 at v = 2 and 4 at v = 3.
			for (int v = 0; v <= taskIds[i]; ++v) {
				for (int j = 0; j < i; ++j) {
					if (taskIds[j] == v) {
						taskIds[i]++;
					}
				}
			}
		}
	}

	private static void fillBoard() {
		// The first 16 cells in row-major order, which are rows 0-1 and row 2 columns 0-3 at 6
		// columns, get seven level-0, three level-1, two level-2 and two level-3 type-0 items,
		// then two type-2 items.
		for (int i = 0; i < 16; ++i) {
			int r = i / cols;
			int c = i % cols;
			switch (i) {
				case 7:
				case 8:
				case 9:
					cells[r][c] = new Item(0, 1);
					break;
				case 10:
				case 11:
					cells[r][c] = new Item(0, 2);
					break;
				case 12:
				case 13:
					cells[r][c] = new Item(0, 3);
					break;
				case 14:
				case 15:
					cells[r][c] = new Item(2, 0);
					break;
				default:
					cells[r][c] = new Item(0, 0);
					break;
			}
		}
		for (int i = 16; i < cols * rows; ++i) {
			int r = i / cols;
			int c = i % cols;
			cells[r][c] = null;
		}
		// Swaps each of those 16 cells with a random slot; mode 4 draws from four fewer slots.
		for (int i = 0; i < 16; ++i) {
			int r = i / cols;
			int c = i % cols;
			Item tmp = cells[r][c];
			int rslotCount;
			if (mode == 4) {
				rslotCount = cols * rows - 4;
			} else {
				rslotCount = cols * rows;
			}
			rslotCount--;
			int rndSlot = MathUtil.randomUpTo(rslotCount);
			int rr = rndSlot / cols;
			int rc = rndSlot % cols;
			cells[r][c] = cells[rr][rc];
			cells[rr][rc] = tmp;
		}
		if (mode == 4) {
			// the central 2x2 block is blocked; its items move to the bottom row
			for (int i = 0; i < 4; ++i) {
				// With 6 columns the centre cells (2,2), (2,3), (3,2) and (3,3) move to columns
				// 1-4 of the last row and become type-6 cells, which canPlace, scatterItems and
				// the bomb skip.
				int r = 2 + i / 2;
				int c = 2 + i % 2;
				cells[cells.length - 1][cols - 5 + i] = cells[r][c];
				cells[r][c] = new Item(6, 0);
			}
		}
	}

	/**
	 * Hands out the next held item: a queued nextItem first; otherwise rollChance(1000) gives a
	 * type-0 level-4 item, else a roll in 0..99 walks the mode's weight row, which sums to 100.
	 * With row 0, 0-63 give type-0 level 0, 64-78 level 1, 79-81 level 2, 82-84 level 3, 85-94
	 * type 1, 95-97 type 4 and 98-99 type 5.
	 */
	private static void rollNextItem() {
		if (nextItem != null) {
			heldItem = nextItem;
			nextItem = null;
		} else {
			byte[][] odds = {
					{64, 15, 3, 3, 10, 3, 2},
					{60, 14, 3, 3, 15, 3, 2},
					{60, 14, 5, 5, 10, 3, 3},
					{72, 17, 3, 3, 0, 3, 2}
				};
			byte[] weights;
			// Mode 1 uses row 3, which has no type-1 weight; mode 2 uses row 2, mode 3 row 1 and
			// the others row 0.
			switch (mode) {
				case 1:
					weights = odds[3];
					break;
				case 2:
					weights = odds[2];
					break;
				case 3:
					weights = odds[1];
					break;
				default:
					weights = odds[0];
					break;
			}
			if (MathUtil.rollChance(1000)) {
				heldItem = new Item(0, 4);
			} else {
				int roll = MathUtil.randomUpTo(99);
				int subTotal = 0;
				for (int i = 0; i < weights.length; ++i) {
					subTotal += weights[i];
					if (roll < subTotal) {
						switch (i) {
							case 0:
							case 1:
							case 2:
							case 3:
								heldItem = new Item(0, i);
								return;
							case 4:
								// The type-1 item is level 1 in mode 5, and on a coin flip once
								// score reaches 300000; each level plays its own sound.
								boolean flying = mode == 5 || (score >= 300000 && MathUtil.coinFlip());
								heldItem = new Item(1, flying ? 1 : 0);
								MusicPlayer.playSound(flying ? 7 : 4);
								return;
							case 5:
								heldItem = new Item(4, 0);
								return;
							case 6:
								heldItem = new Item(5, 0);
								return;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Recounts null cells into emptyCount, which spreadItems and checkBoardFull depend on; it must
	 * run after board changes and before those two.
	 */
	private static void countEmpty() {
		emptyCount = 0;
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c] == null) {
					++emptyCount;
				}
			}
		}
	}

	/**
	 * Moves every type-1 item once per turn. active stops an item from being moved twice when it
	 * lands on a cell the scan has not reached yet. fromIndex keeps the old index r*width+c so render
	 * can slide it.
	 */
	private static void spreadItems() {
		// With no empty cell nothing can move.
		if (emptyCount == 0) return;
		clearMarks();
		for (int r = 0; r < cells.length; ++r) {
			for (int c = 0; c < cells[r].length; ++c) {
				if (cells[r][c] != null && cells[r][c].type == 1 && !cells[r][c].active) {
					cells[r][c].active = true;
					cells[r][c].fromIndex = (byte) (r * cells[r].length + c);
					if (cells[r][c].level == 0) { // level 0 steps to an adjacent empty cell
						int matches = 0;
						byte[][] options = new byte[4][2]; // adjacent empties
						if (r - 1 >= 0 && cells[r - 1][c] == null) {
							options[matches][0] = (byte) (r - 1);
							options[matches][1] = (byte) c;
							++matches;
						}
						if (r + 1 < cells.length && cells[r + 1][c] == null) {
							options[matches][0] = (byte) (r + 1);
							options[matches][1] = (byte) c;
							++matches;
						}
						if (c - 1 >= 0 && cells[r][c - 1] == null) {
							options[matches][0] = (byte) r;
							options[matches][1] = (byte) (c - 1);
							++matches;
						}
						if (c + 1 < cells[r].length && cells[r][c + 1] == null) {
							options[matches][0] = (byte) r;
							options[matches][1] = (byte) (c + 1);
							++matches;
						}
						if (matches > 0) {
							matches--;
							// After the decrement, randomUpTo(matches) picks one of the found
							// empty neighbours.
							int finalSlot = MathUtil.randomUpTo(matches);
							cells[options[finalSlot][0]][options[finalSlot][1]] = cells[r][c];
							cells[r][c] = null;
							animFrame = 0;
						}
					} else { // other levels jump to a random empty cell
						// Takes the k-th empty cell in row-major order, with k in 0..emptyCount-1;
						// a move leaves the number of empty cells unchanged, so emptyCount stays
						// valid through the scan.
						int itemCount = MathUtil.randomUpTo(emptyCount - 1);
						animFrame = 0;
						int emptySlot = 0;
						for (int ar = 0; ar < cells.length; ++ar) {
							for (int ac = 0; ac < cells[ar].length; ++ac) {
								if (cells[ar][ac] == null) {
									if (emptySlot == itemCount) {
										cells[ar][ac] = cells[r][c];
										cells[r][c] = null;
										break;
									}
									++emptySlot;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * On a board with no empty cell, launches every type-1 level-1 item as a floater, scoring 1000
	 * each and freeing its cell; returns true only if the board is still full afterwards, which
	 * ends the game.
	 */
	private static boolean checkBoardFull() {
		boolean full = false;
		if (emptyCount != 0) return full;
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				if (cells[r][c].type == 1 && cells[r][c].level == 1) {
					int ax, ay, bx, by;
					short[] av = new short[4];
					int x = boardX + cellSize * c + cellSize / 2;
					int y = boardY + (r + 1) * cellSize;
					av[0] = (short) x;
					av[1] = (short) y;
					bx = boardX + cols * cellSize / 2;
					by = boardY + (rows + 1) * cellSize / 2;
					ax = Math.abs(x - bx);
					ay = Math.abs(y - by);
					// The velocity signs point away from the centre (bx, by), and the axis with
					// the larger distance gets a tenth of that centre coordinate.
					av[2] = (short) (x >= bx ? 1 : -1);
					av[3] = (short) (y >= by ? 1 : -1);
					if (ax > ay) {
						av[2] *= (short) (bx / 10);
						av[3] *= (short) (by * bx / ax / 10);
					} else {
						av[2] *= (short) (bx * by / ay / 10);
						av[3] *= (short) (by / 10);
					}
					floaters.addElement(av);
					cells[r][c] = null;
					score += 1000;
					animFrame = 0;
					++emptyCount;
				}
			}
		}
		if (emptyCount == 0) {
			full = true;
		}
		return full;
	}

	/**
	 * Resets the tick state and runs a TimerAction carrying msg on a new Timer after 45 ms.
	 */
	public final void scheduleTick(byte msg) {
		tickRunning = false;
		tickCounter = 0;
		GameView.pendingSlot = 0;
		new Timer().schedule(new TimerAction(this, msg), 45L);
	}

	/**
	 * Switches GameView to state 1, keeps arg in pendingArg for the action, then schedules the
	 * tick.
	 */
	public final void queueAction(byte msg, byte arg) {
		GameView.setState((byte) 1);
		pendingArg = arg;
		scheduleTick(msg);
	}

	/**
	 * Handles one key code: -7 opens the shop, -6 state 3, -5 confirms at the cursor, -1..-4 move
	 * the cursor, '#' opens state 12 and '0' stashes into inventory slot 0. Nothing happens while
	 * inputEnabled is false.
	 */
	public final void handleKey(int code) {
		boolean save = false;
		if (!inputEnabled) return;
		switch (code) {
			case -7:
				GameScreen.updateShopScrollRange();
				GameView.setState((byte) 10);
				break;
			case -6:
				GameView.setState((byte) 3);
				break;
			case -5:
				// A sellable cell under the cursor is sold instead of receiving anything.
				if (overTarget) {
					collectCoins(cursorRow, cursorCol);
					save = true;
				} else if (canDrop) {
					// With energy in use and none left, PayMenu item 0 opens instead of placing;
					// the tutorial never spends energy.
					if (PayMenu.remainingCounts[0] > 0 && energy <= 0 && mode != 6) {
						PayMenu.selectItem(0);
					} else {
						Item placed = heldItem;
						byte row = cursorRow;
						byte col = cursorCol;
						mergeStreak = 0;
						// A type-7 item lifting something costs nothing; any other placement adds
						// its cost, one move and, outside the tutorial, one energy.
						if (placed.type != 7 || pickedItem != null) {
							scoreDelta += Item.costOf(placed);
							Item.recordPlaced(placed);
							moves++;
							if (mode != 6) {
								if (--energy == 0) {
									playable = 0;
								}
								if (playable == 0 && GameView.mode == 0 && PayMenu.remainingCounts[0] > 0 && (energy == 30 || energy == 10)) {
									GameView.pendingState = 0;
								}
							}
						}
						// The second confirm of a type-7 item places what it picked up, handled by
						// that item's own type.
						if (placed.type == 7 && pickedItem != null) {
							placed = pickedItem;
						}
						placement: {
							switch (placed.type) {
								// Types 0 and 2 merge when the preview found a group and otherwise
								// just land; either way neighbouring type-1 groups may be sealed.
								case 0:
								case 2:
									if (canMerge) {
										MusicPlayer.playSound(5);
										placeItem(row, col);
									} else {
										MusicPlayer.playSound(6);
										cells[row][col] = placed;
									}
									collectNeighbours(row, col, true);
									break;
								// A type-1 item lands and its own group is checked for being
								// sealed.
								case 1:
									cells[row][col] = placed;
									MusicPlayer.playSound(6);
									collectAt(row, col, true);
									break;
								// An unmerged type-3 level-0 item passes cascade false, so sealed
								// neighbours become type 3 without merging from there; tryMerge
								// then merges once from the placed cell.
								case 3: {
									boolean allow;
									if (canMerge) {
										MusicPlayer.playSound(5);
										placeItem(row, col);
										allow = true;
									} else {
										MusicPlayer.playSound(6);
										cells[row][col] = placed;
										allow = placed.level != 0;
									}
									collectNeighbours(row, col, allow);
									tryMerge(row, col);
									break;
								}
								case 4: {
									MusicPlayer.playSound(1);
									byte kind = placed.level;
									int selectX = DrawQueue.cameraX + boardX + cellSize / 2;
									int selectY = DrawQueue.cameraY + boardY + cellSize;
									// Level 0 acts on one target: a type-1 item becomes type-3
									// level 0 and may merge, a type-2 item above level 0 becomes
									// type-3 level 3 and merges upward, and anything else is
									// removed. scoreDelta is set, not added, to minus half the
									// target's cost.
									if (kind == 0) {
										scoreDelta = 0 - Item.costOf(cells[row][col]) / 2;
										EffectManager.addEffect(0, cellSize * col + selectX, cellSize * row + selectY);
										if (cells[row][col].type == 1) {
											mergeStreak++;
											if (cells[row][col].level == 0) {
												if (mode != 6) {
													Item.killCount++;
												}
											} else {
												Item.flyingKillCount++;
											}
											cells[row][col].setup(3, 0);
											scoreDelta += Item.costOf(cells[row][col]);
											collectNeighbours(row, col, false);
											tryMerge(row, col);
										} else if (cells[row][col].type == 2 && cells[row][col].level > 0) {
											cells[row][col] = new Item(3, 3);
											clearMarks();
											mergeChain(cells[row][col].type, cells[row][col].level, row, col);
											if (canMerge) {
												placeItem(row, col);
											}
										} else {
											cells[row][col] = null;
										}
									} else {
										// Level 1 clears the 3x3 block around the cursor, clipped
										// to the board and skipping type-6 cells, counting type-1
										// kills; each cleared cell sets scoreDelta to minus half
										// its cost.
										for (int r = row - 1; r <= row + 1; r++) {
											if (r < 0 || r >= cells.length) continue;
											for (int c = col - 1; c <= col + 1; ++c) {
												if (c < 0 || c >= cells[r].length) continue;
												if (cells[r][c] != null) {
													if (cells[r][c].type == 6) continue;
													if (cells[r][c].type == 1) {
														mergeStreak++;
														if (cells[r][c].level == 0) {
															Item.killCount++;
														} else {
															Item.flyingKillCount++;
														}
													}
												}
												scoreDelta = 0 - Item.costOf(cells[r][c]) / 2;
												cells[r][c] = null;
												EffectManager.addEffect(0, cellSize * c + selectX, cellSize * r + selectY);
											}
										}
									}
									break;
								}
								// Type 5 takes the merge previewDrop found across types; with none
								// it lands as a plain type-2 level-0 item.
								case 5:
									if (canMerge) {
										MusicPlayer.playSound(5);
										placeItem(row, col);
									} else {
										MusicPlayer.playSound(6);
										cells[row][col] = new Item(2, 0);
									}
									collectNeighbours(row, col, true);
									break;
								// Lifts the item at the cursor and leaves the labelled block, so
								// no score, roll, task check or spread follows, and the held
								// type-7 item stays in hand.
								case 7: {
									pickedRow = row;
									pickedCol = col;
									pickedItem = cells[row][col];
									cells[row][col] = null;
									int selectX = DrawQueue.cameraX + boardX + cellSize / 2;
									int selectY = DrawQueue.cameraY + boardY + cellSize;
									MusicPlayer.playSound(10);
									EffectManager.addEffect(1, selectX + col * cellSize, selectY + row * cellSize);
									break placement;
								}
								default:
									break;
							}
							// A negative delta lowers score but not below 0; a positive one
							// doubles while PayMenu.remainingCounts[6] <= 0, and a wrap past the
							// int range is pinned to Integer.MAX_VALUE.
							if (scoreDelta < 0) {
								score = Math.max(score + scoreDelta, 0);
							} else {
								int mult = PayMenu.remainingCounts[6] <= 0 ? scoreDelta * 2 : scoreDelta;
								score += mult;
								if (score < 0) {
									score = Integer.MAX_VALUE;
								}
							}
							pickedItem = null;
							rollNextItem();
							// Ids 3 and 4 compare score and 5 and 6 compare moves with
							// GameScreen.requiredCounts and set progress to 1; other ids pay when
							// taskProgress equals the required count and are then stepped past it,
							// so each task pays once.
							if (!allTasksDone) {
								int solved = 0;
								for (int i = 0; i < taskIds.length; ++i) {
									if (taskIds[i] == 3 || taskIds[i] == 4) {
										if (taskProgress[i] == 0 && score >= GameScreen.requiredCounts[taskIds[i]]) {
											taskProgress[i] = 1;
											solved++;
										}
									} else if (taskIds[i] == 5 || taskIds[i] == 6) {
										if (taskProgress[i] == 0 && moves >= GameScreen.requiredCounts[taskIds[i]]) {
											taskProgress[i] = 1;
											solved++;
										}
									} else {
										if (taskProgress[i] == GameScreen.requiredCounts[taskIds[i]]) {
											taskProgress[i]++;
											solved++;
										}
									}
								}
								boolean finishedAll = false;
								// All tasks count as finished only when every index up to the last
								// passes GameScreen.isTaskComplete. That adds one more solved task.
								for (int i = 0; i < taskIds.length && GameScreen.isTaskComplete(i); ++i) {
									if (i == taskIds.length - 1) {
										solved++;
										finishedAll = true;
									}
								}
								// Each solved task pays 100 coins, or 50 while
								// PayMenu.remainingCounts[7] > 0; two tasks plus the all-done
								// bonus make 3 solved and 300 coins.
								int reward = (PayMenu.remainingCounts[7] > 0 ? 50 : 100) * solved;
								coins += reward;
								if (finishedAll) {
									allTasksDone = true;
									GameView.showMessage(new String[] {"任务全部完成！", "奖励" + reward + "金币"});
								} else if (reward > 0) {
									GameView.showMessage(new String[] {"完成" + solved + "个任务！", "奖励" + reward + "金币"});
								}
							}
							// countEmpty must come before spreadItems, which uses emptyCount to
							// choose targets and to skip on a full board.
							countEmpty();
							spreadItems();
							if (achievements[3] == 0 && mergeStreak >= 8) {
								achievements[3] = 1;
							}
							clearMarks();
							// Clearing the cursor means the next move needs a fresh selection and
							// preview.
							cursorCol = -1;
							cursorRow = -1;
							if (checkBoardFull()) {
								endGame();
							}
						}
						// No save while an item is picked up, since it is out of cells until
						// placed.
						if (pickedItem == null) {
							save = true;
						}
					}
				}
				// The tutorial never writes save slots.
				if (save && mode != 6) {
					SaveManager.saveSlot(1);
					SaveManager.saveSlot(mode + 2);
				}
				break;
			case -4:
				moveCursor(0, 1);
				break;
			case -3:
				moveCursor(0, -1);
				break;
			case -2:
				moveCursor(1, 0);
				break;
			case -1:
				moveCursor(-1, 0);
				break;
			case '#':
				GameView.setState((byte) 12);
				break;
			case '0':
				// Stashing first returns a picked-up item to its cell, then moves the held item
				// into slot 0 only if that slot is empty, costing a move.
				if (pickedItem != null) {
					cells[pickedRow][pickedCol] = pickedItem;
					pickedItem = null;
				}
				if (inventory[0] == null) {
					moves++;
					inventory[0] = heldItem;
					rollNextItem();
				}
				previewDrop(heldItem, cursorRow, cursorCol);
				break;
			default:
				break;
		}
	}

	/**
	 * Maps a touch to the bottom buttons, then the inventory row and recipe button, then a board
	 * cell; ignored while inputEnabled is false.
	 */
	public final void handleTouch(int pointerX, int pointerY) {
		if (!inputEnabled) return;
		int bw = DrawQueue.bitmaps[30].getWidth() / 2;
		int bh = DrawQueue.bitmaps[30].getHeight();
		int rbx = GameView.screenWidth - bw;
		// Both bottom buttons share the bottom band, the left one at x 0 and the right one at the
		// screen edge.
		int by = GameView.screenHeight - bh - GameView.offsetY;

		if (GameView.isHitAt(0, by, bw, bh, pointerX, pointerY)) {
			MusicPlayer.playSound(2);
			GameView.setState((byte) 3);
		} else if (GameView.isHitAt(rbx, by, bw, bh, pointerX, pointerY)) {
			MusicPlayer.playSound(2);
			GameScreen.updateShopScrollRange();
			GameView.setState((byte) 10);
		} else {
			int sw = DrawQueue.bitmaps[6].getWidth();
			int sh = DrawQueue.bitmaps[6].getHeight();
			int spacing = (GameView.screenWidth - (inventory.length + 1) * sw) / (inventory.length + 2);
			// Five hit cells: the four slots, then index 4 for the recipe button.
			int ad = GameView.hitGridCell(pointerX, pointerY, spacing, (GameView.densityMode == 2 ? 5 : 3) * 2 + GameView.offsetY + sh, sw, sh, spacing, 0, inventory.length + 1, 1);
			if (ad == 4) {
				MusicPlayer.playSound(2);
				GameScreen.computeContentHeight();
				GameView.setState((byte) 12);
			} else if (ad >= 0) {
				// Locked slots open PayMenu item 5 instead.
				if (ad >= unlockedSlots) {
					MusicPlayer.playSound(9);
					PayMenu.selectItem(5);
					return;
				}
				if (pickedItem != null) {
					cells[pickedRow][pickedCol] = pickedItem;
					pickedItem = null;
				}

				// An empty slot takes the held item and costs a move; a filled one swaps with the
				// held item at no cost.
				if (inventory[ad] == null) {
					moves++;
					inventory[ad] = heldItem;
					rollNextItem();
				} else {
					Item temp = inventory[ad];
					inventory[ad] = heldItem;
					heldItem = temp;
				}
				cursorCol = -1;
				cursorRow = -1;
				clearMarks();
				MusicPlayer.playSound(2);
				previewDrop(heldItem, cursorRow, cursorCol);
				SaveManager.saveSlot(mode + 2);
				return;
			}
			// Board hit test; ad is row * cols + col.
			ad = GameView.hitGridCell(pointerX, pointerY, boardX, boardY, cellSize, cellSize, 0, 0, cols, rows);
			if (ad >= 0) {
				// Touching the selected cell confirms like the confirm key; with no selection
				// cursorRow * cols + cursorCol is negative and never matches.
				if (ad == cursorRow * cols + cursorCol) {
					handleKey(-5);
				} else {
					int row = ad / cols;
					int col = ad % cols;
					boolean canMove = canPlace(heldItem, row, col);
					// A type-3 item of level 3 or 4 sells on the first touch, before any placement
					// check.
					boolean canSell = cells[row][col] != null && cells[row][col].type == 3 && (cells[row][col].level == 3 || cells[row][col].level == 4);
					overTarget = canSell;
					if (canSell) {
						MusicPlayer.playSound(3);
						collectCoins(row, col);
						SaveManager.saveSlot(1);
						SaveManager.saveSlot(mode + 2);
					} else if (canMove) {
						cursorRow = (byte) row;
						cursorCol = (byte) col;
						moveCursor(0, 0);
						MusicPlayer.playSound(8);
					} else {
						// A cell the held item cannot go to records its hint id when it has one
						// and flashes for five frames.
						if (cells[row][col] != null) {
							byte hint = Item.hintIds[cells[row][col].type][cells[row][col].level];
							if (hint >= 0) {
								lastHint = hint;
							}
						}
						MusicPlayer.playSound(9);
						lastRow = row;
						lastCol = col;
						flashTimer = 5;
					}
				}
			}
		}
	}

	/**
	 * Works out what confirming item at (r,c) would do and stores it in canDrop, overTarget,
	 * canMerge, scoreDelta and the marks, returning early with no cursor. Only types 0 and 5
	 * search for merges; types 1, 4 and 7 only clear old marks.
	 */
	public final void previewDrop(Item item, int r, int c) {
		if (cursorRow < 0 || cursorCol < 0) return;
		scoreDelta = 0;
		canDrop = canPlace(item, r, c);
		canMerge = false;
		overTarget = false;
		Item dropItem = item;
		// A sellable cell sets overTarget, but the switch still runs on the held item.
		if (cells[r][c] != null && cells[r][c].type == 3
				&& (cells[r][c].level == 3 || cells[r][c].level == 4)) {
			overTarget = true;
		} else if (dropItem.type == 7 && pickedItem != null) {
			dropItem = pickedItem;
		}
		switch (dropItem.type) {
			case 0:
				if (canDrop) {
					clearMarks();
					mergeChain(dropItem.type, dropItem.level, r, c);
				}
				break;
			case 1:
			case 4:
			case 7:
				clearMarks();
				break;
			case 5:
				if (canDrop) {
					// Type 5 tries each level of type 0, then 3, then 2, stopping at the first
					// that merges; clearMarks before each try drops the previous attempt's marks.
					for (int i = 0; !canMerge && i < Item.maxLevelOf(0); ++i) {
						clearMarks();
						mergeChain(0, i, r, c);
					}
					for (int i = 0; !canMerge && i < Item.maxLevelOf(3); ++i) {
						clearMarks();
						mergeChain(3, i, r, c);
					}
					for (int i = 0; !canMerge && i < Item.maxLevelOf(2); ++i) {
						clearMarks();
						mergeChain(2, i, r, c);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Deals a new board in place, refreshes the preview and empty count, and saves both slots; the
	 * inventory and held item are kept.
	 */
	public final void restartBoard() {
		fillBoard();
		previewDrop(heldItem, cursorRow, cursorCol);
		countEmpty();
		SaveManager.saveSlot(1);
		SaveManager.saveSlot(mode + 2);
	}
}
