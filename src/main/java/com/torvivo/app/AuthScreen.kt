/*
 * Collects a server address, user name and password, and hands them to the store to sign in or to
 * register. Both buttons go through the local submit, which saves the address, starts the store
 * call in the screen's coroutine scope and waits for its answer. A null answer leaves the screen
 * through onDone, and any text is shown under the fields. While the call runs, busy disables every
 * field and button.
 */
package com.torvivo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Sign in or register on the server the user names; onDone once signed in, or on back. */
@Composable
fun AuthScreen(store: AppStore, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Address and user name survive activity recreation through rememberSaveable; the password,
    // busy flag and error use plain remember and start over empty.
    var server by rememberSaveable { mutableStateOf(store.serverUrl) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // register picks the call: false signs in, true registers a new account.
    fun submit(register: Boolean) {
        busy = true
        error = null
        // The address is stored before the request starts, so it stays saved even when the sign-in
        // then fails.
        store.updateServerUrl(server)
        scope.launch {
            val result = store.signIn(username, password, register)
            busy = false
            // busy is cleared on both outcomes, so a failed attempt can be retried at once.
            if (result == null) onDone() else error = result
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        DetailHeader("登录小步", onDone)
        Text("登录后，目标、打卡、随记和花园会在各设备间同步；本机记录会先保留。", color = Sage, style = MaterialTheme.typography.bodySmall)
        // Trimmed on each edit, so leading or trailing spaces never reach the stored address.
        OutlinedTextField(server, { server = it.trim() }, Modifier.fillMaxWidth(), label = { Text("服务器地址") }, singleLine = true, enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        // Input past 32 characters is cut, and the password likewise past 64, so a longer paste
        // keeps only its start.
        OutlinedTextField(username, { username = it.take(32) }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true, enabled = !busy)
        OutlinedTextField(password, { password = it.take(64) }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true, enabled = !busy,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        error?.let { Text(it, color = Warning, style = MaterialTheme.typography.bodySmall) }
        Button(onClick = { submit(false) }, Modifier.fillMaxWidth(), enabled = !busy, shape = shape) { Text(if (busy) "正在连接" else "登录") }
        OutlinedButton(onClick = { submit(true) }, Modifier.fillMaxWidth(), enabled = !busy, shape = shape) { Text("注册新账号") }
    }
}
