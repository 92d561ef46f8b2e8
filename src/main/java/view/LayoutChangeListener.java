package view;

/** A pending layout step that can be paused, resumed or cancelled. */
public interface LayoutChangeListener {
    void cancel();

    void pause();

    void resume();
}
