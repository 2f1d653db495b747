package com.alneFen.game;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class SaveManager {
    static byte saveVersion = 7;

    static void loadSms() {
		try {
			FileInputStream is = GameActivity.instance.openFileInput("save_sms");
			DataInputStream dataInputStream = new DataInputStream(is);
			// Reads straight into the existing array, so PayMenu must already be constructed; a
			// missing file leaves the defaults loaded from pay.txt.
			dataInputStream.read(PayMenu.remainingCounts);
			dataInputStream.close();
			is.close();
			return;
		} catch (Exception ignored) {
			return;
		}
	}

    public static void saveSms() {
		byte data[];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			out.write(PayMenu.remainingCounts);
			data = buffer.toByteArray();
			FileOutputStream os = GameActivity.instance.openFileOutput("save_sms", Context.MODE_PRIVATE);
			os.write(data);
			os.close();
			buffer.close();
			out.close();
		} catch (Exception ignored) {
		}
	}
    

    // Slot 1 holds the profile; loading it always reports false.
    static boolean loadSlot(int saveSlot) {
		boolean hasSave;
		try {
			FileInputStream is = GameActivity.instance.openFileInput("save_" + saveSlot);
			
			DataInputStream dataInputStream = new DataInputStream(is);
		
			if (saveSlot == 1) {
				// A saved time of 0 marks an empty profile, and the rest of the profile is then
				// not read; saveSlot always writes the current time, so it is never 0 after a
				// save.
				GameLogic.lastEnergyTime = dataInputStream.readLong();
				if (GameLogic.lastEnergyTime != 0L) {
					GameLogic.coins = dataInputStream.readInt();
					GameLogic.energy = dataInputStream.readShort();
					GameLogic.playable = dataInputStream.readByte();
					GameLogic.unlockedSlots = dataInputStream.readByte();
					
					// The field order and widths here must match saveSlot exactly; any change in
					// one method needs the same change in the other.
					dataInputStream.read(GameLogic.achievements);
		
					GameLogic.bestScore = dataInputStream.readInt();
					for (int i = 0; i < GameLogic.bestScores.length; i++)
						GameLogic.bestScores[i] = dataInputStream.readInt();
		
					for (int i = 0; i < Item.hitCounts.length; i++)
						Item.hitCounts[i] = dataInputStream.readInt();
		
					for (int i = 0; i < Item.totalCounts.length; i++)
						Item.totalCounts[i] = dataInputStream.readInt();
		
					for (int i = 0; i < Item.roundCounts.length; i++)
						Item.roundCounts[i] = dataInputStream.readInt();
						
					Item.killCount = dataInputStream.readInt();
		
					Item.stageCount = dataInputStream.readInt();
		
					GameLogic.ready = dataInputStream.readBoolean();
		
					GameState.musicSetting = dataInputStream.readByte();
					GameState.soundSetting = dataInputStream.readByte();
					GameLogic.lastYear = dataInputStream.readShort();
					GameLogic.lastMonth = dataInputStream.readByte();
					GameLogic.lastDay = dataInputStream.readByte();
					GameLogic.todayYear = dataInputStream.readShort();
					GameLogic.todayMonth = dataInputStream.readByte();
					GameLogic.todayDay = dataInputStream.readByte();
					GameLogic.streakDays = dataInputStream.readByte();
					GameLogic.secondsCount = dataInputStream.readShort();
				}
				hasSave = false;
			} else {
				hasSave = dataInputStream.readBoolean();
				
				if (hasSave) {
					GameLogic.score = dataInputStream.readInt();
					GameLogic.moves = dataInputStream.readInt();
					GameLogic.allTasksDone = dataInputStream.readBoolean();
					dataInputStream.read(GameLogic.taskIds);
					dataInputStream.read(GameLogic.taskProgress);
					GameLogic.chainCount = dataInputStream.readInt();
					// Skips the seven padding bytes written by saveSlot.
					dataInputStream.skip(7L);
					byte type = dataInputStream.readByte();
					byte itemLevel = dataInputStream.readByte();
		
					GameLogic.heldItem = new Item(type,itemLevel);
					type = dataInputStream.readByte();
					// A type of -1 marks an empty item, and no level byte follows it.
					if (type != -1) {
						itemLevel = dataInputStream.readByte();
						GameLogic.nextItem = new Item(type,itemLevel);
					} else {
						GameLogic.nextItem = null;
					}
		
					for (int itemType = 0; itemType < GameLogic.inventory.length; itemType++) {
						type = dataInputStream.readByte();
						if (type != -1) {
							itemLevel = dataInputStream.readByte();
							GameLogic.inventory[itemType] = new Item(type,itemLevel);
						} else {
							GameLogic.inventory[itemType] = null;
						}
					}
		
					for (int row = 0; row < GameLogic.cells.length; row++) {
						for (int col = 0; col < GameLogic.cells[row].length; col++) {
							type = dataInputStream.readByte();
							if (type != -1) {
								itemLevel = dataInputStream.readByte();
								byte bonus = dataInputStream.readByte();
								GameLogic.cells[row][col] = new Item(type,itemLevel);
								GameLogic.cells[row][col].bonus = (bonus );
							} else {
								GameLogic.cells[row][col] = null;
							}
						}
					}
		
				}
			}
			
			dataInputStream.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			hasSave = false;
		}
		return hasSave;
	}

    static boolean saveSlot(int slot) {
		boolean flag = true;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(
					buffer);
			if (slot == 1) {
				out.writeLong(System.currentTimeMillis());
				out.writeInt(GameLogic.coins);
				out.writeShort(GameLogic.energy);
				out.writeByte(GameLogic.playable);
				out.writeByte(GameLogic.unlockedSlots);
				out.write(GameLogic.achievements);
				out.writeInt(GameLogic.bestScore);
				for (int i = 0; i < GameLogic.bestScores.length; i++)
					out.writeInt(GameLogic.bestScores[i]);

				for (int j = 0; j < Item.hitCounts.length; j++)
					out.writeInt(Item.hitCounts[j]);

				for (int k = 0; k < Item.totalCounts.length; k++)
					out.writeInt(Item.totalCounts[k]);

				for (int i1 = 0; i1 < Item.roundCounts.length; i1++)
					out.writeInt(Item.roundCounts[i1]);

				out.writeInt(Item.killCount);
				out.writeInt(Item.stageCount);
				

				out.writeBoolean(GameLogic.ready);
				out.writeByte(GameState.musicSetting);
				out.writeByte(GameState.soundSetting); 

				out.writeShort(GameLogic.lastYear);
				out.writeByte(GameLogic.lastMonth);
				out.writeByte(GameLogic.lastDay);
				out.writeShort(GameLogic.todayYear);
				out.writeByte(GameLogic.todayMonth);
				out.writeByte(GameLogic.todayDay);
				out.writeByte(GameLogic.streakDays);

				out.writeShort(GameLogic.secondsCount);
				
			} else {
				
				// With no empty cells and no pending reward, only a false flag is written, so
				// loading this slot finds no game to resume.
				if (GameLogic.emptyCount == 0 && !GameView.rewardPending) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					out.writeInt(GameLogic.score);
					out.writeInt(GameLogic.moves);
					out.writeBoolean(GameLogic.allTasksDone);
					out.write(GameLogic.taskIds);
					out.write(GameLogic.taskProgress);
					out.writeInt(GameLogic.chainCount);
					byte padding[] = new byte[7];
					out.write(padding);
					// heldItem must not be null here; if it is, this throws and the method returns
					// false.
					out.writeByte(GameLogic.heldItem.type);
					out.writeByte(GameLogic.heldItem.level);
					if (GameLogic.nextItem == null) {
						out.writeByte(-1);
					} else {
						out.writeByte(GameLogic.nextItem.type);
						out.writeByte((GameLogic.nextItem.level));
					}
					for (int i2 = 0; i2 < GameLogic.inventory.length; i2++)
						if (GameLogic.inventory[i2] == null) {
							out.writeByte(-1);
						} else {
							out.writeByte(GameLogic.inventory[i2].type);
							out
									.writeByte((GameLogic.inventory[i2].level));
						}

					for (int j2 = 0; j2 < GameLogic.cells.length; j2++) {
						for (int k2 = 0; k2 < GameLogic.cells[j2].length; k2++)
							if (GameLogic.cells[j2][k2] == null) {
								out.writeByte(-1);
							} else {
								out
										.writeByte((GameLogic.cells[j2][k2].type));
								out.writeByte((GameLogic.cells[j2][k2].level));
								out.writeByte((GameLogic.cells[j2][k2].bonus));
							}

					}

				}
			}
			byte data[] = buffer.toByteArray();
			buffer.close();
			out.close();

			try {
				FileOutputStream os = GameActivity.instance.openFileOutput("save_"+slot, Context.MODE_PRIVATE);
				os.write(data);
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
}
