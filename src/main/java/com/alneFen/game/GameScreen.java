/*
 * Draws and handles input for the game's menu screens: the in-game and feature menus, volume
 * settings, the shop with its purchase confirmation, the town map and town detail, the result
 * panel, the statistics, recipe, task, help and about pages, and a few framed dialogs. Most
 * screens pair a draw method, run once per frame, with a key handler for negative action codes and
 * a touch handler that rebuilds the same layout from bitmap sizes to hit-test it. The pages share
 * static scroll and selection state: each scrolling draw decays scrollVelocity, adds it to
 * scrollOffset and clamps the offset against contentHeight, so contentHeight must be set before
 * such a page is shown. Screen changes go through GameView.setState or startTransition, and
 * purchases change MergeBoard and are saved through SaveManager.
 */
package com.alneFen.game;

import com.alneFen.qht.MusicPlayer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class GameScreen {
	/**
	 * Pixels added to scrollOffset on each scrolling frame; decayScroll first moves it 3 toward
	 * zero, and setScrollVelocity sets it from a fling.
	 */
	static int scrollVelocity;
	/**
	 * Pixels the current list is shifted up, shared by every scrolling page; each draw clamps it
	 * to 0..maxOffset, so a value left by another page is pulled back into range.
	 */
	static int scrollOffset;
	/**
	 * Height of the scrolled content for the page being shown; updateCollectionHeight,
	 * computeContentHeight or updateShopScrollRange must set it before that page draws, because
	 * maxOffset is derived from it.
	 */
	static int contentHeight;
	/**
	 * First row of the four-row window used by the shop's key navigation; handleShopAction keeps
	 * selectedIndex inside topIndex..topIndex+3.
	 */
	static int topIndex;
	/**
	 * Index into shopItems and shopItemNames for the shop; handleResultAction also reuses it,
	 * setting 0 or 1.
	 */
	static int selectedIndex;
	/**
	 * Values 0 to 6 index townPositions, townNames and townDescriptions; 7 to 10 select the extra
	 * actions handled in handleTownSelectAction.
	 */
	static int selectedTown;
	/**
	 * Filled by handleTownSelectAction before it switches state; drawTownDetail reads
	 * wrappedLines.length, so it must not be null when that page draws.
	 */
	static String[] wrappedLines;
	/**
	 * Index into optionValues; only the value 1 lets handleSettingsMenuAction act on -6 and makes
	 * drawOptionsPage show the left bottom button.
	 */
	static int optionIndex;
	/**
	 * Row of the in-game menu, kept in 0..menuLabelFrames.length-1 by handleMenuAction's
	 * wrap-around.
	 */
	static byte selectedMenuItem;
	/**
	 * Row of the feature menu, used as an index into featureIds.
	 */
	static int selectedFeature;
	/**
	 * Volumes captured when the settings page is opened from the in-game menu; handleSettingsTouch
	 * compares against them to decide whether slot 1 needs saving.
	 */
	static int savedMusicVolume;
	static int savedSoundVolume;
	/**
	 * While true, the shop draws its confirmation overlay, keys confirm or cancel the selected
	 * row, and touches only test the two dialog buttons.
	 */
	static boolean confirmingPurchase;
	/**
	 * While true, drawTownSelect turns each achievement at value 1 into 2, one per frame, and
	 * clears this flag once none are left.
	 */
	static boolean pendingTownUnlock;
	/**
	 * When true, drawTownDetail shows only image 35, and any touch on that page confirms as if the
	 * start button had been hit.
	 */
	static boolean skipTownDetail;
	/**
	 * Transform for the rank stamp in drawResultPanel; it is rebuilt each animated frame with
	 * setScale, which replaces any earlier transform, and is then reused unchanged.
	 */
	static Matrix rotationMatrix;
	/**
	 * Frame counter for the rank stamp animation; it stops at 11, so the animation plays again
	 * only after something sets it back to 0.
	 */
	static int animFrame;
	static String[] helpLines;
	static String[] aboutLines;
	/**
	 * True while the pointer started inside a scrolling board, as set by updateScrollState; drags
	 * and flings only scroll while it holds, and the shop suppresses buy-button hover then.
	 */
	static boolean touchActive;
	/**
	 * Set by drawScrollList when scrollOffset has reached maxOffset, which also holds when the
	 * text fits and maxOffset is zero or negative.
	 */
	static boolean scrolledToEnd;
	/**
	 * Computed once at class load from GameView's screen size at that moment; drawDialogFrame
	 * builds a 262 px wide frame from two 131 px halves, so this centres it.
	 */
	static int dialogX = GameView.screenWidth / 2 - 131;
	static int dialogY = GameView.screenHeight / 2 - 155;
	/**
	 * Label frames, one per in-game menu row; the array length sets both the row count and the row
	 * spacing in drawing and hit-testing.
	 */
	static final byte[] menuLabelFrames;
	static byte[] featureLabelFrames;
	/**
	 * Parallel to featureLabelFrames: feature row i passes featureIds[i] to PayMenu.selectItem and
	 * indexes PayMenu.remainingCounts with it.
	 */
	static byte[] featureIds;
	/**
	 * Frames left to show the scroll bar; drag, fling and a moving velocity reset it to 30, and
	 * drawScrollBar counts it down.
	 */
	static int scrollBarFrames;
	static String[] shopItemNames;
	/**
	 * Each row is {first Item argument, second Item argument, image drawn in the list, price};
	 * rows 0, 12 and 13 have their own purchase branches, so their -1 never reaches new Item.
	 */
	static short[][] shopItems;
	static short[][] townPositions;
	static String[] townNames;
	static String[] townDescriptions;
	/**
	 * Frames for the bottom map buttons; only the first length-1 entries are drawn and hit-tested.
	 */
	static byte[] bottomSlots;
	/**
	 * Set by the scroll key handlers: the sign gives the direction, 1 for -1 and -2, 2 for -3 and
	 * -4.
	 */
	static byte scrollDirection;
	/**
	 * Each recipe is a list of pairs: (image id, buildingNames index) for a piece, or (33,
	 * multiplierLabels index) for an operator drawn between pieces.
	 */
	static byte[][] buildingRecipes;
	static String[] buildingNames;
	static String[] multiplierLabels;
	static String[] missionTexts;
	/**
	 * Indexed by task type in parallel with missionTexts; isTaskComplete compares progress with it
	 * except for types 3 to 6.
	 */
	static int[] requiredCounts;
	/**
	 * Frames drawn one per row by drawOptionsPage; the length is also the wrap range of
	 * optionIndex.
	 */
	static byte[] optionValues;

	static {
		menuLabelFrames = new byte[] { 0, 2, 4, 8, 6, 10 };
		featureLabelFrames = new byte[] { 1, 3, 9, 7, 11 };
		featureIds = new byte[] { 3, 5, 4, 6, 7 };
		scrollBarFrames = 0;
		shopItemNames = new String[] { "\u6b65\u6570+200", "\u70b8\u5f39", "\u6c34\u6676", "\u5c0f\u8349",
				"\u704c\u6728", "\u5927\u6811", "\u8305\u5c4b", "\u6728\u5c4b", "\u5e73\u623f", "\u516c\u5bd3",
				"\u98de\u5f39", "\u94f2\u5b50", "\u91cd\u5f00", "\u5237\u65b0" };
		shopItems = new short[][] { { -1, 0, 93, 120 }, { 4, 0, 92, 100 },
				{ 5, 0, 89, 150 }, { 0, 0, 82, 8 }, { 0, 1, 83, 20 },
				{ 0, 2, 84, 50 }, { 0, 3, 85, 120 }, { 0, 4, 86, 300 },
				{ 0, 5, 87, 800 }, { 0, 6, 88, 2000 }, { 4, 1, 95, 300 },
				{ 7, 0, 94, 300 }, { -1, 0, 96, 50 }, { -1, 0, 97, 1500 } };
		// Each town row is {x, y, name frame, then the towns that up, down, left and right move to,
		// -1 for none}. x and y are in high-density map units, and the draw and touch code scale
		// them for other densities.
		townPositions = new short[][] { { 232, 304, 1, 3, 6, 1, 5 }, { 63, 256, 2, 3, 6, -1, 0 },
				{ 412, 120, 3, -1, 5, 3, -1 }, { 288, 192, 4, 2, 0, 1, 2 }, { 340, 542, 6, 5, -1, 6, 5 },
				{ 386, 339, 5, 3, 4, 0, 2 }, { 80, 457, 0, 1, 4, 1, 4 } };
		townNames = new String[] { "\u666e\u666e\u9547", "\u548c\u7766\u9547", "\u591a\u591a\u9547",
				"\u6050\u6016\u9547", "\u672b\u65e5\u9547", "\u9739\u96f3\u9547", "\u65b0\u624b\u9547" };
		townDescriptions = new String[] {
				"\u666e\u666e\u901a\u901a\u7684\u5c0f\u9547\uff0c\u4e00\u5207\u90fd\u662f\u90a3\u4e48\u5e73\u51e1\u3002\n\u83b7\u5f97\u5206\u6570\uff1a1.0\u500d\n\u83b7\u5f97\u91d1\u5e01\uff1a1.0\u500d\n",
				"\u5e38\u5e74\u88ab\u5927\u96ea\u8986\u76d6\u7684\u5c0f\u9547\uff0c\u7531\u4e8e\u8fc7\u4e8e\u5bd2\u51b7\uff0c\u50f5\u5c38\u4e0d\u4f1a\u5149\u987e\u8fd9\u91cc\u3002\n\u83b7\u5f97\u5206\u6570\uff1a0.5\u500d\n\u83b7\u5f97\u91d1\u5e01\uff1a0.5\u500d\n\u89e3\u9501\u6761\u4ef6\uff1a\u5b8c\u6210\u4e00\u5c40\u6e38\u620f\u3002",
				"\u975e\u5e38\u5bcc\u6709\u7684\u5c0f\u9547\uff0c\u7a00\u6709\u7269\u54c1\u7684\u51fa\u73b0\u51e0\u7387\u66f4\u9ad8\uff0c\u5feb\u70b9\u6765\u6dd8\u91d1\u5427\uff01\n\u83b7\u5f97\u5206\u6570\uff1a0.5\u500d\n\u83b7\u5f97\u91d1\u5e01\uff1a0.5\u500d\n\u89e3\u9501\u6761\u4ef6\uff1a\u4e00\u5c40\u6e38\u620f\u4e2d\u8d2d\u4e70\u8d85\u8fc72000\u91d1\u5e01\u7684\u9053\u5177\u3002",
				"\u50f5\u5c38\u7684\u8001\u5de2\uff0c\u66f4\u9ad8\u7684\u51e0\u7387\u51fa\u73b0\u50f5\u5c38\uff0c\u6d88\u706d\u5b83\u4eec\u4f1a\u5e26\u6765\u597d\u8fd0\uff1f\uff01\n\u83b7\u5f97\u5206\u6570\uff1a1.5\u500d\n\u83b7\u5f97\u91d1\u5e01\uff1a1.0\u500d\n\u89e3\u9501\u6761\u4ef6\uff1a\u6e38\u620f\u4e2d\u4e00\u6b21\u6740\u6b7b8\u4e2a\u6216\u4ee5\u4e0a\u50f5\u5c38\u3002",
				"\u7f8e\u4e3d\u7684\u5c0f\u9547\uff0c\u4e2d\u5fc3\u6709\u4e00\u4e2a\u5c0f\u6e56\u3002\u4f46\u6b63\u56e0\u5982\u6b64\uff0c\u571f\u5730\u8d44\u6e90\u5341\u5206\u532e\u4e4f\u3002\n\u83b7\u5f97\u5206\u6570\uff1a2.0\u500d\n\u83b7\u5f97\u91d1\u5e01\uff1a1.0\u500d\n\u89e3\u9501\u6761\u4ef6\uff1a\u5b8c\u6210\u4e00\u5c40\u6e38\u620f\uff0c\u83b7\u5f97\u5206\u6570\u8d85\u8fc7250000\u5206\u3002",
				"\u98de\u5929\u50f5\u5c38\u7684\u5929\u5802\uff0c\u5669\u68a6\u822c\u7684\u5c0f\u9547\uff0c\u53ea\u6709\u771f\u6b63\u7684\u52c7\u8005\u624d\u80fd\u5f81\u670d\u8fd9\u91cc\u3002\n\u83b7\u5f97\u5206\u6570\uff1a3.0\u500d\n\u83b7\u5f97\u91d1\u5e01\uff1a1.0\u500d\n\u89e3\u9501\u6761\u4ef6\uff1a\u5b8c\u6210\u4e00\u5c40\u6e38\u620f\uff0c\u83b7\u5f97\u5206\u6570\u8d85\u8fc71000000\u5206\u3002",
				"\u8fd8\u662f\u83dc\u9e1f\u4e00\u53ea\uff0c\u5b8c\u5168\u627e\u4e0d\u7740\u5317\uff1f\u5148\u6765\u8fd9\u91cc\u5b66\u4e60\u4e00\u4e0b\u5427\uff01\n" };
		bottomSlots = new byte[] { 0, 1, 3, 2 };
		scrollDirection = 0;
		// The first recipe reads: image 54 named buildingNames[0], operator multiplierLabels[0],
		// image 55 named buildingNames[1]; longer rows chain two operators and three pieces.
		buildingRecipes = new byte[][] { { 54, 0, 33, 0, 55, 1 },
				{ 55, 1, 33, 0, 57, 2 }, { 57, 2, 33, 0, 59, 3 },
				{ 59, 3, 33, 0, 61, 4 }, { 61, 4, 33, 0, 63, 5 },
				{ 63, 5, 33, 0, 65, 6 }, { 65, 6, 33, 0, 67, 7 },
				{ 67, 7, 33, 1, 69, 8 }, { 69, 8, 33, 2, 71, 9 },
				{ 71, 9, 33, 3, 73, 10 },
				{ 90, 11, 33, 4, 92, 12, 33, 5, 75, 13 },
				{ 75, 13, 33, 0, 76, 14 }, { 76, 14, 33, 0, 78, 15 },
				{ 78, 15, 33, 0, 80, 16 }, { 80, 16, 33, 0, 81, 17 },
				{ 51, 18, 33, 0, 52, 19 }, { 52, 19, 33, 0, 81, 17 },
				{ 52, 19, 33, 4, 92, 12, 33, 5, 80, 16 } };
		buildingNames = new String[] { "\u5c0f\u8349", "\u704c\u6728", "\u5927\u6811", "\u8305\u5c4b",
				"\u6728\u5c4b", "\u5e73\u623f", "\u516c\u5bd3", "\u6d0b\u623f", "\u522b\u5885", "\u57ce\u5821",
				"\u5929\u7a7a\u4e4b\u57ce", "\u50f5\u5c38", "\u70b8\u5f39", "\u5893\u7891", "\u77f3\u50cf",
				"\u91d1\u50cf", "\u5c0f\u5b9d\u7bb1", "\u5927\u5b9d\u7bb1", "\u5c0f\u77f3\u5934",
				"\u5927\u77f3\u5934" };
		multiplierLabels = new String[] { "×３＝", "×４＝", "×５＝", "×６＝", "＋", "＝" };
		// Ten texts and ten counts, so a task type indexes both arrays at the same position.
		missionTexts = new String[] { "合成10个茅屋", "合成5个公寓", "合成2个洋房", "达到200000分", "达到400000分",
				"走完500步", "走完1000步", "合成2个大石头", "使用5个水晶", "使用5次炸弹" };
		requiredCounts = new int[] { 10, 5, 2, 200000, 400000, 500, 1000, 2, 5,
				5 };
		optionValues = new byte[] { 6, 7, 8 };
	}

	/**
	 * Draws the in-game menu list with one row per entry of menuLabelFrames. It must use the same
	 * geometry as handleGameMenuTouch, or taps will land on a different row from the one drawn.
	 */
	static void drawGameMenu() {
		// Every size comes from the loaded bitmaps each frame, so the layout follows the images;
		// handleGameMenuTouch repeats the same arithmetic from the same bitmaps.
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int rowWidth = DrawQueue.bitmaps[11].getWidth();
		int rowHeight = DrawQueue.bitmaps[11].getHeight() / 2;
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		// The camera offset is added for drawing; handleGameMenuTouch adds it too, so both work in
		// the same coordinates.
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 0, 0, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		// Gap between the top of the background and the board: 15 px at densityMode 2, otherwise
		// 10.
		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		DrawQueue.drawImage(1, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImage(9, layoutCx, layoutY + layoutGap, (byte) 10,
				(byte) 0, 10000);
		// The back arrow's left edge sits one half-width inside the board's right edge, vertically
		// centred on the background's bottom edge; bitmap 19 is a 2x2 sheet, column 1 here, row 1
		// while hovered.
		int arrowX = layoutCx + boardWidth / 2 - arrowHalfWidth;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		boolean arrowHit = GameView.isHit(arrowX, arrowY, arrowHalfWidth,
				arrowHalfHeight);
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 1,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
		// Splits the free board height into n+2 equal gaps; for a 400 px board, 40 px rows and 6
		// rows, slotGap is (400-240)/8 = 20.
		int slotGap = (boardHeight - menuLabelFrames.length * rowHeight)
				/ (menuLabelFrames.length + 2);
		// A gap and a half sits above the first row; with the numbers above the rows use 30 + 240
		// + 100 = 370 px, leaving 30 px below.
		int listY = layoutY + layoutGap + slotGap * 3 / 2;
		int listStartX = layoutCx - rowWidth / 2;
		// Uses the live pointer position, so the row under the finger draws highlighted; a
		// negative result highlights no row.
		int hitRow = GameView.hitGridCell(GameView.touchX, GameView.touchY,
				listStartX, listY, rowWidth, rowHeight, 0, slotGap, 1,
				menuLabelFrames.length);
		for (int i = 0; i < menuLabelFrames.length; i++) {
			// Bitmap 11 holds two stacked frames, hence rowHeight is half its height; frame 0
			// marks the hovered row and frame 1 the others.
			DrawQueue.drawImageScaled(11, layoutCx, listY + (rowHeight + slotGap)
					* i, 1, 2, 0, i == hitRow ? 0 : 1, (byte) 10,
					(byte) 0, 10000);
			// Label frame f is column f % 2 and row f / 2 of a 2x6 sheet, so frame 8 is column 0,
			// row 4; the hovered row uses sheet 22 instead of 21.
			DrawQueue
					.drawImageScaled(i == hitRow ? 22 : 21, layoutCx,
							listY + (rowHeight + slotGap) * i + rowHeight / 2,
							2, 6, menuLabelFrames[i] % 2, menuLabelFrames[i] / 2,
							(byte) 18, (byte) 0, 10000);
			// Separators go only between rows, centred in the gap under row i.
			if (i != menuLabelFrames.length - 1) {
				DrawQueue.drawImage(14, layoutCx, listY + (rowHeight + slotGap)
						* (i + 1) - slotGap / 2, (byte) 18, (byte) 0,
						10000);
			}
		}
	}

	/**
	 * Action -7 leaves to state 7, -5 and -6 open the selected row, -2 and -1 move the selection
	 * with wrap-around; any other code does nothing.
	 */
	static void handleMenuAction(int action) {
		int menuCount = menuLabelFrames.length;
		switch (action) {
		case -7:
			GameView.setState((byte) 7);
			break;
		case -6:
		case -5:
			switch (selectedMenuItem) {
			case 0:
				GameView.setState((byte) 59);
				break;
			case 1:
				GameView.setState((byte) 13);
				break;
			case 2:
				// The collection page scrolls against contentHeight, so it is set before the state
				// changes.
				updateCollectionHeight();
				GameView.setState((byte) 19);
				break;
			case 3:
				// The snapshot lets handleSettingsTouch tell whether the sliders were moved.
				savedMusicVolume = MusicPlayer.musicVolume;
				savedSoundVolume = MusicPlayer.soundVolume;
				GameView.setState((byte) 4);
				break;
			case 4:
				GameView.setState((byte) 5);
				break;
			case 5:
				GameView.startTransition((byte) 7, (byte) 11);
				break;
			}
			break;
		case -2:
			// With six rows, stepping down from row 5 gives (5+1) % 6 = 0.
			selectedMenuItem = (byte) ((selectedMenuItem + 1) % menuCount);
			break;
		case -1:
			// Adding menuCount before the modulo keeps the result non-negative, so stepping up
			// from row 0 wraps to the last row.
			selectedMenuItem = (byte) ((selectedMenuItem + menuCount - 1) % menuCount);
			break;
		}
	}

	/**
	 * Mirrors the geometry of drawGameMenu, but layoutY already includes titleHeight here.
	 */
	static void handleGameMenuTouch(int touchX, int touchY) {
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int rowWidth = DrawQueue.bitmaps[11].getWidth();
		int rowHeight = DrawQueue.bitmaps[11].getHeight() / 2;
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY + titleHeight;
		int slotGap = (boardHeight - menuLabelFrames.length * rowHeight)
				/ (menuLabelFrames.length + 2);
		int arrowX = layoutCx + boardWidth / 2 - arrowHalfWidth;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		// The arrow is tested before the rows, so a touch inside both only closes the menu.
		if (GameView.isHitAt(arrowX, arrowY, arrowHalfWidth, arrowHalfHeight,
				touchX, touchY)) {
			MusicPlayer.playSound(2);
			handleMenuAction(-7);
		} else {
			int layoutGap = GameView.densityMode == 2 ? 15 : 10;
			int listY = layoutY + layoutGap + slotGap * 3 / 2;
			int listStartX = layoutCx - rowWidth / 2;
			int hitRow = GameView.hitGridCell(touchX, touchY, listStartX,
					listY, rowWidth, rowHeight, 0, slotGap, 1, menuLabelFrames.length);
			// The tapped row is stored and then confirmed through the key path, so touch and key
			// confirmation behave the same.
			if (hitRow >= 0) {
				selectedMenuItem = (byte) hitRow;
				MusicPlayer.playSound(2);
				handleMenuAction(-5);
			}
		}
	}

	/**
	 * Draws a 5 px wide track and thumb only while scrollBarFrames is positive, and uses up one
	 * frame each call. For the last 20 frames the alpha fades linearly, so scrollBarFrames = 10
	 * gives alpha 80. The thumb height is view squared over content height: for a 200 px view with maxOffset
	 * 600, the thumb is 50 px tall, and at offset 300 it sits 75 px down the track. A maxOffset of
	 * 0 or less draws nothing, which also keeps the division by maxOffset safe.
	 */
	private static void drawScrollBar(int x, int y, int offset, int maxOffset,
			int viewHeight) {
		if (maxOffset > 0 && scrollBarFrames > 0) {
			int alpha = 160;
			if (scrollBarFrames < 20) {
				alpha = scrollBarFrames * 160 / 20;
			}
			int thumbColor = 0xefe097 | (alpha << 24);
			DrawQueue.drawRect(x, y, 5, viewHeight, 0x202020 | (alpha << 24),
					(byte) 9, 10000);
			int thumbHeight = viewHeight * viewHeight / (maxOffset + viewHeight);
			DrawQueue.drawRect(x, y + (viewHeight - thumbHeight) * offset
					/ maxOffset, 5, thumbHeight, thumbColor,
					(byte) 9, 10000);
			--scrollBarFrames;
		}
	}

	static void drawBottomBar(boolean showLeft) {
		int cx = DrawQueue.cameraX;
		int bottomY = DrawQueue.cameraY + GameView.screenHeight - 2;
		if (showLeft) {
			DrawQueue.drawImageScaled(12, cx + 5, bottomY - 2, 1, 2, 0, 0,
					(byte) 33, (byte) 0, 10000);
		}
		DrawQueue.drawImageScaled(12, cx + GameView.screenWidth - 5, bottomY - 2,
				1, 2, 0, 1, (byte) 36, (byte) 0, 10000);
	}

	/**
	 * Draws the lines clipped to the panel and shifted by scrollOffset, then moves the scroll for
	 * the next frame; with null lines nothing is drawn and scrolledToEnd keeps its old value.
	 */
	static void drawScrollList(String[] lines, int x, int y, int panelWidth,
			int panelHeight, int lineHeight) {
		if (lines != null) {
			// Negative when the text is shorter than the panel; the min then max below turns that
			// into an offset of 0.
			int maxOffset = lines.length * lineHeight - panelHeight;
			// Clamping before drawing keeps an offset left by a longer page from showing the panel
			// past its last line.
			scrollOffset = Math.min(scrollOffset, maxOffset);
			scrollOffset = Math.max(0, scrollOffset);
			DrawQueue.pushClip(x, y, panelWidth, panelHeight, 10000);
			// All lines are queued from y - scrollOffset; the clip pushed above hides those
			// outside the panel.
			DrawQueue.queueTextLines(lines, x, y - scrollOffset, lines.length,
					lineHeight, (byte) 9, 10000);
			DrawQueue.popClip(10000);
			// Velocity is decayed and applied after drawing, so this frame shows the offset from
			// before the move.
			decayScroll();
			scrollOffset = Math.min(scrollOffset += scrollVelocity, maxOffset);
			scrollOffset = Math.max(0, scrollOffset);
			// The bar sits 4 px right of the panel, with the panel height as the track height.
			drawScrollBar(x + panelWidth + 4, y, scrollOffset, maxOffset,
					panelHeight);
			scrolledToEnd = scrollOffset >= maxOffset;
		}
	}

	/**
	 * Draws the same layout as drawGameMenu, but lists featureLabelFrames. handleFeatureMenuTouch
	 * must match this geometry.
	 */
	static void drawFeatureMenu() {
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int rowWidth = DrawQueue.bitmaps[11].getWidth();
		int rowHeight = DrawQueue.bitmaps[11].getHeight() / 2;
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 1, 1, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		DrawQueue.drawImage(1, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImage(9, layoutCx, layoutY + layoutGap, (byte) 10,
				(byte) 0, 10000);
		int arrowX = layoutCx + boardWidth / 2 - arrowHalfWidth;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		boolean arrowHit = GameView.isHit(arrowX, arrowY, arrowHalfWidth,
				arrowHalfHeight);
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 1,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
		// Same spacing formula as drawGameMenu, but with five rows the gaps come out larger.
		int slotGap = (boardHeight - featureLabelFrames.length * rowHeight)
				/ (featureLabelFrames.length + 2);
		int listY = layoutY + layoutGap + slotGap * 3 / 2;
		int listStartX = layoutCx - rowWidth / 2;
		int hitRow = GameView.hitGridCell(GameView.touchX, GameView.touchY,
				listStartX, listY, rowWidth, rowHeight, 0, slotGap, 1,
				featureLabelFrames.length);
		// Label frames are laid out on the same 2x6 sheet as the in-game menu, using the odd
		// frames.
		for (int i = 0; i < featureLabelFrames.length; i++) {
			DrawQueue.drawImageScaled(11, layoutCx, listY + (rowHeight + slotGap)
					* i, 1, 2, 0, i == hitRow ? 0 : 1, (byte) 10,
					(byte) 0, 10000);
			DrawQueue
					.drawImageScaled(i == hitRow ? 22 : 21, layoutCx,
							listY + (rowHeight + slotGap) * i + rowHeight / 2,
							2, 6, featureLabelFrames[i] % 2, featureLabelFrames[i] / 2,
							(byte) 18, (byte) 0, 10000);
			if (i != featureLabelFrames.length - 1) {
				DrawQueue.drawImage(14, layoutCx, listY + (rowHeight + slotGap)
						* (i + 1) - slotGap / 2, (byte) 18, (byte) 0,
						10000);
			}
		}
	}

	/**
	 * Action -3 lowers and -4 raises the music volume by one of seven steps, and -7 returns to the
	 * previous state.
	 */
	static void handleSliderAction(int action) {
		int value = MusicPlayer.musicVolume;
		switch (action) {
		case -7:
			GameView.setState(GameView.previousState);
			break;
		case -4:
		case -3:
			// The volume is snapped to a step before moving: at 57, 57/14 = 4, plus one is 5, and
			// 5*100/7 = 71; lowering from 57 gives 3*100/7 = 42. The result is kept within 0..100.
			MusicPlayer.setMusicVolume(Math.max(Math.min(
					((action == -3 ? -1 : 1) + value / 14) * 100 / 7, 100), 0));
			break;
		}
	}

	/**
	 * Hit-testing for the screen drawn by drawFeatureMenu. layoutY here excludes the title height,
	 * so titleHeight is added explicitly below.
	 */
	static void handleFeatureMenuTouch(int touchX, int touchY) {
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int rowWidth = DrawQueue.bitmaps[11].getWidth();
		int rowHeight = DrawQueue.bitmaps[11].getHeight() / 2;
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		int slotGap = (boardHeight - featureLabelFrames.length * rowHeight)
				/ (featureLabelFrames.length + 2);
		int arrowX = layoutCx + boardWidth / 2 - arrowHalfWidth;
		// The arrow is centred on the background's bottom edge, one title height below the
		// unadjusted layoutY.
		int arrowY = layoutY + titleHeight + bgHeight - arrowHalfHeight;
		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		// As in the game menu, the arrow wins over a row when a touch covers both.
		if (GameView.isHitAt(arrowX, arrowY, arrowHalfWidth, arrowHalfHeight,
				touchX, touchY)) {
			MusicPlayer.playSound(2);
			handleFeatureAction(-7);
		} else {
			int listY = layoutY + titleHeight + layoutGap + slotGap * 3 / 2;
			int listStartX = layoutCx - rowWidth / 2;
			int hitRow = GameView.hitGridCell(touchX, touchY, listStartX,
					listY, rowWidth, rowHeight, 0, slotGap, 1,
					featureLabelFrames.length);
			if (hitRow >= 0) {
				// hitRow is an index into featureLabelFrames, and handleFeatureAction reads it as an
				// index into featureIds, which has the same length.
				selectedFeature = (byte) hitRow;
				MusicPlayer.playSound(2);
				handleFeatureAction(-5);
			}
		}
	}

	static void drawSettingsPage() {
		int bgHeight = DrawQueue.bitmaps[3].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[10].getWidth();
		int boardHeight = DrawQueue.bitmaps[10].getHeight();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int labelWidth = DrawQueue.bitmaps[124].getWidth();
		int barWidth = DrawQueue.bitmaps[125].getWidth();
		int barHalfHeight = DrawQueue.bitmaps[125].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		int lineHeight = GameView.densityMode == 2 ? 24 : 16;
		int barPad = GameView.densityMode == 2 ? 9 : 6;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 0, 4, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		// Board offset is 20/431 of the background height, so a 431 px background puts the board
		// 20 px down.
		int settingsTop = bgHeight * 20 / 431;
		DrawQueue.drawImage(3, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImage(10, layoutCx, layoutY + settingsTop, (byte) 10,
				(byte) 0, 10000);
		// Splits the width left after the label, the bar and a 5 px inset on each side into three
		// equal gaps: before the label, between label and bars, and after the bars.
		int labelGap = (boardWidth - labelWidth - barWidth - 10) / 3;
		int labelX = layoutCx - boardWidth / 2 + 5 + labelGap;
		int labelY = layoutY + settingsTop + boardHeight / 2;
		DrawQueue.drawImage(124, labelX, labelY, (byte) 17, (byte) 0,
				10000);
		int barStartX = labelX + (labelGap + labelWidth);
		// Music label three line heights above the centre and its bar one line above; the sound
		// label sits one line below and its bar three lines below, offsets that handleSettingsDrag
		// relies on.
		DrawQueue.drawText("音乐", barStartX, labelY - lineHeight * 3, -11062777,
				(byte) 17, 10000);
		DrawQueue.drawImageScaled(125, barStartX, labelY - lineHeight, 1, 2,
				0, 0, (byte) 17, (byte) 0, 10000);
		// Fill covers the bar between its end pads in proportion to volume; for a 200 px bar with
		// pad 6 at volume 50, (188*50/100)+6 = 100 px.
		int fillWidth = ((barWidth - barPad * 2) * MusicPlayer.musicVolume / 100)
				+ barPad;
		// The lower half of bitmap 125 is copied over the upper-half frame drawn just before, only
		// as wide as the fill.
		DrawQueue.drawBitmapRegion(125, barStartX, labelY - lineHeight, 0,
				barHalfHeight, fillWidth, barHalfHeight, (byte) 17,
				(byte) 0, 10000);
		// The knob is centred on the end of the fill.
		DrawQueue.drawImage(126, barStartX + fillWidth,
				labelY - lineHeight, (byte) 18, (byte) 0, 10000);
		DrawQueue.drawText("音效", barStartX, labelY + lineHeight, -11062777,
				(byte) 17, 10000);
		DrawQueue.drawImageScaled(125, barStartX, labelY + lineHeight * 3,
				1, 2, 0, 0, (byte) 17, (byte) 0, 10000);
		fillWidth = ((barWidth - barPad * 2) * MusicPlayer.soundVolume / 100)
				+ barPad;
		DrawQueue.drawBitmapRegion(125, barStartX, labelY + lineHeight * 3,
				0, barHalfHeight, fillWidth, barHalfHeight, (byte) 17,
				(byte) 0, 10000);
		DrawQueue.drawImage(126, barStartX + fillWidth, labelY + lineHeight
				* 3, (byte) 18, (byte) 0, 10000);
		// Bitmap 19 is drawn in half-width frames, so subtracting half of arrowHalfWidth centres
		// the frame; handleSettingsTouch tests the same spot.
		int arrowX = layoutCx - arrowHalfWidth / 2;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		boolean arrowHit = GameView.isHit(arrowX, arrowY, arrowHalfWidth,
				arrowHalfHeight);
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 0,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
	}

	/**
	 * Maps a pointer x to a volume for whichever bar row holds the pointer; a pointer outside both
	 * zones changes nothing.
	 */
	static void handleSettingsDrag(int touchX) {
		int bgHeight = DrawQueue.bitmaps[3].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[10].getWidth();
		int boardHeight = DrawQueue.bitmaps[10].getHeight();
		int labelWidth = DrawQueue.bitmaps[124].getWidth();
		int barWidth = DrawQueue.bitmaps[125].getWidth();
		int layoutY = (GameView.screenHeight - bgHeight + titleHeight) / 2;
		int lineHeight = GameView.densityMode == 2 ? 24 : 16;
		int barPad = GameView.densityMode == 2 ? 9 : 6;
		int labelGap = (boardWidth - labelWidth - barWidth - 10) / 3;
		int settingsTop = bgHeight * 20 / 431;
		int barStartX = GameView.screenWidth / 2 - boardWidth / 2 + 5
				+ labelGap * 2 + labelWidth;
		// Top of the music touch zone, two line heights above the label centre, so the zone covers
		// the bar drawn one line above it.
		int touchTop = layoutY + settingsTop + boardHeight / 2 - lineHeight
				* 2;
		// The zone reaches 20 px past each end of the bar so that 0 and 100 can be reached by
		// dragging past the ends; values just outside 0..100 can then be passed on.
		int barLeft = barStartX - 20;
		if (GameView.isHit(barLeft, touchTop, barWidth + 40, lineHeight * 2)) {
			// The pads at each end count as empty and full: with barWidth 200, barPad 6 and the
			// pointer 100 px right of barStartX, (100-6)*100/188 = 50.
			MusicPlayer.setMusicVolume((touchX - barStartX - barPad)
					* 100 / (barWidth - barPad * 2));
		} else if (GameView.isHit(barLeft, touchTop + lineHeight * 4,
				barWidth + 40, lineHeight * 2)) {
			MusicPlayer.setSoundVolume((touchX - barStartX - barPad)
					* 100 / (barWidth - barPad * 2));
		}
	}

	/**
	 * Only the centred confirm arrow responds; it saves volumes when they changed and returns to
	 * the previous state.
	 */
	static void handleSettingsTouch(int touchX, int touchY) {
		int bgHeight = DrawQueue.bitmaps[3].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		if (GameView.isHitAt((GameView.screenWidth - arrowHalfWidth) / 2,
				(bgHeight + GameView.screenHeight + titleHeight) / 2
						- arrowHalfHeight, arrowHalfWidth, arrowHalfHeight,
				touchX, touchY)) {
			// Saving only on change avoids a write when the sliders were not moved since the
			// snapshot taken on entry.
			if (MusicPlayer.musicVolume != savedMusicVolume
					|| MusicPlayer.soundVolume != savedSoundVolume) {
				savedMusicVolume = MusicPlayer.musicVolume;
				savedSoundVolume = MusicPlayer.soundVolume;
				SaveManager.saveSlot(1);
			}
			MusicPlayer.playSound(2);
			GameView.setState(GameView.previousState);
		}
	}

	/**
	 * The board shows six rows; for a 400 px board with pad 10, rowHeight is (400-20+3)/6 = 63,
	 * giving 819 px for 13 rows or 882 px for all 14.
	 */
	static void updateShopScrollRange() {
		int pad = GameView.densityMode == 2 ? 10 : 6;
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int rowHeight = (boardHeight - pad * 2 + 3) / 6;
		// Row 0 is hidden once PayMenu.remainingCounts[0] is 0 or less, so one row fewer is
		// counted then.
		if (PayMenu.remainingCounts[0] <= 0) {
			contentHeight = rowHeight * (shopItemNames.length - 1);
		} else {
			contentHeight = rowHeight * shopItemNames.length;
		}
	}

	/**
	 * Outside confirmation: -7 closes, -5 and -6 try to buy, -4 and -3 page by four rows, -2 and
	 * -1 step with wrap-around; in confirmation -7 cancels and -5 or -6 complete the purchase.
	 */
	static void handleShopAction(int action) {
		int itemCount = shopItemNames.length;
		// Lowest reachable row: 0 while row 0 is shown, otherwise 1.
		int minIndex = PayMenu.remainingCounts[0] > 0 ? 0 : 1;
		// Sound 2 is played after every call, including ignored codes; a completed purchase plays
		// sound 3.
		int nextSound = 2;
		if (confirmingPurchase) {
			switch (action) {
			case -7:
				confirmingPurchase = false;
				break;
			case -6:
			case -5:
				confirmingPurchase = false;
				// Index 0 adds 200 energy, and indices 12 and 13 start transitions. Every other
				// index makes the bought item the held piece, and the old held piece comes next.
				switch (selectedIndex) {
				case 0:
					MergeBoard.energy += 200;
					break;
				case 12:
					MergeBoard.needsRebuild = true;
					Item.recordBuy(-1, 11);
					GameView.startTransition((byte) 6, (byte) 7);
					break;
				case 13:
					GameView.startTransition((byte) 10, (byte) 7);
					Item.recordBuy(-1, 12);
					break;
				default:
					// The old held piece becomes the next piece, and the bought item becomes the
					// held piece.
					MergeBoard.nextItem = MergeBoard.heldItem;
					MergeBoard.heldItem = new Item(
							shopItems[selectedIndex][0],
							shopItems[selectedIndex][1]);
					Item.recordBuy(shopItems[selectedIndex][0],
							shopItems[selectedIndex][1]);
					break;
				}
				// A piece lifted from the board is written back to its cell before the cursor and
				// marks are reset, so clearing pickedItem does not take it off the board.
				if (MergeBoard.pickedItem != null) {
					MergeBoard.cells[MergeBoard.pickedRow][MergeBoard.pickedCol] = MergeBoard.pickedItem;
					MergeBoard.pickedItem = null;
				}
				MergeBoard.cursorCol = -1;
				MergeBoard.cursorRow = -1;
				MergeBoard.instance.clearMarks();
				// The price of the selected row is charged for every confirmed row, including 0,
				// 12 and 13, and the same amount is added to MergeBoard.chainCount.
				MergeBoard.coins -= shopItems[selectedIndex][3];
				MergeBoard.chainCount += shopItems[selectedIndex][3];
				// Saves slot 1 and then the slot for the current mode, numbered mode + 2.
				SaveManager.saveSlot(1);
				SaveManager.saveSlot(MergeBoard.mode + 2);
				// The preview uses the cursor reset to -1, -1 just above.
				MergeBoard.instance.previewDrop(MergeBoard.nextItem,
						MergeBoard.cursorRow, MergeBoard.cursorCol);
				nextSound = 3;
				GameView.setState((byte) 7);
				break;
			}
		} else {
			switch (action) {
			case -7:
				nextSound = 2;
				GameView.setState((byte) 7);
				break;
			case -6:
			case -5:
				// Row 0 is refused while energy is at 30000 or more, before the coin check; the
				// coin check alone decides whether the confirmation opens.
				if (selectedIndex == 0 && MergeBoard.energy >= 30000) {
					GameView.showMessage(new String[] { "暂时不能购买" });
				} else if (MergeBoard.coins >= shopItems[selectedIndex][3]) {
					confirmingPurchase = true;
				} else {
					GameView.showMessage(new String[] { "金钱不足！" });
					GameView.pendingState = 3;
				}
				break;
			case -4:
				// Page down: with 14 rows, topIndex 0 and selection 2, the selection becomes
				// min(6, 12) = 6 and topIndex 4; at topIndex 10 both stay put.
				selectedIndex = Math.min(selectedIndex + 4, selectedIndex
						+ itemCount - topIndex - 4);
				topIndex = Math.min(topIndex + 4, itemCount - 4);
				break;
			case -3:
				// Page up, limited by minIndex: with minIndex 1, topIndex 4 and selection 6, the
				// selection becomes max(2, 3) = 3 and topIndex max(0, 1) = 1.
				selectedIndex = Math.max(selectedIndex - 4, selectedIndex
						- topIndex + minIndex);
				topIndex = Math.max(topIndex - 4, minIndex);
				break;
			case -2:
				// After the last row the selection wraps to minIndex; topIndex is then pulled so
				// the selection stays in its four-row window, e.g. topIndex 2 and next 6 give
				// max(2, 3) = 3.
				int next = selectedIndex < itemCount - 1 ? selectedIndex + 1
						: minIndex;
				selectedIndex = next;
				topIndex = Math.max(Math.min(next, topIndex), selectedIndex - 3);
				break;
			case -1:
				// Before minIndex the selection wraps to the last row; with 14 rows topIndex
				// becomes max(min(13, topIndex), 10), i.e. 10 when it was lower.
				int prev = selectedIndex > minIndex ? selectedIndex - 1
						: itemCount - 1;
				selectedIndex = prev;
				topIndex = Math.max(Math.min(prev, topIndex), selectedIndex - 3);
				break;
			}
		}
		MusicPlayer.playSound(nextSound);
	}

	/**
	 * Hit-tests the shop drawn by drawShopPage, in screen coordinates without the camera offset:
	 * either the two confirmation buttons, or the buy buttons, the back arrow and the pay button.
	 */
	static void handleShopTouch(int touchX, int touchY) {
		int gap = GameView.densityMode == 2 ? 15 : 10;
		int pad = GameView.densityMode == 2 ? 10 : 6;
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int rowHeight = (boardHeight - pad * 2 + 3) / 6;
		int arrowWidth = DrawQueue.bitmaps[18].getWidth();
		int arrowHeight = DrawQueue.bitmaps[18].getHeight() / 2;
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int priceHeight = DrawQueue.bitmaps[118].getHeight();
		int priceWidth = DrawQueue.bitmaps[123].getWidth();
		int priceHalfHeight = DrawQueue.bitmaps[123].getHeight() / 2;
		int layoutX = (GameView.screenWidth - boardWidth) / 2;
		int layoutY = (titleHeight + (GameView.screenHeight - bgHeight)) / 2;
		int listX = layoutX + boardWidth - priceWidth;
		// Top of the buy-button grid, shifted by scrollOffset; updateShopScroll computes the same
		// value.
		int listY = layoutY + rowHeight + pad + gap - 5 - priceHeight
				- scrollOffset;
		if (confirmingPurchase) {
			int dialogCx = GameView.screenWidth / 2;
			int dialogCy = GameView.screenHeight / 2;
			// The confirm button sits at the screen centre and the cancel button arrowHalfHeight +
			// 5 px below it, as drawShopPage places them.
			if (GameView.isHitAt(dialogCx - arrowHalfWidth / 2, dialogCy,
					arrowHalfWidth, arrowHalfHeight, touchX, touchY)) {
				handleShopAction(-6);
			} else if (GameView.isHitAt(dialogCx - arrowHalfWidth / 2, dialogCy + (arrowHalfHeight + 5),
					arrowHalfWidth, arrowHalfHeight, touchX, touchY)) {
				handleShopAction(-7);
			}
		} else {
			// Rows only count inside the visible band of the board, so rows clipped out by
			// scrolling cannot be tapped.
			if (touchY >= layoutY + gap + pad
					&& touchY <= gap + (layoutY + boardHeight) - pad) {
				// Cells are priceHalfHeight tall with a gap that brings the stride to rowHeight,
				// so each hit covers the buy button rather than the whole row.
				int hitRow = GameView.hitGridCell(touchX, touchY, listX, listY,
						priceWidth, priceHalfHeight, 0,
						rowHeight - priceHalfHeight, 1, shopItemNames.length);
				if (hitRow >= 0) {
					selectedIndex = hitRow;
					// hitRow counts visible rows, so 1 is added when row 0 is hidden.
					selectedIndex = hitRow + (PayMenu.remainingCounts[0] > 0 ? 0 : 1);
					// Goes through the same checks as a key press: the energy cap, then coins,
					// then the confirmation overlay.
					handleShopAction(-5);
					return;
				}
			}
			int arrowX = layoutX + boardWidth - arrowHalfWidth;
			int arrowY = layoutY + bgHeight - arrowHalfHeight;
			if (GameView.isHitAt(arrowX, arrowY, arrowHalfWidth, arrowHalfHeight,
					touchX, touchY)) {
				handleShopAction(-7);
			} else if (GameView.isHitAt(arrowX - arrowWidth, arrowY,
					arrowWidth, arrowHeight, touchX, touchY)) {
				MusicPlayer.playSound(2);
				PayMenu.selectItem(3);
			}
		}
	}

	/**
	 * Runs the buy-button hit test on the current pointer position, as handleShopTouch does, and
	 * does nothing while the confirmation is open.
	 */
	static void updateShopScroll() {
		int pad = 10;
		if (!confirmingPurchase) {
			int gap = GameView.densityMode == 2 ? 15 : 10;
			if (GameView.densityMode != 2) {
				pad = 6;
			}
			int bgHeight = DrawQueue.bitmaps[1].getHeight();
			int titleHeight = DrawQueue.bitmaps[7].getHeight();
			int boardWidth = DrawQueue.bitmaps[9].getWidth();
			int rowHeight = (DrawQueue.bitmaps[9].getHeight() - pad * 2 + 3) / 6;
			int priceHeight = DrawQueue.bitmaps[118].getHeight();
			int priceWidth = DrawQueue.bitmaps[123].getWidth();
			int priceHalfHeight = DrawQueue.bitmaps[123].getHeight() / 2;
			int layoutX = (GameView.screenWidth - boardWidth) / 2;
			int listY = gap + ((GameView.screenHeight - bgHeight + titleHeight) / 2
					+ rowHeight) + pad - 5 - priceHeight - scrollOffset;
			int listX = layoutX + boardWidth - priceWidth;
			int hitRow = GameView.hitGridCell(GameView.touchX, GameView.touchY,
					listX, listY, priceWidth, priceHalfHeight, 0, rowHeight
							- priceHalfHeight, 1, shopItemNames.length);
			// scrolling only starts when the touch is not on a buy button
			if (hitRow < 0) {
				updateScrollState();
			}
		}
	}

	/**
	 * Action -7 starts transition (5, 2), -5 and -6 open the selected town or extra action, and -1
	 * to -4 move along the neighbour columns 3 to 6 of townPositions, staying put where the entry
	 * is -1.
	 */
	static void handleTownSelectAction(int action) {
		switch (action) {
		case -7:
			GameView.startTransition((byte) 5, (byte) 2);
			break;
		case -6:
		case -5:
			switch (selectedTown) {
			case 7:
				GameView.setState((byte) 59);
				break;
			case 8:
				// The page opened next scrolls against contentHeight, so each of these sets it
				// before switching.
				updateCollectionHeight();
				GameView.setState((byte) 19);
				break;
			case 9:
				computeContentHeight();
				GameView.setState((byte) 12);
				break;
			case 10:
				GameView.showMessage(new String[] { "功能尚未开启！" });
				break;
			default: {
				String description = townDescriptions[selectedTown];
				// For town 6 or a town whose achievement is 2, the text after the last line break
				// is dropped; the rest is wrapped to the width of text box 115 less 16 px,
				// matching the box drawDetail draws into with a 10 px inset.
				wrappedLines = DrawQueue.wrapText(selectedTown == 6
						|| MergeBoard.achievements[selectedTown] == 2 ? description
						.substring(0, description.lastIndexOf("\n"))
						: description, DrawQueue.bitmaps[115].getWidth() - 16);
				GameView.setState((byte) 16);
				break;
			}
			}
			break;
		case -4:
			if (townPositions[selectedTown][6] != -1) {
				selectedTown = townPositions[selectedTown][6];
			}
			break;
		case -3:
			if (townPositions[selectedTown][5] != -1) {
				selectedTown = townPositions[selectedTown][5];
			}
			break;
		case -2:
			if (townPositions[selectedTown][4] != -1) {
				selectedTown = townPositions[selectedTown][4];
			}
			break;
		case -1:
			if (townPositions[selectedTown][3] != -1) {
				selectedTown = townPositions[selectedTown][3];
			}
			break;
		}
	}

	/**
	 * Tests the town pins first, then the bottom buttons; the first hit selects and confirms, so
	 * overlapping pins go to the lower index.
	 */
	static void handleTownSelectTouch(int touchX, int touchY) {
		int spot = 0;
		int pinRadius = GameView.densityMode == 2 ? 55 : 40;
		int spacing = GameView.densityMode == 2 ? 100 : 67;
		int markerHalf = GameView.densityMode == 2 ? 100 : 50;
		for (int i = 0; i < townPositions.length; i++) {
			// Map units are scaled by spacing/100, with 17 px more taken off y at low density;
			// town 0 at (232, 304) lands at (155, 186) when spacing is 67.
			int px = townPositions[i][0] * spacing / 100;
			int py = townPositions[i][1] * spacing / 100;
			if (GameView.densityMode != 2) {
				py -= 17;
			}
			// Each pin's hit box is a square of side pinRadius*2 centred on it, 80 px at low
			// density.
			if (GameView.isHitAt(px - pinRadius, py - pinRadius, pinRadius * 2,
					pinRadius * 2, touchX, touchY)) {
				selectedTown = i;
				MusicPlayer.playSound(2);
				handleTownSelectAction(-5);
				return;
			}
		}
		// Buttons are spread over the screen width minus 10 px each side; with width 480 and three
		// buttons the step is 153 and the centres are at 86, 239 and 392.
		int bottomCount = bottomSlots.length - 1;
		int spotY = GameView.screenHeight - markerHalf;
		int spotStep = (GameView.screenWidth - 20) / bottomCount;
		for (; spot < bottomCount; spot++) {
			if (GameView.isHitAt((spot * 2 + 1) * spotStep / 2 + 10 - pinRadius,
					spotY - pinRadius, pinRadius * 2, pinRadius * 2, touchX,
					touchY)) {
				// Bottom buttons 0 to 2 map to selectedTown values 7 to 9.
				selectedTown = spot + 7;
				MusicPlayer.playSound(2);
				handleTownSelectAction(-5);
				return;
			}
		}
	}

	/**
	 * Draws the shop list clipped to the board, the coin total, and the confirmation overlay when
	 * one is open. Its row and button geometry must match handleShopTouch and updateShopScroll.
	 */
	static void drawShopPage() {
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleWidth = DrawQueue.bitmaps[7].getWidth();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int coinIconWidth = DrawQueue.bitmaps[17].getWidth();
		int arrowWidth = DrawQueue.bitmaps[18].getWidth();
		int arrowHeight = DrawQueue.bitmaps[18].getHeight() / 2;
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		boolean buttonsActive = !confirmingPurchase;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 1, 0, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		int pad = GameView.densityMode == 2 ? 10 : 6;
		DrawQueue.drawImage(1, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImage(9, layoutCx, layoutY + layoutGap, (byte) 10,
				(byte) 0, 10000);
		// Here velocity is decayed and applied before drawing, so the shown offset already
		// includes this frame's move.
		decayScroll();
		// With contentHeight 882, a 400 px board and pad 10, maxOffset is 882 - 400 + 20 = 502.
		int maxOffset = contentHeight - boardHeight + pad * 2;
		scrollOffset = Math.max(scrollOffset = Math.min(scrollOffset += scrollVelocity, maxOffset), 0);
		int listX = layoutCx - boardWidth / 2;
		int listY = layoutY + layoutGap + pad;
		DrawQueue.pushClip(listX, listY, boardWidth, boardHeight - pad * 2,
				10000);
		int baseY = listY - scrollOffset;
		int rowPad = GameView.densityMode == 2 ? 10 : 6;
		int rowBoardWidth = DrawQueue.bitmaps[9].getWidth();
		int rowHeight = (DrawQueue.bitmaps[9].getHeight() - rowPad * 2 + 3) / 6;
		int coinWidth = DrawQueue.bitmaps[17].getWidth();
		int priceWidth = DrawQueue.bitmaps[118].getWidth();
		int priceHeight = DrawQueue.bitmaps[118].getHeight();
		int buyWidth = DrawQueue.bitmaps[123].getWidth();
		int buyHalfHeight = DrawQueue.bitmaps[123].getHeight() / 2;
		// only the first buy button under the pointer is highlighted
		boolean hoverAllowed = !confirmingPurchase && !touchActive;
		// Visible rows are numbered from firstItem, so row 0 of the screen shows shop item 1 once
		// item 0 is hidden.
		int firstItem = PayMenu.remainingCounts[0] <= 0 ? 1 : 0;
		for (int i = firstItem; i < shopItemNames.length; i++) {
			int row = i - firstItem;
			// A separator is drawn along the bottom of each row.
			DrawQueue.drawImage(14, rowBoardWidth / 2 + listX, (row + 1)
					* rowHeight + baseY, (byte) 34, (byte) 0, 10000);
			DrawQueue.drawImage(shopItems[i][2], listX + 10
					+ MergeBoard.cellSize / 2, rowHeight * row + baseY
					+ rowHeight / 2, (byte) 18, (byte) 0, 10000);
			DrawQueue.drawText(shopItemNames[i], listX + 20
					+ MergeBoard.cellSize, rowHeight * row + baseY
					+ rowHeight / 5, -11062777, (byte) 17, 10000);
			// Buy button right-aligned with the board, its bottom 5 px above the row's bottom
			// edge.
			int buyX = listX + rowBoardWidth - buyWidth;
			int buyY = (row + 1) * rowHeight + baseY - 5;
			DrawQueue.drawImage(118, buyX, buyY, (byte) 36, (byte) 0, 10000);
			DrawQueue.drawImage(17, buyX - priceWidth, buyY - priceHeight / 2,
					(byte) 17, (byte) 0, 10000);
			// Draws the price from shopItems column 3 with digit sheet 29, centred between the
			// coin icon and the buy button.
			DrawQueue.drawBitmapPart(shopItems[i][3], 29, buyX
					- (priceWidth - coinWidth) / 2 - 2, buyY - priceHeight / 2,
					-5, (byte) 18);
			// Once one button is hovered, hoverAllowed turns false, so at most one buy button is
			// highlighted per frame.
			boolean buyHit = hoverAllowed
					&& GameView.isHit(buyX, buyY - priceHeight, buyWidth,
							buyHalfHeight);
			hoverAllowed = hoverAllowed && !buyHit;
			buyY--;
			DrawQueue.drawImageScaled(123, buyX, buyY, 1, 2, 0, buyHit ? 1 : 0,
					(byte) 33, (byte) 0, 10000);
		}
		DrawQueue.popClip(10000);
		// Bar sits 2 px right of the board, tracking the clipped list height.
		drawScrollBar(listX + boardWidth + 2, listY, scrollOffset, maxOffset,
				boardHeight - pad * 2);
		int arrowX = boardWidth / 2 + layoutCx - arrowHalfWidth;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		// While the confirmation is open neither bottom button reacts to hover, and the pay button
		// loses its highlight whenever the back arrow has it.
		boolean arrowHit = buttonsActive
				&& GameView.isHit(arrowX, arrowY, arrowHalfWidth, arrowHalfHeight);
		boolean payActive = !arrowHit && buttonsActive;
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 1,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
		int payX = arrowX - arrowWidth;
		DrawQueue.drawImageScaled(18, payX, arrowY, 1, 2, 0, payActive
				&& GameView.isHit(payX, arrowY, arrowWidth, arrowHeight) ? 1 : 0,
				(byte) 9, (byte) 0, 10000);
		// The coin total sits 32/624 of the background height above its bottom edge.
		int coinY = layoutY + bgHeight - bgHeight * 32 / 624;
		DrawQueue.drawImage(17, listX - 3, coinY, (byte) 17, (byte) 0, 10000);
		int textColor = DrawQueue.getTextColor('A');
		DrawQueue.drawText(String.valueOf(MergeBoard.coins),
				listX + coinIconWidth - 3, coinY, textColor, (byte) 17, 10000);
		if (confirmingPurchase) {
			// The dialog title uses two 2/5 slices from the two ends of title bitmap 7, drawn
			// either side of the centre, so it is narrower than the full title.
			int halfWidth = titleWidth * 2 / 5;
			DrawQueue.drawRect(DrawQueue.cameraX, DrawQueue.cameraY,
					GameView.screenWidth, GameView.screenHeight, 1610612736,
					(byte) 9, 10000);
			int dialogCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
			int dialogCy = DrawQueue.cameraY + GameView.screenHeight / 2;
			DrawQueue.drawBitmapRegion(7, dialogCx, dialogCy - 10, 0, 0,
					halfWidth, titleHeight, (byte) 36, (byte) 0, 10000);
			DrawQueue.drawBitmapRegion(7, dialogCx, dialogCy - 10, titleWidth
					- halfWidth, 0, halfWidth, titleHeight, (byte) 33,
					(byte) 0, 10000);
			DrawQueue.drawText("确认购买" + shopItemNames[selectedIndex] + "？",
					dialogCx, dialogCy - titleHeight / 2 - 10, -11062777,
					(byte) 18, 10000);
			int buttonX = dialogCx - arrowHalfWidth / 2;
			// Confirm is tested first, and cancel only highlights when confirm is not hovered.
			boolean okHit = GameView.isHit(buttonX, dialogCy, arrowHalfWidth,
					arrowHalfHeight);
			DrawQueue.drawImageScaled(19, buttonX, dialogCy, 2, 2, 0,
					okHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
			int cancelY = dialogCy + (arrowHalfHeight + 5);
			DrawQueue.drawImageScaled(19, buttonX, cancelY, 2, 2, 1, !okHit
					&& GameView.isHit(buttonX, cancelY, arrowHalfWidth,
							arrowHalfHeight) ? 1 : 0, (byte) 9, (byte) 0,
					10000);
		}
	}

	/**
	 * Action -7 returns to state 11; -5 and -6 start town 6 or any unlocked town (achievement 2)
	 * by setting MergeBoard.mode, and otherwise open PayMenu item 4.
	 */
	static void handleTownDetailAction(int action) {
		switch (action) {
		case -7:
			GameView.setState((byte) 11);
			break;
		case -6:
		case -5:
			if (selectedTown == 6) {
				MergeBoard.mode = (byte) selectedTown;
				GameView.startTransition((byte) 6, (byte) 7);
				break;
			}
			if (MergeBoard.achievements[selectedTown] == 2) {
				MergeBoard.mode = (byte) selectedTown;
				GameView.startTransition((byte) 6, (byte) 7);
				break;
			}
			PayMenu.selectItem(4);
			break;
		}
	}

	/**
	 * With skipTownDetail set, any touch confirms; otherwise the start button at the header's left
	 * edge confirms and the button at its right edge goes back.
	 */
	static void handleTownDetailTouch(int touchX, int touchY) {
		int bgHeight = DrawQueue.bitmaps[2].getHeight();
		int headerWidth = DrawQueue.bitmaps[114].getWidth();
		int btnHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int btnHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2;
		int btnY = (bgHeight + GameView.screenHeight) / 2 - btnHalfHeight;
		if (skipTownDetail) {
			handleTownDetailAction(-5);
		} else if (GameView.isHitAt(layoutCx - headerWidth / 2, btnY,
				btnHalfWidth, btnHalfHeight, touchX, touchY)) {
			MusicPlayer.playSound(2);
			handleTownDetailAction(-5);
		} else if (GameView.isHitAt(headerWidth / 2 + layoutCx - btnHalfWidth,
				btnY, btnHalfWidth, btnHalfHeight, touchX, touchY)) {
			MusicPlayer.playSound(2);
			handleTownDetailAction(-7);
		}
	}

	/**
	 * Draws the map with a pin per town, the bottom buttons, the energy and coin bars, and
	 * performs the pending town unlocks.
	 */
	static void drawTownSelect() {
		int cx = DrawQueue.cameraX;
		int cy = DrawQueue.cameraY;
		int pinRadius = GameView.densityMode == 2 ? 55 : 40;
		int spacing = GameView.densityMode == 2 ? 100 : 67;
		int markerHalf = GameView.densityMode == 2 ? 100 : 50;
		DrawQueue.drawImage(0, cx, cy, (byte) 9, (byte) 0, 0);
		// only the first marker under the pointer is highlighted
		boolean hoverAllowed = GameView.mode == 0
				&& GameView.state == 11;
		for (int i = 0; i < townPositions.length; i++) {
			int px = townPositions[i][0] * spacing / 100;
			int py = townPositions[i][1] * spacing / 100;
			if (GameView.densityMode != 2) {
				py -= 17;
			}
			boolean hover = hoverAllowed
					&& Math.abs(GameView.touchX - px) <= pinRadius
					&& Math.abs(GameView.touchY - py) <= pinRadius;
			hoverAllowed = hoverAllowed && !hover;
			// Locked towns draw pin 38 with their name label 40% of spacing above; town 6 and
			// unlocked towns draw marker 113, image i + 39 under it and the label 50% of spacing
			// above.
			if (i != 6 && MergeBoard.achievements[i] != 2) {
				DrawQueue.drawImageScaled(38, cx + px, cy + py, 2, 1,
						hover ? 0 : 1, 0, (byte) 18, (byte) 0, 1000);
				DrawQueue.drawImageScaled(hover ? 47 : 46, cx + px,
						cy + py - spacing * 40 / 100, 1, 7, 0,
						townPositions[i][2], (byte) 18, (byte) 0, 2000);
			} else {
				DrawQueue.drawImage(113, cx + px, cy + py, (byte) 18, (byte) 0,
						1000);
				DrawQueue.drawImageScaled(i + 39, cx + px, cy + py + spacing * 30
						/ 100, 2, 1, hover ? 0 : 1, 0, (byte) 34,
						(byte) 0, 1000);
				DrawQueue.drawImageScaled(hover ? 47 : 46, cx + px, cy + py - spacing
						* 50 / 100, 1, 7, 0, townPositions[i][2],
						(byte) 18, (byte) 0, 2000);
			}
		}
		// The bottom buttons only highlight when no town pin took the hover; their centres match
		// handleTownSelectTouch.
		int bottomCount = bottomSlots.length - 1;
		int spotY = GameView.screenHeight + cy - markerHalf;
		int spotStep = (GameView.screenWidth - 20) / bottomCount;
		for (int i = 0; i < bottomCount; i++) {
			int spotX = spotStep * (2 * i + 1) / 2 + 10;
			boolean spotActive = hoverAllowed
					&& Math.abs(GameView.touchX - spotX) <= pinRadius
					&& Math.abs(GameView.touchY - spotY) <= pinRadius;
			DrawQueue.drawImageScaled(spotActive ? 36 : 37, spotX, spotY, 4, 1,
					bottomSlots[i], 0, (byte) 18, (byte) 0, 10000);
		}
		MergeBoard.updateParticles();
		int barWidth = DrawQueue.bitmaps[12].getWidth();
		int barHeight = DrawQueue.bitmaps[12].getHeight();
		int barY = cy + 5;
		// The energy bar appears only while PayMenu.remainingCounts[0] is positive, and pushes the
		// coin bar down by one bar height plus 5 px.
		if (PayMenu.remainingCounts[0] > 0) {
			DrawQueue.drawImage(12, cx + 5, barY, (byte) 9, (byte) 0,
					10000);
			DrawQueue
					.drawImage(4, cx + 10,
							barY + barHeight / 2, (byte) 17, (byte) 0,
							10000);
			DrawQueue.drawText(String.valueOf(MergeBoard.energy),
					cx + barWidth - 5, barY + barHeight / 2 + 1, -1, (byte) 20,
					10000);
			barY += barHeight + 5;
		}
		DrawQueue.drawImage(12, cx + 5, barY, (byte) 9, (byte) 0,
				10000);
		DrawQueue.drawImage(17, cx + 8, barY
				+ barHeight / 2, (byte) 17, (byte) 0, 10000);
		DrawQueue.drawText(String.valueOf(MergeBoard.coins), cx
				+ barWidth - 5, barY + barHeight / 2 + 1, -1,
				(byte) 20, 10000);
		// Unlocks the first achievement at value 1, announces it with the name from townNames and
		// saves slot 1; later ones follow on later frames while GameView.mode is 0.
		if (pendingTownUnlock && GameView.mode == 0) {
			int j;
			for (j = 0; j < MergeBoard.achievements.length; ++j) {
				if (MergeBoard.achievements[j] == 1) {
					MergeBoard.achievements[j] = 2;
					GameView.showMessage(new String[] { "新小镇开启：", townNames[j] });
					SaveManager.saveSlot(1);
					break;
				}
			}
			// The loop ran to the end without finding a 1, so no unlock is pending any more.
			if (j == MergeBoard.achievements.length) {
				pendingTownUnlock = false;
			}
		}
	}

	/**
	 * Every confirm or back code starts transition (7, 11); -2 and -1 only set selectedIndex to 1
	 * or 0.
	 */
	static void handleResultAction(int action) {
		switch (action) {
		case -7:
		case -6:
		case -5:
			GameView.startTransition((byte) 7, (byte) 11);
			break;
		case -2:
			selectedIndex = 1;
			break;
		case -1:
			selectedIndex = 0;
			break;
		}
	}

	/**
	 * Only the button under the panel responds; its position is the one drawResultPanel draws at,
	 * up to integer rounding.
	 */
	static void handleResultTouch(int touchX, int touchY) {
		int borderHeight = DrawQueue.bitmaps[8].getHeight();
		int footerHeight = DrawQueue.bitmaps[127].getHeight();
		int btnHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int btnHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int btnX = (GameView.screenWidth - btnHalfWidth) / 2;
		int btnY = (GameView.screenHeight + borderHeight + footerHeight) / 2
				- btnHalfHeight;
		if (GameView.isHitAt(btnX, btnY, btnHalfWidth, btnHalfHeight,
				touchX, touchY)) {
			MusicPlayer.playSound(2);
			handleResultAction(-5);
		}
	}

	/**
	 * Draws the town detail card: the header with the town label, wrapped description, best score
	 * for towns 0 to 5, and start and back buttons.
	 */
	static void drawTownDetail() {
		int bgWidth = DrawQueue.bitmaps[2].getWidth();
		int bgHeight = DrawQueue.bitmaps[2].getHeight();
		int headerWidth = DrawQueue.bitmaps[114].getWidth();
		int headerHeight = DrawQueue.bitmaps[114].getHeight();
		int textBoxWidth = DrawQueue.bitmaps[115].getWidth();
		int textBoxHeight = DrawQueue.bitmaps[115].getHeight();
		int separatorWidth = DrawQueue.bitmaps[116].getWidth();
		int separatorHeight = DrawQueue.bitmaps[116].getHeight();
		int footerWidth = DrawQueue.bitmaps[117].getWidth();
		int btnHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int btnHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - bgHeight) / 2 + DrawQueue.cameraY;
		if (skipTownDetail) {
			DrawQueue.drawImage(35, layoutCx, layoutY + bgHeight
					/ 2, (byte) 18, (byte) 0, 10000);
		} else {
			DrawQueue.drawImage(2, layoutCx, layoutY, (byte) 10,
					(byte) 0, 10000);
			// Header inset from the background by a third of the width difference, used both
			// across and down.
			int margin = (bgWidth - headerWidth) / 3;
			DrawQueue.drawImage(114, layoutCx, layoutY + margin, (byte) 10, (byte) 0,
					10000);
			int headerLeft = layoutCx - headerWidth / 2;
			// The label sits 17/82 of the header width from its left edge and 30/317 of its height
			// from its top.
			int iconX = headerWidth * 17 / 82 + headerLeft;
			int headerTop = margin + layoutY;
			DrawQueue.drawImageScaled(47, iconX, headerHeight * 30 / 317
					+ headerTop, 1, 7, 0, townPositions[selectedTown][2],
					(byte) 18, (byte) 0, 10000);
			int textMargin = (headerWidth - textBoxWidth) / 2;
			// The text box ends textMargin above the bottom of the header, the same margin as on
			// its sides.
			int textBoxY = headerTop + (headerHeight - textMargin - textBoxHeight);
			DrawQueue.drawImage(115, layoutCx, textBoxY, (byte) 10,
					(byte) 0, 10000);
			DrawQueue.drawImage(14, layoutCx, textBoxY - textMargin,
					(byte) 34, (byte) 0, 10000);
			int textPad = GameView.densityMode == 2 ? 8 : 5;
			// Lines are spaced textSize + 2 px, starting textPad below the box top and 10 px in
			// from its left edge.
			DrawQueue.queueTextLines(wrappedLines, layoutCx - textBoxWidth
					/ 2 + 10, textBoxY + textPad, wrappedLines.length,
					DrawQueue.textSize + 2, (byte) 9, 10000);
			int footerY = textBoxY + (textPad + (textBoxHeight + textMargin
					+ separatorHeight / 2));
			DrawQueue.drawImage(116, layoutCx, footerY, (byte) 18,
					(byte) 0, 10000);
			DrawQueue.drawImage(24, layoutCx - separatorWidth / 2 + 5,
					footerY, (byte) 17, (byte) 0, 10000);
			DrawQueue.drawImage(117, separatorWidth / 2 + layoutCx
					- 5, footerY, (byte) 20, (byte) 0, 10000);
			// bestScores is indexed by town, and only towns below 6 show a score.
			if (selectedTown < 6) {
				int scoreX = separatorWidth / 2 + layoutCx - footerWidth / 2 - 5;
				DrawQueue
						.drawBitmapPart(MergeBoard.bestScores[selectedTown],
								29, scoreX, footerY, -4, (byte) 18);
			}
			int btnX = layoutCx - headerWidth / 2;
			int btnY = layoutY + bgHeight - btnHalfHeight;
			boolean btnHit = GameView.isHit(btnX, btnY, btnHalfWidth, btnHalfHeight);
			// The start button is drawn for town 6, unlocked towns, or once
			// PayMenu.remainingCounts[0] is 0 or less; the back button is always drawn.
			if (selectedTown == 6 || MergeBoard.achievements[selectedTown] == 2
					|| PayMenu.remainingCounts[0] <= 0) {
				DrawQueue.drawImageScaled(19, btnX, btnY, 2, 2, 0,
						btnHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
			}
			int backX = headerWidth / 2 + layoutCx - btnHalfWidth;
			DrawQueue.drawImageScaled(19, backX, btnY, 2, 2, 1,
					GameView.isHit(backX, btnY, btnHalfWidth, btnHalfHeight) ? 1 : 0, (byte) 9,
					(byte) 0, 10000);
		}
	}

	/**
	 * Same mapping as handleScrollKey and handleAboutKey: -7 returns to the previous state, the
	 * other codes set scrollDirection.
	 */
	static void handleCollectionKey(int action) {
		switch (action) {
		case -7:
			GameView.setState(GameView.previousState);
			break;
		case -4:
			scrollDirection = 2;
			break;
		case -3:
			scrollDirection = -2;
			break;
		case -2:
			scrollDirection = 1;
			break;
		case -1:
			scrollDirection = -1;
			break;
		}
	}

	static void handleCollectionTouch(int touchX, int touchY) {
		handleBoardBackTouch(touchX, touchY);
	}

	/**
	 * Draws the end-of-game panel: the score, a box of rows with reward tier, moves and bonus
	 * figures, the animated rank stamp, the total reward and the confirm button.
	 */
	static void drawResultPanel() {
		int bgWidth = DrawQueue.bitmaps[8].getWidth();
		int bgHeight = DrawQueue.bitmaps[8].getHeight();
		int scoreLabelWidth = DrawQueue.bitmaps[29].getWidth();
		int selectedWidth = DrawQueue.bitmaps[117].getWidth();
		int valueBoxWidth = DrawQueue.bitmaps[118].getWidth();
		int footerHeight = DrawQueue.bitmaps[127].getHeight();
		int tipWidth = DrawQueue.bitmaps[130].getWidth();
		int tipHeight = DrawQueue.bitmaps[130].getHeight();
		int btnHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int btnHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + footerHeight))
				/ 2 + DrawQueue.cameraY;
		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		DrawQueue.drawImage(8, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx - bgWidth / 2 + 10, layoutY + 2, 2,
				5, 1, 3, (byte) 9, (byte) 0, 10000);
		DrawQueue.drawImage(127, layoutCx, layoutY + bgHeight, (byte) 10,
				(byte) 0, 10000);
		// The score is right-aligned 15 px inside the background's right edge, using digit sheet
		// 29 with -2 px spacing.
		DrawQueue.drawBitmapPart(MergeBoard.score, 29, bgWidth / 2 + layoutCx - 15,
				layoutY + bgHeight - layoutGap, -2, (byte) 36);
		// Each digit is a tenth of the sheet width less the 2 px overlap; a 200 px sheet and a
		// five-digit score give 18*5 + 2 = 92 px, so label 28 sits just left of the number.
		int scoreWidth = (scoreLabelWidth / 10 - 2)
				* MathUtil.digitCount(MergeBoard.score) + 2;
		DrawQueue.drawImage(28, bgWidth / 2 + layoutCx - 25 - scoreWidth,
				layoutY + bgHeight - layoutGap, (byte) 36, (byte) 0, 10000);

		int boxHeight = footerHeight - layoutGap - 3 - btnHalfHeight;
		// The box minus the tip image is split into four rows; later rows step down by rowHeight
		// from the first row's centre.
		int rowHeight = (boxHeight - tipHeight + 2) / 4;
		int layoutY2 = layoutY + bgHeight;
		int layoutY3 = rowHeight / 2 + (layoutY2 + layoutGap);
		DrawQueue.drawBox(layoutCx, layoutY2 + layoutGap, tipWidth + 10,
				boxHeight, -6919096);
		DrawQueue.drawImageScaled(128, layoutCx - tipWidth / 2, layoutY3, 1, 2, 0, 0,
				(byte) 17, (byte) 0, 10000);
		DrawQueue.drawImageScaled(13, layoutCx - tipWidth / 2, layoutY3, 1, 5, 0, 2,
				(byte) 17, (byte) 0, 10000);
		DrawQueue.drawImage(118, layoutCx + tipWidth / 2, layoutY3, (byte) 20,
				(byte) 0, 10000);
		DrawQueue.drawImage(26, tipWidth / 2 + layoutCx - valueBoxWidth * 3 / 5,
				layoutY3, (byte) 18, (byte) 0, 10000);
		DrawQueue.drawBitmapPart(MergeBoard.rewardTier, 27,
				tipWidth / 2 + layoutCx - valueBoxWidth * 1 / 5,
				layoutY3, 0, (byte) 20);
		DrawQueue.drawImage(14, layoutCx, layoutY3 + rowHeight / 2,
				(byte) 18, (byte) 0, 10000);

		int layoutY4 = layoutY3 + rowHeight;
		DrawQueue.drawImage(129, layoutCx - tipWidth / 2, layoutY4, (byte) 17,
				(byte) 0, 10000);
		DrawQueue.drawImageScaled(13, layoutCx - tipWidth / 2, layoutY4, 1, 5, 0, 0,
				(byte) 17, (byte) 0, 10000);
		DrawQueue.drawImage(118, layoutCx + tipWidth / 2, layoutY4, (byte) 20,
				(byte) 0, 10000);
		DrawQueue.drawBitmapPart(MergeBoard.moves, 27,
				layoutCx + (tipWidth - valueBoxWidth) / 2, layoutY4, 0, (byte) 18);
		DrawQueue.drawImage(14, layoutCx, layoutY4 + rowHeight / 2,
				(byte) 18, (byte) 0, 10000);

		int layoutY5 = layoutY4 + rowHeight;
		DrawQueue.drawImageScaled(128, layoutCx - tipWidth / 2, layoutY5, 1, 2, 0, 1,
				(byte) 17, (byte) 0, 10000);
		DrawQueue.drawImageScaled(13, layoutCx - tipWidth / 2, layoutY5, 1, 5, 0, 4,
				(byte) 17, (byte) 0, 10000);

		int layoutYBox = layoutY5 + (rowHeight + 1) / 2;
		DrawQueue.drawImage(130, layoutCx, layoutYBox, (byte) 10, (byte) 0,
				10000);
		int offsetY1 = tipHeight * 30 / 345;
		int offsetY2 = tipHeight * 189 / 345;
		int textColor = DrawQueue.getTextColor('A');
		// Three columns at -1/3, 0 and +1/3 of the tip width from centre: rewards 2 to 4 go on the
		// upper line and 5 to 7 on the lower one.
		for (int i = 0; i < 3; i++) {
			DrawQueue.drawText("+ " + MergeBoard.rewards[i + 2],
					(i - 1) * tipWidth / 3 + layoutCx, layoutYBox + offsetY1,
					textColor, (byte) 18, 10000);
			DrawQueue.drawText("+" + MergeBoard.rewards[i + 5],
					(i - 1) * tipWidth / 3 + layoutCx, layoutYBox + offsetY2,
					textColor, (byte) 18, 10000);
		}
		// The stamp bitmap is chosen by MergeBoard.rankTier, offset from 131.
		Bitmap rankBitmap = DrawQueue.bitmaps[MergeBoard.rankTier + 131];
		// the rank stamp shrinks and turns into place over the first frames
		if (animFrame <= 10) {
			// Scale goes from 3.0 at frame 0 to 1.0 at frame 10 and the angle from 30 to 0
			// degrees; frame 5 gives scale 2.0 at 15 degrees.
			float scale = 3.0F - animFrame / 5.0F;
			rotationMatrix.setScale(scale, scale);
			rotationMatrix.postRotate(30 - animFrame * 3,
					rankBitmap.getWidth() / 2, rankBitmap.getHeight() / 2);
			// The translation offsets the top-left by half of the scaled size from the stamp
			// centre, 1.5 rows above the tip box.
			int x4 = layoutCx - (int) (rankBitmap.getWidth() * scale) / 2;
			int y4 = layoutYBox - rowHeight * 3 / 2
					- (int) (scale * rankBitmap.getHeight()) / 2;
			rotationMatrix.postTranslate(x4, y4);
			animFrame++;
		}

		// Drawn every frame with the last matrix, so the stamp stays at its final pose after frame
		// 10.
		DrawQueue.drawBitmapMatrix(rankBitmap, layoutCx
				- rankBitmap.getWidth() / 2, layoutYBox - rowHeight * 3 / 2
				- rankBitmap.getHeight() / 2, rotationMatrix, 255, 10000);

		int layoutY6 = layoutYBox + ((rowHeight + 1) / 2 + tipHeight);
		DrawQueue.drawImage(23, layoutCx - tipWidth / 2, layoutY6, (byte) 17,
				(byte) 0, 10000);
		DrawQueue.drawImage(117, layoutCx + tipWidth / 2, layoutY6, (byte) 20,
				(byte) 0, 10000);
		DrawQueue.drawImage(17, tipWidth / 2 + layoutCx - selectedWidth + 3,
				layoutY6 + 1, (byte) 17, (byte) 0, 10000);
		DrawQueue.drawText("" + MergeBoard.totalReward,
				tipWidth / 2 + layoutCx - 15, layoutY6 + 1, textColor, (byte) 20,
				10000);
		// Same confirm button position that handleResultTouch tests.
		int btnX2 = layoutCx - btnHalfWidth / 2;
		int btnY2 = layoutY2 + footerHeight - btnHalfHeight;
		DrawQueue.drawImageScaled(
				19,
				btnX2,
				btnY2,
				2,
				2,
				0,
				GameView.isHit(btnX2, btnY2, btnHalfWidth, btnHalfHeight) ? 1
						: 0, (byte) 9, (byte) 0, 10000);
	}

	/**
	 * Action -7 returns to the previous state; -1 and -2 set a one-step direction, -3 and -4 a
	 * two-step one.
	 */
	static void handleScrollKey(int action) {
		switch (action) {
		case -7:
			GameView.setState(GameView.previousState);
			break;
		case -4:
			scrollDirection = 2;
			break;
		case -3:
			scrollDirection = -2;
			break;
		case -2:
			scrollDirection = 1;
			break;
		case -1:
			scrollDirection = -1;
			break;
		}
	}

	/**
	 * Back arrow at the board's right edge below the background, camera offset included; used by
	 * the collection and help pages, and the -7 is dispatched through the current state's key
	 * handler.
	 */
	static void handleBoardBackTouch(int touchX, int touchY) {
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int arrowX = (boardWidth + GameView.screenWidth) / 2
				+ DrawQueue.cameraX - arrowHalfWidth;
		int arrowY = (bgHeight + GameView.screenHeight + titleHeight) / 2
				+ DrawQueue.cameraY - arrowHalfHeight;
		if (GameView.isHitAt(arrowX, arrowY, arrowHalfWidth, arrowHalfHeight,
				touchX, touchY)) {
			MusicPlayer.playSound(2);
			GameView.instance.dispatchKey(-7);
		}
	}

	/**
	 * The row spacing here must agree with updateCollectionHeight, which sets contentHeight for
	 * this page.
	 */
	static void drawCollectionPage() {
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 0, 1, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		DrawQueue.drawImage(1, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		// Like the shop, velocity is applied before drawing, and maxOffset depends on
		// contentHeight from updateCollectionHeight.
		decayScroll();
		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		int pad = GameView.densityMode == 2 ? 10 : 6;
		int maxOffset = contentHeight - boardHeight + pad * 2;
		scrollOffset = Math.max(scrollOffset = Math.min(scrollOffset += scrollVelocity, maxOffset), 0);
		int boxX = layoutCx - boardWidth / 2 + pad;
		int boxY = layoutGap + layoutY + pad;
		DrawQueue.pushClip(boxX, boxY,
				boardWidth - pad * 2, boardHeight - pad * 2, 10000);
		int baseY = boxY - scrollOffset;
		int valuePad = GameView.densityMode == 2 ? 10 : 6;
		// Values are right-aligned three pads in from the board width.
		int valueOffset = DrawQueue.bitmaps[9].getWidth() - valuePad * 3;
		// Row height textSize + 5 is the unit updateCollectionHeight multiplies, so changing it
		// here needs the same change there.
		int rowHeight = DrawQueue.textSize + 5;
		int headingY = baseY + rowHeight / 2;
		DrawQueue.drawTextAt("最高分", boxX, headingY, DrawQueue.textSize);
		DrawQueue.drawBitmapPart(MergeBoard.bestScore, 29, boxX + valueOffset,
				headingY, 0, (byte) 20);
		DrawQueue.drawImage(14, boxX - 8,
				rowHeight / 2 + headingY + 5, (byte) 17, (byte) 0, 10000);
		// Sections step down by an extra 30 px after the best score and 20 px after each list.
		headingY = rowHeight + 30 + headingY;
		DrawQueue.drawTextAt("投放", boxX, headingY, DrawQueue.textSize);
		DrawQueue.drawImage(14, boxX - 8,
				rowHeight / 2 + headingY + 5, (byte) 17, (byte) 0, 10000);
		int lineY = headingY + 10;
		// Maps each Item.placedCounts entry to a shop name, so placedCounts must not be longer
		// than this array.
		byte[] shopOrder = { 3, 4, 5, 6, 7, 1, 10, 2 };
		for (int i = 0; i < Item.placedCounts.length; i++) {
			lineY += rowHeight;
			DrawQueue.drawText(shopItemNames[shopOrder[i]], boxX, lineY,
					-1056617, (byte) 17, 10000);
			DrawQueue.drawBitmapPart(Item.placedCounts[i], 29, boxX + valueOffset,
					lineY, -2, (byte) 20);
		}
		headingY = rowHeight + 20 + lineY;
		DrawQueue.drawTextAt("合成", boxX, headingY, DrawQueue.textSize);
		DrawQueue.drawImage(14, boxX - 8,
				rowHeight / 2 + headingY + 5, (byte) 17, (byte) 0, 10000);
		lineY = headingY + 10;
		// Maps each Item.mergedCounts entry to a building name; the same length limit applies.
		byte[] buildingOrder = { 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 16, 17, 19 };
		for (int i = 0; i < Item.mergedCounts.length; i++) {
			lineY += rowHeight;
			DrawQueue.drawText(buildingNames[buildingOrder[i]], boxX, lineY,
					-1056617, (byte) 17, 10000);
			DrawQueue.drawBitmapPart(Item.mergedCounts[i], 29, boxX + valueOffset,
					lineY, 0, (byte) 20);
		}
		headingY = rowHeight + 20 + lineY;
		DrawQueue.drawTextAt("购买", boxX, headingY, DrawQueue.textSize);
		DrawQueue.drawImage(14, boxX - 8,
				rowHeight / 2 + headingY + 5, (byte) 17, (byte) 0, 10000);
		lineY = headingY + 10;
		// Maps each Item.boughtCounts entry to a shop name; the same length limit applies.
		byte[] buyOrder = { 3, 4, 5, 6, 7, 8, 9, 1, 10, 2, 11, 12, 13 };
		for (int i = 0; i < Item.boughtCounts.length; i++) {
			lineY += rowHeight;
			DrawQueue.drawText(shopItemNames[buyOrder[i]], boxX, lineY,
					-1056617, (byte) 17, 10000);
			DrawQueue.drawBitmapPart(Item.boughtCounts[i], 29, boxX + valueOffset,
					lineY, 0, (byte) 20);
		}
		headingY = rowHeight + 20 + lineY;
		DrawQueue.drawTextAt("消灭", boxX, headingY, DrawQueue.textSize);
		DrawQueue.drawImage(14, boxX - 8,
				rowHeight / 2 + headingY + 5, (byte) 17, (byte) 0, 10000);
		lineY = headingY + 10 + rowHeight;
		DrawQueue.drawText("僵尸", boxX, lineY, -1056617, (byte) 17,
				10000);
		DrawQueue.drawBitmapPart(Item.killCount, 29, boxX + valueOffset, lineY,
				0, (byte) 20);
		lineY += rowHeight;
		DrawQueue.drawText("飞天僵尸", boxX, lineY, -1056617,
				(byte) 17, 10000);
		DrawQueue.drawBitmapPart(Item.flyingKillCount, 29, boxX + valueOffset, lineY,
				0, (byte) 20);
		DrawQueue.popClip(10000);
		drawScrollBar(boxX + boardWidth - pad * 2 + 2, boxY, scrollOffset,
				maxOffset, boardHeight - pad * 2);
		int arrowX = boardWidth / 2 + layoutCx - arrowHalfWidth;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		boolean arrowHit = GameView.isHit(arrowX, arrowY, arrowHalfWidth,
				arrowHalfHeight);
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 1,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
	}

	/**
	 * Adds a drag delta straight to the offset while a scroll touch is active and shows the bar;
	 * the next draw clamps the result.
	 */
	public static void scrollByDelta(int delta) {
		if (GameScreen.touchActive) {
			GameScreen.scrollOffset += delta;
			GameScreen.scrollBarFrames = 30;
		}
	}

	static void handleAboutTouch(int touchX, int touchY) {
		int bgHeight = DrawQueue.bitmaps[3].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[10].getWidth();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int arrowX = (boardWidth + GameView.screenWidth) / 2
				+ DrawQueue.cameraX - arrowHalfWidth;
		int arrowY = (bgHeight + GameView.screenHeight + titleHeight) / 2
				+ DrawQueue.cameraY - arrowHalfHeight;
		if (GameView.isHitAt(arrowX, arrowY, arrowHalfWidth, arrowHalfHeight,
				touchX, touchY)) {
			MusicPlayer.playSound(2);
			handleScrollKey(-7);
		}
	}

	static void drawHelpPage() {
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 0, 2, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		DrawQueue.drawImage(1, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		int pad = GameView.densityMode == 2 ? 10 : 6;
		drawScrollList(helpLines, layoutCx - boardWidth / 2 + pad, layoutY
				+ layoutGap + pad, boardWidth - pad * 2, boardHeight - pad
				* 2, DrawQueue.textSize + 5);
		int arrowX = boardWidth / 2 + layoutCx - arrowHalfWidth;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		boolean arrowHit = GameView.isHit(arrowX, arrowY, arrowHalfWidth,
				arrowHalfHeight);
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 1,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
	}

	/**
	 * A fling of 600 gives velocity -30; decayScroll then takes 27, 24, ... 3 on successive
	 * frames, moving the list 135 px in all before it stops.
	 */
	public static void setScrollVelocity(int velocity) {
		if (GameScreen.touchActive) {
			GameScreen.scrollVelocity = -velocity / 20;
			GameScreen.scrollBarFrames = 30;
		}
	}

	static void handleHelpTouch(int touchX, int touchY) {
		handleBoardBackTouch(touchX, touchY);
	}

	/**
	 * Starts or ends a scroll touch: touchActive is true only when the pointer is inside the
	 * board's padded area, which also stops any running fling.
	 */
	static void updateScrollState() {
		int pad = 10;
		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		if (GameView.densityMode != 2) {
			pad = 6;
		}
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int scrollX = (GameView.screenWidth - boardWidth) / 2;
		int scrollY = layoutGap + ((GameView.screenHeight - bgHeight + titleHeight) / 2
				+ pad);
		GameScreen.touchActive = GameView.isHit(scrollX + pad, scrollY,
				boardWidth - pad * 2, boardHeight - pad * 2);
		if (GameScreen.touchActive) {
			scrollVelocity = 0;
		}
	}

	static void handleHelpKey(int action) {
		handleScrollKey(action);
	}

	/**
	 * Centred back arrow under the board-3 background; the touch coordinates are compared without
	 * the camera offset.
	 */
	static void handleBackTouch(int touchX, int touchY) {
		int bgHeight = DrawQueue.bitmaps[3].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int arrowX = (GameView.screenWidth - arrowHalfWidth) / 2;
		int arrowY = (bgHeight + GameView.screenHeight + titleHeight) / 2
				- arrowHalfHeight;
		if (GameView.isHitAt(arrowX, arrowY, arrowHalfWidth, arrowHalfHeight,
				touchX, touchY)) {
			MusicPlayer.playSound(2);
			GameView.setState(GameView.previousState);
		}
	}

	/**
	 * Same frame as the settings page, but the text panel uses fixed 10, 20 and 25 px insets that
	 * do not scale with densityMode.
	 */
	static void drawAboutPage() {
		int bgHeight = DrawQueue.bitmaps[3].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[10].getWidth();
		int boardHeight = DrawQueue.bitmaps[10].getHeight();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 0, 3, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		DrawQueue.drawImage(3, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		drawScrollList(aboutLines, layoutCx - boardWidth / 2 + 10, layoutY
				+ 25, boardWidth - 20, boardHeight - 20,
				DrawQueue.textSize + 5);
		int arrowX = boardWidth / 2 + layoutCx - arrowHalfWidth;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		boolean arrowHit = GameView.isHit(arrowX, arrowY, arrowHalfWidth,
				arrowHalfHeight);
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 1,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
	}

	/**
	 * Same mapping as handleScrollKey.
	 */
	static void handleAboutKey(int action) {
		switch (action) {
		case -7:
			GameView.setState(GameView.previousState);
			break;
		case -4:
			scrollDirection = 2;
			break;
		case -3:
			scrollDirection = -2;
			break;
		case -2:
			scrollDirection = 1;
			break;
		case -1:
			scrollDirection = -1;
			break;
		}
	}

	/**
	 * Builds a 262 px wide frame from two 131 px columns; each right column passes its own
	 * transform value, and the bottom piece of bitmap 1 is drawn 177 px below the top.
	 */
	private static void drawDialogFrame(int left, int top) {
		DrawQueue.drawImage(7, left, top, (byte) 9, (byte) 0, 10000);
		DrawQueue.drawImage(7, left + 131, top, (byte) 9, (byte) 1,
				10000);
		DrawQueue.drawImage(1, left, top + 43, (byte) 9, (byte) 0, 10000);
		DrawQueue.drawImage(1, left + 131, top + 43, (byte) 9, (byte) 1,
				10000);
		DrawQueue.drawImage(1, left, top + 177, (byte) 9, (byte) 2, 10000);
		DrawQueue.drawImage(1, left + 131, top + 177, (byte) 9, (byte) 3,
				10000);
	}

	/**
	 * Adds, for each recipe, its tallest piece image (operators excluded) plus textSize + 10; with
	 * pieces 40 and 48 px tall and textSize 16 a row adds 74 px.
	 */
	public static void computeContentHeight() {
		contentHeight = 0;
		for (int i = 0; i < buildingRecipes.length; ++i) {
			int maxHeight = 0;
			for (int j = 0; j < buildingRecipes[i].length; j += 2) {
				if (buildingRecipes[i][j] != 33) {
					maxHeight = Math.max(maxHeight,
							DrawQueue.imageHeight(buildingRecipes[i][j]));
				}
			}
			contentHeight += maxHeight + DrawQueue.textSize + 10;
		}
	}

	/**
	 * Task types 3 to 6 count as done only when their progress is exactly 1; other types need
	 * progress at least requiredCounts[type], e.g. type 0 needs 10.
	 */
	static boolean isTaskComplete(int task) {
		boolean done = true;
		byte type = MergeBoard.taskIds[task];
		switch (type) {
		case 3:
		case 4:
		case 5:
		case 6:
			if (MergeBoard.taskProgress[task] != 1) {
				done = false;
			}
			break;
		default:
			if (MergeBoard.taskProgress[task] >= requiredCounts[type]) {
				break;
			}
			done = false;
			break;
		}
		return done;
	}

	/**
	 * Draws each recipe as a row of pieces and operators, each piece image bottom-aligned with its
	 * name under it, advancing by the tallest image plus textSize + 10.
	 */
	static void drawRecipePage() {
		int bgHeight = DrawQueue.bitmaps[1].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[9].getWidth();
		int boardHeight = DrawQueue.bitmaps[9].getHeight();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 1, 4, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		DrawQueue.drawImage(1, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		decayScroll();

		int layoutGap = GameView.densityMode == 2 ? 15 : 10;
		int pad = GameView.densityMode == 2 ? 10 : 6;
		int maxOffset = contentHeight - boardHeight + pad * 2;
		scrollOffset = Math.max(scrollOffset = Math.min(scrollOffset += scrollVelocity, maxOffset), 0);
		int boxX = layoutCx - boardWidth / 2 + pad;
		int boxY = layoutGap + layoutY + pad;
		DrawQueue.pushClip(boxX, boxY,
				boardWidth - pad * 2, boardHeight - pad * 2, 10000);
		int curY = boxY - scrollOffset;
		int color = DrawQueue.getTextColor('A');
		int textSize = DrawQueue.textSize * 3 / 2;
		for (int i = 0; i < buildingRecipes.length; i++) {
			int maxHeight = 0;
			for (int j = 0; j < buildingRecipes[i].length; j += 2) {
				maxHeight = Math.max(maxHeight, DrawQueue.imageHeight(buildingRecipes[i][j]));
			}
			int x = 0;
			// Pieces take cellSize + 10 px, and operators take their length times the enlarged
			// text size.
			for (int j = 0; j < buildingRecipes[i].length; j += 2) {
				byte type = buildingRecipes[i][j];
				if (type != 33) {
					int cellWidth = MergeBoard.cellSize + 10;
					DrawQueue.drawImage(type, boxX + x + cellWidth / 2, curY
							+ maxHeight, (byte) 34, (byte) 0, 10000);
					DrawQueue.drawText(buildingNames[buildingRecipes[i][j + 1]], boxX + x
							+ cellWidth / 2, curY + maxHeight, -1056617, (byte) 10, 10000);
					x += cellWidth;
				} else {
					String mult = multiplierLabels[buildingRecipes[i][j + 1]];
					// Operator text is 1.5 times textSize; with textSize 16 a three-character
					// label is 3*24 = 72 px wide.
					int w = mult.length() * textSize;
					DrawQueue.drawTextWithSize(mult, boxX + x + w / 2, curY + maxHeight - 5, color,
							textSize, (byte) 34, 10000);
					x += w;
				}
			}
			curY = DrawQueue.textSize + maxHeight + 10 + curY;
		}
		DrawQueue.popClip(10000);
		drawScrollBar(boxX + boardWidth - pad * 2 + 2, boxY, scrollOffset,
				maxOffset, boardHeight - pad * 2);
		int arrowX = boardWidth / 2 + layoutCx - arrowHalfWidth;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		boolean arrowHit = GameView.isHit(arrowX, arrowY, arrowHalfWidth,
				arrowHalfHeight);
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 1,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
	}

	static void handleRecipeAction(int action) {
		switch (action) {
		case -7:
			GameView.setState(GameView.previousState);
			break;
		}
	}

	/**
	 * Draws the three current tasks as boxes with their texts and, per task, either a done mark or
	 * progress against the target.
	 */
	static void drawTaskPage() {
		int bgHeight = DrawQueue.bitmaps[3].getHeight();
		int titleHeight = DrawQueue.bitmaps[7].getHeight();
		int boardWidth = DrawQueue.bitmaps[10].getWidth();
		int boardHeight = DrawQueue.bitmaps[10].getHeight();
		int arrowHalfWidth = DrawQueue.bitmaps[19].getWidth() / 2;
		int arrowHalfHeight = DrawQueue.bitmaps[19].getHeight() / 2;
		int layoutCx = GameView.screenWidth / 2 + DrawQueue.cameraX;
		int layoutY = (GameView.screenHeight - (bgHeight + titleHeight))
				/ 2 + DrawQueue.cameraY;
		DrawQueue.drawImage(7, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(20, layoutCx, layoutY + titleHeight / 2, 2,
				5, 1, 2, (byte) 18, (byte) 0, 10000);
		layoutY += titleHeight;
		int settingsTop = bgHeight * 22 / 431;
		DrawQueue.drawImage(3, layoutCx, layoutY, (byte) 10, (byte) 0,
				10000);
		DrawQueue.drawImage(10, layoutCx, layoutY + settingsTop,
				(byte) 10, (byte) 0, 10000);
		// Entry size scales with the board: 372/410 of its width and 101/342 of its height.
		int entryWidth = boardWidth * 372 / 410;
		int entryHeight = boardHeight * 101 / 342;
		// The three entries leave four equal gaps; a 342 px board gives entries 101 px tall and
		// gaps of (342-303)/4 = 9 px.
		int entryGap = (boardHeight - entryHeight * 3) / 4;
		for (int i = 0; i < 3; i++) {
			int entryY = layoutY + settingsTop + entryGap + (entryHeight + entryGap) * i;
			DrawQueue.drawBox(layoutCx, entryY, entryWidth, entryHeight, -1518169);
			DrawQueue.drawFrame(layoutCx, entryY, entryWidth, entryHeight);
			byte taskType = MergeBoard.taskIds[i];
			DrawQueue.drawText((i + 1) + ". " + missionTexts[taskType], layoutCx + 10
					- entryWidth / 2, entryY + entryHeight / 3,
					-11062777, (byte) 17, 10000);
			// Once MergeBoard.allTasksDone is set every entry shows the done mark.
			if (MergeBoard.allTasksDone || isTaskComplete(i)) {
				DrawQueue
						.drawImage(16, entryWidth / 2 + layoutCx - 10,
								entryY + entryHeight - 5, (byte) 36,
								(byte) 0, 10000);
			} else {
				String progress;
				// Score tasks show the score and step tasks show moves; all others show their own
				// taskProgress entry.
				switch (taskType) {
				case 3:
				case 4:
					progress = "(" + MergeBoard.score;
					break;
				case 5:
				case 6:
					progress = "(" + MergeBoard.moves;
					break;
				default:
					progress = "(" + MergeBoard.taskProgress[i];
					break;
				}
				DrawQueue
						.drawText(
								progress + "/" + requiredCounts[taskType] + ")",
								entryWidth / 2 + layoutCx - 10, entryY
										+ entryHeight * 2 / 3,
								-11062777, (byte) 20, 10000);
			}
		}
		int arrowX = layoutCx - arrowHalfWidth / 2;
		int arrowY = layoutY + bgHeight - arrowHalfHeight;
		boolean arrowHit = GameView.isHit(arrowX, arrowY, arrowHalfWidth,
				arrowHalfHeight);
		DrawQueue
				.drawImageScaled(19, arrowX, arrowY, 2, 2, 0,
						arrowHit ? 1 : 0, (byte) 9, (byte) 0, 10000);
	}

	public static void handleTaskAction(int action) {
		switch (action) {
		case -7:
			GameView.setState(GameView.previousState);
			break;
		}
	}

	/**
	 * Framed dialog with the best score and a text wrapped to 155 px and spaced 20 px, plus both
	 * bottom buttons.
	 */
	public static void drawScorePage() {
		int alertX = DrawQueue.cameraX + dialogX;
		int alertY = DrawQueue.cameraY + dialogY;
		drawDialogFrame(alertX, alertY);
		DrawQueue.drawText("你的最高分为：", alertX + 10, alertY + 35, -1056617,
				(byte) 9, 10000);
		DrawQueue.drawText(String.valueOf(MergeBoard.bestScore), alertX + 10,
				alertY + 55, -1056617, (byte) 9, 10000);
		String[] lines = DrawQueue.wrapText("\u4e0a\u4f20\u79ef\u5206\u5373\u53ef\u4fdd\u5b58\u81f3\u793e\u533a\u8bf7\u4e0e\u5176\u4ed6QQ\u73a9\u5bb6\u5206\u4eab\uff01\\\u662f\u5426\u7acb\u5373\u4e0a\u4f20\uff1f", 155);
		DrawQueue.queueTextLines(lines, alertX + 10, alertY
				+ 75, lines.length, 20, (byte) 9, 10000);
		drawBottomBar(true);
	}

	/**
	 * Both -7 and -6 go to state 2; other codes are ignored.
	 */
	public static void handleScoreAction(int action) {
		switch (action) {
		case -7:
		case -6:
			GameView.setState((byte) 2);
			break;
		}
	}

	/**
	 * Same frame as drawScorePage with a 110x14 slice of bitmap 83 as its title.
	 */
	public static void drawSharePage() {
		int cx = DrawQueue.cameraX;
		int shareX = dialogX + cx;
		int cy = DrawQueue.cameraY;
		int shareY = dialogY + cy;
		drawDialogFrame(shareX, shareY);
		DrawQueue.drawBitmapRegion(83, shareX + 33, shareY + 7, 0, 56, 110, 14,
				(byte) 9, (byte) 0, 10000);
		drawBottomBar(true);
	}

	/**
	 * Action -7 goes to state 29; -6 only goes to state 101 when optionIndex is 1; -2 and -1 cycle
	 * optionIndex with wrap-around.
	 */
	public static void handleSettingsMenuAction(int action) {
		switch (action) {
		case -7:
			GameView.setState((byte) 29);
			break;
		case -6:
			if (optionIndex == 1) {
				GameView.setState((byte) 101);
			}
			break;
		case -2:
			optionIndex = (optionIndex + 1) % optionValues.length;
			break;
		case -1:
			optionIndex = (optionIndex + optionValues.length - 1) % optionValues.length;
			break;
		}
	}

	public static void handleShareAction() {
	}

	/**
	 * Action -7 returns to state 3 when the board is ready, otherwise to 11; -5 and -6 check the
	 * selected feature and open it in PayMenu; -2 and -1 cycle the selection.
	 */
	private static void handleFeatureAction(int action) {
		int featureCount = featureIds.length;
		switch (action) {
		case -7:
			GameView.setState(MergeBoard.boardReady ? (byte) 3 : (byte) 11);
			break;
		case -6:
		case -5:
			byte fid = featureIds[selectedFeature];
			// A count of zero means the feature needs no further purchase, so only a message is
			// shown.
			if (PayMenu.remainingCounts[fid] == 0) {
				GameView.showMessage(new String[] { "此功能已开启！" });
				break;
			}
			if (fid == 5 && MergeBoard.unlockedSlots >= 4) {
				GameView.showMessage(new String[] { "仓库数已达上限！" });
				break;
			}
			// Looks for the first achievement at 0; when the scan stops at index 6 the message is
			// shown instead of opening PayMenu.
			if (fid == 4) {
				int i;
				for (i = 0; i < MergeBoard.achievements.length; ++i) {
					if (MergeBoard.achievements[i] == 0) {
						break;
					}
				}
				if (i == 6) {
					GameView.showMessage(new String[] { "全部小镇已开启！" });
					break;
				}
			}
			PayMenu.selectItem(fid);
			break;
		case -2:
			selectedFeature = (selectedFeature + 1) % featureCount;
			break;
		case -1:
			selectedFeature = (selectedFeature + featureCount - 1) % featureCount;
			break;
		}
	}

	/**
	 * Tiles bitmap 86 into a 240 px wide backdrop: a 67 px top, ten 22 px middle rows and a 33 px
	 * bottom, 320 px in all, the right half drawn with transform value 1.
	 */
	static void drawBackground() {
		int cx = DrawQueue.cameraX;
		int cy = DrawQueue.cameraY;
		DrawQueue.drawBitmapRegion(86, cx, cy, 0, 0, 120, 67,
				(byte) 9, (byte) 0, 10000);
		DrawQueue.drawBitmapRegion(86, cx + 120, cy, 0, 0, 120, 67,
				(byte) 9, (byte) 1, 10000);
		for (int row = 0; row < 10; ++row) {
			DrawQueue.drawBitmapRegion(86, cx, row * 22 + (cy + 67), 0, 68,
					120, 22, (byte) 9, (byte) 0, 10000);
			DrawQueue.drawBitmapRegion(86, cx + 120, cy + 67 + row * 22,
					0, 68, 120, 22, (byte) 9, (byte) 1, 10000);
		}
		DrawQueue.drawBitmapRegion(86, cx, cy + 287, 0, 91, 120, 33,
				(byte) 9, (byte) 0, 10000);
		DrawQueue.drawBitmapRegion(86, cx + 120, cy + 287, 0, 91, 120,
				33, (byte) 9, (byte) 1, 10000);
		DrawQueue.drawImage(87, cx + 67, cy + 5, (byte) 9, (byte) 0,
				10000);
		DrawQueue.drawImageScaled(88, cx + 33, cy + 40, 1, 3, 0, 0, (byte) 10,
				(byte) 0, 10000);
		DrawQueue.drawImageScaled(88, cx + 93, cy + 40, 1, 3, 0, 1, (byte) 10,
				(byte) 0, 10000);
		DrawQueue.drawImageScaled(88, cx + 181, cy + 40, 1, 3, 0, 2, (byte) 10,
				(byte) 0, 10000);
		DrawQueue.drawImageScaled(89, cx + 10, GameView.screenHeight + cy - 7,
				1, 2, 0, 0, (byte) 33, (byte) 0, 10000);
		DrawQueue.drawImageScaled(89, cx + GameView.screenWidth - 10,
				cy + GameView.screenHeight - 7, 1, 2, 0, 1, (byte) 36,
				(byte) 0, 10000);
	}

	/**
	 * Framed dialog listing optionValues frames 21 px apart; the left bottom button only appears
	 * when optionIndex is 1.
	 */
	public static void drawOptionsPage() {
		int alertX = DrawQueue.cameraX + dialogX;
		int alertY = DrawQueue.cameraY + dialogY;
		drawDialogFrame(alertX, alertY);
		DrawQueue.drawBitmapRegion(83, alertX + 33, alertY + 7, 0, 70, 110, 14,
				(byte) 9, (byte) 0, 10000);
		DrawQueue.drawImage(10, alertX + 8, alertY + 106, (byte) 9,
				(byte) 0, 10000);
		DrawQueue.drawImage(10, alertX + 83, alertY + 106, (byte) 9,
				(byte) 1, 10000);
		for (int i = 0; i < optionValues.length; ++i) {
			DrawQueue.drawImageScaled(5, alertX + 33, alertY + 43 + i
					* 21, 1, 10, 0, optionValues[i], (byte) 9, (byte) 0,
					10000);
		}
		drawBottomBar(optionIndex == 1);
	}

	/**
	 * The collection page is treated as 41 rows of textSize + 5 plus 130 px of section spacing;
	 * with textSize 16 that is 21*41 + 130 = 991 px.
	 */
	private static void updateCollectionHeight() {
		contentHeight = (DrawQueue.textSize + 5) * 41 + 130;
	}

	/**
	 * Moves the velocity 3 px toward zero per call without crossing it, and keeps the scroll bar
	 * fully shown while the list is still moving.
	 */
	private static void decayScroll() {
		if (scrollVelocity != 0) {
			GameScreen.scrollBarFrames = 30;
			if (scrollVelocity > 0) {
				scrollVelocity = Math.max(scrollVelocity - 3, 0);
			} else {
				scrollVelocity = Math.min(scrollVelocity + 3, 0);
			}
		}
	}
}
