package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.DataSecurityInterface;
import com.ralnoro.services.session.SessionContextInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enumerated type, for the different supported Broker types.
 * 
 */
public enum BrokerTypes {

	/**
	 * 
	 * Generic Restricted Access Security Broker Implementation
	 */
	ERROR_LOADING_BROKER_INFO {
		// Builds a RestrictedAccessBrokerImpl for the given session.
		@Override
		DataSecurityInterface newDataSecurityBroker(SessionContextInterface session) throws MetadataException {
			return new RestrictedAccessBrokerImpl(session);
		}
	},

	/**
	 * OMA Table Extension Broker
	 */
	OMA_TABLE_EXTENSION_BROKER {
		@Override
		DataSecurityInterface newDataSecurityBroker(SessionContextInterface session) throws MetadataException {
			return new OMATableExtensionBroker(session);
		}
	},

	/**
	 * HCM Solution Event Broker
	 */
	HCM_SOLUTION_EVENT_BROKER {
		@Override
		DataSecurityInterface newDataSecurityBroker(SessionContextInterface session) throws MetadataException {
			// Returns null when no solutions repository name is found for the session, so callers
			// must handle a missing broker.
			DataSecurityInterface broker = null;

			final String hcmRepository = HCMSolutionEventBroker.getSolutionsRepositoryName(session);
			if (hcmRepository != null) {
				_logger.debug("We are using Solutions for security, repository is not null");
				if (_logger.isDebugEnabled()) {
					_logger.debug("About to get solutions security impl, session=" + session + ", repository=" + hcmRepository);
				}
				broker = new HCMSolutionEventBroker(session, hcmRepository);
			}

			return broker;
		}
	};

	/**
	 * Log4j logger
	 */
	private static final Logger _logger = LogManager.getLogger(DataSecurityFactory.class);

	/**
	 * Constructor
	 */
	private BrokerTypes() {
	}

	/**
	 * Creates a new Data Security Broker, based on the enum value that is
	 * selected.
	 * 
	 * @param session
	 *            Session to use with the broker.
	 * @return The newly created Data Security Broker.
	 * @throws MetadataException
	 *             This exception will be thrown if a problem occurs while
	 *             creating the broker.
	 */
	abstract DataSecurityInterface newDataSecurityBroker(SessionContextInterface session) throws MetadataException;

}
