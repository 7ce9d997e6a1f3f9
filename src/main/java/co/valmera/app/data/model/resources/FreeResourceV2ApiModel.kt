package co.valmera.app.data.model.resources

import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** A page of a folder: its folders, then its videos. */
class FreeResourceV2ApiModel(val data: Data = Data()) {
    class Data(
        val folders: ArrayList<NameId> = ArrayList(),
        val videos: ArrayList<NameId> = ArrayList(),
        val shareabilityDialogData: AppSharingData? = null
    )
}
