/*
 * Wraps a SectionEntity as an event and writes its key, space key and content into a JSON object.
 * A null entity gives an empty object.
 */
package net.renveno.confluence.skin.core.event;

import ch.ixdenor.confluence.commons.event.AbstractIxdenorEvent;

import com.google.gson.JsonObject;

import net.renveno.confluence.skin.core.macros.sections.dao.SectionEntity;

public class SectionUpdatedEvent extends AbstractIxdenorEvent<SectionEntity> {

    public SectionUpdatedEvent(SectionEntity eventObject) {
        super(eventObject);
    }

    @Override
    public JsonObject getJsonData(SectionEntity eventObject) {
        JsonObject jsonObject = new JsonObject();

        if (eventObject != null) {
            // The entity's key is exported under the name "sectionKey", not "key".
            jsonObject.addProperty("sectionKey", eventObject.getKey());
            jsonObject.addProperty("spaceKey", eventObject.getSpaceKey());
            jsonObject.addProperty("content", eventObject.getContent());
        }

        return jsonObject;
    }
}
