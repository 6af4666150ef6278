import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/** STUB: replaced by the real resource manager. */
public final class Assets {
    public static String[] lines = new String[100];
    private static int next = 1000;
    private static Hashtable objects = new Hashtable();
    public static int nextId() { return next++; }
    public static int scale(int n) { int id = next; next += n; return id; }
    public static Image getImage(int id) { return (Image) getObject(id); }
    public static byte[] getBytes(int id) { return null; }
    public static Object getObject(int id) { return objects.get(new Integer(id)); }
    public static void put(int id, Object o) { objects.put(new Integer(id), o); }
    public static String getText(int id) { return ""; }
    public static String getString(int id) { return ""; }
    public static boolean isEmpty(int id) { return getObject(id) == null; }
    public static boolean hasImage(int id) { return !isEmpty(id); }
    public static void setSetting(int setting, int value) { }
    public static int getRangeId(int base, int sub, int index) { return base; }
    public static void resetAssets() { }
    public static void clearAll() { }
    public static void flush() { }
    public static void loadGroup(int[] ids, int mode) { }
    public static void loadRange(int base, int sub, int mode) { }
    public static void loadResource(int id, int mode) { }
    public static void loadRequested() { }
    public static void lock(int range, int mode) { }
    public static void preload(int id, int mode) { }
    public static void release(int id, int mode) { }
    public static void releaseList(int[] ids, int mode) { }
    public static void releaseRange(int base, int mode) { }
    public static void requestImage(int id, int mode) { }
    public static void requestImages(int[] ids, int mode) { }
    public static void requestRange(int range, int mode) { }
    public static void setImageMode(int id, int mode) { }
    public static void setRangeMode(int range, int mode) { }
    public static void setResourceMode(int id, int mode) { }
}
