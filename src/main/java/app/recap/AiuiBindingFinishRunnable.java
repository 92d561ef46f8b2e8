package app.recap;

/** Marks a recap chart view whose line and label colours follow the poster background behind it. */
public interface AiuiBindingFinishRunnable {
}
