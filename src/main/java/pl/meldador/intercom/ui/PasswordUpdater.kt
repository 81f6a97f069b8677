package pl.meldador.intercom.ui

private class PasswordUpdater(private val receiver: IntercomViewModel) : (String) -> Unit {
    /**
     * Passes raw text to the view model; nothing is stored here.
     */
    override fun invoke(value: String) = receiver.updatePassword(value)
}
