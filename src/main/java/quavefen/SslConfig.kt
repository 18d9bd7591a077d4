package quavefen

import okio.ByteString

/**
 * Transport-agnostic SSL / TLS client configuration: trusted CA certificates, whether the
 * system default CAs are trusted as well, certificate pins per hostname, and client
 * certificates.
 */
public class SslConfig(
    public val trustedCAs: List<ByteString> = emptyList(),
    public val trustSystemDefaultCAs: Boolean = true,
    public val pinCertificates: Map<String, List<String>> = emptyMap(),
    public val clientCerts: List<ClientCert> = emptyList(),
) {
    init {
        // With no trusted roots every handshake would fail, so reject the config up front.
        require(trustedCAs.isNotEmpty() || trustSystemDefaultCAs) {
            "SslConfig trusts no CAs: trustedCAs is empty and trustSystemDefaultCAs is false"
        }
    }

    /**
     * Sealed with a private constructor, so Pkcs12 and Pem are the only variants.
     */
    public sealed class ClientCert private constructor() {
        public class Pkcs12() : ClientCert() {
            /**
             * The setters are private, so these properties can only be assigned inside the class.
             * Reading one before it is assigned throws UninitializedPropertyAccessException.
             */
            public lateinit var data: ByteString
                private set
            public lateinit var password: String
                private set

            public constructor(data: ByteString, password: String) : this() {
                this.data = data
                this.password = password
            }
        }

        /**
         * Unlike Pkcs12, Pem cannot be constructed from outside the class.
         */
        public class Pem private constructor() : ClientCert() {
            public lateinit var privateKey: ByteString
                private set
            public lateinit var certificateChain: ByteString
                private set

            public companion object {
                public operator fun invoke(privateKey: ByteString, certificateChain: ByteString): Pem =
                    Pem().apply {
                        this.privateKey = privateKey
                        this.certificateChain = certificateChain
                    }
            }
        }
    }
}
