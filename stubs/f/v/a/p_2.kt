// Stand-in for an unidentified SDK that the app resets at logout (its name is obfuscated in the
// code): there is nothing of it here to reset.
package f.v.a

object p_2 {
    fun f() {}
}
