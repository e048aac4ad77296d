// Stands in for the host: Robolectric's shadow of libcore.io.Linux follows symbolic links in
// lstat, never reports a missing path and does nothing on rename, unlike a device. This shadow
// gives SafeFiles the device's answers from java.nio: lstat without following links (ENOENT when
// missing) and rename by Files.move. Registered in src/test/resources/robolectric.properties.
package stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {

  @Implementation
  @Override
  protected StructStat lstat(String path) throws ErrnoException {
    BasicFileAttributes attributes;
    try {
      attributes = Files.readAttributes(Paths.get(path), BasicFileAttributes.class,
          LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException missing) {
      throw new ErrnoException("lstat", OsConstants.ENOENT);
    } catch (IOException error) {
      throw new ErrnoException("lstat", OsConstants.EIO);
    }
    int type = attributes.isSymbolicLink() ? OsConstants.S_IFLNK
        : attributes.isDirectory() ? OsConstants.S_IFDIR : OsConstants.S_IFREG;
    long seconds = attributes.lastModifiedTime().toMillis() / 1000;
    // Only the type, size and times come from the file: device, inode, owner and group are always
    // 0 and permissions always 0644, and sockets or pipes count as regular files, unlike a
    // device's lstat.
    return new StructStat(0, 0, type | 0644, 1, 0, 0, 0, attributes.size(), seconds, seconds,
        seconds, 4096, (attributes.size() + 511) / 512);
  }

  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    Path source = Paths.get(oldPath);
    try {
      Files.move(source, Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (NoSuchFileException missing) {
      throw new ErrnoException("rename", OsConstants.ENOENT);
    } catch (IOException error) {
      throw new ErrnoException("rename", OsConstants.EIO);
    }
  }
}
