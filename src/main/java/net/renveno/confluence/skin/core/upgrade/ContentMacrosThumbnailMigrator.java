package net.renveno.confluence.skin.core.upgrade;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

/**
 * Migrates the content macros to schema version 2, mapping the old thumbnail fallback flag to the thumbnail type.
 */
public class ContentMacrosThumbnailMigrator implements MacroMigration {

    @Override
    public MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext context) {

        // Only an explicit "false" with no thumbnailType set becomes noFallback. An existing
        // thumbnailType is kept, and "true" or a missing flag leaves thumbnailType unset.
        if ("false".equals(macroDefinition.getParameter("showFirstThumbnailFallback"))
                && macroDefinition.getParameter("thumbnailType") == null) {
            macroDefinition.setParameter("thumbnailType", "noFallback");
        }
        // remove param showFirstThumbnailFallback as this was replaced by param thumbnailType
        macroDefinition.setParameter("showFirstThumbnailFallback", null);
        // Marks the definition as migrated to version 2.
        macroDefinition.setSchemaVersion(2);
        return macroDefinition;
    }
}
