/*
 * Prints the whole semantics tree of MainActivity's start screen to standard output, so what the
 * screen shows can be read without a device.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): runs MainActivity under Robolectric and prints what its screen
 * shows. Not part of the default test run: `mvn -B test -Dtest=StartScreen`.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        // The unmerged tree lists child nodes separately, and Int.MAX_VALUE keeps the depth from
        // being cut off.
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
    }
}
