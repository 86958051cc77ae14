/*
 * Keeps the tunnel's settings in a concurrent map held by the companion, so they can be read and
 * written from several threads. initialize fills the five device keys, and setProperty adds or
 * replaces any other key.
 */
package com.ahaspeed.app

import java.util.concurrent.ConcurrentHashMap

/** The tunnel's properties: one set for the process, whichever instance reads or writes them. */
class Tunnel {

    /**
     * Each call overwrites these five keys and leaves every other key as it was.
     */
    fun initialize(app: String, deviceName: String, deviceBrand: String, deviceModel: String, deviceOsVersion: String) {
        properties["app"] = app
        properties["device_name"] = deviceName
        properties["device_brand"] = deviceBrand
        properties["device_model"] = deviceModel
        properties["device_os_version"] = deviceOsVersion
    }

    /**
     * Gives null for a key that was never set.
     */
    fun getProperty(key: String): Any? = properties[key]

    fun setProperty(key: String, value: Any) {
        // value must not be null, because ConcurrentHashMap rejects null values.
        properties[key] = value
    }

    companion object {
        private const val VERSION = "1.0"
        private val properties = ConcurrentHashMap<String, Any>()

        fun getTunnelVer(): String = VERSION
    }
}
