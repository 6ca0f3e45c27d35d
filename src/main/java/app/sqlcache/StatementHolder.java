package app.sqlcache;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps one cached compiled statement. Only the caller that flips inUse from false to true gets
 * it.
 */
public abstract class StatementHolder {

    public final AtomicBoolean inUse = new AtomicBoolean(false);
    public final SqlDatabase db;
    public volatile a1.f_2 statement;

    public StatementHolder(SqlDatabase db) {
        this.db = db;
    }

    // Hands out the shared statement while it is free, otherwise compiles a new one
    public a1.f_2 acquire() {
        db.checkAccess();
        if (inUse.compareAndSet(false, true)) {
            if (this.statement == null) {
                this.statement = db.compileStatement(sql());
            }
            return this.statement;
        }
        // When the shared statement is busy, the caller gets a fresh one, and releasing that one
        // leaves inUse set.
        return db.compileStatement(sql());
    }

    public void release(a1.f_2 stmt) {
        if (stmt == this.statement) {
            inUse.set(false);
        }
    }

    public abstract String sql();

}
