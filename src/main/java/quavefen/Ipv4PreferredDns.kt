package quavefen

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

/**
 * IPv6보다 IPv4를 우선하는 [Dns] 구현체다.
 *
 * 시스템 resolver의 결과를 IPv4 주소로 필터링한다. IPv4 주소가 없을 경우에만 시스템 resolver의 모든 주소를 반환한다.
 */
internal object Ipv4PreferredDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)
        val v4 = addresses.filterIsInstance<Inet4Address>()
        // Mixed results drop all IPv6 addresses, but hosts with only IPv6 still resolve.
        return v4.ifEmpty { addresses }
    }
}
