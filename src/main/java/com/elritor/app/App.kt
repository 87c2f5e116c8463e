/*
 * Gives ApiClient its preferences at process start, before any screen calls it.
 */
package com.elritor.app

import android.app.Application

/** 应用入口：启动时初始化 ApiClient。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)
    }
}
