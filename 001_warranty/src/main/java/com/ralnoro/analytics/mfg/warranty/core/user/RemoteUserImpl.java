/*
 * Serves the remote user interface by building one command per call and running it with execute.
 * Login history is the command's result cast to List. Log-on and log-off both use
 * AuditLogonCommand and differ only in the boolean flag passed.
 */
package com.ralnoro.analytics.mfg.warranty.core.user;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.RemoteUserInterface;

import java.util.List;

public class RemoteUserImpl
    implements RemoteUserInterface
{
    private static final long serialVersionUID = 0x4040;



    public List getLoginHistory(SessionInfo si)
        throws WarrantyException
    {
        List history = null;
        FetchLogonHistoryCommand cmd = new FetchLogonHistoryCommand(si);
        history = (List)cmd.execute();
        return history;
    }



    public void auditLogOff(SessionInfo si)
        throws WarrantyException
    {
        // false records a log-off; auditLogOn passes true to the same command.
        AuditLogonCommand cmd = new AuditLogonCommand(si, false);
        cmd.execute();
        return;
    }



    public void auditLogOn(SessionInfo si)
        throws WarrantyException
    {
        AuditLogonCommand cmd = new AuditLogonCommand(si, true);
        cmd.execute();
        return;
    }
}
