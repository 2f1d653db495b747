package com.alneFen.game;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game on the Robolectric host and plays a tap list; not a test, it asserts nothing.
 * Run: mvn -q test -Dtest=GameRunner [-Dtaps="x,y +ms x,y ..." or -Dtaps=file] [-Dscreen=480x800]
 * A tap is "x,y" in screen pixels, "+ms" waits, "#" starts a comment to the end of the line.
 * Frames are written to target/frames: the start-up screens, then one after each tap settles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRunner {
    @Test
    public void play() throws Exception {
        String[] screen = System.getProperty("screen", "320x480").split("x");
        String taps = System.getProperty("taps", "");
        // The taps property is read as a file when it names one, and otherwise as the tap list
        // itself.
        if (!taps.isEmpty() && new File(taps).isFile()) {
            taps = Files.readString(Path.of(taps));
        }
        File frames = new File("target/frames");
        // listFiles gives null while target/frames does not exist yet.
        for (File old : frames.listFiles() == null ? new File[0] : frames.listFiles()) {
            old.delete();
        }
        Host host = Host.start(Integer.parseInt(screen[0]), Integer.parseInt(screen[1]));
        int count = 0;
        // Starts at 99 so that any other first state gets a frame.
        int saved = 99;
        long end = System.currentTimeMillis() + 15000;
        // The main menu is reached when its buttons show at animFrame 0x24; if that never happens,
        // start-up still ends after 15 seconds.
        while (!(GameView.state == 2 && GameView.animFrame >= 0x24) && System.currentTimeMillis() < end) {
            if (GameView.state != saved) {
                saved = GameView.state;
                // State -3 gets 400 ms to draw before its frame; other states are saved at once.
                host.settle(saved == -3 ? 400 : 0);
                host.save(new File(frames, String.format("%02d-start-state%d.png", ++count, saved)));
            }
            host.settle(10);
        }
        host.save(new File(frames, String.format("%02d-main-menu.png", ++count)));
        for (String line : taps.split("\n")) {
            // A comment is cut off first, then items are split on whitespace or semicolons, so
            // "160,364;+500" is one tap and one wait.
            for (String item : line.replaceAll("#.*", "").trim().split("[\\s;]+")) {
                if (item.startsWith("+")) {
                    host.settle(Long.parseLong(item.substring(1)));
                } else if (item.contains(",")) {
                    String[] xy = item.split(",");
                    host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    // Each tap gets 800 ms before its frame, so the frame shows what the tap led
                    // to.
                    host.settle(800);
                    host.save(new File(frames, String.format("%02d-tap-%s-%s-state%d.png", ++count, xy[0], xy[1], GameView.state)));
                }
            }
        }
        host.stop();
        System.out.println(count + " frames in " + frames.getAbsolutePath());
    }
}
