package app.task;

import speedView.StartToken;

/**
 * Wraps a single start token in a final field.
 */
public final class ProcessorHolder {
    public final StartToken processor;

    public ProcessorHolder(StartToken processor) {
        this.processor = processor;
    }
}
