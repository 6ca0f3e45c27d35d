/*
 * Supplies the implementation class Room instantiates for SqlCacheTest.Db. It builds its open
 * helper from the configured factory, with version-1 callbacks that create and migrate nothing,
 * plus an invalidation tracker and a clearAllTables that does nothing. Tables therefore exist only
 * if a test creates them with raw SQL.
 */
package app.sqlcache;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/** What Room's compiler would generate for SqlCacheTest.Db: an in-memory helper and no tables. */
public class SqlCacheTest_Db_Impl extends SqlCacheTest.Db {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The tracker is given no table names.
        return new InvalidationTracker(this);
    }

    @Override
    public void clearAllTables() {
    }
}
