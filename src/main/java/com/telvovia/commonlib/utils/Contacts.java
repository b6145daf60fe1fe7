/*
 * Builds a content URI for a contact in the system contacts provider. It prefers the lookup key,
 * which the provider resolves to the contact's current row, and falls back to the plain id URI.
 */
package com.telvovia.commonlib.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

public final class Contacts {

    private Contacts() {
    }

    /**
     * With a lookup key the contact is looked up by it, which survives contact aggregation
     * changes; otherwise, or when the lookup finds nothing, the id is used.
     */
    public static Uri getContactContentUri(ContentResolver contentResolver, long contactId, String lookupKey) {
        if (lookupKey != null) {
            // lookupContact queries the provider, so this call reads the contacts database. It
            // returns null when the key and id match no contact.
            final Uri uri = ContactsContract.Contacts.lookupContact(contentResolver,
                    ContactsContract.Contacts.getLookupUri(contactId, lookupKey));
            if (uri != null) {
                return uri;
            }
        }
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    }
}
