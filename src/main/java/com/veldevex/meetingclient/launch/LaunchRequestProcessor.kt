/*
 * Turns launch and share intents into URL strings and hands them to a callback supplied by the
 * caller. processIntent picks a handler by action and treats the org.chromium.arc actions the same
 * as the standard ones. Main and view actions pass the intent's data URI through unchanged. Send
 * actions build a chat/send URL from shared text or from images. Each image is first copied by
 * importFile into a new subdirectory of the app temp directory, using readUriDescription for its
 * name and size and copyStream for the bytes, and the local path of the copy goes into the URL,
 * while import failures show a toast.
 */
package com.veldevex.meetingclient.launch

import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import com.veldevex.meetingclient.R
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.config.BuildConfiguration
import com.veldevex.meetingclient.ui.toasts.Toast
import com.telvovia.commonlib.utils.FileUtils
import com.telvovia.commonlib.utils.Log
import com.telvovia.commonlib.utils.StreamUtils
import com.telvovia.commonlib.utils.Uuid
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder

object LaunchRequestProcessor {
    private val LOGGER = Log.Logger(LaunchRequestProcessor::class.java)
    /**
     * Measured in UTF-16 chars of the shared text before URL encoding, so the encoded query can be
     * longer than this.
     */
    private const val MAX_TEXT_SIZE = 1024
    /**
     * 25 MiB, i.e. 26,214,400 bytes; compared both with the size the URI reports and with the
     * number of bytes actually copied.
     */
    private const val MAX_FILE_SIZE = 25 * 1024 * 1024
    /**
     * A batch of more than this many streams is rejected as a whole before any file is imported.
     */
    private const val MAX_FILES_COUNT = 10

    /**
     * Actions not listed fall through the when without effect, and any exception from a handler is
     * logged here rather than thrown, so in those cases the callback is simply not called.
     */
    fun processIntent(intent: Intent, urlProcessor: (String)->Unit) {
        try {
            when (intent.action) {
                Intent.ACTION_MAIN -> processMainAction(intent, urlProcessor)
                Intent.ACTION_VIEW -> processViewAction(intent, urlProcessor)
                Intent.ACTION_SEND -> processSendAction(intent, urlProcessor)
                Intent.ACTION_SEND_MULTIPLE -> processSendMultipleAction(intent, urlProcessor)

                "org.chromium.arc.intent.action.MAIN" -> processMainAction(intent, urlProcessor)
                "org.chromium.arc.intent.action.VIEW" -> processViewAction(intent, urlProcessor)
                "org.chromium.arc.intent.action.SEND" -> processSendAction(intent, urlProcessor)
                "org.chromium.arc.intent.action.SEND_MULTIPLE" -> processSendMultipleAction(intent, urlProcessor)

            }
        } catch (ex: Exception) {
            LOGGER.e("Failed to process intent", ex)
        }
    }

    private fun processMainAction(intent: Intent, urlProcessor: (String) -> Unit) {
        // An intent without data produces no callback.
        intent.data?.let { uri ->
            val url = uri.toString()
            urlProcessor(url)
        }
    }

    private fun processViewAction(intent: Intent, urlProcessor: (String) -> Unit) {
        intent.data?.let { uri ->
            val url = uri.toString()
            urlProcessor(url)
        }
    }

    private fun processSendAction(intent: Intent, urlProcessor: (String) -> Unit) {
        // A missing MIME type becomes empty, which matches neither branch, so nothing is sent.
        val type: String = intent.type ?: ""
        when {
            type.startsWith("text/") -> {
                var text = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (text != null && text.isNotEmpty()) {
                    // Example: a shared text of 3000 chars is cut to its first 1024 before it is
                    // encoded as the text parameter.
                    if (text.length > MAX_TEXT_SIZE) {
                        text = text.substring(0, MAX_TEXT_SIZE)
                    }
                    val url = composeSendUrl("text=${URLEncoder.encode(text, "UTF-8")}")
                    urlProcessor(url)
                }
            }
            type.startsWith("image/") -> {
                var file: File? = null
                try {
                    // A missing stream extra gives a null URI, which importFile rejects as
                    // inaccessible.
                    val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri?
                    file = importFile(uri)
                } catch (ex: FileTooLargeException) {
                    Toast.showSystemToast(Application.getInstance(), R.string.toast_file_too_large)
                } catch (ex: Exception) {
                    Toast.showSystemToast(Application.getInstance(), R.string.toast_file_corrupted)
                }
                if (file != null) {
                    val url = composeSendUrl("file=${URLEncoder.encode(file.path, "UTF-8")}")
                    urlProcessor(url)
                }
            }
        }
    }
    
    private fun processSendMultipleAction(intent: Intent, urlProcessor: (String) -> Unit) {
        val type: String = intent.type ?: ""
        when {
            type.startsWith("image/") -> {
                // A missing list counts as empty: copyCount and size are then both 0, so neither
                // the toast nor the callback fires.
                val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: arrayListOf()
                if (uris.size > MAX_FILES_COUNT) {
                    val msg = Application.getInstance().getString(R.string.toast_too_many_files, MAX_FILES_COUNT)
                    Toast.showSystemToast(Application.getInstance(), msg)
                } else {
                    val params = StringBuilder()
                    var copyCount = 0
                    // Entries dropped by the type filter still count in uris.size, so they trigger
                    // the toast below just like files that fail to import.
                    uris.filterIsInstance(Uri::class.java).forEach {
                        try {
                            val file = importFile(it)
                            if (file != null) {
                                if (params.isNotEmpty()) {
                                    params.append("&")
                                }
                                params.append("file=${URLEncoder.encode(file.path, "UTF-8")}")
                                copyCount++
                            }
                        } catch (err: Exception) {
                            // Files that can't be imported are skipped
                        }
                    }
                    // Example: 3 URIs with one failing give params "file=a&file=b", a
                    // corrupted-file toast, and a URL that carries the 2 copied files.
                    if (copyCount != uris.size) {
                        Toast.showSystemToast(Application.getInstance(), R.string.toast_file_corrupted)
                    }
                    if (copyCount > 0) {
                        val url = composeSendUrl(params.toString())
                        urlProcessor(url)
                    }
                }
            }
        }
    }
    
    /**
     * Returns a private copy of the URI's content or throws: FileTooLargeException for oversize
     * content, FileInaccessibleException for everything else.
     */
    private fun importFile(fromUri: Uri?): File {
        if (fromUri == null) {
            throw FileInaccessibleException(fromUri)
        }
        // A file URI into this app's own data directory would share the app's private files
        if (fromUri.scheme == ContentResolver.SCHEME_FILE &&
                File(fromUri.path ?: "").canonicalPath.startsWith(Application.getInstance().dataDir.canonicalPath + File.separator)) {
            throw FileInaccessibleException(fromUri)
        }
        try {
            val fromUriDescription = readUriDescription(fromUri)
            if (fromUriDescription.size > MAX_FILE_SIZE) {
                throw FileTooLargeException(fromUri)
            }
            val tempDirectory = Application.getInstance().tempDirectory
            // Each import gets its own directory named by a base-36 UUID, so two shared files with
            // the same display name do not overwrite each other.
            val tempFile = File(File(tempDirectory, Uuid.genAbsLongUuid().toString(36)), fromUriDescription.name)
            if (!FileUtils.createDirectoryForFile(tempFile)) {
                throw FileInaccessibleException(fromUri)
            }
            copyStream(fromUri, tempFile)
            return tempFile
        } catch (ex: FileInaccessibleException) {
            throw ex
        } catch (ex: FileTooLargeException) {
            throw ex
        } catch (ex: Exception) {
            LOGGER.e("Failed to import file", ex)
            throw FileInaccessibleException(fromUri)
        }
    }
    
    /**
     * Example: a display name of "../x/photo.png" becomes "photo.png", while "." or an empty name
     * becomes "unnamed".
     */
    private fun readUriDescription(uri: Uri): UriDescription {
        var name: String = ""
        var size: Long = 0
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            var cursor: Cursor? = null
            try {
                cursor = Application.getInstance().contentResolver.query(uri, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    // A null display name becomes empty and later "unnamed".
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) ?: ""
                    size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                }
            } finally {
                try {
                    cursor?.close()
                } catch (ex: Exception) {
                    // ignore
                }
            }
        } else {
            // For non-content schemes the name and size come straight from the URI path on the
            // local file system.
            name = FileUtils.extractFileNameWithExtension(uri.path) ?: ""
            size = File(uri.path).length()
        }
        // Keep only the last path segment so the name can't point outside the temp directory
        name = File(name).name
        if (name == "." || name == "..") {
            name = ""
        }
        return UriDescription(if (name.isEmpty()) "unnamed" else name, size)
    }
    
    private fun copyStream(fromUri: Uri, to: File) {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            inputStream = Application.getInstance().contentResolver.openInputStream(fromUri)
            outputStream = FileOutputStream(to)
            // The size a provider reports may be unknown (0), so the copied length is checked too
            if (StreamUtils.copyStream(inputStream, outputStream, null) > MAX_FILE_SIZE) {
                // Removes the oversize copy from the temp directory before reporting it as too
                // large.
                to.delete()
                throw FileTooLargeException(fromUri)
            }
        } finally {
            // Each stream is closed in its own try so that an error closing one does not skip the
            // other.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (ex: Exception) {
                    // Nothing to do
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close()
                } catch (ex: Exception) {
                    // Nothing to do
                }
            }
        }
    }
    
    private fun composeSendUrl(params: String): String {
        // Example: params "text=hi" give "<product>://chat/send?text=hi", where the scheme comes
        // from the build configuration.
        return "${BuildConfiguration.getIntentFilterProduct()}://chat/send?${params}"
    }
    
    /**
     * The message is the URI's string form, or null when there was no URI.
     */
    private class FileInaccessibleException(uri: Uri?) : Exception(uri?.toString())
    
    private class FileTooLargeException(uri: Uri?) : Exception(uri?.toString())
    
    private class UriDescription(val name: String, val size: Long)
}
