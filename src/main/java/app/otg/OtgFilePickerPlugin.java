/*
 * Lets Dart pick a folder on a removable USB/OTG volume with the system document-tree picker, keep
 * read/write access to that tree, copy a named folder from it into the app's external files
 * directory after checking a MAC listed in an info file, and delete single documents by relative
 * path. onMethodCall dispatches on the method name. Picker requests run openFileManager, then a
 * permission check, then launchFilePicker and startPicker; the reply comes later in
 * onActivityResult through the held pendingResult. The activity, appContext, pendingResult and
 * pendingOnlyOtg fields are shared state set by the lifecycle callbacks, so onAttachedToEngine
 * must run before any call and an attached activity is needed to open the picker.
 */
package app.otg;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class OtgFilePickerPlugin implements FlutterPlugin, MethodCallHandler, StreamHandler, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Channel name that the Dart side must use for the same MethodChannel.
     */
    private static final String CHANNEL = "u-push-helper";

    public MethodChannel channel;
    /**
     * Set by onListen and cleared by onCancel.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Current host activity, or null between detach and reattach; needed to start the picker and
     * the permission screens.
     */
    public Activity activity;
    /**
     * Application context from the engine binding; null until onAttachedToEngine and again after
     * onDetachedFromEngine.
     */
    public Context appContext = null;
    /**
     * Flutter reply held across a permission or picker round trip; set in openFileManager and
     * startPicker, and taken and cleared in onActivityResult.
     */
    public Result pendingResult;
    /**
     * Remembers the onlyOTG flag so the picker opened after a permission grant uses the same
     * choice as the original call.
     */
    public boolean pendingOnlyOtg;

    /**
     * Request code shared by the all-files settings screen (R and above) and the runtime
     * permission request (below R); onActivityResult handles both the same way.
     */
    private static final int REQUEST_MANAGE_STORAGE = 1002;
    /**
     * Request code for the document-tree picker; its answer carries the chosen tree Uri.
     */
    private static final int REQUEST_DIRECTORY = 1209;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Kept for content-resolver, package and storage work, which does not need an activity.
        appContext = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Stops Dart calls reaching this instance once the engine is gone.
        channel.setMethodCallHandler(null);
        activity = null;
        appContext = null;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // 防重复调用的标志位
        final AtomicBoolean hasCalled = new AtomicBoolean(false);
        // Exceptions reaching the outer catch are logged and answered with an error, unless a reply
        // was already sent.
        try {
        // Persists read and write access to a tree Uri the user picked earlier. If no persistable
        // grant is on offer for that Uri, takePersistableUriPermission throws and the outer catch
        // replies with EXCEPTION.
        if ("saveOtgPermission".equals(call.method)) {
                String treeUri = call.argument("treeUri");
                if (treeUri == null || treeUri.isEmpty()) {
                    if (!hasCalled.getAndSet(true)) {
                        result.error("INVALID_URI", "treeUri is null or empty", null);
                    }
                    return;
                }
                Uri uri = Uri.parse(treeUri);
                int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                appContext.getContentResolver().takePersistableUriPermission(uri, flags);
                if (!hasCalled.getAndSet(true)) {
                    result.success(true);
                }
                return;
        }else if (call.method.equals("deleteFileFromOtg")) {
            String treeUri = call.argument("treeUri");
            String fileRelativePath = call.argument("relativePath");

            if (treeUri == null || fileRelativePath == null) {
                result.error("INVALID_ARGS", "Missing treeUri or relativePath", null);
                return;
            }

            try {
                Uri uri = Uri.parse(treeUri);
                int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Takes the persistable grant again before resolving the tree, as
                // saveOtgPermission does.
                appContext.getContentResolver().takePersistableUriPermission(uri, flags);

                DocumentFile root = DocumentFile.fromTreeUri(appContext, uri);
                DocumentFile target = findDocumentByPath(root, fileRelativePath);

                if (target != null && target.exists()) {
                    result.success(DocumentsContract.deleteDocument(appContext.getContentResolver(), target.getUri()));
                } else {
                    result.error("FILE_NOT_FOUND", "File does not exist: " + fileRelativePath, null);
                }

            } catch (Exception e) {
                result.error("DELETE_FAILED", e.getMessage(), e);
            }
        }else if ("isHarmonyOS".equals(call.method)) {
            result.success(isHarmonyOS());
            return;
        } else  if ("copyOtgFolderFromTreeUri".equals(call.method)) {
            // copyOtgFolder runs to completion on the thread that delivered the call, so large
            // copies hold up the reply. It catches its own exceptions and reports them inside the
            // returned map.
            result.success( copyOtgFolder(
                    call.argument("treeUri"),
                    call.argument("targetFolders"),
                    call.argument("appFolderName"),
                    call.argument("infoFileName"),
                        call.argument("expectedMacs")
                ));
            return;
        }else if ("checkInstallPermission".equals(call.method)) {
            // canRequestPackageInstalls exists only from API 26; below that the branch answers
            // true.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                result.success(appContext.getPackageManager().canRequestPackageInstalls());
            } else {
                result.success(true);
            }
        }else if ("openInstallPermissionSetting".equals(call.method)) {
            // Opens the per-app "install unknown apps" settings screen and replies null right
            // away, without waiting for the user's choice.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + appContext.getPackageName()));
            // NEW_TASK is required because the screen is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            result.success(null);
        }else if ("openFileManagerForOTGFolder".equals(call.method)) {
            Boolean onlyOtg = call.argument("onlyOTG");
            // A missing onlyOTG argument defaults to true, so the picker first aims at a removable
            // volume.
            if (onlyOtg == null) {
                onlyOtg = true;
            }
            openFileManager(onlyOtg, result);
        } else {
            result.notImplemented();
        }
        } catch (Exception e) {
            Log.e("UPushHelper", "Exception:" + e.getMessage());
            if (!hasCalled.getAndSet(true)) {
                result.error("EXCEPTION", e.getMessage(), null);
            }
        }
    }
 

    /**
     * Opens the folder picker, first making sure broad storage access is granted. Failures are
     * reported as a success reply carrying a map with success=false and a message, not as a
     * channel error. When the permission is missing, the reply is deferred until onActivityResult
     * or onRequestPermissionsResult calls back.
     */
    public final void openFileManager(Boolean onlyOTG,MethodChannel.Result result) {
        if (activity == null) {
            Log.e("UPushHelper", "mActivity null：");
            Map<String, Object> response = new HashMap<>();
            response.put("success", false);
            response.put("message", "当前无可用Activity，无法打开文件管理器");
            result.success(response);
            return;
        }
        // 鸿蒙特殊处理
        if (isHarmonyOS() || isHuaweiDevice()) {
            launchFilePicker(result, onlyOTG);
            return;
        }
        // 外存文件管理权限校验
        boolean hasPermission;
        // From R on, broad access means the MANAGE_EXTERNAL_STORAGE grant; below R it means both
        // legacy runtime permissions must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hasPermission = Environment.isExternalStorageManager();
        } else {
            hasPermission = ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED;
        }

        if (!hasPermission) {
            // The Flutter result is held until the settings screen or the permission request
            // answers (onActivityResult). Only one call can be pending, so a second call before the
            // reply replaces the first.
            pendingResult = result;
            pendingOnlyOtg = onlyOTG;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + appContext.getPackageName()));
                // onActivityResult ignores the settings screen's result code and checks the
                // permission again.
                activity.startActivityForResult(intent, REQUEST_MANAGE_STORAGE);
            } else {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        REQUEST_MANAGE_STORAGE
                );
            }
            return;
        }
        launchFilePicker(result, onlyOTG);
    }

    // 递归删除文件夹
    public final void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteRecursively(file);
                }
            }
        }
        fileOrDirectory.delete();
    }

   // 递归复制文件夹到本地目录，复制后删除源文件，返回复制的文件数
    public final int copyFolder(DocumentFile sourceFolder, File targetParent) throws IOException {
        int count = 0;
        DocumentFile[] children = sourceFolder.listFiles();

        for (DocumentFile child : children) {
            if (child.isDirectory()) {
                // A directory with no display name is copied as "folder"; an unnamed file below is
                // given the current time in milliseconds as its name.
                File subFolder = new File(targetParent, (child.getName() == null ? "folder" : child.getName()));
                if (!subFolder.exists() && !subFolder.mkdirs()) {
                    throw new IllegalStateException("创建目录失败: " + subFolder.getAbsolutePath());
                }
                count += copyFolder(child, subFolder);
            } else if (child.isFile()) {
                String name = child.getName() == null ? String.valueOf(System.currentTimeMillis()) : child.getName();
                File targetFile = new File(targetParent, name);
                InputStream in = appContext.getContentResolver().openInputStream(child.getUri());
                if (in != null) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(targetFile, false); // false = 覆盖写，true = 追加写
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        out.flush();
                    } finally {
                        // Both streams are closed in the finally block even when a read or write
                        // fails; a failure skips the delete below, so that source stays.
                        if (out != null) out.close();
                        in.close();
                    }
                    // Runs only after a full copy and close; its boolean result is ignored.
                    DocumentsContract.deleteDocument(appContext.getContentResolver(), child.getUri());
                    count++;
                }
            }
        }
        return count;
    }

    // 从 OTG 目录复制目标文件夹到应用外部存储目录，并校验设备 MAC
    public final Map<String, Object> copyOtgFolder(
            String treeUri,
            List<String> targetFolderNames,
            String appFolderName,
            String infoFileName,
            List<String> expectedMacs)
    {
        Map<String, Object> response = new HashMap<>();
        response.put("success", false);
        response.put("copiedCount", 0);
        response.put("errorCode", -1);

        try {
            if (treeUri == null || treeUri.isEmpty()) {
                response.put("message", "treeUri 为空");
                return response;
            }

            // --- 取得并持久化 Uri 权限 ---
            Uri uri = Uri.parse(treeUri);
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Throws if the tree was not granted with persistable rights; the catch below turns
            // that into a failure message.
            appContext.getContentResolver().takePersistableUriPermission(uri, takeFlags);

            DocumentFile rootDir = DocumentFile.fromTreeUri(appContext, uri);
            if (rootDir == null || !rootDir.exists()) {
                response.put("message", "treeUri 无效或目录不存在");
                return response;
            }

            // --- 查找目标文件夹 ---
            DocumentFile targetFolder = findTargetFolder(rootDir, targetFolderNames);
            if (targetFolder == null) {
                response.put("message", "未找到目标文件夹");
                return response;
            }

            // --- 读取设备信息文件 ---
            DocumentFile infoFile = findFileRecursive(rootDir, infoFileName, 2);
            Map<String, String> deviceInfo = parseDeviceInfo(infoFile);
            String deviceMac = deviceInfo.get("deviceMac");

            // The MAC check applies only when expectedMacs is non-empty. It is an exact,
            // case-sensitive match against the value parsed from the info file; a missing info
            // file yields "" and so fails the check.
            if (expectedMacs != null && !expectedMacs.isEmpty()) {
                if (deviceMac == null || deviceMac.isEmpty() || !expectedMacs.contains(deviceMac)) {
                    response.put("message", "设备 MAC 不匹配");
                    response.put("errorCode", -2);
                    response.put("deviceMac", deviceMac == null ? "" : deviceMac);
                    return response;
                }
            }

            // --- 创建本地目标目录 ---
            File baseDir = appContext.getExternalFilesDir(null);
            if (baseDir == null) {
                response.put("message", "无法访问应用存储目录");
                return response;
            }
            // 使用自定义应用目录名或默认目录名
            String copyFolderName = (appFolderName != null && !appFolderName.isEmpty()) ? 
                appFolderName : (targetFolder.getName() == null ? "otg_files" : targetFolder.getName());
            File targetDir = new File(baseDir, copyFolderName);
            // The previous local copy is removed first, so files left from an earlier import never
            // mix with the new one; anything stored under this folder is lost.
            deleteRecursively(targetDir);

            if (!targetDir.exists() && !targetDir.mkdirs()) {
                response.put("message", "创建本地目录失败");
                return response;
            }

            int copied = copyFolder(targetFolder, targetDir);
            response.put("success", true);
            response.put("copiedCount", copied);
            response.put("errorCode", 0);
            response.put("targetFolderName", targetFolder.getName() == null ? "" : targetFolder.getName());
            response.put("localFolderPath", targetDir.getAbsolutePath());
            // 添加从infofile中读取的设备信息
            response.put("deviceName",orEmpty(deviceInfo.get("deviceName") ));
            response.put("deviceSoftVersion", orEmpty(deviceInfo.get("deviceSoftVersion")));
            response.put("deviceMac",      orEmpty(deviceInfo.get("deviceMac")));
            response.put("message", "复制成功");
        } catch (Exception e) {
            Log.e("UPushHelper", "copyOtgFolderFromTreeUri error", e);
            response.put("message", "复制失败：" + e.getMessage());
        }
        return response;
    }

   public final String orEmpty(String s) {
        return (s == null) ? "" : s;
    }

    // 仅查找目标文件夹（从根目录自身或第一层子目录匹配）
    public final DocumentFile findTargetFolder(DocumentFile root, List<String> targetFolderNames) {
        if (root == null || targetFolderNames == null || targetFolderNames.isEmpty()) {
            return null;
        }

        // 先判断根目录自身是否匹配
        String rootName = root.getName();
        if (rootName != null && targetFolderNames.contains(rootName)) {
            return root;
        }

        // 再检查第一层目录
        DocumentFile[] children = root.listFiles();
        for (DocumentFile child : children) {
            if (child.isDirectory()) {
                String childName = child.getName();
                if (childName != null && targetFolderNames.contains(childName)) {
                    return child;
                }
            }
        }

        return null;
    }
 

    // 在 parent 下按文件名递归查找文件，depthLeft 为剩余的递归层数
    public final DocumentFile findFileRecursive(DocumentFile parent, String targetName, int depthLeft) {
        if (parent == null || targetName == null || targetName.isEmpty() || depthLeft < 0) {
            return null;
        }

        // 先在当前目录下匹配文件名（不区分大小写）
        DocumentFile[] currentChildren = parent.listFiles();
        for (DocumentFile child : currentChildren) {
            if (child.isFile()) {
            String childName = child.getName();
                if (targetName.equalsIgnoreCase(childName)) {
                    return child;
                }
            }
        }

        // 如果没深度了就不再递归
        if (depthLeft == 0) {
            return null;
        }

        // 否则继续递归其子目录
        DocumentFile[] subDirs = parent.listFiles();
        for (DocumentFile subDir : subDirs) {
            if (subDir.isDirectory()) {
                DocumentFile result = findFileRecursive(subDir, targetName, depthLeft - 1);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Resolves a slash-separated path one exact, case-sensitive name at a time. Empty segments are
     * skipped, so "/a//b/" resolves like "a/b", and an empty path returns root itself. It returns
     * null as soon as a segment has no matching child. A null path or root throws, which
     * deleteFileFromOtg's catch reports.
     */
    public final DocumentFile findDocumentByPath(DocumentFile root, String path) {
        String[] segments = path.split("/");
        DocumentFile current = root;

        for (String segment : segments) {
            if (segment.isEmpty()) continue;
            boolean found = false;
            for (DocumentFile file : current.listFiles()) {
                if (segment.equals(file.getName())) {
                    current = file;
                    found = true;
                    break;
                }
            }
            if (!found) return null;
        }
        return current;
    }

 

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        Log.i("TAG", "事件流建立成功");
        this.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Listeners are registered on each binding so the picker and permission answers reach this
        // plugin.
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // During a configuration change the activity is gone, but pendingResult is kept so an
        // answer that arrives after reattaching can still reply.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // The new activity gets its listeners registered again, as in onAttachedToActivity.
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }


    /**
     * Checks if the device is running HarmonyOS by reading the OS brand.
     *
     * @return true if the device is running HarmonyOS, false otherwise
     */
    public final boolean isHarmonyOS() {
        try {
            // Uses reflection because the class exists only on Huawei system images. getOsBrand is
            // called as a static method, and any failure, such as a missing class or method,
            // yields false.
            final Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            final Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return osBrand != null && "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Case-insensitive substring match on manufacturer or brand, so "HUAWEI" and "HONOR" values
     * count; a null field is treated as "".
     */
    public final boolean isHuaweiDevice() {
        final String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        final String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT);
        return manufacturer.contains("huawei") ||
                manufacturer.contains("honor") ||
                brand.contains("huawei") ||
                brand.contains("honor");
    }

    /**
     * Builds a display path from the tree document id. For example, "1A2B-3C4D:DCIM" gives
     * "/storage/1A2B-3C4D/DCIM", and if that does not exist it gives "/storage/DCIM". Only roots
     * "storage" and "primary" map to the external storage directory. Text after a second colon is
     * dropped.
     */
    public final String uriToPath(Uri treeUri) {
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            // Empty parts are dropped first. A docId of "primary:Download" gives root "primary"
            // and path "Download", which maps to the external storage directory plus "/Download".
            String[] parts = normalizeSegments(docId.split(":"));
            String root = parts.length > 0 ? parts[0] : "";
            String path = parts.length > 1 ? parts[1] : "";
            String absPath;
            if ("storage".equals(root) || "primary".equals(root)) {
                absPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + path;
            } else {
                absPath = "/storage/" + root + "/" + path;
            }
            // Collapses a double slash, for example from an empty root: "/storage/" + "" + "/" +
            // "DCIM" becomes "/storage/DCIM".
            absPath = absPath.replace("//", "/");
            if (!new File(absPath).exists() && !path.isEmpty()) {
                absPath = "/storage/" + path;
            }
            return absPath;
        } catch (Exception e) {
            Log.e("OTGFilePicker", "URI转路径失败：" + e.getMessage());
            // If the Uri is not a tree Uri or has an odd id, the raw Uri path is returned, or a
            // fixed "unknown path" message if it has none.
            return treeUri.getPath() != null ? treeUri.getPath() : "未知路径";
        }
    }

    /**
     * Removes empty entries by joining the non-empty ones with ':' and splitting again. For
     * example {"", "primary", "", "DCIM"} becomes {"primary", "DCIM"}, and an input with only
     * empty entries gives an empty array.
     */
    public final String[] normalizeSegments(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!p.isEmpty()) {
                sb.append(p).append(":");
            }
        }
        // 去掉结尾多余的冒号
        String s = sb.toString();
        if (s.endsWith(":")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? new String[0] : s.split(":");
    }

 
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a held reply this plugin did not start the request, so it returns false and
        // leaves the result to other listeners.
        if (pendingResult == null) return false;
        if (requestCode == REQUEST_MANAGE_STORAGE) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? Environment.isExternalStorageManager()
                    : ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            // The held reply is cleared before launchFilePicker runs, because startPicker stores
            // the same reply again for the picker's answer.
            MethodChannel.Result savedResult = pendingResult;
            pendingResult = null;
            if (granted) {
                launchFilePicker(savedResult, pendingOnlyOtg);
            } else {
                Map<String, Object> res = new HashMap<>();
                res.put("success", false);
                res.put("message", "存储权限申请失败，无法访问OTG文件夹");
                savedResult.success(res);
            }
            return true;
        } else if (requestCode == REQUEST_DIRECTORY) {
            MethodChannel.Result savedResult = pendingResult;
            pendingResult = null;
            
            // 调试日志
            if (data != null) {
                Log.e("UPushHelper", "文件管理器回调 >>> data.getData(): " + data.getData());
            }
            
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    String path = uriToPath(treeUri);
                    Map<String, Object> res = new HashMap<>();
                    res.put("success", true);
                    res.put("folderPath", path);
                    res.put("treeUri", treeUri.toString());
                    savedResult.success(res);
                } else {
                    Map<String, Object> res = new HashMap<>();
                    res.put("success", false);
                    res.put("message", "未选中任何文件夹");
                    savedResult.success(res);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Map<String, Object> res = new HashMap<>();
                res.put("success", false);
                res.put("message", "用户取消选择");
                savedResult.success(res);
            } else {
                Map<String, Object> res = new HashMap<>();
                res.put("success", false);
                res.put("message", "文件选择失败");
                savedResult.success(res);
            }
            pendingResult = null;
            return true;
        }
        return false;
    }

    // Below R the storage permissions are asked for in openFileManager; their answer is handled like
    // the all-files settings screen's.
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is ignored; onActivityResult checks the real permission state itself. The
        // return value tells Flutter whether this plugin handled the request.
        return requestCode == REQUEST_MANAGE_STORAGE && onActivityResult(requestCode, Activity.RESULT_OK, null);
    }

    /**
     * Returns a removable, non-primary volume that is mounted or mounted read-only. Among those it
     * prefers the first whose description, lower-cased, contains usb, otg, u盘 or udisk, and
     * otherwise takes the first candidate. It returns null when none qualify. Every volume is
     * logged to help diagnose devices that expose none.
     */
    public final StorageVolume findUsbVolume() {
        StorageManager sm = (StorageManager) appContext.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) return null;

        List<StorageVolume> candidates = new ArrayList<>();
        for (StorageVolume volume : sm.getStorageVolumes()) {
            String state = volume.getState();
            Log.i("UPushHelper", "StorageVolume description=" + volume.getDescription(appContext)
                    + ", uuid=" + volume.getUuid()
                    + ", primary=" + volume.isPrimary()
                    + ", removable=" + volume.isRemovable()
                    + ", state=" + state);
            if ((Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    && volume.isRemovable()
                    && !volume.isPrimary()) {
                candidates.add(volume);
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }

        for (StorageVolume volume : candidates) {
            String description = volume.getDescription(appContext).toLowerCase(Locale.ROOT);
            if (description.contains("usb") || description.contains("otg")
                    || description.contains("u盘") || description.contains("udisk")) {
                return volume;
            }
        }

        return candidates.get(0);
    }

    public final File getVolumeDirectory(StorageVolume volume) {
        // getDirectory is public from R and returns null for a volume that is not mounted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return volume.getDirectory();
        }
        try {
            // Below R the directory comes from the non-public getPathFile method through
            // reflection; any failure returns null.
            Method method = StorageVolume.class.getMethod("getPathFile");
            Object file = method.invoke(volume);
            return (file instanceof File) ? (File) file : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the volume UUID (for example "1A2B-3C4D"), falls back to parsing the volume
     * directory path, and returns null when neither gives an id.
     */
    public final String getVolumeId(StorageVolume volume) {
        String uuid = volume.getUuid();
        if (uuid != null && !uuid.trim().isEmpty()) {
            return uuid;
        }
        File directory = getVolumeDirectory(volume);
        if (directory == null) {
            return null;
        }
        return extractStorageId(directory.getAbsolutePath());
    }

    /**
     * Takes the first segment after "/storage/". For example "/storage/1A2B-3C4D/Android/data/x"
     * gives "1A2B-3C4D", while "/storage/emulated/0" and "/storage/self/primary" give null, since
     * those are not removable volumes.
     */
    public final String extractStorageId(String path) {
        if (path == null || !path.startsWith("/storage/")) {
            return null;
        }
        String id = path.substring("/storage/".length());
        int slash = id.indexOf('/');
        if (slash >= 0) {
            id = id.substring(0, slash);
        }
        if (id.isEmpty()
                || "emulated".equalsIgnoreCase(id)
                || "self".equalsIgnoreCase(id)) {
            return null;
        }
        return id;
    }

    /**
     * getExternalFilesDirs has one entry per shared volume, and an entry is null when its volume
     * is unavailable. Emulated entries are skipped, so the first physical volume whose path sits
     * under /storage/ gives the id.
     */
    public final String findRemovableVolumeId() {
        File[] externalDirs = appContext.getExternalFilesDirs(null);
        if (externalDirs == null) {
            return null;
        }
        for (File dir : externalDirs) {
            if (dir == null || Environment.isExternalStorageEmulated(dir)) {
                continue;
            }
            String id = extractStorageId(dir.getAbsolutePath());
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    public final Intent createOpenTreeIntent(String storageId) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // "<id>:" is the root document id of that volume in the external storage provider, so
            // the picker opens at the top of the removable drive.
            String rootDocumentId = storageId + ":";
            Uri initialTreeUri = DocumentsContract.buildTreeDocumentUri(
                    "com.android.externalstorage.documents", rootDocumentId);
            Uri initialDocumentUri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", rootDocumentId);
            // EXTRA_INITIAL_URI is honoured from API 26; below that the intent opens wherever the
            // picker chooses.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialDocumentUri);
            intent.setData(initialTreeUri);
        }
        return intent;
    }

    /**
     * When onlyOtg is true and an id can be found, the intent built from the provider Uri is used;
     * otherwise the volume's own tree intent is used (API 29). launchFilePicker passes the
     * Huawei/HarmonyOS test as onlyOtg, so only those devices take the provider-Uri route.
     */
    public final Intent createVolumeIntent(StorageVolume volume, boolean onlyOtg) {
        String storageId = getVolumeId(volume);
        if (onlyOtg && storageId != null) {
            return createOpenTreeIntent(storageId);
        }
        return volume.createOpenDocumentTreeIntent();
    }

    /**
     * Always returns the keys deviceName, deviceSoftVersion and deviceMac, defaulting to "". The
     * whole file is decoded with the platform default charset and split on LF or CRLF. Keys are
     * matched case-insensitively at the start of each trimmed line, and values keep their case
     * after trimming. For example "MAC: AA:BB" stores deviceMac "AA:BB", and a later line with the
     * same key overwrites an earlier one. Read errors are logged, and whatever was parsed so far
     * is returned.
     */
    public final Map<String, String> parseDeviceInfo(DocumentFile infoFile) {
        Map<String, String> info = new HashMap<>();
        info.put("deviceName", "");
        info.put("deviceSoftVersion", "");
        info.put("deviceMac", "");
        if (infoFile == null || !infoFile.exists()) {
            return info;
        }
        try {
            InputStream in = appContext.getContentResolver().openInputStream(infoFile.getUri());
            if (in == null) {
                return info;
            }
            StringBuilder content = new StringBuilder();
            byte[] buffer = new byte[4096];
            int read;
            try {
                while ((read = in.read(buffer)) != -1) {
                    content.append(new String(buffer, 0, read));
                }
            } finally {
                in.close();
            }

            String[] lines = content.toString().split("\\r?\\n");
            for (String line : lines) {
                String trimmed = line.trim();
                String lower = trimmed.toLowerCase(Locale.ROOT);
                if (lower.startsWith("device name:")) {
                    info.put("deviceName", trimmed.substring("device name:".length()).trim());
                } else if (lower.startsWith("firmmware version:")) {
                    info.put("deviceSoftVersion", trimmed.substring("firmmware version:".length()).trim());
                } else if (lower.startsWith("mac:")) {
                    info.put("deviceMac", trimmed.substring("mac:".length()).trim());
                }
            }
        } catch (Exception e) {
            Log.e("UPushHelper", "parseDeviceInfo error", e);
        }
        return info;
    }

    public final void startPicker(Intent intent, Result result) {
        // Adds three boolean extras and grant flags to whatever intent launchFilePicker built
        // before it is started.
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.provider.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.content.extra.FANCY", true);
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        );
        try {
            // The reply is stored before starting, so onActivityResult can find it under
            // REQUEST_DIRECTORY. If the start throws, for example because no app can handle the
            // intent, the held reply is cleared and the failure goes back at once.
            pendingResult = result;
            activity.startActivityForResult(intent, REQUEST_DIRECTORY);
        } catch (Exception e) {
            pendingResult = null;
            Map<String, Object> res = new HashMap<>();
            res.put("success", false);
            res.put("message", "打开文件管理器失败：" + e.getMessage());
            result.success(res);
        }
    }

    /**
     * Chooses where the tree picker opens. With onlyOTG on Q and above it tries, in order, a USB
     * volume from StorageManager and then a removable volume found through the app's external
     * directories. When neither is found, or onlyOTG is false, or the device is below Q, it opens
     * the generic tree picker; outside the Huawei family on O and above that picker starts at the
     * shared "storage" tree.
     */
    public final void launchFilePicker(Result result, boolean onlyOTG) {
        if (activity == null) {
            Map<String, Object> response = new HashMap<>();
            response.put("success", false);
            response.put("message", "当前无可用Activity，无法打开文件管理器");
            result.success(response);
            return;
        }

        // Saved again here so the value matches the picker actually opened, including when called
        // straight from openFileManager.
        pendingOnlyOtg = onlyOTG;
        boolean isHuaweiFamily = isHarmonyOS() || isHuaweiDevice();

        if (onlyOTG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageVolume usbVolume = findUsbVolume();
            if (usbVolume != null) {
                startPicker(createVolumeIntent(usbVolume, isHuaweiFamily), result);
                return;
            }

            String volumeId = findRemovableVolumeId();
            if (volumeId != null) {
                Log.i("UPushHelper", "通过应用外部目录识别到可移动卷: " + volumeId);
                startPicker(createOpenTreeIntent(volumeId), result);
                return;
            }

            // Huawei-family devices with no visible removable volume fall through to the generic
            // picker with no initial location.
            if (isHuaweiFamily) {
                Log.w("UPushHelper", "StorageManager未暴露可移动卷，改用系统文件选择器根目录");
            }
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (!isHuaweiFamily && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(
                    DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/tree/storage")
            );
        }
        startPicker(intent, result);
    }
}
