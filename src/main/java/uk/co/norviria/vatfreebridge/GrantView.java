/*
 * Opens a modal window, placed at the given coordinates and sized from the model's preferred
 * dimensions. The window shows a Browser loaded with the authorization request URI for the
 * read:vat and write:vat scopes, above a right-aligned Cancel button that closes it. show returns
 * only after the window closes.
 */
package uk.co.norviria.vatfreebridge;

import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class GrantView {
    private final AppModel model;

    GrantView(AppModel model) {
        this.model = model;
    }

    void show(double x, double y) {
        
        Stage newStage = new Stage();
        newStage.setX(x);
        newStage.setY(y);
        
        String uri = model.getAuthRequestLocationUri("read:vat write:vat");
        
        Browser browser = new Browser(model, uri, newStage);
        Button closeButt = new Button ("Cancel");
          closeButt.setOnMouseClicked(event -> newStage.close());
        HBox closeButBar = new HBox(closeButt);
        closeButBar.setAlignment(Pos.BASELINE_RIGHT);     
        VBox vlo = new VBox(browser, closeButBar);
        vlo.setFillWidth(true);
        vlo.setSpacing(10);
        VBox.setVgrow(browser, Priority.ALWAYS);
            
        Rectangle2D prefDim = model.getPreferredDimensions (1000, 1000);
        int w = (int) prefDim.getWidth();
        int h = (int) prefDim.getHeight();
        
        Scene scene = new Scene (vlo, w, h);

        newStage.setScene (scene);
        // Modality has to be set before the stage is first shown, so this must stay ahead of
        // showAndWait, which blocks the caller until the window closes.
        newStage.initModality(Modality.APPLICATION_MODAL); 
        newStage.setTitle("Grant VAT MTD Authority");
        newStage.showAndWait();  
    }
}
