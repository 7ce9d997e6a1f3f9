/*
 * Carries only a help video's type, which may be null.
 */
package co.valmera.app.data.model.jwplayer

class HelpVideoData(val type: Int? = null)
