package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the maker's thunderheadeng library (not available): tasks run in order and undone
 * in reverse order, on behalf of a domain object.
 */
public class CompositeTask<D> implements Task {
    protected final D d_domain;
    private final List<Task> d_tasks = new ArrayList<>();

    public CompositeTask(D domain) {
        d_domain = domain;
    }

    public void addTask(Task task) {
        d_tasks.add(task);
    }

    public void addTasks(Collection<? extends Task> tasks) {
        d_tasks.addAll(tasks);
    }

    /** @return true if no task was added */
    public boolean isEmpty() {
        return d_tasks.isEmpty();
    }

    @Override
    public void run() {
        for (Task t : d_tasks)
            t.run();
    }

    @Override
    public void undo() {
        for (int i = d_tasks.size() - 1; i >= 0; i--)
            d_tasks.get(i).undo();
    }

    @Override
    public boolean canUndo() {
        return d_tasks.stream().allMatch(Task::canUndo);
    }

    @Override
    public int getEst() {
        return d_tasks.stream().mapToInt(Task::getEst).sum();
    }
}
