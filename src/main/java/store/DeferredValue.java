/*
 * The lock guards only holder and pending; tasks always run after it is released, so a slow task
 * does not block other submitters.
 */
package store;

import java.util.ArrayList;
import java.util.List;

import deferred.Deferred;
import deferred.Holder;

/**
 * A deferred value: tasks submitted before provide() wait in order and run once the value comes;
 * later tasks run at once.
 */
public class DeferredValue<T> implements Deferred<T> {
    private final List<Task> pending = new ArrayList<>();
    private Holder<T> holder;

    public void submit(Task task) {
        Holder<T> available;
        synchronized (this) {
            available = holder;
            if (available == null) {
                pending.add(task);
                return;
            }
        }
        task.execute(available);
    }

    public void provide(Holder<T> holder) {
        List<Task> tasks;
        synchronized (this) {
            this.holder = holder;
            // Pending tasks are copied and cleared under the lock, then run in submission order on
            // the providing thread.
            tasks = new ArrayList<>(pending);
            pending.clear();
        }
        for (Task task : tasks) {
            task.execute(holder);
        }
    }
}
