/*
 * Fetches the workspace staff list on the IO dispatcher, builds one row per member and shows them
 * in a `GlassDialog` with a final add-member button. Each row's buttons depend on the member's
 * active, owner and current-user flags and on whether this device's user is the owner. Any failure
 * while fetching or parsing ends in a toast instead of the dialog. Reactivation runs its own
 * coroutine and, on success, calls `GroupAccount.showStaff` to rebuild the list.
 */
package ir.dordabex.customermanager

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


internal class ShowStaffCoroutine(private val activity: AppCompatActivity, private val token: String) {
        /**
         * Only the fetch is moved to IO; the views are built on the dispatcher that called `show`.
         */
        suspend fun show() {
            try {
                val staffList = withContext(Dispatchers.IO) {
                    WorkspaceApi.listStaffManage(activity, token)
                }
                val container = GroupAccount.vertical(activity)
                val n = staffList.length()
                for (i in 0 until n) {
                    val obj = staffList.getJSONObject(i)
                    // `getBoolean` and `getString` throw when a key is missing, which aborts the
                    // whole list through the outer catch; `optBoolean` falls back to false.
                    val isActive = obj.getBoolean("is_active")
                    val isOwner = obj.optBoolean("is_owner")
                    val isMe = obj.optBoolean("is_me")
                    val role = obj.getString("role")

                    val row = GroupAccount.vertical(activity)
                    row.setPadding(0, GroupAccount.dp(activity, 8), 0, GroupAccount.dp(activity, 8))

                    val name = TextView(activity).apply {
                        text = obj.getString("display_name") + if (isMe) " (شما)" else ""
                        textSize = 15f
                        setTextColor(ContextCompat.getColor(activity, R.color.asa_text_primary))
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                    }
                    row.addView(name)

                    // The owner check comes first, so an owner gets the owner label whatever the
                    // role; any role other than "FULL" gets the employee label.
                    val roleLabel = when {
                        isOwner -> "صاحب تعمیرگاه · مدیر/شریک"
                        role == "FULL" -> "مدیر/شریک"
                        else -> "کارمند"
                    }
                    row.addView(TextView(activity).apply {
                        text = roleLabel + if (!isActive) " · غیرفعال" else ""
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(activity, R.color.asa_text_secondary))
                    })

                    // Actions for active staff other than the owner and yourself.
                    if (isActive && !isOwner && !isMe) {
                        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                        // E.g. a non-owner manager viewing a "FULL" member gets no reset button
                        // but still gets role change and disable.
                        if (WorkspacePrefs.isOwner(activity) || role != "FULL") {
                            // A sub-owner can't reset an equal-rank manager's PIN; only the OWNER may.
                            actions.addView(GroupAccount.action(activity, "بازنشانی پین", OpenResetPinAction(activity, token, obj)))
                        }
                        actions.addView(GroupAccount.action(activity, "تغییر نقش", OpenRoleChangeAction(activity, token, obj, role)))
                        actions.addView(GroupAccount.action(activity, "غیرفعال‌کردن", DisableStaffAction(activity, obj, token)))
                        row.addView(actions)
                    }
                    // Deactivated staff: the owner can reactivate the account; their old PIN works again.
                    if (!isActive && !isOwner && WorkspacePrefs.isOwner(activity)) {
                        row.addView(GroupAccount.action(activity, "فعال‌سازی دوباره") {
                                // Tied to the activity's lifecycle scope, so the request is
                                // cancelled if the activity is destroyed.
                                activity.lifecycleScope.launch {
                            try {
                                withContext(Dispatchers.IO) { WorkspaceApi.reactivateStaff(activity, token, obj.getString("id")) }
                                GroupAccount.toast(activity, "«${obj.getString("display_name")}» دوباره فعال شد؛ با همان پین قبلی وارد می‌شود")
                                GroupAccount.showStaff(activity, token)
                            } catch (e: Exception) {
                                // Only an `ApiException` shows its own message; any other error
                                // shows the generic text.
                                GroupAccount.toast(activity,
                                    (e as? WorkspaceApi.ApiException)?.message ?: "خطا")
                            }
                                }
                        })
                    }
                    container.addView(row)
                }
                // Added after the loop, so it appears even when the list is empty.
                container.addView(GroupAccount.action(activity, "+ افزودن عضو تازه") { GroupAccount.showAddStaff(activity, token) })
                GlassDialog.showCustom(activity, "اعضای تعمیرگاه", container, "بستن", "") { true }
            } catch (e: Exception) {
                GroupAccount.toast(activity,
                    (e as? WorkspaceApi.ApiException)?.message ?: "اتصال اینترنت را بررسی کنید")
            }
            }
}
