/*
 * Stand-in for the Nokia UI API's sound: a device, so it only prints what it was asked.
 */
package com.nokia.mid.sound;

public class Sound {

    private static int created = 0;

    private int number;

    private int length;

    public Sound(byte[] data, int type) {
        this.number = created++;
        this.length = data.length;
    }

    public void play(int loops) {
        System.out.println("Sound: play sound " + number + " (" + length + " bytes), loops " + loops);
    }

    public void stop() {
        System.out.println("Sound: stop sound " + number);
    }
}
