package com.torvivo.app

/** 一幅完整的场景画面，由若干矢量路径组成。 */
data class SceneArtwork(val paths: List<ScenePath>)
