// Stand-in for the wiki server's API.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A macro as found in the storage format: parameters, schema version and id.
 */
public class MacroDefinition {

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private final MacroId macroId;
    private int schemaVersion;

    public MacroDefinition(Map<String, String> parameters, int schemaVersion, MacroId macroId) {
        this.parameters.putAll(parameters);
        this.schemaVersion = schemaVersion;
        this.macroId = macroId;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** A null value removes the parameter. */
    public void setParameter(String name, String value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroId);
    }
}
