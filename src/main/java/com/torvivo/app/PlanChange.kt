/*
 * Bundles one plan change's fields into an immutable data class whose instances compare by value.
 */
package com.torvivo.app

data class PlanChange(
    val id: String,
    val suggestionId: String,
    val habitId: String,
    val revision: Int,
    val target: Int,
    val days: Set<Int>,
    val effectiveDate: String,
    val timezone: String,
    val confirmedAt: String,
    val cancelled: Boolean
)
