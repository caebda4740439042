package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

/** ارسال درخواست افزودن عضو با توکن نشست تعمیرگاه و کد لایسنس. */
internal suspend fun addStaffRequest(
    activity: AppCompatActivity,
    token: String,
    name: String,
    pin: String,
    picker: GroupAccount.RolePicker
): JSONObject {
    val licenseKey = LicenseChecker.getLicenseKey(activity)
    // A missing license key is sent as an empty string. The role is read from the picker at call
    // time, so it reflects the last tapped card.
    return WorkspaceApi.addStaff(activity, token, licenseKey.orEmpty(), name, pin, picker.role)
}
