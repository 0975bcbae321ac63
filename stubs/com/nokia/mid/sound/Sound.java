/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The phone's speaker is
 * not there, so a tone is taken and played without a sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void release() {
    }
}
