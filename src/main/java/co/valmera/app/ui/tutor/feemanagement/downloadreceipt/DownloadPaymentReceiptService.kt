package co.valmera.app.ui.tutor.feemanagement.downloadreceipt

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Downloads a payment receipt (the URL is "param_download_url" in the bundle "param_bundle"). The
 * receipt server can't be reached from this app slice, so the service downloads nothing and stops itself.
 */
class DownloadPaymentReceiptService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
