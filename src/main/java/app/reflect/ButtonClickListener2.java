package app.reflect;

/** The type a callable returns. */
public interface ButtonClickListener2 {
}
