/*
 * Turns LRC lyric text into a sorted map from millisecond timestamps to lines, and picks the line
 * to show at a playback position. parse builds the TreeMap that lineAt searches with floorEntry.
 * readForPath loads the lyric text stored beside an audio file; its null result can go straight
 * into parse, which treats null as empty.
 */
package jalribex.megpoid.gumi.music.zhangyichen.supervisor.plus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 解析 LRC 歌词。.lrc 和音频放在同目录、同名。 */
public class Lrc {

    /** 解析整段 LRC → 时间(ms) → 文本。坏行/空串忽略，绝不抛。 */
    public static TreeMap<Long, String> parse(String lrc) {
        TreeMap<Long, String> map = new TreeMap<>();
        if (lrc == null) return map;
        try {
            // Splits on LF or CRLF, so files saved with either line ending parse the same.
            for (String rawLine : lrc.split("\r?\n")) {
                if (rawLine == null || rawLine.trim().isEmpty()) continue;
                List<Long> stamps = new ArrayList<>();
                Matcher m = Pattern.compile("\\[(\\d{1,2}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]").matcher(rawLine);
                int lastEnd = 0;
                while (m.find()) {
                    // Worked example: [01:02.5] gives 60000 + 2000 = 62000, then the one-digit
                    // fraction 5 becomes 500, for 62500 ms; [00:10.25] gives 10000 + 250 = 10250.
                    long ms = Integer.parseInt(m.group(1)) * 60000L
                            + Integer.parseInt(m.group(2)) * 1000L;
                    if (m.group(3) != null) {
                        String f = m.group(3);
                        int fr = Integer.parseInt(f);
                        if (f.length() == 1) fr *= 100;      // 1位 = 十分之一秒
                        else if (f.length() == 2) fr *= 10;  // 2位 = 百分之一秒
                        ms += fr;                            // 3位 = 毫秒
                    }
                    stamps.add(ms);
                    // Only the end of the last tag is kept, so the text is whatever follows the
                    // final tag: [00:10][00:20]hi maps both 10000 and 20000 to hi.
                    lastEnd = m.end();
                }
                // Tags such as [ti:...] never match because the pattern needs digits, so those
                // lines produce no stamps.
                if (stamps.isEmpty()) continue; // 非歌词行（ti/ar/al/by 等）
                String text = rawLine.substring(lastEnd).trim();
                // A timestamp already in the map is overwritten by the later line.
                for (long s : stamps) map.put(s, text);
            }
        } catch (Exception ignored) { }
        // After an exception this still returns every line collected before it.
        return map;
    }

    /** 返回 pos(ms) 当前应显示行：取不超过它的最近一句；还没到第一句/歌词空 → ""。 */
    public static String lineAt(TreeMap<Long, String> lrc, long pos) {
        if (lrc == null || lrc.isEmpty()) return "";
        // floorEntry takes the greatest key not above pos: with keys 1000 and 5000, pos 4999 gives
        // the 1000 line, and pos 500 gives null, which becomes an empty string.
        Map.Entry<Long, String> e = lrc.floorEntry(pos);
        return e != null ? e.getValue() : "";
    }

    /** 读与音频 path 同目录同名的 .lrc/.LRC（UTF-8）。无文件/读不到 → null。不抛。 */
    public static String readForPath(String path) {
        try {
            int dot = path.lastIndexOf('.');
            int slash = path.lastIndexOf('/');
            // Example: /music/a.mp3 gives base a. A dot that is missing or sits before the last
            // slash is ignored, and the base runs to the end of the string.
            String base = path.substring(slash + 1, dot > slash ? dot : path.length());
            File f = new File(path.substring(0, slash + 1) + base + ".lrc");
            // The lowercase extension is tried first and the uppercase one only if it is absent.
            if (!f.exists()) f = new File(path.substring(0, slash + 1) + base + ".LRC");
            if (!f.exists()) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), "UTF-8"));
            char[] buf = new char[4096];
            int n;
            while ((n = br.read(buf)) > 0) sb.append(buf, 0, n);
            br.close();
            return sb.toString();
        } catch (Exception e) { return null; }
    }
}
