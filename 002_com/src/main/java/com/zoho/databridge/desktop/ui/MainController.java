/*
 * Drives the main window after setup. It fills an overview pane and a proxy pane with localized
 * labels and agent settings, and switches between them from the tab buttons. It also handles the
 * window buttons: hover icons, minimise, close and help. Most values come from agentProps. Proxy
 * edits are written back into agentProps and persisted with setAgentConfig before DesktopMain's
 * proxy methods run. The status badge instead rereads status through getAgentConfigFromFile on
 * each call, and start time and uptime are derived from the START_TIME and status keys.
 */
package com.zoho.databridge.desktop.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.databridge.desktop.i18n.I18NAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javafx.application.HostServices;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MainController {
    /**
     * FXMLLoader assigns each annotated field whose fx:id matches, replacing the default instances
     * created here.
     */
    @FXML
    private AnchorPane overviewPane = new AnchorPane();
    @FXML
    private AnchorPane proxyPane = new AnchorPane();
    @FXML
    private AnchorPane clusterPane = new AnchorPane();
    @FXML
    private JFXButton overviewtab = new JFXButton();
    @FXML
    private JFXButton proxytab = new JFXButton();

    @FXML
    private Text pageTitle;
    @FXML
    private ImageView statusBadge;
    @FXML
    private ImageView minimiseAppBtn;
    @FXML
    private ImageView closeAppBtn;

    @FXML
    private Text signedInAs;
    @FXML
    private Text userEmail;

    @FXML
    private Text dbgeNameLabel;
    @FXML
    private Text dbgeStatusLabel;
    @FXML
    private Text dbgeUptimeLabel;
    @FXML
    private Text dbgeLastStartedLabel;

    @FXML
    private Text dbgeNameVal;
    @FXML
    private Text dbgeStatusVal;
    @FXML
    private Text dbgeUptimeVal;
    @FXML
    private Text dbgeLastStartedVal;

    @FXML
    private Text helpUsImproveTxt;
    @FXML
    private Hyperlink learnWhatisCollected;

    @FXML
    private Text proxyTitle;
    @FXML
    private JFXCheckBox useProxyCheckbox;
    @FXML
    private JFXTextField proxyHostField;
    @FXML
    private JFXTextField proxyPortField;
    @FXML
    private JFXTextField proxyUserField;
    @FXML
    private JFXPasswordField proxyPassField;

    @FXML
    private JFXButton saveProxy;
    @FXML
    private JFXButton cancelProxy;

    @FXML
    private JFXComboBox<String> selectCluster;
    @FXML
    private Label availClusterLabel;
    @FXML
    private JFXButton saveCluster;
    @FXML
    private JFXButton cancelCluster;


    /**
     * Stays null until setHostServices is called, and help dereferences it without a check.
     */
    private HostServices hostServices;

    /**
     * Fetched once when the controller is built. The overview, proxy and time methods read it, and
     * the proxy and start-time updates change it and pass it to setAgentConfig to persist.
     */
    Properties agentProps = ServerAgentConstants.getAgentConfig();

    public HostServices getHostServices() {
        return hostServices;
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    /**
     * Clears the selected style from both tab buttons; callers add it back to the chosen tab
     * afterwards.
     */
    private void resetTab(){
        overviewtab.getStyleClass().remove("selected");
        proxytab.getStyleClass().remove("selected");
    }

    /**
     * Dispatches on the fx:id of the clicked button. The overview branch relies on setOverviewData
     * to bring its pane forward and mark its tab, while the proxy branch does both itself. Any
     * other id throws, so every button wired to this handler must use one of these two ids.
     */
    public void changeTab(ActionEvent actionEvent) throws Exception {
        String selectedTab = ((JFXButton) actionEvent.getSource()).getId();
        switch(selectedTab){

            case "overview-tab":
                resetTab();
                setOverviewData();
                break;

            case "proxy-tab":
                proxyPane.toFront();
                resetTab();
                proxytab.getStyleClass().add("selected");
                setProxyData();
                break;

            default:
                throw new Exception("Unknown tab selection");
        }
    }

    private void setPageTitle(){
        pageTitle.setText(I18NAPI.g("zdbge.product.name"));
    }

    private void setTabTitle(){
        overviewtab.setText(I18NAPI.g("zdbge.tabs.overview"));
        proxytab.setText(I18NAPI.g("zdbge.tabs.proxy"));
    }

    /**
     * Boolean.parseBoolean treats a missing key, or any text other than a case-insensitive true,
     * as false, which shows Inactive with the down icon. Icons resolve against this class's
     * package.
     */
    public void updateStatusBadge(){
        boolean status = Boolean.parseBoolean(ServerAgentConstants.getAgentConfigFromFile().getProperty("status"));
        if (status) {
            dbgeStatusVal.setText("Active");
            Image img = new Image(MainController.class.getResource("up-status@3x.png").toString());
            statusBadge.setImage(img);
        } else {
            dbgeStatusVal.setText("Inactive");
            Image img = new Image(MainController.class.getResource("down-status@3x.png").toString());
            statusBadge.setImage(img);
        }
    }

    private void setOverviewLabels() {
        signedInAs.setText(I18NAPI.g("zdbge.overview.signedin.as"));

        dbgeNameLabel.setText(I18NAPI.g("zdbge.overview.dbge.name"));
        dbgeStatusLabel.setText(I18NAPI.g("zdbge.overview.dbge.status"));
        dbgeLastStartedLabel.setText(I18NAPI.g("zdbge.overview.dbge.lasttime.started"));
        dbgeUptimeLabel.setText(I18NAPI.g("zdbge.overview.dbge.uptime"));

    }

    private void setOverviewDetails(String email, String dbgeName, String dbgeUptime, String dbgeLastStarted, String dataCollectConsent) {
        userEmail.setText(email);

        dbgeNameVal.setText(dbgeName);
        updateStatusBadge();
        dbgeUptimeVal.setText(dbgeUptime);
        dbgeLastStartedVal.setText(dbgeLastStarted);

    }

    /**
     * Uptime and last start are computed at call time, so the overview shows a snapshot that does
     * not tick. The email comes from agentProps, while the display name comes from a fresh
     * getAgentConfig call.
     */
    public void setOverviewData() {
        setPageTitle();
        setTabTitle();
        updateStatusBadge();
        overviewPane.toFront();
        overviewtab.getStyleClass().add("selected");
        setOverviewLabels();
        setOverviewDetails(agentProps.getProperty("email_id"), ServerAgentConstants.getAgentConfig().getProperty("displayname"), getAgentUpTime(),
                getAgentLastStartTime(), "withoutEmail");
    }

    /**
     * Unchecking hides the fields. If a proxy is stored, Save stays visible because
     * updateProxySettings writes the checkbox state, and saving is how the proxy gets stored as
     * off.
     */
    public void proxyChecked(ActionEvent event) {
        if (((JFXCheckBox) event.getSource()).isSelected()) {
            showProxyFields();
        } else {
            hideProxyFields();
            if (Boolean.parseBoolean(agentProps.getProperty("PROXY"))) {
                saveProxy.setVisible(true);
            }
        }
    }

    private void setProxyLabels() {
        proxyTitle.setText(I18NAPI.g("zdbge.proxy.title"));
        useProxyCheckbox.setText(I18NAPI.g("zdbge.proxy.use.proxy.label"));
        proxyHostField.setPromptText(I18NAPI.g("zdbge.proxy.host.label"));
        proxyPortField.setPromptText(I18NAPI.g("zdbge.proxy.port.label"));
        proxyUserField.setPromptText(I18NAPI.g("zdbge.proxy.user.label"));
        proxyPassField.setPromptText(I18NAPI.g("zdbge.proxy.pass.label"));
        saveProxy.setText(I18NAPI.g("zdbge.proxy.save.btn"));
        cancelProxy.setText(I18NAPI.g("zdbge.proxy.cancel.btn"));
    }

    private void showProxyFields() {
        proxyHostField.setVisible(true);
        proxyPortField.setVisible(true);
        proxyUserField.setVisible(true);
        proxyPassField.setVisible(true);
        cancelProxy.setVisible(true);
        saveProxy.setVisible(true);

    }

    private void hideProxyFields() {
        proxyHostField.setVisible(false);
        proxyPortField.setVisible(false);
        proxyUserField.setVisible(false);
        proxyPassField.setVisible(false);
        cancelProxy.setVisible(false);
        saveProxy.setVisible(false);
    }

    /**
     * When useProxy is false the stored values are not copied in, so the hidden fields keep
     * whatever text they held before.
     */
    private void setProxyDetails(boolean useProxy, String proxyHost, String proxyPort, String proxyUser, String proxyPass) {
        if (useProxy) {
            useProxyCheckbox.setSelected(true);
            showProxyFields();
            proxyHostField.setText(proxyHost);
            proxyPortField.setText(proxyPort);
            proxyUserField.setText(proxyUser);
            proxyPassField.setText(proxyPass);
        } else {
            useProxyCheckbox.setSelected(false);
            hideProxyFields();
        }
    }

    /**
     * Missing keys read as null, and parseBoolean(null) is false, so an unset PROXY key shows the
     * proxy as off.
     */
    public void setProxyData() {
        setPageTitle();
        setTabTitle();
        setProxyLabels();
        setProxyDetails(
        		Boolean.parseBoolean(agentProps.getProperty("PROXY")),
        		agentProps.getProperty("PROXY_HOST"),
        		agentProps.getProperty("PROXY_PORT"),
        		agentProps.getProperty("PROXY_USERNAME"),
        		agentProps.getProperty("PROXY_PASSWORD")
                );
    }

    /**
     * Copies the checkbox state and all four field texts even when the proxy is off, and persists
     * them. DesktopMain.reInitializeProxy and then initializeProxy run only after the new values
     * are stored.
     */
    public void updateProxySettings(ActionEvent event){
    	agentProps.setProperty("PROXY",String.valueOf(useProxyCheckbox.selectedProperty().getValue()));
    	agentProps.setProperty("PROXY_HOST", proxyHostField.getText());
    	agentProps.setProperty("PROXY_PORT", proxyPortField.getText());
    	agentProps.setProperty("PROXY_USERNAME", proxyUserField.getText());
    	agentProps.setProperty("PROXY_PASSWORD", proxyPassField.getText());
    	ServerAgentConstants.setAgentConfig(agentProps);
    	DesktopMain.reInitializeProxy();
        DesktopMain.initializeProxy();

    }

    public void handleClusterCheck(ActionEvent event) {
        if (((JFXCheckBox) event.getSource()).isSelected()) {
            selectCluster.setVisible(true);
            availClusterLabel.setVisible(true);
            selectCluster.setPromptText(I18NAPI.g("zdbge.cluster.select.cluster"));
        } else {
            selectCluster.setVisible(false);
            availClusterLabel.setVisible(false);
        }
    }

    /**
     * Routes by the fx:id of the hovered ImageView. Entering swaps in the hover icon and exiting
     * restores the normal one; other ids or event types change nothing.
     */
    public void systemBtnHoverHandler(MouseEvent event) {
        String btnId = ((ImageView) event.getSource()).getId();
        if (btnId.equals("minimiseAppBtn")) {
            if (event.getEventType().equals(MouseEvent.MOUSE_ENTERED)) {
                minimiseAppBtn.setImage(getIcons("icons/minimise-hover.png"));
            } else if (event.getEventType().equals(MouseEvent.MOUSE_EXITED)) {
                minimiseAppBtn.setImage(getIcons("icons/minimise.png"));
            }
        } else if (btnId.equals("closeAppBtn")) {
            if (event.getEventType().equals(MouseEvent.MOUSE_ENTERED)) {
                closeAppBtn.setImage(getIcons("icons/close-hover.png"));
            } else if (event.getEventType().equals(MouseEvent.MOUSE_EXITED)) {
                closeAppBtn.setImage(getIcons("icons/close.png"));
            }
        }
    }

    /**
     * A missing icon makes getResource return null, and the toString call then throws a
     * NullPointerException.
     */
    private static Image getIcons(String relativePath) {
        String path = MainController.class.getResource(relativePath).toString();
        return new Image(path);
    }

    /**
     * Ends the whole JVM with status 0, not just this window.
     */
    public void closeApp(MouseEvent event) {
        System.exit(0);
    }

    public void minimiseApp(MouseEvent event) {
        Stage stage = (Stage) ((ImageView) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    /**
     * Opens the localized help URL; setHostServices must have run first.
     */
    public void help(ActionEvent event) {
        getHostServices().showDocument(I18NAPI.g("zdbge.help.url"));
    }

    /**
     * Stores the current epoch milliseconds as START_TIME, which getAgentUpTime and
     * getAgentLastStartTime read.
     */
    public void setAgentStartTime(){
        long millis = System.currentTimeMillis();
        agentProps.setProperty("START_TIME",String.valueOf(millis));
        ServerAgentConstants.setAgentConfig(agentProps);

    }

    /**
     * With no START_TIME, the current time is formatted. Otherwise an inactive status returns NA
     * before any parsing, and a non-numeric value throws NumberFormatException. The pattern gives
     * the full month name, day, four-digit year and a 12-hour time with an AM/PM marker in the
     * default time zone.
     */
    public String getAgentLastStartTime(){
        Long millis;
        if(agentProps.getProperty("START_TIME") == null){
            millis = System.currentTimeMillis();
        } else {
            if (!Boolean.parseBoolean(agentProps.getProperty("status"))) {
                return "NA";
            }
            millis = Long.parseLong(agentProps.getProperty("START_TIME"));
        }
        Date date=new Date(millis);
        DateFormat format = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");
        format.setTimeZone(Calendar.getInstance().getTimeZone());
        return format.format(date);
    }

    /**
     * Returns NA unless START_TIME exists and status is true. Elapsed time is split into days,
     * hours mod 24, minutes mod 60 and seconds mod 60; zero units are skipped, and seconds appear
     * only when nothing else was written. For example, 90,061,000 ms gives '1 days 1 hrs 1 mins',
     * and 45,000 ms gives '45 seconds'.
     */
    public String getAgentUpTime(){
        if (agentProps.getProperty("START_TIME") != null && Boolean.parseBoolean(agentProps.getProperty("status"))) {
            Long millis = Long.parseLong(agentProps.getProperty("START_TIME"));
            long totalTime = System.currentTimeMillis() - millis;
            StringBuilder upTime = new StringBuilder();
            long days = TimeUnit.MILLISECONDS.toDays(totalTime);
            long hours = TimeUnit.MILLISECONDS.toHours(totalTime) % 24;
            long mins = TimeUnit.MILLISECONDS.toMinutes(totalTime) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(totalTime) % 60;
            if (days != 0) {
                upTime.append(days).append(" days ");
            }
            if (hours != 0) {
                upTime.append(hours).append(" hrs ");
            }
            if (mins != 0) {
                upTime.append(mins).append(" mins");
            }
            if (upTime.length() <= 0) {
                upTime.append(seconds).append(" seconds");
            }
            return String.valueOf(upTime);
        }
        return "NA";
    }

    /**
     * Leaves agentProps untouched, so the stored proxy values stay until updateProxySettings runs.
     * As in proxyChecked, Save stays visible when a proxy is stored.
     */
    public void resetProxySettings(ActionEvent actionEvent) {
        useProxyCheckbox.setSelected(false);
        hideProxyFields();
        if(Boolean.parseBoolean(agentProps.getProperty("PROXY"))){
           saveProxy.setVisible(true);
        }
        DesktopMain.reInitializeProxy();

    }
}
