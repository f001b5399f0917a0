/*
 * Checks the OTG file calls on u-push-helper against a temporary folder served as USB volume
 * 1A2B-3C4D. Each test gets a fresh drive holding DATA/a.txt, DATA/sub/b.txt and info.txt, plugged
 * in before MainActivity is built. Most calls go through send, like the Dart side. The lookup and
 * path helpers are instead called on a plugin that has only the application context. Picker
 * replies arrive only after receiveResult or onRequestPermissionsResult gives the activity its
 * result.
 */
package app.otg

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.documentfile.provider.DocumentFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OtgStorageTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var drive: File
    private lateinit var tree: Uri
    private lateinit var activity: MainActivity

    @Before
    fun plugIn() {
        drive = tmp.newFolder("drive")
        tree = plugFilledUsbDrive(drive, "1A2B-3C4D")
        // Gives getExternalFilesDir(null) a folder, where copied files land.
        ShadowEnvironment.addExternalDir("storage")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Sends the info file name as INFO.TXT, upper case unlike the drive's info.txt, and casts the
     * reply to its map; a null appFolder keeps the target folder's own name locally.
     */
    private fun copy(macs: List<String>, targets: List<String> = listOf("DATA"), appFolder: String? = null) =
        activity.send("u-push-helper", "copyOtgFolderFromTreeUri", mapOf("treeUri" to tree.toString(),
            "targetFolders" to targets, "appFolderName" to appFolder, "infoFileName" to "INFO.TXT",
            "expectedMacs" to macs)).value as Map<*, *>

    /**
     * Not attached to the engine and given no activity, only appContext, so its helpers can be
     * called directly.
     */
    private fun plugin() = OtgFilePickerPlugin().apply { appContext = app }

    @Test
    fun saveOtgPermissionPersistsTheGrant() {
        assertEquals(true, activity.send("u-push-helper", "saveOtgPermission", mapOf("treeUri" to tree.toString())).value)
        assertEquals(tree, app.contentResolver.persistedUriPermissions.single().uri)
        // An empty or missing treeUri answers INVALID_URI.
        assertEquals("error INVALID_URI", activity.send("u-push-helper", "saveOtgPermission", mapOf("treeUri" to "")).toString())
        assertEquals("error INVALID_URI", activity.send("u-push-helper", "saveOtgPermission", emptyMap<String, Any>()).toString())
    }

    @Test
    fun copyMovesTheTargetFolderIntoTheApp() {
        val reply = copy(listOf("AA:BB:CC"))
        assertEquals(true, reply["success"])
        // copiedCount counts files: a.txt and sub/b.txt make 2.
        assertEquals(2, reply["copiedCount"])
        assertEquals(0, reply["errorCode"])
        assertEquals(listOf("Pump", "2.1", "AA:BB:CC", "DATA"),
            listOf(reply["deviceName"], reply["deviceSoftVersion"], reply["deviceMac"], reply["targetFolderName"]))
        val local = File(app.getExternalFilesDir(null), "DATA")
        assertEquals(local.absolutePath, reply["localFolderPath"])
        assertEquals("bb", File(local, "sub/b.txt").readText())
        assertEquals("a", File(local, "a.txt").readText())
        // The copy is a move: source files are deleted, but the emptied DATA/sub folder stays.
        assertFalse(File(drive, "DATA/a.txt").exists() || File(drive, "DATA/sub/b.txt").exists())
        assertTrue(File(drive, "DATA/sub").isDirectory)
        // An empty MAC list skips the MAC check, and DATA has no files left, so 0 are copied.
        assertEquals(0, copy(emptyList())["copiedCount"])
    }

    @Test
    fun copyChecksTheMacAndTheTarget() {
        // A MAC that is not in the list gives -2, moves nothing, and still reports the drive's
        // MAC.
        val mismatch = copy(listOf("11:22:33"))
        assertEquals(listOf(false, -2, 0, "AA:BB:CC"),
            listOf(mismatch["success"], mismatch["errorCode"], mismatch["copiedCount"], mismatch["deviceMac"]))
        assertTrue(File(drive, "DATA/a.txt").exists())

        // A target folder that is not on the drive gives -1 with a message.
        val missing = copy(emptyList(), targets = listOf("NONE"))
        assertEquals(listOf(false, -1, "未找到目标文件夹"), listOf(missing["success"], missing["errorCode"], missing["message"]))

        // appFolder names the local folder in place of the target's name; the failed copies above
        // left DATA's files on the drive, so two are moved.
        val skipped = copy(emptyList(), appFolder = "mine")
        assertEquals(2, skipped["copiedCount"])
        assertTrue(File(app.getExternalFilesDir(null), "mine/a.txt").exists())
        // Without the info file the MAC cannot be checked, and the copy answers -2, as for a
        // mismatch.
        File(drive, "info.txt").delete()
        assertEquals(-2, copy(listOf("AA:BB:CC"))["errorCode"])
    }

    @Test
    fun documentLookups() {
        val plugin = plugin()
        val root = DocumentFile.fromTreeUri(app, tree)
        // Depth 0 searches only the root's children; b.txt sits two folders down, so depth 1
        // misses it and depth 2 finds it, matching names regardless of case.
        assertEquals("info.txt", plugin.findFileRecursive(root, "info.txt", 0).name)
        assertNull(plugin.findFileRecursive(root, "b.txt", 1))
        assertEquals("b.txt", plugin.findFileRecursive(root, "B.TXT", 2).name)
        // Empty segments from leading, doubled and trailing slashes are skipped, an empty path
        // gives the root, and names must match exactly, so A.txt is not found.
        assertEquals("a.txt", plugin.findDocumentByPath(root, "/DATA//a.txt/").name)
        assertEquals(root.uri, plugin.findDocumentByPath(root, "").uri)
        assertNull(plugin.findDocumentByPath(root, "DATA/A.txt"))
        // A name that matches only a file gives no target folder.
        assertNull(plugin.findTargetFolder(root, listOf("info.txt")))
    }

    @Test
    fun deleteFileFromOtg() {
        val args = mapOf("treeUri" to tree.toString(), "relativePath" to "DATA/sub/b.txt")
        assertEquals(true, activity.send("u-push-helper", "deleteFileFromOtg", args).value)
        assertFalse(File(drive, "DATA/sub/b.txt").exists())
        // A second delete finds nothing and answers FILE_NOT_FOUND; leaving out relativePath gives
        // INVALID_ARGS.
        assertEquals("error FILE_NOT_FOUND", activity.send("u-push-helper", "deleteFileFromOtg", args).toString())
        assertEquals("error INVALID_ARGS",
            activity.send("u-push-helper", "deleteFileFromOtg", mapOf("treeUri" to tree.toString())).toString())
    }

    @Test
    fun pickerAnswersTheUsersPick() {
        // With onlyOTG true, the tree chooser is started at once.
        val reply = activity.send("u-push-helper", "openFileManagerForOTGFolder", mapOf("onlyOTG" to true))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        // The pick is DATA on the volume, doc id 1A2B-3C4D:DATA, which folderPath turns into
        // /storage/DATA, dropping the volume id.
        val picked = DocumentsContract.buildTreeDocumentUri(tree.authority, "1A2B-3C4D:DATA")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(mapOf("success" to true, "folderPath" to "/storage/DATA", "treeUri" to picked.toString()), reply.value)

        // A cancelled pick with no data answers success false with a message.
        val cancelled = activity.send("u-push-helper", "openFileManagerForOTGFolder")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(mapOf("success" to false, "message" to "用户取消选择"), cancelled.value)
    }

    @Test
    fun pickerWaitsForAllFilesAccess() {
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Denying all-files access through app ops makes the call with onlyOTG false ask for it
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val reply = activity.send("u-push-helper", "openFileManagerForOTGFolder", mapOf("onlyOTG" to false))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.action)
        // Coming back while access is still denied answers success false with a message.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(mapOf("success" to false, "message" to "存储权限申请失败，无法访问OTG文件夹"), reply.value)

        // With SDK_INT at Q, the same call asks for runtime storage permissions instead.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        val belowR = activity.send("u-push-helper", "openFileManagerForOTGFolder")
        val asked = shadowOf(activity).lastRequestedPermission
        // Denies both requested permissions, which gives the same failure as above.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals(reply.value, belowR.value)

        // Without an activity nothing can be started, so the answer is success false.
        val noActivity = Reply().also { plugin().openFileManager(true, it) }
        assertEquals(false, (noActivity.value as Map<*, *>)["success"])
    }

    @Test
    fun pathsFromTreesAndMounts() {
        val plugin = plugin()
        // The volume root maps to /storage/1A2B-3C4D/ with a trailing slash, while a folder in it
        // maps to /storage/DCIM, without the volume id.
        assertEquals("/storage/1A2B-3C4D/", plugin.uriToPath(tree))
        assertEquals("/storage/DCIM", plugin.uriToPath(DocumentsContract.buildTreeDocumentUri(tree.authority, "1A2B-3C4D:DCIM")))
        assertEquals("1A2B-3C4D", plugin.extractStorageId("/storage/1A2B-3C4D/Android/data"))
        // The emulated storage, an empty segment after /storage/, and a path outside /storage all
        // give null.
        assertEquals(listOf(null, null, null), listOf("/storage/emulated/0", "/storage/", "/sdcard/x").map(plugin::extractStorageId))
    }
}
