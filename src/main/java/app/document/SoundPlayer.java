/*
 * Plays raw sound resources one at a time through a single static MediaPlayer built from the
 * application context; play stops and releases any sound still playing before it creates the next
 * player.
 */
package app.document;

import android.media.MediaPlayer;

import my.com.valletra.fobotire2.FoboApplication;

public abstract class SoundPlayer {

    /**
     * Null before the first play and after stop releases it.
     */
    private static MediaPlayer player;

    public static boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (Exception e) {
            // a player in an invalid state counts as playing
            return true;
        }
    }

    public static void play(int resId) {
        if (isPlaying())
            SoundPlayer.stop();

        player = MediaPlayer.create(FoboApplication.instance.getApplicationContext(), resId);
        player.start();
    }

    public static void stop() {
        try {
            if (isPlaying()) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception ignored) {
        }
    }

}
