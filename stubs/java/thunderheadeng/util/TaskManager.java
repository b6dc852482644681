package thunderheadeng.util;

import java.awt.EventQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the maker's thunderheadeng library (not available): the undo/redo history. A task
 * that cannot be undone clears the history; consecutive tasks run with the same non-zero merge id
 * form one undo step if each is a composite with no tasks of its own (a selection): a task that changes the
 * model through its tasks is always a step of its own. Tasks run on the event thread (a worker thread's call waits
 * for it there), as the model's observers are Swing views.
 */
public class TaskManager {
    private static final class Step {
        final List<Task> tasks = new ArrayList<>();
        final int mergeId;

        Step(Task t, int mergeId) {
            tasks.add(t);
            this.mergeId = mergeId;
        }
    }

    private final Deque<Step> d_undo = new ArrayDeque<>();
    private final Deque<Step> d_redo = new ArrayDeque<>();
    private final int d_maxSteps;

    public TaskManager(int maxSteps) {
        d_maxSteps = maxSteps;
    }

    public void exec(Task task, String desc) {
        exec(task, desc, 0);
    }

    private static final int GROUP = Integer.MIN_VALUE;
    private boolean d_grouping;

    /** Until {@link #endGroup}, the tasks run form one undo step. */
    public void beginGroup() {
        d_undo.push(new Step(EmptyTask.INSTANCE, GROUP));
        d_redo.clear();
        d_grouping = true;
    }

    /** Ends the group; unless kept, its tasks are undone and forgotten. */
    public void endGroup(boolean keep) {
        d_grouping = false;
        Step top = d_undo.peek();
        if (top == null || top.mergeId != GROUP)
            return;
        if (!keep) {
            undo();
            d_redo.poll();
        } else if (top.tasks.size() == 1) {
            d_undo.pop();
        }
    }

    /** Runs {@code task} ({@code desc} names it to the user) and records it for undo. */
    public void exec(Task task, String desc, int mergeId) {
        if (!EventQueue.isDispatchThread()) {
            int id = mergeId;
            FutureTask<Void> f = new FutureTask<>(() -> exec(task, desc, id), null);
            EventQueue.invokeLater(f);
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if (e.getCause() instanceof Error err)
                    throw err;
                throw (RuntimeException) e.getCause();
            }
            return;
        }
        if (d_grouping)
            mergeId = GROUP;
        else if (!(task instanceof CompositeTask<?> c && c.isEmpty()))
            mergeId = 0;
        task.run();
        d_redo.clear();
        if (!task.canUndo()) {
            d_undo.clear();
            return;
        }
        Step top = d_undo.peek();
        if (mergeId != 0 && top != null && top.mergeId == mergeId) {
            top.tasks.add(task);
            return;
        }
        d_undo.push(new Step(task, mergeId));
        while (d_undo.size() > Math.max(d_maxSteps, 1))
            d_undo.removeLast();
    }

    public boolean canUndo() {
        return !d_undo.isEmpty();
    }

    public boolean canRedo() {
        return !d_redo.isEmpty();
    }

    public void undo() {
        Step s = d_undo.poll();
        if (s == null)
            return;
        for (int i = s.tasks.size() - 1; i >= 0; i--)
            s.tasks.get(i).undo();
        d_redo.push(s);
    }

    public void redo() {
        Step s = d_redo.poll();
        if (s == null)
            return;
        for (Task t : s.tasks)
            t.run();
        d_undo.push(s);
    }
}
