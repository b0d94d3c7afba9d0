package org.telvirel.labelmaker

/** Awaits the next write-status value. */
private suspend fun awaitWriteStatus(printer: PhomemoPrinter) = printer.writeAcks.receive()
