package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.UserAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Populates the UserAttributes table, which holds the user's resolved user ID and directory name.
 *
 * <p>
 * The refresh user attributes command registers the user ID in the user attributes table if it
 * does not exist, using the default user attributes for values that are not set.
 *
 */
public class RefreshUserAttributesCommand extends BaseCommand {

    /**
     * Captured once at construction. preprocess looks up the metadata ID by the same unique name,
     * read again from getSessionInfo().
     */
    private String _userId;
    /**
     * Null means a stored currency code is kept unless it is empty.
     */
    private String _overrideCurrencyCode;

    public RefreshUserAttributesCommand(SessionInfo si) {
        // The same name RefreshUserAttributesTask publishes under; postprocess reads the
        // attributes back by it.
        super(si, false, false, RefreshUserAttributesTask.ITRNAME_USER_ATTRIBUTES);
        _userId = si.getUserUniqueName();
     }

    /**
     * By specifying <code>overrideCurrencyCode</code>, if the user's currency code is a NULL or empty value, then it will be set
     * using the value of this parameter. If the user's currency code is not null, then it will be overwritten with the value
     * of this parameter. Using this method will allow changing user default currency settings.
     *
     */
    public RefreshUserAttributesCommand(SessionInfo si, String overrideCurrencyCode) {
        super(si, false, false, RefreshUserAttributesTask.ITRNAME_USER_ATTRIBUTES);
        _userId = si.getUserUniqueName();
        _overrideCurrencyCode = overrideCurrencyCode;
     }

    @Override
    protected List<TaskInterface> preprocess() throws WarrantyException {
        final ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();
        SessionInfo si = getSessionInfo();
        String personName = si.getUserUniqueName();
        // Added before the refresh task, which fails when no person metadata ID is present among
        // the inter-task results.
        FetchPersonMetadataIdTask fetchMetaTask = new FetchPersonMetadataIdTask(null, personName);
        tasks.add(fetchMetaTask);

        RefreshUserAttributesTask refreshUserAttrsTask = null;
        if ( _overrideCurrencyCode != null) {
            refreshUserAttrsTask = new RefreshUserAttributesTask(si, _userId, _overrideCurrencyCode);
        } else {
            refreshUserAttrsTask = new RefreshUserAttributesTask(si, _userId, null);
        }
        tasks.add(refreshUserAttrsTask);
        return tasks;
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        UserAttributes userAttrs = null;
        try {
            // Make the user's name and display name available through the in-memory cache.
            SystemValueInMemoryCache.instance().insertUserNameDisplayNamePair(getSessionInfo().getUserUniqueName(), getSessionInfo().getUserDisplayName());
            userAttrs = (UserAttributes)job.getInterTaskResult(RefreshUserAttributesTask.ITRNAME_USER_ATTRIBUTES);
            // Missing attributes become an IllegalStateException, which is then wrapped, so
            // callers see only WarrantyException.
            if ( userAttrs == null ) {
                throw new IllegalStateException("Failed to find user attributes for user "+getSessionInfo().getUserUniqueName());
            }
            return userAttrs;
        } catch (Exception e) {
            throw new WarrantyException("Failed to retrieve user attributes", e);
        }
    }

}
