// Stand-in for the wiki server's API.
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

/**
 * Brings a stored macro of an older schema version up to date before it runs.
 */
public interface MacroMigration {

    MacroDefinition migrate(MacroDefinition macroDefinition, ConversionContext context);
}
