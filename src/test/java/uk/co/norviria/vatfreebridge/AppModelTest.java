/*
 * JUnit tests of AppModel's account store and settings, checked through the UI and after a reload.
 * Each test starts from freshAppModel, adds accounts with addAccount and then inspects the model
 * that reloadedAppModel returns, so the assertions cover what was saved as well as what is in
 * memory. UI work runs on the FX thread through fx, which hands back the value its lambda returns.
 */
package uk.co.norviria.vatfreebridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.norviria.vatfreebridge.TestSupport.addAccount;
import static uk.co.norviria.vatfreebridge.TestSupport.freshAppModel;
import static uk.co.norviria.vatfreebridge.TestSupport.fx;
import static uk.co.norviria.vatfreebridge.TestSupport.reloadedAppModel;

import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import uk.co.norviria.vatfreebridge.datasources.SettingsPanel;

class AppModelTest {

    @Test
    void firstUseSettingsRefuseBadNumbersAndStoreTheAccount() throws Exception {
        AppModel firstUse = freshAppModel();
        addAccount(firstUse, "Existing", "123456782");
        VatModel blank = VatModel.createVatModel(firstUse, "");
        // The panel is built for a blank account, as on first use, while one account already
        // exists, so the duplicate check has something to find.
        SettingsPanel panel = fx(() -> new SettingsPanel(firstUse, blank, new Stage()));
        Parent root = fx(() -> panel.getPanel(false));
        List<TextField> fields = root.lookupAll(".text-field").stream()
                .filter(node -> node instanceof TextField).map(node -> (TextField) node).toList();
        // The VAT number field is the second text field; the first, filled in later, takes the
        // name.
        TextField vrnField = fields.get(1);
        Text vrnError = (Text) root.lookupAll("Text").stream()
                .filter(node -> node instanceof Text && ((Text) node).getText().startsWith("Not a valid")).findFirst().orElseThrow();
        Button save = (Button) root.lookupAll(".button").stream()
                .filter(node -> node instanceof Button && ((Button) node).getText().equals("Save")).findFirst().orElseThrow();

        // 123456789 fails the number check, 123 4567 82 is refused as a duplicate because
        // isNewAccount ignores spaces, and 123 4567 27 is accepted and enables Save.
        String invalid = fx(() -> enterVrn(vrnField, vrnError, "123456789"));
        assertEquals("Not a valid UK VAT Number!", invalid);
        assertTrue(save.isDisabled());
        assertEquals("Duplicate account!", fx(() -> enterVrn(vrnField, vrnError, "123 4567 82")));
        assertTrue(save.isDisabled());
        assertEquals("", fx(() -> enterVrn(vrnField, vrnError, " 123 4567 27 ")));
        assertFalse(save.isDisabled());

        fx(() -> {
            fields.get(0).setText("Acme Ltd");
            TestSupport.click(save);
            return null;
        });
        assertTrue(panel.isChanged());
        // Without the existing account this is first use, where the added account becomes active.
        firstUse.deleteAccount("123456782");
        firstUse.addActiveAccount(panel.getVatModel());

        VatModel stored = reloadedAppModel().getActiveAccount();
        assertEquals("Acme Ltd", stored.getName());
        // The stored number keeps its inner spaces but loses the outer ones that were typed.
        assertEquals("123 4567 27", stored.getVatNumber());
    }

    /**
     * Sets the text and fires the field's action, then returns the error text if that Text is
     * visible, or an empty string if it is hidden.
     */
    private static String enterVrn(TextField vrnField, Text vrnError, String vrn) {
        vrnField.setText(vrn);
        vrnField.fireEvent(new ActionEvent());
        return vrnError.isVisible() ? vrnError.getText() : "";
    }

    @Test
    void accountsAreFoundAgainAndDeletingTheActiveOneActivatesAnother() throws Exception {
        AppModel appModel = freshAppModel();
        assertTrue(appModel.isEmpty());
        addAccount(appModel, "Alpha", "123456782");
        addAccount(appModel, "Beta", "234 567 847");
        // Adding a second account leaves the first one active until the user selects another.
        assertEquals("Alpha", appModel.getActiveAccount().getName());
        // 2345 678 47 is the stored 234 567 847 with different spacing, so it is not new.
        assertTrue(appModel.isNewAccount("345678912"));
        assertFalse(appModel.isNewAccount("2345 678 47"));

        AppModel restarted = reloadedAppModel();
        assertEquals(2, restarted.getAccounts().size());
        assertEquals("Alpha", restarted.getActiveAccount().getName());
        // A fresh VatModel with Beta's number replaces the stored one, and the saved choice makes
        // a reload pick Beta.
        restarted.setActiveAccount(VatModel.createVatModel(restarted, "234 567 847"));
        assertEquals("Beta", reloadedAppModel().getActiveAccount().getName());

        // Deleting the active Beta makes the first remaining account, Alpha, active, removes
        // Beta's file and saves Alpha as the choice.
        restarted.deleteAccount("234 567 847");
        assertEquals("Alpha", restarted.getActiveAccount().getName());
        assertFalse(Files.exists(restarted.getPropertyFilePath("234 567 847")));
        AppModel afterDelete = reloadedAppModel();
        assertEquals(1, afterDelete.getAccounts().size());
        assertEquals("Alpha", afterDelete.getActiveAccount().getName());
    }

    @Test
    void manageAccountsSelectTakesOnlyARealAccount() throws Exception {
        AppModel appModel = freshAppModel();
        addAccount(appModel, "Alpha", "123456782");
        addAccount(appModel, "Beta", "234 567 847");
        ManageAccountsView view = new ManageAccountsView(appModel);
        // show is queued with runLater, and the window is then found by its title.
        Platform.runLater(() -> view.show(0, 0));
        Stage stage = TestSupport.window("Manage Accounts");
        TableView<?> table = (TableView<?>) stage.getScene().getRoot().lookup(".table-view");
        Button select = (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> node instanceof Button && ((Button) node).getText().equals("Select")).findFirst().orElseThrow();
        // no row, then the blank placeholder row: the dialog stays open and nothing is chosen
        for (int row : new int[]{-1, 2}) {
            fx(() -> {
                table.getSelectionModel().clearSelection();
                table.getSelectionModel().select(row);
                TestSupport.click(select);
                return null;
            });
            assertTrue(fx(stage::isShowing));
            assertFalse(view.isSaved());
        }
        fx(() -> {
            // Row 1 holds Beta, the second account added.
            table.getSelectionModel().clearAndSelect(1);
            TestSupport.click(select);
            return null;
        });
        assertFalse(fx(stage::isShowing));
        assertTrue(view.isSaved());
        assertEquals("Beta", view.getActiveAc().getName());
    }

    @Test
    void settingsAreSavedOnTheAccount() throws Exception {
        AppModel appModel = freshAppModel();
        VatModel vatModel = addAccount(appModel, "Alpha", "123456782");
        vatModel.setName("Alpha Trading");
        vatModel.setFlatRateScheme(true);
        vatModel.setVatYearStartDate(TestSupport.YEAR_START.minusYears(1));
        // Changes made on the active account object are written by saveActiveAccountProperties and
        // must survive a reload.
        appModel.saveActiveAccountProperties();

        VatModel stored = reloadedAppModel().getActiveAccount();
        assertEquals("Alpha Trading", stored.getName());
        assertTrue(stored.isFlatRateScheme());
        assertEquals(TestSupport.YEAR_START.minusYears(1), stored.getVatYearStart());
    }

    @Test
    void bulletinIsShownUntilItsVersionIsRead() throws Exception {
        AppModel appModel = freshAppModel();
        // With nothing read yet the version passed is 0; the bulletin is also newer than 2, and
        // the reload below expects its version to be 3.
        UpdateChecker.InfoLinkData bulletin = appModel.getBulletinData(appModel.getLastReadBulletinVersion());
        assertNotNull(bulletin);
        assertEquals("Bulletin text", bulletin.getInfoDescription());
        assertNotNull(appModel.getBulletinData(2));
        appModel.saveLastReadBulletinVersion(bulletin.getInfoVersion());

        AppModel restarted = reloadedAppModel();
        assertEquals(3, restarted.getLastReadBulletinVersion());
        // 3 is not above 3, so the bulletin already read is no longer offered.
        assertNull(restarted.getBulletinData(restarted.getLastReadBulletinVersion()));
    }

    @Test
    void aboutViewStopNaggingChoiceLasts() throws Exception {
        AppModel appModel = freshAppModel();
        assertFalse(appModel.isStopNagging());
        AboutView aboutView = fx(() -> new AboutView(appModel));
        fx(() -> {
            // fire toggles the check box and runs its action, which saves the setting at once.
            aboutView.stopNaggingCB.fire();
            return null;
        });
        assertTrue(reloadedAppModel().isStopNagging());
        // A new AboutView reads the saved setting into its check box.
        AboutView again = fx(() -> new AboutView(reloadedAppModel()));
        assertTrue(again.stopNaggingCB.isSelected());
    }
}
