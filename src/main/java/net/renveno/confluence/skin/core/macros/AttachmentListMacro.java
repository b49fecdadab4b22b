/*
 * Renders a list of attachments for a piece of content through a Velocity template. The target is
 * taken from a contentId parameter or from the entity being rendered, and a comment is replaced by
 * its container. Its latest attachment versions are filtered by filename patterns, sorted, cut to
 * a maximum and put into the template map with display flags. The legacy RenderContext entry wraps
 * itself into the ConversionContext entry, so both paths share one implementation. A sortBy
 * request parameter overrides the macro's own sortBy, both for sorting and in the parameters
 * passed to the template.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.AttachmentCreationDateComparator;
import com.atlassian.confluence.util.AttachmentDateComparator;
import com.atlassian.confluence.util.AttachmentNameComparator;
import com.atlassian.confluence.util.AttachmentSizeComparator;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class AttachmentListMacro extends BaseMacro implements Macro {
    private static final Logger log = Logger.getLogger(AttachmentListMacro.class);

    // plugin dependencies
    private final AttachmentManager attachmentManager;
    private final PermissionManager permissionManager;
    private final PageManager pageManager;

    public AttachmentListMacro(AttachmentManager attachmentManager, PermissionManager permissionManager, PageManager pageManager) {
        this.attachmentManager = attachmentManager;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
    }

    public boolean isInline() {
        return false;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Adapts the older renderer interface. The render context is wrapped in a
     * DefaultConversionContext, and failures of the newer entry are rethrown as MacroException.
     */
    public String execute(Map parameters, String body, RenderContext renderContext)
            throws MacroException {
        try {
            return execute(parameters, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // Mobile output is detected from the output-device-type property; it later suppresses
        // attachment actions.
        Boolean isMobileDevice = "mobile".equals(conversionContext.getPropertyAsString("output-device-type"));

        String contentId = parameters.get("contentId");
        ContentEntityObject contentObject;
        // Only a digits-only contentId that fits a long is looked up by id. Any other value falls
        // back to the entity being rendered. Content the user may not view counts as not found.
        if (StringUtils.isNumeric(contentId) && NumberUtils.toLong(contentId, -1) >= 0) {
            Long id = new Long(contentId);
            contentObject = pageManager.getById(id);
            if (contentObject != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, contentObject)) {
                contentObject = null;
            }
        } else {
            contentObject = (ContentEntityObject) conversionContext.getEntity();
        }


        // When the content is a comment, its container is used instead, so the list shows the
        // attachments of the content the comment belongs to.
        if (contentObject instanceof Comment) {
            contentObject = ((Comment) contentObject).getContainer();
        }

        // Date from which we mark attachments as new
        Date dateNewFlag = null;

        // newFlag counts days back from now. For example, newFlag 7 sets dateNewFlag to this
        // moment seven days ago. Zero or a negative value leaves dateNewFlag null, and the
        // template receives it as null.
        Integer newFlag = MacroUtilities.getIntegerParameter(parameters, "newFlag", 0);
        if (newFlag > 0) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1 * newFlag);
            dateNewFlag = cal.getTime();
        }

        String sortBy = null;
        // sortBy is read only when content with a nonzero id was found; otherwise it stays null
        // and the list keeps the manager's order. A request value wins over the macro parameter
        // even when it is empty. An empty value then leaves the order unchanged, because
        // sortAttachments ignores unset strings.
        if (contentObject != null && contentObject.getId() != 0) {
            sortBy = parameters.get("sortBy");
            HttpServletRequest request = ServletContextThreadLocal.getRequest();
            if (request != null) {
                String requestSortBy = request.getParameter("sortBy");
                if (requestSortBy != null) {
                    sortBy = requestSortBy;
                }
            }
        }

        // max defaults to 5 and is used both by getAttachments for truncation and by the template.
        Integer max = MacroUtilities.getIntegerParameter(parameters, "max", 5);
        String patterns = parameters.get("patterns");
        List<Attachment> originalAttachments = getLatestVersionsOfAttachments(contentObject);
        List<Attachment> attachments = getAttachments(originalAttachments, patterns, sortBy, max);

        User remoteUser = AuthenticatedUserThreadLocal.getUser();

        Boolean hasAttachFilePermissions = false;
        try {
            hasAttachFilePermissions = permissionManager.hasCreatePermission(remoteUser, contentObject, Attachment.class);
        } catch (IllegalStateException ill) {
            // permission cannot be checked, keep the default
        }

        // Actions are hidden for mobile output and for PDF output whatever showActions says. The
        // showActions parameter can only switch them off further.
        boolean showAttachmentActions = !isMobileDevice && !"pdf".equals(conversionContext.getPageContext().getOutputType());

        MacroExecutionContext ctx = new MacroExecutionContext(parameters, body, conversionContext.getPageContext());
        Map<String, Object> contextMap = MacroUtilities.defaultVelocityContext(ctx);
        contextMap.put("latestVersionsOfAttachments", attachments);
        contextMap.put("hasAttachFilePermissions", hasAttachFilePermissions);
        contextMap.put("page", contentObject);
        contextMap.put("macro", this);
        contextMap.put("titleFromComment", MacroUtilities.getBooleanParameter(parameters, "titleFromComment", false));
        contextMap.put("showCreationDate", MacroUtilities.getBooleanParameter(parameters, "showCreationDate", true));
        contextMap.put("showCreator", MacroUtilities.getBooleanParameter(parameters, "showCreator", true));
        contextMap.put("showFilesize", MacroUtilities.getBooleanParameter(parameters, "showFilesize", true));
        contextMap.put("showComment", MacroUtilities.getBooleanParameter(parameters, "showComment", true));
        contextMap.put("icon", getFileIconClass(MacroUtilities.getStringParameter(parameters, "icon", "")));
        contextMap.put("max", max);
        contextMap.put("dateNewFlag", dateNewFlag);
        contextMap.put("shortTitle", MacroUtilities.getIntegerParameter(parameters, "shortTitle", 35));
        contextMap.put("mode", MacroUtilities.getStringParameter(parameters, "mode", "full"));
        contextMap.put("remoteUser", remoteUser);
        contextMap.put("attachmentsMacroHelper", this);
        contextMap.put("showActions", showAttachmentActions && MacroUtilities.getBooleanParameter(parameters, "showActions", true));
        contextMap.put("outputType", conversionContext.getPageContext().getOutputType());
        // The template gets a copy of the parameters in which the request's sortBy replaces the
        // macro's. Unlike the sortBy lookup above, a blank request value is ignored here.
        contextMap.put("macroParams", getMacroParametersWithSortByParamReadFromRequest(parameters));
        contextMap.put("sortBy", sortBy);
        contextMap.put("page", contentObject);
        contextMap.put("isMobileDevice", isMobileDevice);

        // Any failure during template rendering is logged with its stack trace and turned into a
        // MacroExecutionException that carries only the message.
        try {
            return renderAttachmentsMacroTemplate(contextMap);
        } catch (Exception e) {
            log.error("Error while trying to display Attachments!", e);
            throw new MacroExecutionException(e.getMessage());
        }

    }

    /**
     * Protected, so a subclass can override how the template map is rendered.
     */
    protected String renderAttachmentsMacroTemplate(Map<String, Object> contextMap) {
        return VelocityUtils.getRenderedTemplate("/net/renveno/confluence/skin/core/theme/templates/macros/attachementlist.vm", contextMap);
    }

    private List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject contentEntityObject) {
        return attachmentManager.getLatestVersionsOfAttachments(contentEntityObject);
    }

    /**
     * date and size sort ascending and are then reversed, giving newest or largest first. name
     * sorts ascending, and createddate keeps its comparator's order. Any other value, including
     * null or empty, leaves the list as it is. Sorting happens in place.
     */
    private void sortAttachments(List<Attachment> attachments, String sortBy) {
        if (TextUtils.stringSet(sortBy)) {
            if ("date".equals(sortBy)) {
                Collections.sort(attachments, new AttachmentDateComparator());
                Collections.reverse(attachments);
            } else if ("size".equals(sortBy)) {
                Collections.sort(attachments, new AttachmentSizeComparator());
                Collections.reverse(attachments);
            } else if ("name".equals(sortBy)) {
                Collections.sort(attachments, new AttachmentNameComparator());
            } else if ("createddate".equals(sortBy)) {
                Collections.sort(attachments, new AttachmentCreationDateComparator());
            }
        }
    }

    /**
     * Works on a HashMap copy, so the caller's parameter map is not modified. Without a current
     * request, the copy equals the input.
     */
    private Map<String, String> getMacroParametersWithSortByParamReadFromRequest(Map<String, String> macroParams) {
        Map<String, String> params = new HashMap<>(macroParams);
        HttpServletRequest httpServletRequest = ServletContextThreadLocal.getRequest();
        if (null != httpServletRequest) {
            String sortBy = httpServletRequest.getParameter("sortBy");
            if (StringUtils.isNotBlank(sortBy)) {
                params.put("sortBy", sortBy);
            }
        }
        return params;
    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.INLINE;
    }


    /**
     * Each comma-separated pattern is trimmed and must match the whole filename. For example,
     * patterns ".*\.pdf, .*\.docx" keep report.pdf and notes.docx but not report.pdf.bak. An
     * attachment matching two patterns is added once per pattern, an invalid pattern makes
     * Pattern.compile throw PatternSyntaxException, and a null patterns value keeps every
     * attachment. After sorting, a list longer than max is cut to its first max entries; for
     * example, 12 files with max 5 give the first 5 in sort order.
     */
    private List<Attachment> getAttachments(List<Attachment> originalAttachments, String fileNamePatterns, String sortBy, Integer max) {
        List<Attachment> filteredAttachments = new ArrayList<>();
        if (fileNamePatterns != null) {
            String[] patterns = fileNamePatterns.split(",");
            for (int i = 0; i < patterns.length; i++) {
                Pattern pattern = Pattern.compile(patterns[i].trim());
                for (Attachment attachment : originalAttachments) {
                    if (pattern.matcher(attachment.getFileName()).matches())
                        filteredAttachments.add(attachment);
                }
            }
        } else
            filteredAttachments = originalAttachments;

        sortAttachments(filteredAttachments, sortBy);

        if (filteredAttachments.size() > max)
            return filteredAttachments.subList(0, max);
        else
            return filteredAttachments;
    }

    /**
     * Maps the icon parameter to a CSS class: icon-page gives content-type-page and icon-blog
     * gives content-type-blogpost. Anything else, including the empty default, gives an empty
     * string.
     */
    private String getFileIconClass(String icon){
        if( icon.equals("icon-page") )
            return "content-type-page";
        else if( icon.equals("icon-blog") )
            return "content-type-blogpost";
        else
            return "";
    }
}
