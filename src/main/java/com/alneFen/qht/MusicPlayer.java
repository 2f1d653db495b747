/*
 * Plays looping background music through one MediaPlayer and short effects through a SoundPool,
 * all kept in static state shared across the app. loadSounds must run before playSound, since it
 * builds the pool and maps keys 1 to 10 to loaded sample ids. playMusic creates, swaps or releases
 * the music player and records the active track in currentTrack. Volumes are kept as 0 to 100
 * percentages and turned into 0.0 to 1.0 gains when applied.
 */
package com.alneFen.qht;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.alneFen.game.GameActivity;

import java.util.HashMap;

public final class MusicPlayer {
    static MediaPlayer musicPlayer;
    static SoundPool soundPool;
    static HashMap soundIds;

    static int currentTrack = -1;
    public static int musicVolume = 60;
    public static int soundVolume = 60;

    public static void loadSounds() {
        // Allows at most 4 effects to sound at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundIds = new HashMap();
        soundIds.put(1, soundPool.load(GameActivity.instance, R.raw.bomb, 1));
        soundIds.put(2, soundPool.load(GameActivity.instance, R.raw.button, 1));
        soundIds.put(3, soundPool.load(GameActivity.instance, R.raw.buy, 1));
        soundIds.put(4, soundPool.load(GameActivity.instance, R.raw.cat, 1));
        soundIds.put(5, soundPool.load(GameActivity.instance, R.raw.combo, 1));
        soundIds.put(6, soundPool.load(GameActivity.instance, R.raw.drop, 1));
        soundIds.put(7, soundPool.load(GameActivity.instance, R.raw.flycat, 1));
        soundIds.put(8, soundPool.load(GameActivity.instance, R.raw.set, 1));
        soundIds.put(9, soundPool.load(GameActivity.instance, R.raw.setfaild, 1));
        soundIds.put(10, soundPool.load(GameActivity.instance, R.raw.shovel, 1));
    }

    public static void playMusic(int i) {
        int[] bgmIds = {R.raw.bgm_0, R.raw.bgm_1, R.raw.bgm_2};

        // A request for the track already active is ignored, so that track keeps playing without
        // restarting.
        if (currentTrack != i) {
            // -1 stops the background music
            if (i == -1) {
                if (musicPlayer != null) {
                    musicPlayer.release();
                }
                musicPlayer = null;
                currentTrack = -1;
                return;
            }

            if (musicPlayer != null) {
                musicPlayer.release();
            }

            // Here i must be 0, 1 or 2; the old player was released just above, so at most one
            // player exists.
            musicPlayer = MediaPlayer.create(GameActivity.instance, bgmIds[i]);
            currentTrack = i;
            // Applies the stored percentage to the new player, e.g. 60 gives a 0.6 gain on both
            // channels.
            setMusicVolume(musicVolume);
            musicPlayer.setLooping(true);
            musicPlayer.start();
        }
    }

    public static void pauseMusic() {
        if (currentTrack != -1) {
            if (musicPlayer.isPlaying())
                musicPlayer.pause();
        }
    }

    public static void setMusicVolume(int i) {
        int vol = Math.max(0, Math.min(100, i));
        if (musicPlayer != null) {
            float vol2 = vol / 100.0f;
            musicPlayer.setVolume(vol2, vol2);
            // Stored only when a player exists, so a call made with no music loaded leaves
            // musicVolume unchanged.
            musicVolume = vol;
        }
    }

    public static void resumeMusic() {
        if (currentTrack != -1) {
            if (!musicPlayer.isPlaying())
                musicPlayer.start();
        }
    }

    public static void setSoundVolume(int i) {
        // For example, 150 becomes 100 and -5 becomes 0; the new value takes effect on the next
        // playSound.
        soundVolume = Math.max(0, Math.min(100, i));
    }

    public static void playSound(int i) {
        float f = soundVolume / 100.0f;
        // i must be one of the keys 1 to 10 set by loadSounds; the effect plays with priority 1,
        // no loop and normal rate.
        soundPool.play(((Integer)soundIds.get(i)).intValue(), f, f, 1, 0, 1.0f);
    }
}
