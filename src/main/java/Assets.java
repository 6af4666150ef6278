import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources by number. Files: image id is /i/id.png, byte blob id is /b/id.bin (else the bytes of
 * /i/id.png, as for the card sheets); member idx of range base is /i/base_idx.png. Texts of
 * language n: /t/n.txt (getText) and /s/n.txt (getString, lines), one entry per line.
 * Loaded files are cached and reload lazily once dropped; objects made at run time are put() and
 * survive release* and clearAll; only mode 3 drops them. An id argument >= 65536 of lock,
 * request*, setRangeMode and release is a range: (count << 16) | first id.
 */
public final class Assets {
    public static String[] lines = new String[0];
    private static String[] texts = new String[0];
    /**
     * Range member ids are RANGES + base * 100 + index. For example, getRangeId(7, 0, 3) is
     * 100703, which name() turns into "7_3". Index must stay below 100.
     */
    private static final int RANGES = 100000;
    /**
     * Ids for objects made at run time count up from here.
     */
    private static int next = 1000;
    private static Hashtable objects = new Hashtable();
    private static Hashtable files = new Hashtable();
    private static Vector queue = new Vector();

    public static int nextId() { return next++; }

    /** Reserves n ids in a row and returns the first. */
    public static int scale(int n) {
        // For example, with next at 1000, scale(3) returns 1000 and the next free id is 1003.
        next += n;
        return next - n;
    }

    private static Integer key(int id) { return new Integer(id); }

    private static byte[] read(String path) {
        try {
            InputStream in = Assets.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null; // missing file
        }
    }

    private static String name(int id) {
        return id >= RANGES ? (id - RANGES) / 100 + "_" + id % 100 : "" + id;
    }

    public static Image getImage(int id) {
        // An object put() under an id hides the file with that id.
        Object o = objects.get(key(id));
        if (o instanceof Image) {
            return (Image) o;
        }
        o = files.get(key(id));
        if (o == null) {
            byte[] b = read("/i/" + name(id) + ".png");
            if (b != null) {
                // Images are cached under id, byte blobs under -1 - id, so both kinds of one id
                // can be held at once without clashing.
                files.put(key(id), o = Image.createImage(b, 0, b.length));
            }
        }
        // Null when the file is missing. Nothing is cached then, so each call reads again.
        return (Image) o;
    }

    public static byte[] getBytes(int id) {
        Object o = files.get(key(-1 - id));
        if (o == null) {
            o = read("/b/" + id + ".bin");
            if (o == null) {
                // Card sheets have no .bin file; their raw PNG bytes are returned instead.
                o = read("/i/" + name(id) + ".png");
            }
            if (o != null) {
                files.put(key(-1 - id), o);
            }
        }
        return (byte[]) o;
    }

    /** The object put under id (Image, packed int[] or Object[]), else the file image. */
    public static Object getObject(int id) {
        Object o = objects.get(key(id));
        return o != null ? o : getImage(id);
    }

    public static void put(int id, Object o) { objects.put(key(id), o); }

    public static boolean isEmpty(int id) {
        // Only cached entries count: a file not yet loaded is empty. hasImage is also true for a
        // byte blob.
        return objects.get(key(id)) == null && files.get(key(id)) == null && files.get(key(-1 - id)) == null;
    }

    public static boolean hasImage(int id) { return !isEmpty(id); }

    private static String[] readLines(String path) {
        Vector v = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(Assets.class.getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) >= 0) {
                // Only text ended by '\n' becomes an entry, so the last line needs its own
                // newline. '\r' is dropped, so CRLF files read the same.
                if (c == '\n') {
                    v.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    private static String entry(String[] table, int id) {
        // Ids past the table give "".
        return id < table.length ? table[id] : "";
    }

    public static String getText(int id) { return entry(texts, id); }

    public static String getString(int id) { return entry(lines, id); }

    /** Setting 0 is the language, 0..5: English, German, French, Spanish, Italian, Portuguese. */
    public static void setSetting(int setting, int value) {
        // The setting number is not checked; any call loads the language value.
        texts = readLines("/t/" + value + ".txt");
        lines = readLines("/s/" + value + ".txt");
    }

    public static int getRangeId(int base, int sub, int index) { return RANGES + base * 100 + index; }

    /**
     * Only the queue is emptied; loaded files stay cached.
     */
    public static void resetAssets() { queue.removeAllElements(); }

    /** Drops every loaded file. Objects put() at run time stay: the menus never rebuild the meters. */
    public static void clearAll() { files.clear(); }

    private static void drop(int id, boolean made) {
        if (made) {
            objects.remove(key(id));
        }
        files.remove(key(id));
        files.remove(key(-1 - id));
    }

    /** Calls drop or queues each id of an id or range argument. */
    private static void each(int range, int action) {
        // For example, (3 << 16) | 200 is ids 200, 201 and 202. Any plain id of 65536 or more
        // would be read as a range, which is why range member ids (100000 up) are dropped through
        // drop, not each.
        int count = range >= 65536 ? range >>> 16 : 1;
        range &= 0xFFFF;
        // Counts down, so a range is queued last id first.
        while (--count >= 0) {
            if (action == 0) {
                queue.addElement(key(range + count));
            } else {
                drop(range + count, action == 2);
            }
        }
    }

    /** Loads the queued ids; missing files are skipped. */
    public static void flush() {
        Enumeration e = queue.elements();
        while (e.hasMoreElements()) {
            int id = ((Integer) e.nextElement()).intValue();
            // A PNG wins. The .bin blob is loaded only when the id has no image.
            if (getImage(id) == null) {
                getBytes(id);
            }
        }
        // Ids whose files were missing are not kept for a retry.
        queue.removeAllElements();
    }

    public static void loadRequested() { flush(); }

    public static void loadGroup(int[] ids, int mode) { requestImages(ids, mode); }

    public static void requestImages(int[] ids, int mode) {
        for (int i = 0; i < ids.length; i++) {
            each(ids[i], 0);
        }
    }

    /** Base 10 is the text tables (loaded by setSetting); other bases queue their 6 members. */
    public static void loadRange(int base, int sub, int mode) {
        for (int i = 0; base != 10 && i < 6; i++) {
            queue.addElement(key(getRangeId(base, sub, i)));
        }
    }

    public static void loadResource(int id, int mode) { each(id, 0); }

    public static void lock(int range, int mode) { each(range, 0); }

    public static void preload(int id, int mode) { each(id, 0); }

    public static void requestImage(int id, int mode) { each(id, 0); }

    public static void requestRange(int range, int mode) { each(range, 0); }

    /** Drops the loaded files of an id or range; objects put() at run time stay. */
    public static void release(int range, int mode) { each(range, 1); }

    public static void releaseList(int[] ids, int mode) {
        for (int i = 0; i < ids.length; i++) {
            each(ids[i], 1);
        }
    }

    /** Drops base and its range members. */
    public static void releaseRange(int base, int mode) {
        each(base, 1);
        for (int i = 0; i < 6; i++) {
            // Range members are dropped without the made flag, so objects put() under them stay.
            drop(getRangeId(base, 0, i), false);
        }
    }

    /** Mode 3 drops the entry now, loaded file or put() object; modes 1 (keep) and 2 change nothing. */
    public static void setImageMode(int id, int mode) { setRangeMode(id, mode); }

    public static void setResourceMode(int id, int mode) { setRangeMode(id, mode); }

    public static void setRangeMode(int range, int mode) {
        // Every mode but 3 is ignored.
        if (mode == 3) {
            each(range, 2);
        }
    }
}
