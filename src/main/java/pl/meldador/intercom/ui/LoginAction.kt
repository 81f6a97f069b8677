package pl.meldador.intercom.ui

private class LoginAction(private val receiver: IntercomViewModel) : () -> Unit {
    /**
     * Triggers login on the view model; takes no input of its own.
     */
    override fun invoke() = receiver.login()
}
