package pl.meldador.intercom.ui

/** Trafiona krawędź PTTX: główna (tylko mainIndex) lub podrzędna (mainIndex i childIndex); -1 oznacza brak. */
internal data class PttxEdgeHit(
    val mainIndex: Int = -1,
    val childIndex: Int = -1,
) {
    /**
     * A childIndex with mainIndex -1 counts as neither main nor child.
     */
    val isMain: Boolean get() = mainIndex >= 0 && childIndex < 0
    val isChild: Boolean get() = mainIndex >= 0 && childIndex >= 0
}
