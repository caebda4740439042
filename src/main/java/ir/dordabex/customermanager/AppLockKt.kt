@file:JvmName("AppLockKt")

package ir.dordabex.customermanager

import androidx.activity.result.ActivityResultLauncher

/**
 * launch() for anything that takes the user out of the app — a call, an external
 * content picker, a sharesheet. Marks the return first so [AppLock] does not put a
 * fingerprint prompt in front of them the moment they come back.
 */
fun <I> ActivityResultLauncher<I>.launchLocked(input: I) {
    // Must run before launch(), which can pause the app at once. The flag is consumed by the first
    // resume afterwards.
    AppLock.expectReturn()
    launch(input)
}

/** The same launch, written as launchLocked(launcher, input) by the screens. */
@JvmName("launchLockedWith")
fun <I> launchLocked(launcher: ActivityResultLauncher<I>, input: I) = launcher.launchLocked(input)
