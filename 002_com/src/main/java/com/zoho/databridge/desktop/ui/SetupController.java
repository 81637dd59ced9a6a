/*
 * Runs the first-time setup window as a subclass of MainController, sharing its host services and
 * agentProps. setData localizes labels, loads portal names from the server and shows the setup
 * pane. setupDataBridge stores the chosen portal and name, starts the agent communication server,
 * and waits on a background thread; the outcome returns to the FX thread as the summary pane or an
 * error box. setupDone then hands the stage to DesktopMain. Private fields here are separate from
 * MainController's same-named private fields, and each class's methods use their own.
 */
package com.zoho.databridge.desktop.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXRadioButton;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.databridge.desktop.controls.GeneralUtil;
import com.zoho.databridge.desktop.i18n.I18NAPI;
import com.zoho.zr.agent.communication.ZRAgentCommunicationService;

import java.util.Optional;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetupController extends MainController{

    @FXML
    private AnchorPane summaryPane = new AnchorPane();
    @FXML
    private AnchorPane setupPane = new AnchorPane();
    @FXML
    private AnchorPane loadingDatabridge = new AnchorPane();

    @FXML
    private Text pageTitle;

    @FXML
    private Text loadingText;

    @FXML
    private ImageView minimiseAppBtn;
    @FXML
    private ImageView closeAppBtn;

    @FXML
    private Text setupTitle;
    @FXML
    private Text signInTitle;

    @FXML
    private JFXCheckBox addToClusterCheck;

    @FXML
    private JFXComboBox<String> selectPortal;
    @FXML
    private Label selectPortalLabel;
    @FXML
    private TextField databridgeName;
    @FXML
    private JFXButton saveSetup;
    @FXML
    private JFXButton cancelSetup;

    @FXML
    private Text setupDoneTitle;

    @FXML
    private Text summarytitle;
    @FXML
    private Text dbgeNameLabel;
    @FXML
    private Text dbgeClusterLabel;
    @FXML
    private Text dbgeStatusLabel;
    @FXML
    private Text dbgeNameVal;
    @FXML
    private Text dbgeStatusVal;
    @FXML
    private Text helpUsImproveTxt;
    @FXML
    private JFXCheckBox autoStartCheck;
    @FXML
    private Hyperlink learnWhatisCollected;
    @FXML
    private JFXRadioButton withEmail;
    @FXML
    private JFXRadioButton withoutEmail;
    @FXML
    private JFXRadioButton dontSend;
    @FXML
    private ToggleGroup anonymityChoice;
    @FXML
    private JFXButton doneSummary;

    private HostServices hostServices;

    private static final String MODULE = "Setup";
    /**
     * Config key for the name-uniqueness flag; showSetupResult resets it to true after a
     * rejection.
     */
    private static final String ISDATABRIDGENAMEUNIQUE = "isDatabridgeNameUnique";

    /**
     * Also passes the value to MainController, so the inherited getHostServices used by setupDone
     * and help returns it.
     */
    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
        super.setHostServices(hostServices);
    }

    private void setPageTitle(){
        pageTitle.setText(I18NAPI.g("zdbge.product.name"));
    }

    public void closeApp(MouseEvent event) {
        System.exit(0);
    }

    /**
     * Portal and display name are written into the object getAgentConfig returns, then persisted
     * with setAgentConfig. The handler returns once the wait thread starts, and the flow continues
     * in showSetupResult.
     */
    public void setupDataBridge(ActionEvent event) throws Exception {
        ServerAgentConstants.getAgentConfig().setProperty("portal_name",selectPortal.getValue());
        ServerAgentConstants.getAgentConfig().setProperty("displayname",databridgeName.getText());
        ServerAgentConstants.setAgentConfig(ServerAgentConstants.getAgentConfig());
        ZRAgentCommunicationService zrComService = new ZRAgentCommunicationService();
        zrComService.startServer(new String[]{});
        // Polls every 2000 ms off the FX thread. It stops only when the agent id stops being
        // "ZOHOREPORTS" or the uniqueness flag turns false; the result is shown on the FX thread.
        Thread wait = new Thread(() -> {
            while("ZOHOREPORTS".equals(ServerAgentConstants.getMonAgentID())&& isDatabridgeNameUnique()){
                GeneralUtil.delay(2000, MODULE);
            }
            Platform.runLater(this::showSetupResult);
        }, "SetupWait");
        // As a daemon, this polling thread does not keep the JVM alive on exit.
        wait.setDaemon(true);
        wait.start();
    }

    /**
     * A rejected name shows the error and sets the flag back to true. The poll loop needs that
     * value, so the next attempt polls again.
     */
    private void showSetupResult() {
        if(isDatabridgeNameUnique()){
            setUpFinishingPage();
        }else {
            DesktopMain desktopMainObj = new DesktopMain();
            desktopMainObj.showMessageBox(I18NAPI.g("zdbge.databridge.name.exception"),I18NAPI.f("zdbge.databridge.name.exception.message",databridgeName.getText()));
            ServerAgentConstants.getAgentConfig().setProperty(ISDATABRIDGENAMEUNIQUE,"true");
        }
    }

    /**
     * The status text comes from the inherited agentProps, while the name is read through
     * getAgentConfig.
     */
    private void setUpFinishingPage() {
        summaryPane.toFront();
        setSummaryLabels();
        setSummaryData(ServerAgentConstants.getAgentConfig().getProperty("displayname"), Boolean.parseBoolean(agentProps.getProperty("status")) ? "Active" : "Inactive", "withEmail");
    }

    /**
     * Blocks until the alert closes and returns the button chosen, or empty if closed without one.
     * The content goes into a scrollable text area in the expandable section. Must be called on
     * the FX thread.
     */
    private Optional<ButtonType> messageBox(Alert.AlertType alertType, String header, String content) {
        Alert alert = new Alert(alertType);
        alert.setHeaderText(header);
        alert.getDialogPane().setExpandableContent(new ScrollPane(new TextArea(content)));
        return alert.showAndWait();
    }

    /**
     * A missing key defaults to true, so the flag stops the poll only once it holds some other
     * value.
     */
    private boolean isDatabridgeNameUnique(){
        return Boolean.parseBoolean(ServerAgentConstants.getAgentConfig().getProperty(ISDATABRIDGENAMEUNIQUE, "true"));
    }

    /**
     * The autostart box is checked every time the summary is filled.
     */
    private void setSummaryData(String databridgeName,String status, String dataCollectConsent) {
        dbgeNameVal.setText(databridgeName);
        dbgeStatusVal.setText(status);
        autoStartCheck.setSelected(true);
    }

    private void setSummaryLabels(){
        setupDoneTitle.setText(I18NAPI.g("zdbge.setupsummary.title"));
        summarytitle.setText(I18NAPI.g("zdbge.setupsummary.subtitle"));
        dbgeNameLabel.setText(I18NAPI.g("zdbge.overview.dbge.name"));
        dbgeStatusLabel.setText(I18NAPI.g("zdbge.overview.dbge.status"));
        autoStartCheck.setText(I18NAPI.g("zdbge.overview.dbge.autostart"));
        doneSummary.setText(I18NAPI.g("zdbge.setupsummary.done"));
    }

    public void minimiseApp(MouseEvent event) {
        Stage stage = (Stage) ((ImageView) event.getSource()).getScene().getWindow();
        stage.setIconified(true);
    }

    private void setSetupPageLabels(){
        setupTitle.setText(I18NAPI.g("zdbge.setup.title"));
        signInTitle.setText(I18NAPI.f("zdbge.setup.main.text"));
        selectPortalLabel.setText(I18NAPI.g("zdbge.setup.portal"));
        databridgeName.setPromptText(I18NAPI.g("zdbge.overview.dbge.name"));
        saveSetup.setText(I18NAPI.g("zdbge.setup.btn"));
    }

    /**
     * getPortalsList makes a network call; if it throws, the setup pane is not brought forward and
     * the loader keeps its previous state.
     */
    public void setData() throws Exception {
        setSetupPageLabels();
        setPageTitle();
        setPortalsList();
        setupPane.toFront();
        loadingDatabridge.setVisible(false);
    }

    /**
     * The URL joins host.url, scope_name and the list path with slashes, and a missing property
     * becomes the text null. The response must hold portalsetting.portal as an array of objects
     * with PORTAL_NAME, otherwise org.json throws JSONException. An empty array gives an empty
     * list.
     */
    public ObservableList<String> getPortalsList() throws Exception {
        String url = ServerAgentConstants.getAgentConfig().getProperty("host.url") + "/" + ServerAgentConstants.getAgentConfig().getProperty("scope_name") + "/portalsetups/list_portals";
        String response = AgentDSInterfaceUtil.getAgentDSInterface().getAgentResultUploader().sendRequestToService(url, new JSONObject(), "GET");
        JSONArray portalsArray = new JSONObject(response).getJSONObject("portalsetting").getJSONArray("portal");
        ObservableList<String> portalsList = FXCollections.observableArrayList();
        for (int i = 0; i < portalsArray.length(); i++) {
            portalsList.add(portalsArray.getJSONObject(i).getString("PORTAL_NAME"));
        }
        return portalsList;
    }

    public void setPortalsList() throws Exception {
        selectPortal.setItems(getPortalsList());
    }

    /**
     * Shows the loader first, then gives DesktopMain the current stage, the host services and this
     * controller.
     */
    public void setupDone(ActionEvent e) throws Exception {

        loadingDatabridge.toFront();
        loadingDatabridge.setVisible(true);
        Stage currentStage = (Stage) ((Node) e.getSource()).getScene().getWindow();
       DesktopMain desktopMainObj = new DesktopMain();
        desktopMainObj.launchDesktopUI(currentStage,getHostServices(),this);

    }

    public void handleAutoStartCheck() {

    }

    /**
     * Brings the loader to the front and makes it visible again, because hideLoader also
     * hides it.
     */
    public void showLoader() {
        loadingDatabridge.toFront();
        loadingDatabridge.setVisible(true);
    }

    /**
     * Sends the loader behind its siblings and hides it.
     */
    public void hideLoader() {
        loadingDatabridge.toBack();
        loadingDatabridge.setVisible(false);
    }


}
