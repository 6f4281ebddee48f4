/*
 * Starts activation by scanning a QR code with the back camera and sending the activation token it
 * carries to the service. AppCard asks for camera permission, then startCamera binds a preview and
 * an image analyser. Each frame goes through processImageProxy to ML Kit barcode scanning, and
 * every QR text found is passed back to AppCard. AppCard decodes the text, checks a fixed header
 * section and splits the key=value fields into a map for QRContinue, which validates two keys and
 * posts the token. The top-level loadModal state is shared by AppCard and QRContinue to show and
 * hide a loading dialog. On success UTkn is set to the token and ActivationQR2Activity opens.
 */
package pl.bravilix.nbank

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Size
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ActivationQRActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Keeps the camera preview and the screen out of screenshots and recordings unless testacc
        // is true.
        if (!testacc) window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // setStatusBarColor is called inside the content lambda, so it repeats on every root
        // recomposition.
        setContent {
            NoroBankScreen()
            setStatusBarColor()
        }
    }

    /**
     * Colours the status bar like the card. From API 30 the light-status-bar bit is cleared under
     * its mask; below that, systemUiVisibility is overwritten with LAYOUT_FULLSCREEN only.
     */
    private fun setStatusBarColor() {
        val window: Window = window
        window.statusBarColor = Color(0xFF748CAB).toArgb()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}

/**
 * Thread for the image analyser set up in startCamera. Because it is lateinit, reading it before
 * AppCard assigns it throws UninitializedPropertyAccessException.
 */
private lateinit var cameraExecutor: ExecutorService
/**
 * File-level loading flag. AppCard shows the dialog while it is true, and QRContinue clears it on
 * validation failure and after a response. Being top-level, it keeps its value across activity
 * instances.
 */
private val loadModal = mutableStateOf(false)

@Composable
private fun NoroBankScreen() {
    val gradient = Brush.horizontalGradient(listOf(Color(0xFF394555), Color(0xFF181F28)))
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        AppCard()
    }
}

/**
 * Validates the decoded QR fields and posts the activation token. Each validation failure and the
 * response path clear loadModal, and a lambda that clears it is also passed to requestFailed.
 */
internal fun QRContinue(context: Context, qrData: Map<String, String>) {
    val client = HttpClient()
    val mapper = jacksonObjectMapper()
    // Both keys must be present, with any value. The marker's exact value is checked separately
    // below.
    val requiredKeys = listOf("actoken", "ACTIVATION_QR_DO_NOT_CHANGE_QR_DATA")
    requiredKeys.forEach { key ->
        if (!qrData.containsKey(key)) {
            loadModal.value = false
            Toast.makeText(context, "The QR code is missing crucial data or is broken.", Toast.LENGTH_LONG).show()
            // Because forEach is inline, this return leaves QRContinue itself, so no request is
            // made.
            return
        }
    }
    // The marker field must equal this fixed text character for character. Any other value, even
    // one differing only by extra whitespace, is rejected as broken.
    if (qrData["ACTIVATION_QR_DO_NOT_CHANGE_QR_DATA"] != "VGhpcyBRUiBjb2RlIGlzIHVzZWQgb25seSBmb3IgYWN0aXZhdGlvbiBwdXJwb3NlcyBvZiBOb3JvIEJhbmsgUGVyc29uYWwgYXBwbGljYXRpb24gYW5kIGNhbm5vdCBiZSB1c2VkIGZvciBhbnl0aGluZyBlbHNlLiBQbGVhc2UgZG8gbm90IG1vZGlmeSB0aGlzIFFSIGNvZGUncyBkYXRhIGFzIGl0IHdpbGwgcHJvYmFibHkgYnJlYWsu") {
        loadModal.value = false
        Toast.makeText(context, "The QR code is missing crucial data or is broken.", Toast.LENGTH_LONG).show()
        return
    }
    // Non-null here because the key check passed, though its static type is still String?.
    val activationToken = qrData["actoken"]
    // Built with a string template, so the token text is inserted as it stands.
    val requestBody = "{\"actoken\":\"$activationToken\"}"
    // requestFailed receives a lambda that clears loadModal. GlobalScope keeps the request running
    // after the screen is left, and the main dispatcher runs the state writes, Toast and
    // startActivity on the UI thread.
    GlobalScope.launch(Dispatchers.Main + requestFailed(context) { loadModal.value = false }) {
        // The statement is assembled by hand from an HttpRequestBuilder. method must be set to
        // Post because a fresh builder defaults to GET.
        val statement = HttpStatement(
            builder = HttpRequestBuilder().apply {
                url("https://api.bankapp.example/nbank/mobileapi/v1/activate/oba")
                contentType(ContentType.Application.Json)
                setBody(requestBody)
                headers {
                    append("X-NBICC", htpiccode())
                }
                method = HttpMethod.Post
            },
            client = client
        )
        val response = statement.execute()
        // JSON integers are parsed as Int, so only a numeric 200 succeeds below.
        val responseJson = mapper.readValue<Map<String, Any>>(response.body<String>())
        // The dialog is hidden before branching, so it closes on both outcomes.
        loadModal.value = false
        val msg = responseJson["Message"]
        if (responseJson["EmersollyResponseCode"] == 200) {
            // UTkn is set only after the server accepts the token. ActivationQR2Activity then
            // sends it back together with the typed code.
            UTkn = activationToken
            context.startActivity(Intent(context, ActivationQR2Activity::class.java))
        } else {
            // An aprc of 403766 restarts through startFresh. The message Toast follows in both
            // cases.
            if(responseJson["aprc"] == 403766) {
                startFresh(context)
            }
            Toast.makeText(context, msg.toString(), Toast.LENGTH_LONG).show()
        }
    }.invokeOnCompletion { client.close() }
}

/**
 * The opt-in is required for kotlin.io.encoding.Base64, which the scan callback uses.
 */
@OptIn(ExperimentalEncodingApi::class)
@Composable
private fun AppCard() {
    // Runs on every composition of AppCard and replaces cameraExecutor with a new single-thread
    // executor each time. startCamera's analyser takes whichever instance is current when its
    // listener runs.
    cameraExecutor = Executors.newSingleThreadExecutor()
    val context = LocalContext.current
    // Delegating to the remembered loadModal means showLoading reads and writes the shared state,
    // so QRContinue's writes reach this dialog.
    var showLoading by remember { loadModal }
    var isScanning by remember { mutableStateOf(false) }
    var hasPermission by remember { mutableStateOf(false) }
    // Remembered so the same PreviewView is reused across recompositions and stays the key of the
    // camera LaunchedEffect.
    val previewView = remember { PreviewView(context) }

    Card(
        shape = RoundedCornerShape(20.dp),
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .padding(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF748CAB)
        )
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Welcome to Noro Bank!",
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Let's start by activating the app",
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = font
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "To activate the app, login to your online banking account.",
                color = Color.Black,
                fontSize = 14.sp,
                fontFamily = font
            )
            Text(
                text = "Go to Settings -> Your devices -> Activate new device. You will see an activation QR code and 9 digit activation code on your screen.",
                color = Color.Black,
                fontSize = 14.sp,
                fontFamily = font
            )
            Text(
                text = "Scan the QR code here, and on the next screen, enter your 9 digit activation code.",
                color = Color.Black,
                fontSize = 14.sp,
                fontFamily = font
            )

            Spacer(modifier = Modifier.height(16.dp))

            AndroidView(factory = { previewView }, modifier = Modifier.clip(RoundedCornerShape(50.dp)))

            // The permission result sets hasPermission, which composes the camera branch below.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted -> hasPermission = isGranted }

            // Runs once when this enters composition. If the permission is already granted the
            // system dialog is skipped; otherwise the request is launched.
            LaunchedEffect(Unit) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true
                } else {
                    launcher.launch(Manifest.permission.CAMERA)
                }
            }

            // Camera logic
            if(hasPermission) {
                // Keyed on the remembered previewView, so the camera is bound once while
                // hasPermission stays true, not on every recomposition.
                LaunchedEffect(previewView) {
                    // The callback fires for every QR code in every analysed frame. The
                    // showLoading guard drops them while a request is in progress, so a code left
                    // in view is not sent again until the dialog closes.
                    startCamera(previewView, context) { qrValue ->
                        if (!showLoading) {
                            // displayValue can be null; such results are skipped.
                            if (qrValue != null) {
                                // Set before decoding, so later QR results from the same frame see
                                // true and are ignored.
                                showLoading = true
                                // Activation QR payload is reversed, unpadded Base64
                                val qrSections = try {
                                    // Padding is computed from the length before reversing, which
                                    // is unchanged by reversal. For example, 10 characters give (4
                                    // - 2) % 4 = 2 '=' signs and 12 give (4 - 0) % 4 = 0. The
                                    // decoded bytes are turned into text and split on ';;'.
                                    Base64.decode(qrValue.reversed() + ("=".repeat((4 - qrValue.length % 4) % 4))).decodeToString().split(";;")
                                } catch (e: IllegalArgumentException) {
                                    // Malformed Base64 yields an empty list. That fails the header
                                    // check below, which clears the dialog.
                                    emptyList()
                                }
                                // The first section must equal the fixed header text. Anything
                                // else is dropped without a message, so scanning simply continues.
                                if (qrSections.getOrNull(0) != "NoroBankPersonalAppActivationQR") {
                                    showLoading = false
                                    // Returns from the startCamera callback only, leaving the
                                    // camera running for later frames.
                                    return@startCamera
                                }
                                // Only the second section is used and any after it are ignored. If
                                // it is absent, the field list is empty.
                                val qrFields = qrSections.getOrNull(1)?.split(";") ?: emptyList()
                                val qrDataObject = mutableMapOf<String, String>()
                                qrFields.forEach { entry ->
                                    val parts = entry.split("=", limit = 2)
                                    // split with limit 2 keeps '=' inside values, so 'a=b=c' gives
                                    // key a and value b=c. Entries with no '=' are skipped, and a
                                    // repeated key keeps its last value.
                                    if (parts.size < 2) return@forEach
                                    val key = parts[0]
                                    val value = parts[1]
                                    qrDataObject[key] = value
                                }
                                // QRContinue does the key validation and clears the loading state
                                // on failure.
                                QRContinue(context, qrDataObject)
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog follows the shared loadModal state. Dismissing it sets the state to false, which
    // lets scan results through again.
    if (showLoading) {
        loadingDialog(showDialog = true, titleText = "Loading, please wait...", onDismiss = {
            showLoading = false
        })
    }
}

/**
 * Gets the camera provider asynchronously. On the main executor it binds a preview into
 * previewView plus an image analyser that feeds each frame to processImageProxy.
 */
internal fun startCamera(
    previewView: PreviewView,
    ctx: Context,
    onQrScanned: (String?) -> Unit
) {
    val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
    cameraProviderFuture.addListener({
        val cameraProvider = cameraProviderFuture.get()
        // 360x360 is only a target; CameraX picks the closest size the camera supports.
        val preview = Preview.Builder()
            .setTargetResolution(Size(360, 360))
            .build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }

        // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so the analyser
        // always gets the newest frame.
        val imageAnalyzer = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().also {
                // Analysis runs on cameraExecutor, which AppCard must already have assigned.
                it.setAnalyzer(cameraExecutor) { imageProxy ->
                    processImageProxy(imageProxy, onQrScanned)
                }
            }

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        try {
            // Unbinding first removes earlier use cases, so repeated calls do not stack bindings.
            cameraProvider.unbindAll()
            // The cast to LifecycleOwner is inside the try, so a context that is not a lifecycle
            // owner is caught and only printed.
            cameraProvider.bindToLifecycle(
                ctx as LifecycleOwner, cameraSelector, preview, imageAnalyzer
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }, ContextCompat.getMainExecutor(ctx))
}

/**
 * Runs barcode scanning on one analysis frame with its rotation and reports each QR result's
 * displayValue. The proxy must be closed on every path, or CameraX delivers no further frames.
 */
private fun processImageProxy(imageProxy: ImageProxy, onQrScanned: (String?) -> Unit) {
    val mediaImage = imageProxy.image
    if (mediaImage != null) {
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // The default client scans all formats, so QR codes are filtered in the loop below.
        val scanner = BarcodeScanning.getClient()

        // The complete listener runs after either success or failure, so the proxy is closed only
        // once scanning of this frame has finished.
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                for (barcode in barcodes) {
                    // Several QR codes in one frame each trigger onQrScanned.
                    if (barcode.format == Barcode.FORMAT_QR_CODE) {
                        onQrScanned(barcode.displayValue)
                    }
                }
            }
            .addOnFailureListener { it.printStackTrace() }
            .addOnCompleteListener { imageProxy.close() }
    } else {
        // A frame without an image is closed at once so the next one can arrive.
        imageProxy.close()
    }
}
