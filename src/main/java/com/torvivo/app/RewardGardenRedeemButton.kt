package com.torvivo.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Closes the redeem dialog only when the store reported no error.
@Composable
internal fun RewardGardenRedeemButton(
    store: AppStore,
    reward: Reward,
    error: MutableState<String?>,
    redeem: MutableState<Reward?>
) { TextButton(
    enabled = store.effortBalance >= reward.cost,
    onClick = { error.value = store.redeemReward(reward.id); if (error.value == null) redeem.value = null }
) { Text("确认兑换") } }
