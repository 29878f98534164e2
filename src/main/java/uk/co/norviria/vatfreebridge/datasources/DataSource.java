/*
 * Picks and builds the data source model for the file named in the properties. Excel files open
 * through SheetDataFile and get a four-quarter or single-return model according to the sheet's
 * data type. Other files are read as CSV into a single-return model, unless their extension is
 * listed as unsupported. An encrypted workbook makes the method ask for a password and try again
 * until the file opens or the user cancels. A blank file name or a cancel gives a single-return
 * model built from the properties alone.
 */
package uk.co.norviria.vatfreebridge.datasources;

import java.util.Optional;
import java.util.Properties;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;

import org.apache.poi.EncryptedDocumentException;

public class DataSource {

    public enum DataSourceType {SINGLE_RETURN, FOUR_QUARTERS, UNKNOWN}

    public static DataSourceModel createDataSource(Properties props) {
        DataSourceModel dsModel;
        String filename =  props.getProperty("company.inputDataFile", "");

        if (!filename.isBlank()) {
            String password = "";
            // The first attempt uses an empty password; a null from the prompt ends the loop.
            while (password != null) {
                try {
                    if (DataFile.isExcelExtension(filename)) {
                        SheetDataFile sdf = new SheetDataFile(filename, password);
                        if (sdf.getDataType() == DataSourceType.FOUR_QUARTERS) {
                            dsModel = new DataSourceModelQuarters(props, sdf);
                        } else {
                            dsModel = new DataSourceModelSingle(props, sdf);
                        }
                        // Boxes are filled right after the model is built, so the returned model
                        // already holds values or errors.
                        sdf.populateBoxes(dsModel.getBoxMaps());
                    } else if (DataFile.isCSVFile(filename)) {
                        CSVFileModel csvFileModel = new CSVFileModel(props);
                        dsModel = new DataSourceModelSingle(props, csvFileModel);
                        csvFileModel.populateBoxes(dsModel.getBoxMaps());
                    } else {
                        dsModel = new DataSourceModelSingle(props);
                        // The unsupported case still returns a model, carrying this message as its
                        // map-level error.
                        dsModel.getBoxMaps().get(0).setErrorMsg("File type not supported. Please Save As .xls format");
                    }

                    return dsModel;
                } catch (EncryptedDocumentException ex) {
                    // If the new password also fails with this exception, the user is asked again;
                    // OK with an empty field retries with an empty password.
                    password = promptForPassword(filename);
                }
            }
        }

        return new DataSourceModelSingle(props);
    }

    private static String promptForPassword(String filename) {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Enter Password");
        dialog.setHeaderText("Password for " + filename);

        // Set the button types
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Create the password label and field
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("Password");

        grid.add(new Label("Password:"), 0, 0);
        grid.add(passwordField, 1, 0);

        dialog.getDialogPane().setContent(grid);

        // Request focus on the password field by default.
        Platform.runLater(passwordField::requestFocus);

        // Convert the result when the OK button is clicked
        dialog.setResultConverter(dialogButton -> {
            // Only OK returns the text; Cancel, or closing the window, returns null, which stops
            // the retry loop.
            if (dialogButton == ButtonType.OK) {
                return passwordField.getText();
            }
            return null;
        });

        Optional<String> result = dialog.showAndWait();
        return result.orElse(null);
    }
}
