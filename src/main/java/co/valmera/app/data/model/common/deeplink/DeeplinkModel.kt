package co.valmera.app.data.model.common.deeplink

/** A link into a screen of the app: the screen's name and its parameters. */
class DeeplinkModel(var screen: String? = null, var paramOne: String? = null, var paramTwo: String? = null, var paramThree: String? = null)
