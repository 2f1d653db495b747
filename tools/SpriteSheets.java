/*
 * Draws a placeholder for every sprite in the static SHEETS table and writes them out as the two
 * sprite packs plus the two splash images. The static block registers each sprite once through add
 * or addHd. main then calls writePack once per resolution, and writePack renders every Sheet
 * through png, which uses tile for the board sheets, frame for the rest, and drawWord for labels.
 * Both packs hold the same ids in the same order, so they differ only in frame sizes.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art: the sprite packs images.dat (320x480) and images_hd.dat (480x800 and
 * up), and the splash cp.png / cp_hd.png. Every frame is one solid shape, with a word on buttons
 * and labels. Run: java tools/SpriteSheets.java src/main/assets
 *
 * Pack format, as ImageLoader reads it: a big-endian short count, then per sprite a short id and
 * an int cumulative end offset, then each sprite's PNG bytes without the 8-byte signature and
 * without the last 8 bytes (IEND and its CRC).
 */
public class SpriteSheets {
    /**
     * How frame draws each shape: FILL fills the rectangle, and PANEL and ROUND draw a rounded box
     * with a darker border, PANEL with rounder corners. CIRCLE is an oval filling the frame, LEFT
     * and DOWN are triangles pointing that way, and OUTLINE is an open square for opaque colours.
     * TEXT draws only the word, and DIGITS is a row of frames labelled with their index.
     */
    enum Shape { FILL, PANEL, ROUND, CIRCLE, LEFT, DOWN, OUTLINE, TEXT, DIGITS }

    /** One sprite: cols x rows frames of fw x fh at 320x480 (hw x hh at 480x800). */
    record Sheet(int id, int cols, int rows, int fw, int fh, int hw, int hh, Shape shape, int[] colors, String[] words) {}

    /**
     * Filled once by the static block. The list order is the order in which sprites are written
     * into both packs, and ids are written as given, with no sorting or duplicate check.
     */
    static final List<Sheet> SHEETS = new ArrayList<>();

    /**
     * Derives the large size as 1.5 times the small one with integer division: 50x50 becomes
     * 75x75, and 25 becomes 37.
     */
    static void add(int id, int cols, int rows, int fw, int fh, Shape shape, int[] colors, String... words) {
        SHEETS.add(new Sheet(id, cols, rows, fw, fh, fw * 3 / 2, fh * 3 / 2, shape, colors, words));
    }

    /**
     * Used where the large size is not 1.5 times the small one, as for full-screen sprites that go
     * from 320x480 to 480x800 rather than 480x720.
     */
    static void addHd(int id, int cols, int rows, int fw, int fh, int hw, int hh, Shape shape, int[] colors, String... words) {
        SHEETS.add(new Sheet(id, cols, rows, fw, fh, hw, hh, shape, colors, words));
    }

    /**
     * Gathers colours into an array. png cycles through it by frame index, so one colour serves
     * every frame and two colours alternate between frames.
     */
    static int[] c(int... argb) {
        return argb;
    }

    // Colours: dark panels carry the game's light text, light boards its dark text.
    static final int DARK = 0xFF5A3A1E, LIGHT = 0xFFE8CF98, GREEN = 0xFF3E9B43,
            GREEN_DOWN = 0xFF1F5E24, RED = 0xFFC0392B, RED_DOWN = 0xFF7A1F16, BLUE = 0xFF2E6DB4,
            BLUE_DOWN = 0xFF183F6E, ORANGE = 0xFFF39C12, GOLD = 0xFFF2C230, GREY = 0xFF808080;
    /**
     * Indexed by building level from 0 to 10. Sprite 54 uses entry 0, the loop for ids 55 to 74
     * uses entries 1 to 10, and the circles 82 to 88 use entries 0 to 6.
     */
    static final int[] BUILDINGS = {0xFF7CCF5A, 0xFF3FA34D, 0xFF2E7D32, 0xFFC8A040, 0xFF9C6B30, 0xFFB5533C,
            0xFF6B7FA8, 0xFF8E5BB5, 0xFFD46AA0, 0xFFB0B8C0, 0xFFF2C230};

    static {
        // Sprite 0 is a full-screen fill, hence addHd with 480x800 for the large pack.
        addHd(0, 1, 1, 320, 480, 480, 800, Shape.FILL, c(0xFF5E9A4A));
        add(1, 1, 1, 280, 400, Shape.PANEL, c(DARK));
        add(2, 1, 1, 280, 420, Shape.PANEL, c(0xFF4A3A5A));
        add(3, 1, 1, 280, 360, Shape.PANEL, c(DARK));
        add(4, 1, 1, 24, 24, Shape.CIRCLE, c(0xFFFFE040), "E");
        add(5, 1, 1, 100, 30, Shape.PANEL, c(0xFF3A2A1A));
        add(6, 1, 1, 50, 50, Shape.PANEL, c(0xFFB08850));
        add(7, 1, 1, 280, 40, Shape.PANEL, c(LIGHT));
        add(8, 1, 1, 280, 80, Shape.PANEL, c(DARK));
        add(9, 1, 1, 260, 330, Shape.PANEL, c(LIGHT));
        add(10, 1, 1, 270, 290, Shape.PANEL, c(LIGHT));
        // Two rows with two colours: frame 0 is orange and frame 1 dark, since colours cycle by
        // frame.
        add(11, 1, 2, 220, 36, Shape.ROUND, c(ORANGE, 0xFF4A2E16));
        add(12, 1, 1, 120, 30, Shape.ROUND, c(0xFF3A2A1A));
        // TEXT frames keep a transparent background and draw the word itself in the given colour.
        add(13, 1, 5, 90, 25, Shape.TEXT, c(0xFFFFFFFF), "MOVES", "BONUS", "LEVEL", "RANK", "HOUSES");
        add(14, 1, 1, 220, 4, Shape.FILL, c(0xFF3A2410));
        add(15, 1, 1, 40, 10, Shape.CIRCLE, c(0x80000000));
        add(16, 1, 1, 30, 30, Shape.CIRCLE, c(GREEN), "OK");
        add(17, 1, 1, 24, 24, Shape.CIRCLE, c(GOLD), "$");
        add(18, 1, 2, 80, 30, Shape.ROUND, c(BLUE, BLUE_DOWN), "PAY", "PAY");
        add(19, 2, 2, 60, 30, Shape.ROUND, c(GREEN, RED, GREEN_DOWN, RED_DOWN), "OK", "BACK", "OK", "BACK");
        // Frames run row by row, so in this 2x5 grid frame 7, RESULT, sits in column 1, row 3.
        int title = 0xFF3A2410;
        // frame 7 (RESULT) lies on the dark result panel, the others on the light title bar
        add(20, 2, 5, 120, 30, Shape.TEXT, c(title, title, title, title, title, title, title, 0xFFFFE070, title, title),
                "MENU", "SHOP", "STATS", "PURCHASE", "HELP",
                "TASKS", "ABOUT", "RESULT", "SETTINGS", "RECIPES");
        // Shared by sprites 21 and 22, which differ only in text colour. The "-" entries give
        // blank frames because frame draws no word for "-".
        String[] menuWords = {"FEATURES", "+2000 COINS", "TASKS", "STORE +1", "STATS", "-", "HELP", "x2 SCORE",
                "SETTINGS", "ALL TOWNS", "TO TOWN", "x2 COINS"};
        add(21, 2, 6, 100, 24, Shape.TEXT, c(0xFFFFFFFF), menuWords);
        add(22, 2, 6, 100, 24, Shape.TEXT, c(0xFF2A1A08), menuWords);
        add(23, 1, 1, 90, 25, Shape.TEXT, c(0xFFFFFFFF), "TOTAL");
        add(24, 1, 1, 100, 25, Shape.TEXT, c(0xFFFFFFFF), "BEST");
        add(25, 1, 1, 300, 100, Shape.PANEL, c(0xFFF5E6BE));
        add(26, 1, 1, 20, 20, Shape.CIRCLE, c(GOLD), "Lv");
        // DIGITS sheets take no words; png labels their ten frames 0 to 9.
        add(27, 10, 1, 12, 16, Shape.DIGITS, c(0xFFFFFFFF));
        add(28, 1, 1, 60, 25, Shape.TEXT, c(0xFFFFFFFF), "SCORE");
        add(29, 10, 1, 16, 24, Shape.DIGITS, c(0xFFFFE070));
        add(30, 2, 1, 60, 50, Shape.ROUND, c(BLUE, BLUE_DOWN), "SHOP", "SHOP");
        add(31, 1, 1, 40, 40, Shape.ROUND, c(0xC0404040), "LOCK");
        add(32, 2, 1, 60, 50, Shape.ROUND, c(GREEN, GREEN_DOWN), "MENU", "MENU");
        add(33, 1, 1, 20, 16, Shape.DOWN, c(0xFFFFE040));
        // The first two colours are opaque, so frames 0 and 1 become 3-pixel open squares. The
        // third has alpha 0x80, so frame 2 is a filled translucent square.
        addHd(34, 3, 1, 47, 47, 70, 70, Shape.OUTLINE, c(0xFFFFE040, 0xFF40FF40, 0x80FFFFFF));
        // The banner's close button is added in png, not here.
        addHd(35, 1, 1, 280, 333, 420, 500, Shape.PANEL, c(0xFF5B2C6F), "UNLIMITED ENERGY");
        String[] bottomWords = {"FEATURES", "STATS", "-", "RECIPES"};
        add(36, 4, 1, 80, 80, Shape.ROUND, c(ORANGE), bottomWords);
        add(37, 4, 1, 80, 80, Shape.ROUND, c(0xFF8A5A2A), bottomWords);
        add(38, 2, 1, 50, 50, Shape.ROUND, c(0xFFB0B0B0, GREY), "LOCK", "LOCK");
        int[] townColors = {0xFFE67E22, 0xFFD0E8F0, 0xFFF1C40F, 0xFF7D3C98, 0xFF2980B9, 0xFFC0392B, 0xFF27AE60};
        // Ids 39 to 45, each with frame 0 white and frame 1 in the town colour, both labelled GO.
        // readableOn counts white as light, so frame 0 gets black text.
        for (int town = 0; town < 7; town++) {
            add(39 + town, 2, 1, 50, 24, Shape.ROUND, c(0xFFFFFFFF, townColors[town]), "GO", "GO");
        }
        String[] townWords = {"NOVICE", "PLAIN", "HARMONY", "PLENTY", "HORROR", "THUNDER", "DOOM"};
        // Seven rows with one town name each, in a dark translucent version (46) and a gold one
        // (47).
        add(46, 1, 7, 90, 20, Shape.ROUND, c(0xC0202020), townWords);
        add(47, 1, 7, 90, 20, Shape.ROUND, c(0xFFFFD040), townWords);
        // The 18 colours from tiles fill the 6x3 grid, and png draws these two ids through tile
        // instead of frame.
        addHd(48, 6, 3, 47, 47, 70, 70, Shape.FILL, tiles(0xFF8BC34A, 0xFF6E9E3A));
        addHd(49, 6, 3, 47, 47, 70, 70, Shape.FILL, tiles(0xFFE8F4FA, 0xFFB8D4E0));
        addHd(50, 1, 1, 94, 94, 140, 140, Shape.CIRCLE, c(0xFF3A8FD0), "LAKE");
        add(51, 1, 1, 40, 44, Shape.ROUND, c(0xFF8D8D8D), "R");
        add(52, 1, 1, 40, 44, Shape.ROUND, c(0xFF5A5A5A), "RR");
        // Two colours plus a word ending in "*" mark an outlined variant: png fills with the first
        // colour and draws a 3-pixel border in the second.
        add(53, 1, 1, 40, 44, Shape.ROUND, c(0xFF5A5A5A, 0xFFFFFFFF), "RR*");
        add(54, 1, 1, 40, 44, Shape.ROUND, c(BUILDINGS[0]), "1");
        // Level 1 gives ids 55 ("2") and 56 ("2*"), and level 10 gives 73 ("11") and 74 ("11*").
        // Together with sprite 54, every id from 54 to 74 is filled.
        for (int level = 1; level <= 10; level++) {
            add(53 + level * 2, 1, 1, 40, 44, Shape.ROUND, c(BUILDINGS[level]), "" + (level + 1));
            add(54 + level * 2, 1, 1, 40, 44, Shape.ROUND, c(BUILDINGS[level], 0xFFFFFFFF), (level + 1) + "*");
        }
        add(75, 1, 1, 40, 44, Shape.ROUND, c(0xFF707070), "T");
        add(76, 1, 1, 40, 44, Shape.ROUND, c(0xFFA8A8A8), "S");
        add(77, 1, 1, 40, 44, Shape.ROUND, c(0xFFA8A8A8, 0xFFFFFFFF), "S*");
        add(78, 1, 1, 40, 44, Shape.ROUND, c(0xFFE0B020), "G");
        add(79, 1, 1, 40, 44, Shape.ROUND, c(0xFFE0B020, 0xFFFFFFFF), "G*");
        add(80, 1, 1, 40, 44, Shape.ROUND, c(0xFFB07030), "$");
        add(81, 1, 1, 40, 44, Shape.ROUND, c(0xFFD08020), "$$");
        // Ids 82 to 88, labelled 1 to 7, in the first seven building colours.
        for (int level = 0; level <= 6; level++) {
            add(82 + level, 1, 1, 36, 36, Shape.CIRCLE, c(BUILDINGS[level]), "" + (level + 1));
        }
        add(89, 1, 1, 36, 36, Shape.CIRCLE, c(0xFF40E0E0), "C");
        add(90, 1, 1, 36, 36, Shape.CIRCLE, c(0xFF7A4FA0), "Z");
        add(91, 1, 1, 36, 36, Shape.CIRCLE, c(0xFF4FA07A), "FZ");
        add(92, 1, 1, 36, 36, Shape.CIRCLE, c(0xFF303030), "B");
        add(93, 1, 1, 36, 36, Shape.CIRCLE, c(0xFFFFE040), "+E");
        add(94, 1, 1, 36, 36, Shape.CIRCLE, c(0xFFA0703A), "SH");
        add(95, 1, 1, 36, 36, Shape.CIRCLE, c(0xFF802020), "BB");
        add(96, 1, 1, 36, 36, Shape.CIRCLE, c(0xFF2E86C1), "RE");
        add(97, 1, 1, 36, 36, Shape.CIRCLE, c(0xFF17A589), "RF");
        // Three colours cycle over seven frames, so frame 3 repeats frame 0's colour.
        add(98, 7, 1, 40, 44, Shape.ROUND, c(0xFF7A4FA0, 0xFF8A5FB0, 0xFF6A3F90), "Z", "Z", "Z", "Z", "Z", "Z", "Z");
        add(99, 8, 1, 40, 44, Shape.ROUND, c(0xFF4FA07A, 0xFF5FB08A, 0xFF3F906A), "FZ", "FZ", "FZ", "FZ", "FZ", "FZ", "FZ", "FZ");
        addHd(100, 1, 1, 320, 480, 480, 800, Shape.FILL, c(0xFF1E2A44));
        // Two left-pointing triangles, yellow then orange.
        add(101, 2, 1, 30, 40, Shape.LEFT, c(0xFFFFE040, ORANGE));
        add(102, 1, 1, 160, 8, Shape.ROUND, c(GOLD));
        add(103, 1, 1, 240, 80, Shape.ROUND, c(0xFFE67E22), "PUZZLE");
        add(104, 1, 1, 240, 80, Shape.ROUND, c(0xFFEB984E), "PUZZLE");
        add(105, 1, 1, 240, 80, Shape.ROUND, c(0xFFD35400), "PUZZLE");
        add(106, 1, 1, 30, 30, Shape.CIRCLE, c(0xFFFFFFFF));
        add(107, 1, 1, 30, 30, Shape.CIRCLE, c(0xFFB0B0B0));
        add(108, 1, 1, 30, 30, Shape.CIRCLE, c(0xFF707070));
        add(109, 1, 1, 8, 8, Shape.CIRCLE, c(0xFFFFFFFF));
        addHd(110, 1, 1, 320, 480, 480, 800, Shape.FILL, c(0xFF6B8E3A));
        addHd(111, 1, 1, 320, 480, 480, 800, Shape.FILL, c(0xFF9FB8C8));
        add(112, 2, 1, 50, 50, Shape.ROUND, c(0xFF8E44AD, 0xFF5B2C6F), "LIST", "LIST");
        add(113, 1, 1, 60, 60, Shape.CIRCLE, c(0xFFE67E22));
        add(114, 1, 1, 240, 290, Shape.PANEL, c(0xFF6A5A7A));
        add(115, 1, 1, 220, 180, Shape.PANEL, c(0xFF2A2030));
        add(116, 1, 1, 240, 40, Shape.PANEL, c(0xFF4A3A5A));
        add(117, 1, 1, 100, 30, Shape.PANEL, c(0xFF2A1A0A));
        add(118, 1, 1, 80, 30, Shape.PANEL, c(0xFF2A1A0A));
        // Sprites 119 and 120 are drawn identically: three frames in pale yellow, gold and orange.
        add(119, 3, 1, 40, 40, Shape.CIRCLE, c(0xFFFFF080, GOLD, ORANGE));
        add(120, 3, 1, 40, 40, Shape.CIRCLE, c(0xFFFFF080, GOLD, ORANGE));
        // The "-" entries leave frames 1 and 5 blank in both 121 and 122.
        String[] entryWords = {"START", "-", "HELP", "ABOUT", "SETTINGS", "-", "EXIT"};
        add(121, 1, 7, 160, 40, Shape.ROUND, c(0xFF2E6DB4), entryWords);
        add(122, 1, 7, 160, 40, Shape.ROUND, c(ORANGE), entryWords);
        add(123, 1, 2, 60, 30, Shape.ROUND, c(GREEN, GREEN_DOWN), "BUY", "BUY");
        add(124, 1, 1, 40, 40, Shape.ROUND, c(0xFF2E6DB4), "VOL");
        add(125, 1, 2, 160, 12, Shape.ROUND, c(0xFF2A1A0A, 0xFF40C040));
        add(126, 1, 1, 20, 20, Shape.CIRCLE, c(0xFFFFFFFF));
        add(127, 1, 1, 280, 360, Shape.PANEL, c(DARK));
        add(128, 1, 2, 90, 25, Shape.ROUND, c(0xFF7A4A1A, 0xFF1A6A3A));
        add(129, 1, 1, 90, 25, Shape.ROUND, c(0xFF1A4A7A));
        add(130, 1, 1, 250, 100, Shape.PANEL, c(0xFF2A1A0A));
        // Ids 131 to 135, 70x70 and so 105x105 in the large pack.
        String[] ranks = {"S", "A", "B", "C", "D"};
        int[] rankColors = {0xFFE74C3C, 0xFFE67E22, 0xFFF1C40F, 0xFF27AE60, 0xFF7F8C8D};
        for (int rank = 0; rank < 5; rank++) {
            add(131 + rank, 1, 1, 70, 70, Shape.CIRCLE, c(rankColors[rank]), ranks[rank]);
        }
        // effect frames (EffectManager.animFrames): sized so each frame's pivot lands on it
        for (int frame = 0; frame < 19; frame++) {
            // Ids 136 to 154. Frame 0 is 34x34 (64x63 large) and frame 18 is 70x52 (118x99 large);
            // the large sizes are given directly because they are not 1.5 times the small ones.
            addHd(136 + frame, 1, 1, 34 + frame * 2, 34 + frame, 64 + frame * 3, 63 + frame * 2, Shape.CIRCLE, c(0xC0D8C8A0));
        }
        for (int frame = 0; frame < 5; frame++) {
            // Ids 155 to 159 share one size: 58x48, or 88x72 large.
            addHd(155 + frame, 1, 1, 58, 48, 88, 72, Shape.CIRCLE, c(0xC0A0703A));
        }
        add(160, 1, 1, 16, 16, Shape.CIRCLE, c(0xFFFF6060));
        add(161, 1, 1, 16, 16, Shape.CIRCLE, c(0xFFFFFF60));
        add(162, 1, 1, 16, 16, Shape.CIRCLE, c(0xFF60A0FF));
        // Ids 163 to 170 grow from 40x20 to 54x27.
        for (int cloud = 0; cloud < 8; cloud++) {
            add(163 + cloud, 1, 1, 40 + cloud * 2, 20 + cloud, Shape.CIRCLE, c(0xB0FFFFFF));
        }
        // Ids 171 to 174 are four identical down arrows.
        for (int frame = 0; frame < 4; frame++) {
            add(171 + frame, 1, 1, 30, 30, Shape.DOWN, c(0xFFFFE040));
        }
        // The highest id in the table. Every id from 0 to 175 is added once, so each pack holds
        // 176 sprites.
        add(175, 1, 1, 120, 50, Shape.ROUND, c(0xFF40C040), "BUY");
    }

    /** Board tiles: every frame a grass square, the corner piece (5) a small corner, 17 an occupied cell. */
    static int[] tiles(int open, int taken) {
        // One colour per frame of the 6x3 board sheets.
        int[] colors = new int[18];
        Arrays.fill(colors, open);
        colors[5] = 0;
        // Frame 17, the last one, gets the occupied colour.
        colors[17] = taken;
        return colors;
    }

    public static void main(String[] args) throws Exception {
        // With no argument, the files go to src/main/assets relative to the working directory.
        File dir = new File(args.length > 0 ? args[0] : "src/main/assets");
        writePack(new File(dir, "images.dat"), false);
        writePack(new File(dir, "images_hd.dat"), true);
        // The splash images are written as ordinary PNG files outside either pack, with their
        // signature and end chunk intact.
        ImageIO.write(frame(240, 120, Shape.PANEL, 0xFF2E6DB4, "SPLASH"), "png", new File(dir, "cp.png"));
        ImageIO.write(frame(360, 180, Shape.PANEL, 0xFF2E6DB4, "SPLASH"), "png", new File(dir, "cp_hd.png"));
    }

    /**
     * The index goes straight to the file while the trimmed PNG data collects in memory. Each
     * index entry needs the running data length, and the data can only follow once the whole index
     * is written.
     */
    static void writePack(File file, boolean hd) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(new FileOutputStream(file));
        index.writeShort(SHEETS.size());
        for (Sheet sheet : SHEETS) {
            byte[] png = png(sheet, hd);
            // Skips the 8-byte signature and drops the final 8 bytes, so a 1000-byte PNG leaves
            // 984 bytes, from offset 8 to 991.
            data.write(png, 8, png.length - 16);
            index.writeShort(sheet.id());
            // The offset marks where this sprite ends in the data section. Sprites of 500 and 300
            // bytes get offsets 500 and 800, and each sprite starts where the previous one ended.
            index.writeInt(data.size());
        }
        // The data follows right after the index, which with 176 sprites takes 2 + 176 × 6 = 1058
        // bytes.
        data.writeTo(index);
        index.close();
    }

    static byte[] png(Sheet s, boolean hd) throws Exception {
        // The frame size depends on the pack, and the sheet holds cols × rows frames, so sprite 19
        // is 120x60 small and 180x90 large.
        int fw = hd ? s.hw() : s.fw(), fh = hd ? s.hh() : s.fh();
        BufferedImage sheet = new BufferedImage(fw * s.cols(), fh * s.rows(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < s.cols() * s.rows(); i++) {
            // Colours cycle by frame index. Missing words become empty, and frame draws those
            // frames without a label.
            int color = s.colors()[i % s.colors().length];
            String word = s.words().length > i ? s.words()[i] : "";
            // Sprite 35 has one frame, so it is drawn at the origin.
            if (s.id() == 35) {
                // the banner's close button, where PayMenu.onTouch looks for it
                int size = fh / 8;
                g.drawImage(frame(fw, fh, s.shape(), color, word), 0, 0, null);
                // At 280x333 the button is 41 pixels wide at (231, 11); at 420x500 it is 62 pixels
                // wide at (347, 16).
                g.drawImage(frame(size, size, Shape.CIRCLE, RED, "X"), fw * 377 / 456, fh * 18 / 542, null);
            } else if (s.id() == 48 || s.id() == 49) {
                // Board tiles are placed row by row, with frame i at column i % cols and row i /
                // cols.
                g.drawImage(tile(fw, fh, color, i), (i % s.cols()) * fw, (i / s.cols()) * fh, null);
            } else if (s.shape() == Shape.DIGITS) {
                // Digits are placed along row 0 only, which fits sprites 27 and 29, both a single
                // row of ten.
                g.drawImage(frame(fw, fh, Shape.TEXT, color, "" + i), i * fw, 0, null);
            } else {
                // The outline colour is used only with exactly two colours and a starred word. The
                // fill then always takes the first colour, so sprite 56 is BUILDINGS[1] with a
                // white border rather than plain white.
                int outline = s.colors().length == 2 && word.endsWith("*") ? s.colors()[1] : 0;
                if (outline != 0) {
                    color = s.colors()[0];
                }
                BufferedImage f = frame(fw, fh, s.shape(), color, word);
                if (outline != 0) {
                    Graphics2D fg = f.createGraphics();
                    fg.setColor(new Color(outline, true));
                    fg.setStroke(new BasicStroke(3));
                    // The border is inset by 1 with a 3-pixel stroke, and its corner arcs are a
                    // quarter of each side: 10x11 for a 40x44 frame.
                    fg.drawRoundRect(1, 1, fw - 3, fh - 3, fw / 4, fh / 4);
                }
                g.drawImage(f, (i % s.cols()) * fw, (i / s.cols()) * fh, null);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", out);
        return out.toByteArray();
    }

    /**
     * Frame 5 fills only a top-left square a sixth of the tile's size (7x7 at 47, 11x11 at 70) and
     * leaves the rest transparent. Every other frame is filled and given a faint dark 1-pixel
     * edge.
     */
    static BufferedImage tile(int w, int h, int color, int frame) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (frame == 5) {
            g.setColor(new Color(0xFF4E7A2A, true));
            g.fillRect(0, 0, w / 6, h / 6);
        } else {
            g.setColor(new Color(color, true));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(0x30000000, true));
            g.drawRect(0, 0, w - 1, h - 1);
        }
        return img;
    }

    static BufferedImage frame(int w, int h, Shape shape, int color, String word) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Color fill = new Color(color, true);
        // Each darker() call scales the colour channels by 0.7, so the border is about half as
        // bright as the fill.
        Color edge = fill.darker().darker();
        g.setColor(fill);
        switch (shape) {
            case FILL -> g.fillRect(0, 0, w, h);
            case PANEL, ROUND -> {
                // Corner arcs are capped at half the shorter side. Sprite 102, at 160x8, gets an
                // arc of 4, while a 220x36 button gets 14 and a large panel 24.
                int arc = Math.min(Math.min(w, h) / 2, shape == Shape.PANEL ? 24 : 14);
                g.fillRoundRect(0, 0, w, h, arc, arc);
                g.setColor(edge);
                g.setStroke(new BasicStroke(2));
                // The 2-pixel border is inset by 1 so it stays inside the image.
                g.drawRoundRect(1, 1, w - 3, h - 3, arc, arc);
            }
            case CIRCLE -> g.fillOval(0, 0, w, h);
            case LEFT -> g.fillPolygon(new int[] {0, w, w}, new int[] {h / 2, 0, h}, 3);
            case DOWN -> g.fillPolygon(new int[] {0, w, w / 2}, new int[] {0, 0, h}, 3);
            case OUTLINE -> {
                // Only a fully opaque colour gives the open square; any translucent colour fills
                // the frame.
                if ((color >>> 24) == 0xFF) {
                    g.setStroke(new BasicStroke(3));
                    g.drawRect(2, 2, w - 5, h - 5);
                } else {
                    g.fillRect(0, 0, w, h);
                }
            }
            default -> { }
        }
        // A word is drawn when it is present and not "-". TEXT frames always go through drawWord
        // in their own colour, while other shapes get a contrasting black or white.
        if (!word.isEmpty() && !word.equals("-") || shape == Shape.TEXT) {
            drawWord(g, word, w, h, shape == Shape.TEXT ? fill : readableOn(color));
        }
        g.dispose();
        return img;
    }

    /**
     * Weighs red, green and blue by 299, 587 and 114, the luma weights scaled by 1000. A colour
     * counts as light when the sum is above 140000 and its alpha exceeds 0x80. LIGHT (232, 207,
     * 152) gives 208205 and black text; GREEN (62, 155, 67) gives 117161 and white text.
     */
    static Color readableOn(int color) {
        int r = color >> 16 & 255, gr = color >> 8 & 255, b = color & 255;
        boolean light = (color >>> 24) > 0x80 && r * 299 + gr * 587 + b * 114 > 140000;
        return light ? Color.BLACK : Color.WHITE;
    }

    /** The largest bold size up to 60% of the height that fits the width, centred. */
    static void drawWord(Graphics2D g, String word, int w, int h, Color color) {
        // Starts at 60% of the height, with a minimum of 6, and shrinks one point at a time while
        // the word is wider than the frame less 4 pixels. A 24-pixel-high frame starts at 14.
        int size = Math.max(6, h * 3 / 5);
        Font font;
        FontMetrics fm;
        do {
            font = new Font(Font.SANS_SERIF, Font.BOLD, size--);
            fm = g.getFontMetrics(font);
        } while (fm.stringWidth(word) > w - 4 && size > 6);
        g.setFont(font);
        int x = (w - fm.stringWidth(word)) / 2;
        // Centres the ascent-plus-descent box: with a height of 30, ascent 14 and descent 4, the
        // baseline is (30 - 18) / 2 + 14 = 20.
        int y = (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
        // Light text, with red and green above 200 such as white or 0xFFFFE070, gets a
        // half-transparent black copy one pixel down and to the right as a shadow.
        if (color.getRed() > 200 && color.getGreen() > 200) {
            g.setColor(new Color(0x80000000, true));
            g.drawString(word, x + 1, y + 1);
        }
        g.setColor(color);
        g.drawString(word, x, y);
    }
}
