/*
 * Appends one timestamped line per event to events.log in the application directory, or deletes
 * that file; both methods lock the same instance, so writes do not interleave.
 */
package belvabex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * A line per event, with its time, in ~/.belvabex/events.log.
 */
public final class EventLog {

    private File file() {
        return new File(BelvaBex.appDir, "events.log");
    }

    public synchronized void clear() {
        file().delete();
    }

    public synchronized void log(String event) {
        FileWriter out = null;
        try {
            file().getParentFile().mkdirs();
            // Opening with append set to true keeps the earlier lines; mkdirs above creates the
            // folder before the first write.
            out = new FileWriter(file(), true);
            out.write(new Date() + " " + event + System.lineSeparator());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(out);
        }
    }
}
