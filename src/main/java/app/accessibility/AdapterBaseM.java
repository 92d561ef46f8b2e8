/*
 * Declares an abstract subtype of ExperienceRenderer that adds no members of its own.
 */
package app.accessibility;

import app.relay.support.ExperienceRenderer;

public abstract class AdapterBaseM extends ExperienceRenderer {
}
