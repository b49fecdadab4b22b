/*
 * Base for the dashboard events: wraps a Dashboard and turns it into a JSON object with its id,
 * title, page id, usePage flag and remember-me cookie setting. The inline content is added only
 * when the dashboard does not use a page. The create, remove and update events inherit this
 * unchanged.
 */
package net.renveno.confluence.skin.core.event;

import ch.ixdenor.confluence.commons.event.AbstractIxdenorEvent;

import com.google.gson.JsonObject;

import net.renveno.confluence.skin.core.macros.dashboards.Dashboard;

public class AbstractDashboardEvent extends AbstractIxdenorEvent<Dashboard> {

    public AbstractDashboardEvent(Dashboard eventObject) {
        super(eventObject);
    }

    @Override
    public JsonObject getJsonData(Dashboard eventObject) {
        JsonObject jsonObject = new JsonObject();

        // A null dashboard yields an empty JSON object rather than an exception.
        if (eventObject != null) {
            jsonObject.addProperty("id", eventObject.getIdAsString());
            jsonObject.addProperty("title", eventObject.getTitle());
            jsonObject.addProperty("pageId", eventObject.getPageId());
            jsonObject.addProperty("usePage", eventObject.getUsePage());
            jsonObject.addProperty("rememberMeCookie", eventObject.getRememberMeCoockie());

            // A page-based dashboard omits its content from the payload.
            if (!eventObject.getUsePage()) {
                jsonObject.addProperty("content", eventObject.getContent());
            }
        }

        return jsonObject;
    }
}
