package pl.meldador.intercom.ui

/** Stops momentary talk through the ViewModel. */
internal class IntercomMomentaryStopAction(
    private val viewModel: IntercomViewModel,
) : () -> Unit {
    /**
     * Implements () -> Unit so it can be passed as a plain stop callback.
     */
    override fun invoke() {
        viewModel.momentaryStop()
    }
}
