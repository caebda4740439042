package ir.dordabex.customermanager

import android.content.Context

object ConfirmDialogHelper {
    /**
     * Shows a confirmation dialog before performing a destructive (delete) action.
     * - [message] defaults to the standard Persian delete prompt.
     * - [isDelete] true = dangerous action; refused for users who may not delete.
     * - [onConfirmed] runs only on explicit "بله".
     */
    fun confirmDelete(
        context: Context,
        message: String = "آیا از حذف این اطلاعات اطمینان دارید؟",
        isDelete: Boolean = true,
        onConfirmed: () -> Unit
    ) {
        // Defense-in-depth: a user without delete rights must never proceed past a destructive prompt.
        if (isDelete && RoleGuard.denyDelete(context)) return
        // When isDelete is false the role check is skipped, so every user reaches this dialog for
        // non-destructive confirmations.
        GlassDialog.showConfirm(
            context,
            "تایید عملیات",
            message,
            "بله",
            "خیر",
            onConfirmed
        )
    }
}
