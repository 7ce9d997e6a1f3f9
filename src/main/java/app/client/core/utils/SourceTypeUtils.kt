package app.client.core.utils

import app.utils.AppConstants

object SourceTypeUtils {

    /** The source a player is opened from, as the player names it: Source.COURSE.value gives "course". */
    fun getSourceType(value: Int): String? =
        AppConstants.Source.values().firstOrNull { it.value == value }?.name?.lowercase()
}
