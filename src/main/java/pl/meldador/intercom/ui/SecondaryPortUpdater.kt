package pl.meldador.intercom.ui

private class SecondaryPortUpdater(private val receiver: IntercomViewModel) : (String) -> Unit {
    /**
     * Passes the port as raw text; no number parsing happens here.
     */
    override fun invoke(value: String) = receiver.updateSecondaryPort(value)
}
