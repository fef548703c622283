/*
 * Loads a table of levels from a text resource into parallel arrays and answers lookups against
 * it. load reads a count line, skips one line, then reads five lines per level: id, width, height,
 * score and name. findIndex matches a level by id and size and caches its fields in the current
 * fields. selectName caches the name and, through markRemoved, sets width and height to -1 for
 * every level with that name, so later findIndex calls with real sizes skip them.
 */
import java.io.InputStream;

public class LevelData {

    public int count;
    public int[] levelIds;
    public int[] levelWidths;
    public int[] levelHeights;
    public int[] levelScores;
    public String[] levelNames;
    public int currentId;
    public int currentWidth;
    public int currentHeight;
    public int currentScore;
    public String currentName;

    public LevelData(String prefix) {
        load(prefix);
    }

    public void load(String prefix) {
        // With prefix "en" the path is "en/tutorialsen.txt". A missing resource gives a null
        // stream, so every read fails, readIntLine yields 0 and count becomes 0.
        InputStream stream = getClass().getResourceAsStream(prefix + "/" + "tutorials" + prefix + ".txt");
        TextReader reader = new TextReader(stream);
        count = reader.readIntLine();
        levelIds = new int[count];
        levelWidths = new int[count];
        levelHeights = new int[count];
        levelScores = new int[count];
        levelNames = new String[count];
        reader.readTextLine();
        for (int i = 0; i < count; i++) {
            levelIds[i] = reader.readIntLine();
            levelWidths[i] = reader.readIntLine();
            levelHeights[i] = reader.readIntLine();
            levelScores[i] = reader.readIntLine();
            levelNames[i] = reader.readTextLine();
        }
        try {
            reader.close();
            stream.close();
        } catch (Exception e) {
        }
    }

    public boolean containsId(int id) {
        for (int i = 0; i < count; i++) {
            if (levelIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    public int findIndex(int id, int width, int height) {
        for (int index = 0; index < count; index++) {
            if (levelIds[index] == id && levelWidths[index] == width && levelHeights[index] == height) {
                currentId = id;
                currentWidth = width;
                currentHeight = height;
                currentScore = levelScores[index];
                return index;
            }
        }
        // When nothing matches, the current fields keep their earlier values.
        return -1;
    }

    public String selectName(int index) {
        currentName = levelNames[index];
        markRemoved(currentName);
        return currentName;
    }

    public void markRemoved(String name) {
        for (int i = 0; i < count; i++) {
            if (name.equals(levelNames[i])) {
                levelWidths[i] = -1;
                levelHeights[i] = -1;
            }
        }
    }

    public int getScore(int index) {
        return levelScores[index];
    }

    public int size() {
        return count;
    }
}
