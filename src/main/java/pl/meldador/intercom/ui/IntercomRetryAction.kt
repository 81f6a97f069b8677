package pl.meldador.intercom.ui

/** Retries the current connection through the ViewModel. */
internal class IntercomRetryAction(
    private val viewModel: IntercomViewModel,
) : () -> Unit {
    /**
     * Implements () -> Unit so retry can be passed wherever a plain callback is expected.
     */
    override fun invoke() {
        viewModel.retry()
    }
}
