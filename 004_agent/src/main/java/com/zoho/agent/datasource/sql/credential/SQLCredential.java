/*
 * Holds the connection settings of a SQL data source as strings in the inherited credMap, each
 * under a short fixed key, so the credential can be rebuilt from a plain string map. Setters for
 * the driver class, JDBC URL, database name, type, user name and password first pass the value to
 * AgentTaskUtil.stringValidate and only then store it. Numeric and boolean settings are stored as
 * their String.valueOf text and parsed back by the getters.
 */
package com.zoho.agent.datasource.sql.credential;

import com.zoho.agent.credential.DataSourceCredential;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.util.AgentTaskUtil;

import java.util.Map;

public class SQLCredential extends DataSourceCredential {

    /**
     * Tags a new, empty credential with the SQLCredential type.
     */
    public SQLCredential (){
        super(ZROPDSConstants.CredType.SQLCredential);
    }

    /**
     * Rebuilds a credential from an existing key map, such as one filled earlier through these
     * setters.
     */
    public SQLCredential (Map<String,String> credMap){
        super(credMap);
    }

    public void setDriverClassName(String driverClassName) {
        AgentTaskUtil.stringValidate(driverClassName);
        credMap.put("dcn", driverClassName);
    }

    public void setJDBCUrl(String jdbcUrl) {
        AgentTaskUtil.stringValidate(jdbcUrl);
        credMap.put("jdbc", jdbcUrl);
    }

    public String getJDBCUrl() {
        return credMap.get("jdbc");
    }

    public String getDriverClassName() {
        return credMap.get("dcn");
    }

    /**
     * Integer.parseInt gets null if "mfs" was never set, so this throws NumberFormatException
     * instead of returning a default.
     */
    public int getMinFetchSize(){
        return Integer.parseInt(credMap.get("mfs"));
    }

    public void setMinFetchSize(int fetchSize){
        credMap.put("mfs",String.valueOf(fetchSize));
    }

    /**
     * "unt" must be set before this is called, because a missing key makes equalsIgnoreCase throw
     * NullPointerException. "TRUE" or "true" gives true, and any other text gives false.
     */
    public boolean isUserNameRequiredToGetTables(){
        if(credMap.get("unt").equalsIgnoreCase("true")){
            return true;
        }
        return false;
    }

    public void setUserNameRequiredToGetTables(boolean isRequired){
        credMap.put("unt",String.valueOf(isRequired));
    }

    /**
     * The select and sample queries are stored without stringValidate, so null or empty text is
     * accepted here.
     */
    public void setSelectQuery (String query){
        credMap.put("seq",query);
    }

    public void setSampleQuery (String query){
        credMap.put("saq",query);
    }

    public String getSelectQuery(){
        return credMap.get("seq");
    }

    public String getSampleQuery(){
        return credMap.get("saq");
    }

    public String getDbName() {
        return credMap.get("DB_NAME");
    }

    public void setDbName(String dbName) {
        AgentTaskUtil.stringValidate(dbName);
        credMap.put("DB_NAME", dbName);
    }

    public String getDbtype() {
        return credMap.get("dbd");
    }

    public void setDbtype(String dbtype) {
        AgentTaskUtil.stringValidate(dbtype);
        credMap.put("dbd", dbtype);
    }

    /**
     * Both branches of the null check give the same value, so an unset password simply reads as
     * null.
     */
    public String getPassword() {
        return credMap.get("dbpw")!=null ? credMap.get("dbpw") : null;
    }

    public void setPassword(String password) {
        AgentTaskUtil.stringValidate(password);
        credMap.put("dbpw", password);
    }

    public String getUserName() {
        return credMap.get("dbpu");
    }

    public void setUserName(String userName) {
        AgentTaskUtil.stringValidate(userName);
        credMap.put("dbpu", userName);
    }

    public void setisSSLRequired(boolean isSSLRequired) {
        credMap.put("dbl", String.valueOf(isSSLRequired));
    }

    public void setisSSHRequired(boolean isSSHRequired) {
        credMap.put("dbu", String.valueOf(isSSHRequired));
    }

    /**
     * An unset "dbl" reads as false, and Boolean.valueOf gives false for any text other than
     * "true" in any case, e.g. "yes" gives false.
     */
    public boolean isSSLRequired() {
        return credMap.get("dbl") != null ? Boolean.valueOf(credMap.get("dbl")) : false;
    }

    /**
     * Read the same way as the SSL flag, from the "dbu" key.
     */
    public boolean isSSHRequired() {
        return credMap.get("dbu") != null ? Boolean.valueOf(credMap.get("dbu")) : false;
    }
}
