package co.valmera.app.data.model.videostore.overview.faculty

/** A faculty (co-owner) of a course; the id -11 stands for the "add faculty" entry. */
class FacultiesInfoModel(val id: Int? = null, val name: String? = null)
