package B;

import fallback.PhotoTask;

/** Extra values handed to a view-model factory, looked up by key. */
public abstract class ViewModelExtras {
    public abstract Object get(PhotoTask key);
}
