package com.torvivo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun InsightScreen(store: AppStore, openSettings: () -> Unit) {
    var selectedType by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedDate by rememberSaveable { mutableStateOf<String?>(null) }
    var editor by rememberSaveable { mutableStateOf<String?>(null) }
    var acceptedExpanded by rememberSaveable { mutableStateOf(false) }
    // These use plain remember rather than rememberSaveable, so the preview, the review, the
    // reload counter and any error are dropped when the activity is recreated. The selection state
    // above is kept.
    var pendingPreview by remember { mutableStateOf<JSONObject?>(null) }
    var pendingReview by remember { mutableStateOf<JSONObject?>(null) }
    var reloadToken by remember { mutableIntStateOf(0) }
    var mutationError by remember { mutableStateOf<String?>(null) }
    var mutationBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The back handler is registered only while the editor or the review dialog is open. Pressing
    // back closes both at once.
    if (editor != null || pendingReview != null) BackHandler { editor = null; pendingReview = null }

    fun decide(item: JSONObject, accepted: Boolean, never: Boolean = false) {
        mutationBusy = true
        mutationError = null
        scope.launch {
            try {
                mutationError = store.decideSuggestion(item, accepted, never)
                if (mutationError == null) {
                    pendingPreview = null
                    // After a successful decision, the selection moves to the id of the item under
                    // review. When no review is open it becomes null, which returns to the main
                    // list.
                    selectedId = pendingReview?.optString("id")
                    selectedDate = null
                    // Bumping the token re-keys the loaders below so they fetch fresh data.
                    reloadToken += 1
                }
            } catch (e: Exception) {
                mutationError = insightError(e)
            } finally {
                mutationBusy = false
            }
        }
    }

    // The lambdas capture this local copy, so they still hold the same item after pendingPreview
    // is cleared.
    val localPreview = pendingPreview
    if (localPreview != null) {
        SuggestionActionPanel(
            item = localPreview,
            accepted = null,
            busy = mutationBusy,
            error = mutationError,
            onBack = { pendingPreview = null },
            onAccept = { decide(localPreview, accepted = true) },
            onReject = { pendingReview = localPreview; pendingPreview = null }
        )
        // While a preview is pending it replaces the whole screen.
        return
    }

    pendingReview?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingReview = null },
            title = { Text(if (insightString(item, "type") == "add_location") "是否保存地点" else "是否拒绝本次建议") },
            text = { Text("下次遇到同一家店不会再提示。", color = Muted) },
            confirmButton = { TextButton(enabled = !mutationBusy, onClick = { decide(item, accepted = false, never = true) }) { Text("不再提示此地点") } },
            dismissButton = {
                TextButton(enabled = !mutationBusy, onClick = { decide(item, accepted = false) }) { Text("仅拒绝本次") }
            }
        )
    }

    mutationError?.takeIf { localPreview == null && pendingReview == null }?.let { message ->
        AlertDialog(
            onDismissRequest = { mutationError = null },
            title = { Text("建议反馈失败") },
            text = { Text(message) },
            confirmButton = {
                Button(onClick = {
                    val item = pendingReview
                    mutationError = null
                    if (item != null) decide(item, accepted = false, never = true)
                }) { Text("永久屏蔽") }
            },
            dismissButton = {
                TextButton(onClick = { mutationError = null }) { Text("返回建议") }
            }
        )
    }

    val editorValue = editor
    if (editorValue != null) {
        StayEditorScreen(
            id = editorValue.ifBlank { null },
            store = store,
            onOpenSettings = openSettings,
            onBack = { editor = null },
            insightMode = true,
            onSuggestionConfirmed = { item, _ ->
                pendingPreview = item
                pendingReview = null
                editor = null
            }
        )
        return
    }
    val selected = selectedId
    if (selected == null) {
        // Picking a suggestion clears any chosen date and bumps the token. Together these force
        // the detail to load again.
        MainScaffold(store, openSettings, onEdit = { editor = it }, onSuggestion = { id: String, type: String ->
            selectedId = id
            selectedDate = null
            selectedType = type
            acceptedExpanded = false
            reloadToken += 1
        }, reloadToken = reloadToken, openAccepted = acceptedExpanded, onAcceptedChange = { acceptedExpanded = it })
        return
    }
    // A blank id, or an id with a date set, falls through to the day view.
    if (selected.isNotBlank() && selectedDate == null) {
        // These are keyed on the id and the token, so each reload starts again with no item, no
        // error and loading set to true.
        var item by remember(selected, reloadToken) { mutableStateOf<JSONObject?>(null) }
        var error by remember(selected, reloadToken) { mutableStateOf<String?>(null) }
        var loading by remember(selected, reloadToken) { mutableStateOf(true) }
        LaunchedEffect(selected, reloadToken) {
            try { item = store.api.insight(selected); error = null } catch (e: ValidationException) {
                // When called401 returns true, no error text is set. The finally block still
                // clears loading.
                if (called401(store)) return@LaunchedEffect
                error = "建议不存在或已处理。"
            } catch (e: Exception) {
                error = insightError(e)
            } finally { loading = false }
        }
        Panels(store, selectedId = selected, x = { selectedId = null }) { Padding(20) {
            error?.let { Text(it) }
            if (loading) Progress("正在加载建议") else item?.let {
                SuggestionActionPanel(it, null, loading) { selectedId = null }
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button({ decide(it, accepted = true) }, enabled = !mutationBusy) { Text("确认") }; TextButton({ pendingReview = it }, enabled = !mutationBusy) { Text("拒绝…") } }
            }
        } }
        return
    }

    // An empty date string means no date has been picked yet.
    InsightDay(store, selected, selectedDate.orEmpty(), onBack = { selectedId = null; selectedDate = null }, onOpenSettings = openSettings, reloadToken = reloadToken) { selectedDate = it }
}

@Composable
private fun InsightMetric(value: String, label: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, Modifier.padding(top = 5.dp), color = Muted, fontSize = 11.sp)
    }
}
