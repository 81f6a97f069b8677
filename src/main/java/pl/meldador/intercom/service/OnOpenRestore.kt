package pl.meldador.intercom.service

/**
 * Delegates to restoreAfterOpen, passing the generation through unchanged.
 */
internal suspend fun IntercomService.onOpenRestore(generation: Long) {
    restoreAfterOpen(generation)
}
