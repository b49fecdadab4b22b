/*
 * Renders the recently-updated macro that ships with Confluence inside the block box provided by
 * Blockelement. execute first resolves the author parameter into a comma-joined string. It then
 * replaces a spaces value that starts with "#" by the spaces ThemeUtils finds for that label. Next
 * it builds storage-format markup for the recently-updated macro and converts it to view HTML
 * through XhtmlContent. That HTML becomes the body passed to Blockelement.execute, together with
 * the title and CSS keys that execute adds to the same params map. With showBox set to false, the
 * converted HTML is returned without the box.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;
import ch.ixdenor.confluence.commons.macros.params.AuthorParameter;

import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.params.ParameterException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RecentlyUpdatedBox extends Blockelement implements Macro {
    
    private final Logger logger = Logger.getLogger(RecentlyUpdatedBox.class);
    
    private static final String PARAM_THEME = "theme";
    private static final String PARAM_SPACES = "spaces";
    private static final String PARAM_MAX = "max";
    private static final String PARAM_AUTHOR = "author";
    private static final String PARAM_TYPES = "types";
    private static final String PARAM_LABELS = "labels";

    /**
     * Read in execute with a default of true, so only an explicit false skips the surrounding box.
     */
    private static final String PARAM_SHOWBOX = "showBox";
    
    private final XhtmlContent xhtmlContent;
    private final PredefinedSearchBuilder predefinedSearchBuilder;
    private final SearchManager searchManager;
    private final NetworkService networkService;
    private final I18nResolver i18nResolver;
    
    @Autowired
    public RecentlyUpdatedBox( @ComponentImport XhtmlContent xhtmlContent, @ComponentImport PredefinedSearchBuilder predefinedSearchBuilder, @ComponentImport SearchManager searchManager, GuThemeHelper guThemeHelper, DesignManager designManager, @ComponentImport I18nResolver blockI18nResolver, @ComponentImport NetworkService networkService, @ComponentImport I18nResolver i18nResolver) {
        // Two I18nResolver arguments arrive: blockI18nResolver goes to the superclass, while
        // i18nResolver is kept for the title check in execute.
        super(guThemeHelper, designManager, blockI18nResolver );
        this.xhtmlContent = xhtmlContent;
        this.predefinedSearchBuilder = predefinedSearchBuilder;
        this.searchManager = searchManager;
        this.networkService = networkService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        
        // the author parameter has to be parsed out of the markup and converted into the format which can be understood by the recently updated macro core.


        MacroExecutionContext context = new MacroExecutionContext(params, body, conversionContext.getPageContext());
        // AuthorParameter reads the author value from an execution context built from params, body
        // and page context. Its set result is joined in the set's iteration order, so {a, b}
        // becomes "a,b".
        AuthorParameter authorParam = new AuthorParameter(networkService);
        String authors = "";
        try {
            Set<String> findValue = (Set<String>) authorParam.findValue(context);
            authors = Joiner.on(",").join(findValue);
        } catch (ParameterException ex) {
            logger.error(ex);
            // A parameter that cannot be parsed aborts the whole macro: it is logged and rethrown
            // as MacroExecutionException.
            throw new MacroExecutionException(ex);
        }

       // Without a spaces parameter, the default "@self" is handed through unchanged to the
       // recently-updated macro.
       String spaces = MacroUtilities.getStringParameter(params, PARAM_SPACES, "@self");

        // currently we support also labels as spaces selector.
        if(StringUtils.startsWith(spaces, "#")){
            List<String> spacesWithLabel = ThemeUtils.getSpacesWithLabel( spaces, this.predefinedSearchBuilder, this.searchManager );
            // If no space carries the label, spaces keeps its original "#..." text and is sent as
            // is. If "#team" matches two spaces, the joined space list replaces it.
            if(!spacesWithLabel.isEmpty()){
                spaces = Joiner.on(",").join( spacesWithLabel );
            }
        }
        // theme defaults to "social". It is used twice: as the recently-updated macro's theme
        // parameter and as a second class in the desktop block CSS.
        String theme = MacroUtilities.getStringParameter(params, PARAM_THEME, "social");
        StringBuilder recentlyMacro = new StringBuilder("<ac:macro ac:name=\"recently-updated\">");
        recentlyMacro.append( getParameter(PARAM_THEME, theme ));
        // hideHeading is always sent as true. The visible title is handled through the PARAM_I18N
        // key set further down instead.
        recentlyMacro.append( getParameter( "hideHeading", "true" ) );

        recentlyMacro.append( getParameter(PARAM_SPACES, spaces ));
        // max, types and labels are copied raw from params. A null or blank value is dropped by
        // getParameter, so that parameter is simply absent from the markup.
        recentlyMacro.append( getParameter(PARAM_MAX, params.get(PARAM_MAX) ));
        recentlyMacro.append( getParameter(PARAM_AUTHOR, authors ));
        recentlyMacro.append( getParameter(PARAM_TYPES, params.get(PARAM_TYPES) ));
        recentlyMacro.append( getParameter(PARAM_LABELS, params.get(PARAM_LABELS) ));

        recentlyMacro.append("</ac:macro>");

        try {
            // The incoming body is replaced by the converted HTML, since this macro has no body of
            // its own. Conversion failures from XML parsing or XHTML processing become
            // MacroExecutionException.
            body = xhtmlContent.convertStorageToView(recentlyMacro.toString(), conversionContext);
        } catch (XMLStreamException | XhtmlException ex) {
            throw new MacroExecutionException(ex);
        }        

        // Only when no title resolves from params is a default i18n key added. It goes into the
        // same map that super.execute receives later.
        if( StringUtils.isBlank( MacroUtilities.getTitleFromMacroParams(this.i18nResolver, params)))  {
          params.put(PARAM_I18N, "collector.pages.recently-updated.title");              
        }
        // Mobile view gets one fixed class and no contentCssClass. Desktop gets the class plus the
        // theme, e.g. "block-element-recently-updated social", and the same string is copied into
        // contentCssClass.
        if( MacroUtilities.isMobileView( conversionContext) ) {
            params.put(PARAM_BLOCK_CSS, "block-element-recently-updated-mobile");
        } else {
            params.put(PARAM_BLOCK_CSS, "block-element-recently-updated " + theme);
            params.put("contentCssClass", params.get(PARAM_BLOCK_CSS));
        }
        
        // check if to display the wrapper box
        if( MacroUtilities.getBooleanParameter(params, PARAM_SHOWBOX, true)) {        
            return super.execute(params, body, conversionContext);
        }else {
            return body;
        }
    }
    
    /**
     * Builds one storage-format parameter element, e.g. ("max", "10") gives <ac:parameter
     * ac:name='max'>10</ac:parameter>. Blank or null values return an empty string, so the
     * parameter is left out. The value is XML-escaped, but the name is inserted as is, which is
     * why callers pass only the constant names.
     */
    private String getParameter( final String paramName, final String paramValue ) {
        if(StringUtils.isNotBlank( paramValue )){
            return "<ac:parameter ac:name='"+paramName+"'>"+GeneralUtil.escapeXml(paramValue)+"</ac:parameter>";
        }else{
            return "";
        }
    }        
    
    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }
    
}
