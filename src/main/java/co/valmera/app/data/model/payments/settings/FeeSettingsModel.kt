/*
 * A fee-settings answer whose tax defaults to 0 when the server omits it.
 */
package co.valmera.app.data.model.payments.settings

class FeeSettingsModel(val feeSettings: FeeSettings = FeeSettings()) {
    class FeeSettings(val tax: Float = 0f)
}
