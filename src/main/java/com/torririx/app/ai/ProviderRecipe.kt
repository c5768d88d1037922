/*
 * Picks a JSON request variant for a model, fills its {{name}} placeholders from a variable map,
 * and pulls reply text out of a parsed response payload. variant scans the variants in order and
 * returns the first that fits. render builds a new copy of a template, replacing placeholders as
 * it goes. extract runs its selectors in order, walks each path, filters candidates by where and
 * exclude, then joins the strings it finds.
 */
package com.torririx.app.ai

import org.json.JSONArray
import org.json.JSONObject

object ProviderRecipe {
    fun variant(provider: JSONObject, model: String): JSONObject {
        val variants = provider.getJSONArray("variants")
        for (i in 0 until variants.length()) {
            val variant = variants.getJSONObject(i)
            // A variant with no match object accepts any model, so it acts as a catch-all and
            // later variants are never reached.
            val match = variant.optJSONObject("match") ?: return variant
            if (variantMatches(match, "prefixes") { model.startsWith(it) }
                || variantMatches(match, "suffixes") { model.endsWith(it) }
                || variantMatches(match, "models") { it == model }
            ) return variant
        }
        // Reached when the variants array is empty or none fits, e.g. model "x-1" against only the
        // prefix "y".
        throw RewriteException("No request format is available for this model.")
    }

    private fun variantMatches(match: JSONObject, key: String, predicate: (String) -> Boolean): Boolean {
        val values = match.optJSONArray(key) ?: return false
        repeat(values.length()) { if (predicate(values.getString(it))) return true }
        return false
    }

    fun render(value: Any?, variables: Map<String, String>): Any? = when (value) {
        is JSONObject -> JSONObject().apply { value.keys().forEach { put(it, render(value.get(it), variables)) } }
        is JSONArray -> JSONArray().apply { repeat(value.length()) { put(render(value.get(it), variables)) } }
        is String -> Regex("\\{\\{([a-zA-Z]+)}}").replace(value) { variables[it.groupValues[1]] ?: throw RewriteException("Unsupported provider configuration variable.") }
        else -> value
    }

    // Follows the path segments from index on; "*" fans out over every element of an array.
    private fun walk(value: Any?, path: JSONArray, index: Int = 0): List<Any?> {
        // Missing keys and JSON nulls end that branch with no results rather than throwing.
        if (value == null || value == JSONObject.NULL) return emptyList()
        if (index == path.length()) return listOf(value)
        val segment = path.get(index)
        return when {
            segment == "*" && value is JSONArray -> (0 until value.length()).flatMap { walk(value.opt(it), path, index + 1) }
            segment is Number && value is JSONArray -> walk(value.opt(segment.toInt()), path, index + 1)
            segment is String && value is JSONObject -> walk(value.opt(segment), path, index + 1)
            else -> emptyList()
        }
    }

    fun extract(payload: Any, response: JSONObject): String {
        val selectors = response.getJSONArray("selectors")
        val pieces = mutableListOf<String>()
        for (i in 0 until selectors.length()) {
            val selector = selectors.getJSONObject(i)
            val path = selector.getJSONArray("path")
            for (candidate in walk(payload, path)) {
                val where = selector.optJSONObject("where")
                // Since && binds tighter than ||, a candidate is skipped when a given where fails
                // or when exclude matches; a null exclude never skips.
                if (where != null && !extractMatches(candidate, where) || extractMatches(candidate, selector.optJSONObject("exclude"))) continue
                val selected = if (selector.has("field") && candidate is JSONObject) candidate.opt(selector.getString("field")) else candidate
                when (selected) {
                    is String -> pieces += selected
                    is JSONArray -> repeat(selected.length()) { idx -> selected.optJSONObject(idx)?.optString("text")?.takeIf(String::isNotBlank)?.let(pieces::add) }
                }
            }
        }
        // With no separator the pieces run together, and an empty string comes back when nothing
        // was selected.
        return pieces.joinToString(response.optString("separator", "")).trim()
    }

    private fun extractMatches(value: Any?, match: JSONObject?): Boolean {
        if (match == null || value !is JSONObject) return false
        // An empty match object matches any JSON object candidate.
        return match.keys().asSequence().all { value.opt(it) == match.opt(it) }
    }
}
