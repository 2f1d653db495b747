/*
 * Runs the SMS purchase dialog. The constructor parses pay.txt into parallel per-item arrays
 * (prices, remaining counts, names, prompts) that share one item index. selectItem stores
 * selectedIndex and builds the wrapped prompt. drawPayDialog then renders either a banner for item
 * 0 or a scrolling text panel with OK and cancel buttons. onTouch turns taps on those areas into
 * the key codes onKeyPressed handles. menuState drives the flow: 0 shows the prompt, 1 waits after
 * an order is placed, 2 and 3 show a sent or failed message until the next key press.
 */
package com.alneFen.game;

import com.alneFen.qht.MusicPlayer;

public final class PayMenu {
    static String appId;
    static String channelCode;
    static String cpCode = "Z600";
    static int menuState = 0;
    /**
     * Prompt wrapped to the panel width by buildPrompt; cleared when the dialog is confirmed or
     * cancelled.
     */
    private static String[] menuLines;
    static String payMessage;
    public static int selectedIndex;
    static byte[] unitPrice;
    static String serial = "001";
    static String[] payDescriptions;
    static String[] promptTexts;
    private int paddingLarge = 11;
    static String gameCode;
    private int paddingSmall = 0xA;
    static byte[] perSmsPrice;
    static String feeCode;
    static String payType;
    static byte[] freeFlags;
    static String payChannel;
    /**
     * Per item, the number of messages still to send before GameView.grantReward is called;
     * SaveManager stores these bytes.
     */
    static byte[] remainingCounts;
    static String[] itemNames;
    static String prefix = "??";
    /**
     * Indexed by selectedIndex to form the product id passed to the order call, so only indexes 0
     * to 7 have an entry.
     */
    static String[] productSuffixes = { "02", "02", "03", "04", "05", "06", "07", "08" };
 
	/**
	 * Has no initializer, so it holds 0 when the constructor calls loadPayItems.
	 */
	int payMode;
    static String productCode;
    static String[] smsPorts;
    static byte[] payKindCodes;
    static String seqNo;

    public PayMenu() {
        this.loadPayItems();
    }

    /**
     * Only items whose freeFlags entry is nonzero are reset to one remaining message; others keep
     * their count.
     */
    static void markCurrentReady() {
		if (freeFlags[selectedIndex] != 0) {
			remainingCounts[selectedIndex] = 1;
		}
	}

    public static void drawPayDialog(int offsetX, int offsetY) {
    	int frameHeight = DrawQueue.bitmaps[1].getHeight();
    	int titleHeight = DrawQueue.bitmaps[7].getHeight();
    	int panelWidth = DrawQueue.bitmaps[9].getWidth();
    	int panelHeight = DrawQueue.bitmaps[9].getHeight();
		// The text inset is larger in density mode 2 (15 and 10) than otherwise (10 and 6), like
		// the 10 or 6 padding buildPrompt wraps with.
		int textTop = GameView.densityMode == 2 ? 15 : 10;
		int padding = GameView.densityMode == 2 ? 10 : 6;
		int textX = (GameView.screenWidth - panelWidth) / 2 + offsetX + padding;
		int textY = textTop + ((GameView.screenHeight - frameHeight + titleHeight) / 2 + offsetY) + padding;
		int statusY = offsetY + (GameView.screenHeight + titleHeight) / 2;
		int textColor = DrawQueue.getTextColor('A');
		if (selectedIndex == 0) {
			int bannerWidth = DrawQueue.bitmaps[35].getWidth();
			int bannerHeight = DrawQueue.bitmaps[35].getHeight();
			int bannerX = (GameView.screenWidth - bannerWidth) / 2 + DrawQueue.cameraX;
			int bannerY = (GameView.screenHeight - bannerHeight) / 2 + DrawQueue.cameraY;
			DrawQueue.drawImage(35, bannerX, bannerY, (byte) 9, (byte) 0, 10000);
			// The buy button sits at a fixed proportion of the banner image.
			int buyX = bannerX + bannerWidth * 92 / 456;
			// Adding 271, half of 542, rounds to nearest instead of down: a 200-pixel banner gives
			// 54871/542 = 101 rather than 100.
			int buyY = bannerY + (bannerHeight * 273 + 271) / 542;
			// Makes the button blink: shown for 3 frames, hidden for the next 3.
			if (GameView.frameCounter / 3 % 2 == 0)
				DrawQueue.drawImage(175, buyX, buyY, (byte) 9, (byte) 0, 10000);
			// The animation frame advances every 2 frames and cycles through 15 frames.
			DrawQueue.drawAnimation(2, buyX, buyY, GameView.frameCounter / 2 % 15,
					(byte) 0, 10000);
		} else {
			int bottomHeight = DrawQueue.bitmaps[1].getHeight();
			int headerHeight = DrawQueue.bitmaps[7].getHeight();
			int bodyWidth = DrawQueue.bitmaps[9].getWidth();
			int halfButtonWidth = DrawQueue.bitmaps[19].getWidth() / 2;
			int halfButtonHeight = DrawQueue.bitmaps[19].getHeight() / 2;
			int centerX = GameView.screenWidth / 2 + DrawQueue.cameraX;
			int top = (GameView.screenHeight - bottomHeight - headerHeight)
					/ 2 + DrawQueue.cameraY;
			DrawQueue.drawImage(7, centerX, top, (byte) 10, (byte) 0, 10000);
			DrawQueue.drawImageScaled(20, centerX, top + headerHeight / 2, 2, 5, 1, 1,
					(byte) 18, (byte) 0, 10000);
			int bottomY = top + headerHeight;
			DrawQueue.drawImage(1, centerX, bottomY, (byte) 10, (byte) 0, 10000);
			// While an order is pending (state 1) no buttons are drawn, matching onTouch ignoring
			// taps in that state.
			if (menuState != 1) {
				// Cancel sits half a button width in from the panel's right edge, half a button
				// height above the bottom image's lower edge.
				int cancelX = bodyWidth / 2 + centerX - halfButtonWidth;
				int buttonY = bottomY + bottomHeight - halfButtonHeight;
				DrawQueue.drawImageScaled(19, cancelX, buttonY, 2, 2, 1,
						GameView.isHit(cancelX, buttonY, halfButtonWidth, halfButtonHeight) ? 1 : 0,
						(byte) 9, (byte) 0, 10000);
				// OK shows only in the prompt state after the text is scrolled to the end, the
				// same test key -6 applies before ordering.
				if (menuState == 0 && GameScreen.scrolledToEnd) {
					int okX = centerX - bodyWidth / 2;
					DrawQueue.drawImageScaled(19, okX, buttonY, 2, 2, 0,
							GameView.isHit(okX, buttonY, halfButtonWidth, halfButtonHeight) ? 1 : 0,
							(byte) 9, (byte) 0, 10000);
				}
			}
			switch (menuState) {
			default:
				break;
			case 0:
				// Line height is the text size plus 5 pixels.
				GameScreen.drawScrollList(menuLines, textX, textY, panelWidth - padding * 2,
						panelHeight - padding * 2, DrawQueue.textSize + 5);
				break;
			case 1:
				DrawQueue.drawText("请稍候", GameView.screenWidth / 2 + offsetX,
						statusY, textColor, (byte) 18, 12000);
				break;
			case 2:
				DrawQueue.drawText("发送成功！", GameView.screenWidth / 2 + offsetX, statusY,
						textColor, (byte) 18, 12000);
				break;
			case 3:
				DrawQueue.drawText("发送失败", GameView.screenWidth / 2 + offsetX, statusY,
						textColor, (byte) 18, 12000);
				break;
			}
		}
	}

    /**
     * selectedIndex must be set before buildPrompt, which reads it; a negative index is rejected
     * without changing any state.
     */
    public static boolean selectItem(int index) {
		if (index < 0)
			return false;
		else {
			GameView.setState((byte) 0x63);
			selectedIndex = index;
			buildPrompt();
			return true;
		}
	}

    private void loadPayItems()  {
        String text = ImageLoader.readAssetText("pay.txt");

        // Each line after the first two needs at least eight '|' fields: per-message price,
        // description, port, kind code, total price, free flag, item name and prompt prefix. The
        // numeric fields are parsed as bytes, so they must fit -128 to 127.
        String lines[] = MathUtil.split(text, "\n");
        // The first two lines are skipped.
        byte bs[] = new byte[lines.length - 2];
        remainingCounts = bs;

        perSmsPrice = new byte[remainingCounts.length];
        payDescriptions = new String[remainingCounts.length];
        smsPorts = new String[remainingCounts.length];
        payKindCodes = (new byte[remainingCounts.length]);
        unitPrice = (new byte[remainingCounts.length]);
        freeFlags = (new byte[remainingCounts.length]);
        itemNames = (new String[remainingCounts.length]);
        promptTexts = (new String[remainingCounts.length]);
        for (int i2 = 0; i2 < remainingCounts.length; i2++) {
            String fields[] = MathUtil.split(lines[i2 + 2], "|");
            perSmsPrice[i2] = Byte.parseByte(fields[0]);
            payDescriptions[i2] = fields[1];
            smsPorts[i2] = fields[2];
            payKindCodes[i2] = Byte.parseByte(fields[3]);
            unitPrice[i2] = Byte.parseByte(fields[4]);
            freeFlags[i2] = Byte.parseByte(fields[5]);
            itemNames[i2] = fields[6];
            // Every item starts needing one message.
            remainingCounts[i2] = 1;
            // In mode 0 the file's port is replaced by payMessage and its description by a
            // space-separated string of the static code fields, a fee code chosen from the kind
            // code and a two-digit sequence number.
            switch (payMode) {
            case 0:
	            // Kinds not listed fall to the default fee code, and some kinds share a code.
	            switch (payKindCodes[i2]) {
				case 0:
					feeCode = "13";
					break;
				case 1:
					feeCode = "14";
					break;
				case 2:
					feeCode = "02";
					break;
				case 3:
					feeCode = "09";
					break;
				case 4:
					feeCode = "10";
					break;
				case 5:
					feeCode = "15";
					break;
				case 6:
					feeCode = "06";
					break;
				case 10:
				case 11:
					feeCode = "01";
					break;
				case 30:
					feeCode = "04";
					break;
				case 20:
					feeCode = "11";
					break;
				case 80:
				case 82:
					feeCode = "10";
					break;
				default:
					feeCode = "17";
				}
				// Pads the item index to two digits: item 3 gives 03, item 12 gives 12.
				if (i2 < 10)
					seqNo = "0".concat(Integer.toString(i2));
				else
					seqNo = Integer.toString(i2);
				smsPorts[i2] = payMessage;
				payDescriptions[i2] = appId + " " + prefix + " " + serial + " " + cpCode + " "
						+ channelCode 
						+ " "
						+ productCode + " "
						+ gameCode + " "
						+ payChannel + " "
						+ payType + " "
						+ feeCode + " "
						+ seqNo + " " + cpCode;
	            break;
            case 1:
            	// Mode 1 charges the whole price in one message.
            	perSmsPrice[i2] = unitPrice[i2];
	            remainingCounts[i2] = 1;
            	break;
            }
            // Both modes leave the remaining count at 1 here, so this text always names one
            // message. It reads: pay an info fee of the total price in yuan, send that many
            // messages at the per-message price (carrier fees excluded), send?
            String prompt = "需支付信息费" + unitPrice[i2] + "元，需发送"
					+ remainingCounts[i2] + "条短信，" + perSmsPrice[i2]
					+ "元/条（不含通信费），是否发送？";

			// The file's own prefix text comes first, then the price sentence.
			promptTexts[i2] = fields[7] + prompt;
        }
    }

    public static void onKeyPressed(int keyCode) {
		// Keys do nothing in state 1, while an order is pending.
		switch (menuState) {
		default:
			break;
		case 0:
			switch (keyCode) {
			default:
				break;
			// Keys -1 to -4 set GameScreen.scrollDirection to -1, 1, -2 and 2.
			case -1:
				GameScreen.scrollDirection = -1;
				break;
			case -2:
				GameScreen.scrollDirection = 1;
				break;
			case -3:
				GameScreen.scrollDirection = -2;
				break;
			case -4:
				GameScreen.scrollDirection = 2;
				break;
			case -6:
				// Confirm works only once the prompt is scrolled to the end; it switches to the
				// waiting state before placing the order for the selected item's product id.
				if (GameScreen.scrolledToEnd) {
					menuState = 1;
					String s = "YOUR_APP_ID" + productSuffixes[selectedIndex];
					GameView.purchase.order(GameActivity.instance, s, GameView.instance);
					menuLines = null;
				}
				break;
			case -7:
				// Cancel returns to the state saved before the dialog opened and calls
				// onPurchaseDone for the item.
				GameView.setState(GameView.previousState);
				GameView.onPurchaseDone(selectedIndex);
				menuLines = null;
				break;
			}
			break;
		case 2:
			// Any key after a sent message counts it: once the count reaches zero or below the
			// reward is granted. The prompt is then rebuilt and the counts are saved, so with 2
			// remaining the count drops to 1 and the progress prompt appears.
			remainingCounts[selectedIndex]--;
			if (remainingCounts[selectedIndex] <= 0)
				GameView.grantReward(selectedIndex);
			buildPrompt();
			menuState = 0;
			SaveManager.saveSms();
			break;
		case 3:
			// After a failed send, any key leaves the count unchanged, calls onPurchaseDone and
			// returns to the prompt.
			GameView.onPurchaseDone(selectedIndex);
			buildPrompt();
			menuState = 0;
			break;
		}
	}

    public static void onTouch(int touchX, int touchY) {
		if (menuState == 1)
			return;
		if (selectedIndex == 0) {
			if (menuState == 1)
				return;
			int bannerWidth = DrawQueue.bitmaps[35].getWidth();
			int bannerHeight = DrawQueue.bitmaps[35].getHeight();
			int buyWidth = DrawQueue.bitmaps[175].getWidth();
			int buyHeight = DrawQueue.bitmaps[175].getHeight();
			int bannerX = (GameView.screenWidth - bannerWidth) / 2;
			int bannerY = (GameView.screenHeight - bannerHeight) / 2;
			
			// Same buy-button proportions as drawPayDialog, rounded down here.
			if (GameView.isHitAt(bannerX + bannerWidth * 92 / 456, bannerY + bannerHeight * 273 / 542, buyWidth,
					buyHeight, touchX, touchY)) {
				MusicPlayer.playSound(2);
				// Setting scrolledToEnd first lets the -6 handler pass its guard, so a banner tap
				// orders at once.
				GameScreen.scrolledToEnd = true;
				onKeyPressed(-6);
				return;
			}
			int closeSize = 35772 / bannerHeight;
			// The close area is a square near the banner's top right, its side shrinking as the
			// banner height grows.
			if (GameView.isHitAt(bannerX + bannerWidth * 377 / 456, bannerY + bannerHeight * 18 / 542,
					closeSize, closeSize, touchX, touchY)) {
				MusicPlayer.playSound(2);
				onKeyPressed(-7);
				return;
			}
		} else {
			int bottomHeight = DrawQueue.bitmaps[1].getHeight();
			int headerHeight = DrawQueue.bitmaps[7].getHeight();
			int bodyWidth = DrawQueue.bitmaps[9].getWidth();
			int halfButtonWidth = DrawQueue.bitmaps[19].getWidth() / 2;
			int halfButtonHeight = DrawQueue.bitmaps[19].getHeight() / 2;
			int buttonX = (GameView.screenWidth - bodyWidth) / 2;
			// Equals the bottom edge of the panel as drawPayDialog stacks it, header and bottom
			// image centred together, minus half a button height.
			int buttonY = (bottomHeight + GameView.screenHeight + headerHeight) / 2 - halfButtonHeight;
			// OK is at the panel's left edge and cancel bodyWidth - halfButtonWidth to its right;
			// each hit box is half a button wide and high.
			if (menuState == 0 && GameScreen.scrolledToEnd
					&& GameView.isHitAt(buttonX, buttonY, halfButtonWidth, halfButtonHeight, touchX, touchY)) {
				MusicPlayer.playSound(2);
				onKeyPressed(-6);
				return;
			}
			if (GameView.isHitAt(buttonX + (bodyWidth - halfButtonWidth), buttonY, halfButtonWidth,
					halfButtonHeight, touchX, touchY)) {
				MusicPlayer.playSound(2);
				onKeyPressed(-7);
				return;
			}
		}
	}

    private static void buildPrompt() {
		String s = promptTexts[selectedIndex];
		boolean flag;
		// The stored prompt is used only while the remaining count equals the total message count,
		// the price divided by the per-message price in integer division. Otherwise a progress
		// prompt is built: price 6 at 2 per message gives smsCount 3, and with 2 remaining it
		// reports 1 sent and asks about message 2.
		if (remainingCounts[selectedIndex] == unitPrice[selectedIndex]
				/ perSmsPrice[selectedIndex])
			flag = true;
		else
			flag = false;
		if (!flag) {
			int smsCount = unitPrice[selectedIndex] / perSmsPrice[selectedIndex];
			s = "您选择了[" + itemNames[selectedIndex] + "]功能，需要花费"
					+ unitPrice[selectedIndex] + "元，发送" + smsCount + "条短信, "
					+ perSmsPrice[selectedIndex] + "元/条（不含通讯费）。您已经发送了"
					+ (smsCount - remainingCounts[selectedIndex]) + "条短信，是否继续发送第"
					+ (smsCount - remainingCounts[selectedIndex] + 1) + "条？";
		}
		// Wraps to the width of image 9 less 10 pixels (density mode 2) or 6 on each side, then
		// resets GameScreen.scrollOffset to 0.
		int i = GameView.densityMode != 2 ? 6
				: 10;
		menuLines = DrawQueue.wrapText(s, DrawQueue.imageWidth(9) - i * 2);
		GameScreen.scrollOffset = 0;
	}
}
