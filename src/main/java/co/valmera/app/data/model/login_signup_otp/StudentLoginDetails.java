/*
 * Login details of a student: the student's id and parents, a list that stays null until set.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.UserBaseModel;
import java.util.ArrayList;

public class StudentLoginDetails extends UserLoginDetails {
    public int studentId;
    public ArrayList<UserBaseModel> parents;
}
