package co.valmera.app.ui.common.appSharability.data

/** What the dialog that shares the app's content shows. */
class AppSharingData
