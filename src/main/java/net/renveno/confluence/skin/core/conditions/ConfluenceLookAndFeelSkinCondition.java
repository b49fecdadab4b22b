/*
 * Decides whether a web fragment shows by asking whether the skin of the current design uses the
 * Confluence look. Inside a space it uses the design descriptor returned for that space's key;
 * outside a space it uses the global design descriptor.
 */
package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.util.Timer;

public class ConfluenceLookAndFeelSkinCondition extends BaseConfluenceCondition {
    private final DesignManager designManager;

    public ConfluenceLookAndFeelSkinCondition(DesignManager designManager) {
        this.designManager = designManager;
    }

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public boolean shouldDisplay(WebInterfaceContext context) {
        Timer timer = new Timer(ConfluenceLookAndFeelSkinCondition.class, "");

        Space space = context.getSpace();
        if (space != null) {
            // This branch returns straight away, so only the no-space branch below logs "Condition
            // End".
            return this.designManager.getSpaceOrGlobalDesignDescriptor(space.getKey()).getSkin().hasConfluenceLook();
        } else {
            Boolean result = this.designManager.getGlobalDesignDescriptor().getSkin().hasConfluenceLook();
            timer.log("Condition End");
            return result;
        }
    }
}
