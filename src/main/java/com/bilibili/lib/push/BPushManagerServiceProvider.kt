package com.bilibili.lib.push

/**
 * Holds the one BPushManager, made by BPush.setup.
 */
internal object BPushManagerServiceProvider {

    private var manager: BPushManager? = null

    fun get(): BPushManager = manager ?: throw IllegalStateException("BPush.setup() has not run")

    fun set(manager: BPushManager) {
        this.manager = manager
    }
}
