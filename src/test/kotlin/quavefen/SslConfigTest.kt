package quavefen

import java.io.ByteArrayOutputStream
import java.security.KeyStore

import javax.net.ssl.SSLException

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer

import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString

class SslConfigTest {
    private val ca = HeldCertificate.Builder().certificateAuthority(0).build()
    private val server = MockWebServer()

    @AfterTest fun stop() = server.close()

    /** Starts an HTTPS server whose certificate [ca] signed, trusting [clientCa] for client certificates. */
    private fun startHttps(clientCa: HeldCertificate? = null) {
        val serverCert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build()
        val certificates = HandshakeCertificates.Builder().heldCertificate(serverCert)
        clientCa?.let { certificates.addTrustedCertificate(it.certificate) }
        server.useHttps(certificates.build().sslSocketFactory())
        if (clientCa != null) server.requireClientAuth()
        server.start()
    }

    private suspend fun call(ssl: SslConfig): Int {
        server.enqueue(MockResponse())
        val client = QuaveFenClient.create { sslConfig = ssl }
        return client.execute(Request(server.url("/"))).use { it.code }
    }

    @Test fun `J6 trusted CAs are trusted alone, others and mismatched pins fail`(): Unit = runBlocking {
        startHttps()
        val caDer = ca.certificate.encoded.toByteString()
        assertEquals(200, call(SslConfig(trustedCAs = listOf(caDer), trustSystemDefaultCAs = false)))
        val untrusted = assertFailsWith<SSLException> { call(SslConfig()) }
        assertTrue(untrusted.isTransportFailure())
        val otherPin = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
        assertFailsWith<SSLException> {
            call(SslConfig(listOf(caDer), false, mapOf(server.hostName to listOf(otherPin))))
        }
    }

    @Test fun `J6 a client certificate is presented as PKCS#12 or PEM`(): Unit = runBlocking {
        val clientCa = HeldCertificate.Builder().certificateAuthority(0).build()
        val clientCert = HeldCertificate.Builder().signedBy(clientCa).build()
        startHttps(clientCa)
        val caPem = listOf(ca.certificatePem().encodeUtf8())
        val pkcs12 = KeyStore.getInstance("PKCS12").run {
            load(null, null)
            setKeyEntry("client", clientCert.keyPair.private, "pw".toCharArray(), arrayOf(clientCert.certificate))
            ByteArrayOutputStream().also { store(it, "pw".toCharArray()) }.toByteArray().toByteString()
        }
        val pem = SslConfig.ClientCert.Pem(
            clientCert.privateKeyPkcs8Pem().encodeUtf8(),
            (clientCert.certificatePem() + clientCa.certificatePem()).encodeUtf8(),
        )
        assertEquals(200, call(SslConfig(caPem, false, clientCerts = listOf(SslConfig.ClientCert.Pkcs12(pkcs12, "pw")))))
        assertEquals(200, call(SslConfig(caPem, false, clientCerts = listOf(pem))))
        assertFailsWith<java.io.IOException> { call(SslConfig(caPem, false)) }
    }
}
