/*
 * Wraps a single StartStopToken in a final field so it can be passed around.
 */
package app.task;

import androidx.work.impl.StartStopToken;

public final class ProcessorHolder {
    public final StartStopToken processor;

    public ProcessorHolder(StartStopToken processor) {
        this.processor = processor;
    }
}
