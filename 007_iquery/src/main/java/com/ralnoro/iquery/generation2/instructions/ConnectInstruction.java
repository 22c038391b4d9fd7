/*
 * Holds the settings for one connection (host, type, port, user id and password) as strings and
 * renders them as a Connection XML element. The values can come from the full constructor, from
 * the setters, or from a Properties map through setAttributes. The execute method opens no
 * connection and only writes a debug log line in which the password is masked.
 */
package com.ralnoro.iquery.generation2.instructions;

import com.ralnoro.iquery.util.Logger;

import java.util.Properties;

public class ConnectInstruction extends AbstractInstruction {
    /**
     * The key for type is lowercase while the others are capitalised, and Properties lookups match
     * keys exactly, so setAttributes needs "type" but "Host", "Port" and so on.
     */
    protected static final String TYPE = "type";
    protected static final String HOST = "Host";
    protected static final String PORT = "Port";
    protected static final String USERID = "Userid";
    protected static final String PASSWORD = "Password";

    protected String m_strHost;
    protected String m_strType;
    protected String m_strPort;
    protected String m_strUserid;
    protected String m_strPassword;
    
    public ConnectInstruction() {  
    }

    public ConnectInstruction(String host, String type, String port, String userid, String password) {
        m_strHost = host;
        m_strType = type;
        m_strPort = port;
        m_strUserid = userid;
        m_strPassword = password;
    }

    public String generateXML() {
        StringBuffer xml = new StringBuffer();
        // Type is written as an attribute of the element, and each remaining field becomes a child
        // value; a null field is concatenated as the text "null".
        xml.append("<Connection id=\"" + getID() + "\" type=\"" + m_strType + "\">");
        xml.append(_generateValue(HOST, m_strHost));
        xml.append(_generateValue(PORT, m_strPort));
        xml.append(_generateValue(USERID, m_strUserid));
        xml.append(_generateValue(PASSWORD, m_strPassword));                
        xml.append("</Connection>");
        return xml.toString();
    }

    public void execute() {
        if (Logger.isDebugEnabled(this)) {
            // The password field is never printed here; asterisks stand in its place.
            Logger.debug("Executing ConnectInstruction. Server = " + m_strHost + ", type = " + m_strType + ", port = " + m_strPort
                        + ", userid = " + m_strUserid + ", password = ********", this);
        }
    }

    public String getHost() {
        return m_strHost;
    }

    public void setHost(String host) {
        m_strHost = host;
    }

    public String getType() {
        return m_strType;
    }

    public void setType(String type) {
        m_strType = type;
    }
    
    public String getPort() {
        return m_strPort;
    }

    public void setPort(String port) {
        m_strPort = port;
    }
    
    
    public String getUserid() {
        return m_strUserid;
    }

    public void setUserid(String userid) {
        m_strUserid = userid;
    }
    
    public String getPassword() {
        return m_strPassword;
    }

    public void setPassword(String password) {
        m_strPassword = password;
    }
    
    public void setAttributes(Properties p) {
      // Every field is overwritten, so a key absent from p resets that field to null, and a
      // non-String value makes the cast throw ClassCastException.
      m_strHost = (String) p.get(HOST);
      m_strType = (String) p.get(TYPE);
      m_strPort = (String) p.get(PORT);
      m_strUserid = (String) p.get(USERID);
      m_strPassword = (String) p.get(PASSWORD);      
    }
}
