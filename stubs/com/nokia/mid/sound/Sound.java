/*
 * Stand-in for the phone's Nokia Sound API (com.nokia.mid.sound), which no registry serves. The
 * tone player is a device: this one takes the calls and stays silent.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setSoundListener(SoundListener listener) {
    }
}
