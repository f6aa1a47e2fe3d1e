/*
 * Room type converters that map a Date to epoch milliseconds and back.
 */
package app.calllog.dao

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {
  @TypeConverter
  fun toTimestamp(value: Date): Long {
    return value.time
  }

  @TypeConverter
  fun fromTimestamp(timestamp: Long): Date {
    return Date(timestamp)
  }
}
