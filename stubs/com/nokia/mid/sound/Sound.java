// Stand-in for the Nokia UI API's Sound, the phone's sound device, which no registry serves.
// It makes no noise: its state only follows play and stop.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        super();
    }

    public int getState() {
        return state;
    }

    /**
     * Loop is ignored; the Nokia Sound stops after its loops end.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
