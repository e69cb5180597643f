/*
 * Draws a photo-picker label: an image icon, an 8 dp gap, then text that switches to an uploading
 * message while the flag is true.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.UploadingIconLabel(uploading: MutableState<Boolean>) {
    Icon(Icons.Outlined.AddPhotoAlternate, null)
    Spacer(Modifier.width(8.dp))
    // Reading uploading.value here makes the label recompose whenever the flag changes.
    Text(if (uploading.value) "正在上传" else "选一张照片")
}
