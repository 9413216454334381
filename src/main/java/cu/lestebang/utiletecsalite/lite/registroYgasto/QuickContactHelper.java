/*
 * Looks up a contact photo for a phone number and draws it into a badge or an image view. Both add
 * methods run the same two queries. fetchThumbnailId finds the photo row id of the first contact
 * matching the number, sorted by display name, and fetchThumbnail reads that row's photo blob and
 * decodes it. Any step that finds nothing leaves the target view unchanged.
 */
package cu.lestebang.utiletecsalite.lite.registroYgasto;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

public final class QuickContactHelper {

    /**
     * Each projection limits its query to the one column read below.
     */
    private static final String[] PHOTO_BITMAP_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Photo.PHOTO
    };
    private static final String[] PHOTO_ID_PROJECTION = new String[]{
            ContactsContract.Contacts.PHOTO_ID
    };
    private final ContentResolver contentResolver;
    private final QuickContactBadge badge;
    private final String phoneNumber;

    public QuickContactHelper(Context context, QuickContactBadge badge, String phoneNumber) {
        this.badge = badge;
        this.phoneNumber = phoneNumber;
        contentResolver = context.getContentResolver();
    }

    /**
     * Leaves badge null, so with this constructor the image is delivered through
     * addThumbnailImageView.
     */
    public QuickContactHelper(Context context, String phoneNumber) {
        this.phoneNumber = phoneNumber;
        contentResolver = context.getContentResolver();
        badge = null;
    }

    public void addThumbnail() {
        final Integer thumbnailId = fetchThumbnailId();
        if (thumbnailId != null) {
            final Bitmap thumbnail = fetchThumbnail(thumbnailId);
            if (thumbnail != null) {
                badge.setImageBitmap(thumbnail);
            }
        }
    }

    public void addThumbnailImageView(ImageView imageView) {
        final Integer thumbnailId = fetchThumbnailId();
        if (thumbnailId != null) {
            final Bitmap thumbnail = fetchThumbnail(thumbnailId);
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
            }
        }
    }

    private Integer fetchThumbnailId() {
        // The phone filter URI matches stored numbers against the given one. Encoding keeps
        // characters such as + or # from breaking the path segment.
        final Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        final Cursor cursor = contentResolver.query(uri, PHOTO_ID_PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        Integer thumbnailId = null;
        try {
            // Only the first row is read, so when several contacts match, the one whose name sorts
            // first wins.
            if (cursor.moveToFirst()) {
                thumbnailId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnailId;
    }

    private Bitmap fetchThumbnail(final int thumbnailId) {
        // Negative ids fall back to row 1
        final int rowId = thumbnailId < 0 ? 1 : thumbnailId;
        final Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, rowId);
        final Cursor cursor = contentResolver.query(uri, PHOTO_BITMAP_PROJECTION, null, null, null);
        Bitmap thumbnail = null;
        try {
            // Column 0 is the only projected column, the photo blob. A row without photo data
            // gives null, so no bitmap is built.
            if (cursor.moveToFirst()) {
                final byte[] thumbnailBytes = cursor.getBlob(0);
                if (thumbnailBytes != null) {
                    // decodeByteArray returns null for bytes it cannot decode, and the add methods
                    // then treat that as no photo.
                    thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnail;
    }
}
