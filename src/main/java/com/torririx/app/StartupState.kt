/*
 * Three startup phases the UI can be in: Loading, Ready or Failed.
 */
package com.torririx.app

enum class StartupState {
    Loading,
    Ready,
    Failed,
}
