// Stands in for the host: under Robolectric the user's environment lists no external storage
// folder, so Environment.isExternalStorageManager() fails where a device answers. Like a device,
// this shadow lists the external storage directory as the user's first one. Registered in
// src/test/resources/robolectric.properties.
package stubs;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.Environment$UserEnvironment", isInAndroidSdk = false)
public class ShadowUserStorage {
  @Implementation
  protected File[] getExternalDirs() {
    return new File[] { Environment.getExternalStorageDirectory() };
  }
}
