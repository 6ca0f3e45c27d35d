/*
 * Tests two statement-reuse helpers over an in-memory Room database. PooledStatement is obtained
 * with SQL and an argument count, bound by index, and given back with release. StatementHolder
 * hands out one shared statement for its sql() while that statement is free, and a new one while
 * it is taken. The cell table is created with raw SQL in setUp because the Room database declares
 * no tables.
 */
package app.sqlcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.database.Cursor;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqlCacheTest {
    /** A Room database with one table, found by Room as SqlCacheTest_Db_Impl. */
    public abstract static class Db extends RoomDatabase {
    }

    RoomDatabase db;

    @Before
    public void open() {
        // Main-thread queries are allowed because the tests run queries on the test thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), Db.class).allowMainThreadQueries().build();
        db.getOpenHelper().getWritableDatabase().execSQL("CREATE TABLE cell (id INTEGER, name TEXT)");
    }

    @Test
    public void pooledStatementBindsItsArgumentsAndIsReused() {
        db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO cell VALUES (7, 'a'), (8, 'b')");
        // Bind indexes start at 1, as in SQLite; the count 2 matches the two placeholders.
        PooledStatement query = PooledStatement.obtain("SELECT name FROM cell WHERE id = ? AND name = ?", 2);
        query.bindLong(1, 8);
        query.bindString(2, "b");
        try (Cursor cursor = db.query(query)) {
            assertEquals(1, cursor.getCount());
        }
        query.release();
        // After release, the next obtain returns the same object set up with new SQL, so the old
        // owner must not touch it again.
        assertSame(query, PooledStatement.obtain("SELECT 1", 1));
    }

    @Test
    public void holderSharesOneStatementWhileItIsFree() {
        StatementHolder holder = new StatementHolder(db) {
            @Override
            public String sql() {
                return "INSERT INTO cell VALUES (1, 'x')";
            }
        };
        SupportSQLiteStatement first = holder.acquire();
        // While the first statement is held, acquire compiles a separate one.
        assertNotSame(first, holder.acquire());
        first.executeInsert();
        holder.release(first);
        // Once released, the first statement is handed out again.
        assertSame(first, holder.acquire());
    }
}
