package co.valmera.app.data.model.base

/** A response whose data is a list. */
class ListResponse<T>(val data: ArrayList<T> = ArrayList())
