package co.valmera.app.ui.common.pdfview

import android.app.Activity

/** A document viewer for a URL (its screen is not part of this app slice). */
class PdfViewerActivity : Activity()
