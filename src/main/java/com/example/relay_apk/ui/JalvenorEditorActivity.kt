/*
 * Runs an editor screen for a jalvenor note, which has a title, an optional photo and strokes
 * drawn on a canvas. Editor data lives in the EditorState ViewModel, so it survives recreation of
 * the activity. The activity itself owns the views, a per-instance work directory in the cache and
 * two single-thread executors: one decodes and rotates photos, the other runs the initial load and
 * every save. Background results carry the generation counter, and the UI thread also checks the
 * signed-in user and token; cancelPendingWork bumps the generation, so late results are dropped.
 * Files are deleted only inside a UUID-named work directory and only when their names match the
 * capture pattern.
 */
package com.example.relay_apk.ui

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.example.relay_apk.R
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.coach.CoachErrorHandler
import app.jalvenor.DrawingPoint
import app.jalvenor.JalvenorStore
import app.session.SessionManager
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.recap.ValueHolder
import com.example.relay_apk.ui.widget.JalvenorCanvasView
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class JalvenorEditorActivity : androidx.appcompat.app.l_2() {
    @Keep
    class EditorState : ViewModel() {
        /**
         * A fresh random id is used for a new note. onCreate overwrites it when an id arrives by
         * intent or saved state.
         */
        @JvmField var id: String = UUID.randomUUID().toString()
        @JvmField var title: String = ""
        /**
         * 1200 by 900 is the default canvas size until a photo or document supplies one;
         * ensureSessionValid resets the canvas to the same numbers.
         */
        @JvmField var width: Int = 1200
        @JvmField var height: Int = 900
        @JvmField var strokes: List<List<DrawingPoint>> = emptyList()
        /**
         * The stored revision that is sent back on save. onSaveInstanceState keeps the id only
         * once this is above zero, meaning the note has been stored.
         */
        @JvmField var revision: Long = 0L
        @JvmField var dirty: Boolean = false
        @JvmField var photo: Bitmap? = null
        @JvmField var drawingState: ValueHolder? = null
        @JvmField var loaded: Boolean = false
        @JvmField var createdAt: Long = 0L
        @JvmField var updatedAt: Long = 0L
        @JvmField var savePending: Boolean = false
        @JvmField var saveResult: Int = 0
        @JvmField var closeAfterSave: Boolean = false
        var ownerId: Long = 0L
        var ownerToken: String? = null
        /**
         * Guards the one-time setup in onCreate, so a recreated activity keeps the first owner and
         * id instead of re-reading them.
         */
        var initialized: Boolean = false
        /**
         * Observed in onCreate; any value posted here only triggers updateButtons.
         */
        @JvmField val changes: MutableLiveData<Any> = MutableLiveData<Any>()
        /**
         * Drops the bitmap, strokes and drawing state when the store is cleared, so they are not
         * held after the editor is gone.
         */
        public override fun onCleared() {
            photo = null
            strokes = emptyList()
            drawingState = null
        }
    }

    lateinit var editorState: EditorState
    lateinit var canvasView: JalvenorCanvasView
    lateinit var titleInput: EditText
    lateinit var statusText: TextView
    lateinit var placeholderText: TextView
    lateinit var sizeText: TextView
    lateinit var captureButton: Button
    lateinit var pickButton: Button
    lateinit var clearPhotoButton: Button
    lateinit var rotateButton: Button
    lateinit var removeStrokesButton: Button
    lateinit var saveButton: Button
    lateinit var undoButton: Button
    lateinit var redoButton: Button
    lateinit var exportButton: Button
    @JvmField var jalvenorData: JalvenorStore? = null
    lateinit var session: SessionManager
    var sessionOwnerToken: String? = null
    @JvmField var busy = false
    var readOnly = false
    var resumed = false
    @JvmField var restoring = false
    @JvmField var hadUnsavedChanges = false
    @JvmField var sessionOwnerId = 0L
    /**
     * Decoding and rotation run here. shutdownNow in onDestroy interrupts them, and
     * isCurrentRequest checks that interrupt flag.
     */
    val workerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The initial load and saves share this single thread, so they run in submission order. In
     * onDestroy it gets shutdown rather than shutdownNow, which lets a queued save finish.
     */
    val saveExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile
    @JvmField var destroyed = false

    @Volatile
    var generation = 0L
    /**
     * True while a photo operation started through setStatus is running. It locks most buttons and
     * makes requestClose cancel that operation first.
     */
    var processing = false
    // Set while the camera activity has been launched and its result is awaited
    var cameraLaunching = false
    var captureUri: Uri? = null
    var loadFuture: Future<*>? = null
    var loadRequestId = -1L
    var cameraRequestId = -1L
    var loadingPhoto = false
    var pendingResult: PhotoThumbnail? = null
    var pendingCameraRequest: CameraRequest? = null
    var resumeCameraRequest: CameraRequest? = null
    var workDir: File? = null
    var tempCaptureFile: File? = null
    var photoBitmap: Bitmap? = null
    var sampleSize = 0
    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the activity is started. Each of the three launchers forwards to
     * JalvenorResultCallback with its own second argument.
     */
    val cameraLauncher = registerForActivityResult(
        PhotoIntentContract(0),
        ActivityResultCallback<Any?> { JalvenorResultCallback(this, 0).onResult(it) }
    )
    @JvmField val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ActivityResultCallback<Boolean> { JalvenorResultCallback(this, 1).onResult(it) }
    )
    val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback<ActivityResult> { JalvenorResultCallback(this, 2).onResult(it) }
    )

    /**
     * A camera capture waiting to be launched: the owner, token, document and generation it was
     * started for and the capture file. active is cleared once it is used or dropped (under the
     * request's own monitor).
     */
    class CameraRequest(
        @JvmField val ownerId: Long,
        @JvmField val token: String?,
        @JvmField val documentId: String,
        @JvmField val generation: Long,
        @JvmField val capturePath: String?,
    ) {
        @JvmField var active = true
    }

    /**
     * Wires up the ViewModel, the views and the work directory, then queues the initial load. A
     * session that is no longer valid stops setup before the load is queued.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        // Uses the same key that ViewModelProvider.get(Class) would build, so the same EditorState
        // instance comes back after recreation.
        val provider = androidx.lifecycle.ViewModelProvider(viewModelStore, defaultViewModelProviderFactory, defaultViewModelCreationExtras)
        val modelClass = EditorState::class
        val canonicalName = modelClass.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        editorState = provider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:$canonicalName", modelClass) as EditorState
        // Runs once per ViewModel. The owner id and token are captured here, and later session
        // checks compare against them.
        if (!editorState.initialized) {
            hadUnsavedChanges = savedInstanceState?.getBoolean(STATE_SAVED_JALVENOR_DIRTY, false) == true
            editorState.initialized = true
            editorState.ownerId = session.getUserId()
            editorState.ownerToken = session.getToken()
            // An id from the intent wins over one from saved state. With neither, the note counts
            // as new and already loaded.
            val savedId = intent.getStringExtra(EXTRA_JALVENOR_ID)
                ?: savedInstanceState?.getString(STATE_SAVED_JALVENOR_ID)
            if (savedId != null) {
                editorState.id = savedId
            } else {
                editorState.loaded = true
            }
        }
        sessionOwnerId = editorState.ownerId
        sessionOwnerToken = editorState.ownerToken
        // Views are looked up only after the layout is set. updateButtons returns early until
        // saveButton is bound.
        setContentView(2131427372)
        canvasView = findViewById(R.id.jalvenorCanvas)
        placeholderText = findViewById(R.id.jalvenorPlaceholderText)
        sizeText = findViewById(R.id.jalvenorSizeText)
        statusText = findViewById(R.id.jalvenorStatusText)
        captureButton = findViewById(R.id.jalvenorCaptureButton)
        pickButton = findViewById(R.id.jalvenorPickButton)
        clearPhotoButton = findViewById(R.id.jalvenorClearPhotoButton)
        rotateButton = findViewById(R.id.jalvenorRotateButton)
        removeStrokesButton = findViewById(R.id.jalvenorClearStrokesButton)
        titleInput = findViewById(R.id.jalvenorTitleInput)
        saveButton = findViewById(R.id.jalvenorSaveButton)
        undoButton = findViewById(R.id.jalvenorUndoButton)
        redoButton = findViewById(R.id.jalvenorRedoButton)
        exportButton = findViewById(R.id.jalvenorExportButton)
        val jalvenorBottomBar = findViewById<View>(R.id.jalvenorBottomBar)

        findViewById<View>(R.id.jalvenorCloseButton).setOnClickListener { requestClose() }
        // The back gesture takes the same path as the close button, so unsaved changes get the
        // same prompt.
        onBackPressedDispatcher.addCallback(this) { requestClose() }
        saveButton.setOnClickListener { saveJalvenor(false) }
        undoButton.setOnClickListener { canvasView.undo() }
        redoButton.setOnClickListener { canvasView.redo() }
        exportButton.setOnClickListener { saveJalvenor(false) }
        captureButton.setOnClickListener { JalvenorEditorTask(this, 1).run() }
        pickButton.setOnClickListener { JalvenorEditorTask(this, 2).run() }
        clearPhotoButton.setOnClickListener { removePhoto() }
        rotateButton.setOnClickListener { rotatePhoto() }
        removeStrokesButton.setOnClickListener { JalvenorClearClickListener(this, 0).onClick(null, 0) }
        canvasView.setOnDrawingChangedListener(JalvenorEditorTask(this, 0))
        titleInput.addTextChangedListener(JalvenorTitleWatcher(this))
        statusText.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // Saving of view state is off for the canvas and title. restoreCanvas refills them from
        // EditorState instead, which keeps a single source.
        canvasView.isSaveEnabled = false
        titleInput.isSaveEnabled = false

        editorState.changes.observe(this) { updateButtons() }
        // Returns the insets unchanged, so the bottom bar gets them without this listener
        // consuming or adjusting them.
        ViewCompat.setOnApplyWindowInsetsListener(jalvenorBottomBar) { _, insets ->
            insets
        }
        // Creates the work directory under sLock, because activeSessionDirs and the shared parent
        // are used by every editor instance. A symlinked parent, or a parent that cannot be
        // created, gives null.
        val tempDir = synchronized(sLock) {
            val parent = File(cacheDir, "route-photo-test")
            if (Files.isSymbolicLink(parent.toPath()) || (!parent.mkdir() && !Files.isDirectory(parent.toPath(), LinkOption.NOFOLLOW_LINKS))) {
                null
            } else {
                // Each instance gets a new UUID-named child and registers it before sweeping, so
                // the sweep can never delete its own directory.
                File(parent, UUID.randomUUID().toString()).takeIf { dir -> dir.mkdir() }
                    ?.also { dir ->
                        activeSessionDirs.add(dir.absolutePath)
                        // Sibling UUID directories that no live instance has registered are
                        // leftovers; they are cleared and removed. delete only succeeds when
                        // clearing has emptied them.
                        parent.listFiles()?.forEach { child ->
                            if (child.isOwnedTempDir() && !activeSessionDirs.contains(child.absolutePath)) {
                                child.clearCaptureDir()
                                child.delete()
                            }
                        }
                    }
            }
        }
        workDir = tempDir
        // Without a work directory there is nowhere to put captured or picked files, so both photo
        // sources are disabled.
        if (tempDir == null) {
            setStatus(2131824425, false)
            captureButton.isEnabled = false
            pickButton.isEnabled = false
        } else {
            setStatus(2131824419, false)
        }
        restoreCanvas()
        if (!ensureSessionValid()) return
        // busy stays set until the load task reports back, which keeps editing and closing locked
        // until then. The second argument is true only when there is an existing note to read.
        busy = true
        updateButtons()
        saveExecutor.execute(BackgroundTask(this, !editorState.loaded, editorState.id, 0))
    }

    override fun onDestroy() {
        // Set before anything else so that workers checking isCurrentRequest stop posting results.
        destroyed = true
        cancelPendingWork()
        workerExecutor.shutdownNow()
        saveExecutor.shutdown()
        // The directory is deleted before it is unregistered, so another instance's sweep cannot
        // race on a half-removed directory.
        synchronized(sLock) {
            deleteSessionDir()
            workDir?.let { activeSessionDirs.remove(it.absolutePath) }
        }
        super.onDestroy()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (!ensureSessionValid()) return
        // A camera launch that was held back because the activity was not resumed is retried here.
        // A load result that arrived while paused is applied here as well.
        resumeCameraRequest?.let { request ->
            resumeCameraRequest = null
            launchCameraCapture(request, true)
        }
        pendingResult?.let { result ->
            pendingResult = null
            applyLoadResult(result)
        }
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        if (editorState.revision > 0L) {
            outState.putString(STATE_SAVED_JALVENOR_ID, editorState.id)
        }
        outState.putBoolean(STATE_SAVED_JALVENOR_DIRTY, editorState.dirty)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // A camera request cannot outlive a stop. It is dropped and capturing has to start again.
        if (pendingCameraRequest != null || resumeCameraRequest != null) {
            cancelPendingWork()
            cameraLaunching = false
            setStatus(2131824406, false)
        }
        super.onStop()
    }

    /**
     * Pushes EditorState back into the views after creation. restoring is true only for the
     * duration of this method.
     */
    fun restoreCanvas() {
        restoring = true
        photoBitmap = editorState.photo
        titleInput.setText(editorState.title)
        canvasView.setPhoto(photoBitmap)
        // A saved drawing state is restored as is. Otherwise the canvas is rebuilt from the stroke
        // list, and its new state is kept for next time.
        editorState.drawingState?.let { canvasView.restoreState(editorState.width, editorState.height, it) }
            ?: run {
                canvasView.setStrokes(editorState.width, editorState.height, editorState.strokes)
                editorState.drawingState = canvasView.drawingState
            }
        canvasView.visibility = View.VISIBLE
        placeholderText.visibility = View.GONE
        sizeText.visibility = View.VISIBLE
        sizeText.text = getString(2131824414, editorState.width, editorState.height, sampleSize)
        restoring = false
        updateButtons()
    }

    /**
     * Returns false once the activity is ending. If the user id or token differs from the one
     * captured at first creation, it cancels work, wipes the in-memory photo and strokes, shows a
     * toast and finishes.
     */
    fun ensureSessionValid(): Boolean {
        if (destroyed || isFinishing || isDestroyed) return false
        val current = isSessionCurrent()
        if (current) return true
        cancelPendingWork()
        editorState.photo = null
        photoBitmap = null
        editorState.strokes = emptyList()
        editorState.drawingState = null
        canvasView.setPhoto(null)
        canvasView.setStrokes(1200, 900, emptyList<List<DrawingPoint>>())
        Toast.makeText(this, 2131824410, Toast.LENGTH_LONG).show()
        finish()
        return false
    }

    /**
     * While loading or saving, closing is refused with a short toast. A running photo operation is
     * cancelled. A clean note closes at once; a dirty one gets a dialog with three buttons.
     */
    fun requestClose() {
        if (!ensureSessionValid()) return
        if (busy || editorState.savePending) {
            Toast.makeText(this, 2131824382, Toast.LENGTH_SHORT).show()
            return
        }
        if (processing) {
            cancelPendingWork()
            setStatus(2131824419, false)
        }
        if (!editorState.dirty) {
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(2131824381)
            .setMessage(2131824380)
            .setNeutralButton(2131824325, null)
            .setNegativeButton(2131824327, JalvenorClearClickListener(this, 1))
            .setPositiveButton(2131824374, JalvenorClearClickListener(this, 2))
            .show()
    }

    /**
     * Runs action straight away when there are no strokes to lose; otherwise it asks for
     * confirmation first. It does nothing while any work is running.
     */
    fun confirmDiscardThen(action: Runnable) {
        if (!ensureSessionValid() || processing || busy || editorState.savePending) return
        if (editorState.strokes.isEmpty()) {
            action.run()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(2131824371)
            .setMessage(2131824370)
            .setNegativeButton(2131824325, null)
            .setPositiveButton(2131824326) { _, _ -> action.run() }
            .show()
    }

    /**
     * Validates the input on the UI thread and snapshots all state there, so the save thread never
     * reads views or EditorState. savePending blocks a second save until the result is posted
     * back.
     */
    fun saveJalvenor(closeAfterSave: Boolean) {
        if (!ensureSessionValid()) return
        if (processing || busy || editorState.savePending) return
        if (jalvenorData == null || readOnly) return
        val title = titleInput.text.toString().trim()
        // The title is trimmed first. Only lengths 1 to 80 pass, so "   " is refused and so is an
        // 81-character title.
        if (title.isEmpty() || title.length > 80) {
            titleInput.error = getString(2131824367)
            return
        }
        val strokes = canvasView.strokes
        val photo = photoBitmap
        // A jalvenor needs at least a photo or one stroke.
        if (photo == null && strokes.isEmpty()) {
            statusText.setText(2131824328)
            return
        }
        val width = editorState.width
        val height = editorState.height
        val revision = editorState.revision
        val createdAt = editorState.createdAt
        val updatedAt = editorState.updatedAt
        val id = editorState.id
        val data = jalvenorData
        // Set before the task is queued. updateButtons then locks the screen at once, before the
        // worker has started.
        editorState.savePending = true
        editorState.saveResult = 0
        editorState.closeAfterSave = closeAfterSave
        statusText.setText(2131824378)
        updateButtons()
        saveExecutor.execute {
            saveOnWorker(photo, id, title, revision, createdAt, updatedAt, width, height, strokes, data!!)
        }
    }

    fun setStatus(messageRes: Int, isProcessing: Boolean) {
        processing = isProcessing
        statusText.setText(messageRes)
        updateButtons()
    }

    /**
     * Recomputes every control's enabled state from the shared flags and is safe to call often.
     * locked covers running work, read-only mode and a note that has not finished loading.
     */
    fun updateButtons() {
        if (!::saveButton.isInitialized) return
        val locked = processing || busy || editorState.savePending || readOnly || !editorState.loaded
        captureButton.isEnabled = !locked && !cameraLaunching && !loadingPhoto && workDir != null
        pickButton.isEnabled = !locked && !cameraLaunching && workDir != null
        clearPhotoButton.isEnabled = !locked && (photoBitmap != null || editorState.strokes.isNotEmpty())
        rotateButton.isEnabled = !locked && !loadingPhoto && photoBitmap != null
        // Unlike the other buttons, this one stays enabled while a photo operation is processing.
        removeStrokesButton.isEnabled = !busy && !editorState.savePending && !readOnly && (processing || photoBitmap != null)
        saveButton.isEnabled = !locked && jalvenorData != null && editorState.dirty
        titleInput.isEnabled = !locked
        canvasView.setEditingEnabled(!locked)
        undoButton.isEnabled = !locked && !canvasView.drawingModel.undoStack.isEmpty()
        redoButton.isEnabled = !locked && !canvasView.drawingModel.redoStack.isEmpty()
        exportButton.isEnabled = !locked && editorState.strokes.isNotEmpty()
    }

    /**
     * False until session is set in onCreate. Afterwards it is true only while the signed-in user
     * and token equal those captured for this editor.
     */
    fun isSessionCurrent(): Boolean {
        if (!::session.isInitialized) return false
        return sessionOwnerId == session.getUserId() && sessionOwnerToken == session.getToken()
    }

    /**
     * Called on workers. A request counts only if the activity is alive, the generation has not
     * moved and the session is unchanged. The thread must also not be interrupted, which
     * loadFuture.cancel(true) causes.
     */
    fun isCurrentRequest(requestId: Long): Boolean {
        return !destroyed && requestId == generation && isSessionCurrent() && !Thread.currentThread().isInterrupted
    }

    /**
     * Runs on the UI thread. A stale or invalid result has its bitmap recycled and is otherwise
     * ignored. A result from the stored document keeps its own size and strokes and stays clean; a
     * new photo takes the bitmap's size, clears the strokes and marks the note dirty.
     */
    fun applyLoadResult(result: PhotoThumbnail) {
        if (!ensureSessionValid() || result.requestId != generation) {
            result.recycleBitmap()
            return
        }
        // A result without a bitmap is still accepted when it comes from the document, which
        // covers a stored note that has only strokes.
        if (result.errorRes != 0 || (result.bitmap == null && !result.fromDocument)) {
            setStatus(if (result.errorRes == 0) 2131824417 else result.errorRes, false)
            return
        }
        photoBitmap = result.bitmap
        editorState.photo = result.bitmap
        editorState.width = if (result.fromDocument) result.width else result.bitmap!!.width
        editorState.height = if (result.fromDocument) result.height else photoBitmap!!.height
        editorState.strokes = if (result.fromDocument) result.strokes else emptyList()
        editorState.dirty = !result.fromDocument
        sampleSize = result.sampleSize
        canvasView.setPhoto(photoBitmap)
        if (result.fromDocument) {
            canvasView.restoreState(editorState.width, editorState.height, result.drawingState)
        } else {
            canvasView.setStrokes(editorState.width, editorState.height, editorState.strokes)
        }
        editorState.drawingState = canvasView.drawingState
        canvasView.visibility = View.VISIBLE
        placeholderText.visibility = View.GONE
        sizeText.text = getString(2131824414, editorState.width, editorState.height, sampleSize)
        sizeText.visibility = View.VISIBLE
        setStatus(2131824415, false)
    }

    /**
     * useCamera false means the request is dropped. When true, the request launches only if the
     * user, token, document, generation and capture path all still match and the activity is
     * resumed.
     */
    fun launchCameraCapture(request: CameraRequest, useCamera: Boolean) {
        if (!ensureSessionValid()) {
            synchronized(request) { request.active = false }
            return
        }
        val capturePath = tempCaptureFile?.absolutePath
        val isResumed = resumed
        val userId = session.getUserId()
        val token = session.getToken()
        val id = editorState.id
        val requestGeneration = generation
        var ready = false
        // active is read and cleared under the request's monitor, so exactly one caller can take a
        // request and launch it.
        synchronized(request) {
            if (request.active) {
                if (useCamera &&
                    request.ownerId == userId &&
                    request.token == token &&
                    request.documentId == id &&
                    request.generation == requestGeneration &&
                    request.capturePath == capturePath
                ) {
                    // A matching request stays active until the activity is resumed
                    if (isResumed) {
                        request.active = false
                        ready = true
                    }
                } else {
                    request.active = false
                }
            }
        }
        // Any launch failure cancels the pending capture and reports an error through setStatus.
        // cameraLaunching is cleared again so the capture button can re-enable.
        if (ready) {
            try {
                cameraLaunching = true
                cameraLauncher.launch(captureUri!!)
            } catch (e: ActivityNotFoundException) {
                cameraLaunching = false
                cancelPendingWork()
                setStatus(2131824408, false)
            } catch (e: IllegalArgumentException) {
                cameraLaunching = false
                cancelPendingWork()
                setStatus(2131824397, false)
            } catch (e: SecurityException) {
                cameraLaunching = false
                cancelPendingWork()
                setStatus(2131824397, false)
            }
            return
        }
        // A matching request that is still active but was not launched only lacks the resumed
        // state; it is parked for onResume.
        var active = false
        synchronized(request) { active = request.active }
        if (active) {
            resumeCameraRequest = request
            return
        }
        // From here the request is dead. With useCamera false, a localized long toast is shown as
        // well.
        cameraLaunching = false
        cancelPendingWork()
        setStatus(if (useCamera) 2131824406 else 2131824396, false)
        if (!useCamera) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "未授予相机权限，仍可从相册选择图片"), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only a file that sits directly in this editor's work directory is handed to
     * deleteStaleCapture, which applies its own name and type checks.
     */
    fun removeCaptureFile(file: File?) {
        synchronized(sLock) {
            if (file != null && workDir?.let { it == file.parentFile } == true) {
                workDir?.let { dir -> deleteStaleCapture(dir, file) }
            }
        }
    }

    /**
     * Lets workers hand results to applyLoadResult, which must run on the UI thread.
     */
    fun postLoadResult(result: PhotoThumbnail) {
        runOnUiThread { applyLoadResult(result) }
    }

    /**
     * Runs on a worker. Each early exit and each failure is posted as a result, so the UI always
     * hears back unless the request is already stale.
     */
    fun decodePhoto(imageFile: File, requestId: Long) {
        if (!isCurrentRequest(requestId)) return
        if (!imageFile.isFile || imageFile.length() == 0L) {
            postLoadResult(PhotoThumbnail(requestId, null, 2131824417, 0))
            return
        }
        if (imageFile.length() > MAX_IMAGE_BYTES) {
            postLoadResult(PhotoThumbnail(requestId, null, 2131824427, 0))
            return
        }
        // The header listener may replace the error message used on failure
        val errorRes = intArrayOf(2131824417)
        val sample = intArrayOf(1)
        try {
            val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(imageFile)) { decoder, info, source ->
                ImageDecodeListener(errorRes).onHeaderDecoded(decoder, info, source)
                // The listener fits the photo into 1440 px on its longer side; the size line shows
                // by how much.
                sample[0] = Math.max(1, Math.ceil(Math.max(info.size.width, info.size.height) / 1440.0).toInt())
            }
            postLoadResult(PhotoThumbnail(requestId, bitmap, 0, sample[0]))
        } catch (e: IOException) {
            postLoadResult(PhotoThumbnail(requestId, null, errorRes[0], 0))
        } catch (e: IllegalArgumentException) {
            postLoadResult(PhotoThumbnail(requestId, null, errorRes[0], 0))
        } catch (e: SecurityException) {
            postLoadResult(PhotoThumbnail(requestId, null, errorRes[0], 0))
        } catch (e: OutOfMemoryError) {
            postLoadResult(PhotoThumbnail(requestId, null, 2131824407, 0))
        }
    }

    /**
     * Only a real, UUID-named directory is touched, and only capture-named files inside it are
     * deleted. delete succeeds only if nothing else is left.
     */
    fun deleteSessionDir() {
        synchronized(sLock) {
            val dir = workDir
            if (dir == null || !dir.isOwnedTempDir()) return
            dir.clearCaptureDir()
            dir.delete()
        }
    }

    /**
     * Invalidates all in-flight photo work and releases what it holds. Called from the UI thread,
     * and it is safe to call when nothing is pending.
     */
    fun cancelPendingWork() {
        // Incrementing first means a worker that is already past its start check still fails
        // isCurrentRequest when it posts.
        generation++
        if (pendingCameraRequest != null || resumeCameraRequest != null) cameraLaunching = false
        pendingCameraRequest?.let { request -> synchronized(request) { request.active = false } }
        resumeCameraRequest?.let { request -> synchronized(request) { request.active = false } }
        resumeCameraRequest = null
        pendingCameraRequest = null
        // cancel(true) interrupts the worker thread, and isCurrentRequest checks for that
        // interrupt.
        loadFuture?.cancel(true)
        loadFuture = null
        loadRequestId = -1L
        cameraRequestId = -1L
        captureUri?.let {
            try {
                // Read and write grants
                revokeUriPermission(it, 3)
            } catch (e: SecurityException) {
            }
            captureUri = null
        }
        removeCaptureFile(tempCaptureFile)
        tempCaptureFile = null
        // Sweeps any other capture-named files left in the work directory; files with other names
        // are kept.
        synchronized(sLock) { workDir?.clearCaptureDir() }
        // A result parked until onResume is discarded, and its bitmap recycled, because its
        // request no longer counts.
        pendingResult?.recycleBitmap()
        pendingResult = null
    }

    /** Removes the photo; the strokes stay and the note counts as changed. */
    fun removePhoto() {
        if (!ensureSessionValid() || processing || busy || editorState.savePending) return
        photoBitmap = null
        editorState.photo = null
        canvasView.setPhoto(null)
        editorState.dirty = true
        updateButtons()
    }

    /** Turns the photo a quarter to the right on the worker; it comes back as a new photo, without strokes. */
    fun rotatePhoto() {
        // Nothing happens without a photo. The task carries the current generation, so
        // cancelPendingWork can make its result stale.
        val photo = photoBitmap ?: return
        if (!ensureSessionValid() || processing || busy || editorState.savePending) return
        loadFuture = workerExecutor.submit(BitmapRotateTask(this, generation, photo, 0, 0, sampleSize, editorState.drawingState))
    }

    /** Reads a camera capture file on the worker as the photo of request requestId. */
    fun importCapture(file: File, requestId: Long) {
        // Recorded on the UI thread before submission, so the id is set before the worker can
        // produce a result.
        loadRequestId = requestId
        loadFuture = workerExecutor.submit { decodePhoto(file, requestId) }
    }

    /**
     * Copies a picked image (at most 8 MiB plus one byte, so an oversized one is refused) into
     * the editor's work directory on the worker, then reads it as the photo of request requestId.
     */
    fun importPicked(uri: Uri, requestId: Long) {
        // Without a work directory there is nowhere to copy the image to, so the pick is ignored.
        val dir = workDir ?: return
        loadRequestId = requestId
        loadFuture = workerExecutor.submit {
            // The selected- prefix and .image suffix match tempCaptureNamePattern, so the copy can
            // be swept up if it is left behind.
            val target = File(dir, "selected-" + UUID.randomUUID().toString() + ".image")
            try {
                contentResolver.openInputStream(uri).use { input ->
                    if (input == null) throw IOException("image_unavailable")
                    java.io.FileOutputStream(target).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Writes at most MAX_IMAGE_BYTES + 1 bytes. With 8 MiB minus 10 KiB
                            // already copied, a 64 KiB read writes only 10 KiB + 1 bytes and then
                            // stops, so decodePhoto sees an oversized file.
                            val room = MAX_IMAGE_BYTES + 1 - total
                            output.write(buffer, 0, Math.min(read.toLong(), room).toInt())
                            total += read
                            if (total > MAX_IMAGE_BYTES) break
                        }
                    }
                }
                decodePhoto(target, requestId)
            } catch (e: IOException) {
                postLoadResult(PhotoThumbnail(requestId, null, 2131824417, 0))
            } catch (e: SecurityException) {
                postLoadResult(PhotoThumbnail(requestId, null, 2131824417, 0))
            } finally {
                // The copy is deleted once decoding has finished or failed; the decoded bitmap no
                // longer needs it.
                removeCaptureFile(target)
            }
        }
    }

    /**
     * Saves the note on the save thread: the photo as PNG and the strokes go into the store with
     * the revision the editor holds; the result (a string resource) is posted to the editor.
     */
    fun saveOnWorker(photo: Bitmap?, id: String, title: String, revision: Long, createdAt: Long, updatedAt: Long,
                     width: Int, height: Int, strokes: List<List<DrawingPoint>>, store: JalvenorStore) {
        // saved stays null on any failure. The UI task gets both the resource id and the stored
        // note.
        var saved: app.jalvenor.Jalvenor? = null
        var result: Int
        try {
            // A missing or recycled photo is saved as no image. A failed PNG encode becomes an
            // IOException and is reported as a save failure.
            val png = if (photo == null || photo.isRecycled) null else java.io.ByteArrayOutputStream().use { out ->
                if (!photo.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("png_encode_failed")
                out.toByteArray()
            }
            val now = System.currentTimeMillis()
            // A new note gets now for both times. For an existing one, createdAt 1000 and now 5000
            // give 1000 and 5000; max keeps updated from falling before created if the clock has
            // gone back.
            val start = if (createdAt > 0L) createdAt else now
            val note = app.jalvenor.Jalvenor(id, title, revision, start, Math.max(start, now), png,
                if (photo != null) photo.width else width, if (photo != null) photo.height else height, strokes)
            saved = store.saveJalvenor(note, revision)
            result = 2131824377
        } catch (e: app.jalvenor.RevisionConflictException) {
            result = 2131824380
        } catch (e: Exception) {
            result = R.string.jalvenor_save_failed
        } catch (e: OutOfMemoryError) {
            result = R.string.jalvenor_save_failed
        }
        val savedNote = saved
        runOnUiThread(DeferredUiTask2(result, 0, this, savedNote))
    }

    companion object {
        const val EXTRA_JALVENOR_ID = "jalvenor_document_id"
        private const val STATE_SAVED_JALVENOR_ID = "saved_jalvenor_id"
        private const val STATE_SAVED_JALVENOR_DIRTY = "had_unsaved_jalvenor"
        /**
         * 8 MiB, checked in decodePhoto; importPicked copies one byte more so it can see when a
         * file is over the limit.
         */
        private const val MAX_IMAGE_BYTES = 8L * 1024L * 1024L
        /**
         * Guards activeSessionDirs and every change to work directories, across all editor
         * instances in the process.
         */
        @JvmField val sLock = Any()
        val activeSessionDirs = HashSet<String>()
        /**
         * Only files named like capture or pick copies may be deleted, for example camera-<id>.jpg
         * or selected-<id>.image.
         */
        private val tempCaptureNamePattern = Regex("(?:camera-[A-Za-z0-9-]+\\.jpg|selected-[A-Za-z0-9-]+\\.image)")

        /**
         * True only for a real directory, not a symlink, whose name is the canonical lowercase
         * UUID form. "tmp" fails and so does an uppercase UUID, since toString does not round-trip
         * it.
         */
        fun File.isOwnedTempDir(): Boolean {
            if (!Files.isDirectory(toPath(), LinkOption.NOFOLLOW_LINKS)) return false
            return try {
                UUID.fromString(name).toString() == name
            } catch (e: IllegalArgumentException) {
                false
            }
        }

        /**
         * Deletes file only if it is a direct child of an owned temp dir, matches the capture name
         * pattern and is a regular file rather than a link.
         */
        fun deleteStaleCapture(dir: File, file: File) {
            if (file.parentFile != dir || !dir.isOwnedTempDir()) return
            if (!file.name.matches(tempCaptureNamePattern)) return
            if (Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) file.delete()
        }

        /**
         * Null-safe. Subdirectories and files with other names are left in place, so a later
         * delete of the directory fails if any remain.
         */
        fun File?.clearCaptureDir() {
            if (this == null || !isOwnedTempDir()) return
            listFiles()?.forEach { file -> deleteStaleCapture(this, file) }
        }
    }

}
