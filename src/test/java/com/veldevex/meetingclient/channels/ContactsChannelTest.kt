/*
 * Tests the contacts method channel against a fake contacts provider that Robolectric registers
 * under the contacts authority. DeviceContacts answers data, phone-lookup and photo queries from a
 * fixed list of rows. setUp registers the fake and then starts a FlutterActivity, and the tests
 * talk to the channel through that activity's engine messenger. getContacts sends the request and
 * keeps pumping the main looper until a reply arrives, because the answer is not necessarily ready
 * when send returns. The remaining tests check change notifications, lookup by phone number, the
 * label-to-type tables and how a badly typed argument is answered.
 */
package com.veldevex.meetingclient.channels

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.contacts.ContactsProvider
import com.veldevex.meetingclient.ui.activities.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ContactsChannelTest {

    /**
     * Must equal the name the app registers its handler under, otherwise every send in this class
     * finds no handler.
     */
    private val channel = "com.telvovia.meetingclient/contactsChannel"

    /**
     * The device's contacts: two contacts, the first with a photo, two phones (one with a custom
     * label), an empty phone and an email.
     */
    class DeviceContacts : ContentProvider() {
        /**
         * The rows interleave contacts and data kinds, so the channel has to group them by
         * CONTACT_ID itself. Contact 1's custom-typed phone is expected back under its label
         * lowercased ("desk"). Contact 2's phone has an empty number and is expected to be
         * dropped, which leaves that contact's phones list empty.
         */
        val rows = listOf(
            mapOf(Data.CONTACT_ID to "1", Data.DISPLAY_NAME to "Ann Lee", Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.GIVEN_NAME to "Ann", StructuredName.FAMILY_NAME to "Lee"),
            mapOf(Data.CONTACT_ID to "1", Data.DISPLAY_NAME to "Ann Lee", Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
                Phone.NUMBER to "+1 555 0100", Phone.TYPE to Phone.TYPE_MOBILE),
            mapOf(Data.CONTACT_ID to "2", Data.DISPLAY_NAME to "Bob", Data.MIMETYPE to StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.GIVEN_NAME to "Bob"),
            mapOf(Data.CONTACT_ID to "1", Data.DISPLAY_NAME to "Ann Lee", Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
                Phone.NUMBER to "+1 555 0199", Phone.TYPE to Phone.TYPE_CUSTOM, Phone.LABEL to "Desk"),
            mapOf(Data.CONTACT_ID to "2", Data.DISPLAY_NAME to "Bob", Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
                Phone.NUMBER to "", Phone.TYPE to Phone.TYPE_HOME),
            mapOf(Data.CONTACT_ID to "1", Data.DISPLAY_NAME to "Ann Lee", Data.MIMETYPE to Email.CONTENT_ITEM_TYPE,
                Email.ADDRESS to "ann@example.com", Email.TYPE to Email.TYPE_WORK)
        )

        /**
         * Dispatches on the first path segment only and ignores selection, args and sortOrder.
         * Every data query therefore returns all rows, and the code under test must filter by
         * MIMETYPE itself. Any other URI gets an empty cursor.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
            // The cursor uses the caller's projection. The phone_lookup and photo branches add
            // values by position, so they assume the caller asked for (contact id, display name,
            // number) and for a single photo column respectively.
            val cursor = MatrixCursor(projection)
            val segments = uri.pathSegments
            when {
                // Data queries must pass an explicit projection. For each requested column a row
                // does not hold, row[it] gives null, so the cursor returns null for that column.
                segments[0] == "data" -> rows.forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
                // Matching compares digits only, so the lookup "+15550199" matches the stored "+1
                // 555 0199". The isNotEmpty check stops an empty lookup from matching every row
                // whose number has no digits. Those rows include the empty phone and every row
                // without a number, which digits turns into "".
                segments[0] == "phone_lookup" -> rows.filter { digits(it[Phone.NUMBER]) == digits(segments[1]) && segments[1].isNotEmpty() }
                    .forEach { cursor.addRow(listOf(it[Data.CONTACT_ID], it[Data.DISPLAY_NAME], it[Phone.NUMBER])) }
                // Only contact 1 has a photo. A photo query for any other contact returns an empty
                // cursor, and the test expects that contact to get an empty avatar.
                segments[0] == "contacts" && segments[1] == "1" && segments[2] == Contacts.Photo.CONTENT_DIRECTORY -> cursor.addRow(arrayOf(PHOTO))
            }
            return cursor
        }

        /**
         * A null value becomes the string "null", which contains no digits, so it yields "" like
         * an empty number.
         */
        private fun digits(value: Any?) = value.toString().filter { it.isDigit() }

        /**
         * The provider is read-only: onCreate reports success, and the write methods change
         * nothing and return null or 0 rows.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * A 2×2 PNG, built on first use inside the Robolectric environment rather than when the
         * class loads, because creating the bitmap needs the shadowed graphics classes.
         */
        val PHOTO: ByteArray by lazy {
            ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
    }

    private lateinit var messenger: BinaryMessenger

    @Before
    fun setUp() {
        // Registered before the activity is built, so any query the app makes from its start
        // onward reaches the fake.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        messenger = Robolectric.buildActivity(FlutterActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
    }

    @Suppress("UNCHECKED_CAST")
    private fun getContacts(withThumbnails: Boolean): List<Map<String, Any>> {
        // Thumbnails are asked for at normal resolution. The arguments map is the shape the
        // channel expects; a mistyped value is answered with an error, as the last test shows.
        val reply = messenger.send(channel, "getContacts", mapOf("withThumbnails" to withThumbnails, "highResolutionThumbnails" to false))
        // Polls up to 200 times, sleeping 10 ms between polls (about 2 s in all). Each poll idles
        // the main looper so that a reply posted back to it gets delivered. If no reply ever
        // arrives, the cast below fails on a null result.
        for (i in 0 until 200) {
            if (reply.isReplied) break
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        return reply.result as List<Map<String, Any>>
    }

    @Test
    fun contactsAreListedWithLabelsAndAvatars() {
        val plain = getContacts(false)
        // Contacts come back one entry per CONTACT_ID, in the order of their ids, each with its
        // display name.
        assertEquals(listOf("Ann Lee", "Bob"), plain.map { it["displayName"] })
        val ann = plain[0]
        assertEquals("Lee", ann["familyName"])
        // A standard type becomes its lowercase name ("mobile"), and TYPE_CUSTOM becomes the row's
        // LABEL lowercased.
        assertEquals(listOf(mapOf("label" to "mobile", "value" to "+1 555 0100"), mapOf("label" to "desk", "value" to "+1 555 0199")), ann["phones"])
        assertEquals(listOf(mapOf("label" to "work", "value" to "ann@example.com")), ann["emails"])
        assertEquals(emptyList<Any>(), plain[1]["phones"])
        // Without thumbnails the avatar is still present, as an empty byte array rather than null.
        assertEquals(0, (ann["avatar"] as ByteArray).size)

        val withThumbnails = getContacts(true)
        assertTrue((withThumbnails[0]["avatar"] as ByteArray).isNotEmpty())
        // With thumbnails on, a contact that has no photo still gets an empty array.
        assertArrayEquals(ByteArray(0), withThumbnails[1]["avatar"] as ByteArray)
    }

    @Test
    fun onlyChangesOfTheContactsThemselvesAreSentToDart() {
        val resolver = Application.getInstance().contentResolver
        // A change notified on one contact's own URI must not reach Dart; a notification on the
        // contacts root URI is forwarded as onContactsChanged.
        resolver.notifyChange(Uri.withAppendedPath(Contacts.CONTENT_URI, "1"), null)
        ShadowLooper.idleMainLooper()
        assertEquals(0, messenger.sentToDart(channel).size)
        resolver.notifyChange(Contacts.CONTENT_URI, null)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("onContactsChanged"), messenger.sentToDart(channel).map { it.method })
    }

    @Test
    fun notificationsMatchACallerByPhoneNumber() {
        // The lookup goes through the fake's phone_lookup branch. A digits-only match returns id,
        // name and the number as stored, and an unknown number gives null.
        assertEquals(ContactsProvider.Contact(1, "Ann Lee", "+1 555 0199"), ContactsProvider.matchContactByPhoneNumber("+15550199"))
        assertNull(ContactsProvider.matchContactByPhoneNumber("+15550111"))
    }

    @Test
    fun labelsTurnIntoTheirTypesAndAMistypedArgumentIsAnsweredWithAnError() {
        // An unknown label such as "desk" maps to TYPE_OTHER, and a two-word label like "fax work"
        // maps to its own type.
        assertEquals(listOf(Phone.TYPE_MOBILE, Phone.TYPE_FAX_WORK, Phone.TYPE_OTHER),
            listOf("mobile", "fax work", "desk").map { ContactsChannel.Item.stringToPhoneType(it) })
        // A null email label is treated like an unknown one and becomes TYPE_OTHER.
        assertEquals(listOf(Email.TYPE_WORK, Email.TYPE_OTHER), listOf("work", null).map { ContactsChannel.Item.stringToEmailType(it) })
        // A string where a boolean is expected makes the handler answer with the error code
        // "error" instead of crashing.
        assertEquals("error", messenger.send(channel, "getContacts", mapOf("withThumbnails" to "yes")).errorCode)
    }
}
