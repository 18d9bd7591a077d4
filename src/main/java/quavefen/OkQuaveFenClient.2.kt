package quavefen

import okhttp3.OkHttpClient

/**
 * JVM [QuaveFenClient.BaseBuilder]: an [OkQuaveFenClient.Builder] over an [OkHttpClient.Builder]
 * that resolves hosts through [Ipv4PreferredDns].
 *
 * Declared as an extension on [QuaveFenClient.Companion] so common code can write
 * `QuaveFenClient.Builder()` and get the engine-specific builder on each platform.
 */
actual fun QuaveFenClient.Companion.Builder(): QuaveFenClient.BaseBuilder<*> = OkQuaveFenClient.Builder(OkHttpClient.Builder().dns(Ipv4PreferredDns))
