package androidx.work;

/** WorkManager's logger under its shrunk name: the served Logger does the work. */
public final class t_2 {
    private static final t_2 INSTANCE = new t_2();

    private t_2() {
    }

    /** The logger (Logger.get()). */
    public static t_2 a() {
        Logger.get();
        return INSTANCE;
    }

    /** The log tag of name (Logger.tagWithPrefix). */
    public static String b(String name) {
        return Logger.tagWithPrefix(name);
    }
}
