/*
 * Base for Confluence events that carry a typed payload and can flatten themselves into
 * Properties. The properties hold the concrete class name and the event timestamp. They also hold
 * the serialized JSON returned by the subclass's getJsonData, when that returns an object.
 */
package ch.ixdenor.confluence.commons.event;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.google.gson.JsonObject;

import java.util.Properties;

public abstract class AbstractIxdenorEvent<T> extends ConfluenceEvent implements IxdenorEvent<T> {
	
	protected static String PROPERTY_FIELD_CLASS = "emitter";
	protected static String PROPERTY_FIELD_DATA = "jsonData";
	protected static String PROPERTY_FIELD_TIME = "timestamp";
	
	private T eventObject;

	public AbstractIxdenorEvent(T object) {
		super(object);
		this.eventObject = object;
	}
	
	@Override
	public Properties getProperties() {
		Properties payload = new Properties();
		payload.setProperty(PROPERTY_FIELD_CLASS, getEventClass());
		// Properties only holds strings, so the timestamp is stored as its decimal text.
		payload.setProperty(PROPERTY_FIELD_TIME, getTimestamp()+"");
		// A null payload, or a null JSON result, leaves the jsonData entry out entirely.
		if (eventObject != null) {
			JsonObject jsonData = getJsonData(eventObject);
			if (jsonData != null) {			
				payload.setProperty(PROPERTY_FIELD_DATA, jsonData.toString());
			}
		}
		return payload;
	}
	
	public String getEventClass() {
		return this.getClass().getName();
	}
	
	public T getEventObject() {
		return this.eventObject;
	}
	
}
