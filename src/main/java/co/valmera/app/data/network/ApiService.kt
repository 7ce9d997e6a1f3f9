package co.valmera.app.data.network

import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.contact.AddCourseFacultyResponse
import co.valmera.app.data.model.contact.AddFacultyResponse
import co.valmera.app.data.model.contact.AddStudentResponse
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's API; the access token goes in the Authorization header.
 */
interface ApiService {

    @GET("v1/payments/fee-settings")
    fun getFeeSettings(@Header("Authorization") token: String?, @Query("instalmentId") instalmentId: Int?): Single<FeeSettingsModel>

    @GET("v1/organization")
    fun fetchOrganizationDetails(@Header("Authorization") token: String?): Single<OrgDetailsResponse>

    @POST("v1/auth/refresh-token")
    fun refreshAccessToken(@Body body: JsonObject): Single<AuthTokenModel>

    @POST("v1/users/device-token")
    fun registerDeviceToken(@Header("Authorization") token: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/organization/blocked-packages")
    fun getBlockedPackages(@Header("Authorization") token: String?): Single<BlockedPackagesResponseModel>

    @POST("v1/payments/ezcredit/leads")
    fun createEzCreditLead(@Header("Authorization") token: String?, @Body body: JsonObject): Single<CreateLeadResponse>

    @POST("v1/auth/otp")
    fun generateOtpRequest(@Body body: JsonObject): Single<GenerateOtp>

    @POST("v1/auth/otp/resend")
    fun resendOtpRequest(@Body body: JsonObject): Single<GenerateOtp>

    /** Verifies the OTP and finds the contact's user (404 when there is none), with the login details once signed up. */
    @POST("v1/auth/lookup")
    fun lookupUser(@Body body: JsonObject): Single<JsonObject>

    @POST("v1/auth/login")
    fun loginWithOtp(@Body body: JsonObject): Single<JsonObject>

    @POST("v1/auth/register")
    fun registerUser(@Body body: JsonObject): Single<JsonObject>

    @POST("v1/auth/guest/verify")
    fun verifyGuestOtp(@Body body: JsonObject): Single<JsonObject>

    @GET("v1/organization/settings")
    fun orgSettings(
        @Query("countryCode") countryCode: String,
        @Query("timeZone") timeZone: String,
        @Query("orgId") orgId: Int,
        @Query("orgCode") orgCode: String
    ): Single<OrgSettingsResponse>

    @POST("v1/caretakers/enquiry")
    fun addEnquiryCaretakers(@Header("Authorization") token: String?, @Body body: JsonObject): Single<AddFacultyResponse>

    @POST("v1/caretakers/payments")
    fun addCaretakers(@Header("Authorization") token: String?, @Body body: JsonObject): Single<AddFacultyResponse>

    @POST("v1/batches/{batchId}/faculty")
    fun addFacultyBatchContacts(@Header("Authorization") token: String?, @Path("batchId") batchId: String?, @Body body: JsonObject): Single<AddFacultyResponse>

    @POST("v1/courses/{courseId}/faculty")
    fun addFacultyCourseContacts(@Header("Authorization") token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Single<AddCourseFacultyResponse>

    @POST("v1/students/{studentId}/parents")
    fun addParentContactToStudent(@Header("Authorization") token: String?, @Body body: JsonObject, @Path("studentId") studentId: Int): Single<BaseResponseModel>

    @POST("v1/batches/{batchId}/students")
    fun addStudentContacts(@Header("Authorization") token: String?, @Path("batchId") batchId: String?, @Body body: JsonObject): Single<AddStudentResponse>
}
