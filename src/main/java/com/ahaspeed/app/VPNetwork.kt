/*
 * Runs the tunnel as an Android VpnService. Each command first copies its extras into Tunnel. It
 * then builds and opens the tun interface from those settings, or closes the interface and stops
 * the service. The open descriptor is kept in tun, and closing it before each establish keeps only
 * one open.
 */
package com.ahaspeed.app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import logging.Logger
import java.net.InetAddress

/**
 * The VPN service that VpnController commands. Every extra a command carries becomes a Tunnel
 * property under the same key; action.start opens the tun interface with the settings held.
 */
class VPNetwork : VpnService() {
    private val logTag = "VPNetwork"
    private val tunnel = Tunnel()
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        // A setting sent as null leaves the one held.
        extras?.keySet()?.forEach { key -> @Suppress("DEPRECATION") extras.get(key)?.let { tunnel.setProperty(key, it) } }
        when (intent?.action) {
            "action.start" -> start()
            "action.stop" -> {
                close()
                stopSelf()
            }
        }
        // When Android restarts a sticky service after its process was killed, it delivers a null
        // intent, which this method passes over.
        return START_STICKY
    }

    private fun start() {
        val builder = Builder()
            .addAddress(InetAddress.getByName("100.64.164.6"), 29)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Only the string "true" turns IPv6 on. Any other value, or none, keeps the tunnel
        // IPv4-only.
        if (tunnel.getProperty("ipv6Enable") == "true") {
            builder.addAddress(InetAddress.getByName("2000::10:10:10:6"), 124)
                .addRoute(InetAddress.getByName("::"), 0)
        }
        // Android's builder throws for a package that is not installed, and for mixing allowed and
        // disallowed apps. skipRefused only logs these, so the tunnel still opens.
        packages("packagesToAllow").forEach { skipRefused(it) { builder.addAllowedApplication(it) } }
        packages("packagesToDisallow").forEach { skipRefused(it) { builder.addDisallowedApplication(it) } }
        // Closing the old interface first means a second start replaces it rather than leaving two
        // open.
        close()
        // establish gives null while the app lacks VPN permission, which leaves tun null.
        tun = builder.establish()
    }

    /**
     * A missing value, or one that is not a List, gives an empty list. Entries that are not
     * Strings are dropped, so [a, 1] gives [a].
     */
    private fun packages(key: String): List<String> = (tunnel.getProperty(key) as? List<*>).orEmpty().filterIsInstance<String>()

    private fun skipRefused(packageName: String, add: () -> Unit) {
        try {
            add()
        } catch (error: Exception) {
            Logger.error(logTag, "$packageName: $error")
        }
    }

    private fun close() {
        tun?.close()
        tun = null
    }

    companion object {
        // Kotlin does not see VpnService's static prepare through this subclass.
        fun prepare(context: Context): Intent? = VpnService.prepare(context)
    }
}
