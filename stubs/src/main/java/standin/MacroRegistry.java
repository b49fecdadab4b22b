// Stand-in for the wiki server: the registry of macros the stand-in renderer runs.
package standin;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.renderer.v2.macro.BaseMacro;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Macros by name (a com.atlassian.confluence.macro.Macro or a BaseMacro), and the macro migrations
 * with the schema version they bring a macro to.
 */
public final class MacroRegistry {

    private static final Map<String, Object> MACROS = new ConcurrentHashMap<String, Object>();
    private static final Map<String, MacroMigration> MIGRATIONS = new ConcurrentHashMap<String, MacroMigration>();
    private static final Map<String, Integer> MIGRATION_VERSIONS = new ConcurrentHashMap<String, Integer>();

    private MacroRegistry() {
    }

    public static void register(String name, Object macro) {
        if (!(macro instanceof Macro) && !(macro instanceof BaseMacro)) {
            throw new IllegalArgumentException("Not a macro: " + macro);
        }
        MACROS.put(name, macro);
    }

    public static Object get(String name) {
        return name == null ? null : MACROS.get(name);
    }

    /** The migration runs on stored macros of that name whose schema version is below the given one. */
    public static void registerMigration(String name, int version, MacroMigration migration) {
        MIGRATIONS.put(name, migration);
        MIGRATION_VERSIONS.put(name, version);
    }

    /** The migration due for a stored macro of this name and schema version, or null. */
    public static MacroMigration getMigration(String name, int schemaVersion) {
        Integer version = MIGRATION_VERSIONS.get(name);
        return version != null && schemaVersion < version ? MIGRATIONS.get(name) : null;
    }
}
