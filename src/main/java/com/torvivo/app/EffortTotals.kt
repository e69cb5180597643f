/*
 * Holds earned and deducted effort amounts together with a balance.
 */
package com.torvivo.app

data class EffortTotals(val earned: Int, val deducted: Int, val balance: Int)
