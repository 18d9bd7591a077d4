package quavefen

import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates

import okio.ByteString
import okio.ByteString.Companion.decodeBase64

/**
 * [SslConfig]를 OkHttp [builder]에 적용한다: pin, 신뢰할 CA, client certificate.
 * 기본 `SslConfig()`는 OkHttp의 TLS 설정을 그대로 둔다.
 */
internal fun SslConfig.applyTo(builder: OkHttpClient.Builder) {
    if (pinCertificates.isNotEmpty()) {
        val pinner = CertificatePinner.Builder()
        pinCertificates.forEach { (host, pins) -> pinner.add(host, *pins.toTypedArray()) }
        builder.certificatePinner(pinner.build())
    }
    if (trustedCAs.isEmpty() && trustSystemDefaultCAs && clientCerts.isEmpty()) return

    val trustManager = HandshakeCertificates.Builder().apply {
        if (trustSystemDefaultCAs) addPlatformTrustedCertificates()
        trustedCAs.flatMap { it.toX509Certificates() }.forEach { addTrustedCertificate(it) }
    }.build().trustManager

    val keyManagers = if (clientCerts.isEmpty()) null else {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        clientCerts.forEachIndexed { index, cert -> cert.addTo(keyStore, "client$index") }
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, KEY_PASSWORD) }
            .keyManagers
    }
    val context = SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(trustManager), null) }
    builder.sslSocketFactory(context.socketFactory, trustManager)
}

// Password of the in-memory key store that holds the client certificates.
private val KEY_PASSWORD = CharArray(0)

/** X.509 certificates from PEM or DER bytes. */
private fun ByteString.toX509Certificates(): List<X509Certificate> =
    CertificateFactory.getInstance("X.509").generateCertificates(toByteArray().inputStream())
        .map { it as X509Certificate }

private fun SslConfig.ClientCert.addTo(keyStore: KeyStore, alias: String) {
    when (this) {
        is SslConfig.ClientCert.Pkcs12 -> {
            val pkcs12 = KeyStore.getInstance("PKCS12")
            pkcs12.load(data.toByteArray().inputStream(), password.toCharArray())
            pkcs12.aliases().toList().filter { pkcs12.isKeyEntry(it) }.forEach {
                keyStore.setKeyEntry(
                    "$alias-$it",
                    pkcs12.getKey(it, password.toCharArray()),
                    KEY_PASSWORD,
                    pkcs12.getCertificateChain(it),
                )
            }
        }
        is SslConfig.ClientCert.Pem -> {
            val chain = certificateChain.toX509Certificates()
            val der = privateKey.utf8()
                .substringAfter("-----BEGIN PRIVATE KEY-----")
                .substringBefore("-----END PRIVATE KEY-----")
                .decodeBase64() ?: throw IllegalArgumentException("privateKey is not a PEM PKCS#8 key")
            val key = KeyFactory.getInstance(chain.first().publicKey.algorithm)
                .generatePrivate(PKCS8EncodedKeySpec(der.toByteArray()))
            keyStore.setKeyEntry(alias, key, KEY_PASSWORD, chain.toTypedArray())
        }
    }
}
