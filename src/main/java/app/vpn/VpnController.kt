/*
 * Turns each call into an Intent for the VPNetwork service, built from the stored MainActivity,
 * tagged with an action string and sent with startService. setActivity has to run before anything
 * else, because every Intent and the permission check use that activity. startVpn handles the VPN
 * permission step, and startTunnel runs it before sending the start action; the set methods push
 * single settings to the service.
 */
package app.vpn

import android.app.Activity
import android.content.Intent
import com.ahaspeed.app.MainActivity
import com.ahaspeed.app.VPNetwork

class VpnController {
    /**
     * Set only through setActivity; startVpn dereferences it with !! and throws if it is still
     * null.
     */
    private var activity: MainActivity? = null

    /**
     * When prepare returns null the permission is already held, so the activity's onActivityResult
     * is called directly with request code 0 and RESULT_OK, the same request code used for the
     * dialog. It returns true in both branches, before the user has answered.
     */
    fun startVpn(): Boolean {
        // A non-null intent means the user still has to grant the VPN permission
        val intent = VPNetwork.prepare(activity!!)
        if (intent != null) {
            activity?.startActivityForResult(intent, 0)
        } else {
            activity?.onActivityResult(0, Activity.RESULT_OK, null)
        }
        return true
    }

    fun setRules(rules: String?) {
        val intent = Intent(activity, VPNetwork::class.java).setAction("action.set.rules")
        intent.putExtra("rules", rules)
        activity?.startService(intent)
    }

    /**
     * Only the action is sent, with no extras.
     */
    fun stopVpn() {
        activity?.startService(Intent(activity, VPNetwork::class.java).setAction("action.stop"))
    }

    fun startTunnel(
        app: String?,
        token: String?,
        uid: String?,
        device: String?,
        version: String?,
        ip: String?,
        port: String?,
        host: String?,
        dnsProtocol: String?,
        uploadSpeedLimit: String?,
        downloadSpeedLimit: String?,
        ipv6Enable: String?,
        tlsMode: String?,
        state: String?,
        rules: String?,
        routingMode: String?,
        packagesToAllow: ArrayList<String>?,
        packagesToDisallow: ArrayList<String>?
    ) {
        // The permission step runs first, but the start intent below is sent straight after it
        // without waiting for the user's answer to any dialog.
        this.startVpn()
        val intent: Intent = Intent(this.activity, VPNetwork::class.java).setAction("action.start")
        intent.putExtra("app", app)
        intent.putExtra("token", token)
        intent.putExtra("uid", uid)
        intent.putExtra("device", device)
        intent.putExtra("version", version)
        intent.putExtra("ip", ip)
        intent.putExtra("port", port)
        intent.putExtra("host", host)
        intent.putExtra("dnsProtocol", dnsProtocol)
        intent.putExtra("uploadSpeedLimit", uploadSpeedLimit)
        intent.putExtra("downloadSpeedLimit", downloadSpeedLimit)
        intent.putExtra("ipv6Enable", ipv6Enable)
        intent.putExtra("tlsMode", tlsMode)
        intent.putExtra("state", state)
        intent.putExtra("rules", rules)
        intent.putExtra("routingMode", routingMode)
        // The two package lists go in as ArrayList extras, while every other value here is a
        // String.
        intent.putExtra("packagesToAllow", packagesToAllow)
        intent.putExtra("packagesToDisallow", packagesToDisallow)
        activity?.startService(intent)
    }

    fun setActivity(act: MainActivity) {
        activity = act
    }

    fun setForceRouting(state: String?) {
        val intent = Intent(activity, VPNetwork::class.java).setAction("action.set.force.routing")
        intent.putExtra("state", state)
        activity?.startService(intent)
    }

    /**
     * Sends the server-related subset of startTunnel's extras, without the identity, tlsMode,
     * state, rules or routing values.
     */
    fun setHive(
        ip: String?,
        port: String?,
        hive: String?,
        dnsProtocol: String?,
        uploadSpeedLimit: String?,
        downloadSpeedLimit: String?,
        ipv6Enable: String?
    ) {
        val intent = Intent(activity, VPNetwork::class.java).setAction("action.set.hive")
        intent.putExtra("ip", ip)
        // The hive argument is stored under the host key, the same key startTunnel fills from its
        // host parameter.
        intent.putExtra("host", hive)
        intent.putExtra("port", port)
        intent.putExtra("dnsProtocol", dnsProtocol)
        intent.putExtra("uploadSpeedLimit", uploadSpeedLimit)
        intent.putExtra("downloadSpeedLimit", downloadSpeedLimit)
        intent.putExtra("ipv6Enable", ipv6Enable)
        activity?.startService(intent)
    }

    /**
     * Sends the same five identity extras that startTunnel sends, under the same keys.
     */
    fun setToken(app: String?, token: String?, uid: String?, device: String?, version: String?) {
        val intent = Intent(activity, VPNetwork::class.java).setAction("action.set.token")
        intent.putExtra("app", app)
        intent.putExtra("token", token)
        intent.putExtra("uid", uid)
        intent.putExtra("device", device)
        intent.putExtra("version", version)
        activity?.startService(intent)
    }
}
