/*
 * Collects draw requests during a frame and replays them onto an Android Canvas in depth order.
 * Each public queue method writes one command into parallel per-field arrays at the ring slot
 * writeIndex, then calls insertSorted to place that slot in drawOrder. Objects that do not fit a
 * short field go into resources, and the command keeps their index. render walks drawOrder,
 * subtracts the camera offset and dispatches on the command kind, then empties both the queue and
 * resources, so commands must be queued again every frame. Layout helpers share static scratch
 * state: applyAlign writes originX/originY, and setColorScheme writes textColor, shadowColor and
 * textStyle for the text routines.
 */
package com.alneFen.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Vector;

public final class DrawQueue {
    /**
     * Scratch output of applyAlign: the top-left corner after anchoring. Every caller reads these
     * right after its own applyAlign call, before the next call overwrites them.
     */
    static int originX;
    static int originY;
    /**
     * World-to-screen offset, subtracted from each queued position in render and used by
     * isOnScreen; points and matrices stored in resources are not offset.
     */
    static int cameraX;
    static int cameraY;

    /**
     * Set by setColorScheme and read by drawStyledText: 1 redraws one pixel to the right, 2 draws
     * a four-direction outline in shadowColor, 3 draws a +2,+2 drop shadow, anything else draws
     * plain text.
     */
    static byte textStyle;
    static int textColor;
    static int textSize = 20;
    static int shadowColor;

    /**
     * Next free ring slot; insertSorted advances it modulo 400 after each queued command.
     */
    private static int writeIndex = 0;
    /**
     * Number of valid entries in drawOrder; render resets it to 0 when the frame is done.
     */
    static short commandCount = 0;

    // Queued draw commands live in a 400-entry ring; drawOrder keeps them sorted by depth.
    static short[] drawOrder = new short[400];
    /**
     * kinds selects the render case; the meaning of flags (anchor bits), modes (fill, transform or
     * clip push/pop) and arg0–arg4/colors depends on that kind, e.g. kind 5 keeps its bitmap id in
     * colors.
     */
    private static byte[]   kinds = new byte[400];
    private static short[]  xs = new short[400];
    private static short[]  ys  = new short[400];
    private static short[]  depths = new short[400];
    private static byte[]   flags  = new byte[400];
    private static byte[]   modes = new byte[400];
    private static String[] texts = new String[400];
    /**
     * Per-frame side storage for bitmaps, matrices, string arrays and point tables; commands store
     * indexes into it, which stay valid only until render clears it.
     */
    private static Vector resources = new Vector();
    private static short[] arg0 = new short[400];
    private static short[] arg1 = new short[400];
    private static short[] arg2 = new short[400];
    private static short[] arg3 = new short[400];
    private static short[] arg4 = new short[400];
    private static int[] colors = new int[400];
    public static Bitmap[] bitmaps;
    /**
     * One screen-width row of a solid colour for kind 12; it is refilled only when its first or
     * last used entry differs from the requested colour.
     */
    static int[] pixelBuffer = new int[GameView.screenWidth];
    /**
     * Shared by drawSpriteTransformed and the kind 17 fallback; each user resets it before use.
     */
    static Matrix scratchMatrix = new Matrix();
    /**
     * Shared paint, reset at the start of every command in render, so settings never leak between
     * commands.
     */
    static Paint paint = new Paint();
    /**
     * Reads a signed byte as 0..255, e.g. (byte)-1 gives 255; used for the packed sprite tables.
     */
    private static int unsignedByte(byte b) { return b < 0 ? b + 256 : b; }

    /**
     * Also changes shadowColor and textStyle as a side effect, since it goes through
     * setColorScheme.
     */
    public static int getTextColor(char flag) {  setColorScheme(flag);  return textColor; }
    static int imageWidth(int id) {
        return DrawQueue.bitmaps[id].getWidth();
    }
    /**
     * Sums the bounds widths of the plain runs between two-character "#X" colour markers, so
     * markers take no width. Example: "ab#Bcd" measures "ab" and then "cd". Uses a fresh Paint at
     * textSize rather than the shared paint.
     */
    private static int measureMarkedText(String text) {
        int len = 0, pos = 0;
        Rect r = new Rect();
        Paint tp = new Paint();
        tp.setTextSize(DrawQueue.textSize);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '#') {
                if (i > pos) {
                    tp.getTextBounds(text, pos, i, r);
                    len += r.width();
                }
                pos = i + 2;
                i++;
            }
        }
        if (pos < text.length()) {
            tp.getTextBounds(text, pos, text.length(), r);
            len += r.width();
        }
        return len;
    }

    // Inserts the command at writeIndex into drawOrder, keeping it sorted by depth.
    private static void insertSorted() {
        int i;
        for (i = commandCount - 1; i >= 0; i--) {
            if (depths[drawOrder[i]] <= depths[writeIndex]) break;
        }
        for (int j = commandCount; j > i + 1; j--) {
            drawOrder[j] = drawOrder[j - 1];
        }
        drawOrder[i + 1] = (short) writeIndex;
        commandCount++;
        writeIndex = (writeIndex + 1) % 400;
    }
    /**
     * Queues the whole bitmap as a region starting at source 0,0.
     */
    public static void drawImage(int id, int x, int y, byte anchor, byte transform, int depth) {
        drawBitmapRegion(id, x, y, 0, 0,
                bitmaps[id].getWidth(), bitmaps[id].getHeight(), anchor, transform, depth);
    }
    /**
     * Stroked rounded rectangle with radius 10 and a default hairline (width 0 is never applied).
     * Anchor 10 centres it horizontally and leaves it top-aligned, at depth 10000.
     */
    public static void drawFrame(int x, int y, int w, int h) {
        drawRoundRect(x, y, w, h, 10, 10, 0, -5136006, (byte)10, 10000);
    }
    /**
     * Kind 13 skips the on-screen test; render looks the frame up in EffectManager.animFrames.
     */
    public static void drawAnimation(int animId, int x, int y, int frame, byte mode, int depth) {
        kinds[writeIndex] = 13; depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
        modes[writeIndex] = mode;
        arg0[writeIndex] = (short) animId; arg1[writeIndex] = (short) frame;
        insertSorted();
    }
    /**
     * Kind -1 with mode 0 becomes canvas.save plus clipRect. It must be matched by a popClip whose
     * depth sorts later. The commands whose depths fall between the pair are the ones clipped.
     */
    public static void pushClip(int x, int y, int w, int h, int depth) {
        kinds[writeIndex] = -1; depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
        arg0[writeIndex] = (short) w; arg1[writeIndex] = (short) h;
        modes[writeIndex] = 0;
        insertSorted();
    }
    /**
     * Kind 6 draws value as digits from a sheet. arg2 = 256 packs 1 row (high byte) and row 0 (low
     * byte). arg3 packs 10 columns (0xA00 >>> 8) with spacing masked to 8 bits, which render reads
     * back as a signed byte, so 128..255 become negative.
     */
    public static void drawBitmapPart(int value, int imageId, int x, int y, int spacing, byte anchor) {
        kinds[writeIndex] = 6; depths[writeIndex] = 10000;
        xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
        flags[writeIndex] = anchor; arg1[writeIndex] = (short) imageId;
        arg2[writeIndex] = 256;
        arg3[writeIndex] = (short)(spacing&255|0xA00);
        colors[writeIndex] = value;
        insertSorted();
    }
    /**
     * Queued only if isOnScreen accepts it; mode 1 makes render fill rather than stroke.
     */
    public static void drawRect(int x, int y, int w, int h, int color, byte anchor, int depth) {
        if (isOnScreen(x, y, w, h, anchor)) {
            kinds[writeIndex] = 1; depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
            flags[writeIndex] = anchor; modes[writeIndex] = 1;
            arg0[writeIndex] = (short) w; arg1[writeIndex] = (short) h;
            colors[writeIndex] = color;
            insertSorted();
        }
    }
    /**
     * colors holds the bitmap id, arg0..arg3 the source rectangle, and modes the flip transform
     * passed to drawSpriteTransformed.
     */
    public static void drawBitmapRegion(int id, int x, int y, int srcX, int srcY, int w, int h,
                                 byte anchor, byte transform, int depth) {
        if (isOnScreen(x, y, w, h, anchor)) {
            kinds[writeIndex] = 5; depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
            flags[writeIndex] = anchor; modes[writeIndex] = transform;
            arg0[writeIndex] = (short) srcX; arg1[writeIndex] = (short) srcY;
            arg2[writeIndex] = (short) w; arg3[writeIndex] = (short) h;
            colors[writeIndex] = id;
            insertSorted();
        }
    }
    /**
     * Mode is fixed at 0, so this always strokes; strokeWidth is applied only when positive.
     */
    public static void drawRoundRect(int x, int y, int w, int h, int rx, int ry,
                              int strokeWidth, int color, byte anchor, int depth) {
        if (isOnScreen(x, y, w, h, anchor)) {
            kinds[writeIndex] = 3; depths[writeIndex] = (short) depth;
            xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
            flags[writeIndex] = anchor; modes[writeIndex] = 0;
            arg0[writeIndex] = (short) w; arg1[writeIndex] = (short) h;
            arg2[writeIndex] = (short) rx; arg3[writeIndex] = (short) ry;
            arg4[writeIndex] = (short) strokeWidth;
            colors[writeIndex] = color;
            insertSorted();
        }
    }
    /**
     * Uses three consecutive resource slots: bitmap, matrix, and a null colour-matrix slot,
     * indexed from colors, arg0 and arg1. In render a non-null matrix is used as-is, so x, y and
     * the camera only matter when mat is null.
     */
    public static void drawBitmapMatrix(Bitmap bm, int x, int y, Matrix mat, int alpha, int depth) {
        kinds[writeIndex] = 17; depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
        colors[writeIndex] = (short) resources.size();
        resources.addElement(bm);
        arg0[writeIndex] = (short) resources.size();
        resources.addElement(mat);
        arg1[writeIndex] = (short) resources.size();
        resources.addElement(null);
        arg2[writeIndex] = (short) alpha;
        insertSorted();
    }
    /**
     * A null canvas still discards the frame's commands and resources, so the next frame starts
     * empty.
     */
    static void render(Canvas canvas) {
        if (canvas == null) {
            commandCount = 0; resources.removeAllElements(); return;
        }
        for (int z = 0; z < commandCount; z++) {
            short i = drawOrder[z];
            int px = xs[i] - cameraX;
            int py = ys[i] - cameraY;
            DrawQueue.paint.reset();
            switch (kinds[i]) {
                case -1:
                    // Mode 0 saves and clips to w×h at the camera-adjusted position; any other
                    // mode restores the most recent save.
                    if (modes[i] == 0) {
                        Rect cr = new Rect(px, py, px + arg0[i], py + arg1[i]);
                        canvas.save(); canvas.clipRect(cr);
                    } else {
                        canvas.restore();
                    }
                    break;

                case  0:
                    // Both line endpoints are world coordinates, so the end point is camera-offset
                    // too.
                    int ex = arg0[i] - cameraX, ey = arg1[i] - cameraY;
                    int c = colors[i];
                    DrawQueue.paint.setColor(c);
                    canvas.drawLine(px, py, ex, ey, DrawQueue.paint);
                    break;
                case  1:
                    int w = arg0[i], h = arg1[i];
                    // Kinds 1–3 share this pattern: anchor first, then build the RectF from
                    // originX/originY.
                    boolean fill = modes[i] > 0;
                    applyAlign(px, py, w, h, flags[i]);
                    RectF rf = new RectF(originX, originY, originX + w, originY + h);
                    DrawQueue.paint.setColor(colors[i]);
                    DrawQueue.paint.setStyle(fill? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawRect(rf, DrawQueue.paint);
                    break;
                case  2:
                    w = arg0[i]; h = arg1[i];
                    // Angles are in degrees; useCenter false draws an open arc, or a chord-closed
                    // shape when filled.
                    short startAngle = arg2[i], sweep = arg3[i];
                    fill = modes[i] > 0;
                    applyAlign(px, py, w, h, flags[i]);
                    DrawQueue.paint.setColor(colors[i]);
                    rf = new RectF(originX, originY, originX + w, originY + h);
                    DrawQueue.paint.setStyle(fill? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawArc(rf, (float) startAngle, (float) sweep, false, DrawQueue.paint);
                    break;
                case  3:
                    w = arg0[i]; h = arg1[i]; fill = modes[i] > 0;
                    int rx = arg2[i], ry = arg3[i];
                    // Stroke width is set only for outlines; otherwise the reset paint's hairline
                    // is kept.
                    if (!fill && arg4[i] > 0) {
                        DrawQueue.paint.setStrokeWidth(arg4[i]);
                    }
                    applyAlign(px, py, w, h, flags[i]);
                    rf = new RectF(originX, originY, originX + w, originY + h);
                    DrawQueue.paint.setColor(colors[i]);
                    DrawQueue.paint.setStyle(fill? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawRoundRect(rf, rx, ry, DrawQueue.paint);
                    break;
                case  4:
                    DrawQueue.paint.setTextSize(arg0[i]);
                    DrawQueue.paint.setAntiAlias(true);
                    drawTextAligned(canvas, texts[i], px, py, flags[i], colors[i]);
                    // Clearing the slot stops the ring from holding the string after it is drawn.
                    texts[i] = null;
                    break;
                case  5:
                    drawSpriteTransformed(canvas, colors[i], px, py, arg0[i], arg1[i], arg2[i], arg3[i], flags[i], modes[i]);
                    break;
                case  6:
                    // Unpacks the kind 6 fields: arg2 gives rows (high byte) and row (low byte);
                    // arg3 gives columns (high byte) and signed spacing (low byte).
                    drawNumber(canvas, colors[i], arg1[i], px, py, arg2[i]>>>8, arg2[i]&255, arg3[i]>>>8, (byte)(arg3[i]&255), flags[i]);
                    break;
                case  7:
                    drawNinePatch(canvas, colors[i], px, py, arg0[i], arg1[i]);
                    break;
                case  8: {
                    // The frame row's first four bytes hold the frame width and height as
                    // big-endian 16-bit values, used here to anchor the whole composite before its
                    // parts are drawn.
                    byte[][]bm = (byte[][]) resources.elementAt(arg0[i]);
                    byte[][]bml = (byte[][]) resources.elementAt(arg1[i]);
                    short frame = arg2[i];
                    applyAlign(px, py, (short) (unsignedByte(bml[frame][0]) << 8 | unsignedByte(bml[frame][1])),
                            (short) (unsignedByte(bml[frame][2]) << 8 | unsignedByte(bml[frame][3])), flags[i]);
                    drawCompositeSprite(canvas, colors[i], bm, bml, originX, originY, frame, modes[i]);
                }
                    break;
                case  9:
                    c = colors[i];
                    DrawQueue.paint.setTextSize(arg2[i]);
                    DrawQueue.paint.setAntiAlias(true);
                    // Rebuilds the 32-bit outline colour from two shorts: arg0 gives the high
                    // half, and arg1 is masked to its low 16 bits. The outline pass draws four
                    // copies shifted 2 px, then the main colour on top.
                    int col2 = arg0[i]<<16 | arg1[i]&65535;
                    drawTextAligned(canvas, texts[i], px - 2, py, flags[i], col2);
                    drawTextAligned(canvas, texts[i], px + 2, py, flags[i], col2);
                    drawTextAligned(canvas, texts[i], px, py - 2, flags[i], col2);
                    drawTextAligned(canvas, texts[i], px, py + 2, flags[i], col2);
                    drawTextAligned(canvas, texts[i], px, py, flags[i], c);
                    texts[i] = null;
                    break;
                case 10:
                    // arg3 is the resource index of the string array, arg0 the first line, arg1
                    // the line count and arg2 the line height.
                    String[] ss = (String[]) resources.elementAt(arg3[i]);
                    DrawQueue.paint.setTextSize(textSize); DrawQueue.paint.setAntiAlias(true);
                    drawTextLines(canvas, ss, px, py, arg0[i], arg1[i], arg2[i], flags[i]);
                    break;
                case 11:
                    String[] lines = (String[]) resources.elementAt(colors[i]);
                    DrawQueue.paint.setTextSize(textSize); DrawQueue.paint.setAntiAlias(true);
                    drawTextBlock(canvas, lines, px, py, arg0[i], arg1[i], arg2[i], arg3[i]);
                    break;
                case 12:
                    // Reuses pixelBuffer when its first and last used entries already match the
                    // colour; it is drawn with stride arg0 and alpha enabled.
                    if (pixelBuffer[0] != colors[i] || pixelBuffer[arg0[i] - 1] != colors[i])
                        for (int j = 0; j < arg0[i] ; j++) pixelBuffer[j] = colors[i];
                    canvas.drawBitmap(pixelBuffer, 0, arg0[i], px, py, arg0[i], arg1[i], true, null);
                    break;
                case 13:
                    short resId = arg0[i]; short frameId = arg1[i]; int mode = modes[i];
                    // Each frame row holds the image id in [0] and flip bits in the high byte of
                    // [1], which are XORed with the requested mode. Anchor offsets sit in [2],[3]
                    // when densityMode is 2 and in [4],[5] otherwise. The frame index wraps modulo
                    // the row count.
                    short[][] animFrames = EffectManager.animFrames[resId];
                    int row = frameId % animFrames.length;
                    int img = animFrames[row][0];
                    mode = (byte) (animFrames[row][1] >> 8 ^ mode);
                    // When flipped horizontally (odd mode), the x offset is measured from the
                    // right edge. Example: image width 40, offset 10 → px - 30 instead of px - 10.
                    // Anchor 9 sets none of applyAlign's bits, so this is top-left.
                    drawSpriteTransformed(canvas, img, px - (mode%2==0? animFrames[row][3+(GameView.densityMode==2?0:2)]: (imageWidth(img) - animFrames[row][3+(GameView.densityMode==2?0:2)])),
                            py - (mode/2==0? animFrames[row][2+(GameView.densityMode==2?0:2)]: (imageHeight(img) - animFrames[row][2+(GameView.densityMode==2?0:2)])), 0, 0, imageWidth(img), imageHeight(img), (byte)9, mode);
                    break;
                case 14:
                    // arg0 chooses the effect, arg1 the step, and modes > 0 means growing.
                    drawRadarChart(canvas, arg0[i], arg1[i], colors[i], modes[i]>0);
                    break;
                case 15: {
                    drawSegments(canvas, (short[][]) resources.elementAt(arg0[i]), modes[i]);
                }
                break;
                case 16: {
                    byte[][]bm = (byte[][]) resources.elementAt(arg0[i]);
                    short[][]points = (short[][]) resources.elementAt(arg1[i]);
                    // Point coordinates are screen pixels, with no camera offset. When the table
                    // is null, as queueParticles always stores it, each point draws the whole
                    // bitmap with its top-left at the point.
                    for (int j = 0; j < points.length; j++) {
                        int k = colors[i];
                        if (bm == null) {
                            int wi = DrawQueue.bitmaps[k].getWidth(), hi = DrawQueue.bitmaps[k].getHeight();
                            drawSpriteTransformed(canvas, k, points[j][0], points[j][1], 0, 0, wi, hi, (byte)9, 0);
                        } else
                            drawSpriteTransformed(canvas, k, points[j][0], points[j][1], bm[points[j][0]][2], bm[points[j][0]][1], bm[points[j][0]][2], bm[points[j][0]][3], (byte)9, 0);
                    }
                }
                break;
                case 17: {
                    Bitmap bm = (Bitmap) resources.elementAt(colors[i]);
                    Matrix mm = (Matrix) resources.elementAt(arg0[i]);
                    ColorMatrix clm = (ColorMatrix) resources.elementAt(arg1[i]);
                    // With no matrix the bitmap is simply translated to the camera-adjusted
                    // position; scratchMatrix is reset first because drawSpriteTransformed shares
                    // it.
                    if (mm == null) {
                        mm = scratchMatrix; mm.reset();
                        mm.setTranslate(px, py);
                    }
                    if (clm != null) paint.setColorFilter(new ColorMatrixColorFilter(clm));
                    paint.setAlpha(arg2[i]);
                    canvas.drawBitmap(bm, mm, paint);
                }
                break;
                case 18:
                    // Draws a raw int[] pixel block of width arg0 and height arg1; mode 1 turns on
                    // alpha.
                    canvas.drawBitmap((int[]) resources.elementAt(colors[i]), 0, arg0[i], px, py, arg0[i], arg1[i], modes[i] == 1, null);
                    break;
                case 19:
                    int[] pp = ((int[]) resources.elementAt(colors[i]));
                    // Tints the shared array in place and draws nothing, so it affects only the
                    // pixel draws that sort after it.
                    if (arg2[i] > 0) tintPixels(pp, arg2[i]);
                    break;
                case 20:
                    DrawQueue.paint.setColor(colors[i]);
                    DrawQueue.paint.setStyle(Paint.Style.FILL);
                    // Dashes are 6×2 px on a 9 px pitch, horizontal for mode 0 and vertical
                    // otherwise. Example: 3 horizontal dashes cover px..px+6, px+9..px+15 and
                    // px+18..px+24.
                    for (int j = 0; j < arg0[i] ; j++) {
                        if (modes[i] == 0) {
                            canvas.drawRect(px + j * 9, py, px + j * 9 + 6, py + 2,  DrawQueue.paint);
                        } else
                            canvas.drawRect(px, py + j * 9, px + 2, py + j * 9 + 6, DrawQueue.paint);
                    }
                    break;
            }
        }
        // Everything queued this frame is dropped here, including resource indexes.
        commandCount = 0;
        resources.removeAllElements();
    }
    // Draws a bordered frame from square tiles: edge tile at d, corner tile at 0.
    private static void drawNinePatch(Canvas canvas, int i, int cx, int cy, int width, int height) {
        Bitmap bm = bitmaps[i]; int c = bm.getPixel(0,0); DrawQueue.paint.setColor(c);
        int d = bm.getHeight();
        int countX = (width - d - 1) / d;
        int countY = (height - d - 1) / d;
        int j;
        for (j = 0; j < countX; j++) {
            drawSpriteTransformed(canvas, i, cx + d + j * d, cy, d, 0, d, d, (byte)9, 0);
            drawSpriteTransformed(canvas, i, cx + d + j * d, cy + height - d, d, 0, d, d, (byte)9, 2);
        }
        for (j = 0; j < countY; j++) {
            drawSpriteTransformed(canvas, i, cx, cy + d + j * d, d * 2, 0, d, d, (byte)9, 0);
            drawSpriteTransformed(canvas, i, cx + width - d, cy + d + j * d, d * 2, 0, d, d, (byte)9, 1);
        }
        drawSpriteTransformed(canvas, i, cx, cy, 0, 0, d, d, (byte)9, 3);
        drawSpriteTransformed(canvas, i, cx + width - d, cy, 0, 0, d, d, (byte)9, 2);
        drawSpriteTransformed(canvas, i, cx, cy + height - d, 0, 0, d, d, (byte)9, 1);
        drawSpriteTransformed(canvas, i, cx + width - d, cy + height - d, 0, 0, d, d, (byte)9, 0);
    }
    // transform: 1 = mirror horizontally, 2 = mirror vertically, 3 = both.
    private static void drawSpriteTransformed(Canvas canvas, int i, int cx, int cy, int srcX, int srcY, int w, int h, byte anchor, int transform) {
        Bitmap bm = bitmaps[i];
        if (bm == null) return;
        scratchMatrix.reset();
        applyAlign(cx, cy, w, h, anchor);
    switch (transform) {
        case 1:
            scratchMatrix.setScale(-1, 1);
            // Mirrored column s maps to originX + srcX + w - s, so source column srcX+w lands at
            // originX and srcX at originX+w, keeping the same screen rectangle.
            scratchMatrix.postTranslate(originX + srcX + w, originY - srcY);
            break;
        case 2:
            scratchMatrix.setScale(1, -1);
            scratchMatrix.postTranslate(originX - srcX, originY + srcY + h);
            break;
        case 3:
            scratchMatrix.setScale(-1, -1);
            scratchMatrix.postTranslate(originX+ srcX + w, originY + srcY + h);
            break;
        default:     scratchMatrix.postTranslate(originX - srcX, originY - srcY);
    }
    // Empty or negative-origin regions draw nothing; the clip width and height are then clamped to
    // the bitmap, e.g. bitmap width 40, srcX 32, w 16 → w 8.
    if (w <= 0 || h <= 0 || srcX < 0 || srcY < 0) return;
    w = srcX + w > bm.getWidth() ? bm.getWidth() - srcX : w;
    h = srcY + h > bm.getHeight() ? bm.getHeight() - srcY : h;
    canvas.save();
    canvas.clipRect(new Rect(originX, originY, originX + w, originY + h));
    canvas.drawBitmap(bm, scratchMatrix, null);
    canvas.restore();
}
    private static void drawNumber(Canvas canvas, int value, int id, int x, int y, int rows, int row, int cols, int spacing, byte anchor) {
        // Cells are sheet size divided by columns and rows. Each digit character minus '0' selects
        // a column, so '7' takes srcX 7*w. A '-' gives a negative srcX, so its cell is left blank
        // but still takes space.
        int w = bitmaps[id].getWidth() / cols, h = bitmaps[id].getHeight() / rows;
        String s = Integer.toString(value);
        int len = s.length();
        // Total width is len*w + (len-1)*spacing; e.g. 305 with w 12 and spacing 2 → 40 px,
        // anchored as one block.
        applyAlign(x, y, len * w + (len-1)*spacing, h, anchor);
        int rx = originX, ry = originY;
        for (int i = 0; i < len; i++)
            drawSpriteTransformed(canvas, id, rx + (w+spacing)*i, ry, (s.charAt(i) - 48) * w, h*row, w, h, (byte)9, 0);
    }
    /**
     * Only type 2 draws anything; other types just set the paint colour.
     */
    private static void drawRadarChart(Canvas canvas, int type, int step, int color, boolean growing) {
        DrawQueue.paint.setColor(color);
        switch (type) {
            case 2: {
                // Covers the screen in black except a rotating star-shaped hole.
                step = Math.min(step, 15);
                // Radius runs from 10 to 340 px: growing uses step, shrinking uses 15-step, times
                // 22 plus 10. The angle advances 9 degrees per frame and repeats every 40 frames.
                int radius = (!growing? 15-step: step) * 22 + 10;
                int a0 = GameView.frameCounter%40*9;
                short cx = (short) (GameView.screenWidth / 2), cy = (short) (GameView.screenHeight / 2);
                short[][] outer = new short[5][2], inner = new short[5][2];
                DrawQueue.paint.setColor(0xff000000);
                DrawQueue.paint.setStyle(Paint.Style.FILL);
                Path path = new Path();
                // The star's bounding box starts at the centre and grows to enclose all outer
                // points; it later decides which rectangles cover the rest of the screen.
                short maxY = cy, maxX = cx, minY = cy, minX = cx;
                for (int i = 0; i < 5; i++) {
                    // MathUtil values are scaled by 256, so dividing by 256 gives pixels; the
                    // inner points are at half the radius and offset by 36 degrees.
                    outer[i][0] = (short) (MathUtil.sin(i * 72 + a0) * radius / 256 + cx);
                    outer[i][1] = (short) (MathUtil.cos(i * 72 + a0) * radius / 256 + cy);
                    minX = (short) Math.min(outer[i][0], minX);
                    minY = (short) Math.min(outer[i][1], minY);
                    maxX = (short) Math.max(outer[i][0], maxX);
                    maxY = (short) Math.max(outer[i][1], maxY);
                    inner[i][0] = (short) (MathUtil.sin(i * 72 + a0 + 36) * radius / 256 / 2 + cx);
                    inner[i][1] = (short) (MathUtil.cos(i * 72 + a0 + 36) * radius / 256 / 2 + cy);
                }
                for (int i = 0; i < 5; i++) {
                    short x0 = outer[i][0], y0 = outer[i][1], x1 = outer[(i + 1) % 5][0], y1 = outer[(i + 1) % 5][1];
                    path.reset();
                    // The triangle from two adjacent tips to the inner point between them fills
                    // the notch between the star and its pentagon.
                    path.moveTo(x0, y0); path.lineTo(x1, y1); path.lineTo(inner[i][0], inner[i][1]);
                    path.close();
                    canvas.drawPath(path, DrawQueue.paint);
                    path.reset();
                    // Pick the bounding-box corner that closes the gap outside this edge.
                    short edgeX = -1, edgeY = -1;
                    if (x0 == minX || x1 == minX) edgeX = minX;
                    else if (x0 == maxX || x1 == maxX) edgeX = maxX;
                    if (y0 == minY || y1 == minY) edgeY = minY;
                    else if (y0 == maxY || y1 == maxY) edgeY = maxY;
                    // When neither endpoint touches a vertical side of the box, the side nearest
                    // the other vertex is used, so the corner triangle still reaches the box.
                    if (edgeX == -1) {
                        short x = y0 == edgeY? x1: x0;
                        edgeX = (Math.abs(x - minX) < Math.abs(x - maxX))? minX: maxX;
                    } else if (edgeY == -1) {
                        short y = x0 == edgeX ? y1 : y0;
                        edgeY = (Math.abs(y - minY) < Math.abs(y - maxY))? minY: maxY;
                    }
                    path.reset();
                    path.moveTo(x0, y0); path.lineTo(x1, y1);
                    path.lineTo(edgeX, edgeY);
                    path.close();
                    canvas.drawPath(path, DrawQueue.paint);
                }
                // Four bands outside the bounding box finish the black cover: above, left, right
                // and below.
                canvas.drawRect(0, 0, GameView.screenWidth, minY, DrawQueue.paint);
                canvas.drawRect(0, minY, minX, maxY, DrawQueue.paint);
                canvas.drawRect(maxX, minY, GameView.screenWidth, maxY, DrawQueue.paint);
                canvas.drawRect(0, maxY, GameView.screenWidth, GameView.screenHeight, DrawQueue.paint);
            }
            break;
        }
    }
    /**
     * Each frame row has a 4-byte header (width, height), then 5-byte parts: [0] index into bm,
     * [1] x, [2] y, [3] mirrored x and [4] the part's own flip. bm rows are srcX, srcY, w and h as
     * unsigned bytes.
     */
    private static void drawCompositeSprite(Canvas canvas, int i, byte[][] bm, byte[][] bml, int cx, int cy, int frame, byte flip) {
        int frameHeight = unsignedByte(bml[frame][2])<<8 | unsignedByte(bml[frame][3]);
        int shift = 4, x, y;
        for (int j = shift; j < bml[frame].length; j+= 5) {
            int w = unsignedByte(bm[bml[frame][0+j]][2]), h = unsignedByte(bm[bml[frame][0+j]][3]);
            x = unsignedByte(bml[frame][((flip%2==1)?3:1)+j]);
            // A vertical flip mirrors y against the frame height: height 64, y 10, part h 20 → 34.
            y = flip/2 == 0? unsignedByte(bml[frame][j+2]): frameHeight - unsignedByte(bml[frame][j+2]) - h;
            // The part's own flip is XORed with the whole sprite's flip, so a part that is
            // mirrored and then flipped again draws unflipped.
            drawSpriteTransformed(canvas, i, cx + x, cy + y, unsignedByte(bm[bml[frame][0+j]][0]), unsignedByte(bm[bml[frame][0+j]][1]), w, h, (byte)9, flip ^ bml[frame][j+4]);
        }
    }
    private static void drawTextAligned(Canvas canvas, String str, int cx, int cy, byte style, int color) {
        Rect rect = new Rect();
        DrawQueue.paint.getTextBounds(str, 0, str.length(), rect);
        int strWidth = (int) DrawQueue.paint.measureText(str);
        int y1 = rect.height();
        // Bit 16 lowers the baseline by half the ink height minus 2 to centre vertically. Bit 8
        // puts the baseline at the ink height minus 2, so the text top sits near cy. Bits 2 and 4
        // shift left by half or all of the advance width, e.g. a 100 px string with bit 2 starts
        // 50 px left.
        if ((style & 16) != 0) {  cy += y1 / 2 - 2;
        } else if ((style & 8) != 0) { y1 -= 2; cy += y1; }
        if ((style & 2) != 0) { cx -= strWidth / 2;
        } else if ((style & 4) != 0) cx -= strWidth;
        DrawQueue.paint.setColor(color);
        canvas.drawText(str, cx, cy, DrawQueue.paint);
    }
    /**
     * Draws the textStyle effect first, then the main text in textColor on top; an empty run draws
     * nothing.
     */
    private static void drawStyledText(Canvas canvas, StringBuffer sb, int cx, int cy) {
        if (sb.length() > 0) {
            String ch = sb.toString();
            switch (DrawQueue.textStyle) {
                case 1:
                    DrawQueue.paint.setColor(textColor); canvas.drawText(ch, cx + 1, cy, DrawQueue.paint);
                    break;
                case 2:
                    DrawQueue.paint.setColor(shadowColor);
                    canvas.drawText(ch, cx - 2, cy, DrawQueue.paint);
                    canvas.drawText(ch, cx, cy - 2, DrawQueue.paint);
                    canvas.drawText(ch, cx + 2, cy, DrawQueue.paint);
                    canvas.drawText(ch, cx, cy + 2, DrawQueue.paint);
                    break;
                case 3:
                    DrawQueue.paint.setColor(shadowColor);
                    canvas.drawText(ch, cx + 2, cy + 2, DrawQueue.paint);
                    break;
            }
            DrawQueue.paint.setColor(textColor);
            canvas.drawText(ch, cx, cy, DrawQueue.paint);
        }
    }
    /**
     * Shows lines row..row+h-1, capped at the array length, spaced index pixels apart. The colour
     * scheme is reset to 'A' once per call, and marker colours carry into the following lines.
     */
    private static void drawTextLines(Canvas canvas, String[] ss, int cx, int cy, int row, int h, int index, byte style) {
        if (ss == null) return;
        Rect rect = new Rect();
        setColorScheme('A');
        for (int i = row; i < Math.min(row + h, ss.length); i++) {
            int offsetX = 0, offsetY, y1;
            DrawQueue.paint.getTextBounds(ss[i], 0, ss[i].length(), rect);
            offsetY = rect.height();
            StringBuffer sb = new StringBuffer();
            // Bit 16 centres the block on cy: 3 lines, spacing 20 and ink height 14 give
            // -(40-14)/2 - 2 = -15. Bit 8 top-aligns the block. Otherwise the last line's baseline
            // sits at cy, so the first line is at cy-40.
            if ((style & 16) != 0) {
                offsetY = -((h-1)*index-offsetY) / 2 - 2;
            } else if ((style & 8) != 0) {
                offsetY -= 2;
            } else offsetY = -index * (h - 1);

            // Bit 1 turns off horizontal alignment; otherwise the width without markers centres
            // (bit 2) or right-aligns (bit 4) the line.
            if ((style & 1) == 0) {
                y1 = measureMarkedText(ss[i]);
                if ((style & 2) != 0) { offsetX = -y1 / 2;
                } else if ((style & 4) != 0) offsetX = -y1;
            }
            y1 = 0;
            for (int j = 0; j < ss[i].length(); j++) {
                char ch = ss[i].charAt(j);
                // A marker flushes the pending run, advances x by that run's ink width and
                // switches colour from the following character, which must exist or charAt throws.
                if (ch == '#') {
                    drawStyledText(canvas, sb, cx + offsetX, cy + offsetY + (i - row) * index);
                    sb.setLength(0);
                    if (j > y1) {
                        DrawQueue.paint.getTextBounds(ss[i], y1, j, rect);
                        offsetX += rect.width();
                    }
                    y1 = j + 2;
                    setColorScheme(ss[i].charAt(j+1));
                    j++;
                } else {
                    sb.append(ch);
                }
            }
            drawStyledText(canvas, sb, cx + offsetX, cy + offsetY + (i - row) * index);
            sb.setLength(0);
        }
    }
    private static void drawTextBlock(Canvas canvas, String[] ss, int cx, int cy, int row, int col, int w, int h) {
        int y1, x, y, offsetX;
        y1 = Math.min(ss.length - 1, col);
        DrawQueue.paint.setTextSize(textSize); Rect rect = new Rect();
        for (int i = row; i <= y1; i++) {
            offsetX = 0; x = 0;
            StringBuffer sb = new StringBuffer();
            y = i == col ? Math.min(w, ss[i].length()) : ss[i].length();
            for (int j = 0; j < y; j++) {
                char ch = ss[i].charAt(j);
                if (ch == '#') {
                    drawStyledText(canvas, sb, cx + offsetX, (i - row) * h + cy);
                    sb.setLength(0);
                    if (j > x) {
                        DrawQueue.paint.getTextBounds(ss[i], x, j, rect);
                        offsetX += rect.width();
                    }
                    x = j + 2;
                    setColorScheme(ss[i].charAt(j+1));
                    j++;
                } else {
                    sb.append(ch);
                }
            }
            drawStyledText(canvas, sb, cx + offsetX, (i - row) * h + cy);
            sb.setLength(0);
        }
    }
    /**
     * Row 0 is skipped. Each later row gives x, y and length, drawn horizontally when start is 0
     * and vertically otherwise. A 7 px alpha ramp sits at each end, e.g. length 50 puts the
     * fade-out at +36..+43.
     */
    private static void drawSegments(Canvas canvas, short[][] data, int start) {
        // White fade-in and fade-out ramps for the segment ends.
        int[][]img = new int[][]{{0x20ffffff, 0x40ffffff, 0x60ffffff, 0x80ffffff, 0xa0ffffff, 0xc0ffffff, 0xe0ffffff},
                {0xe0ffffff, 0xc0ffffff, 0xa0ffffff, 0x80ffffff, 0x60ffffff, 0x40ffffff, 0x20ffffff}};
        DrawQueue.paint.setColor(0x00ffffff);
        for (int i = 1; i < data.length; i++) {
            int size = data[i][2], sx = data[i][0], sy = data[i][1];
            if (start == 0) {
                canvas.drawBitmap(img[0], 0, 7, sx, sy, 7, 1, true, null);
                canvas.drawLine(sx + 7, sy, sx + size - 14, sy, DrawQueue.paint);
                canvas.drawBitmap(img[1], 0, 7, sx + size - 14, sy, 7, 1, true, null);
            } else {
                canvas.drawBitmap(img[0], 0, 1, sx, sy, 1, 7, true, null);
                canvas.drawLine(sx, sy + 7, sx, sy + size - 14, DrawQueue.paint);
                canvas.drawBitmap(img[1], 0, 1, sx, sy + size - 14, 1, 7, true, null);
            }
        }
    }
    /**
     * Kind 9 outlined text with fixed fill and outline colours at depth 10000; anchor 17 uses bit
     * 16, so it is centred vertically and left-aligned.
     */
    public static void drawTextAt(String text, int x, int y, int size) {
        short[] outline = new short[]{-133, 16643};
        kinds[writeIndex] = 9; depths[writeIndex] = 10000;
        xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
        flags[writeIndex] = 17; arg0[writeIndex] = outline[0];
        arg1[writeIndex] = outline[1];
        arg2[writeIndex] = (short) size;
        colors[writeIndex] = -9641;
        texts[writeIndex] = text;
        insertSorted();
    }
    public static void drawText(String text, int x, int y, int color, byte pos, int depth) {
        drawTextWithSize(text, x, y, color, textSize, pos, depth);
    }
    /**
     * Kind 4; the string is kept in texts until render draws and clears it.
     */
    public static void drawTextWithSize(String text, int x, int y, int color, int size, byte pos, int depth) {
        kinds[writeIndex] = 4; texts[writeIndex] = text;
        depths[writeIndex] = (short) depth; xs[writeIndex] = (short) x; ys[writeIndex] = (short) y;
        flags[writeIndex] = pos; colors[writeIndex] = color; arg0[writeIndex] = (short) size;
        insertSorted();
    }
    /**
     * Blends each channel toward a luminance gray by intensity/256, using weights 38/75/15 that
     * sum to 128. Example: RGB 200,100,0 at intensity 128 → luminance 117, gray 58, result
     * 158,108,58. Intensity 256 gives full grayscale.
     */
    private static void tintPixels(int[]pixels, int intensity) {
        int r, g, b, gray; int invInt = 256 - intensity;
        for (int i = 0; i < pixels.length; i++) {
            r = (pixels[i] & 0xff0000) >> 16;
            g = (pixels[i] & 0xff00) >> 8;
            b = pixels[i] & 0xff;
            gray = (r * 38 + g * 75 + b * 15 >> 7) * intensity >> 8;
            pixels[i] = (((r * invInt) >> 8) + gray) << 16
                    | (((g * invInt) >> 8) + gray) << 8
                    | ((b * invInt) >> 8) + gray;
        }
    }
    /**
     * arg0 is 0, so the block always starts at the first line of ss.
     */
    public static void queueTextLines(String[] ss, int cx, int cy, int lineCount, int lineHeight, byte style, int depth) {
        kinds[writeIndex] = 10;
        depths[writeIndex] = (short) depth;
        xs[writeIndex] = (short) cx; ys[writeIndex] = (short) cy;
        flags[writeIndex] = style; arg0[writeIndex] = 0;
        arg1[writeIndex] = (short)lineCount;
        arg2[writeIndex] = (short)lineHeight;
        arg3[writeIndex] = (short)resources.size();
        resources.addElement(ss);
        insertSorted();
    }
    /**
     * Stores a null bitmap table, so each point draws the whole bitmap held in colors, at depth
     * 3000.
     */
    public static void queueParticles(short[][]data) {
        kinds[writeIndex] = 16;
        arg0[writeIndex] = (short)resources.size();
        resources.addElement(null);
        arg1[writeIndex] = (short)resources.size();
        resources.addElement(data);
        depths[writeIndex] = 3000;
        colors[writeIndex] = 109;
        insertSorted();
    }
    /**
     * Leaves originX/originY set to the anchored corner and tests that rectangle against the
     * camera and screen size.
     */
    private static boolean isOnScreen(int cx, int cy, int w, int h, byte anchor) {
        applyAlign(cx, cy, w, h, anchor);
        return originX - cameraX > -w && originX - cameraX < GameView.screenWidth || originY - cameraY <= -h || originY - cameraY >= GameView.screenHeight;
    }
    public static String[] wrapText(String str, int width) {
        return wrapLines(new String[]{ str }, width, 'A');
    }
    /**
     * Each output line starts with "#" plus the colour letter in effect, so a wrapped line keeps
     * its colour when drawn alone. An 'A' marker is rewritten to start. Backslash or newline
     * forces a break and '\r' is dropped. Width is the sum of finished colour runs (y) plus the
     * current run measured from z.
     */
    public static String[] wrapLines(String[] ss, int width, char start) {
        Vector vct = new Vector();
        StringBuffer out = new StringBuffer("");
        Paint pt = new Paint(); pt.setTextSize(textSize);
        Rect rect = new Rect();
        boolean flag = false;
        char c = start;
        for (int i = 0; i < ss.length; i++) {
            int y = 0, z = 0, w = 0;
            out.setLength(0); out.append('#'); out.append(c);
            for (int j = 0; j < ss[i].length(); j++) {
                char ch = ss[i].charAt(j);
                // flag marks that the previous character was '#', so this character is the colour
                // letter and is copied rather than measured.
                if (ch == '#' || flag) {
                    if (!flag) { flag = true;
                    } else flag = false;
                    if (ch != '#') {
                        c = ch == 'A' ? start:ch;
                        out.append(c);
                        y += w;
                        w = 0; z = j + 1;
                    } else out.append(ch);
                    continue;
                }
                switch (ch) {
                    case '\r':
                        break;
                    case '\\':
                    case '\n':
                        vct.addElement(new String(out));
                        out.setLength(0); out.append('#'); out.append(c);
                        y = 0; w = 0; z = j + 1;
                        break;
                    default:
                        w = (int) pt.measureText(ss[i].substring(z, j + 1));
                        if (y + w <= width) {
                            out.append(ch);
                        } else {
                            vct.addElement(new String(out));
                            out.setLength(0);
                            out.append('#');
                            out.append(c);
                            out.append(ch);
                            y = 0;
                            w = (int)pt.measureText(ss[i].substring(j, j + 1)); z = j;
                        }
                }
            }
            vct.addElement(new String(out));
        }
    String[] str = new String[vct.size()];
    vct.copyInto(str);
    return str;
}
    static int imageHeight(int id) {
        return DrawQueue.bitmaps[id].getHeight();
    }
    /**
     * Unknown letters leave both colours unchanged but still reset textStyle to 0. 'A', 'B', 'C'
     * and 'W' leave shadowColor as it was.
     */
    private static void setColorScheme(char color) {
        switch (color) {
            case 'A':
                textColor = -1056617;
                break;
            case 'B':
                textColor = -12115194;
                break;
            case 'C':
                textColor = -65536;
                break;
            case 'D':
                textColor = -1520534;
                shadowColor = -7845375;
                break;
            case 'W':
                textColor = -10731217;
                break;
            case 'E':
                textColor = -11082685;
                shadowColor = -14384873;
                break;
            case 'F':
                textColor = -14952204;
                shadowColor = -16750472;
                break;
            case 'G':
                textColor = -3374337;
                shadowColor = -9038407;
                break;
            case 'H':
                textColor = -285914;
                shadowColor = -6330859;
                break;
            case 'I':
                textColor = -713443;
                shadowColor = -7792873;
                break;
            case 'J':
                textColor = -2265;
                shadowColor = -6449149;
                break;
        }
        byte style;
        // 'D' gets the drop shadow (3), 'E' through 'J' the outline (2), and every other letter
        // plain text.
        switch (color) {
            case 'D':
                style = 3;
                break;
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
                style = 2;
                break;
            default:
                style = 0;
                break;
        }
        textStyle = style;
    }

    /**
     * Filled rounded box with radius 10 at depth 10000, centred horizontally by anchor 10.
     */
    public static void drawBox(int cx, int cy, int width, int height, int color) {
        if (isOnScreen(cx, cy, width, height, (byte)10)) {
            kinds[writeIndex] = 3; depths[writeIndex] = 10000;
            xs[writeIndex] = (short) cx; ys[writeIndex] = (short) cy;
            flags[writeIndex] = 10; modes[writeIndex] = 1;
            arg0[writeIndex] = (short) width; arg1[writeIndex] = (short) height;
            arg2[writeIndex] = 10; arg3[writeIndex] = 10;
            colors[writeIndex] = color;
            insertSorted();
        }
    }
    /**
     * Treats the sheet as a cols×rows grid and draws cell (col,row). Example: a 64×32 sheet with 4
     * columns and 2 rows has 16×16 cells, so cell (2,1) reads from 32,16.
     */
    public static void drawImageScaled(int id, int cx, int cy, int cols, int rows, int col, int row, byte anchor, byte mode, int depth) {
        int x1 = bitmaps[id].getWidth(),
        y1 = bitmaps[id].getHeight();
        x1 /= cols; y1 /= rows;
        drawBitmapRegion(id, cx, cy, x1 * col, y1 * row, x1, y1, anchor, mode, depth);
    }
    /**
     * Only depth and mode matter; render restores the canvas state saved by the matching pushClip.
     */
    public static void popClip(int depth) {
        kinds[writeIndex] = -1; depths[writeIndex] = (short) depth;
        modes[writeIndex] = 1;
        insertSorted();
    }
    // Anchor bits: 4 = right, 2 = horizontal center, 32 = bottom, 16 = vertical center.
    private static void applyAlign(int cx, int cy, int w, int h, int anchor) {
        DrawQueue.originX = cx; DrawQueue.originY = cy;
        if ((anchor & 4) != 0) { DrawQueue.originX -= w;
        }else if ((anchor & 2) != 0) DrawQueue.originX -= w / 2;
        if ((anchor & 32) != 0) DrawQueue.originY -= h;
        else if ((anchor & 16) != 0) DrawQueue.originY -= h / 2;
    }
}
