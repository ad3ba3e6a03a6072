/*
 * Sets a file's read-only attribute through Windows calls, so patching can write to read-only
 * documents and then restore the flag.
 */
package com.seldevia.contentanalysis.client.office.auto.impl;

import com.seldevia.ucf.client.util.impl.UCFWinJNI;

import java.io.File;

public class SetWritableFile extends File
{
  public SetWritableFile(String pathname)
  {
    super(pathname);
  }

  public boolean setWritable(boolean writable)
  {
    UCFWinJNI win32 = UCFWinJNI.getInstance();
    String filePath = getAbsolutePath();

    // Bit 1 of the Windows file attributes is the read-only flag
    int fileAttr = win32.getFileAttributes(filePath);
    boolean existingWritable = (fileAttr & 1) == 0;
    if (writable != existingWritable)
    {
      // XOR flips only the read-only bit and keeps the other attribute bits.
      fileAttr = fileAttr ^ 1;
      win32.setFileAttributes(filePath, fileAttr);
    }
    int resultFileAttr = win32.getFileAttributes(filePath);
    boolean resultWritable = (resultFileAttr & 1) == 0;
    // Re-reads the attributes, so a flag change that failed returns false.
    return (resultWritable == writable);
  }
}
