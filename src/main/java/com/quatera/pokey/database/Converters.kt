package com.quatera.pokey.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.quatera.kenshilib.model.Rules

/**
 * This is a TypeConverter class for Room
 *
 * In our case we are converting Array<Rules> to a JSON string
 * in order to store the data into the database.
 *
 * The annotations here indicate a converter class for Room Database
 * used within a @TypeConverters in the Database class
 */
class Converters {
  /**
   * Room stores the whole array as one JSON text column, so rules can't be queried individually in
   * SQL.
   */
  @TypeConverter
  fun listToJson(value: Array<Rules>): String = Gson().toJson(value)

  /**
   * Inverse of listToJson; the stored JSON must parse back into an array of Rules.
   */
  @TypeConverter
  fun jsonToList(value: String): Array<Rules> = Gson().fromJson(
    value,
    Array<Rules>::class.java
  )
}
