package org.telvirel.labelmaker

import kotlinx.coroutines.CompletableDeferred

/** Awaits pairing (bond) being established. */
internal suspend fun awaitBonded(bonded: CompletableDeferred<Boolean>) = bonded.await()
