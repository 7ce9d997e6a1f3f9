package co.valmera.app.data.model.contact

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.NameId

/** The answer to adding caretakers or batch faculty: what was not added, if anything. */
class AddFacultyResponse(val addFacultyError: AddFacultyError? = null) : BaseResponseModel() {
    class AddFacultyError(
        val duplicateFaculty: List<ContactModel>? = null,
        val invalidContacts: List<ContactModel>? = null,
        /** The faculty this request made co-owners of the batch. */
        val coownersDataAddedNow: ArrayList<NameId>? = null
    )
}

/** The answer to adding course faculty: the invalid contacts, if any. */
class AddCourseFacultyResponse(val facultyAddedDataModel: FacultyAddedDataModel? = null) : BaseResponseModel() {
    class FacultyAddedDataModel(val invalidContactsList: List<ContactModel>? = null)
}

/** The answer to adding students to a batch: what was not added, if anything. */
class AddStudentResponse(val addStudentError: AddStudentError? = null) : BaseResponseModel() {
    class AddStudentError(val duplicateStudents: List<ContactModel>? = null, val invalidContacts: List<ContactModel>? = null)
}
