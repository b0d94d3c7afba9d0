package org.telvirel.labelmaker

import kotlinx.coroutines.CompletableDeferred

/** Awaits pairing (bond) being established. */
private suspend fun awaitBonded(bonded: CompletableDeferred<Boolean>) = bonded.await()
