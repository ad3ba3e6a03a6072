// Stand-in for the client host's Windows file calls: the read-only attribute over POSIX permissions.
package com.seldevia.ucf.client.util.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class UCFWinJNI
{
  public static UCFWinJNI getInstance()
  {
    return s_instance;
  }

  /**
   * Bit 1 (read-only) is set when the owner may not write the file; -1 when it can't be read.
   */
  public int getFileAttributes(String path)
  {
    try
    {
      return Files.getPosixFilePermissions(Paths.get(path)).contains(PosixFilePermission.OWNER_WRITE) ? 0 : READ_ONLY;
    }
    catch (IOException e)
    {
      return INVALID_FILE_ATTRIBUTES;
    }
  }

  /**
   * Takes the owner's write permission away when bit 1 (read-only) is set, else gives it; false
   * when that fails.
   */
  public boolean setFileAttributes(String path, int attributes)
  {
    Path file = Paths.get(path);
    try
    {
      Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file);
      if ((attributes & READ_ONLY) != 0)
        permissions.remove(PosixFilePermission.OWNER_WRITE);
      else
        permissions.add(PosixFilePermission.OWNER_WRITE);
      Files.setPosixFilePermissions(file, permissions);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  private static final int READ_ONLY = 1;
  private static final int INVALID_FILE_ATTRIBUTES = -1;

  private static final UCFWinJNI s_instance = new UCFWinJNI();
}
