package uk.co.norviria.vatfreebridge.datasource;

class DataFile {

  String getSheetName(String cellName) {
    if (cellName.contains("!")) {
      return cellName.substring(0, cellName.indexOf('!'));
    }
    return "";
  }

  /**
   * Returns the zero-based row of a reference such as "$B$12" (11), or -1 when the cleaned name is
   * empty.
   */
  int getRow(String cellName) {
    String name = cleanName(cellName);

    if (name.length() == 0) {
      return -1;
    }

    int result = 0;
    for (char c : name.toCharArray()) {
      if (Character.isDigit(c)) {
        result *= 10;
        result += c - '0';
      } else if (result > 0) {
        return -1; // number already started above
      }
    }

    return result - 1; // need zero based
  }

  /**
   * Returns the zero-based column: "A" is 0, "Z" 25, "AA" 26. Stops at the first digit; any
   * non-letter gives -1.
   */
  int getCol(String cellName) {
    String name = cleanName(cellName);

    if (name.length() == 0) {
      return -1;
    }

    int result = -1;
    for (char c : name.toCharArray()) {
      if (Character.isDigit(c)) {
        return result; // assume number follows characters
      }

      int k = c - 'A';
      if (k < 0 || k >= 26) {
        return -1;
      }

      if (result < 0) {
        result = k;
      } else {
        // Bijective base 26: "AA" is (0+1)*26+0 = 26, "BA" is (1+1)*26+0 = 52.
        result++; // offset because end zero instead of A
        result *= 26;
        result += k;
      }
    }
    return result;
  }

  /**
   * Upper-cases, drops any "Sheet!" prefix and strips every '$', so "sheet1!$c$3" becomes "C3".
   */
  private String cleanName(String cellName) {
    String name = cellName.trim().toUpperCase();
    if (name.contains("!")) {
      name = name.substring(name.indexOf('!') + 1);
    }

    StringBuilder result = new StringBuilder();
    for (char c : name.toCharArray()) {
      if (c != '$') {
        result.append(c);
      }
    }

    return result.toString();
  }

}
