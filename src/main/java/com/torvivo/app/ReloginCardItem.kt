/*
 * Renders a card saying the login connection needs renewal and that goals, check-ins and notes
 * stay on this phone, with a full-width button to sign in again. The button only sets the shared
 * login flag to true, and whoever holds that state decides what follows.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ReloginCardItem(private val login: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        PaperCard(Modifier.fillMaxWidth()) {
            Text("登录连接需要更新", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                "目标、打卡和随记仍保存在这台手机。重新登录原账号后继续同步。",
                Modifier.padding(vertical = 8.dp),
                color = Muted,
                fontSize = 13.sp
            )
            // Remembered, so the button gets the same lambda on every recomposition.
            WoodButton("重新登录", remember { { login.value = true } }, Modifier.fillMaxWidth(), icon = Icons.Outlined.Login)
        }
    }
}
