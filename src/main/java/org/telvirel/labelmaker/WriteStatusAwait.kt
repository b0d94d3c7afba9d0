package org.telvirel.labelmaker

/** Awaits the next write-status value. */
internal suspend fun awaitWriteStatus(printer: PhomemoPrinter) = printer.writeAcks.receive()
