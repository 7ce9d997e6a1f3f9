/*
 * Login details of a tutor: the tutor's id, the premium expiry, status and type, and
 * upgradeToProModel kept as raw JSON.
 */
package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.JsonObject;

public class TutorLoginDetails extends UserLoginDetails {
    public int tutorId;
    public String premiumExpiry;
    public int premiumStatus;
    public int premiumType;
    public JsonObject upgradeToProModel;
}
