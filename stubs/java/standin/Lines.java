/*
 * Stand-in support, not vendor code: hands out, one at a time, the lines of the input file that a
 * Java system property names (standin.barcodes, standin.serial), for the device stand-ins beside
 * it. A new file name starts again from its first line.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Lines {
    private static final Map<String, String> files = new HashMap<>();
    private static final Map<String, List<byte[]>> pending = new HashMap<>();

    private Lines() {
    }

    /** The next line's bytes as they stand in the file, without its line end; null when none is left. */
    public static synchronized byte[] next(String property) {
        String file = System.getProperty(property, "");
        if (!file.equals(files.get(property))) {
            files.put(property, file);
            pending.put(property, read(file));
        }
        List<byte[]> lines = pending.get(property);
        return lines.isEmpty() ? null : lines.remove(0);
    }

    private static List<byte[]> read(String file) {
        List<byte[]> lines = new ArrayList<>();
        byte[] all;
        try {
            all = file.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(file));
        } catch (IOException e) {
            return lines;
        }
        int start = 0;
        for (int i = 0; i <= all.length; i++) {
            if (i == all.length ? i > start : all[i] == '\n') {
                int end = i > start && all[i - 1] == '\r' ? i - 1 : i;
                byte[] line = new byte[end - start];
                System.arraycopy(all, start, line, 0, line.length);
                lines.add(line);
                start = i + 1;
            }
        }
        return lines;
    }
}
