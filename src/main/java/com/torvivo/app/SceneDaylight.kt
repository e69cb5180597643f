/*
 * Three sky periods for a scene, each with a display label.
 */
package com.torvivo.app

/** 天空时段。 */
enum class SceneDaylight(val label: String) {
    DAY("白天"), DUSK("黄昏"), NIGHT("夜晚")
}
