package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity

/** Recharges a tutor's SMS or live-class credits (its screen is not part of this app slice). */
class SmsRechargeActivity : Activity()
