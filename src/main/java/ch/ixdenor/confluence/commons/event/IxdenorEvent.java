/*
 * Contract for events that expose their payload, their class name, a Properties view and a JSON
 * form of the payload.
 */
package ch.ixdenor.confluence.commons.event;

import com.google.gson.JsonObject;

import java.util.Properties;

public interface IxdenorEvent<T> {
	
	public T getEventObject();

	public Properties getProperties();
	
	public String getEventClass();
	
	public JsonObject getJsonData(T object);

}
