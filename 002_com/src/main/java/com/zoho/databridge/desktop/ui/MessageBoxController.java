/*
 * Controls a small message window. setError fills the header and message text, and either the
 * close button or the close icon shuts the Stage that holds the clicked control.
 */
package com.zoho.databridge.desktop.ui;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MessageBoxController {

    @FXML
    private AnchorPane overviewPane = new AnchorPane();

    @FXML
    private Text header = new Text();

    @FXML
    private ImageView closeMessagebox;

    @FXML
    private Text message = new Text();

    @FXML
    private Button closeBtn= new Button();

    public void setError(String headerVal, String messageVal){
        header.setText(headerVal);
        message.setText(messageVal);
    }

    /**
     * Both close handlers find the window through the event source's scene. This one accepts any
     * Node, while the mouse handler expects an ImageView.
     */
    public void closeMessageBoxByButton(ActionEvent actionEvent) {
        Stage currentStage = (Stage) ((Node) actionEvent.getSource()).getScene().getWindow();
        currentStage.close();
    }

    public void closeMessageBox(MouseEvent mouseEvent) {
        Stage currentStage = (Stage) ((ImageView) mouseEvent.getSource()).getScene().getWindow();
        currentStage.close();
    }
}
