/*
 * label(0, true) skips the positive branch because kind is 0, so it returns "zero".
 */
package idioms

class RepoTest {
  fun labels() = Repo(null).label(0, true)
}
