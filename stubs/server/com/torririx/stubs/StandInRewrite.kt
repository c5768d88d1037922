// Stands in for the AI model behind every rewrite (the built-in cloud AI and each provider): a
// deterministic cleanup computed from the request's text, so tests can predict the answer.
package com.torririx.stubs

private val SHORTHAND = mapOf(
    "plz" to "please", "pls" to "please", "teh" to "the", "b4" to "before", "snd" to "send",
    "rpt" to "report", "u" to "you", "thx" to "thanks", "i" to "I",
)

/** Collapses whitespace, expands common shorthand, capitalises the first letter and ends with a
 *  full stop: "  plz snd teh rpt b4 5 " -> "Please send the report before 5." Blank stays "". */
fun standInRewrite(text: String): String {
    val words = Regex("[A-Za-z0-9]+").replace(text.trim().replace(Regex("\\s+"), " ")) {
        SHORTHAND[it.value.lowercase()] ?: it.value
    }
    if (words.isEmpty()) return ""
    val capitalised = words.replaceFirstChar { it.uppercaseChar() }
    return if (capitalised.last() in ".!?") capitalised else "$capitalised."
}
