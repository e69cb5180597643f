/*
 * A function object that returns null for any argument it gets.
 */
package com.torvivo.app

private object UpdatesItemKeyDefault : (Any) -> Nothing? {
    override fun invoke(index: Any): Nothing? = null
}
