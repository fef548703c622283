/*
 * Builds Siemens melodies from letter-encoded strings and plays or stops them by index.
 * loadMelodies must run first: it decodes each entry of MELODY_DATA with buildMelody, and
 * playMelody then indexes the resulting array.
 */
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

public class SoundPlayer {

    static Melody[] melodies;
    static boolean muted = false;

    private static int currentIndex;

    private static final String[] MELODY_DATA = {
        "HNDKADBPADCDAEDKADCEAECGADCEAECDAEDKADCEADDKAFCEAEDKACCEADCIAEDKADCJAECLADCJAECIAEDKADCJADDKAFCJAEDKACCGADCDAEDKADBPAECBADBPAEBNAEDKAD",
        "LEDKADBPADCDAEDKADCEAECGADCEAECDAEDKADCEADDKAFCEAE"
    };

    public static void loadMelodies() {
        melodies = new Melody[MELODY_DATA.length];
        for (int i = 0; i < MELODY_DATA.length; i++) {
            melodies[i] = buildMelody(MELODY_DATA[i]);
        }
    }

    // The first letter pair is the tempo, followed by note/duration letter pairs
    private static Melody buildMelody(String data) {
        // After the two tempo letters each note takes four letters, so any trailing remainder
        // shorter than four is ignored.
        int count = (data.length() - 2) / 4;
        int[] notes = new int[count];
        int writePos = 2;
        int tempo = decodePair(data.charAt(0), data.charAt(1));
        MelodyComposer composer = new MelodyComposer();
        composer.setBPM(tempo);
        for (int i = 0; i < count; i++) {
            int note = decodePair(data.charAt(writePos), data.charAt(writePos + 1));
            writePos += 2;
            int duration = decodePair(data.charAt(writePos), data.charAt(writePos + 1));
            writePos += 2;
            try {
                // A note the composer rejects is skipped, and the rest of the melody still builds.
                composer.appendNote(note, duration);
            } catch (Exception e) {
            }
        }
        return composer.getMelody();
    }

    private static int decodePair(char high, char low) {
        // Subtraction binds tighter than the shift, so each letter counted from 'A' gives a digit
        // from 0 to 15: 'B','D' gives (1 << 4) + 3 = 19.
        int value = (high - 65 << 4) + (low - 65);
        return value;
    }

    public static void playMelody(int index) {
        melodies[index].play();
        currentIndex = index;
    }

    public static final void stopMelody() {
        Melody.stop();
    }
}
