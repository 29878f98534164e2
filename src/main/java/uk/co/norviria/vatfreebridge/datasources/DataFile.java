/*
 * Parses spreadsheet-style cell names such as Sheet1!$B$3 into a sheet name and a zero-based row
 * and column. It also sorts file names by extension into Excel, unsupported or CSV. The row and
 * column parsers first strip the sheet prefix and dollar signs and uppercase the name, and they
 * return -1 for anything they cannot read.
 */
package uk.co.norviria.vatfreebridge.datasources;

class DataFile {

    static String getSheetName(String cellName) {
        if (cellName.contains("!")){
            // Sheet1!B3 gives Sheet1; the sheet part keeps its original case and spaces.
            return cellName.substring(0, cellName.indexOf('!'));
        }
        else return "";      //no sheet in cell name
    }

    static int getRow(String cellName) {
        String name = cleanName(cellName);
        if (name.length() == 0) return -1;

        int result = 0;

        for (char c : name.toCharArray()) {
            if (Character.isDigit(c)) {
                // Digits build the one-based row number; a letter met after a non-zero number ends
                // the parse with -1.
                result = result * 10 + (c - '0');
            }
            else if (result > 0) return -1;     //non numeric after number initialised
        }

        // B3 gives 2 and $C$10 gives 9; a name with no row number, such as B, gives -1.
        return result - 1;
    }

    static int getCol(String cellName) {
        String name = cleanName(cellName);
        if (name.length() == 0) return -1;

        int result = -1;
        for (char c : name.toCharArray()) {
            // The first digit ends the column part, so AB3 gives 27.
            if (Character.isDigit(c)) return result;

            int k = c - 'A';
            // Any character other than A to Z before the digits, such as an underscore, gives -1.
            if (k < 0 || k >= 26) return -1;

            if (result < 0) {
                result = k;
            }
            else {
                // Columns count like spreadsheet letters: A is 0, Z is 25, AA is (0 + 1) * 26 + 0
                // = 26, and AB is 27.
                result = (result + 1) * 26 + k;
            }
        }
        return result;
    }

    private static String cleanName(String cellName) {
        String name = cellName.trim().toUpperCase();
        if (name.contains("!")) name = name.substring(name.indexOf('!') + 1);

        StringBuilder result = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c != '$') result.append(c);
        }

        return result.toString();
    }


    public static Boolean isExcelExtension(String filename) {
        String fname = filename.toLowerCase();
        return (fname.endsWith(".xls") || fname.endsWith(".xlsx") || fname.endsWith(".xlsm"));
    }

    public static Boolean isInvalidExtension(String filename) {
        String fname = filename.toLowerCase();

        return (fname.endsWith(".ods") ||
                fname.endsWith(".xlm") ||
                fname.endsWith(".fods") ||
                fname.endsWith(".pdf") ||
                fname.endsWith(".numbers") ||
                fname.endsWith(".numbers-tef")
               );
    }

    public static Boolean isCSVFile(String filename) {
        // Anything not matched by the two lists counts as CSV, including .txt or a name with no
        // extension.
        return (!(isExcelExtension(filename) || isInvalidExtension(filename)));
    }

}
