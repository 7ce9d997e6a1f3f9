package co.valmera.app.data.model.batch.overview

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** A batch's or a course's details; the course overview uses only its live cards. */
class BatchDetailsModel {

    /**
     * A card about live classes: its texts and image, the actions it offers (cta, cta1 go live,
     * cta2 schedule), its badges, and what the user may do with it (YesNo flags).
     */
    class LiveCard(
        val text: String? = null,
        val text2: String? = null,
        val imageUrl: String? = null,
        /** Whether the user may join live classes (YesNo); if not, eligibilityText says why. */
        val isLiveClassEligible: Int = 0,
        val eligibilityText: String? = null,
        /** 1 when the ineligible user is offered a recharge. */
        val showRechargeButton: Int = 0,
        /** Whether the class runs on Agora (YesNo); given on upcoming classes' cards. */
        val isAgora: Int? = null,
        val cta: Cta = Cta(),
        val cta1: Cta = Cta(),
        val cta2: Cta = Cta(),
        val emblem: Emblem? = null,
        val emblem2: Emblem? = null,
        val canEdit: Int = 0,
        val canDelete: Int = 0,
        val canStartnew: Int = 0
    )

    /** A button of a card: its text and where it leads; isExistingSession (YesNo) joins a running session. */
    class Cta(val text: String? = null, val deeplink: DeeplinkModel? = null, val isExistingSession: Int = 0)

    /** A badge of a card: its text, with an icon or its colours. */
    class Emblem(val text: String? = null, val iconUrl: String? = null, val color: String? = null, val bgColor: String? = null)
}
