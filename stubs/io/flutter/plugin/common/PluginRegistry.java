// Stand-in for Flutter's PluginRegistry (no engine is served here): the activity-result and
// permission-result callbacks.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Flutter's version also declares new-intent listeners.
 */
public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
