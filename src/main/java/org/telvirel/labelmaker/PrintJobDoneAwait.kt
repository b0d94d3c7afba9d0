package org.telvirel.labelmaker

/** Awaits the next job-complete signal from the printer. */
internal suspend fun awaitJobDone(printer: PhomemoPrinter) {
    // Suspends until a signal arrives and consumes it, one per call.
    printer.jobDone.receive()
}
