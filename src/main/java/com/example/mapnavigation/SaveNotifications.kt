/*
 * Shows a short toast when a project is saved, and a longer toast with the exception message when
 * saving fails.
 */
package com.example.mapnavigation

import android.content.Context
import android.widget.Toast

fun notifyProjectSaved(context: Context) {
    Toast.makeText(context, "프로젝트를 저장했습니다.", Toast.LENGTH_SHORT).show()
}

fun notifySaveFailed(context: Context, e: Exception) {
    Toast.makeText(context, "저장에 실패했습니다: ${e.message}", Toast.LENGTH_LONG).show()
}
