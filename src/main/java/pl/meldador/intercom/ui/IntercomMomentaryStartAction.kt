package pl.meldador.intercom.ui

/** Starts momentary talk through the ViewModel. */
internal class IntercomMomentaryStartAction(
    private val viewModel: IntercomViewModel,
) : () -> Unit {
    /**
     * Implements () -> Unit so it can be passed as a plain start callback.
     */
    override fun invoke() {
        viewModel.momentaryStart()
    }
}
