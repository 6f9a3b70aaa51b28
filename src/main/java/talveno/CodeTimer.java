package talveno;

import java.util.ArrayList;
import java.util.List;

/**
 * Times the stages of a long job. Each call to {@link #addTime(String)} records the time since the
 * previous mark under a label; construction is the first mark.
 */
public class CodeTimer {

    private final String name;
    private final List<String> labels = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private long lastMark;

    public CodeTimer(String name) {
        this.name = name;
        this.lastMark = System.nanoTime();
    }

    /**
     * Records the milliseconds since the previous mark under the label and starts a new mark. A
     * label used twice appears twice.
     */
    public void addTime(String label) {
        long now = System.nanoTime();
        labels.add(label);
        times.add((now - lastMark) / 1_000_000);
        lastMark = now;
    }

    /**
     * The name, then one line per label in the order recorded, e.g. "Add Trees: 120 ms".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(name);
        for (int i = 0; i < labels.size(); i++) {
            result.append(System.lineSeparator()).append(labels.get(i)).append(": ").append(times.get(i))
                    .append(" ms");
        }
        return result.toString();
    }
}
