// Stand-in for the wiki server: starts the plug-in as the server would, then runs one command a line.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.compat.setup.xstream.XStreamManagerCompat;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.google.gson.Gson;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.webresource.ConfluenceWebResourceManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.schedule.ScheduledJobKey;
import com.atlassian.confluence.schedule.ScheduledJobStatus;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.confluence.search.contentnames.ContentNameSearcher;
import com.atlassian.confluence.search.contentnames.QueryTokenizer;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.themes.StylesheetManager;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.http.HttpRetrievalService;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.EventManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.GroupManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.Path;

import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The stand-in wiki server. It creates the host's services and a Spring context over the plug-in's
 * packages, reads the plug-in's descriptor, runs its upgrade tasks, and then runs commands (see the
 * README): site data as people make it, and the plug-in's jobs, printing what each gives back.
 */
public class WikiServer {

    /** The host's services, Spring singletons autowired by constructor, named after their class. */
    private static final Class<?>[] HOST_SERVICES = {
            EventPublisher.class, EventManager.class, SettingsManager.class, BandanaManager.class, CacheManager.class,
            UserAccessor.class, GroupManager.class, CrowdService.class, UserDetailsManager.class, PermissionManager.class,
            SpacePermissionManager.class, AttachmentManager.class, FileUploadManager.class, PageManager.class,
            SpaceManager.class, LabelManager.class, LikeManager.class, ThemeManager.class, ColourSchemeManager.class,
            StylesheetManager.class, LanguageManager.class, LocaleManager.class, FormatSettingsManager.class,
            ContextPathHolder.class, ConfluenceSidManager.class, BootstrapManager.class, DarkFeaturesManager.class,
            AccessModeCompatService.class, ActiveObjects.class, TransactionTemplate.class, ApplicationProperties.class,
            DarkFeatureManager.class, I18nResolver.class, TimeZoneManager.class, ScheduledJobManager.class,
            PluginAccessor.class, PluginController.class, HostContainer.class, ModuleFactory.class,
            WebInterfaceManager.class, PageBuilderService.class, ConfluenceWebResourceManager.class,
            XhtmlContent.class, FormatConverter.class, Renderer.class, SubRenderer.class, SoyTemplateRenderer.class,
            HttpContext.class, HttpRetrievalService.class, SearchManager.class, PredefinedSearchBuilder.class,
            ContentNameSearcher.class, QueryTokenizer.class, CQLSearchService.class, ContentService.class,
            NetworkService.class};

    /** The host's own module types read from the descriptor. */
    private static final Map<String, Class<? extends AbstractModuleDescriptor<?>>> DESCRIPTORS =
            new LinkedHashMap<String, Class<? extends AbstractModuleDescriptor<?>>>();

    static {
        DESCRIPTORS.put("web-item", WebItemModuleDescriptor.class);
        DESCRIPTORS.put("web-section", WebSectionModuleDescriptor.class);
        DESCRIPTORS.put("web-panel", WebPanelModuleDescriptor.class);
        DESCRIPTORS.put("web-resource", WebResourceModuleDescriptor.class);
    }

    private static final String[] PLUGIN_PACKAGES = {"net.renveno.confluence.skin.core", "ch.ixdenor"};

    /** The global results of the server's default package, which every action package extends. */
    private static final List<String> DEFAULT_RESULTS = Arrays.asList("notpermitted", "notfound");

    private final GenericApplicationContext context = new GenericApplicationContext();
    private final Plugin plugin;
    private final Map<String, Element> actions = new LinkedHashMap<String, Element>();
    private final Map<String, Element> packages = new HashMap<String, Element>();
    private final List<Class<?>> resources = new ArrayList<Class<?>>();
    private final Map<Element, Filter> filters = new LinkedHashMap<Element, Filter>();
    private final Map<Element, HttpServlet> servlets = new LinkedHashMap<Element, HttpServlet>();
    private final Map<String, JobRunner> jobs = new HashMap<String, JobRunner>();
    private final List<Object> components = new ArrayList<Object>();
    private ContentEntityObject currentContent;

    public WikiServer() throws Exception {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%p %c{1}: %m%n"), ConsoleAppender.SYSTEM_ERR));
            Logger.getRootLogger().setLevel(Level.WARN);
        }
        for (Class<?> service : HOST_SERVICES) {
            context.registerBean(StringUtils.uncapitalize(service.getSimpleName()), service);
        }
        new ClassPathBeanDefinitionScanner(context).scan(PLUGIN_PACKAGES);
        context.refresh();
        ContainerManager.setContext(context);
        GeneralUtil.setSettingsManager(bean(SettingsManager.class));
        I18nResolver.addBundle("standin/host-i18n");

        Document descriptor = new SAXReader().read(getClass().getResourceAsStream("/atlassian-plugin.xml"));
        Element root = descriptor.getRootElement();
        plugin = new Plugin(root.attributeValue("key"), root.attributeValue("name"),
                root.element("plugin-info").elementTextTrim("version"), getClass().getClassLoader());
        bean(PluginAccessor.class).addPlugin(plugin);
        for (Object child : root.elements()) {
            addModule((Element) child);
        }

        // Every upgrade task runs on each start here, whereas the wiki server runs only the tasks
        // whose build number is above the one it stored for the plug-in.
        upgrade();
    }

    /** Runs the plug-in's upgrade tasks by build number, as the server does when it starts the plug-in. */
    private String upgrade() throws Exception {
        List<PluginUpgradeTask> upgradeTasks = new ArrayList<PluginUpgradeTask>(context.getBeansOfType(PluginUpgradeTask.class).values());
        upgradeTasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        StringBuilder out = new StringBuilder();
        for (PluginUpgradeTask upgradeTask : upgradeTasks) {
            upgradeTask.doUpgrade();
            out.append("upgraded ").append(upgradeTask.getBuildNumber()).append(' ').append(upgradeTask.getShortDescription()).append('\n');
        }
        return out.toString().trim();
    }

    private void addModule(Element module) throws Exception {
        String type = module.getName();
        String key = module.attributeValue("key");
        if ("resource".equals(type) && "i18n".equals(module.attributeValue("type"))) {
            I18nResolver.addBundle(module.attributeValue("location"));
        } else if ("theme".equals(type)) {
            bean(ThemeManager.class).registerTheme(plugin.getKey() + ":" + key, (Theme) create(module));
        } else if ("macro".equals(type) || "xhtml-macro".equals(type)) {
            MacroRegistry.register(module.attributeValue("name"), create(module));
        } else if ("macro-migrator".equals(type)) {
            String name = module.attributeValue("macro-name");
            Element macro = (Element) module.getParent().selectSingleNode("xhtml-macro[@name='" + name + "']");
            MacroRegistry.registerMigration(name, Integer.parseInt(macro.attributeValue("schema-version", "1")), (MacroMigration) create(module));
        } else if ("component".equals(type)) {
            components.add(create(module));
        } else if ("velocity-context-item".equals(type)) {
            String ref = module.attributeValue("component-ref");
            MacroUtils.addVelocityContextItem(module.attributeValue("context-key"), ref != null ? context.getBean(ref) : create(module));
        } else if ("xwork".equals(type)) {
            for (Object actionPackage : module.elements("package")) {
                packages.put(((Element) actionPackage).attributeValue("name"), (Element) actionPackage);
            }
            for (Object action : module.selectNodes("package/action")) {
                actions.put(((Element) action).attributeValue("name"), (Element) action);
            }
        } else if ("rest".equals(type)) {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (Object restPackage : module.elements("package")) {
                for (BeanDefinition resource : scanner.findCandidateComponents(((Element) restPackage).getTextTrim())) {
                    resources.add(Class.forName(resource.getBeanClassName()));
                }
            }
        } else if ("servlet-filter".equals(type)) {
            Filter filter = (Filter) create(module);
            // The filter gets null instead of a FilterConfig, so init-param elements of the module
            // never reach it, unlike in a servlet container.
            filter.init(null);
            filters.put(module, filter);
        } else if ("servlet".equals(type)) {
            HttpServlet servlet = (HttpServlet) create(module);
            // As with filters, init gets null rather than a ServletConfig built from the module's
            // init-params.
            servlet.init(null);
            servlets.put(module, servlet);
        } else if ("job-config".equals(type)) {
            // Only the module key and the job's key are read: any schedule element is ignored, and
            // the job starts switched on and runs only when a job command asks for it.
            bean(ScheduledJobManager.class).addScheduledJob(new ScheduledJobStatus(new ScheduledJobKey(key), true));
            jobs.put(key, (JobRunner) context.getBean(module.element("job").attributeValue("key")));
        } else if (DESCRIPTORS.containsKey(type)) {
            addDescriptor(DESCRIPTORS.get(type).getConstructor(HostContainer.class).newInstance(bean(HostContainer.class)), module);
        } else if ("ao".equals(type)) {
            List<Class<? extends RawEntity<?>>> entities = new ArrayList<Class<? extends RawEntity<?>>>();
            for (Object entity : module.elements("entity")) {
                entities.add(cast(Class.forName(((Element) entity).getTextTrim())));
            }
            bean(ActiveObjects.class).migrate(entities.toArray(new Class[0]));
        } else {
            for (ListableModuleDescriptorFactory factory : context.getBeansOfType(ListableModuleDescriptorFactory.class).values()) {
                if (factory.hasModuleDescriptor(type)) {
                    addDescriptor(factory.getModuleDescriptor(type), module);
                }
            }
        }
    }

    private void addDescriptor(AbstractModuleDescriptor<?> descriptor, Element module) {
        descriptor.init(plugin, module);
        plugin.addModuleDescriptor(descriptor);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /** The module's class: the plug-in's own bean when Spring made one, else created as the host does. */
    private Object create(Element module) throws ClassNotFoundException {
        Class<?> type = Class.forName(module.attributeValue("class"));
        String[] names = context.getBeanNamesForType(type);
        for (String name : names) {
            if (context.getType(name) == type) {
                return context.getBean(name);
            }
        }
        return bean(HostContainer.class).create(type);
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Runs the command lines in turn and gives back what the last one printed. */
    public String run(String... lines) throws Exception {
        String out = null;
        for (String line : lines) {
            out = run(line);
        }
        return out;
    }

    /** Runs one command line and gives back what it printed. */
    public String run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return "";
        }
        int equals = line.indexOf(" = ");
        String body = equals >= 0 ? line.substring(equals + 3) : line.endsWith(" =") ? "" : null;
        line = equals >= 0 ? line.substring(0, equals) : line.endsWith(" =") ? line.substring(0, line.length() - 2) : line;
        List<String> args = tokens(line);
        String command = args.remove(0);
        Map<String, String> params = params(args);
        UserAccessor users = bean(UserAccessor.class);
        PageManager pages = bean(PageManager.class);
        SpaceManager spaces = bean(SpaceManager.class);
        switch (command) {
            case "user":
                users.createUser(args.get(0), args.size() > 1 ? StringUtils.join(args.subList(1, args.size()), " ") : args.get(0));
                return "user " + args.get(0);
            case "admin":
                users.addMembership("confluence-administrators", args.get(0));
                return "admin " + args.get(0);
            case "group":
                users.createGroup(args.get(0));
                for (String member : args.subList(1, args.size())) {
                    users.addMembership(args.get(0), member);
                }
                return "group " + args.get(0);
            case "login":
                AuthenticatedUserThreadLocal.set(user(args.get(0)));
                return "login " + args.get(0);
            case "logout":
                AuthenticatedUserThreadLocal.set(null);
                return "logout";
            case "locale":
                users.getConfluenceUserPreferences(user(args.get(0))).setLocale(LocaleUtils.toLocale(args.get(1)));
                return "locale " + args.get(0) + " " + args.get(1);
            case "space":
                spaces.createSpace(args.get(0), StringUtils.join(args.subList(1, args.size()), " "), AuthenticatedUserThreadLocal.get());
                return "space " + args.get(0);
            case "page":
                currentContent = pages.savePage(space(args.get(0)), args.get(1),
                        params.containsKey("parent") ? pages.getPage(args.get(0), params.get("parent")) : null, body);
                return "page " + currentContent.getId();
            case "blog":
                currentContent = pages.saveBlogPost(space(args.get(0)), args.get(1), body);
                return "blog " + currentContent.getId();
            case "blueprint":
                currentContent = pages.createPageFromBlueprint(space(args.get(0)), args.get(1), args.get(2));
                return "page " + currentContent.getId();
            case "attach": {
                File file = new File(args.get(2));
                Attachment attachment = bean(AttachmentManager.class).saveAttachment(content(args.get(0), args.get(1)), file.getName(),
                        Files.readAllBytes(file.toPath()), Files.probeContentType(file.toPath()), null);
                return "attachment " + attachment.getId();
            }
            case "restrict":
                bean(PermissionManager.class).restrictTo(content(args.get(0), args.get(1)), args.get(2));
                return "restricted " + args.get(1) + " to " + args.get(2);
            case "label":
                bean(LabelManager.class).addLabel(args.size() == 2 ? space(args.get(0)).getDescription() : content(args.get(0), args.get(1)),
                        args.get(args.size() - 1));
                return "label " + args.get(args.size() - 1);
            case "comment":
                return "comment " + pages.addComment(content(args.get(0), args.get(1)), body).getId();
            case "like":
                bean(LikeManager.class).addLike(content(args.get(0), args.get(1)), AuthenticatedUserThreadLocal.get());
                return "like " + args.get(1);
            case "trash":
                pages.trashPage(content(args.get(1), args.get(2)));
                return "trashed " + args.get(2);
            case "remove":
                return remove(args);
            case "rename":
                users.renameUser(user(args.get(1)), args.get(2));
                return "renamed user " + args.get(2);
            case "theme":
                if (args.size() > 1) {
                    bean(ThemeManager.class).setSpaceTheme(args.get(0), args.get(1));
                } else {
                    bean(ThemeManager.class).setGlobalTheme(args.get(0));
                }
                return "theme " + args.get(args.size() - 1);
            case "plugin":
                bean(PluginAccessor.class).addPlugin(new Plugin(args.get(0), args.get(0), args.get(1), getClass().getClassLoader()));
                return "plugin " + args.get(0) + " " + args.get(1);
            case "feature":
                if ("on".equals(args.get(1))) {
                    bean(DarkFeaturesManager.class).enableSiteFeature(args.get(0));
                } else {
                    bean(DarkFeaturesManager.class).disableSiteFeature(args.get(0));
                }
                return "feature " + args.get(0) + " " + args.get(1);
            case "view":
                currentContent = content(args.get(0), args.get(1));
                return filtered(currentContent.getUrlPath(), params, http -> render(currentContent.getBodyAsString()));
            case "macro":
                return filtered(currentPath(), Collections.emptyMap(), http -> render(macroMarkup(args.get(0), params, body)));
            case "action":
                return filtered("/" + args.get(0) + ".action", params, http -> action(args.get(0), http));
            case "rest":
                // The REST base is fixed at /rest/skin/1.0 here, instead of being taken from the
                // rest module's path and version attributes as the server does.
                return filtered("/rest/skin/1.0" + args.get(1), params,
                        http -> Rest.call(this, resources, args.get(0), args.get(1), http.parameters, body));
            case "request":
                return filtered(args.get(0), params, http -> {
                    for (Map.Entry<Element, HttpServlet> servlet : servlets.entrySet()) {
                        if (matches(servlet.getKey(), "/plugins/servlet", args.get(0))) {
                            servlet.getValue().service(http.request, http.response);
                            return null;
                        }
                    }
                    http.body.write("passed on");
                    return null;
                });
            case "panel":
                return filtered(currentPath(), Collections.emptyMap(), http ->
                        ((WebPanelModuleDescriptor) plugin.getModuleDescriptor(args.get(0))).getModule().getHtml(webContext(params)));
            case "condition":
                return filtered(currentPath(), Collections.emptyMap(), http -> condition(args.get(0), params));
            case "resources":
                return resources();
            case "bandana":
                bean(BandanaManager.class).setValue(new ConfluenceBandanaContext(args.get(0)), args.get(1),
                        args.size() > 2 && "object".equals(args.get(2)) ? new XStreamManagerCompat().fromXML(body) : body);
                return "bandana " + args.get(0) + " " + args.get(1);
            case "upgrade":
                // Runs every task again, not just the ones newer than the last run.
                return upgrade();
            case "job":
                return job(args);
            default:
                throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    /**
     * Runs an XWork action as the host does: parameters through its setters; actions of the admin
     * namespace only for administrators, a space action only with its space; validate() when the
     * action uses the validating stack, then its method; prints the result code and the view of that
     * result (a velocity template with the action and its helper in its context, a redirect) or the
     * action's JSON bean. A code that has no result fails.
     */
    private String action(String name, Http http) throws Exception {
        Element action = actions.get(name);
        if (action == null) {
            throw new IllegalArgumentException("No action " + name);
        }
        ConfluenceActionSupport instance = (ConfluenceActionSupport) bean(HostContainer.class).create(Class.forName(action.attributeValue("class")));
        // Every request parameter, nested names included, is set through BeanWrapper without
        // checking @ParameterSafe, and unknown names are skipped.
        new BeanWrapperImpl(instance).setPropertyValues(new MutablePropertyValues(http.parameters), true);
        String result;
        if (action.getParent().attributeValue("namespace").startsWith("/admin/")
                && !bean(PermissionManager.class).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            result = "notpermitted";
        } else if (instance instanceof AbstractSpaceAction && ((AbstractSpaceAction) instance).isSpaceRequired()
                && ((AbstractSpaceAction) instance).getSpace() == null) {
            result = "notfound";
        } else if (!instance.isPermitted()) {
            result = "notpermitted";
        } else {
            // @RequireSecurityToken is never checked here, so the action method runs with or
            // without an XSRF token, unlike the wiki server, which rejects such a call without a
            // valid token.
            if (action.selectSingleNode("interceptor-ref[@name='validatingStack']") != null) {
                instance.validate();
            }
            result = instance.hasErrors() ? ConfluenceActionSupport.INPUT
                    : (String) instance.getClass().getMethod(action.attributeValue("method", "execute")).invoke(instance);
        }
        StringBuilder out = new StringBuilder(result);
        for (String error : instance.getActionErrors()) {
            out.append("\nerror: ").append(error);
        }
        instance.getFieldErrors().forEach((field, errors) -> out.append("\nerror ").append(field).append(": ").append(errors));
        Element view = (Element) action.selectSingleNode("result[@name='" + result + "']");
        for (Element actionPackage = action.getParent(); view == null && actionPackage != null;
             actionPackage = packages.get(actionPackage.attributeValue("extends"))) {
            view = (Element) actionPackage.selectSingleNode("global-results/result[@name='" + result + "']");
        }
        if (view == null && !DEFAULT_RESULTS.contains(result)) {
            throw new IllegalStateException("No result " + result + " for action " + name);
        }
        if (view != null && "json".equals(view.attributeValue("type"))) {
            out.append('\n').append(new Gson().toJson(((Beanable) instance).getBean()));
        } else if (view != null && "redirect".equals(view.attributeValue("type"))) {
            out.append("\nredirect ").append(view.getTextTrim());
        } else if (view != null) {
            Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
            velocityContext.put("action", instance);
            velocityContext.put("helper", instance.getHelper());
            // The template is rendered bare here, without the page decoration the wiki server
            // wraps around an action's view.
            out.append('\n').append(VelocityUtils.getRenderedTemplate(view.getTextTrim(), velocityContext).trim());
        }
        return out.toString();
    }

    /**
     * Runs a job as a request for the path: through the plug-in's servlet filters whose url pattern
     * matches, in the order of their weight. The job answers what it gives back, or null for what the
     * response says; when a filter doesn't pass the request on, the response says it.
     */
    private String filtered(String path, Map<String, String> params, Job job) throws Exception {
        Http http = new Http(path, params);
        ServletContextThreadLocal.setRequest(http.request);
        ServletContextThreadLocal.setResponse(http.response);
        List<Element> modules = new ArrayList<Element>(filters.keySet());
        modules.removeIf(module -> !matches(module, "", path));
        // The module's location attribute is not read: all matching filters share one chain
        // ordered by weight (100 when absent), while the server runs each location's filters at
        // its own point of the request.
        modules.sort(Comparator.comparingInt(module -> Integer.parseInt(module.attributeValue("weight", "100"))));
        String[] out = new String[1];
        GenericServlet servlet = new GenericServlet() {
            public void service(ServletRequest request, ServletResponse response) throws ServletException {
                try {
                    out[0] = job.run(http);
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        };
        try {
            new MockFilterChain(servlet, modules.stream().map(filters::get).toArray(Filter[]::new)).doFilter(http.request, http.response);
        } catch (ServletException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        return out[0] != null ? out[0] : http.result();
    }

    /** Whether one of the module's url patterns, under the prefix the server serves them at, matches the path. */
    private static boolean matches(Element module, String prefix, String path) {
        return module.elements("url-pattern").stream().anyMatch(pattern ->
                path.matches(Pattern.quote(prefix + ((Element) pattern).getTextTrim()).replace("*", "\\E.*\\Q")));
    }

    /**
     * Runs a scheduled job of the plug-in now, as the scheduler does when it is due: outside any
     * request and user, and only while it is switched on ("job KEY on|off" switches it).
     */
    private String job(List<String> args) {
        ScheduledJobStatus status = bean(ScheduledJobManager.class).getScheduledJob(new ScheduledJobKey(args.get(0)));
        if (status == null) {
            throw new IllegalArgumentException("No job " + args.get(0));
        }
        if (args.size() > 1) {
            status.setEnabled("on".equals(args.get(1)));
            return "job " + args.get(0) + " " + args.get(1);
        }
        if (!status.isEnabled()) {
            return "job " + args.get(0) + " is off";
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        ServletContextThreadLocal.setRequest(null);
        ServletContextThreadLocal.setResponse(null);
        AuthenticatedUserThreadLocal.set(null);
        try {
            JobRunnerResponse response = jobs.get(args.get(0)).runJob(new JobRunnerRequest() {
            });
            return response.getRunOutcome() + " " + response.getMessage();
        } finally {
            AuthenticatedUserThreadLocal.set(user);
        }
    }

    private interface Job {
        String run(Http http) throws Exception;
    }

    private String currentPath() {
        return currentContent == null ? "/" : currentContent.getUrlPath();
    }

    /**
     * Evaluates a condition as the host does: init with the k=v parameters, then shouldDisplay on the
     * web context (the current page, its space and user; "ctx." parameters go there) or, for a
     * URL-reading condition, addToUrl and shouldDisplay on the query it wrote.
     */
    private String condition(String className, Map<String, String> params) throws Exception {
        Object condition = bean(HostContainer.class).create(Class.forName(className));
        Map<String, String> init = new LinkedHashMap<String, String>();
        params.forEach((k, v) -> {
            if (!k.startsWith("ctx.")) {
                init.put(k, v);
            }
        });
        if (condition instanceof UrlReadingCondition) {
            UrlReadingCondition urlReading = (UrlReadingCondition) condition;
            urlReading.init(init);
            UrlBuilder url = new UrlBuilder();
            urlReading.addToUrl(url);
            return urlReading.shouldDisplay(new QueryParams(url.getQueryString())) + " " + url.getQueryString();
        }
        ((Condition) condition).init(init);
        return String.valueOf(((Condition) condition).shouldDisplay(webContext(params)));
    }

    /** The context web fragments are shown in: the current page, its space, the user, "ctx." parameters. */
    private Map<String, Object> webContext(Map<String, String> params) {
        Map<String, Object> web = new HashMap<String, Object>();
        web.put("user", AuthenticatedUserThreadLocal.get());
        if (currentContent instanceof AbstractPage) {
            web.put("page", currentContent);
            web.put("space", ((AbstractPage) currentContent).getSpace());
            web.put("spaceKey", ((AbstractPage) currentContent).getSpaceKey());
        }
        params.forEach((k, v) -> {
            if (k.startsWith("ctx.")) {
                web.put(k.substring(4), v);
            }
        });
        return web;
    }

    /**
     * What the page built so far requires: its web-resource contexts and keys, the files of the web
     * resources these bring, and its metadata; then a new page starts.
     */
    private String resources() {
        PageBuilderService pageBuilder = bean(PageBuilderService.class);
        RequiredResources required = pageBuilder.assembler().resources();
        StringBuilder out = new StringBuilder();
        required.getContexts().forEach(c -> out.append("context ").append(c).append('\n'));
        required.getWebResources().forEach(r -> out.append("web-resource ").append(r).append('\n'));
        for (WebResourceModuleDescriptor module : bean(PluginAccessor.class).getEnabledModuleDescriptorsByClass(WebResourceModuleDescriptor.class)) {
            // Only web resources required by key or by context are listed; their dependencies are
            // not followed, unlike the web resource manager, which also brings in each
            // dependency's resources.
            if (required.getWebResources().contains(module.getCompleteKey()) || !Collections.disjoint(module.getContexts(), required.getContexts())) {
                module.getResourceDescriptors().forEach(r -> out.append("resource ").append(module.getCompleteKey()).append(' ').append(r.getName()).append('\n'));
            }
        }
        pageBuilder.assembler().getMetadata().forEach((k, v) -> out.append("metadata ").append(k).append('=').append(v).append('\n'));
        pageBuilder.reset();
        return out.toString().trim();
    }

    private String remove(List<String> args) throws Exception {
        String what = args.get(0);
        if ("page".equals(what) || "blog".equals(what)) {
            bean(PageManager.class).removePage(content(args.get(1), args.get(2)));
        } else if ("space".equals(what)) {
            bean(SpaceManager.class).removeSpace(space(args.get(1)));
        } else if ("user".equals(what)) {
            bean(UserAccessor.class).removeUser(user(args.get(1)));
        } else if ("attachment".equals(what)) {
            bean(AttachmentManager.class).removeAttachmentFromServer(content(args.get(1), args.get(2)).getAttachmentNamed(args.get(3)));
        } else {
            throw new IllegalArgumentException("Nothing to remove: " + what);
        }
        return "removed " + what + " " + args.get(args.size() - 1);
    }

    private String render(String storage) throws Exception {
        PageContext pageContext = currentContent == null ? new PageContext() : new PageContext(currentContent,
                currentContent instanceof AbstractPage ? ((AbstractPage) currentContent).getSpaceKey() : null);
        return bean(XhtmlContent.class).convertStorageToView(storage, new DefaultConversionContext(pageContext));
    }

    private static String macroMarkup(String name, Map<String, String> params, String body) {
        StringBuilder out = new StringBuilder("<ac:structured-macro ac:name=\"").append(escape(name)).append("\">");
        for (Map.Entry<String, String> param : params.entrySet()) {
            out.append("<ac:parameter ac:name=\"").append(escape(param.getKey())).append("\">")
                    .append(escape(param.getValue())).append("</ac:parameter>");
        }
        if (body != null) {
            out.append("<ac:rich-text-body>").append(body).append("</ac:rich-text-body>");
        }
        return out.append("</ac:structured-macro>").toString();
    }

    private static String escape(String value) {
        return StringEscapeUtils.escapeXml10(value);
    }

    private ConfluenceUser user(String name) {
        ConfluenceUser user = bean(UserAccessor.class).getUserByName(name);
        if (user == null) {
            throw new IllegalArgumentException("No user " + name);
        }
        return user;
    }

    private Space space(String key) {
        Space space = bean(SpaceManager.class).getSpace(key);
        if (space == null) {
            throw new IllegalArgumentException("No space " + key);
        }
        return space;
    }

    private AbstractPage content(String spaceKey, String title) {
        PageManager pages = bean(PageManager.class);
        AbstractPage content = pages.getPage(spaceKey, title);
        if (content == null) {
            content = pages.getBlogPost(spaceKey, title);
        }
        if (content == null) {
            throw new IllegalArgumentException("No page " + spaceKey + " \"" + title + "\"");
        }
        return content;
    }

    /** The words of a command; double quotes hold a value with spaces. */
    static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    tokens.add(token.toString());
                }
                token.setLength(0);
                any = false;
            } else {
                token.append(c);
                any = true;
            }
        }
        if (any) {
            tokens.add(token.toString());
        }
        return tokens;
    }

    /** Takes the k=v words after the first out of the list. */
    private static Map<String, String> params(List<String> args) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Iterator<String> it = args.listIterator(Math.min(1, args.size())); it.hasNext(); ) {
            String arg = it.next();
            int equals = arg.indexOf('=');
            if (equals > 0 && arg.substring(0, equals).matches("[\\w.-]+")) {
                params.put(arg.substring(0, equals), arg.substring(equals + 1));
                it.remove();
            }
        }
        return params;
    }

    /** Reads commands from the files given, else from standard input, and prints what each gives back. */
    public static void main(String[] args) throws Exception {
        WikiServer server = new WikiServer();
        if (args.length == 0) {
            runAll(server, new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
        for (String file : args) {
            runAll(server, Files.newBufferedReader(new File(file).toPath(), StandardCharsets.UTF_8));
        }
        System.exit(0);
    }

    private static void runAll(WikiServer server, Reader input) throws Exception {
        BufferedReader reader = new BufferedReader(input);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            try {
                String out = server.run(line);
                if (!out.isEmpty()) {
                    System.out.println(out);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}
