package app.mapping;

import app.events.Priority;

/** The number a transport priority is stored under: its position in Priority, and back. */
public final class PriorityMapper {
    private PriorityMapper() {}

    public static int toInt(Priority priority) {
        return priority.ordinal();
    }

    public static Priority fromValue(int value) {
        Priority[] all = Priority.values();
        if (value < 0 || value >= all.length) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return all[value];
    }
}
