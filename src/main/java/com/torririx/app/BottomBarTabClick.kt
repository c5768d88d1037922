/*
 * Click callback that reports its fixed tab to the onTab listener.
 */
package com.torririx.app

private class BottomBarTabClick(private val onTab: (tab: Tab) -> Unit, private val t: Tab) : () -> Unit {
  override fun invoke() {
    onTab(t)
  }
}
