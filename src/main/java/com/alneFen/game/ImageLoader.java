/*
 * Loads game graphics and text from the app's assets. Sprites come from one packed file, chosen by
 * GameView.densityMode. readSpriteIndex parses its header into the shared spriteIds, spriteOffsets
 * and maxSpriteId fields. Then loadSprites decodes every entry, or loadSpritesFor decodes only
 * requested ones, into DrawQueue.bitmaps indexed by sprite id. Each packed entry lacks fixed
 * leading and trailing bytes, which fillPngSignature restores before decoding; readAssetText and
 * loadAssetBitmap read other single assets whole.
 */
package com.alneFen.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ImageLoader {
    static int maxSpriteId;
    static int[] spriteOffsets;
    static short[] spriteIds;

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it; any failure leaves
     * the result null.
     */
    public static Bitmap loadAssetBitmap(String assetName) {
        Bitmap bitmap = null;

        try {
            InputStream inputStream = GameActivity.instance.getResources().getAssets().open(assetName);
            byte[] bs = new byte[inputStream.available()];
            new DataInputStream(inputStream).readFully(bs);
            inputStream.close();
    		bitmap = BitmapFactory
    				.decodeByteArray(bs, 0, bs.length);
		} catch (Exception exception) {
		}
		return bitmap;
    }

    /**
     * Index layout is a short count, then count pairs of short sprite id and int offset. Each
     * offset is the end of its entry in the data after the index, so entry j spans from offset j-1
     * (0 for the first) to offset j; offsets 120 and 300 give entries of 120 and 180 bytes.
     * maxSpriteId ends as the largest id plus one (ids 3 and 10 give 11), so every id fits as an
     * array index.
     */
    private static int readSpriteIndex(DataInputStream dataInputStream)
            throws IOException {
        maxSpriteId = 0;
        short count = dataInputStream.readShort();
        spriteIds = new short[count];
        spriteOffsets = new int[count];
        int j = 0;
        for (; j < count; j++) {
            spriteIds[j] = dataInputStream.readShort();
            spriteOffsets[j] = dataInputStream.readInt();
            maxSpriteId = Math.max(spriteIds[j] + 1, maxSpriteId);
        }
        return count;
    }

    public static void loadSprites() {
		DataInputStream dataInputStream = openAsset(GameView.densityMode == 2 ? "images_hd.dat"
				: "images.dat");
		try {
			readSpriteIndex(dataInputStream);
			// An array left from an earlier load is reused as it is, not resized.
			if (DrawQueue.bitmaps == null)
				DrawQueue.bitmaps = new Bitmap[maxSpriteId];
			// Entries are read back to back in index order, so the stream already sits at each
			// entry's start and nothing needs skipping.
			for (int j = 0; j < spriteIds.length; j++) {
				int start = j == 0 ? 0 : spriteOffsets[j - 1];
				int length = spriteOffsets[j] - start;

				// The 8 spare bytes at each end hold the restored head and tail, which is why the
				// packed data is read in at offset 8.
				byte[] bs = new byte[length + 16];
				fillPngSignature(bs);
				dataInputStream.readFully(bs, 8, length);
				Bitmap bitmap = BitmapFactory
						.decodeByteArray(bs, 0, bs.length);
				int spriteId = spriteIds[j];
				DrawQueue.bitmaps[spriteId] = bitmap;
			}
			dataInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The packed images are stored without the PNG signature and IEND chunk; restore them.
	private static void fillPngSignature(byte[] bs) {
		byte[] pngSignature = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
		byte[] pngTail = { 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };
		// Copies the head to the first 8 bytes and the tail to the last 8 in order; at i=0 the
		// tail's last byte lands in the array's last slot. The array must be at least 16 bytes
		// long.
		for (int i = 0; i < 8; i++) {
			bs[i] = pngSignature[i];
			bs[bs.length - i - 1] = pngTail[7 - i];
		}
	}

	public static boolean loadSpritesFor(short requestedIds[]) {
		DataInputStream dataInputStream = openAsset(GameView.densityMode == 2 ? "images_hd.dat"
				: "images.dat");
		if (dataInputStream == null)
			return false;
		try {
			readSpriteIndex(dataInputStream);
			if (DrawQueue.bitmaps == null)
				DrawQueue.bitmaps = new Bitmap[maxSpriteId];
			short ids[] = spriteIds;
			Vector vector = new Vector<Short>();
			// Scans the index in file order, so found lists index positions in ascending order,
			// which the single forward pass over the stream below relies on.
			for (int index = 0; index < ids.length; index++) {
				for (int k = 0; k < requestedIds.length; k++) {
					if (ids[index] == requestedIds[k]) {
						vector.addElement(new Short((short) index));
						break;
					}
				}

				// Stops early once every requested id has matched; duplicate requested ids keep
				// the count below that, and the scan runs to the end.
				if (vector.size() == requestedIds.length)
					break;
			}

			short[] found = new short[vector.size()];
			for (int k = 0; k < found.length; k++)
				found[k] = (Short) vector.elementAt(k);

			if (found.length == 0) {
				dataInputStream.close();
				return false;
			}
			// Stream offset, within the data after the index, just past the last entry actually
			// read.
			int position = 0;
			for (int n = 0; n < found.length; n++) {
				int s = found[n];
				int start = s != 0 ? spriteOffsets[s - 1] : 0;
				int length = spriteOffsets[s] - start;
				short spriteId = spriteIds[s];
				// Sprites already loaded are not read and position stays put, so the next skip
				// also covers their bytes. With offsets 100, 250, 400, 600 and found 1 and 3: skip
				// 100, read 150, set position 250, then skip 150 and read 200.
				if (DrawQueue.bitmaps[spriteId] == null) {
					byte[] bs = new byte[length + 16];
					dataInputStream.readFully(new byte[start - position]);
					fillPngSignature(bs);
					dataInputStream.readFully(bs, 8, length);
					Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0,
							bs.length);
					DrawQueue.bitmaps[spriteId] = bitmap;
					position = spriteOffsets[s];
				}
			}

			dataInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Copies the asset in 2048-byte chunks into memory, then decodes all of it as UTF-8; returns
	 * null if opening or reading fails.
	 */
	static String readAssetText(String assetName) {
		InputStream inputStream = openAsset(assetName);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		String s = null;
		byte buffer[] = new byte[2048];
		int i = 0;
		try {

			while ((i = inputStream.read(buffer)) > 0) {
				dataOutputStream.write(buffer, 0, i);
			}
			byte bytes[] = byteArrayOutputStream.toByteArray();
			s = new String(bytes, "UTF-8");
			inputStream.close();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Returns null after a debug log when the asset can't be opened, so callers must check before
	 * reading.
	 */
	private static DataInputStream openAsset(String s) {
		DataInputStream dis;
		try {
			dis = new DataInputStream(GameActivity.instance.getResources().getAssets().open(s));
		} catch (Exception e) {
			Log.d("TAG", "read " + s + " faild!!");
			dis = null;
		}
		return dis;
	}
}
