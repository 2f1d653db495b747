package com.alneFen.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device the game runs on under Robolectric, and nothing of the game: a cold start of
 * GameActivity (the game's static state as a new process has it), a surface whose canvas draws
 * into a bitmap that can be saved as PNG, media info for MediaPlayer, touches sent to
 * GameView.onTouchEvent, and the main looper idled so that replies posted to it (billing) arrive.
 */
public final class Host implements SurfaceHolder {
    /**
     * Only these classes get their non-final statics reset between starts; a game class left out
     * keeps its values from the previous test.
     */
    private static final Class<?>[] GAME_CLASSES = {GameView.class, MergeBoard.class, GameScreen.class,
            PayMenu.class, DrawQueue.class, EffectManager.class, Item.class, ImageLoader.class, SaveManager.class,
            GestureHandler.class, GameActivity.class, MathUtil.class, com.alneFen.qht.MusicPlayer.class};
    /**
     * Null until the first start, which fills it.
     */
    private static Map<Field, Object> coldStart;

    final ActivityController<GameActivity> activity;
    final Bitmap bitmap;
    private final Canvas canvas;
    private volatile File saveTo;

    private Host(ActivityController<GameActivity> activity) {
        this.activity = activity;
        // Read after the activity's setup, so the bitmap has the game's own screen size.
        bitmap = Bitmap.createBitmap(GameView.screenWidth, GameView.screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /** Starts the game on a display of the given size, in game pixels (320x480 or 480x800). */
    public static Host start(int width, int height) {
        // Statics are reset before the activity is built, so no game code runs on values left by
        // an earlier test.
        coldStart();
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp");
        // an hour-long track: the shadow doubles its pending restarts each time a looping track ends
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        return surface(Robolectric.buildActivity(GameActivity.class).setup());
    }

    /** The same app started again after its process died: its saved files stay. */
    public Host restart() {
        stop();
        // The surface goes first, so the game thread ends before the activity is torn down.
        activity.pause().stop().destroy();
        coldStart();
        return surface(Robolectric.buildActivity(GameActivity.class).setup());
    }

    private static Host surface(ActivityController<GameActivity> activity) {
        Host host = new Host(activity);
        // Set before surfaceCreated, so the game thread draws through this host from its first
        // frame.
        GameView.holder = host;
        for (Callback callback : shadowOf(GameActivity.gameView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(host);
        }
        return host;
    }

    /** Static fields as the first start found them, restored before every later start. */
    private static void coldStart() {
        try {
            if (coldStart == null) {
                coldStart = new HashMap<>();
                for (Class<?> type : GAME_CLASSES) {
                    for (Field field : type.getDeclaredFields()) {
                        // Finals are skipped: a static final cannot be set through reflection.
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            field.setAccessible(true);
                            // Stored as a copy, so in-place changes the game makes to its arrays
                            // cannot alter the snapshot.
                            coldStart.put(field, copy(field.get(null)));
                        }
                    }
                }
            } else {
                for (Map.Entry<Field, Object> entry : coldStart.entrySet()) {
                    // Copied again on every restore, so the snapshot stays as the first start
                    // found it for all later starts.
                    entry.getKey().set(null, copy(entry.getValue()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Object arrays are copied at every level, so an Item[6][6] gets new rows; byte, short and int
     * arrays and Vectors are copied one level deep; any other value is shared, so a mutable object
     * keeps its changes across starts.
     */
    private static Object copy(Object value) {
        if (value instanceof Object[] array) {
            Object[] copy = array.clone();
            for (int i = 0; i < copy.length; i++) {
                copy[i] = copy(copy[i]);
            }
            return copy;
        }
        if (value instanceof byte[] a) return a.clone();
        if (value instanceof short[] a) return a.clone();
        if (value instanceof int[] a) return a.clone();
        if (value instanceof Vector<?> v) return new Vector<>(v);
        return value;
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A finger put down at (x, y), moved by (dx, dy) in steps, and lifted. */
    public void drag(int x, int y, int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Five moves 20 ms apart; for dy = -100 they land at -20, -40, -60, -80 and -100, which
        // gives the game a speed to fling with.
        for (int step = 1; step <= 5; step++) {
            settle(20);
            touch(MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and no meta keys are held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        GameActivity.gameView.onTouchEvent(event);
        event.recycle();
    }

    /** Lets the game's thread run for ms, idling the main looper and keeping its clock in step. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // SystemClock.sleep moves Robolectric's clock forward, and Thread.sleep gives the game
            // thread real time to run; both are needed to keep the two in step.
            SystemClock.sleep(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so a caller can still see it.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A last idle, so replies posted during the final sleep are handled before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ms for the condition; true if it came. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(10);
        }
        return true;
    }

    /** Waits until the screen is in the state with no fade or message over it, then a little more. */
    public boolean waitForState(int state) {
        // Mode 0 is checked too, because the state can change while a fade or message is still
        // over it; the pause runs only once the condition holds.
        return waitFor(() -> GameView.state == state && GameView.mode == 0, 10000) && pause();
    }

    /**
     * Always true, so it can end the && chain in waitForState.
     */
    private boolean pause() {
        settle(150);
        return true;
    }

    /** A 320x480 game at the town map, entered from the main menu's START. */
    public static Host atTownMap() {
        Host host = start(320, 480);
        host.toTownMap();
        return host;
    }

    /** From start-up to the town map: the main menu's START once its buttons show. */
    public void toTownMap() {
        waitForState(2);
        waitFor(() -> GameView.animFrame >= 0x24, 5000);
        tap(160, 364);
        waitForState(11);
    }

    /** A 320x480 game on a board of the first town, open once the tutorial is done. */
    public static Host inFirstTown() {
        Host host = atTownMap();
        // Set before entering, so the first town opens with its tutorial done.
        MergeBoard.achievements[0] = 2;
        host.enterTown(0);
        return host;
    }

    /** Plays the town's pin and detail OK, and closes the tasks page a new board opens with. */
    public void enterTown(int town) {
        // The pin is tapped 17 px above its scaled position; a position of (300, 400) becomes the
        // tap (201, 251).
        tap(GameScreen.townPositions[town][0] * 67 / 100, GameScreen.townPositions[town][1] * 67 / 100 - 17);
        waitForState(16);
        // OK on the town's detail page.
        tap(60, 435);
        // A new board opens on its tasks page (13), and a board that already exists opens directly
        // (7); the wait also needs mode other than 8 before it ends.
        waitFor(() -> (GameView.state == 7 || GameView.state == 13) && GameView.mode != 8, 10000);
        // The tasks page may show a message first, and it is dismissed before the page's close
        // button is tapped.
        if (GameView.state == 13) {
            dismiss();
            tap(160, 425);
        }
        waitForState(7);
    }

    /** Taps away a message, if one shows. */
    public void dismiss() {
        // Waits up to 3 s for a message at textStep 2; if none comes, nothing is tapped.
        waitFor(() -> GameView.mode == 1 && GameView.textStep == 2, 3000);
        if (GameView.mode == 1) {
            tap(160, 240);
            waitFor(() -> GameView.mode == 0, 3000);
        }
    }

    /** Taps the board cell: the first tap aims, a second one on the same cell places. */
    public void tapCell(int row, int col) {
        // Taps the cell's centre; with boardX 10 and cellSize 50, column 2 is x = 10 + 100 + 25 =
        // 135.
        tap(MergeBoard.boardX + col * MergeBoard.cellSize + MergeBoard.cellSize / 2,
                MergeBoard.boardY + row * MergeBoard.cellSize + MergeBoard.cellSize / 2);
        settle(100);
    }

    public void place(int row, int col) {
        tapCell(row, col);
        tapCell(row, col);
    }

    /** Writes the next whole frame as PNG. */
    public void save(File file) {
        file.getParentFile().mkdirs();
        // The game thread writes the file and clears saveTo on its next posted frame; after 5 s
        // without a frame, save returns without a file.
        saveTo = file;
        waitFor(() -> saveTo == null, 5000);
    }

    public void stop() {
        // Destroying the surface is what tells the game thread to end; the join gives it up to 2
        // s, and the thread may still be running after that.
        for (Callback callback : shadowOf(GameActivity.gameView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(this);
        }
        try {
            GameView.gameThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // Every frame gets the same canvas, so all drawing lands in the one bitmap; the dirty
        // rectangle is ignored.
        return canvas;
    }

    @Override
    public Canvas lockCanvas() {
        return canvas;
    }

    @Override
    public void unlockCanvasAndPost(Canvas posted) {
        // Runs on the game thread; saveTo is read once, and it is cleared after the write even if
        // the write failed, so save never waits on a failed write.
        File file = saveTo;
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveTo = null;
        }
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public Surface getSurface() {
        return null;
    }
}
