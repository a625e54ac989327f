/*
 * Kotlin helpers over nullable strings and lists give a dash for null text, doubled lengths, an
 * uppercased first name and labels chosen by sign and value.
 */
package idioms

// Counted by hand in the Kotlin tests.
fun String?.orDash(): String = this ?: "-"

suspend fun fetch(id: String?): Int {
  val length = id!!.length
  return id?.trim()?.length ?: length
}

class Repo(private val names: List<String>?) {
  suspend fun load(): Int = names!!.size

  fun first(): String? = names?.firstOrNull()?.let { it.uppercase() }

  /**
   * A null list gives an empty result, and each length is doubled, so "ab" gives 4.
   */
  fun lengths(): List<Int> = names.orEmpty().map { name -> name.length.let { it * 2 } }

  fun label(kind: Int, on: Boolean): String {
    if (on && kind > 0) {
      return "positive"
    }
    return when (kind) {
      0 -> "zero"
      1 -> "one"
      else -> "other"
    }
  }
}

interface Source {
  suspend fun read(): String

  fun String.twice(): String = this + this
}
