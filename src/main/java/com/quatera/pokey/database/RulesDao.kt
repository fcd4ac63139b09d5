package com.quatera.pokey.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The queries RulesWorker runs on the RuleEntity table; a package name identifies a rule row.
 */
@Dao
interface RulesDao {
  /**
   * Empties the table; every rule has to be inserted again afterwards.
   */
  @Query("DELETE FROM RuleEntity")
  fun deleteAllRules()

  // A rule stored again under the same name replaces the old row.
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insertRule(ruleEntity: RuleEntity)

  /**
   * Gives null when no rule has this package.
   */
  @Query("SELECT * FROM RuleEntity WHERE pkg = :pkgName LIMIT 1")
  fun getByPkgName(pkgName: String): RuleEntity?

  @Query("UPDATE RuleEntity SET unsuccessfulSessionCount = :newValue WHERE pkg = :pkgName")
  fun updateUnsuccessfulSessionCount(pkgName: String, newValue: Int)

  /**
   * With no row for the package nothing changes; no row is inserted.
   */
  @Query("UPDATE RuleEntity SET versionCode = :newValue WHERE pkg = :pkgName")
  fun updateVersionCode(pkgName: String, newValue: Long)

  @Query("SELECT * FROM RuleEntity")
  fun getAll(): MutableList<RuleEntity>
}
