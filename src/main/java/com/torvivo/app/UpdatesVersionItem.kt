/*
 * Shows the installed version name and build number as one bold 14sp line, with versionCode passed
 * in apart from packageInfo.
 */
package com.torvivo.app

import android.content.pm.PackageInfo
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.UpdatesVersionItem(packageInfo: PackageInfo, versionCode: Long) {
    // A null versionName becomes an empty string, so the line still shows.
    Text(
        "当前版本 ${packageInfo.versionName ?: ""} · 构建 $versionCode",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
