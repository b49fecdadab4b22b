package ch.ixdenor.confluence.commons.event;

import ch.ixdenor.commons.git.GitFilenameAware;
import ch.ixdenor.commons.git.GitRepositoryState;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Event publisher for Confluence, which will handle specific vs. generic handling of event.
 */
@Component
public class IxdenorEventPublisher implements GitFilenameAware {
	
	private static final String SYSTEM_GENERIC_EVENTS_DISABLED = "ixdenorGenericEventsDisabled";
	/**
	 * Evaluated once at class load. Any non-blank value of the environment variable or system
	 * property disables generic events, even "false". Later changes have no effect.
	 */
	private static final Boolean GENERIC_EVENTS_DISABLED = 
			StringUtils.isNotBlank(System.getenv(SYSTEM_GENERIC_EVENTS_DISABLED)) ||
			StringUtils.isNotBlank(System.getProperty(SYSTEM_GENERIC_EVENTS_DISABLED));
	
	private Logger logger = Logger.getLogger(IxdenorEventPublisher.class);
	
	private String versionEventHandling;

    @ComponentImport
    private EventPublisher eventPublisher;

    @Autowired
    public IxdenorEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * This method will publish to specific listeners, and additionally publish the event
     * properties as a general event.<br/>
     * The following properties will be added to the event:<br/>
     * <ul>
     * <li>versionEventHandling - The build version of this plugin</li>
     * </ul>
     * @param event the event to publish
     */
    public void publish(IxdenorEvent event) {
    	// Specific handling
    	eventPublisher.publish(event);
    	// Generic handling (properties)
        publishGeneralEvent(event);
    }
    
    /**
     * Additionally publishes the event properties as a general event, unless generic events
     * are disabled by environment variable or system property.
     * The event will be published with additional properties:<br/>
     * <ul>
     * <li>versionEventHandling - The build version of this plugin</li>
     * </ul>
     * @param event the event whose properties are published
     */
    private void publishGeneralEvent(IxdenorEvent event) {
    	// The specific event has already been published; only the properties copy is skipped.
    	if (GENERIC_EVENTS_DISABLED) {
        	return;
        }
    	Properties eventProperties = event.getProperties();
    	// Null properties skip generic publishing without any log output.
    	if (eventProperties != null) {
    		// The version is added before publishing so listeners see it, and the debug log shows
    		// the enhanced set.
    		enhanceProperties(eventProperties);
        	eventPublisher.publish(eventProperties);
        	logGeneralEventProperties(eventProperties);
    	}
    }
    
    public void enhanceProperties(Properties eventProperties) {
    	String version = getVersion();
    	// Properties does not accept null values
    	if (version != null) {
    		eventProperties.setProperty("versionEventHandling", version);
    	}
    }

	@Override
	public String getGitPropertiesName() {
		return "ch.ixdenor.confluence.commons-confluence";
	}
		
    private void logGeneralEventProperties(Properties eventProperties) {
		if (logger.isDebugEnabled()) {
			// The hash tags each line so that the lines of one event can be grouped in the debug
			// log.
			int hash = eventProperties.hashCode();
			for(String key : eventProperties.stringPropertyNames()) {
				logger.debug("["+hash+"|"+key + "] " + eventProperties.getProperty(key));
			}
		}
    }
    
    private String getVersion() {
    	// The version is loaded lazily and cached. If loading fails or yields null, it is tried
    	// again on the next call.
    	if (versionEventHandling == null) {
	    	GitRepositoryState gitRepositoryState = null;
	    	try {
	    		gitRepositoryState = GitRepositoryState.getGitRepositoryState(IxdenorEventPublisher.class, this);
	    	} catch (IOException ex) {
	    		// An IO failure is only logged. The version is then omitted instead of failing the
	    		// publish.
	    		logger.error(ex);
	    	}
	    	if (gitRepositoryState != null) {
	    		versionEventHandling = gitRepositoryState.getBuildVersion();
	    	}
    	}
    	return versionEventHandling;
    }

}
