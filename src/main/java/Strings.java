import java.util.Hashtable;

/**
 * The UI text, read from /strings.txt: one "number=text" per line, in UTF-8.
 */
public class Strings {

    private static Hashtable table;

    public static void load() throws Exception {
        String text = new String(ResourceLoader.readStream("/strings.txt"), "UTF-8");
        table = new Hashtable();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int equals = line.indexOf('=');
            if (equals > 0) {
                table.put(new Integer(Integer.parseInt(line.substring(0, equals))), line.substring(equals + 1));
            }
            start = end + 1;
        }
    }

    public static String get(int n) {
        String text = (String) table.get(new Integer(n));
        return text == null ? "" : text;
    }

    /**
     * Fills the placeholders %0, %1, ... with args. For example, "%0 runs left" and {"4"} give
     * "4 runs left".
     */
    public static String format(int n, String[] args) {
        String text = get(n);
        for (int i = 0; i < args.length; ++i) {
            text = GameCanvas.replace(text, "%" + i, args[i]);
        }
        return text;
    }
}
