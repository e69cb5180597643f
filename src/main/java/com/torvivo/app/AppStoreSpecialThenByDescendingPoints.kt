package com.torvivo.app

/** Resolves equal primary values by growth points, highest first. */
class AppStoreSpecialThenByDescendingPoints<T>(private val primary: Comparator<T>) : Comparator<T> {
    public override fun compare(first: T, second: T): Int {
        val primaryOrder = primary.compare(first, second)
        if (primaryOrder != 0) return primaryOrder
        return compareValuesReturnDescending(
            (first as Pair<*, *>).second.let { (it as PlantGrowth).points },
            (second as Pair<*, *>).second.let { (it as PlantGrowth).points })
    }
    /** Compares integer values in reverse natural order. */
    private fun compareValuesReturnDescending(first: Int, second: Int): Int {
        // compareValues on Int gives -1, 0 or 1, so negating cannot overflow; 7 against 3 gives
        // -1.
        return -compareValues(first, second)
    }
}
