// Stand-in for the TUN device, a Robolectric shadow of VpnService.Builder: Robolectric's own Builder calls
// an Android-only InetAddress method in its String overloads, and its establish() gives null. Here the
// address, routes and DNS servers are accepted, and establish() hands out one end of a pipe as the TUN.
package win.evilfox.navis.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0].also { established = it }

    companion object {
        /** The TUN handed out last, so a test can see whether the service has closed it. */
        var established: ParcelFileDescriptor? = null
    }
}
