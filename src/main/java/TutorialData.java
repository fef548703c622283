/*
 * Loads tutorial hints from a text resource and looks them up by level and position. The file is
 * read with ResourceReader as a count line, one ignored line, then five lines per entry: id, x, y,
 * reward and text. find returns the first index matching all three values and records that entry's
 * reward. getText returns the text and blanks the position of every entry with the same text, so
 * those entries stop matching where they were.
 */
import java.io.InputStream;

public class TutorialData {
    public int[] ids, xs, ys, rewards;
    public String[] texts;
    public String lastText;
    public int count;
    /**
     * find stores the matched id in foundX, x in foundY and y in foundZ.
     */
    public int foundX, foundY, foundZ, foundReward;

    public TutorialData(String dir) {
        this.load(dir);
    }

    public void load(String dir) {
        StringBuffer buffer = new StringBuffer();
        // For a dir value d the path is d/tutorialsd.txt.
        buffer.append(dir).append("/").append("tutorials").append(dir).append(".txt");
        String path = buffer.toString();
        InputStream stream = this.getClass().getResourceAsStream(path);
        ResourceReader reader = new ResourceReader(stream);
        // If the resource is missing, every read yields 0 or an empty string, so count is 0 and
        // all arrays are empty.
        this.count = reader.readIntLine();
        this.ids = new int[this.count];
        this.xs = new int[this.count];
        this.ys = new int[this.count];
        this.rewards = new int[this.count];
        this.texts = new String[this.count];
        reader.readString();

        for(int i = 0; i < this.count; ++i) {
            this.ids[i] = reader.readIntLine();
            this.xs[i] = reader.readIntLine();
            this.ys[i] = reader.readIntLine();
            this.rewards[i] = reader.readIntLine();
            this.texts[i] = reader.readString();
        }

        try {
            reader.close();
        } catch (Exception e) {
        }

    }

    public boolean containsId(int id) {
        for(int i = 0; i < this.count; ++i) {
            if (this.ids[i] == id) {
                return true;
            }
        }

        return false;
    }

    public int find(int id, int x, int y) {
        for(int i = 0; i < this.count; ++i) {
            if (this.ids[i] == id && this.xs[i] == x && this.ys[i] == y) {
                this.foundX = id;
                this.foundY = x;
                this.foundZ = y;
                this.foundReward = this.rewards[i];
                return i;
            }
        }

        return -1;
    }

    public String getText(int index) {
        this.lastText = this.texts[index];
        this.clearEntry(this.lastText);
        return this.lastText;
    }

    public void clearEntry(String text) {
        for(int i = 0; i < this.count; ++i) {
            if (text.equals(this.texts[i])) {
                this.xs[i] = -1;
                this.ys[i] = -1;
            }
        }

    }

    public int getReward(int index) {
        return this.rewards[index];
    }
}
