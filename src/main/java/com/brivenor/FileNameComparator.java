package com.brivenor;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {

  /**
   * Directories sort before files, and names compare case-insensitively within each group.
   */
  public int compare(File s, File t1) {
    if (s.isDirectory()) {
      if (t1.isDirectory()) {
        return s.getName().compareToIgnoreCase(t1.getName());
      } else {
        return -1;
      }
    } else {
      if (t1.isDirectory()) {
        return 1;
      } else {
        return s.getName().compareToIgnoreCase(t1.getName());
      }
    }
  }
}
