/*
 * Serves the device's contacts to the Flutter side over a method channel: a "getContacts" call
 * queries name, phone and email rows from the contacts provider on a background coroutine, merges
 * them into one Contact per contact id, and replies with a list of plain maps on the main thread.
 * A content observer on the contacts URI sends "onContactsChanged" to Dart when the provider
 * reports a change. doInitialize creates the channel that both the handler and the observer use,
 * so it must run before any traffic. doDestroy clears that channel and unregisters the observer.
 * Item and Contact gather the fields and turn them into the maps the channel sends.
 */
package com.veldevex.meetingclient.channels

import android.content.ContentResolver
import android.content.ContentUris
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import com.telvovia.commonlib.utils.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactsChannel(flutterActivity: FlutterActivity) : Channel(flutterActivity) {
    companion object {
        private val LOGGER = Log.Logger(ContactsChannel::class.java)

        /**
         * Each Data row holds a name, a phone or an email, depending on its MIMETYPE. Columns for
         * all three kinds are requested, and only those matching the row's type are read.
         */
        private val PROJECTION = arrayOf(
            Data.CONTACT_ID,
            Data.DISPLAY_NAME,
            Data.MIMETYPE,
            StructuredName.DISPLAY_NAME,
            StructuredName.GIVEN_NAME,
            StructuredName.MIDDLE_NAME,
            StructuredName.FAMILY_NAME,
            StructuredName.PREFIX,
            StructuredName.SUFFIX,
            Phone.NUMBER,
            Phone.TYPE,
            Phone.LABEL,
            Email.ADDRESS,
            Email.DATA,
            Email.TYPE,
            Email.LABEL
        )

        /**
         * Dart must open a MethodChannel with exactly this name for calls to reach this handler.
         */
        private const val CHANNEL = "com.telvovia.meetingclient/contactsChannel"
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this channel, so
     * onChange is delivered on that thread.
     */
    private val handler = Handler()
    /**
     * Every use is null-guarded. When the resolver is missing, getContacts answers null instead of
     * a list.
     */
    private val contentResolver: ContentResolver? = Application.instance.contentResolver
    /**
     * The notification carries no data, so Dart has to call getContacts again to see what changed.
     * After doDestroy, methodChannel is null and late notifications are dropped.
     */
    private val contactsObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            methodChannel?.invokeMethod("onContactsChanged", null)
        }
    }

    private var methodChannel: MethodChannel? = null

    override fun doInitialize(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Exceptions thrown synchronously by handleRequest are logged and returned to Dart as an
        // "error" result. Work started on the background coroutine replies on its own.
        channel.setMethodCallHandler { method, result ->
            try {
                handleRequest(method, result)
            } catch (ex: Exception) {
                LOGGER.e("Failed to process flutter request [${method?.method ?: ""}]: $ex")
                result?.error("error", ex.message, null)
            }
        }
        methodChannel = channel
        // Passing false means changes on URIs below Contacts.CONTENT_URI are not delivered to this
        // observer. A registration failure is swallowed: getContacts still works, but no change
        // notifications are sent.
        try {
            contentResolver?.registerContentObserver(Contacts.CONTENT_URI, false, contactsObserver)
        } catch (ex: Exception) {
            //Failed to register content observer
        }
    }

    override fun doDestroy() {
        // The channel is cleared before unregistering, so an onChange arriving meanwhile becomes a
        // no-op.
        methodChannel = null
        try {
            contentResolver?.unregisterContentObserver(contactsObserver)
        } catch (ex: Exception) {
            //Failed to unregister content observer
        }
    }

    /**
     * Routes inbound calls. A null call or any method name other than "getContacts" is answered
     * with notImplemented.
     */
    private fun handleRequest(method: MethodCall?, result: MethodChannel.Result?) {
        if (method == null) {
            result?.notImplemented()
            return
        }

        // Logging needs both the channel's verbose flag and DEBUG being allowed, yet it writes at
        // info level.
        if (verboseLogging && Log.isLoggingAllowed(Log.DEBUG)) {
            LOGGER.i("Inbound msg: ${method.method}")
        }

        when (method.method) {
            "getContacts" -> {
                handleGetContactsMethod(method, result)
            }
            else -> {
                result?.notImplemented()
            }
        }
    }

    private fun handleGetContactsMethod(method: MethodCall, result: MethodChannel.Result?) {
        val withThumbnails = readBoolArgument(method, "withThumbnails")
        val highResolutionThumbnails = readBoolArgument(method, "highResolutionThumbnails")
        // Without a resolver Dart receives null. Without a result object there is nowhere to
        // reply, so nothing is read.
        if (contentResolver == null || result == null) {
            result?.success(null)
            return
        }

        // The query and photo decoding run off the main thread. This scope is not tied to the
        // channel, so a request in flight still replies after doDestroy.
        CoroutineScope(Dispatchers.Default).launch {
            val contacts = readContacts(contentResolver, withThumbnails, highResolutionThumbnails)
            val list = contacts.map { it.toMap() }
            // Flutter results must be delivered on the platform main thread, hence the switch
            // before replying.
            withContext(Dispatchers.Main) {
                result.success(list)
            }
        }
    }

    /**
     * A label/value pair for one phone number or email address, sent to Dart as a two-key map.
     */
    class Item (
        var label: String,
        var value: String) {
        companion object {
            /**
             * Missing keys become empty strings rather than failing.
             */
            fun fromMap(map: Map<String, String>): Item {
                return Item(label = map["label"] ?: "", value = map["value"] ?: "")
            }

            /**
             * Maps a provider phone type to a lowercase label. For TYPE_CUSTOM it reads the
             * current row's LABEL column, so a custom label "Cottage" becomes "cottage". A null
             * label or a read error gives "". Unlisted types, such as TYPE_OTHER or
             * TYPE_ASSISTANT, give "other".
             */
            fun getPhoneLabel(type: Int, cursor: Cursor): String {
                return when (type) {
                    Phone.TYPE_CUSTOM -> {
                        try {
                            cursor.getString(cursor.getColumnIndex(Phone.LABEL))?.lowercase(Locale.getDefault()) ?: ""
                        } catch (ex: java.lang.Exception) {
                            ""
                        }
                    }
                    Phone.TYPE_HOME -> "home"
                    Phone.TYPE_MOBILE -> "mobile"
                    Phone.TYPE_WORK -> "work"
                    Phone.TYPE_FAX_WORK -> "fax work"
                    Phone.TYPE_FAX_HOME -> "fax home"
                    Phone.TYPE_PAGER -> "pager"
                    Phone.TYPE_MAIN -> "main"
                    Phone.TYPE_COMPANY_MAIN -> "company"
                    else -> "other"
                }
            }

            /**
             * Works like getPhoneLabel for email types. Only home, work, mobile and custom get
             * their own labels; everything else becomes "other".
             */
            fun getEmailLabel(type: Int, cursor: Cursor): String {
                return when (type) {
                    Email.TYPE_CUSTOM -> {
                        try {
                            cursor.getString(cursor.getColumnIndex(Email.LABEL))?.lowercase(Locale.getDefault()) ?: ""
                        } catch (ex: java.lang.Exception) {
                            ""
                        }
                    }
                    Email.TYPE_HOME -> "home"
                    Email.TYPE_WORK -> "work"
                    Email.TYPE_MOBILE -> "mobile"
                    else -> "other"
                }
            }

            /**
             * Turns a label back into a phone type. Both "main" and "company" give
             * TYPE_COMPANY_MAIN, so TYPE_MAIN → "main" → TYPE_COMPANY_MAIN. Custom labels and null
             * give TYPE_OTHER.
             */
            fun stringToPhoneType(label: String?): Int {
                return when (label) {
                    "home" -> Phone.TYPE_HOME
                    "mobile" -> Phone.TYPE_MOBILE
                    "work" -> Phone.TYPE_WORK
                    "fax home" -> Phone.TYPE_FAX_HOME
                    "fax work" -> Phone.TYPE_FAX_WORK
                    "pager" -> Phone.TYPE_PAGER
                    "other" -> Phone.TYPE_OTHER
                    "main" -> Phone.TYPE_COMPANY_MAIN
                    "company" -> Phone.TYPE_COMPANY_MAIN
                    else -> Phone.TYPE_OTHER
                }
            }

            /**
             * Any label other than the three fixed ones, including custom labels and null, gives
             * TYPE_OTHER.
             */
            fun stringToEmailType(label: String?): Int {
                return when (label) {
                    "home" -> Email.TYPE_HOME
                    "mobile" -> Email.TYPE_MOBILE
                    "work" -> Email.TYPE_WORK
                    else -> Email.TYPE_OTHER
                }
            }
        }

        fun toMap(): Map<String, String> {
            return mapOf("label" to label, "value" to value)
        }
    }

    /**
     * Collects the fields of all Data rows that share one contact id. The name fields are filled
     * only by a StructuredName row, and each stays "" otherwise.
     */
    class Contact(
        var identifier: String
    ) {
        companion object {
            /**
             * Shared empty array used as the avatar when thumbnails are off or no photo could be
             * read.
             */
            val EMPTY_AVATAR = byteArrayOf()
        }

        var displayName = ""
        var givenName = ""
        var middleName = ""
        var familyName = ""
        var prefix = ""
        var suffix = ""
        var phones: MutableList<Item> = mutableListOf()
        var emails: MutableList<Item> = mutableListOf()
        var avatar = EMPTY_AVATAR

        /**
         * Builds the map sent to Dart. The avatar goes as a ByteArray, which Flutter's standard
         * codec delivers as a Uint8List, and phones and emails become lists of label/value maps.
         */
        fun toMap(): Map<String, Any> {
            val resultMap = mutableMapOf<String, Any>()

            val phonesList = mutableListOf<Map<String, String>>()
            val emailsList = mutableListOf<Map<String, String>>()

            phones.forEach {
                phonesList.add(it.toMap())
            }

            emails.forEach {
                emailsList.add(it.toMap())
            }

            resultMap["identifier"] = identifier
            resultMap["displayName"] = displayName
            resultMap["givenName"] = givenName
            resultMap["middleName"] = middleName
            resultMap["familyName"] = familyName
            resultMap["prefix"] = prefix
            resultMap["suffix"] = suffix
            resultMap["avatar"] = avatar
            resultMap["phones"] = phonesList
            resultMap["emails"] = emailsList
            return resultMap
        }
    }

    /**
     * Runs one query over Data, filtered to three MIME types. The three placeholders are bound in
     * list order, and no sort order is given. A failed query logs and returns an empty list, as
     * does a null cursor.
     */
    private fun readContacts(contentResolver: ContentResolver, withThumbnails: Boolean, highResolutionThumbnails: Boolean): List<Contact> {
        try {
            val list = listOf(
                StructuredName.CONTENT_ITEM_TYPE,
                Phone.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE
            )

            val query = contentResolver.query(
                Data.CONTENT_URI,
                PROJECTION,
                "(${Data.MIMETYPE}=? OR ${Data.MIMETYPE}=? OR ${Data.MIMETYPE}=?)",
                list.toTypedArray(),
                null
            )

            // use closes the cursor even though the inner read returns from inside the block.
            query?.use {
                return readContacts(contentResolver, it, withThumbnails, highResolutionThumbnails)
            }
        } catch (ex: Exception) {
            LOGGER.e("Failed to read contacts", ex)
        }
        return emptyList()
    }

    /**
     * Walks every row of the cursor and merges rows by contact id. The linked map keeps contacts
     * in the order their first row appeared.
     */
    private fun readContacts(contentResolver: ContentResolver, cursor: Cursor, withThumbnails: Boolean, highResolutionThumbnails: Boolean): List<Contact> {

        val contactsMap = linkedMapOf<String, Contact>()

        while (cursor.moveToNext()) {
            try {
                // A null id becomes "", which groups such rows under one Contact. Converting "" to
                // a long for the photo URI then throws, and the inner catch swallows it.
                val contactId = cursor.getString(cursor.getColumnIndex(StructuredName.CONTACT_ID)) ?: ""
                val mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE)) ?: ""

                val contact: Contact = contactsMap.getOrPut(contactId) { Contact(contactId) }
                // Overwritten on every row of the contact, so the value from the last row wins.
                contact.displayName = cursor.getString(cursor.getColumnIndex(Data.DISPLAY_NAME)) ?: ""

                when (mimeType) {
                    Phone.CONTENT_ITEM_TYPE -> {
                        val number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER)) ?: ""
                        // Rows with an empty number add nothing.
                        if (number.isNotEmpty()) {
                            val type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE))
                            val label = Item.getPhoneLabel(type, cursor)
                            contact.phones.add(
                                Item(
                                    label,
                                    number
                                )
                            )
                        }
                    }

                    Email.CONTENT_ITEM_TYPE -> {
                        // The address is read from Email.DATA. Empty addresses are skipped.
                        val address = cursor.getString(cursor.getColumnIndex(Email.DATA)) ?: ""
                        if (address.isNotEmpty()) {
                            val type = cursor.getInt(cursor.getColumnIndex(Email.TYPE))
                            val label = Item.getEmailLabel(type, cursor)
                            contact.emails.add(
                                Item(
                                    label,
                                    address
                                )
                            )
                        }
                    }

                    // If a contact has more than one name row, the last one's fields win.
                    StructuredName.CONTENT_ITEM_TYPE -> {
                        contact.givenName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)) ?: ""
                        contact.middleName = cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME)) ?: ""
                        contact.familyName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME)) ?: ""
                        contact.prefix = cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX)) ?: ""
                        contact.suffix = cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX)) ?: ""
                    }
                }

                // This runs once per row, not once per contact. A contact with a name, two phones
                // and an email reassigns avatar four times.
                if (withThumbnails) {
                    try {
                        val uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId.toLong())
                        // With highResolutionThumbnails true, the provider returns the full
                        // display photo when one exists, otherwise the thumbnail. A null stream
                        // means no photo, and the avatar is left unchanged.
                        ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri, highResolutionThumbnails)?.use {
                            // The decoded bitmap is re-encoded as PNG, which is lossless, so the
                            // quality value of 100 has no effect. If decoding returns null,
                            // compress throws and the avatar stays empty.
                            ByteArrayOutputStream().use { ostream ->
                                BitmapFactory.decodeStream(it).compress(Bitmap.CompressFormat.PNG, 100, ostream)
                                contact.avatar = ostream.toByteArray()
                            }
                        }
                    } catch (ignored: Exception) {
                    }
                }
            } catch (ex: java.lang.Exception) {
                // A failure skips only this row. Its contact may already be in the map with fields
                // from earlier rows.
                LOGGER.e("Failed to read contact", ex)
            }
        }

        // Contacts are returned in the order their first row appeared in the cursor.
        return contactsMap.values.toList()
    }
}
