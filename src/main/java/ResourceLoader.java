import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources of the jar. The resource of an id is the file named Integer.toHexString(id), e.g.
 * 8000009f for the level file; an id without a file gives null. Texts come from the file
 * "<code>.txt" of the language in Settings slot 2, one "id=text" line per id; the file
 * "languages" lists the languages as "code=name" lines.
 */
public final class ResourceLoader {
    private static Hashtable texts;
    private static int textLanguage = -1;
    private static String[][] languages;

    private static byte[] read(String name) {
        try {
            final InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] getData(int id) {
        return read(Integer.toHexString(id));
    }

    /**
     * The whole resource is read first, so single skip and read calls on the stream are complete.
     */
    public static DataInputStream openStream(int id) {
        final byte[] data = getData(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * The scene file's id -1 means no image.
     */
    public static Image loadImage(int id) {
        final byte[] data = id == -1 ? null : getData(id);
        try {
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    // Splits "key=value" lines into pairs; blank lines are skipped.
    private static String[][] readPairs(String name) {
        try {
            final String text = new String(read(name), "UTF-8");
            final Vector pairs = new Vector();
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                final String line = text.substring(start, end).trim();
                final int eq = line.indexOf('=');
                if (eq > 0) {
                    pairs.addElement(new String[] {line.substring(0, eq), line.substring(eq + 1)});
                }
                start = end + 1;
            }
            final String[][] result = new String[pairs.size()][];
            pairs.copyInto(result);
            return result;
        } catch (Exception e) {
            return new String[0][];
        }
    }

    private static String[] languageColumn(int column) {
        if (languages == null) {
            languages = readPairs("languages");
        }
        final String[] result = new String[languages.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = languages[i][column];
        }
        return result;
    }

    public static String[] getLanguageCodes() {
        return languageColumn(0);
    }

    public static String[] getLanguageNames() {
        return languageColumn(1);
    }

    /**
     * The text of an id in the current language; an id the table lacks gives "".
     */
    public static String getText(int id) {
        final int language = Settings.getSlot(2);
        if (texts == null || language != textLanguage) {
            final String[] codes = getLanguageCodes();
            final String[][] pairs = readPairs(codes[language < codes.length ? language : 0] + ".txt");
            texts = new Hashtable();
            for (int i = 0; i < pairs.length; i++) {
                texts.put(new Integer(Integer.parseInt(pairs[i][0])), pairs[i][1]);
            }
            textLanguage = language;
        }
        final String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * The text of id with each "{n}" replaced by args[n].
     */
    public static String format(int id, String[] args) {
        String text = getText(id);
        for (int i = 0; i < args.length; i++) {
            final String mark = "{" + i + "}";
            int at;
            while ((at = text.indexOf(mark)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    /**
     * Drops the cached text table; it is read again when next needed.
     */
    public static void release() {
        texts = null;
    }
}
