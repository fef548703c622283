// Stand-in for the Siemens device API (com.siemens.mp.game), which no registry serves: it keeps
// the tempo and notes it is given.
package com.siemens.mp.game;

public class MelodyComposer {
    private int bpm;
    private int notes;

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        notes++;
    }

    public Melody getMelody() {
        return new Melody(bpm, notes);
    }
}
