/*
 * Wraps the portal.example web app in a Compose screen with one WebView. State in
 * currentDestination picks which screen shows: splash, the web view, download history or about.
 * onCreate builds the camera, upload, location, connectivity and download managers before
 * setContent, so every composable lambda can use them. Callbacks from WebViewClientManager and
 * WebChromeClientManager write into MainScreenContent's state, and that state decides whether the
 * offline screen, the error screen or the WebView with its overlays is shown. File and location
 * requests from the page go through dialogs and Activity Result launchers, whose results return to
 * fileUploadManager and locationManager. A fresh WebView is built each time the AndroidView
 * re-enters composition, and reopenUrl carries the page it should open.
 */
package com.melretix.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.melretix.app.MelreTixApp
import com.melretix.app.camera.CameraManager
import com.melretix.app.download.DownloadManagerHandler
import com.melretix.app.location.LocationManager
import com.melretix.app.network.NetworkConnectivityManager
import com.melretix.app.network.NetworkState
import com.melretix.app.ui.components.FullScreenLoadingOverlay
import com.melretix.app.ui.components.TopProgressBar
import com.melretix.app.ui.screens.AboutScreen
import com.melretix.app.ui.screens.CustomErrorScreen
import com.melretix.app.ui.screens.DownloadHistoryScreen
import com.melretix.app.ui.screens.PermissionGuidanceDialog
import com.melretix.app.ui.screens.SplashScreen
import com.melretix.app.ui.theme.MelretixTheme
import com.melretix.app.ui.theme.SuryaBlue
import com.melretix.app.ui.theme.TextSecondary
import com.melretix.app.upload.FileUploadManager
import com.melretix.app.util.PermissionManager
import com.melretix.app.webview.WebChromeClientManager
import com.melretix.app.webview.WebViewClientManager
import com.melretix.app.webview.WebViewErrorInfo
import com.melretix.app.webview.WebViewManager

class MainActivity : ComponentActivity() {

    /**
     * Set by the AndroidView factory each time a WebView is built, so it always wraps the most
     * recent one. Back navigation and onDestroy use it.
     */
    private var webViewManager: WebViewManager? = null
    /**
     * The WebView most recently built by the factory. Refresh, retry and home actions reload or
     * redirect it. It is cleared only in onDestroy.
     */
    private var activeWebView: WebView? = null
    // The page the next fresh WebView opens instead of the portal home, used once
    private var reopenUrl: String? = null
    /**
     * These lateinit managers are all assigned in onCreate before setContent runs. Composition,
     * which is the only code here that reads them, therefore never finds them uninitialised.
     */
    private lateinit var fileUploadManager: FileUploadManager
    private lateinit var locationManager: LocationManager
    private lateinit var cameraManager: CameraManager
    private lateinit var downloadHandler: DownloadManagerHandler
    private lateinit var connectivityManager: NetworkConnectivityManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen before super.onCreate
        installSplashScreen()
        
        // super.onCreate runs after installSplashScreen and before any window or content setup,
        // matching the order the splash screen library needs.
        super.onCreate(savedInstanceState)
        
        // Let content layout flow properly around system bars
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // The application class must be MelreTixApp. Otherwise this cast throws before any UI is
        // set. The notification manager and the storages are taken from it so they are shared
        // beyond this activity.
        val app = application as MelreTixApp
        
        // Initialize Managers
        cameraManager = CameraManager(this)
        fileUploadManager = FileUploadManager(this)
        locationManager = LocationManager(this)
        connectivityManager = NetworkConnectivityManager(this)
        // The download handler and DownloadHistoryScreen both receive app.downloadHistoryStorage.
        // Downloads recorded here are therefore the ones the history screen lists.
        downloadHandler = DownloadManagerHandler(
            context = this,
            notificationManager = app.notificationManager,
            historyStorage = app.downloadHistoryStorage
        )

        // All UI comes from MainScreenContent inside the app theme. setContent runs once per
        // activity instance, so remembered state lasts until the activity is recreated.
        setContent {
            MelretixTheme {
                MainScreenContent(app = app)
            }
        }
    }

    @Composable
    fun MainScreenContent(app: MelreTixApp) {
        // This is the hosting activity. Toasts use it, and the back handler casts it to Activity
        // to finish.
        val context = LocalContext.current
        // Navigation starts at SPLASH. Only SplashScreen's timeout moves it to WEBVIEW, and the
        // download and about screens always return to WEBVIEW.
        var currentDestination by remember { mutableStateOf(AppDestination.SPLASH) }
        var isPageLoading by remember { mutableStateOf(false) }
        var loadingProgress by remember { mutableIntStateOf(0) }
        var loadingMessage by remember { mutableStateOf("Loading page...") }
        var currentError by remember { mutableStateOf<WebViewErrorInfo?>(null) }
        // Holds the permission type whose guidance dialog is showing, or null when none is. Only
        // "LOCATION" is ever set here.
        var pendingPermissionGuidance by remember { mutableStateOf<String?>(null) }
        var showAttachmentSourceDialog by remember { mutableStateOf(false) }
        // A new value replaces the WebView with a fresh one
        var webViewGeneration by remember { mutableIntStateOf(0) }

        // The initial value is read synchronously from the connectivity manager. The first frame
        // therefore shows the offline screen at once if there is no network, instead of waiting
        // for the flow's first emission.
        val networkState by connectivityManager.observeNetworkState().collectAsState(
            initial = NetworkState(
                isConnected = connectivityManager.isCurrentlyConnected(),
                networkType = connectivityManager.getCurrentNetworkType()
            )
        )

        // Location Permission Launcher
        val locationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions()
        ) { perms ->
            val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                          perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // Either the fine or the coarse permission counts as a grant. A missing map entry
            // compares unequal to true and so counts as denied. Either way locationManager gets an
            // answer for the page's pending geolocation request.
            if (granted) {
                locationManager.grantGeolocationPermission(true)
                Toast.makeText(context, "Location access granted", Toast.LENGTH_SHORT).show()
            } else {
                locationManager.denyGeolocationPermission()
                Toast.makeText(context, "Location permission denied", Toast.LENGTH_SHORT).show()
            }
        }

        // Notification Permission Launcher (Android 13+)
        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                // A denied notification permission is ignored without any message.
                Toast.makeText(context, "Notifications enabled", Toast.LENGTH_SHORT).show()
            }
        }

        // Camera Intent Launcher & URI
        var cameraImageUri by remember { mutableStateOf<Uri?>(null) }
        // TakePicture only reports success as a boolean, so the target URI is kept in
        // cameraImageUri between launch and result. On success that single URI goes to
        // fileUploadManager. A cancelled or failed capture, or a lost URI, cancels the pending
        // upload instead.
        val takePhotoLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.TakePicture()
        ) { success ->
            val uri = cameraImageUri
            if (success && uri != null) {
                fileUploadManager.onFilesSelected(arrayOf(uri))
            } else {
                fileUploadManager.cancelPendingUpload()
            }
            // The camera manager's current photo is cleared on both outcomes, so the next capture
            // starts clean.
            cameraManager.clearCurrentPhoto()
        }

        // Camera Permission Launcher
        val cameraPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                // These steps repeat the camera card's direct path, run here only once the
                // permission has been granted. Every failure cancels the pending upload, so the
                // page's file chooser always gets an answer.
                try {
                    val uri = cameraManager.createImageUri()
                    if (uri != null) {
                        cameraImageUri = uri
                        takePhotoLauncher.launch(uri)
                    } else {
                        Toast.makeText(context, "Unable to initialize camera storage", Toast.LENGTH_SHORT).show()
                        fileUploadManager.cancelPendingUpload()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Camera error: ${e.message}", Toast.LENGTH_SHORT).show()
                    fileUploadManager.cancelPendingUpload()
                }
            } else {
                Toast.makeText(context, "Camera permission is required to take photos", Toast.LENGTH_SHORT).show()
                fileUploadManager.cancelPendingUpload()
            }
        }

        // File Picker Launcher
        val filePickerLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // A multi-selection comes back in clipData and a single pick in data, so clipData
                // is checked first. For example, three selected files give itemCount 3 and an
                // array of three URIs. A result with neither cancels the upload.
                val data = result.data
                val clipData = data?.clipData
                val singleUri = data?.data

                if (clipData != null) {
                    val uris = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    fileUploadManager.onFilesSelected(uris)
                } else if (singleUri != null) {
                    fileUploadManager.onFilesSelected(arrayOf(singleUri))
                } else {
                    fileUploadManager.cancelPendingUpload()
                }
            } else {
                fileUploadManager.cancelPendingUpload()
            }
        }

        // Auto-run standard runtime permissions
        LaunchedEffect(Unit) {
            // This runs once when MainScreenContent enters composition. The runtime notification
            // permission exists only from Android 13 (API 33), so older devices skip the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Intercept hardware back button navigation
        BackHandler(enabled = true) {
            // The checks run in priority order. An open attachment dialog closes first and cancels
            // the upload. Then a side screen returns to the web view. Then an error screen is
            // left. Then the WebView goes back in history. Only when none of these apply does the
            // activity finish.
            if (showAttachmentSourceDialog) {
                showAttachmentSourceDialog = false
                fileUploadManager.cancelPendingUpload()
            } else if (currentDestination == AppDestination.DOWNLOAD_HISTORY ||
                       currentDestination == AppDestination.ABOUT) {
                currentDestination = AppDestination.WEBVIEW
            } else if (currentError != null) {
                // Leaving the error screen this way works like retry. The failing URL becomes
                // reopenUrl, and clearing the error brings back the AndroidView, whose fresh
                // WebView opens that page.
                reopenUrl = currentError?.failingUrl
                currentError = null
            } else if (webViewManager?.canGoBack() == true) {
                // The check and the call both go through the manager for the latest WebView, so
                // history belongs to the WebView on screen.
                webViewManager?.goBack()
            } else {
                // Gracefully close the app
                (context as? Activity)?.finish()
            }
        }

        // Attachment Source selection dialog
        if (showAttachmentSourceDialog) {
            // The dialog has no confirm button, because the two cards below are the choices. Every
            // way out of it ends in either a launched picker or camera, or cancelPendingUpload.
            // The page's file chooser request is therefore never left open by this dialog.
            AlertDialog(
                onDismissRequest = {
                    showAttachmentSourceDialog = false
                    fileUploadManager.cancelPendingUpload()
                },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = {
                        showAttachmentSourceDialog = false
                        fileUploadManager.cancelPendingUpload()
                    }) {
                        Text(text = "Cancel", color = SuryaBlue)
                    }
                },
                title = {
                    Text(
                        text = "Upload Document",
                        color = SuryaBlue,
                        fontSize = 18.sp
                    )
                },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Please select how you want to upload your document/photo:",
                            color = TextSecondary,
                            fontSize = 13.sp
                        )

                        // The card hides the dialog first, then builds a GET_CONTENT intent from
                        // the accept types the page asked for. If building or launching throws,
                        // the upload is cancelled and a toast names the error.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    showAttachmentSourceDialog = false
                                    try {
                                        val acceptTypes = fileUploadManager.getAcceptTypes()
                                        val allowMultiple = fileUploadManager.allowsMultiple()
                                        
                                        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                            addCategory(Intent.CATEGORY_OPENABLE)
                                            
                                            // A single plain MIME type is set directly; otherwise the types go through EXTRA_MIME_TYPES
                                            type = if (acceptTypes.size == 1 && !acceptTypes[0].contains(",")) acceptTypes[0] else "*/*"
                                            if (acceptTypes.size > 1 || (acceptTypes.size == 1 && acceptTypes[0].contains(","))) {
                                                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray())
                                            }
                                            
                                            // Whether several files may be picked follows the
                                            // page's request as reported by fileUploadManager.
                                            // Multiple picks then come back through clipData.
                                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                                        }
                                        
                                        // Launch chooser picker
                                        val chooser = Intent.createChooser(intent, "Choose Document or File")
                                        // The chooser's result comes back through
                                        // filePickerLauncher, which routes the URIs or cancels.
                                        filePickerLauncher.launch(chooser)
                                    } catch (e: Exception) {
                                        Toast.makeText(context, "Unable to open file picker: ${e.message}", Toast.LENGTH_SHORT).show()
                                        fileUploadManager.cancelPendingUpload()
                                    }
                                },
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF1F5F9))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Description,
                                    contentDescription = null,
                                    tint = SuryaBlue,
                                    modifier = Modifier.size(24.dp)
                                )
                                Column {
                                    Text(text = "Browse Files / Documents", color = SuryaBlue)
                                    Text(text = "Select PDF, Excel, or photos", color = TextSecondary, fontSize = 12.sp)
                                }
                            }
                        }

                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    showAttachmentSourceDialog = false
                                    // With the permission already held, the capture starts
                                    // directly. Otherwise the request goes to
                                    // cameraPermissionLauncher, whose callback repeats these same
                                    // steps after a grant or cancels after a denial.
                                    if (PermissionManager.hasCameraPermission(context)) {
                                        try {
                                            val uri = cameraManager.createImageUri()
                                            if (uri != null) {
                                                cameraImageUri = uri
                                                takePhotoLauncher.launch(uri)
                                            } else {
                                                Toast.makeText(context, "Unable to initialize camera storage", Toast.LENGTH_SHORT).show()
                                                fileUploadManager.cancelPendingUpload()
                                            }
                                        } catch (e: Exception) {
                                            Toast.makeText(context, "Error opening camera: ${e.message}", Toast.LENGTH_SHORT).show()
                                            fileUploadManager.cancelPendingUpload()
                                        }
                                    } else {
                                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                    }
                                },
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFF1F5F9))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.CameraAlt,
                                    contentDescription = null,
                                    tint = SuryaBlue,
                                    modifier = Modifier.size(24.dp)
                                )
                                Column {
                                    Text(text = "Take Picture", color = SuryaBlue)
                                    Text(text = "Photos required as proof", color = TextSecondary, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            )
        }

        // Compose layout routing
        when (currentDestination) {
            AppDestination.SPLASH -> {
                // The splash screen decides when it ends. Its timeout is the only way out of
                // SPLASH.
                SplashScreen(
                    onTimeout = {
                        currentDestination = AppDestination.WEBVIEW
                    }
                )
            }

            AppDestination.DOWNLOAD_HISTORY -> {
                // The download history screen reads the same storage the download handler writes
                // to.
                DownloadHistoryScreen(
                    downloadHistoryStorage = app.downloadHistoryStorage,
                    onBack = { currentDestination = AppDestination.WEBVIEW }
                )
            }

            AppDestination.ABOUT -> {
                AboutScreen(
                    onBack = { currentDestination = AppDestination.WEBVIEW }
                )
            }

            // The status and navigation bar padding keep the WebView and the overlays clear of the
            // system bars.
            AppDestination.WEBVIEW -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                ) {
                    // The offline screen shows only while no load error is held, so an error
                    // screen takes precedence over it. Either screen removes the AndroidView from
                    // composition. When this branch is entered again, the factory runs again and
                    // builds a fresh WebView that starts from the portal home, or from the failed
                    // page on retry.
                    if (!networkState.isConnected && currentError == null) {
                        // Retry reloads only if connectivity is back at the moment it is tapped,
                        // and otherwise shows a toast. The screen itself goes away on its own once
                        // networkState reports a connection.
                        CustomErrorScreen(
                            title = "No Internet Connection",
                            description = "Please check your Wi-Fi or mobile data network to continue using Example Portal.",
                            isOffline = true,
                            onRetry = {
                                if (connectivityManager.isCurrentlyConnected()) {
                                    activeWebView?.reload()
                                } else {
                                    Toast.makeText(context, "Still offline. Please check your network.", Toast.LENGTH_SHORT).show()
                                }
                            },
                            onHome = {
                                activeWebView?.loadUrl("https://portal.example")
                            }
                        )
                    } else if (currentError != null) {
                        // The error is copied into a local val so that onRetry still reads this
                        // error's failing URL after currentError has been cleared.
                        val error = currentError!!
                        // SSL errors get their own title. The description, code and failing URL
                        // come straight from the WebViewErrorInfo that the client manager
                        // reported.
                        CustomErrorScreen(
                            title = if (error.isSslError) "Security Alert: Connection Blocked" else "Unable to load page",
                            description = error.description,
                            errorCode = error.errorCode,
                            failingUrl = "Target: ${error.failingUrl}",
                            onRetry = {
                                reopenUrl = error.failingUrl
                                currentError = null
                            },
                            onHome = {
                                currentError = null
                                activeWebView?.loadUrl("https://portal.example")
                            }
                        )
                    } else {
                        // WebView hosted through AndroidView
                        key(webViewGeneration) {
                            // A change of webViewGeneration disposes this AndroidView. Its
                            // onRelease destroys the old WebView, and the factory runs again for a
                            // new one.
                            AndroidView(
                                factory = { ctx ->
                                    WebView(ctx).apply {
                                        // The WebView fills the Box, and the progress bar, loading
                                        // overlay and menu are drawn on top of it.
                                        layoutParams = ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT
                                        )
                                        // activeWebView is recorded before the clients are set up,
                                        // so the menu actions and error handlers act on this new
                                        // instance.
                                        activeWebView = this

                                        // These callbacks write straight into Compose state. A
                                        // reported error sets currentError, which swaps this
                                        // branch for the error screen and releases the WebView.
                                        // Inside apply, url in the renderer-crash callback is this
                                        // WebView's current URL. If it is null, the rebuilt
                                        // WebView opens the portal home.
                                        val wvClientManager = WebViewClientManager(
                                            context = ctx,
                                            allowedDomain = "portal.example",
                                            onPageStartedLoading = {
                                                isPageLoading = true
                                                loadingMessage = "Loading page..."
                                            },
                                            onPageFinishedLoading = {
                                                isPageLoading = false
                                            },
                                            onErrorReceived = { errorInfo ->
                                                isPageLoading = false
                                                currentError = errorInfo
                                            },
                                            onRendererCrashed = {
                                                Toast.makeText(ctx, "WebView renderer reset", Toast.LENGTH_SHORT).show()
                                                // The dead WebView cannot be used again: a fresh one
                                                // reopens its page
                                                reopenUrl = url
                                                webViewGeneration++
                                            }
                                        )

                                        // Progress values feed both overlays. For example, at 15
                                        // percent while loading, the full-screen overlay and the
                                        // top bar both show. At 45 percent only the top bar shows.
                                        val wvChromeClientManager = WebChromeClientManager(
                                            context = ctx,
                                            fileUploadManager = fileUploadManager,
                                            locationManager = locationManager,
                                            onProgressChanged = { progress ->
                                                loadingProgress = progress
                                                if (progress >= 100) {
                                                    // Reaching 100 percent ends the loading state even
                                                    // if onPageFinishedLoading has not fired yet.
                                                    isPageLoading = false
                                                }
                                            },
                                            onLocationPermissionRequested = {
                                                pendingPermissionGuidance = "LOCATION"
                                            },
                                            onFileChooserRequested = { _, _, _ ->
                                                showAttachmentSourceDialog = true
                                            }
                                        )

                                        // Each new WebView gets a new WebViewManager that replaces
                                        // the activity's field. It is given the shared download
                                        // handler and the app's login credential storage.
                                        webViewManager = WebViewManager(
                                            context = ctx,
                                            webView = this,
                                            downloadHandler = downloadHandler,
                                            credentialStorage = app.loginCredentialStorage
                                        )

                                        // Clients are attached before the first load, so
                                        // page-start, progress and error callbacks also fire for
                                        // that first page.
                                        webViewManager?.setupWebView(wvClientManager, wvChromeClientManager)
                                        // reopenUrl is used at most once. It holds a retried or
                                        // crashed page, and when it is unset the portal home
                                        // opens.
                                        webViewManager?.loadUrl(reopenUrl ?: "https://portal.example")
                                        // Clearing reopenUrl means a later rebuild, for example
                                        // after the offline screen, starts from the home page
                                        // instead of repeating an old reopen.
                                        reopenUrl = null
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                                // A WebView taken off screen is never shown again
                                onRelease = { it.destroy() }
                            )
                        }

                        // Top progress overlay
                        TopProgressBar(
                            progress = loadingProgress,
                            isLoading = isPageLoading,
                            modifier = Modifier.align(Alignment.TopCenter)
                        )

                        // Full screen loading overlay
                        FullScreenLoadingOverlay(
                            visible = isPageLoading && loadingProgress < 20,
                            message = loadingMessage
                        )

                        // Quick action menu in the bottom-right corner
                        QuickActionMenu(
                            onDownloadsClick = { currentDestination = AppDestination.DOWNLOAD_HISTORY },
                            onAboutClick = { currentDestination = AppDestination.ABOUT },
                            onRefreshClick = { activeWebView?.reload() },
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(16.dp)
                        )
                    }

                    // Display pending permission dialog guidance
                    pendingPermissionGuidance?.let { permType ->
                        PermissionGuidanceDialog(
                            permissionType = permType,
                            onDismiss = {
                                pendingPermissionGuidance = null
                                if (permType == "LOCATION") {
                                    // Dismissing the guidance dialog denies geolocation, so the
                                    // page's pending location request still gets an answer.
                                    locationManager.denyGeolocationPermission()
                                }
                            },
                            onConfirm = {
                                pendingPermissionGuidance = null
                                if (permType == "LOCATION") {
                                    // Confirming asks the system for the location permissions. The
                                    // outcome returns through locationPermissionLauncher, which
                                    // grants or denies geolocation.
                                    locationPermissionLauncher.launch(PermissionManager.LOCATION_PERMISSIONS)
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Compact quick action FAB that opens a dropdown menu
     */
    @Composable
    private fun QuickActionMenu(
        onDownloadsClick: () -> Unit,
        onAboutClick: () -> Unit,
        onRefreshClick: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        // The menu's open state is local to this composable and starts closed whenever the menu
        // enters composition.
        var expanded by remember { mutableStateOf(false) }

        Box(modifier = modifier) {
            FloatingActionButton(
                onClick = { expanded = true },
                modifier = Modifier.size(48.dp),
                containerColor = SuryaBlue,
                contentColor = Color.White
            ) {
                Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Quick Menu")
            }

            // Tapping outside the menu closes it without running any action.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.background(Color.White)
            ) {
                // Each item closes the menu before calling its callback, so the menu is already
                // shut when the action switches screens or reloads.
                DropdownMenuItem(
                    text = { Text("Refresh Portal", fontWeight = FontWeight.SemiBold) },
                    onClick = {
                        expanded = false
                        onRefreshClick()
                    },
                    leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null, tint = SuryaBlue) }
                )
                DropdownMenuItem(
                    text = { Text("My Downloads", fontWeight = FontWeight.SemiBold) },
                    onClick = {
                        expanded = false
                        onDownloadsClick()
                    },
                    leadingIcon = { Icon(Icons.Default.Download, contentDescription = null, tint = SuryaBlue) }
                )
                DropdownMenuItem(
                    text = { Text("About App", fontWeight = FontWeight.SemiBold) },
                    onClick = {
                        expanded = false
                        onAboutClick()
                    },
                    leadingIcon = { Icon(Icons.Default.Info, contentDescription = null, tint = SuryaBlue) }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed through the manager for the latest instance. activeWebView is
        // then cleared so the finished activity keeps no reference to it.
        webViewManager?.destroy()
        activeWebView = null
    }
}
