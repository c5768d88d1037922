/*
 * Guards a text rewrite: the result is null unless focus stayed on the same field and its text is
 * unchanged since submission.
 */
package com.torririx.app

import android.view.accessibility.AccessibilityNodeInfo

/** Returns the focused node only if it is still the original editable, non-password node holding the submitted text. */
fun currentRewriteTarget(
    original: AccessibilityNodeInfo,
    focused: AccessibilityNodeInfo?,
    submittedText: String,
): AccessibilityNodeInfo? = focused?.takeIf {
    it == original && it.isEditable && !it.isPassword && it.text?.toString() == submittedText
}
