/*
 * Loads a user's attributes row. If the row is missing it is created from a template account's
 * attributes; if it exists, its empty fields are filled. The result is published under
 * ITRNAME_USER_ATTRIBUTES. doExecute requires the inter-task result "itrQueuingPersonMetadataId"
 * to be present. It then reads three rows: the template login, the SASTRUST login and the user's
 * own. After saving, it sets the owning job's execution context to the user's directory name. It
 * also copies the SASTRUST currency code onto the returned object. getDirectoryNameForCurrentUser
 * chooses the directory name, and deriveUserServerPath appends it to the template's server path.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.UserAttributesReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.UserAttributesWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.UserAttributes;

import java.sql.Connection;

public class RefreshUserAttributesTask extends BaseSqlTask {

    /**
     * Key under which getResultName publishes the returned UserAttributes.
     */
    public static final String ITRNAME_USER_ATTRIBUTES = "refreshUserAttributes.userAttributes";

    private String _metadataPersonName;
    private String _overrideCurrencyCode;

    /**
     * metadataPersonDisplayName is the name used to look up and create the user's row. A null
     * overrideCurrencyCode means no override.
     */
    public RefreshUserAttributesTask(SessionInfo si, String metadataPersonDisplayName, String overrideCurrencyCode) {
        super(si);
        _metadataPersonName = metadataPersonDisplayName;
        _overrideCurrencyCode = overrideCurrencyCode;
    }

    @Override
    public String getResultName() {
        return ITRNAME_USER_ATTRIBUTES;
    }

    @Override
    protected Object doExecute(Connection dbx) throws WarrantyException {
        UserAttributes userAttrs = null;
        UserAttributes sastrustUserAttrs = null;
        try {
            // The system user's unique name. It decides whether a new directory name is the fixed
            // one or a generated one.
            String systemBootupUserId = getOwningJob().getSystemUserUniqueName();
            JobInterface owningJob = getOwningJob();
            // Resolved user ID from the owning job's execution context...
            String resolvedUserId = owningJob.getExecContext().getContext().getResolvedUserId();
            // Only checked for presence. If it is absent, the whole refresh fails with a
            // WarrantyException.
            String personMetadataId = (String) getInterTaskResult("itrQueuingPersonMetadataId");
            if (personMetadataId == null) {
                throw new IllegalStateException("Failed to find person metadata ID in inter-task resutls");
            }
            UserAttributesReader userAttributesReader = new UserAttributesReader(getSQLUtil(), dbx);
            UserAttributesWriter userAttributesWriter = new UserAttributesWriter(getSQLUtil(), dbx);
            // Read default attribute setting from user account whose only job is to serve as the default
            // attribute settings for new users...
            UserAttributes defaultAttrs = userAttributesReader.readUserAttributes(Configuration.DUMMY_LOGINID_WITH_DEFAULT_ATTRIBUTES.getValue());
            // The template row must exist. Its server path must also be non-empty, or
            // deriveUserServerPath throws.
            if (defaultAttrs == null) {
                throw new IllegalStateException("Failed to find default user attributes");
            }

            // With an override, the currency replaces even a non-empty stored value. Without one,
            // the template's currency only fills an empty value. Example: stored EUR with override
            // USD gives USD; stored empty, no override, template GBP gives GBP.
            boolean overrideCurrencyCode = false;
            String currencyCodeToUse = defaultAttrs.getCurrencyCode();
            if ( _overrideCurrencyCode != null ) {
                overrideCurrencyCode = true;
                currencyCodeToUse = _overrideCurrencyCode;
            }
            // Read the sastrust user's attributes
            sastrustUserAttrs = userAttributesReader.readUserAttributes(Configuration.SASTRUST_LOGINID.getValue());

            userAttrs = userAttributesReader.readUserAttributes(_metadataPersonName);
            String directoryName = null;
            String defaultFullServerPath = null;
            // New user: directory name, template server name, currency and the derived path
            // (template path + separator + directory) are inserted as a new row.
            if ( userAttrs == null ) {
                directoryName = getDirectoryNameForCurrentUser(systemBootupUserId);
                defaultFullServerPath = deriveUserServerPath(defaultAttrs, directoryName);
                userAttrs = new UserAttributes(_metadataPersonName, resolvedUserId, directoryName, defaultAttrs.getServerName(), defaultFullServerPath, currencyCodeToUse);
                userAttributesWriter.persistUserAttributes(userAttrs);
            } else {
                // Existing user: the stored directory name is kept unless it is empty, in which
                // case one is generated.
                directoryName = userAttrs.getDirectoryName();
                if (QueueClientUtil.isEmpty(directoryName)) {
                    directoryName = getDirectoryNameForCurrentUser(systemBootupUserId);
                    userAttrs.setDirectoryName(directoryName);
                }
                // Computed on every call, but used only when the stored server path is empty.
                defaultFullServerPath = deriveUserServerPath(defaultAttrs, directoryName);
                // Verify if other attributes filled - fill in if necessary
                if (QueueClientUtil.isEmpty(userAttrs.getServerName())) {
                    userAttrs.setServerName(defaultAttrs.getServerName());
                }
                if ( QueueClientUtil.isEmpty(userAttrs.getServerPath())) {
                    userAttrs.setServerPath(defaultFullServerPath);
                }
                if (QueueClientUtil.isEmpty(userAttrs.getCurrencyCode()) || overrideCurrencyCode) {
                    userAttrs.setCurrencyCode(currencyCodeToUse);
                }
                // The resolved user ID is overwritten from the current job context on every
                // refresh, then the whole row is updated.
                userAttrs.setResolvedUserId(resolvedUserId);
                userAttributesWriter.updateUserAttributes(userAttrs);
            }
            // Since required attributes are now in place, set the user's directory name accordingly
            // in the ExecutionContext.
            directoryName = userAttrs.getDirectoryName();
            // Read back from userAttrs, so the context gets whichever directory name was kept or
            // generated.
            getOwningJob().getExecContext().overrideUserDirectoryName(directoryName);
        } catch (Exception e) {
            throw new WarrantyException("Failed to refresh user attributes", e);
        }
        // Set after the row is saved, so the SASTRUST currency code appears on the returned object
        // but not in the stored row.
        userAttrs.setsastrustCurrCode(sastrustUserAttrs.getCurrencyCode());
        return userAttrs;
    }


    private String getDirectoryNameForCurrentUser(String systemBootupUserId) {
        String directoryName;
        // Case-insensitive match with the system user gives the fixed name "00000000". Every other
        // user gets a unique identifier built with the configured directory prefix.
        if (_metadataPersonName.equalsIgnoreCase(systemBootupUserId)) {
            directoryName = "00000000";
        } else {
            directoryName = IDHelper.generateUniqueInternalIdentifier(Configuration.USER_DIRECTORY_NAME_PREFIX.getValue());
        }
        return directoryName;
    }

    private String deriveUserServerPath(UserAttributes defaultAttrs, String userDirectoryName) {
        String userServerPath = null;
        String defaultServerPath = defaultAttrs.getServerPath();
        if (QueueClientUtil.isEmpty(defaultServerPath)) {
            throw new IllegalStateException("Found an empty default server path for user attributes");
        }
        String serverTierFileSeparator = "/";
        if (defaultServerPath.indexOf(serverTierFileSeparator) == -1) {
            serverTierFileSeparator = "\\";
            if (defaultServerPath.indexOf(serverTierFileSeparator) == -1) {
                throw new IllegalStateException(
                        "Unable to determine the user attributes server tier file path separator character in ["+defaultServerPath+"]");
            }
        }
        userServerPath = defaultAttrs.getServerPath() + serverTierFileSeparator + userDirectoryName;
        return userServerPath;
    }

}
