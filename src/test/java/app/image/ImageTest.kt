/*
 * Drives the image, video, file-chooser and location bridge calls of a mini-program page and
 * checks each answer. Each test starts with camera, storage and location permissions granted and
 * MIME types set for mp4, jpg and gif. The usual path is: the page calls a bridge method, that
 * method starts an activity for result, and pick hands a result back to the picker fragment.
 * Host.waitFor then runs work until the callback script is evaluated, and page.answer cuts the
 * JSON out of it. Location uses a geocoder shadow that resolves a single coordinate.
 */
package app.image

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import app.host.Host
import app.jsbridge.XsChromeClient
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ImageTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test method, so every test gets a freshly opened page
     * and activity.
     */
    private val activity = Host.openMiniProgram("https://app.example/index.html").get()
    private val page = Host.page(activity)

    init {
        // Granted on the shadow application, so permission checks made during the tests report
        // these as held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION)
        // The shadow MimeTypeMap starts with no mappings; these three let extension lookups for
        // the test files resolve.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gif", "image/gif")
    }

    /** Answers the picker or camera that the page opened, as Android returns its result. */
    private fun pick(vararg uris: String, ok: Boolean = true) {
        // Takes the next started-for-result intent off the queue, so its request code can be
        // handed back; the following pick then sees the one after it.
        val started = shadowOf(activity).nextStartedActivityForResult
        // The first URI goes in data. With no URIs the data is an empty URI, as for the camera,
        // which writes to its EXTRA_OUTPUT instead.
        val data = Intent().setData(Uri.parse(uris.firstOrNull() ?: ""))
        // With several URIs, clipData repeats the first as its first item and adds the rest, so
        // four URIs give a clip of four items.
        if (uris.size > 1) data.clipData = ClipData.newRawUri("", Uri.parse(uris[0])).apply { uris.drop(1).forEach { addItem(ClipData.Item(Uri.parse(it))) } }
        // The result goes straight to the fragment tagged PictureSelector, which must already
        // exist or the !! fails.
        @Suppress("DEPRECATION")
        activity.fragmentManager.findFragmentByTag("PictureSelector")!!
            .onActivityResult(started.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        // Done once the evaluated script starts with the last call's callback name, that is, when
        // this pick has been answered.
        Host.waitFor { page.lastScript.orEmpty().startsWith(page.callback) }
    }

    @Test
    fun cameraWritesThePhotoToTheAppsFileAndAnswersItWithAThumbnail() {
        // isFront true is expected to appear as CAMERA_FACING 1 in the capture intent.
        page.call("XSImageApi.camera", "{\"isFront\":true}")
        // peek leaves the intent queued, so pick can still take it for its request code.
        val camera = shadowOf(activity).peekNextStartedActivity()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0))
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Plays the camera: an 8×8 JPEG is written to the URI the app handed out, before the empty
        // OK result is returned.
        app.contentResolver.openOutputStream(output)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        pick()
        // Values are cut from the raw JSON by key, not parsed, so the first "path" key in the
        // answer is the one read.
        val path = page.answer.substringAfter("\"path\":\"").substringBefore("\"")
        val thumb = page.answer.substringAfter("\"thumbPath\":\"").substringBefore("\"")
        assertTrue(java.io.File(path).length() > 0)
        // The thumbnail must be a separate, non-empty file and not the photo itself.
        assertTrue(thumb != path && java.io.File(thumb).length() > 0)
        page.call("XSImageApi.camera")
        // A cancelled result must answer fail with code -1 and the cancel message.
        pick(ok = false)
        assertEquals("{\"flag\":\"fail\",\"code\":-1,\"msg\":\"用户取消\"}", page.answer)
    }

    @Test
    fun pickerKeepsToMaxCountAndLeavesGifsOut() {
        page.call("XSImageApi.mediaPicker", "{\"maxCount\":2,\"isThumb\":false}")
        // Four picks with maxCount 2: the gif is dropped, and of the three jpgs only the first two
        // remain, b.jpg and c.jpg.
        pick("file:///sdcard/DCIM/a.gif", "file:///sdcard/DCIM/b.jpg", "file:///sdcard/DCIM/c.jpg", "file:///sdcard/DCIM/d.jpg")
        // Collects every fileName value in the order it appears in the answer.
        assertEquals(listOf("b.jpg", "c.jpg"), Regex("\"fileName\":\"([^\"]+)\"").findAll(page.answer).map { it.groupValues[1] }.toList())
    }

    @Test
    fun pickedVideoGetsItsFirstFrameAsThumbnail() {
        // Registers a 4×4 frame at time 0 for the path the file URI points to, so frame extraction
        // for that video finds it.
        ShadowMediaMetadataRetriever.addFrame("/sdcard/Movies/clip.mp4", 0L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        page.call("XSImageApi.mediaPicker", "{\"type\":\"video\"}")
        assertEquals("video/*", shadowOf(activity).peekNextStartedActivityForResult().intent.type)
        pick("file:///sdcard/Movies/clip.mp4")
        val thumb = page.answer.substringAfter("\"thumbPath\":\"").substringBefore("\"")
        // The thumbnail name is expected to carry index 0 and the source file name.
        assertTrue(thumb.endsWith("IMG_VIDEO_0_album_clip.mp4.jpg"))
        assertTrue(java.io.File(thumb).length() > 0)
    }

    @Test
    fun imagesAndVideosAreSavedIntoTheAlbum() {
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val written = ByteArrayOutputStream()
        // Any write to this media URI lands in written, so the test can check that bytes reached
        // the album entry.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), written)
        page.call("XSImageApi.saveImage", "{\"imageBase64\":\"${Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)}\"}")
        // saveImage answers from background work, so the test waits for the callback before
        // reading the answer.
        Host.waitFor { page.lastScript.orEmpty().startsWith(page.callback) }
        assertEquals("{\"data\":{},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}", page.answer)
        assertTrue(written.size() > 0)
        // A local server holding one response gives saveVideo's download a body to store.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("mp4 bytes")); start() }
        page.call("XSImageApi.saveVideo", "{\"videoUrl\":\"${server.url("/v/clip.mp4")}\"}")
        Host.waitFor { page.lastScript.orEmpty().startsWith(page.callback) }
        assertEquals("{\"data\":{},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}", page.answer)
        server.shutdown()
    }

    @Test
    fun fileChooserPicksThroughTheGalleryOrTheDocumentPicker() {
        val chosen = mutableListOf<Array<Uri>>()
        val callback = ValueCallback<Array<Uri>> { chosen.add(it) }
        // A minimal FileChooserParams in which only the single accept type varies between calls.
        fun params(type: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = 0
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent = Intent()
        }
        // Calls the chrome client directly, as the web view does when a page opens a file chooser.
        XsChromeClient().onShowFileChooser(page.webView, callback, params("image/*"))
        // The picker can start after background work, so the test waits until an intent is queued.
        Host.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.type)
        pick("file:///sdcard/DCIM/a.jpg")
        Host.waitFor { chosen.isNotEmpty() }
        // The callback must receive exactly the one picked URI.
        assertEquals("file:///sdcard/DCIM/a.jpg", chosen.last().single().toString())
        // A non-image type is expected to use the document picker, through GET_CONTENT.
        XsChromeClient().onShowFileChooser(page.webView, callback, params("application/pdf"))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Cancels through the fragment tagged AvoidOnResults with request code 1001 and null data.
        // The callback must then get an empty array.
        @Suppress("DEPRECATION")
        activity.fragmentManager.findFragmentByTag("AvoidOnResults")!!.onActivityResult(1001, Activity.RESULT_CANCELED, null)
        assertEquals(0, chosen.last().size)
    }

    /** Android's geocoder as a device's answers it, for the fix that the test gives. */
    @Implements(Geocoder::class)
    class AddressGeocoder {
        /**
         * A static shadow for the static Geocoder.isPresent, so it reports true.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun isPresent() = true
        }

        /**
         * Gives one address only for exactly 39.9, 116.4, the fix the test simulates. Any other
         * coordinate gets an empty list, so a wrong fix shows up as a missing address.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.CHINA).apply {
                setAddressLine(0, "北京市东城区东长安街1号"); adminArea = "北京市"; locality = "北京市"
                subLocality = "东城区"; thoroughfare = "东长安街"; subThoroughfare = "1号"
            }).takeIf { latitude == 39.9 && longitude == 116.4 }.orEmpty()
    }

    @Test
    @Config(shadows = [AddressGeocoder::class])
    fun locationAnswersOneFixWithItsAddress() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Enabled before the call so that a request the API makes on the GPS provider can be
        // served.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        page.call("XSLocationApi.getLocation")
        // Runs the main-looper work from the call, so a location listener is registered before the
        // fix is simulated.
        shadowOf(Looper.getMainLooper()).idle()
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9; longitude = 116.4 })
        Host.waitFor { page.lastScript.orEmpty().startsWith(page.callback) }
        assertTrue(page.answer.contains("\"latitude\":39.9"))
        assertTrue(page.answer.contains("\"longitude\":116.4"))
        assertTrue(page.answer.contains("\"address\":\"北京市东城区东长安街1号\""))
        assertTrue(page.answer.contains("\"district\":\"东城区\"") && page.answer.contains("\"streetNum\":\"1号\""))
    }
}
