/*
 * Wraps IntercomViewModel.sendPttxPreset as a two-argument function value bound to a receiver;
 * invoke casts the stored receiver, so it must be an IntercomViewModel.
 */
package pl.meldador.intercom.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import pl.meldador.intercom.model.PttxPreset

private class SendPttxPresetReference(receiver: Any) : FunctionReferenceImpl(2, receiver, IntercomViewModel::class.java, "sendPttxPreset", "sendPttxPreset(Lpl/meldador/intercom/model/PttxPreset;Ljava/lang/String;)V", 0), Function2<PttxPreset, String?, Any?> {
    override fun invoke(p0: PttxPreset, p1: String?) {
        (receiver as IntercomViewModel).sendPttxPreset(p0, p1)
    }
}
