/*
 * Follows the music and the button sound from the main menu, through the town map, into a game,
 * and checks that stopping the host stops the music. The track must be 0 on the menu, 1 after the
 * three menu taps, and 2 after the two taps that start a town, which are the same taps TownTest
 * uses.
 */
package com.alneFen.qht;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alneFen.game.GameTestBase;
import com.alneFen.game.Host;

import org.junit.Test;

public class SoundTest extends GameTestBase {
    @Test
    public void theMenuTownAndGameHaveTheirMusicAndButtonsSound() {
        host = Host.start(320, 480);
        assertTrue(host.waitFor(() -> MusicPlayer.currentTrack == 0 && MusicPlayer.soundPool != null, 10000));
        assertTrue(MusicPlayer.musicPlayer.isPlaying());
        host.waitForState(2);
        host.settle(2000);
        host.tap(255, 369);
        // Robolectric's shadow of the SoundPool records each resource played, so this shows that
        // the tap at (255, 369) played R.raw.button.
        assertTrue(shadowOf(MusicPlayer.soundPool).wasResourcePlayed(R.raw.button));
        host.tap(65, 369);
        host.tap(160, 364);
        assertTrue(host.waitFor(() -> MusicPlayer.currentTrack == 1, 5000));
        host.settle(500);
        host.tap(53, 289);
        host.tap(60, 435);
        assertTrue(host.waitFor(() -> MusicPlayer.currentTrack == 2, 5000));
        host.stop();
        assertFalse(MusicPlayer.musicPlayer.isPlaying());
    }
}
