/*
 * Runs short-lived frame animations and two screen effects. Each effect is a short array in
 * effects. updateEffects advances its frame timer once per call and drops it once its plays are
 * used up. drawEffects draws the current frame of each started effect through DrawQueue. drawBlink
 * and wobble work apart from the list: blinkCount drives a full-screen rectangle on every other
 * call, and countdown drives a camera shake on even frames.
 */
package com.alneFen.game;

import java.util.Vector;

public final class EffectManager
{
	// Per animation, one row per frame: image id, then the frame duration in the low byte of the second value.
	static short[][][] animFrames = {
            {   
                {136, 1, 63, 32, 34, 17},
                {137, 1, 66, 32, 36, 17},
                {138, 1, 80, 34, 44, 19},
                {139, 1, 81, 34, 45, 20},
                {140, 1, 83, 36, 50, 23},
                {141, 1, 85, 37, 54, 25},
                {142, 1, 85, 38, 53, 25},
                {143, 1, 83, 39, 53, 26},
                {144, 1, 85, 39, 54, 26},
                {145, 1, 85, 40, 55, 28},
                {146, 1, 86, 40, 53, 27},
                {147, 1, 84, 42, 52, 28},
                {148, 1, 85, 38, 52, 24},
                {149, 1, 84, 37, 51, 23},
                {150, 1, 83, 38, 50, 23},
                {151, 1, 83, 36, 50, 21},
                {152, 1, 83, 38, 50, 22},
                {153, 1, 82, 37, 49, 22},
                {154, 1, 82, 36, 49, 19}
            },
            {
                {94, 2, 70, -5, 45, -2},
                {155, 2, 66, 45, 44, 29},
                {156, 2, 75, 43, 53, 30},
                {157, 2, 75, 45, 51, 29},
                {158, 2, 62, 40, 40, 26},
                {159, 2, 61, 50, 41, 33}
            },
            {
                {171, 2, -20, 8, -14, 6},
                {172, 2, 8, 8, 6, 6},
                {173, 2, 9, -4, 6, -3},
                {173, 2, 9, -55, 6, -37},
                {173, 2, 9, -106, 6, -71},
                {173, 2, 9, -157, 6, -105},
                {173, 2, 9, -208, 6, -139},
                {174, 2, 8, -263, 6, -175},
                {171, 514, 56, -283, 37, -189},
                {172, 770, 82, 301, 55, 201},
                {173, 258, -63, 289, -42, 192},
                {173, 258, -63, 238, -42, 159},
                {173, 258, -63, 187, -42, 125},
                {173, 258, -63, 136, -42, 91},
                {173, 258, -63, 85, -42, 57},
                {174, 770, 82, 30, 55, 20}
            }
        };
	// Effect record: [0] animation, [1]/[2] position, [3] remaining plays, [4]/[5] drawing parameters,
	// [6] frame index, [7] ticks left in frame, [8] start delay, [9] minimum frame count.
	public static Vector effects;
	public static Vector pendingEffects;
	static byte blinkCount;
	static int blinkId;
	static byte countdown;
	static byte direction;
	static
	{
		effects = new Vector();
		pendingEffects = new Vector();
		blinkCount = 0;
		blinkId = 0;
		direction = 2;
	}
	
	/**
	 * Called once an effect has run past its frames. It rewinds the effect to frame 0 and uses up
	 * one play. It returns i - 1 when the record was removed, so the caller's i++ lands on the
	 * element that slid into slot i. A play count of 0 or less is never decremented, so such an
	 * effect replays without end.
	 */
	private static int expireEffect(Vector effectList, int i) {
		short[] e = (short[])effectList.elementAt(i);
		e[6] = 0;
		if (e[3] > 0) {
			e[3]--;
			if (e[3] == 0) {
				effectList.removeElementAt(i);
				i--;
			}
		}
		return i;
	}

    /**
     * Call once per game tick. An effect with a start delay ([8]) only counts the delay down and
     * does not animate that tick.
     */
    public static void updateEffects()
    {
    	for (int i = 0; i < effects.size(); i++)
        {
            short[] effect = (short[])effects.elementAt(i);
            if (effect[8] > 0)
            {
                effect[8]--;
            }
            else
            {
                short animId = effect[0];
                short[][] frames = EffectManager.animFrames[animId];
                if (effect[6] < frames.length)
                {
                    // A timer of 0 or less means the frame has just started, so it is loaded from
                    // the frame's duration. With a duration of 2, tick one loads 2 and drops to 1
                    // with no advance; tick two drops to 0 and advances. A duration of 1, or 0 in
                    // the low byte, advances the frame on every tick.
                    if (effect[7] <= 0)
                    {
                        effect[7] = (short)(frames[effect[6]][1] & 0xff);
                    }
                    
                    effect[7]--;
                    if (effect[7] <= 0)
                    {
                        effect[6]++;
                    }
                    
                    // The effect stays alive until it has passed both the last frame and the
                    // minimum frame count in [9]. If [9] is longer than the animation, the else
                    // branch below keeps counting.
                    if (effect[6] < frames.length || effect[6] < effect[9])
                        continue;
                    i = expireEffect(effects, i);
                }
                else
                {
                    if (++effect[6] >= effect[9]) {
                    	i = expireEffect(effects, i);
                    }
                }
            }
        }
    }
	
	/**
	 * Starts an effect with no delay and no minimum frame count, played once. [4] = 0 and [5] =
	 * 2000 are passed straight to DrawQueue.drawAnimation as its last two arguments.
	 */
	public final static void addEffect(final int animId, final int x, final int y) {
        final short[] array = new short[11];
        array[0] = (short)animId;
        array[1] = (short)x;
        array[2] = (short)y;
        array[3] = 1;
        array[4] = 0;
        array[5] = 2000;
        array[6] = 0;
        array[7] = 0;
        array[8] = 0;
        array[9] = 0;
        array[10] = -1;
        EffectManager.effects.addElement(array);
    }
	
	public final static void drawEffects() {
        int i = 0;
        while (i < EffectManager.effects.size()) {
            final short[] array = (short[])EffectManager.effects.elementAt(i);
            // Effects still waiting out their start delay are not drawn.
            if (array[8] <= 0) {
                final short animId = array[0];
                final short[][] frames = EffectManager.animFrames[animId];
                final short frameImage = frames[array[6]][0];
                // If the current frame's bitmap is not loaded, the effect is dropped. The --i
                // paired with the ++i below keeps the loop on the element that shifted into this
                // slot.
                if (DrawQueue.bitmaps[frameImage] == null) {
                    EffectManager.effects.removeElementAt(i);
                    --i;
                }
                else if (array[6] < frames.length) {
                    DrawQueue.drawAnimation(animId, array[1], array[2], array[6], (byte)array[4], array[5]);
                }
            }
            ++i;
        }
    }

	static void drawBlink() {
		// A positive blinkCount counts down to 0 and draws only on even values, so 4 draws at 4
		// and 2 and then stops. A negative value never changes, so it draws on every call when
		// even and on none when odd.
		if (blinkCount != 0) {
			if (blinkCount % 2 == 0) {
				DrawQueue.drawRect(DrawQueue.cameraX, DrawQueue.cameraY, GameView.screenWidth, GameView.screenHeight, blinkId, (byte)9, 5001);
			}
			if (blinkCount > 0) {
				blinkCount--;
			}
		}
	}

	static void wobble() {
		// A positive countdown limits how long the shake lasts; a negative one shakes until
		// something else sets it to 0.
		if (countdown != 0) {
			if (countdown > 0) {
				countdown--;
			}
			if (GameView.frameCounter % 2 == 0) {
				// The sign flips before each move, so with direction starting at 2 the camera
				// moves -2, then +2, and swings back and forth around where it started.
				direction = (byte)(-direction);
				DrawQueue.cameraY += direction;
			}
		}
	}
}
