/*
 * Defines one Room table row per rule name; the rules array is stored as JSON text via Converters.
 */
package com.quatera.pokey.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.quatera.kenshilib.model.Rules

@Entity
@TypeConverters(Converters::class)
data class RuleEntity(
  @PrimaryKey
  val name: String,
  val pkg : String,
  val ruleData: Array<Rules>,
  val unsuccessfulSessionCount: Int,
  val versionCode: Long,
  val captureControlTree: Boolean,
)
