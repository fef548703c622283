// Stand-in for the Siemens device API (com.siemens.mp.game), which no registry serves: playing
// writes one line to standard output, the only way a melody is heard here.
package com.siemens.mp.game;

public class Melody {
    private final int bpm;
    private final int notes;

    Melody(int bpm, int notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
        System.out.println("Melody: " + notes + " notes at " + bpm + " bpm");
    }

    public static void stop() {
        System.out.println("Melody stopped");
    }
}
