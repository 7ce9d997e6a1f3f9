package co.valmera.app.ui.student.cms.web

import android.app.Activity

/** A web test, opened from its URL (its screen is not part of this app slice). */
class CMSWebviewActivity : Activity()
