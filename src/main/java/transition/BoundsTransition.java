package transition;

/** Moves and resizes views whose bounds change. */
public class BoundsTransition extends Transition {
}
