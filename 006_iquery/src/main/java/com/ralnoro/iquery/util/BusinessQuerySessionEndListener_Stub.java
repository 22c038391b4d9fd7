/*
 * A client-side RMI stub for RemoteSessionContextStateChangedListener that forwards
 * contextStateChanged calls to a remote object through its RemoteRef. The reflected Method is
 * looked up once during class initialization; if that lookup fails, loading the class fails with
 * NoSuchMethodError.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.services.session.RemoteSessionContextStateChangedListener;
import com.ralnoro.services.session.SessionContextStateChangedEvent;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class BusinessQuerySessionEndListener_Stub extends RemoteStub implements RemoteSessionContextStateChangedListener {
    private static final long serialVersionUID = 2;

    private static Method $method_contextStateChanged_0;

    static {
	try {
	    $method_contextStateChanged_0 = RemoteSessionContextStateChangedListener.class.getMethod("contextStateChanged", new Class[] {SessionContextStateChangedEvent.class});
	} catch (NoSuchMethodException e) {
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }

    public BusinessQuerySessionEndListener_Stub(RemoteRef $ref) {
	super($ref);
    }

    public void contextStateChanged(SessionContextStateChangedEvent $param_SessionContextStateChangedEvent_1) throws RemoteException {
	try {
	  // The long argument is the method hash the RMI runtime uses to identify the remote method.
	  // It must match what the server side expects.
	  ref.invoke(this, $method_contextStateChanged_0, new java.lang.Object[] {$param_SessionContextStateChangedEvent_1}, -8726471793441949249L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    // RuntimeException and RemoteException pass through unchanged. Any other checked exception
	    // is wrapped, because the interface declares only RemoteException.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

}
