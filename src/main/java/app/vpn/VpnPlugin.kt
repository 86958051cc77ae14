/*
 * Answers Flutter method-channel calls from Dart. VPN calls become service intents through
 * VpnController, a few calls read or initialise the Tunnel, and others query the package manager,
 * switch the launcher entry point or check Play services. Alongside that, a ConnectivityManager
 * callback registered at construction follows VPN networks, checks the tunnel interface's
 * addresses, and turns a WebView proxy override on or off to match. The callback and the channel
 * handler share networkReady and tunnelUp, which get_status and the on call read, and each channel
 * call first hands the activity to the controller.
 */
package app.vpn

import logging.Logger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Base64

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.ahaspeed.app.MainActivity
import com.ahaspeed.app.Tunnel

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.io.ByteArrayOutputStream
import java.util.ArrayList

/**
 * The activity must be a MainActivity, since onMethodCall casts it on every call.
 */
class VpnPlugin(private val activity: Activity) : MethodChannel.MethodCallHandler {

    private val logTag: String = "[marx][native]";
    private val controller: VpnController = VpnController()
    private val tunnel: Tunnel = Tunnel();
    /**
     * True only after a link-properties check has found the expected addresses; it decides whether
     * a later mismatch re-runs startVpn.
     */
    private var tunnelUp = false
    /**
     * Set as soon as a VPN network appears, before its addresses are checked, so it can be true
     * briefly for a tunnel that is then rejected.
     */
    private var networkReady = false
    /**
     * Fetched lazily in startProxy and left null when PROXY_OVERRIDE is unsupported, which makes
     * startProxy and stopProxy do nothing.
     */
    private var proxy: ProxyController? = null;

    init {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        // A default NetworkRequest carries NET_CAPABILITY_NOT_VPN, which would exclude every VPN,
        // so it is removed to let the TRANSPORT_VPN request match.
        val requestBuilder = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        val networkRequest = requestBuilder.build()
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkReady = true
                startProxy()
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                val ifName = linkProperties.interfaceName
                // Only tun interfaces are checked, and only while networkReady is true; after a
                // rejection it stays false, so further changes are ignored until onAvailable fires
                // again.
                if (networkReady && ifName != null && ifName.startsWith("tun")) {
                    // Addresses the tunnel interface is expected to carry
                    val tunnelAddresses = listOf("100.64.164.6/29", "2000::10:10:10:6/124")
                    for (address: LinkAddress in linkProperties.linkAddresses) {
                        networkReady = tunnelAddresses.contains(address.toString())
                        if (!networkReady) {
                            stopProxy()
                            // startVpn is re-run only for a tunnel that had already passed this
                            // check once.
                            if (tunnelUp) {
                                controller.startVpn()
                            }
                            tunnelUp = false
                            break
                        }
                    }
                    if (networkReady) {
                        tunnelUp = true
                        startProxy()
                    }
                }
            }

            // Losing the network clears both flags, so the next tunnel must pass the address check
            // again before tunnelUp returns to true.
            override fun onLost(network: Network) {
                networkReady = false
                tunnelUp = false
                stopProxy()
            }
        }
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        }
    }

    /**
     * A BitmapDrawable's own bitmap is used as is; any other drawable is drawn onto a new
     * ARGB_8888 bitmap of its intrinsic size, with a size of 0 or less, as drawables without one
     * report, replaced by 1 so createBitmap gets a valid size. The PNG bytes are then
     * Base64-encoded with NO_WRAP, giving one line with no breaks.
     */
    fun encodeIcon(drawable: Drawable): String {
        val bitmap = if (drawable is BitmapDrawable) drawable.bitmap else {
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 1
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val bytes = stream.toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun startProxy() {
        if (proxy == null && WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            proxy = ProxyController.getInstance()
        }
        this.stopProxy()
        try {
            if (proxy != null) {
                val configBuilder = ProxyConfig.Builder()
                configBuilder.addProxyRule("http://127.0.0.1:9876")
                // Passing { it.run() } as the executor runs the completion callback on whichever
                // thread the controller calls it from; the callback itself is empty, and
                // exceptions are only logged.
                proxy?.setProxyOverride(configBuilder.build(), { it.run() }) {};
            }
        } catch (error: Exception) {
            Logger.error(this.logTag, "$error");
        }
    }

    fun stopProxy() {
        try {
            proxy?.clearProxyOverride(
                { it.run() },
                {},
            )
        } catch (error: Exception) {
            Logger.error(this.logTag, "$error");
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Setting the activity on every call means the controller has one before any branch uses
        // it; a non-MainActivity here throws ClassCastException.
        this.controller.setActivity(this.activity as MainActivity)
        when (call.method) {
            "init" -> {
                val app = call.argument<String?>("app")
                val name = call.argument<String?>("device_name")
                val brand = call.argument<String?>("device_brand")
                val model = call.argument<String?>("device_model")
                val osVer = call.argument<String?>("device_os_version")
                // Missing arguments arrive as null and are passed on as empty strings.
                tunnel.initialize(app.orEmpty(), name.orEmpty(), brand.orEmpty(), model.orEmpty(), osVer.orEmpty())
                result.success(null)
            }
            "tunnel_property" -> {
                val key = call.argument<String?>("key")
                result.success(tunnel.getProperty(key.orEmpty()))
            }
            "access" -> {
                controller.startVpn()
                result.success(null)
            }
            "get_tunnel_version" -> {
                result.success(Tunnel.getTunnelVer())
            }
            "get_status" -> {
                // This is networkReady, so it can be true between onAvailable and the address
                // check.
                result.success(networkReady)
            }
            "on" -> {
                val app = call.argument<String>("app");
                val token = call.argument<String>("token");
                val uid = call.argument<String>("uid");
                val device = call.argument<String>("device");
                val version = call.argument<String>("version");
                val ip = call.argument<String>("ip");
                val port = call.argument<String>("port");
                val hive = call.argument<String>("hive");
                val dnsProtocol = call.argument<String>("dnsProtocol");
                val uploadSpeedLimit = call.argument<String>("uploadSpeedLimit");
                val downloadSpeedLimit = call.argument<String>("downloadSpeedLimit");
                val ipv6Enable = call.argument<String>("ipv6Enable");
                // tlsMode is forwarded only while no VPN network is ready; otherwise null is sent
                // in its place.
                val tlsMode = if (!networkReady) call.argument<String>("tlsMode") else null;
                val state = call.argument<String>("state");
                val rules = call.argument<String>("rules");
                val routingMode = call.argument<String>("routingMode");
                val packagesToAllow = call.argument<ArrayList<String>>("packagesToAllow");
                val packagesToDisallow = call.argument<ArrayList<String>>("packagesToDisallow");
                // The hive argument fills startTunnel's host parameter.
                controller.startTunnel(app, token, uid, device, version, ip, port, hive, dnsProtocol, uploadSpeedLimit, downloadSpeedLimit, ipv6Enable, tlsMode, state, rules, routingMode, packagesToAllow, packagesToDisallow);
                result.success(null)
            }
            "off" -> {
                controller.stopVpn();
                result.success(null)
            }
            "set_hive" -> {
                val ip = call.argument<String>("ip");
                val port = call.argument<String>("port");
                val hive = call.argument<String>("hive");
                val dnsProtocol = call.argument<String>("dnsProtocol");
                val uploadSpeedLimit = call.argument<String>("uploadSpeedLimit");
                val downloadSpeedLimit = call.argument<String>("downloadSpeedLimit");
                val ipv6Enable = call.argument<String>("ipv6Enable");
                controller.setHive(ip, port, hive, dnsProtocol, uploadSpeedLimit, downloadSpeedLimit, ipv6Enable);
                result.success(null)
            }
            "set_token" -> {
                val app = call.argument<String>("app");
                val token = call.argument<String>("token");
                val uid = call.argument<String>("uid");
                val device = call.argument<String>("device");
                val version = call.argument<String>("version");
                controller.setToken(app, token, uid, device, version);
                result.success(null)
            }
            "set_force_routing" -> {
                val state = call.argument<String>("state");
                controller.setForceRouting(state);
                result.success(null)
            }
            "set_rules" -> {
                val rules = call.argument<String>("rules");
                controller.setRules(rules);
                result.success(null)
            }
            "getInstalledApps" -> {
                val pm = activity.packageManager
                val thisPackageName = activity.packageName
                // Only launchable apps other than this one are kept; the sequence is lazy and runs
                // when toList is called below.
                val launchableApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                    .asSequence()
                    .filter {
                        it.packageName != thisPackageName &&
                                pm.getLaunchIntentForPackage(it.packageName) != null
                    }
                    .map { app ->
                        val name = pm.getApplicationLabel(app).toString()
                        val packageName = app.packageName
                        // A failed lookup becomes N/A for the version and an empty string for the
                        // icon, so one bad package does not fail the whole list.
                        val version = try {
                            pm.getPackageInfo(packageName, 0).versionName
                        } catch (_: Exception) {
                            "N/A"
                        }
                        val iconB64 = try {
                            encodeIcon(pm.getApplicationIcon(app))
                        } catch (_: Exception) {
                            ""
                        }
                        mapOf("name" to name, "package" to packageName, "version" to version, "icon" to iconB64)
                    }
                result.success(launchableApps.toList())
            }
            "changeIcon" -> {
                val pm = activity.packageManager
                val packageName = activity.packageName
                // A non-String argument makes this cast throw rather than return an error result.
                val source = call.arguments as String
                val old = ComponentName(packageName, "com.ahaspeed.app.MainActivity")

                val new: ComponentName = when (source) {
                    "ahaspeed" -> ComponentName(packageName, "com.ahaspeed.app.MainActivityMasterApp2")
                    "cham" -> ComponentName(packageName, "com.ahaspeed.app.MainActivityMasterApp")
                    else -> {
                        // An unknown source returns an error before either component is touched.
                        result.error("INVALID_SOURCE", "Unknown source: $source", null)
                        return
                    }
                }
                // The chosen alias is enabled before MainActivity is disabled, so at least one of
                // them stays enabled between the two calls; DONT_KILL_APP keeps the running
                // process alive.
                pm.setComponentEnabledSetting(
                    new,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                pm.setComponentEnabledSetting(
                    old,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                result.success(null)
            }
            "googleServicesAvailable" -> {
                val statusCode = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(activity)
                // Any status other than SUCCESS, including ones Play services could resolve, is
                // reported as false.
                result.success(statusCode == ConnectionResult.SUCCESS)
            }
            else -> result.notImplemented();
        }
    }
}
