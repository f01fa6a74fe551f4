/*
 * Receives the name of each newly installed package, as a single-method interface.
 */
package com.talvotix.androidsdk.callback

fun interface OnNewPackageInstallCallback {
    fun onNewInstall(packageName: String)
}
