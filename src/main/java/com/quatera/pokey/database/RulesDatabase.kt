/*
 * Provides one process-wide Room database holding the RuleEntity table at schema version 2.
 * getInstance builds it lazily under a lock on the companion object, and the build registers the
 * 1-to-2 migration so version 1 files gain the captureControlTree column.
 */
package com.quatera.pokey.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * This is a singleton class providing the database.
 *  @Database has the tables entities and version
 *  @TypeConverters used to convert the data
 */
@Database(
  entities = [RuleEntity::class], version = 2
)
@TypeConverters(Converters::class)
abstract class RulesDatabase : RoomDatabase() {
  abstract fun ruleDao(): RulesDao

  companion object {
    /**
     * Volatile so a thread reading INSTANCE outside the lock sees a fully published instance.
     */
    @Volatile
    private var INSTANCE: RulesDatabase? = null

      val MIGRATION_1_2 = object : Migration(1, 2) {
          override fun migrate(database: SupportSQLiteDatabase) {
              // NOT NULL with DEFAULT 0 fills existing rows with false, matching the non-null
              // Boolean field.
              database.execSQL("ALTER TABLE RuleEntity ADD COLUMN captureControlTree INTEGER DEFAULT 0 NOT NULL");
          }
      }

    fun getInstance(context: Context): RulesDatabase {
      return INSTANCE ?: synchronized(this){
        var instance = INSTANCE
        if (instance == null) {
          instance = buildDatabase(context)
          INSTANCE = instance
        }
        return instance
      }
    }

    private fun buildDatabase(context: Context): RulesDatabase {
      return Room.databaseBuilder(
          context.applicationContext,
          RulesDatabase::class.java,
          "kenshi_database.db"
      )
          .addMigrations(MIGRATION_1_2)
          .build()
    }
  }
}
