package co.valmera.app.data.model.resources

/** A finished rename: the new name, the server's message and the item's position in the list. */
class ResourceRenameModel(val name: String, val message: String?, val position: Int)
