package co.valmera.app.ui.common.bottomSheet

/** A row of a bottom sheet's list: a name, an optional detail line and the id it stands for. */
class MyBottomSheetDTO(val name: String, val detail: String?, val id: Int)
