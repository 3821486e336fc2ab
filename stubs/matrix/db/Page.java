// Stand-in for the PLM host's Java API: pages (named documents with a description and a mime type),
// kept in memory per tenant and name for the life of the JVM.
package matrix.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.util.MatrixException;

public final class Page {
    private static final Map<String, Page> PAGES = new ConcurrentHashMap<>();

    private final String description;
    private final String mimeType;
    private final String content;

    private Page(String description, String mimeType, String content) {
        this.description = description;
        this.mimeType = mimeType;
        this.content = content;
    }

    public static boolean exists(Context context, String name) throws MatrixException {
        return PAGES.containsKey(key(context, name));
    }

    public static String read(Context context, String name) throws MatrixException {
        final Page page = PAGES.get(key(context, name));
        if (page == null) {
            throw new MatrixException("Page '" + name + "' does not exist");
        }
        return page.content;
    }

    public static void write(Context context, String name, String description, String mimeType, String content)
            throws MatrixException {
        PAGES.put(key(context, name), new Page(description, mimeType, content));
    }

    public static void delete(Context context, String name) throws MatrixException {
        if (PAGES.remove(key(context, name)) == null) {
            throw new MatrixException("Page '" + name + "' does not exist");
        }
    }

    private static String key(Context context, String name) throws MatrixException {
        context.assertConnected();
        return context.getTenant() + "/" + name;
    }
}
