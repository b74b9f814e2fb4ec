/*
 * Mutes and restores the music stream volume, restoring the level read once when the object was
 * built rather than the level just before muting.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;

import java.util.HashMap;

import static android.media.AudioManager.STREAM_MUSIC;

public class AudioManager
{
    private HashMap<Integer, Integer> m_volumes = new HashMap<>();
    private Context m_context;

    public AudioManager(Context context)
    {
        m_context = context;

        android.media.AudioManager audioManager = (android.media.AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
        // Only the music stream is stored, so silence(false) brings back this snapshot and
        // overwrites any volume change made after construction.
        m_volumes.put(STREAM_MUSIC, audioManager.getStreamVolume(STREAM_MUSIC));
    }

    public void silence(boolean isSilence)
    {
        android.media.AudioManager audioManager = (android.media.AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);

        if (isSilence) {
            audioManager.setStreamVolume(STREAM_MUSIC, 0, 0);
        } else {
            audioManager.setStreamVolume(STREAM_MUSIC, m_volumes.get(STREAM_MUSIC), 0);
        }
    }

}
