/*
 * Function-typed callback that hands each RTP flow sample to IntercomService.onRtpFlowSample.
 */
package pl.meldador.intercom.service

import pl.meldador.intercom.diag.RtpFlowSample

internal class RtpFlowSampleForwarder(
    private val receiver: IntercomService,
) : (RtpFlowSample) -> Unit {
    override fun invoke(sample: RtpFlowSample) = receiver.onRtpFlowSample(sample)
}
