package org.telvirel.labelmaker

import kotlinx.coroutines.CompletableDeferred

/** Awaits the connection result. */
internal suspend fun awaitConnect(result: CompletableDeferred<Unit>) = result.await()
