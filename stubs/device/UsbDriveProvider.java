// Stand-in for a USB drive and the system's external-storage documents provider (a device is not
// served here): serves a local folder as volume <volumeId> under the provider's authority, with
// document ids shaped "<volumeId>:<relative/path>". The example and the tests register it.
package device;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

public class UsbDriveProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    private String volumeId;
    private File folder;

    /** Serves folder as the drive's volume volumeId. */
    public void serve(String volumeId, File folder) {
        this.volumeId = volumeId;
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        // Only the served volume is reported, with only the is-child flag; the system's
        // external-storage provider lists every mounted volume and gives each one more flags, such
        // as create and search.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, volumeId).add(Root.COLUMN_DOCUMENT_ID, volumeId + ":")
                .add(Root.COLUMN_TITLE, folder.getName()).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId, fileOf(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = fileOf(parentDocumentId).listFiles();
        if (children != null) {
            String prefix = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
            for (File child : children) addRow(cursor, prefix + child.getName(), child);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(fileOf(documentId))) throw new IllegalStateException("Failed to delete " + documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return parentDocumentId.endsWith(":") ? documentId.startsWith(parentDocumentId)
                : documentId.startsWith(parentDocumentId + "/");
    }

    private File fileOf(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        if (colon < 0 || !documentId.substring(0, colon).equals(volumeId)) {
            throw new FileNotFoundException("No volume for " + documentId);
        }
        File file = new File(folder, documentId.substring(colon + 1));
        if (!file.exists()) throw new FileNotFoundException("Missing file for " + documentId);
        return file;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        // Every file here gets application/octet-stream as its type and only the delete flag; the
        // system's provider derives the type from the file extension and also advertises write,
        // rename and move when the file is writable.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return file.delete();
    }
}
