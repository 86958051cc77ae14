/*
 * Tests each channel job end to end under Robolectric. call sends a MethodCall through the
 * messenger to MainActivity's handler and records the reply. Robolectric only records
 * startService, so deliver feeds each started intent to one VPNetwork instance. Network changes
 * are simulated through the single callback registered with ConnectivityManager.
 */
package com.ahaspeed.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.util.Base64
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

/** Each job as the Dart side sends it on MainActivity's channel. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * setup runs create, start and resume, so the engine and the channel's handler exist before
     * any call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)
    /**
     * Android never starts this service itself. deliver calls onStartCommand on it directly.
     */
    private val service = Robolectric.buildService(VPNetwork::class.java).create().get()

    /** The reply: the answer, the error's code, or "notImplemented". */
    private fun call(method: String, arguments: Any? = null): Any? {
        // Starting from "none" tells a handler that never replied apart from a success with null.
        var reply: Any? = "none"
        // reply is read as soon as send returns, so an answer the handler gives later is not seen
        // and the result stays "none".
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
                override fun notImplemented() { reply = "notImplemented" }
            })
        return reply
    }

    /** Hands the started intents to VPNetwork as Android would; the last one's action. */
    private fun deliver(): String? {
        var action: String? = null
        while (true) {
            // nextStartedService removes the oldest recorded intent. The loop therefore handles
            // them in order and ends once none are left.
            val intent = app.nextStartedService ?: return action
            assertEquals(VPNetwork::class.java.name, intent.component!!.className)
            service.onStartCommand(intent, 0, 1)
            action = intent.action
        }
    }

    /**
     * Reads a Tunnel property back through the channel's tunnel_property job.
     */
    private fun property(key: String) = call("tunnel_property", mapOf("key" to key))

    /**
     * 7 is the network's id.
     */
    private val network = ShadowNetwork.newInstance(7)
    /**
     * single() fails unless the app has registered exactly one network callback.
     */
    private val watch get() = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks.single()

    /**
     * Reports tun0 carrying exactly the given addresses.
     */
    private fun link(vararg addresses: String) = watch.onLinkPropertiesChanged(network, LinkProperties().apply {
        interfaceName = "tun0"
        addresses.forEach { addLinkAddress(LinkAddress(it)) }
    })

    /**
     * True only if the next activity started for a result used request code 0, the one
     * onActivityResult handles. Reading it removes that record.
     */
    private fun permissionAsked() = shadowOf(activity).nextStartedActivityForResult?.requestCode == 0

    @Test
    fun access() {
        // prepare still returns an intent here, so access starts the permission screen and answers
        // null.
        assertNull(call("access"))
        assertEquals(true, permissionAsked())
        // A null prepare result means permission is already held, so access must start the tunnel
        // at once.
        ShadowVpnService.setPrepareResult(null)
        call("access")
        assertEquals("action.start", deliver())
    }

    @Test
    fun networkWatch() {
        assertEquals(false, call("get_status"))
        watch.onAvailable(network)
        assertEquals(true, call("get_status"))
        // Only the IPv4 address: off Android, Java writes IPv6 addresses uncompressed.
        link("100.64.164.6/29")
        assertEquals(true, call("get_status"))
        assertEquals(false, permissionAsked())
        link("100.64.164.6/29", "10.1.2.3/24")
        assertEquals(false, call("get_status"))
        assertEquals(true, permissionAsked())
        // onLost after onAvailable turns the status false.
        watch.onAvailable(network)
        watch.onLost(network)
        assertEquals(false, call("get_status"))
    }

    @Test
    fun initAndVersion() {
        // device_brand is left out and reads back as an empty string, not null.
        call("init", mapOf("app" to "aha", "device_name" to "Pixel", "device_model" to "P8", "device_os_version" to "15"))
        assertEquals(listOf("aha", "Pixel", "", "P8", "15"),
            listOf("app", "device_name", "device_brand", "device_model", "device_os_version").map(::property))
        // The channel's version must equal Tunnel's own constant.
        assertEquals(Tunnel.getTunnelVer(), call("get_tunnel_version"))
    }

    @Test
    fun onThenSettingsThenOff() {
        val settings = mapOf("token" to "t1", "hive" to "hive.one", "ipv6Enable" to "true", "tlsMode" to "tls1",
            "packagesToAllow" to arrayListOf("com.other"))
        // "on" answers null and starts VPNetwork. The hive setting is then read back under the key
        // host.
        assertNull(call("on", settings))
        assertEquals("action.start", deliver())
        assertEquals(listOf("t1", "hive.one", "tls1", listOf("com.other")),
            listOf("token", "host", "tlsMode", "packagesToAllow").map(::property))

        // With a network now up, a second "on" replaces the token but keeps tlsMode at tls1.
        watch.onAvailable(network)
        call("on", settings + mapOf("tlsMode" to "tls2", "token" to "t2"))
        deliver()
        assertEquals(listOf("t2", "tls1"), listOf("token", "tlsMode").map(::property))

        // Each set_ job starts exactly one intent with its own action. Its values land under the
        // keys checked below, with hive stored as host and port kept as the string "443".
        call("set_hive", mapOf("hive" to "hive.two", "port" to "443"))
        assertEquals("action.set.hive", deliver())
        call("set_token", mapOf("token" to "t3"))
        assertEquals("action.set.token", deliver())
        call("set_rules", mapOf("rules" to "r1"))
        assertEquals("action.set.rules", deliver())
        call("set_force_routing", mapOf("state" to "on"))
        assertEquals("action.set.force.routing", deliver())
        assertEquals(listOf("hive.two", "443", "t3", "r1", "on"), listOf("host", "port", "token", "rules", "state").map(::property))

        assertNull(call("off"))
        assertEquals("action.stop", deliver())
        // off ends with stopSelf, which the service's shadow records.
        assertEquals(true, shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun installedApps() {
        val pm = shadowOf(activity.packageManager)
        // Installs a package with a launcher activity, so getInstalledApps has an entry to list.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.other"
            versionName = "2.1"
            applicationInfo = ApplicationInfo().apply { packageName = "com.other"; name = "Other"; nonLocalizedLabel = "Other" }
        })
        val launcher = ComponentName("com.other", "com.other.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val apps = call("getInstalledApps") as List<*>
        // single() requires exactly one app in the reply.
        val other = apps.single() as Map<*, *>
        assertEquals(listOf("Other", "com.other", "2.1"), listOf("name", "package", "version").map { other[it] })
        // The icon is Base64 text. The bytes at offsets 1 to 3 of any PNG file spell PNG.
        val png = Base64.decode(other["icon"] as String, Base64.DEFAULT)
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun changeIcon() {
        val pm = activity.packageManager
        // Reads the enabled state of the activity alias named name.
        fun state(name: String) = pm.getComponentEnabledSetting(ComponentName(activity, "com.ahaspeed.app.$name"))
        // "ahaspeed" enables MainActivityMasterApp2 and disables MainActivity. "cham" enables
        // MainActivityMasterApp. Any other name answers the error INVALID_SOURCE.
        assertNull(call("changeIcon", "ahaspeed"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("MainActivityMasterApp2"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("MainActivity"))
        assertNull(call("changeIcon", "cham"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("MainActivityMasterApp"))
        assertEquals("INVALID_SOURCE", call("changeIcon", "other"))
    }

    @Test
    fun otherCalls() {
        // Expected to be false in this test environment.
        assertEquals(false, call("googleServicesAvailable"))
        // A method the handler does not know answers notImplemented.
        assertEquals("notImplemented", call("no_such_method"))
    }
}
