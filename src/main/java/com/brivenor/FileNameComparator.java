/*
 * Orders directories before files, and within each group by name ignoring case, so a folder "b"
 * precedes "A.jpg" and "a.jpg" ties with "A.JPG".
 */
package com.brivenor;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator<File> {

  public int compare(File lhs, File rhs) {
    if (lhs.isDirectory()) {
      if (rhs.isDirectory()) {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
      } else {
        return -1;
      }
    } else {
      if (rhs.isDirectory()) {
        return 1;
      } else {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
      }
    }
  }
}
