/*
 * Reuses query objects that hold SQL text and up to N bound arguments. It keeps a shared pool
 * keyed by each object's capacity. obtain takes the smallest pooled object that is large enough,
 * or creates a new one sized exactly for the request. release returns the object to the pool.
 * Between those calls, the bind methods record each argument's type and value, and bindTo replays
 * them onto a real SQLite program in index order.
 */
package app.sqlcache;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PooledStatement implements SupportSQLiteQuery, SupportSQLiteProgram {

    /**
     * Guarded by synchronizing on itself. It holds one statement per capacity, because putting a
     * second statement with the same capacity replaces the first.
     */
    public static final TreeMap<Integer, PooledStatement> POOL = new TreeMap<>();

    public final int capacity;
    public volatile String sql;
    public int highestArgnum;

    public final int[] bindTypes;
    public final long[] longValues;
    public final double[] doubleValues;
    public final String[] stringValues;
    public final byte[][] blobValues;

    public PooledStatement(int capacity) {
        this.capacity = capacity;
        // The arrays are one longer than the capacity because bind indexes start at 1; index 0 is
        // never bound.
        int size = capacity + 1;
        this.bindTypes = new int[size];
        this.longValues = new long[size];
        this.doubleValues = new double[size];
        this.stringValues = new String[size];
        this.blobValues = new byte[size][];
    }

    public static PooledStatement obtain(String sql, int highestArgnum) {
        synchronized (POOL) {
            // ceilingEntry returns the smallest capacity that is at least highestArgnum. For
            // example, with pooled capacities 3 and 8, a request for 5 gets the 8. The statement
            // is removed from the pool so that no other caller can obtain it at the same time.
            Map.Entry<Integer, PooledStatement> entry = POOL.ceilingEntry(highestArgnum);
            if (entry != null) {
                POOL.remove(entry.getKey());
                PooledStatement stmt = entry.getValue();
                stmt.sql = sql;
                stmt.highestArgnum = highestArgnum;
                return stmt;
            }
        }

        PooledStatement stmt = new PooledStatement(highestArgnum);
        stmt.sql = sql;
        stmt.highestArgnum = highestArgnum;
        return stmt;
    }

    public void release() {
        synchronized (POOL) {
            POOL.put(capacity, this);
            // Once the pool grows past 15 entries, it is trimmed back to 10 by dropping the
            // largest capacities first: 16 entries gives toRemove = 6.
            if (POOL.size() > 15) {
                int toRemove = POOL.size() - 10;
                Iterator<Integer> iterator = POOL.descendingKeySet().iterator();
                while (toRemove-- > 0) {
                    iterator.next();
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SupportSQLiteProgram callback) {
        // Only indexes 1 to highestArgnum are bound. A fresh statement has type 0 at each index,
        // which matches no case and is left unbound. A reused statement keeps its previous types
        // and values until they are overwritten or cleared.
        for (int i = 1; i <= highestArgnum; i++) {
            // Bind types: 1 null, 2 long, 3 double, 4 string, 5 blob
            switch (bindTypes[i]) {
                case 1:
                    callback.bindNull(i);
                    break;
                case 2:
                    callback.bindLong(i, longValues[i]);
                    break;
                case 3:
                    callback.bindDouble(i, doubleValues[i]);
                    break;
                case 4:
                    callback.bindString(i, stringValues[i]);
                    break;
                case 5:
                    callback.bindBlob(i, blobValues[i]);
                    break;
            }
        }
    }

    @Override
    public int getArgCount() {
        return highestArgnum;
    }

    public void bindNull(int index) {
        bindTypes[index] = 1;
    }

    public void bindLong(int index, long value) {
        bindTypes[index] = 2;
        longValues[index] = value;
    }

    public void bindString(int index, String value) {
        bindTypes[index] = 4;
        stringValues[index] = value;
    }

    public void bindDouble(int index, double value) {
        bindTypes[index] = 3;
        doubleValues[index] = value;
    }

    public void bindBlob(int index, byte[] value) {
        bindTypes[index] = 5;
        blobValues[index] = value;
    }

    public void clearBindings() {
        // Sets every index, including the unused index 0, to type 1, so unbound arguments are
        // bound as NULL.
        Arrays.fill(bindTypes, 1);
    }

    @Override
    public void close() {
        // No-op for pooled statements
    }
}
