package org.telvirel.labelmaker

import kotlinx.coroutines.CompletableDeferred

/** Awaits the notification-enable result. */
internal suspend fun awaitEnableNotifications(result: CompletableDeferred<Unit>) = result.await()
