package net.renveno.confluence.skin.core.themeconfig;

/**
 * A manager whose configuration is part of the theme export and import, under its export key.
 */
public interface ImportExportAware {

    String getExportConfigKey();

    /**
     * The configuration object, written with XStream.
     */
    Object getExportConfig();

    /**
     * Takes over a configuration read back with XStream; true on success.
     */
    Boolean importConfig(Object config);

    /**
     * As importConfig, but only for the given space.
     */
    Boolean importConfigForSpace(Object config, String spaceKey);
}
