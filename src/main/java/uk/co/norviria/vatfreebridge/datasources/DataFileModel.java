/*
 * Common contract for the CSV and spreadsheet sources: load from properties, fill box maps, expose
 * lines of cells, report an error and give cell references. Its static and default helpers convert
 * between column numbers and letters and turn cell text into numbers.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.util.List;
import java.util.Properties;

public interface DataFileModel {

    /**
     * Takes a 1-based column number: 1 gives A, 26 gives Z and 27 gives AA. Two letters reach only
     * 676, which is YZ, and anything beyond returns ?+.
     */
    static String getColumnTitle(int i) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        if (i < 0) return "?-";
        if (i == 0) return "";

        int major = (i - 1) / 26;
        if (major == 0) return "" + chars.charAt(i - 1);
        else if (major < 26) {
            int minor = (i - 1) % 26;
            return "" + chars.charAt(major - 1) + chars.charAt(minor);
        }

        return "?+";            //out of range
    }

    void reloadProperties(Properties props);

    String populateBoxes(List<BoxesMap> boxesMaps);

    int getLineCount();

    int getColumnCount();

    List<String> getCellsInLine(int lineIndex);

    /**
     * Keeps only digits, signs, points and exponent letters, and rejects text where these make up
     * half or less of the non-space characters. For example, £1,234.50 keeps 1234.50, seven of
     * nine characters, giving 1234.5, while abc1 gives null. Text that still fails to parse, such
     * as 1-2, also gives null.
     */
    default Double parseValue(String txt) {
        if (txt.isEmpty()) return null;
        // The word none, in any case, counts as zero.
        if (txt.trim().equalsIgnoreCase("none")) return 0D;

        try {
            long wsCount = txt.chars().filter(Character::isWhitespace).count();
            String cleanText = txt.chars()
                    .filter(value -> "0123456789-+.eE".indexOf(value) >= 0)
                    .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                    .toString();
            long nonWSCount = txt.length() - wsCount;
            if (cleanText.length() <= (nonWSCount / 2)) return null;

            return Double.parseDouble(cleanText);
        } catch (NumberFormatException ignore) {}

        return null;
    }

    default int getColumnIndex(String title) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        if (title.isEmpty() || title.length() > 2) return -1;

        int result = chars.indexOf(title.charAt(0));
        if (result < 0) return -1;

        if (title.length() > 1) {
            int minor = chars.indexOf(title.charAt(1));
            if (minor < 0) return -1;
            // Works as the inverse of getColumnTitle, but 0-based and uppercase only: A gives 0,
            // AA gives 26 and BC gives 54. Lowercase titles, or titles longer than two letters,
            // give -1.
            result = (26 * (result + 1)) + minor;
        }

        return result;
    }

    String getError();


    String getCellReference(int line, int col);

    default boolean isSheetDataSource() {
        return (this instanceof SheetDataFile);
    }

    boolean hasAnyValidRangeNames();
}
