/*
 * Writes alert subscriptions and their per-attribute criteria rows to the database through named
 * SQL statements run by the inherited SQLUtil and connection. persistAlertSubscriptions decides
 * for each map entry whether to insert or update, writing the criteria rows first and the
 * subscription row second. On update, the old criteria rows are deleted and inserted again rather
 * than changed in place. setAlertSubscriptionsForOtherUsers wipes the criteria and subscription
 * rows of a list of users, then copies the same subscription map to each user under fresh ids.
 * Each SQLException is wrapped in a WarrantyException with ErrorCode.SQL_ERROR, and each statement
 * is closed in a finally block.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscription;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponent;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponentAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// persistence of EI alert subscriptions: store, update, delete
public class EIAlertSubscriptionWriter extends DomainObjectHandler {

	/**
	 * Both arguments go to DomainObjectHandler, which hands them back through getSQLUtil and
	 * getSqlConnection for every statement below.
	 */
	public EIAlertSubscriptionWriter(SQLUtil sqlUtil, Connection dbx) {
		super(sqlUtil, dbx);
	}

	/**
	 * Each key is a subscription and its value is its list of criteria components; a null list
	 * writes no criteria rows. userUniqueName becomes the owner of inserted rows and appears in
	 * error messages.
	 */
	public void persistAlertSubscriptions(
			Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> subscriptions,
			String userUniqueName) throws WarrantyException {
		
		Set keys = subscriptions.keySet();
		for ( Iterator keyIterator = keys.iterator(); keyIterator.hasNext(); ) {
			EIAlertSubscription userSubcription = (EIAlertSubscription)keyIterator.next();
			List<EIAlertSubscriptionComponent> subscriptionComponents = subscriptions.get(userSubcription);
			// A subscription with no modification date has never been stored, so it is inserted;
			// any date means an existing row is updated.
			boolean doInsert = (userSubcription.getSubscriptionModDate() == null);

			ID subscriptionId = userSubcription.getSubscriptionId();
			// A new subscription gets a freshly generated id and the id on the object is ignored;
			// an update keeps the object's own id.
			if(doInsert){
				subscriptionId = IDHelper.newEISubscriptionId();
			}

			// Criteria are written before the subscription row on both paths; an exception stops
			// the loop, and entries after the failing one are not processed.
			persistSubscriptionComponent(subscriptionId,subscriptionComponents, doInsert);

			persistSubscription(subscriptionId, userSubcription,userUniqueName, doInsert);
		}
	}
	
	
	/**
	 * subscriptionId is used only on the insert path; updateSubscription reads the id from the
	 * object, which is the same value when doInsert is false.
	 */
	private void persistSubscription(ID subscriptionId,EIAlertSubscription userSubcription, String userUniqueName, boolean doInsert) throws WarrantyException {
		
		if(doInsert){
			insertSubscription(subscriptionId, userSubcription, userUniqueName);
		}else{
			updateSubscription(userSubcription, userUniqueName);
		}
		
	}

	
	/**
	 * An update changes only the active flag, the modification date and the e-mail flag. The
	 * category, run group fields and owner set at insert are left as they are. Booleans are stored
	 * as Y or N, and the date is the current time.
	 */
	private void updateSubscription(EIAlertSubscription userSubcription,
			String userUniqueName) throws WarrantyException {
		Statement stmt = null;
		try{
			ID subscriptionId = userSubcription.getSubscriptionId();
			String isActive = (userSubcription.isSubscriptionActive()?"Y":"N");
			Date modDate = new Date();
			
			String sendEmail = (userSubcription.isSubscriptionEmailNotification()?"Y":"N");
				
			// The array order must match the placeholders of the statement stored under this key,
			// with the subscription id last.
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(),  "userdl.update.subscription", new Object[] {
					isActive, modDate,  sendEmail,
					subscriptionId}, null, null, false);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Problem updating subscription for user : " + userUniqueName, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	
	/**
	 * Writes a full subscription row: the id, active flag, current time, e-mail flag, the alert
	 * category's metadata name as type, the run group id, name and description, and the owning
	 * user. A null alert category throws a NullPointerException before any SQL runs.
	 */
	private void insertSubscription(ID subscriptionId, EIAlertSubscription userSubcription, String userUniqueName) throws WarrantyException {
		Statement stmt = null;
		try {
			
			String isActive = (userSubcription.isSubscriptionActive()?"Y":"N");
			Date modDate = new Date();
			
			String sendEmail = (userSubcription.isSubscriptionEmailNotification()?"Y":"N");
			String type = userSubcription.getRunGroupAlertCategory().getMetadataName();
			
			ID runGroupId = userSubcription.getRunGroupId();
			String name = userSubcription.getRunGroupName();
			String desc = userSubcription.getRunGroupDescription();
			
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.insert.subscription", new Object[] {
					subscriptionId, isActive, modDate, sendEmail,
					type, runGroupId, name, desc, userUniqueName}, null, null, false);
		} catch (SQLException e) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Problem inserting subscription for user : " + userUniqueName, e);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	

	/**
	 * Replace-on-update: for an existing subscription, every criteria row for the id is deleted
	 * first and then the given components are inserted, so a component the caller dropped
	 * disappears. A null list after an update leaves the subscription with no criteria.
	 */
	private void persistSubscriptionComponent(ID subscriptionId, List subscriptionComponents, boolean doInsert) throws WarrantyException {
		boolean doUpdate = !doInsert;
		
		if (doUpdate){
			deleteSubscriptionComponent(subscriptionId);
		}
		
		if (subscriptionComponents != null) {
			insertSubscriptionComponent(subscriptionId,subscriptionComponents);
		}
	}

	/**
	 * Removes every criteria row for one subscription id. It overloads the user-list variant below
	 * by parameter type.
	 */
	private void deleteSubscriptionComponent(ID subscriptionId) throws WarrantyException {
		//delete all the criteria set based on this subscription
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "userdl.delete.subscription_details",
					new Object[] { subscriptionId }, null, null, false);
		} catch (SQLException sqle) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Problem deleting subscription component for subscription id : "	+ subscriptionId, sqle);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}
	
	/**
	 * Removes the subscription rows of all listed users in one statement. The users list is passed
	 * together with a second SQL key rather than as ordinary statement parameters.
	 */
	private void deleteSubscription(List<UserIdentity> users) throws WarrantyException {
		//delete all the subscription based on the user identity  
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection()
					, "userdl.delete.users.subscription"
					, null//parms
					, "userdl.where.users.subscription"//sql key
					, new Object[] { users }
					, false);
		} catch (SQLException sqle) {
			throw new WarrantyException(ErrorCode.SQL_ERROR,"Problem deleting subscriptions  for users : "	+ users, sqle);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}

	/**
	 * The same pattern as deleteSubscription(List), but for criteria rows;
	 * deleteAlertSubscriptions calls it before deleteSubscription.
	 */
	private void deleteSubscriptionComponent(List<UserIdentity> users) throws WarrantyException {
		//delete all the criteria set based on the user identity  
		Statement stmt = null;
		try {
			stmt = getSQLUtil().executePreparedStatement(getSqlConnection()
					, "userdl.delete.users.subscription_details"
					, null //parms
					, "userdl.where.users.subscription_details"//sql key
					, new Object[] { users }
					, false);
		} catch (SQLException sqle) {
			throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem deleting subscription component for users : " + users, sqle);
		} finally {
			getSQLUtil().closeStatement(stmt);
		}
	}



	@SuppressWarnings("unchecked")
	private void insertSubscriptionComponent(ID subscriptionId, List<EIAlertSubscriptionComponent>  subscriptionComponents) throws WarrantyException {
		
		try {
			// One row is written for each attribute of each component, not one per component, and
			// the component's sequence number is stored as the component id shared by its
			// attributes. Example: two components with three and two input fields give five rows.
			for (int compIndex = 0; compIndex < subscriptionComponents.size(); compIndex++) {
				EIAlertSubscriptionComponent subscriptionComponent = subscriptionComponents.get(compIndex);
				List inputFields = subscriptionComponent.getInputFields();
				for (int index = 0; index < inputFields.size(); index++) {
					EIAlertSubscriptionComponentAttribute attribute = (EIAlertSubscriptionComponentAttribute) inputFields.get(index);
					// Only the first variable id of an attribute is stored; an empty id list
					// throws IndexOutOfBoundsException here.
					ID variableId = (ID) attribute.getVariableIds().get(0);
					String variableName = attribute.getName();
					String variableLabel = attribute.getLabel();
					StringBuffer	buffer = getVariableValues(attribute);
					String variableValues = buffer.toString();
					String exclude_flag = (attribute.getExclusionFlag()?"Y":"N");
					Integer componentId = new Integer(subscriptionComponent.getSeqNo());

					Statement stmt = null;
					// Each row uses its own statement, closed in finally before the next one. The
					// SQLException is rethrown so the outer handler wraps it with the subscription
					// id, and the remaining attributes are not written.
					try {
						stmt = getSQLUtil().executePreparedStatement(
								getSqlConnection(), 
								"userdl.insert.subscription_details",
								new Object[] { subscriptionId, variableId , variableName, variableLabel, variableValues,
								exclude_flag, componentId },
								null, null,false);
					} catch (SQLException e) {
						throw e;
					} finally {
						getSQLUtil().closeStatement(stmt);
					}
				}
			}
		} catch (SQLException e){
			throw new WarrantyException(ErrorCode.SQL_ERROR,
					"Problem inserting subscription component for subscription id : " + subscriptionId, e);
		}
	}


	@SuppressWarnings("unchecked")
	private StringBuffer getVariableValues(EIAlertSubscriptionComponentAttribute attribute) {
		List inputFieldValues = attribute.getCurrentValues();
		StringBuffer buffer = new StringBuffer();
		int fieldSize = inputFieldValues.size();
		for (int fieldIndex = 0; fieldIndex < fieldSize; fieldIndex++) {
			InputFieldValue value = (InputFieldValue) inputFieldValues.get(fieldIndex);
			buffer.append(value.getActualValue());
			if(fieldIndex+1 < fieldSize){
				buffer.append(",");
			}
		}
		return buffer;
	}

	/**
	 * Replaces the alert subscriptions of the given users with the given subscriptions
	 * @throws WarrantyException 
	 */
	public void setAlertSubscriptionsForOtherUsers(
			Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> subscriptions, List<UserIdentity> users) throws WarrantyException {
		//delete the current alert subscriptions for the users being persisted
		deleteAlertSubscriptions(users);
		
		// Each listed user gets a copy of every subscription in the map under a new id per user,
		// so 3 users and 2 subscriptions give 6 subscription rows. The user's internal
		// representation is stored as the owning user name.
		for (int index = 0; index < users.size(); index++) {
			UserIdentity identity = users.get(index);
			insertAlertSubscriptionsForOtherUsers(subscriptions,identity.getInternalRep());//one by one for now, needs optimization
		}
	}

	
	/**
	 * Criteria rows go first, then subscription rows, and both are selected by the users list
	 * rather than by subscription id.
	 */
	private void deleteAlertSubscriptions(List<UserIdentity> users) throws WarrantyException{
		deleteSubscriptionComponent(users);
		deleteSubscription(users);
	}

	
	/**
	 * Insert-only counterpart of persistAlertSubscriptions: the modification date is ignored and
	 * each entry gets a newly generated id, so the same map can be stored for several users
	 * without reusing ids.
	 */
	private void insertAlertSubscriptionsForOtherUsers(Map<EIAlertSubscription, List<EIAlertSubscriptionComponent>> subscriptions, String userUniqueName) throws WarrantyException{
		Set keys = subscriptions.keySet();
		for ( Iterator keyIterator = keys.iterator(); keyIterator.hasNext(); ) {
			EIAlertSubscription userSubcription = (EIAlertSubscription)keyIterator.next();
			List<EIAlertSubscriptionComponent> subscriptionComponents = subscriptions.get(userSubcription);
			ID subscriptionId = IDHelper.newEISubscriptionId();
			
			if (subscriptionComponents != null) {
				insertSubscriptionComponent(subscriptionId,subscriptionComponents);
			}
			insertSubscription(subscriptionId, userSubcription, userUniqueName);
		}
	}
}
