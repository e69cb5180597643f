package com.torvivo.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Redeem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The "我的" tab: the account, the potted plant, the habits, and the settings the store keeps. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(
    store: AppStore,
    onJoinTeam: () -> Unit,
    onOpenHabit: (Habit?) -> Unit,
    onOpenRewards: () -> Unit,
    onReviewHabit: (Habit) -> Unit,
) {
    val context = LocalContext.current
    val weather = LocalWeather.current
    // The sub-pages open in place of the tab; the shell rebuilds the tab, closing them, on a tab tap.
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    // Nearby weather is turned on only once coarse location is granted.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        weather?.checkPermission()
        if (granted) weather?.enableWeather(true)
    }
    when (page) {
        "login" -> return AuthScreen(store) { page = null }
        "sync" -> return SyncScreen(store) { page = null }
        "updates" -> return UpdatesScreen(store) { page = null }
        "effort" -> return EffortScreen(store, { page = null }, onOpenRewards)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        PageHeader("我的", "努力值 ${store.effortBalance}")
        val user = store.currentUser
        PaperCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HabitGlyph(user?.avatar ?: "preset:leaf", 0, 52)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(user?.nickname?.ifBlank { user.username } ?: "还没有登录", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    Text(if (user != null) "@${user.username}" else "登录后目标、记录和花园会在各设备间同步", color = Muted, fontSize = 12.sp)
                }
                if (user != null) TextButton({ store.signOut() }) { Text("退出登录") }
            }
            if (user == null) WoodButton("登录或注册", { page = "login" }, Modifier.fillMaxWidth().padding(top = 12.dp), icon = Icons.Outlined.Login)
        }
        HomePottedPlant(store, Modifier.height(218.dp))
        SectionTitle("我的目标") { IconButton({ onOpenHabit(null) }) { Icon(Icons.Outlined.Add, "新建目标") } }
        val habits = store.habits.filter { it.deletedOn.isBlank() }
        if (habits.isEmpty()) EmptyCard("还没有目标", "点右上角的加号，种下第一个小目标。")
        habits.forEach { habit ->
            PaperCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HabitGlyph(habit.icon, habit.color, 40)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(habit.title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text("${if (habit.cycle == "weekly") "每周" else "每天"} ${habit.target} ${habit.unit}${if (habit.paused) " · 已暂停" else ""}", color = Muted, fontSize = 12.sp)
                    }
                    IconButton({ onReviewHabit(habit) }) { Icon(Icons.Outlined.AutoAwesome, "回顾「${habit.title}」") }
                    IconButton({ onOpenHabit(habit) }) { Icon(Icons.Outlined.Edit, "编辑「${habit.title}」") }
                }
            }
        }
        PaperCard(Modifier.fillMaxWidth()) {
            SettingsRow(Icons.Outlined.Redeem, "奖励小铺", "${store.effortBalance} 努力值", onOpenRewards)
            SettingsRow(Icons.Outlined.History, "努力值历史", "", { page = "effort" })
            SettingsRow(Icons.Outlined.Groups, "加入小队", "", onJoinTeam)
            SettingsRow(Icons.Outlined.Cloud, "云端同步", if (store.isCloudAccount) "已登录" else "本机", { page = "sync" })
            SettingsRow(Icons.Outlined.NewReleases, "更新记录", "", { page = "updates" })
        }
        SectionTitle("花园主题", GardenThemes.firstOrNull { it.key == store.theme }?.story)
        SceneBanner(store.theme)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GardenThemes.forEach { theme -> FilterChip(store.theme == theme.key, { store.theme = theme.key }, { Text(theme.name) }) }
        }
        PaperCard(Modifier.fillMaxWidth()) {
            SwitchRow("减少动效", "画面里的风、水和飞鸟保持静止", store.reduceMotion) { store.reduceMotion = it }
            weather?.let {
                SwitchRow("附近天气", it.label, it.enabled && it.permission) { on ->
                    if (on && !locationAllowed(context)) askLocation.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    else { it.checkPermission(); it.enableWeather(on) }
                }
            }
        }
    }
}

@Composable
private fun SwitchRow(title: String, body: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(body, color = Muted, fontSize = 12.sp)
        }
        Switch(checked, onChange)
    }
}
