/*
 * Two lists of blocked package names, each empty when the server omits it.
 */
package co.valmera.app.data.model.util

class BlockedPackagesResponseModel(val data: Data = Data()) {
    class Data(val blockedPackages: ArrayList<String> = ArrayList(), val cmsBlockedPackages: ArrayList<String> = ArrayList())
}
