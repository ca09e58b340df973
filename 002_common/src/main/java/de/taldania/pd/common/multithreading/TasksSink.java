/*
 * Base for tasks that process one input value coming from a named source; StreamTask calls each
 * prototype's factory with the pair of value and source name to get a fresh instance per input.
 * The name joins source and target, so source A and target B give "A -> B", with "Empty" standing
 * in for a missing source.
 */
package de.taldania.pd.common.multithreading;

import de.taldania.pd.common.Function;
import de.taldania.pd.common.observer.ApplicationObserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public abstract class TasksSink<I> extends ManagedTask<Void>{
    private I input;
    private String sourceName;

    protected TasksSink(I input, String sourceName, List<ApplicationObserver> applicationStateObservers) {
        super(applicationStateObservers);
        this.input = input;
        this.sourceName = sourceName;
    }

    public TasksSink() {
        super(new ArrayList<>());
    }

    public abstract void process(Object input) throws ManagedTaskException;

    /**
     * Throws a checked exception instead of returning null, as happens for instances made by the
     * no-argument constructor.
     */
    public I getInput() throws ManagedTaskException {
        if (input == null) {
            throw new ManagedTaskException(new NullPointerException("Input of TasksSink is null"));
        }
       return input;
    }

    @Override
    public String getName() {
        String source = sourceName != null ? sourceName : "Empty";
        return source + " -> " + targetName();
    }

    public abstract String targetName();

    public abstract Function<Pair<I,String>,TasksSink<I>> getSinkFactory();

    public abstract void validate() throws ManagedTaskException;
}
