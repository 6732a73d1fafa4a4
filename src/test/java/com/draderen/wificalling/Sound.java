package com.draderen.wificalling;

import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The microphone says what the test makes it say; the speakers are heard, each by its track. */
class Sound implements ShadowAudioTrack.OnAudioDataWrittenListener {
    private volatile byte sample;
    /** What each microphone says, where the test gave it its own voice. */
    private final Map<AudioRecord, Byte> voices = new ConcurrentHashMap<>();
    /** Each sample value heard, with the track that played it. */
    private final Set<String> heard = ConcurrentHashMap.newKeySet();
    private static Sound current;

    Sound() {
        current = this;
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, voices.getOrDefault(record, sample));
                return sizeInBytes;
            }
        });
    }

    /** What the microphone hears from now on: every sample this value. */
    void speak(byte value) {
        sample = value;
    }

    /** What this microphone hears from now on. */
    void speak(AudioRecord microphone, byte value) {
        voices.put(microphone, value);
    }

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] data, android.media.AudioFormat format) {
        for (byte value : data) {
            heard.add(value + "@" + System.identityHashCode(track));
            heard.add(String.valueOf(value));
        }
    }

    /** Waits until a speaker, or the given track when not null, played a sample of this value. */
    void await(String what, byte value, AudioTrack track) {
        String key = track == null ? String.valueOf(value) : value + "@" + System.identityHashCode(track);
        AppHost.await(what, () -> heard.contains(key));
    }

    /** Lets what is on the way play out, then checks that no speaker plays anything for a while. */
    void assertSilence(String what) {
        try {
            Thread.sleep(1000);
            heard.clear();
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (!heard.isEmpty()) throw new AssertionError(what + ": heard " + heard);
    }

    static void reset() {
        if (current != null) ShadowAudioTrack.removeAudioDataListener(current);
        current = null;
        ShadowAudioRecord.clearSource();
    }
}
