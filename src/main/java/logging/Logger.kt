/*
 * Thin wrappers over android.util.Log: text and JSON objects are logged at debug level, and
 * throwables at error level with their stack trace, under the where argument as tag.
 */
package logging

import android.util.Log
import org.json.JSONObject

/**
 * The project's logger, writing through android.util.Log.
 */
object Logger {
  fun debug(tag: String, message: String) {
    Log.d(tag, message)
  }

  fun json(tag: String, json: JSONObject) {
    Log.d(tag, json.toString())
  }

  fun error(where: String, throwable: Throwable) {
    Log.e(where, throwable.toString(), throwable)
  }
}
