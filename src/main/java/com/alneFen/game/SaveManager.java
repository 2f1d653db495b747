/*
 * Stores game data in app-private files, serialising each record into an in-memory byte stream
 * first. save_sms holds the raw PayMenu.remainingCounts bytes. Each save_<slot> file holds either
 * the player profile (slot 1: timestamp, coins, statistics, volumes and dates) or, for other
 * slots, a board snapshot (score, tasks, held and next items, inventory and grid cells). Each load
 * method reads fields in exactly the order its save method writes them, so a change to one side
 * must be mirrored on the other. Errors are caught and either ignored or reported through the
 * return value.
 */
package com.alneFen.game;

import com.alneFen.qht.MusicPlayer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class SaveManager {
    static byte saveVersion = 7;

    /**
     * Fills the existing remainingCounts array in place, so PayMenu must have sized it first. A
     * shorter file leaves the remaining entries unchanged, and a missing file keeps the defaults.
     */
    static void loadSms() {
		try {
			FileInputStream is = GameActivity.instance.openFileInput("save_sms");
			DataInputStream dataInputStream = new DataInputStream(is);
			dataInputStream.read(PayMenu.remainingCounts);
			dataInputStream.close();
			is.close();
			return;
		} catch (Exception ignored) {
			return;
		}
	}

    /**
     * Writes one byte per item, replacing the previous file; failures are ignored.
     */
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
    static boolean loadSlot(int slot) {
		boolean hasSave;
		try {
			FileInputStream is = GameActivity.instance.openFileInput("save_" + slot);
			
			DataInputStream dataInputStream = new DataInputStream(is);
		
			if (slot == 1) {
				// A zero timestamp means no profile fields follow; saveSlot writes the current
				// time here.
				MergeBoard.lastEnergyTime = dataInputStream.readLong();
				if (MergeBoard.lastEnergyTime != 0L) {
					MergeBoard.coins = dataInputStream.readInt();
					MergeBoard.energy = dataInputStream.readShort();
					MergeBoard.playable = dataInputStream.readByte();
					MergeBoard.unlockedSlots = dataInputStream.readByte();
					
					// read fills the existing array, so its length must match the one that was
					// written.
					dataInputStream.read(MergeBoard.achievements);
		
					MergeBoard.bestScore = dataInputStream.readInt();
					for (int i = 0; i < MergeBoard.bestScores.length; i++)
						MergeBoard.bestScores[i] = dataInputStream.readInt();
		
					for (int i = 0; i < Item.placedCounts.length; i++)
						Item.placedCounts[i] = dataInputStream.readInt();
		
					for (int i = 0; i < Item.mergedCounts.length; i++)
						Item.mergedCounts[i] = dataInputStream.readInt();
		
					for (int i = 0; i < Item.boughtCounts.length; i++)
						Item.boughtCounts[i] = dataInputStream.readInt();
						
					Item.killCount = dataInputStream.readInt();
		
					Item.flyingKillCount = dataInputStream.readInt();
		
					MergeBoard.ready = dataInputStream.readBoolean();
		
					MusicPlayer.musicVolume = dataInputStream.readByte();
					MusicPlayer.soundVolume = dataInputStream.readByte();
					MergeBoard.lastYear = dataInputStream.readShort();
					MergeBoard.lastMonth = dataInputStream.readByte();
					MergeBoard.lastDay = dataInputStream.readByte();
					MergeBoard.todayYear = dataInputStream.readShort();
					MergeBoard.todayMonth = dataInputStream.readByte();
					MergeBoard.todayDay = dataInputStream.readByte();
					MergeBoard.streakDays = dataInputStream.readByte();
					MergeBoard.secondsCount = dataInputStream.readShort();
				}
				hasSave = false;
			} else {
				// A false flag means an empty snapshot: nothing else is read and false is
				// returned.
				hasSave = dataInputStream.readBoolean();
				
				if (hasSave) {
					MergeBoard.score = dataInputStream.readInt();
					MergeBoard.moves = dataInputStream.readInt();
					MergeBoard.allTasksDone = dataInputStream.readBoolean();
					dataInputStream.read(MergeBoard.taskIds);
					dataInputStream.read(MergeBoard.taskProgress);
					MergeBoard.chainCount = dataInputStream.readInt();
					// Skips the 7 padding bytes saveSlot writes after chainCount.
					dataInputStream.skip(7L);
					byte type = dataInputStream.readByte();
					byte itemLevel = dataInputStream.readByte();
		
					// The held item is always stored as type then level, with no empty marker.
					MergeBoard.heldItem = new Item(type,itemLevel);
					type = dataInputStream.readByte();
					// readByte is signed, so the -1 written for an empty slot reads back as -1;
					// otherwise a level byte follows.
					if (type != -1) {
						itemLevel = dataInputStream.readByte();
						MergeBoard.nextItem = new Item(type,itemLevel);
					} else {
						MergeBoard.nextItem = null;
					}
		
					for (int i = 0; i < MergeBoard.inventory.length; i++) {
						type = dataInputStream.readByte();
						if (type != -1) {
							itemLevel = dataInputStream.readByte();
							MergeBoard.inventory[i] = new Item(type,itemLevel);
						} else {
							MergeBoard.inventory[i] = null;
						}
					}
		
					// Grid cells carry a bonus byte after type and level, unlike inventory
					// entries.
					for (int row = 0; row < MergeBoard.cells.length; row++) {
						for (int col = 0; col < MergeBoard.cells[row].length; col++) {
							type = dataInputStream.readByte();
							if (type != -1) {
								itemLevel = dataInputStream.readByte();
								byte bonus = dataInputStream.readByte();
								MergeBoard.cells[row][col] = new Item(type,itemLevel);
								MergeBoard.cells[row][col].bonus = (bonus );
							} else {
								MergeBoard.cells[row][col] = null;
							}
						}
					}
		
				}
			}
			
			dataInputStream.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing file, reports no save, while fields read before the
			// error keep their new values.
			hasSave = false;
		}
		return hasSave;
	}

    static boolean saveSlot(int slot) {
		boolean flag = true;
		try {
			// The whole record is built in memory before the file is opened, so a failure while
			// serialising leaves the existing file untouched.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(
					buffer);
			if (slot == 1) {
				// A nonzero time marks the profile as present for loadSlot.
				out.writeLong(System.currentTimeMillis());
				out.writeInt(MergeBoard.coins);
				out.writeShort(MergeBoard.energy);
				out.writeByte(MergeBoard.playable);
				out.writeByte(MergeBoard.unlockedSlots);
				out.write(MergeBoard.achievements);
				out.writeInt(MergeBoard.bestScore);
				for (int i = 0; i < MergeBoard.bestScores.length; i++)
					out.writeInt(MergeBoard.bestScores[i]);

				for (int j = 0; j < Item.placedCounts.length; j++)
					out.writeInt(Item.placedCounts[j]);

				for (int k = 0; k < Item.mergedCounts.length; k++)
					out.writeInt(Item.mergedCounts[k]);

				for (int i1 = 0; i1 < Item.boughtCounts.length; i1++)
					out.writeInt(Item.boughtCounts[i1]);

				out.writeInt(Item.killCount);
				out.writeInt(Item.flyingKillCount);
				

				out.writeBoolean(MergeBoard.ready);
				out.writeByte(MusicPlayer.musicVolume);
				out.writeByte(MusicPlayer.soundVolume); 

				out.writeShort(MergeBoard.lastYear);
				out.writeByte(MergeBoard.lastMonth);
				out.writeByte(MergeBoard.lastDay);
				out.writeShort(MergeBoard.todayYear);
				out.writeByte(MergeBoard.todayMonth);
				out.writeByte(MergeBoard.todayDay);
				out.writeByte(MergeBoard.streakDays);

				out.writeShort(MergeBoard.secondsCount);
				
			} else {
				
				// When MergeBoard.emptyCount is 0 and no reward is pending, only false is written,
				// which loadSlot reads as no save.
				if (MergeBoard.emptyCount == 0 && !GameView.rewardPending) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					out.writeInt(MergeBoard.score);
					out.writeInt(MergeBoard.moves);
					out.writeBoolean(MergeBoard.allTasksDone);
					out.write(MergeBoard.taskIds);
					out.write(MergeBoard.taskProgress);
					out.writeInt(MergeBoard.chainCount);
					// Seven zero bytes keep the layout loadSlot expects; it skips them.
					byte padding[] = new byte[7];
					out.write(padding);
					// heldItem must not be null here, since it has no empty marker.
					out.writeByte(MergeBoard.heldItem.type);
					out.writeByte(MergeBoard.heldItem.level);
					if (MergeBoard.nextItem == null) {
						// -1 marks an empty next item, inventory slot or cell, and no level
						// follows it.
						out.writeByte(-1);
					} else {
						out.writeByte(MergeBoard.nextItem.type);
						out.writeByte((MergeBoard.nextItem.level));
					}
					for (int i2 = 0; i2 < MergeBoard.inventory.length; i2++)
						if (MergeBoard.inventory[i2] == null) {
							out.writeByte(-1);
						} else {
							out.writeByte(MergeBoard.inventory[i2].type);
							out
									.writeByte((MergeBoard.inventory[i2].level));
						}

					for (int j2 = 0; j2 < MergeBoard.cells.length; j2++) {
						for (int k2 = 0; k2 < MergeBoard.cells[j2].length; k2++)
							if (MergeBoard.cells[j2][k2] == null) {
								out.writeByte(-1);
							} else {
								out
										.writeByte((MergeBoard.cells[j2][k2].type));
								out.writeByte((MergeBoard.cells[j2][k2].level));
								out.writeByte((MergeBoard.cells[j2][k2].bonus));
							}

					}

				}
			}
			byte data[] = buffer.toByteArray();
			buffer.close();
			out.close();

			try {
				FileOutputStream os = GameActivity.instance.openFileOutput("save_"+slot, Context.MODE_PRIVATE);
				// finally closes the file even if the write throws; any failure makes the method
				// return false.
				try {
					os.write(data);
				} finally {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}
}
