// Stand-in for Google's Cronet implementation (cronet-embedded / Play Services Cronet), which no
// registry here serves for a JVM: cronet-api's CronetProvider.getAllProviders loads a provider by
// this class name, so CronetEngine.Builder finds it in tests and hand runs. Its engine answers
// openConnection(URL) with the JDK's HttpURLConnection; builder settings are accepted and ignored,
// and the members the app never calls do nothing.
package org.chromium.net.impl

import android.content.Context
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.util.Date
import java.util.concurrent.Executor
import org.chromium.net.BidirectionalStream
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider
import org.chromium.net.ExperimentalBidirectionalStream
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.ICronetEngineBuilder
import org.chromium.net.UrlRequest

class JavaCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder(): CronetEngine.Builder = CronetEngine.Builder(StandInEngineBuilder())
    override fun getName(): String = PROVIDER_NAME_FALLBACK
    /**
     * The version is a fixed string here, while the library's provider reports the version of the
     * Cronet build it ships with.
     */
    override fun getVersion(): String = "113.5672.61"
    override fun isEnabled(): Boolean = true
}

private class StandInEngineBuilder : ICronetEngineBuilder() {
    override fun addPublicKeyPins(host: String?, pins: MutableSet<ByteArray>?, includeSubdomains: Boolean, expiration: Date?) = this
    override fun addQuicHint(host: String?, port: Int, alternatePort: Int) = this
    override fun enableHttp2(value: Boolean) = this
    override fun enableHttpCache(cacheMode: Int, maxSize: Long) = this
    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean) = this
    override fun enableQuic(value: Boolean) = this
    override fun enableSdch(value: Boolean) = this
    override fun enableBrotli(value: Boolean) = this
    override fun setExperimentalOptions(options: String?) = this
    override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader?) = this
    override fun setStoragePath(path: String?) = this
    override fun setUserAgent(userAgent: String?) = this
    override fun getDefaultUserAgent(): String = "Cronet stand-in"
    override fun build(): ExperimentalCronetEngine = StandInEngine()
}

private class StandInEngine : ExperimentalCronetEngine() {
    override fun openConnection(url: URL): URLConnection = url.openConnection()
    override fun getVersionString(): String = "Cronet stand-in"
    override fun shutdown() {}
    override fun startNetLogToFile(fileName: String?, logAll: Boolean) {}
    override fun stopNetLog() {}
    override fun getGlobalMetricsDeltas(): ByteArray = ByteArray(0)
    override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory = URLStreamHandlerFactory { null }
    override fun newUrlRequestBuilder(url: String?, callback: UrlRequest.Callback?, executor: Executor?): ExperimentalUrlRequest.Builder =
        throw UnsupportedOperationException("the stand-in serves openConnection only")
    override fun newBidirectionalStreamBuilder(url: String?, callback: BidirectionalStream.Callback?, executor: Executor?): ExperimentalBidirectionalStream.Builder =
        throw UnsupportedOperationException("the stand-in serves openConnection only")
}
