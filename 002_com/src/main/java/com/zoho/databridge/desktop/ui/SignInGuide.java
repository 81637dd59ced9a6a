/*
 * Fills a sign-in guide screen. setUrlTextField sets the heading, shows a verification URL in the
 * text field and builds five instruction paragraphs from localized messages. Each message is split
 * on "<b>", and its pieces become styled Text nodes, with the second piece shown in bold.
 * handleCopy puts the shown URL on the system clipboard and confirms with a dialog, while closeApp
 * ends the whole process. urlTextField and heading must already be assigned before setUrlTextField
 * runs, because it writes to both directly.
 */
package com.zoho.databridge.desktop.ui;

import com.zoho.databridge.desktop.i18n.I18NAPI;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class SignInGuide {

    public TextField urlTextField;

    /**
     * The step flows start empty, and setSteps only ever appends children. Run configureSteps once
     * per screen, or each step's text appears again.
     */
    public TextFlow step1 = new TextFlow();

    public TextFlow step2 = new TextFlow();

    public TextFlow step3 = new TextFlow();

    public TextFlow step4Part1 = new TextFlow();

    public TextFlow step4Part2 = new TextFlow();

    public Label heading;

    public void setUrlTextField(String verificationUrl) {
        setHeading();
        urlTextField.setText(verificationUrl);
        configureSteps();
    }

    public void handleCopy(ActionEvent actionEvent) {
        String urlToCopy = urlTextField.getText();
        // Null or empty text skips both the clipboard write and the confirmation dialog.
        if (urlToCopy != null && !urlToCopy.isEmpty()) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(urlToCopy);
            clipboard.setContent(content);
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Copy to Clipboard");
            alert.setHeaderText(null);
            alert.setContentText("URL copied to clipboard!");
            // showAndWait blocks this handler until the user closes the dialog.
            alert.showAndWait();
        }
    }

    public void configureSteps() {
        setSteps(step1, I18NAPI.g("zdbge.new.signin.step.one"));
        setSteps(step2, I18NAPI.g("zdbge.new.signin.step.two"));
        setSteps(step3, I18NAPI.g("zdbge.new.signin.step.three"));
        setSteps(step4Part1, I18NAPI.g("zdbge.new.signin.step.four.one"));
        setSteps(step4Part2, I18NAPI.g("zdbge.new.signin.step.four.two"));
    }

    public void setSteps(TextFlow textFlowContent, String message) {
        // Example: "Open <b>the page" splits into "Open " at index 0, which gets the normal style,
        // and "the page" at index 1, which gets bold. Any pieces at index 2 or higher use the
        // normal style again.
        String[] parts = message.split("<b>");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            Text txt = new Text(part);
            txt.setStyle(i == 1 ? "-fx-font-size: 14px; -fx-fill: #000000; -fx-font-weight: bold;" : "-fx-font-size: 14px; -fx-fill: #000000;");
            textFlowContent.getChildren().add(txt);
        }
    }

    public void setHeading() {
        heading.setText(I18NAPI.g("zdbge.new.signin.step.head"));
    }

    public void closeApp(MouseEvent mouseEvent) {
        // Terminates the whole JVM with status 0, not just this window.
        System.exit(0);
    }

}
