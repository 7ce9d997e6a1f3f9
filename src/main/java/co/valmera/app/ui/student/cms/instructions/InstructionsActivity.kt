package co.valmera.app.ui.student.cms.instructions

import android.app.Activity

/** A native test's instructions (its screen is not part of this app slice). */
class InstructionsActivity : Activity()
