/*
 * Renders a box that lists the pages and blog posts carrying the personal favourite labels.
 * execute collects content for both spellings of the label and keeps only what the current user
 * may view. It then keeps only pages and blog posts and renders a desktop or mobile Velocity
 * template. The rendered HTML replaces the incoming body and goes to the Blockelement parent
 * together with either a title or an i18n key in the parameters. On a mobile device an empty list
 * produces no output at all.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.PartialList;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.designs.DesignManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FavouriteBox extends Blockelement {

    private static final String TEMPLATE_NAME = "/net/renveno/confluence/skin/core/theme/templates/macros/favpages.vm";
    private static final String TEMPLATE_MOBILE_NAME = "/net/renveno/confluence/skin/core/theme/templates/macros/favpages-mobile.vm";

    private final LabelManager labelManager;
    private final PermissionManager permissionManager;
    private final I18nResolver i18nResolver;
    private final AccessModeCompatService accessModeCompatService;

    @Autowired
    public FavouriteBox(@ComponentImport LabelManager labelManager, @ComponentImport PermissionManager permissionManager,
                        GuThemeHelper guThemeHelper, DesignManager designManager, @ComponentImport I18nResolver i18nResolver, I18nResolver i18n, AccessModeCompatService accessModeCompatService){
        super(guThemeHelper, designManager, i18nResolver);
        this.labelManager = labelManager;
        this.permissionManager = permissionManager;
        this.i18nResolver = i18n;
        this.accessModeCompatService = accessModeCompatService;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();

        boolean mobileDevice = isMobileDevice();
        List<ContentEntityObject> contents = new LinkedList<>();

        // Defaults to 5. The limit applies to each label query, so up to twice as many items can
        // be collected. The permission and type filters run afterwards, so fewer than maxResults
        // may be shown even when more favourites exist.
        final Integer maxResults = MacroUtilities.getIntegerParameter(parameters, "maxResults", 5);
        contextMap.put("maxResults", maxResults);
        contextMap.put("isReadOnlyMode", accessModeCompatService.isReadOnlyAccessModeEnabled());

        addContentForLabelCollection(contents, "my:favourite", maxResults);
        addContentForLabelCollection(contents, "my:favorite", maxResults);

        // The check uses the authenticated user of the current thread. Its result replaces
        // contents, so every later step works only on permitted items.
        contents = this.permissionManager.getPermittedEntities(AuthenticatedUserThreadLocal.get(), Permission.VIEW,
                contents);

        // sort the results
        Comparator comparator = configureComparator();
        // List.sort is stable, so with the always-zero comparator the my:favourite items stay
        // ahead of the my:favorite ones, each group in the order the label manager returned.
        contents.sort(comparator);

        // filter for the right content type
        final List<String> contentTypes = Arrays.asList(new String[]{"page", "blogpost"});
        // Runs after the permission check, so anything whose type is not "page" or "blogpost" (a
        // comment, for example) is dropped even if it is visible to the user.
        contents = filterByContentType(contents, contentTypes);

        contextMap.put("contents", contents);

        final String titleFromMacroParams = MacroUtilities.getTitleFromMacroParams(this.i18nResolver, parameters);
        // A title from the macro parameters wins. Otherwise the i18n key "favourite-pages" is put
        // into the same parameter map that goes to the parent.
        if(StringUtils.isNotBlank(titleFromMacroParams)){
            parameters.put(PARAM_TITLE, titleFromMacroParams);
        }else{
            parameters.put(PARAM_I18N, "favourite-pages");
        }

        // On mobile an empty list returns before the parent runs, so no box is shown at all. On
        // desktop the box is still rendered, with an empty list.
        if (mobileDevice && contents.isEmpty()) {
            return "";
        }

        String newBody;
        if (mobileDevice) {
            newBody = VelocityUtils.getRenderedTemplate(TEMPLATE_MOBILE_NAME, contextMap);
        } else {
            newBody = VelocityUtils.getRenderedTemplate(TEMPLATE_NAME, contextMap);
        }

        return super.execute(parameters, newBody, renderContext);
    }

    /**
     * Adds nothing when the name does not parse, the label does not exist, or the label has no
     * content. Items are read from offset 0 up to maxResults.
     */
    private void addContentForLabelCollection(Collection<ContentEntityObject> contents, final String labelName, Integer maxResults){
        ParsedLabelName ref = parseLabel(labelName);
        if(ref != null){
            final Label label = labelManager.getLabel(ref);
            if(label != null){
                PartialList<ContentEntityObject> contentList = labelManager.getContentForLabel(0, maxResults, label);
                if(contentList != null && !contentList.getList().isEmpty()){
                    contents.addAll(contentList.getList());
                }
            }
        }
    }

    /**
     * Protected, so a subclass can change how the label names are parsed.
     */
    protected ParsedLabelName parseLabel(final String labelName){
        return LabelParser.parse(labelName);
    }

    /**
     * Returns a new list in the order of the original. contains compares each item's type string
     * by equals.
     */
    private List<ContentEntityObject> filterByContentType(List<ContentEntityObject> original, List types) {
        List<ContentEntityObject> result = new ArrayList<>();

        for (ContentEntityObject contentEntityObject : original) {
            if (types.contains(contentEntityObject.getType())) {
                result.add(contentEntityObject);
            }
        }

        return result;
    }

    // keeps the original order
    private Comparator configureComparator() {
        return (o1, o2) -> 0;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    @Override
    public boolean isInline() {		return true;	}

    @Override
    public boolean hasBody() {		return false;	}
}
