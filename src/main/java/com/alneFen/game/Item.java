/*
 * Represents one merge-board piece as a type and a level, and maps it to its merge size, price,
 * sprite and icon ids. The static counters keep statistics and advance MergeBoard task progress.
 * recordPlaced counts placements. beginEvent resets pendingCounts and stores one merge result,
 * which tallyCounts then adds to mergedCounts and to the matching tasks. recordBuy counts
 * purchases. Every counter update except recordBuy is skipped when MergeBoard.mode is 6.
 */
package com.alneFen.game;

public final class Item
{
	static int[] placedCounts;
	static int flyingKillCount;

	byte type;
    byte level;
    byte bonus;
    byte maxLevel;
    boolean flagged;
    boolean active;
    byte fromIndex;
 
    /**
     * Types 1 and 4 to 7 get 0, since only the types 0, 2 and 3 are listed.
     */
    public static int maxLevelOf(final int type) {
        int result = 0;
        switch (type) {
            case 0: {
                result = 10;
                break;
            }
            case 2: {
                result = 2;
                break;
            }
            case 3: {
                result = 4;
                break;
            }
        }
        return result;
    }
    
    /**
     * The constructor goes through setup, so a new item and a reused one start from the same
     * cleared state.
     */
    public Item(final int type, final int level) {
        this.setup(type, level);
    }
    
    static int[] mergedCounts;
	static int killCount;
	static int[] boughtCounts;
	static int[] pendingCounts;
 	
    public final int mergeSize()
    {
    	// Type 0 at levels 7 to 9 needs 4 to 6 items to merge; everything else needs 3.
    	return this.type != 0 || this.level < 7 || this.level > 9 ? 3 : this.level - 3;
    }
    
    // Base cost by type and level, scaled by MergeBoard.speed percent.
    public static int costOf(final Item item) {
        int cost = 0;
        // A null item costs 0. The multiply is done before the divide, so a type 0 level 2 item
        // (100) at speed 150 costs 100 * 150 / 100 = 150. Rows 1, 4, 6 and 7 hold only zeros.
        if (item != null) {
            cost = ((new int[][] { { 5, 20, 100, 500, 1500, 4500, 15000, 50000, 250000, 2500000, 37500000 }, new int[2], { 50, 2000, 0 }, { 40, 1200, 3600, 0, 0 }, new int[2], { 200 }, new int[1], new int[1] })[item.type][item.level] * MergeBoard.speed) / 100;
        }
        return cost;
    }
    
    public static void recordPlaced(final Item item) {
        if (MergeBoard.mode != 6) {
            int taskId = -1;
            switch (item.type) {
                case 0: {
                    // Only levels 0 to 4 are counted; higher type 0 levels fall through without
                    // changing placedCounts.
                    if (item.level <= 4) {
                        Item.placedCounts[item.level]++;
                        break;
                    }
                    break;
                }
                case 4: {
                    // Type 4 uses placed slots 5 and up. The array has 8 entries, so level 2 is the
                    // highest that fits.
                    Item.placedCounts[item.level + 5]++;
                    if (item.level == 0) {
                        taskId = 9;
                        break;
                    }
                    break;
                }
                case 5: {
                    Item.placedCounts[7]++;
                    taskId = 8;
                    break;
                }
            }
            // Progress is capped at the required count plus one. A byte can then hold it, and one
            // over the target still shows the task as finished.
            if (!MergeBoard.allTasksDone && taskId >= 0) {
                for (int i = 0; i < MergeBoard.taskIds.length; ++i) {
                    if (MergeBoard.taskIds[i] == taskId) {
                        final byte[] taskProgress = MergeBoard.taskProgress;
                        final int index = i;
                        taskProgress[index] = (byte)Math.min(taskProgress[index] + 1, GameScreen.requiredCounts[taskId] + 1);
                    }
                }
            }
        }
    }
    
    /**
     * Must run before tallyCounts, which adds whatever pendingCounts holds. Only one slot is set
     * per call: type 0 from level 3 maps to slot level - 3, type 2 to slot 12, and type 3 to slot
     * level + 7. Other types leave all slots at 0.
     */
    public static void beginEvent(final Item item) {
        for (int i = 0; i < Item.pendingCounts.length; ++i) {
            Item.pendingCounts[i] = 0;
        }
        switch (item.type) {
            case 0:
                if (item.level >= 3) {
                    ++Item.pendingCounts[item.level - 3];
                    break;
                }
                break;
            case 2:
                Item.pendingCounts[12]++;
                break;
            case 3:
                Item.pendingCounts[item.level + 7]++;
                break;
        }
    }
    
   

	/**
	 * pendingCounts is not cleared here. Calling this twice after one beginEvent counts the same
	 * merge twice.
	 */
	public static void tallyCounts() {
		if (MergeBoard.mode != 6) {
			for (int i = 0; i < Item.pendingCounts.length; ++i) {
				Item.mergedCounts[i] += Item.pendingCounts[i];
			}
			if (!MergeBoard.allTasksDone) {
				for (int i = 0; i < MergeBoard.taskIds.length; ++i) {
					// Task 0 takes pending slot 0 (level 3 items), task 1 takes slot 3, task 2
					// slot 4, and task 7 slot 12. Each is capped like recordPlaced.
					switch (MergeBoard.taskIds[i]) {
					case 0:
						byte[] taskProgress = MergeBoard.taskProgress;
						int index = i;
						taskProgress[index] = (byte)Math.min(taskProgress[index] + Item.pendingCounts[0],
								GameScreen.requiredCounts[0] + 1);
						break;
					case 1:
						taskProgress = MergeBoard.taskProgress;
						index = i;
						taskProgress[index] = (byte)Math.min(taskProgress[index] + Item.pendingCounts[3],
								GameScreen.requiredCounts[1] + 1);
						break;
					case 2:
						taskProgress = MergeBoard.taskProgress;
						index = i;
						taskProgress[index] = (byte)Math.min(taskProgress[index] + Item.pendingCounts[4],
								GameScreen.requiredCounts[2] + 1);
						break;
					case 7:
						taskProgress = MergeBoard.taskProgress;
						index = i;
						taskProgress[index] = (byte)Math.min(taskProgress[index] + Item.pendingCounts[12],
								GameScreen.requiredCounts[7] + 1);
						break;
					}
				}
			}
		}
	}
    
    static {
        Item.placedCounts = new int[8];
        Item.mergedCounts = new int[13];
        Item.killCount = 0;
        Item.boughtCounts = new int[13];
        Item.pendingCounts = new int[13];
    }

	/**
	 * Event types -1 and 0 both count the given slot directly. Type 4 shifts the slot by 7. Types
	 * 5 and 7 use fixed slots 9 and 10, and any other type counts nothing.
	 */
	public static void recordBuy(int eventType, int slot) {
		switch (eventType) {
		case -1:
			Item.boughtCounts[slot]++;
			break;
		case 0:
			Item.boughtCounts[slot]++;
			break;
		case 4:
			Item.boughtCounts[slot + 7]++;
			break;
		case 5:
			Item.boughtCounts[9]++;
			break;
		case 7:
			Item.boughtCounts[10]++;
			break;
		}
	}
	    
    /**
     * Rows are indexed by type and columns by level. Their lengths match the costOf table, so any
     * type and level pair that costOf accepts also fits here.
     */
    static byte[][] hintIds = new byte[][] {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1},
        {-1, -1},
        {0xf, 0x10, -1},
        {0xb, 0xc, 0xd, -1, -1},
        {-1, -1},
        {-1},
        {-1},
        {-1}
    };
    
    /**
     * Clears bonus and both flags so an Item can be reused for a new piece. maxLevel is derived
     * again from the type.
     */
    public final void setup(final int type, final int level) {
        this.type = (byte)type;
        this.level = (byte)level;
        this.bonus = 0;
        this.flagged = false;
        this.active = false;
        this.maxLevel = (byte)maxLevelOf(type);
    }
    
    public final int getSpriteId() {
    	// Level 0 uses the base id, and higher levels sit two ids apart, one lower. For type 0,
    	// level 0 gives 54, level 1 gives 55 and level 2 gives 57, before bonus is added.
    	final byte offset = (byte)((this.level == 0) ? 0 : -1);
        int n = -1;
        switch (this.type) {
            case 7: {
                n = 94;
                break;
            }
            case 5: {
                n = 89;
                break;
            }
            case 1: {
                n = 98 + this.level;
                break;
            }
            case 3: {
                if (this.level < 3) {
                	n = 75 + this.level * 2 + this.bonus + offset;
                    break;
                }
                // From level 3 on, type 3 ids rise by one per level instead of two.
                n = 77 + this.level;
                break;
            }
            case 2: {
                n = 51 + this.level + this.bonus;
                break;
            }
            case 0: {
            	n = 54 + this.level * 2 + this.bonus + offset;
                break;
            }
            case 4: {
                n = 92;
                break;
            }
        }
        // Type 6 and any unlisted type return -1.
        return n;
    }
    
    public final int getIconId() {
        int n = -1;
        switch (this.type) {
            case 0: {
                // Levels 6 and above all share id 88.
                n = Math.min(82 + this.level, 88);
                break;
            }
            case 1: {
                n = 90 + this.level;
                break;
            }
            case 4: {
                n = ((this.level == 0) ? 92 : 95);
                break;
            }
            case 5: {
                n = 89;
                break;
            }
            case 7: {
                n = 94;
                break;
            }
        }
        // Types 2, 3 and 6 have no icon and return -1.
        return n;
    }
}
