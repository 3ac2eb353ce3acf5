/*
 * Checks that Lrc turns timestamp tags into millisecond keys, picks the line in force at a
 * position, and finds a track's lyric file whatever the case of its extension.
 */
package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The timestamp and file rules that the lyric line rests on. */
public class LrcTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fractionsAndRepeatedTagsGiveMilliseconds() {
        // A fraction is part of a second, not hundredths: .5 → 1500, .25 → 2250, .125 → 3125. A
        // line with two tags is stored under both, and the line without a valid tag adds nothing,
        // so 4 entries.
        TreeMap<Long, String> lrc = Lrc.parse("[00:01.5]a\n[00:02.25]b\n[00:03.125][01:00]c\nbroken [x]\n");
        assertEquals("a", lrc.get(1500L));
        assertEquals("b", lrc.get(2250L));
        assertEquals("c", lrc.get(3125L));
        assertEquals("c", lrc.get(60000L));
        assertEquals(4, lrc.size());
        // Before the first key the line is empty; at 3124 the last key not above it is 2250, so
        // "b".
        assertEquals("", Lrc.lineAt(lrc, 1499));
        assertEquals("b", Lrc.lineAt(lrc, 3124));
    }

    @Test
    public void upperCaseLrcIsFoundAndMissingGivesNull() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "song.LRC"));
        out.write("[00:00]歌".getBytes("UTF-8"));
        out.close();
        assertEquals("[00:00]歌", Lrc.readForPath(tmp.getRoot() + "/song.mp3"));
        assertNull(Lrc.readForPath(tmp.getRoot() + "/other.mp3"));
    }
}
