/* Stand-in for the vendor's compute (workspace) server interfaces (IOM): _ILanguageEvents_1_1ImplBase, the servant base of a language events listener. The stand-in language service delivers each event as a request that invoke() dispatches. See README, "Stand-ins". */
package com.ralnoro.iom.SASEvents;

import org.omg.CORBA.ServerRequest;

public abstract class _ILanguageEvents_1_1ImplBase extends org.omg.CORBA.DynamicImplementation implements ILanguageEvents_1_1 {

	@Override
	public String[] _ids() { return new String[] { ILanguageEvents_1_1Helper.id() }; }

	/** Dispatches an event request (see {@link EventRequest}) to the event method it names. */
	@Override
	public void invoke(ServerRequest request) {
		String op = request.operation();
		Object arg = request instanceof EventRequest ? ((EventRequest) request).argument() : null;
		switch (op) {
			case "ProcStart": ProcStart((String) arg); break;
			case "SubmitComplete": SubmitComplete(((Integer) arg).intValue()); break;
			case "ProcComplete": ProcComplete((String) arg); break;
			case "DatastepStart": DatastepStart(); break;
			case "DatastepComplete": DatastepComplete(); break;
			case "StepError": StepError(); break;
			case "GlobalstmtComplete": GlobalstmtComplete((String) arg); break;
			case "GlobalstmtError": GlobalstmtError((String) arg); break;
			default: throw new org.omg.CORBA.BAD_OPERATION(op);
		}
	}

	/** One event as the language service sends it: the operation name and its one argument, if any. */
	public static final class EventRequest extends ServerRequest {
		private final String _operation;
		private final Object _argument;

		public EventRequest(String operation, Object argument) {
			_operation = operation;
			_argument = argument;
		}

		@Override
		public String operation() { return _operation; }

		public Object argument() { return _argument; }

		@Override
		public org.omg.CORBA.Context ctx() { return null; }

		@Override
		public String toString() { return _operation + (_argument == null ? "()" : "(" + _argument + ")"); }
	}
}
