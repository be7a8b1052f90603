/*
 * Plays a sound from a device file path, or from the app's bundled alarm resource when no path is
 * given. It wraps one MediaPlayer that may be released and replaced during play.
 * getAllSoundFilePaths lists file paths from the device media store that a caller can pass to
 * play. play reports the end of playback and failures through PlayerListener, and turnOff releases
 * the player.
 */
package nz.co.norvoza.sound;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import nz.co.norvoza.myorder.R;

public class Player {
    private Context context;
    private MediaPlayer player;
    private PlayerListener listener;

    /**
     * Queries external audio rows flagged as music. In the projection, index 3 is DATA, the file
     * path, and index 5 is DURATION in milliseconds. A row is kept when its duration is 0 or
     * greater than minDuration and its path is not blank. For example, with minDuration 5000,
     * durations 0 and 6000 are kept and 5000 is dropped.
     */
    public static ArrayList<String> getAllSoundFilePaths(Context context, long minDuration) throws Exception {
        ArrayList<String> soundFiles = new ArrayList<String>();

        try {
            String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION
            };

            try {
                Cursor cursor =
                        context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
                // If the query returns null, moveToFirst throws and the inner catch logs it, so
                // the method returns an empty list.
                if (cursor.moveToFirst()) {
                    do {
                        long duration = cursor.getLong(5);
                        String music = cursor.getString(3);
                        if (duration == 0 || duration > minDuration) {
                            if (music != null && music.trim().length() > 0) {
                                soundFiles.add(music);
                            }
                        }
                    } while(cursor.moveToNext());
                }
                else
                {
                    Log.e("MyOrder", "NO MUSIC");
                }

                if (cursor != null) {
                    if (cursor.isClosed() != true)
                    {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                // Errors while reading rows are swallowed here, so the caller gets whatever paths
                // were collected before the failure.
                Log.e("MyOrder", "exception", e);
            }
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
            throw  exp;
        }

        return soundFiles;
    }

    public Player(Context context) {
        this.context = context;
        this.player = new MediaPlayer();
    }

    /**
     * Resets the player first so it can be given a new source. A blank path falls back to the
     * alarm resource; otherwise the file is loaded on the music stream and prepared synchronously.
     */
    public void play(String musicFile, boolean repeat, PlayerListener listener) {
        this.listener = listener;
        try {
            player.reset();
            if (musicFile == null || musicFile.trim().length() == 0) {
                player.release();
                // MediaPlayer.create returns an already prepared player, so there is no prepare
                // call on this branch.
                player = MediaPlayer.create(context, R.raw.alarm);
            }
            else {
                Uri soundUri = Uri.fromFile(new File(musicFile));

                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(context.getApplicationContext(), soundUri);
                player.prepare();
            }
            if (repeat)
            {
                // With looping on, MediaPlayer does not fire completion, so playerStopped is not
                // called until playback is stopped some other way.
                player.setLooping(true);
            }

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // This reads play's listener parameter, which shadows the field, so the
                    // callback goes to the listener given in this call.
                    if (listener != null) {
                        listener.playerStopped();
                    }
                }
            });

            player.start();
        } catch (Exception exp) {
            Log.e("MyOrder", "Exception", exp);
            // Without a listener, a failure falls back to the alarm sound with the same repeat
            // setting. With a listener, it reports playerError instead.
            if (listener == null) {
                player.reset();
                player.release();
                player = MediaPlayer.create(context, R.raw.alarm);
                if (repeat)
                {
                    player.setLooping(true);
                }

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (listener != null) {
                            listener.playerStopped();
                        }
                    }
                });

                player.start();
            }
            else
            {
                listener.playerError();
            }
        }
    }

    /**
     * Sets the field to null after release, so a second call does nothing.
     */
    public void turnOff() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * playerStopped fires when playback completes; playerError fires when play fails and a
     * listener was given.
     */
    public interface PlayerListener {
        void playerStopped();
        void playerError();
    }
}
