package co.valmera.app.data.model.login_signup_otp;

import app.utils.AppConstants;
import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.data.model.signups.CountryResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;

public class UserLoginDetails {
    public String token;
    public String refreshToken;
    public long tokenExpiryTime;
    public UserBaseModel user;
    public String userCreatedDate;
    public UserSettings userSettings;
    public OrganizationDetails organizationDetails;

    /**
     * The login details of a login response, as the role class that matches the user's type; null
     * when the response holds no user or no token.
     */
    public static UserLoginDetails parseUserDetailsV2(JsonObject json) {
        UserBaseModel user = parseUser(json);
        if (user == null || !json.has("token")) return null;
        Class<? extends UserLoginDetails> role = UserLoginDetails.class;
        if (user.type == AppConstants.UserType.TUTOR.getValue()) role = TutorLoginDetails.class;
        else if (user.type == AppConstants.UserType.STUDENT.getValue()) role = StudentLoginDetails.class;
        else if (user.type == AppConstants.UserType.PARENT.getValue()) role = ParentLoginDetails.class;
        return new Gson().fromJson(json, role);
    }

    /** The user of a login or lookup response, or null. */
    public static UserBaseModel parseUser(JsonObject json) {
        JsonElement user = json.get("user");
        return user == null || !user.isJsonObject() ? null : new Gson().fromJson(user, UserBaseModel.class);
    }

    /** The countries a lookup response offers for registration, or null. */
    public static ArrayList<CountryResponse> parseCountryList(JsonObject json) {
        JsonElement list = json.get("countryList");
        return list == null || !list.isJsonArray() ? null
                : new Gson().fromJson(list, new TypeToken<ArrayList<CountryResponse>>() {}.getType());
    }

    public static class UserSettings {
        public boolean sms;
        public boolean emails;
        public boolean notifications;
    }
}
