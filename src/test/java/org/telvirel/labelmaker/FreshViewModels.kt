package org.telvirel.labelmaker

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric gives each test a new Application, but androidx keeps the first one in the
 * AndroidViewModelFactory singleton, so later tests' view models would get a stale app (its
 * preferences, its Bluetooth). Use as `@get:Rule(order = 0)`, before the activity's rule.
 */
class FreshViewModels : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
