/*
 * Moves theme configuration between a Confluence instance and an XML document whose root holds one
 * child element per configuration key. Export runs inside a transaction. It writes instance
 * metadata, then a confluenceSettings block for custom HTML, stylesheets and colour schemes, then
 * one element per registered ImportExportAware manager whose key the ImportExportConfig has
 * checked. Import reads that XML back. It hands each checked manager the XStream-decoded first
 * child of its element and applies the confluenceSettings block directly to global and space
 * settings. The same managers map and the same CONF_* keys drive both directions, so managers must
 * be registered through addManager before either runs.
 */
package net.renveno.confluence.skin.core.themeconfig;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.schedule.ScheduledJobKey;
import com.atlassian.confluence.schedule.ScheduledJobStatus;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.setup.settings.SpaceSettings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.BaseColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.themes.StylesheetManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.spring.container.ContainerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.ThemeGitInfo;
import net.renveno.confluence.skin.core.util.Utils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so the Confluence services it needs are injected through the
 * constructor.
 */
@Component
public class ThemeImportExportManager {

    /**
     * Element name used for the exported root; import does not check the root's name and only
     * walks its children.
     */
    public static final String XML_ROOT = "gu-theme-export";
    /**
     * Map key that marks the global entry in both the stylesheets and the colourschemes maps, next
     * to the real space keys.
     */
    public static final String GLOBAL_DEFINITION = "__GLOBAL__";
    /**
     * These CONF_* values serve twice: as XML element names in the export and as the keys passed
     * to ImportExportConfig.isChecked on both import and export.
     */
    public static final String CONF_COLOURSCHEME = "colourscheme";
    public static final String CONF_INSTANCE = "instance";
    public static final String CONF_SETTINGS = "confluenceSettings";
    public static final String CONF_STYLESHEETS = "stylesheets";
    public static final String CONF_CUSTOM_HTML = "customhtml";

    public static final String DEFAULT_ENCODING = "UTF-8";
    private static final String BANDANA_KEY_DATE_PATTERN = DEFAULT_ENCODING;
    private static final String DEFAULT_DAILY_EXPORT_DATE_PATTERN = "yyyy_MM_dd";

    private static final String BACKUP_JOB_ID = "backup-themeconfig-job";
    private static final ScheduledJobKey BACKUP_JOB_KEY_OLD = new ScheduledJobKey(BACKUP_JOB_ID);
    private static final JobId BACKUP_JOB_ID_OBJECT = JobId.of(BACKUP_JOB_ID);

    /**
     * Root children with these names cause no "not found" error on import when no manager claims
     * them; the instance element written by export is skipped this way.
     */
    private static final List<String> IGNORED_CONGIG_KEYS = Arrays.asList(new String[]{CONF_INSTANCE,
            "gu-translations"});

    private final Logger logger = Logger.getLogger(getClass());

    /**
     * Keyed by each manager's export config key; import looks up elements by name here and export
     * iterates its values, so element order in the export follows HashMap iteration, not
     * registration order.
     */
    private final Map<String, ImportExportAware> managers = new HashMap<String, ImportExportAware>();

    private final ColourSchemeManager colourSchemeManager;
    private final SpaceManager spaceManager;
    private final SettingsManager settingsManager;
    private final StylesheetManager stylesheetManager;
    private final ConfluenceSidManager confluenceSidManager;
    private final TransactionTemplate transactionTemplate;
    private final BandanaManager bandanaManager;
    private final I18nResolver i18nResolver;
    /**
     * No-argument Bandana context shared by the date-pattern getter and setter, so both read and
     * write the same stored value.
     */
    private final BandanaContext badanaConfigContext = new ConfluenceBandanaContext();

    /**
     * Only stores the injected services; nothing is read from them until an import, export or
     * backup query runs.
     */
    @Autowired
    public ThemeImportExportManager(@ComponentImport ColourSchemeManager colourSchemeManager,
                                    @ComponentImport SpaceManager spaceManager,
                                    @ComponentImport SettingsManager settingsManager,
                                    @ComponentImport StylesheetManager stylesheetManager,
                                    @ComponentImport TransactionTemplate transactionTemplate,
                                    @ComponentImport BandanaManager bandanaManager,
                                    @ComponentImport ConfluenceSidManager confluenceSidManager,
                                    @ComponentImport I18nResolver i18nResolver){
        this.colourSchemeManager = colourSchemeManager;
        this.spaceManager = spaceManager;
        this.settingsManager = settingsManager;
        this.stylesheetManager = stylesheetManager;
        this.confluenceSidManager = confluenceSidManager;
        this.transactionTemplate = transactionTemplate;
        this.bandanaManager = bandanaManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Null managers are ignored; a second manager with the same export config key replaces the
     * first.
     */
    public void addManager(ImportExportAware manager) {
        if (manager != null) {
            this.managers.put(manager.getExportConfigKey(), manager);
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect later imports and
     * exports.
     */
    public Map<String, ImportExportAware> getAllManagers() {
        return this.managers;
    }

    // ===========================================================================
    // import
    // ===========================================================================

    @SuppressWarnings("unchecked")
    public ImportResult importConfiguration(InputStream input, ImportExportConfig config) {
        // Errors and success messages pile up in this result; parse failures return it early with
        // one error and no messages.
        ImportResult result = new ImportResult();

        XMLOutputter serializer = new XMLOutputter();
        SAXBuilder builder = new SAXBuilder();

        // Disabling DTDs makes your code secure
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Entity references stay as nodes instead of being expanded into the parsed tree.
        builder.setExpandEntities(false);
        Document build;
        try {
            // Any failure while reading or parsing the stream ends the import here; nothing has
            // been applied yet at this point.
            build = builder.build(input);
        } catch (Exception e) {
            logger.error("Error while reading configuration file.", e);
            result.getErrors().add(getText("bv.export.nofile"));
            return result;
        }

        Element root = build.getRootElement();
        // Only direct children of the root are dispatched; getChildren yields elements, and the
        // instanceof check guards against anything else.
        List children = root.getChildren();
        for (Object object : children) {
            if (object instanceof Element) {
                Element elem = (Element) object;
                // The registered-manager check comes before the confluenceSettings check. A
                // manager registered under "confluenceSettings" would therefore take that element
                // away from importConfluenceSettings. Keys matched by neither check, and not in
                // IGNORED_CONGIG_KEYS, each add a "not found" error that names the key.
                String configKey = elem.getName();

                // check if a manager can be found
                if (getAllManagers().containsKey(configKey)) {

                    // check if the manager was checked in the configuration...
                    if (config.isChecked(configKey)) {
                        ImportExportAware manager = getAllManagers().get(configKey);
                        if (manager != null) {
                            // A checked element with no child element, for example one that export
                            // filled only with a CDATA stack trace after a failure, gives null
                            // here and is skipped without any message.
                            Element firstChild = getFirstChild(elem);
                            if (firstChild != null) {
                                // Only the first child element is serialized; for
                                // <key><a/><b/></key> the string is "<a/>" and the sibling b is
                                // dropped.
                                String outputString = serializer.outputString(firstChild);
                                outputString = applyBackwardCompatibilityChanges(configKey, outputString);

                                // Stays false when decoding or the manager's import throws; the
                                // error then carries the exception's message.
                                Boolean importConfig = false;
                                String errorMessage = null;
                                try {
                                    // XStream picks the class from the element name, so the
                                    // manager gets whatever object the XML describes and must
                                    // check its type itself.
                                    Object fromXML = Utils.getXStream().fromXML(outputString);
                                    importConfig = importConfig(manager, fromXML, config);
                                } catch (Exception e) {
                                    errorMessage = e.getMessage();
                                    logger.error(e);
                                    logger.debug(outputString);
                                }
                                // A manager that returns false without throwing leads to the error
                                // branch with a null errorMessage argument.
                                if (importConfig) {
                                    result.getMessages().add(
                                            getText("bv.import.success.imported", getText("bv.export.label." + configKey)));
                                } else {
                                    result.getErrors().add(
                                            i18nResolver.getText("bv.import.error.importer.invalid",
                                                    i18nResolver.getText("bv.export.label." + configKey),
                                                    errorMessage));
                                }
                            }
                        }
                    }
                } else if (CONF_SETTINGS.equals(configKey)) {
                    // The confluenceSettings block is applied only when at least one of its three
                    // parts is checked; importConfluenceSettings then applies just the checked
                    // parts.
                    if ( config.isChecked(CONF_CUSTOM_HTML)
                            || config.isChecked(CONF_COLOURSCHEME)
                            || config.isChecked(CONF_STYLESHEETS)
                            ) {
                        // we have to import the confluenceSettings!
                        Element firstChild = getFirstChild(elem);
                        // An empty confluenceSettings element is skipped without a message, as in
                        // the manager branch.
                        if (firstChild != null) {
                            String outputString = serializer.outputString(firstChild);
                            Boolean importConfig = false;
                            String errorMessage = null;
                            ConfluenceSettingsExport settings = null;
                            try {
                                Object fromXML = Utils.getXStream().fromXML(outputString);
                                // A decoded object of any other type leaves importConfig false and
                                // records an error whose message argument is null.
                                if (fromXML instanceof ConfluenceSettingsExport) {
                                    settings = (ConfluenceSettingsExport) fromXML;
                                    importConfig = importConfluenceSettings(settings, config);
                                }
                            } catch (Exception e) {
                                errorMessage = e.getMessage();
                                logger.error(e);
                                logger.debug(outputString);
                            }
                            if (importConfig) {
                                result.getMessages().add(
                                        getText("bv.import.success.imported", getText("bv.export.label." + configKey)));
                            } else {
                                result.getErrors().add(
                                        i18nResolver.getText("bv.import.error.importer.invalid",
                                                i18nResolver.getText("bv.export.label." + configKey),
                                                errorMessage)
                                );
                            }
                        }
                    } // checked confluenceSettings
                } else if (!IGNORED_CONGIG_KEYS.contains(configKey)) {
                    // add an error message because this config key doesn't exist
                    result.getErrors().add(getText("bv.import.error.importer.not.found", configKey));
                }
            }
        }

        // Holds one message or error per processed element, in document order.
        return result;

    }

    /**
     * Returns true whenever settings is non-null, even when no checked part changed anything.
     * Applies custom HTML, colour schemes and stylesheets in that order, each one only when
     * checked.
     */
    private Boolean importConfluenceSettings(ConfluenceSettingsExport settings, ImportExportConfig importExportConfig) {
        if (settings != null) {
            if (importExportConfig.isChecked(CONF_CUSTOM_HTML)) {
                // Blank values leave the current global custom HTML fragment unchanged, so an
                // import can set a fragment but never clear one.
                if (StringUtils.isNotBlank(settings.getAfterBodyStart())) {
                    GeneralUtil.getGlobalSettings().getCustomHtmlSettings().setAfterBodyStart(settings.getAfterBodyStart());
                }
                if (StringUtils.isNotBlank(settings.getBeforeBodyEnd())) {
                    GeneralUtil.getGlobalSettings().getCustomHtmlSettings().setBeforeBodyEnd(settings.getBeforeBodyEnd());
                }
                if (StringUtils.isNotBlank(settings.getBeforeHeadEnd())) {
                    GeneralUtil.getGlobalSettings().getCustomHtmlSettings().setBeforeHeadEnd(settings.getBeforeHeadEnd());
                }
            }

            // Each map entry is keyed by a space key or GLOBAL_DEFINITION, as written by
            // exportConfluenceSettings.
            if (importExportConfig.isChecked(CONF_COLOURSCHEME)) {
                Map<String, BaseColourScheme> colourschemes = settings.getColourschemes();
                Iterator<Map.Entry<String, BaseColourScheme>> entries = colourschemes.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, BaseColourScheme> thisEntry = entries.next();
                    String spaceKey = thisEntry.getKey();
                    // A target space key in the config sends every entry, the global one included,
                    // to that single space. With several entries, each save overwrites the one
                    // before, and the last in HashMap order wins.
                    if (StringUtils.isNotEmpty(importExportConfig.getSpaceKey())) {
                        spaceKey = importExportConfig.getSpaceKey();
                    }
                    BaseColourScheme value = thisEntry.getValue();
                    // The global branch is also taken when the config's target space key is itself
                    // "__GLOBAL__".
                    if (GLOBAL_DEFINITION.equals(spaceKey)) {
                        logger.debug("Import Global Colourschemes");
                        colourSchemeManager.saveGlobalColourScheme(value);
                        // After saving, the global setting is switched to "custom" so the imported
                        // scheme is the one in use.
                        colourSchemeManager.setColourSchemeSetting(null, "custom");
                    } else {
                        // Space keys that no longer exist on this instance are skipped without an
                        // error.
                        Space space = this.spaceManager.getSpace(spaceKey);
                        if (space != null) {
                            logger.debug("Import Space Colourschemes for " + spaceKey);
                            colourSchemeManager.saveSpaceColourScheme(space, value);
                            SpaceSettings spaceSettings = this.settingsManager.getSpaceSettings(spaceKey);
                            if (spaceSettings != null) {
                                // The space's scheme type is set to "custom" and saved, so the
                                // imported scheme takes effect for that space.
                                spaceSettings.getColourSchemesSettings().setColourSchemeType("custom");
                                this.settingsManager.updateSpaceSettings(spaceSettings);
                            }
                        }
                    }
                }
            }

            // Same key handling as the colour schemes: a target space key in the config redirects
            // every stylesheet entry to that space.
            if (importExportConfig.isChecked(CONF_STYLESHEETS)) {
                Map<String, String> stylesheets = settings.getStylesheets();
                Iterator<Map.Entry<String, String>> iterator = stylesheets.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String spaceKey = entry.getKey();
                    if (StringUtils.isNotEmpty(importExportConfig.getSpaceKey())) {
                        spaceKey = importExportConfig.getSpaceKey();
                    }
                    String value = entry.getValue();
                    // Blank stylesheets are skipped, so an exported empty global stylesheet does
                    // not replace an existing one.
                    if (StringUtils.isNotBlank(value)) {
                        if (GLOBAL_DEFINITION.equals(spaceKey)) {
                            this.stylesheetManager.addGlobalStylesheet(value);
                        } else {
                            Space space = this.spaceManager.getSpace(spaceKey);
                            if (space != null) {
                                this.stylesheetManager.addSpaceStylesheet(space.getKey(), value);
                            }
                        }
                    }
                }
            }

            // Reached whenever settings is non-null, whatever the checked parts did.
            return true;
        } else {
            return false;
        }
    }

    // =========================================================================//

    /**
     * returns the first child element of a given Element
     *
     * @param elem the element to be searched within
     * @return the first found child element
     */
    @SuppressWarnings("unchecked")
    private Element getFirstChild(Element elem) {
        // A null element, or one with no element children, yields null, which callers treat as
        // "nothing to import".
        Element firstChild = null;
        if (elem != null) {
            List children = elem.getChildren();
            for (int j = 0; j < children.size(); j++) {
                Object object = children.get(j);
                if (object instanceof Element) {
                    firstChild = (Element) object;
                    break;
                }
            }
        }
        return firstChild;
    }

    /**
     * return the translated value for the given resourcekey
     *
     * @param key the resource-key
     * @return the i18n value - fallback is the resource-key
     */
    private String getText(String key) {
        // Static Confluence lookup, unlike the one-argument overload below, which goes through the
        // injected i18nResolver.
        return ConfluenceActionSupport.getTextStatic(key);
    }

    /**
     * The deprecation warning here comes from the i18nResolver.getText overload that takes a
     * single argument.
     */
    @SuppressWarnings("deprecation")
    private String getText(String key, String argument) {
        return i18nResolver.getText(key, argument);
    }

    /**
     * A ConfigurationException is logged as a warning and turned into null; callers put that null
     * into the export's serverId and into the file prefix.
     */
    private String getSid() {
        try {
            return this.confluenceSidManager.getSid();
        } catch (ConfigurationException ex) {
            logger.warn(ex);
        }
        return null;
    }

    // ===========================================================================
    // export support
    // ===========================================================================

    public Document exportConfigurations() {
        // Delegates with a fresh config whose importAll flag is set, and does not pick individual
        // keys.
        ImportExportConfig importExportConfig = new ImportExportConfig();
        importExportConfig.setImportAll(Boolean.TRUE);
        return this.exportConfigurations(importExportConfig);
    }

    /**
     * The whole export is built inside one transaction callback, so every read of the Confluence
     * managers happens inside that transaction.
     */
    public Document exportConfigurations(final ImportExportConfig config) {

        // The license is fetched only to write the organisation name into the instance block.
        return this.transactionTemplate.execute(new TransactionCallback<Document>() {
            @Override
            public Document doInTransaction() {
                // get all registered managers and add their configuration to the xml-tree
                License license = LicenseManager.getInstance().getLicense("CONF");
                // One builder is reused to parse each manager's XStream output back into JDOM
                // below.
                SAXBuilder builder = new SAXBuilder();

                // Disabling DTDs makes your code secure
                builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                builder.setExpandEntities(false);
                Element root = new Element(XML_ROOT);
                // The export time is stored as milliseconds since the epoch in decimal, for
                // example "1700000000000".
                root.setAttribute("exported", Calendar.getInstance().getTime().getTime() + "");
                root.setAttribute("versionConfluence", GeneralUtil.getVersionNumber());

                // The theme version and abbreviated commit id are written only when the git
                // repository state is available; otherwise both attributes are left out.
                ThemeGitInfo themeGitInfo = new ThemeGitInfo();

                if (themeGitInfo.getGitRepositoryState() != null) {
                    root.setAttribute("versionTheme", themeGitInfo.getGitRepositoryState().getBuildVersion());
                    root.setAttribute("gitCommitIdAbbrev", themeGitInfo.getGitRepositoryState().getCommitIdAbbrev());
                }

                // the config version
                root.setAttribute("class", ThemeImportExportManager.class.getCanonicalName());

                // Records the base URL, server id, license organisation and exporting user. On
                // import this element is in IGNORED_CONGIG_KEYS and is skipped.
                Element instance = new Element(CONF_INSTANCE);

                Element baseUrl = new Element("baseUrl");
                baseUrl.addContent(GeneralUtil.getGlobalSettings().getBaseUrl());
                instance.addContent(baseUrl);

                Element serverId = new Element("serverId");
                serverId.addContent(getSid());
                instance.addContent(serverId);

                Element organisation = new Element("organisation");
                organisation.addContent(license.getOrganisation());
                instance.addContent(organisation);

                Element exportUser = new Element("exportUser");
                exportUser.addContent(AuthenticatedUserThreadLocal.getUsername());
                instance.addContent(exportUser);

                // The instance block comes before the settings and manager elements, but import
                // does not depend on the order of the root's children.
                root.addContent(instance);

                // Builds the confluenceSettings element only when at least one of its three parts
                // is checked, mirroring the check on import.
                if (config.isChecked(CONF_COLOURSCHEME) || config.isChecked(CONF_STYLESHEETS)
                        || config.isChecked(CONF_CUSTOM_HTML)) {
                    exportConfluenceSettings(root, config);
                }


                // Managers are visited in HashMap order. Each one produces at most one element,
                // named by its export config key.
                Iterator<ImportExportAware> allManagers = getAllManagers().values().iterator();
                while (allManagers.hasNext()) {
                    ImportExportAware importExportAware = allManagers.next();
                    try {
                        String exportConfigKey = importExportAware.getExportConfigKey();
                        // Managers with a blank key or an unchecked key are left out of the export
                        // entirely.
                        if (StringUtils.isNotBlank(exportConfigKey)
                                && config.isChecked(exportConfigKey)) {
                            Element configElement = new Element(exportConfigKey);
                            try {
                                // The config object is turned into XML by XStream and parsed back,
                                // so its root becomes the element's first child. That is the child
                                // importConfiguration later extracts.
                                StringReader reader = new StringReader(Utils.getXStream().toXML(importExportAware.getExportConfig()));
                                Document build = builder.build(reader);
                                configElement.addContent(build.cloneContent());
                            } catch (Exception e) {
                                // On failure the element still gets written. It carries an
                                // "exception" attribute (the localized message, else the plain
                                // message, else "true") and the stack trace as CDATA text.
                                if (StringUtils.isNotBlank(e.getLocalizedMessage())) {
                                    configElement.setAttribute("exception", e.getLocalizedMessage());
                                } else if (StringUtils.isNotBlank(e.getMessage())) {
                                    configElement.setAttribute("exception", e.getMessage());
                                } else {
                                    configElement.setAttribute("exception", "true");
                                }
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw, true);
                                e.printStackTrace(pw);
                                pw.flush();
                                sw.flush();
                                configElement.addContent(new CDATA(sw.toString()));
                            }
                            // Added whether or not serialization succeeded, so a failed manager
                            // still shows up in the export with its error details.
                            root.addContent(configElement);
                        }
                    } // implement the function!
                    catch (UnsupportedOperationException e) {
                        // The inner catch handles any exception from getExportConfig, so this
                        // outer handler only sees an UnsupportedOperationException thrown by
                        // getExportConfigKey or isChecked.
                        logger.warn("export of specific manager fails - please implement the exportConfig() function : ", e);
                    }
                }
                return new Document(root);
            }
        });
    }

    /**
     * creates a new element within root to export relevant confluence global-settings
     */
    private void exportConfluenceSettings(Element root, ImportExportConfig config) {
        // Fills a ConfluenceSettingsExport with only the checked parts. It serializes that with
        // XStream and appends the result under root as confluenceSettings.
        Element confluenceSettings = new Element(CONF_SETTINGS);

        ConfluenceSettingsExport settings = new ConfluenceSettingsExport();
        if (config.isChecked(CONF_CUSTOM_HTML)) {
            settings.setAfterBodyStart(GeneralUtil.getGlobalSettings().getCustomHtmlSettings().getAfterBodyStart());
            settings.setBeforeBodyEnd(GeneralUtil.getGlobalSettings().getCustomHtmlSettings().getBeforeBodyEnd());
            settings.setBeforeHeadEnd(GeneralUtil.getGlobalSettings().getCustomHtmlSettings().getBeforeHeadEnd());
        }

        if (config.isChecked(CONF_STYLESHEETS)) {
            Map<String, String> stylesheets = new HashMap<String, String>();
            // The global stylesheet is included whenever it is non-null, even if blank; import
            // then skips it as blank.
            if (this.stylesheetManager.getGlobalStylesheet() != null) {
                stylesheets.put(GLOBAL_DEFINITION, this.stylesheetManager.getGlobalStylesheet());
            }
            // Only spaces with a non-blank stylesheet are written, each keyed by its space key.
            for (int i = 0; i < this.spaceManager.getAllSpaces().size(); i++) {
                String spaceStylesheet = this.stylesheetManager.getSpaceStylesheet(this.spaceManager.getAllSpaces().get(
                        i).getKey(), false);
                if (StringUtils.isNotBlank(spaceStylesheet)) {
                    stylesheets.put(this.spaceManager.getAllSpaces().get(i).getKey(), spaceStylesheet);
                }
            }
            settings.setStylesheets(stylesheets);
        }

        if (config.isChecked(CONF_COLOURSCHEME)) {
            Map<String, BaseColourScheme> colourschemes = new HashMap<String, BaseColourScheme>();
            // The global scheme is included whenever one exists, with no check of whether the
            // global setting is "custom".
            if (this.colourSchemeManager.getGlobalColourSchemeIsolated() != null) {
                colourschemes.put(GLOBAL_DEFINITION, this.colourSchemeManager.getGlobalColourSchemeIsolated());
            }
            for (int i = 0; i < this.spaceManager.getAllSpaces().size(); i++) {
                String spaceKey = this.spaceManager.getAllSpaces().get(i).getKey();
                BaseColourScheme spaceColourSchemeIsolated = this.colourSchemeManager
                        .getSpaceColourSchemeIsolated(spaceKey);
                // A space scheme is exported only if it exists and the space's colour scheme
                // setting is "custom"; a space with a stored scheme that is not in use is left
                // out.
                if ((spaceColourSchemeIsolated != null)
                        && "custom".equals(this.colourSchemeManager.getColourSchemeSetting(this.spaceManager
                        .getAllSpaces().get(i)))) {
                    colourschemes.put(spaceKey, spaceColourSchemeIsolated);
                }
            }
            settings.setColourschemes(colourschemes);
        }

        // A separate builder with the same DOCTYPE and entity settings as the export transaction's
        // builder parses the XStream string back into JDOM.
        SAXBuilder builder = new SAXBuilder();

        // Disabling DTDs makes your code secure
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setExpandEntities(false);
        // Unchecked parts stay at whatever default ConfluenceSettingsExport gives them when
        // serialized.
        StringReader reader = new StringReader(Utils.getXStream().toXML(settings));
        Document build;
        try {
            // The element is appended to root only after parsing succeeds.
            build = builder.build(reader);
            confluenceSettings.addContent(build.cloneContent());
            root.addContent(confluenceSettings);
        } catch (JDOMException ex) {
            // A parse or IO failure is logged only at debug level, and the export then simply has
            // no confluenceSettings element.
            logger.debug(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.debug(ex.getMessage(), ex);
        }
    }

    /**
     * A non-blank space key in the config sends the object to the manager's space-scoped import;
     * otherwise the manager imports it globally.
     */
    @SuppressWarnings("unchecked")
    private Boolean importConfig(ImportExportAware manager, Object configElement, ImportExportConfig config) {
        if (StringUtils.isNotBlank(config.getSpaceKey())) {
            return manager.importConfigForSpace(configElement, config.getSpaceKey());
        } else {
            return manager.importConfig(configElement);
        }
    }


    /**
     * Prefixes export files with the server id; when getSid returns null the prefix becomes
     * "themeconfig-null" through string concatenation.
     */
    public String getExportFilePrefix() {
        return "themeconfig-" + getSid();
    }

    /**
     * Stores the pattern as given, without validation; a pattern SimpleDateFormat rejects surfaces
     * as an IllegalArgumentException in getDailyBackupFileName.
     */
    public void setDailyBackupDatePattern(String dailyBackupDatePattern) {
        this.bandanaManager.setValue(badanaConfigContext, BANDANA_KEY_DATE_PATTERN, dailyBackupDatePattern);
    }

    /**
     * Falls back to "yyyy_MM_dd" when nothing is stored, when the stored value is not a String, or
     * when it is blank.
     */
    public String getDailyBackupDatePattern() {
        Object savedPattern = this.bandanaManager.getValue(badanaConfigContext,
                BANDANA_KEY_DATE_PATTERN);
        if (savedPattern != null) {
            if (savedPattern instanceof String
                    && StringUtils.isNotBlank(((String) savedPattern))) {
                return (String) savedPattern;
            }
        }
        return DEFAULT_DAILY_EXPORT_DATE_PATTERN;
    }

    /**
     * Joins prefix, formatted current date and ".xml". For a server id ABC and the default pattern
     * the result has the form themeconfig-ABC-YYYY_MM_DD.xml.
     */
    public String getDailyBackupFileName() {
        return getExportFilePrefix() + "-"
                + new SimpleDateFormat(getDailyBackupDatePattern()).format(new Date()) + ".xml";
    }

    /**
     * Returns false when the scheduled job manager or the job cannot be found, or when anything in
     * the lookup throws; otherwise it returns the job's enabled flag.
     */
    public Boolean isBackupEnabled() {
        try {
            ScheduledJobManager manager = (ScheduledJobManager) ContainerManager
                    .getComponent("scheduledJobManager");
            if (manager != null) {
                ScheduledJobStatus scheduledJob = null;
                // Builds below 9002 look the job up by ScheduledJobKey; all others call
                // getScheduledJob(JobId) on the same manager.
                if (Long.valueOf(GeneralUtil.getBuildNumber()) < 9002l) {
                    scheduledJob = manager.getScheduledJob(BACKUP_JOB_KEY_OLD);
                } else {
                    try {
                        // Called through reflection, not directly; any failure is logged,
                        // scheduledJob stays null, and the method falls through to false.
                        scheduledJob = (ScheduledJobStatus) manager.getClass()
                                .getMethod("getScheduledJob", JobId.class).invoke(manager, BACKUP_JOB_ID_OBJECT);
                    } catch (Exception e) {
                        logger.error("Error invoking getScheduledJob", e);
                    }
                }
                if (scheduledJob != null) {
                    return scheduledJob.isEnabled();
                }
            }
        } catch (Exception e) {
            logger.error("Error in isBackupEnabled", e);
        }
        // The fallback for every path that finds no job status.
        return Boolean.FALSE;
    }

    /**
     * Apply some backward compatibility changes to the XML structure of the different exports. This method has been
     * created to apply specially renaming of XML objects or attributes.
     *
     * @param configKey Key of the current configuration being processed.
     * @param parsedXML XML that contains the data.
     * @return The XML data with the backward compatibility changes applied.
     */
    private String applyBackwardCompatibilityChanges(String configKey, String parsedXML) {
        // "assignments" to "map", because of changes in DesignConfiguration
        if ("design-assignments".equals(configKey)) {
            // The old DesignConfiguration wrapper element is no longer needed and is removed.
            parsedXML = StringUtils.replace(parsedXML, "<net.renveno.confluence.skin.core.designs.DesignConfiguration>", "");
            parsedXML = StringUtils.replace(parsedXML, "</net.renveno.confluence.skin.core.designs.DesignConfiguration>", "");
            // The replacement has no angle bracket in front, so it renames opening and closing
            // tags together: "<assignments>x</assignments>" becomes "<map>x</map>".
            parsedXML = StringUtils.replace(parsedXML, "assignments>", "map>");
        }
        // XML for any other config key is returned unchanged.
        return parsedXML;
    }

}
