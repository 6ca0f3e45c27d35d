/*
 * Hands out one lazily compiled shared SQLite statement to a single user at a time, with the SQL
 * text supplied by the subclass through sql(). An atomic inUse flag decides who gets the shared
 * statement. Other callers receive a freshly compiled statement, and release frees the shared one
 * only when that same object is returned.
 */
package app.sqlcache;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StatementHolder {

    public final AtomicBoolean inUse = new AtomicBoolean(false);
    public final RoomDatabase db;
    public volatile SupportSQLiteStatement statement;

    public StatementHolder(RoomDatabase db) {
        this.db = db;
    }

    // Hands out the shared statement while it is free, otherwise compiles a new one
    public SupportSQLiteStatement acquire() {
        db.assertNotMainThread();
        // compareAndSet makes claiming the shared statement atomic, so only one caller at a time
        // can hold it.
        if (inUse.compareAndSet(false, true)) {
            if (this.statement == null) {
                this.statement = db.compileStatement(sql());
            }
            return this.statement;
        }
        return db.compileStatement(sql());
    }

    public void release(SupportSQLiteStatement stmt) {
        // The check is by object identity, so releasing a freshly compiled statement leaves the
        // shared one marked as in use.
        if (stmt == this.statement) {
            inUse.set(false);
        }
    }

    public abstract String sql();

}
