/*
 * Looks up one device contact, either from a phone number turned into a phone-lookup filter URI or
 * from any given URI. The query reads only the first row into a Contact and returns null when
 * nothing matches or the query fails.
 */
package com.veldevex.meetingclient.contacts

import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract

import com.veldevex.meetingclient.app.Application
import com.telvovia.commonlib.utils.Log

/**
 * Allows to query system contacts by the different contact properties.
 * Returns only the first match.
 */
object ContactsProvider {

    val DEFAULT_QUERY_PROJECTION =
        arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
    val PHONE_LOOKUP_QUERY_PROJECTION =
        arrayOf(ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER)

    private val LOGGER = Log.Logger(ContactsProvider::class.java)

    fun matchContactByPhoneNumber(phoneNumber: String): Contact? {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
        return extractFromUri(uri, PHONE_LOOKUP_QUERY_PROJECTION)
    }

    /**
     * Columns are read by position, with index 0 as the id, 1 as the name and 2 as the number. A
     * custom projection with fewer columns throws here and the call returns null.
     */
    fun extractFromUri(uri: Uri, queryProjection: Array<String>? = null): Contact? {
        var cursor: Cursor? = null
        val projection = queryProjection ?: DEFAULT_QUERY_PROJECTION
        try {
            // Sorting by the primary flags descending puts a primary entry first, when there is
            // one.
            cursor = Application.instance.contentResolver.query(
                uri,
                projection,
                null, null,
                "is_primary DESC, is_super_primary DESC"
            )
            if (cursor == null) {
                return null
            }
            if (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(projection[0]))
                // A null name or number becomes an empty string.
                val name = cursor.getString(cursor.getColumnIndexOrThrow(projection[1])) ?: ""
                val number = cursor.getString(cursor.getColumnIndexOrThrow(projection[2])) ?: ""
                return Contact(id, name, number)
            }

            return null

        } catch (e: SecurityException) {
            return null
        } catch (e: Exception) {
            LOGGER.e("Failed to read contacts", e)
            return null
        } finally {
            // Closes the cursor on every return path.
            cursor?.close()
        }
    }

    data class Contact(val id: Long, val name: String, val number: String)
}
