/*
 * Outputs a placeholder div for a "recently worked on" list, but only when the running Confluence
 * version passes the isMinimum check against 6.3.0. On such versions execute requires the plugin's
 * web resource and sets default title and CSS keys in the params map. It then builds an empty div
 * whose data attributes carry max and cql, and passes it as body to Blockelement.execute unless
 * showBox is false. Other versions get an HTML error that names both the required and the running
 * version.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.models.VersionNumber;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecentlyWorkedOnMacro extends Blockelement implements Macro {


  private static final String PARAM_MAX = "max";
  private static final String PARAM_CQL = "cql";
  /**
   * Passed as the default to getIntegerParameterAsAttribute when building the max attribute.
   */
  private static final Integer PARAM_MAX_DEFAULT = 10;


  private static final String PARAM_SHOWBOX = "showBox";

  /**
   * Both version objects are built once per instance. currentVersion comes from the version string
   * of the running Confluence.
   */
  private VersionNumber currentVersion = new VersionNumber( GeneralUtil.getVersionNumber()); 
  private VersionNumber minVersion = new VersionNumber("6.3.0");   
  
  private PageBuilderService pageBuilderService;
  private XhtmlContent xhtmlContent;
  private I18nResolver i18nResolver;
   
  @Autowired
  public RecentlyWorkedOnMacro(GuThemeHelper guThemeHelper, DesignManager designManager, @ComponentImport I18nResolver i18nResolver, @ComponentImport PageBuilderService pageBuilderService, @ComponentImport XhtmlContent xhtmlContent) {
    super(guThemeHelper, designManager, i18nResolver);
    this.pageBuilderService = pageBuilderService;
    this.xhtmlContent = xhtmlContent;
    this.i18nResolver = i18nResolver;
  }
  
  @Override
  public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
       
      if( currentVersion.isMinimum( minVersion ) ) {
        // The web resource is requested from the page being assembled before any markup is
        // produced, so it is requested even when showBox is false.
        this.pageBuilderService.assembler().resources().requireWebResource("net.renveno.confluence.skin.core:recently-worked-webresources"); 
        
        // A default title key is added only when no title resolves from params. The map is the
        // same one later passed to super.execute.
        if( StringUtils.isBlank( MacroUtilities.getTitleFromMacroParams(this.i18nResolver, params)))  {
          params.put(PARAM_I18N, "recently.worked.title");          
        }        
        
        // Mobile view sets only the mobile block class. Desktop sets a class with a trailing space
        // and copies it into contentCssClass.
        if( MacroUtilities.isMobileView( conversionContext ) ) {
          params.put(PARAM_BLOCK_CSS, "block-element-recently-worked-mobile");
        } else {
          params.put(PARAM_BLOCK_CSS, "block-element-recently-worked ");
          params.put("contentCssClass", params.get(PARAM_BLOCK_CSS));
        }        
        
        // The div has no content; everything it carries is in the attributes appended below.
        // getStringParameterAsAttribute pads its attribute with spaces on both sides.
        StringBuilder macroBody = new StringBuilder("<div class='bv-recently-worked-macro' ");
        macroBody.append( MacroUtilities.getIntegerParameterAsAttribute( params, PARAM_MAX, PARAM_MAX_DEFAULT));
        // Because cql defaults to an empty string, a data-cql attribute is written even when no
        // cql is given, e.g. data-cql=''.
        macroBody.append( getStringParameterAsAttribute(params, PARAM_CQL, "" ));
        
        macroBody.append("></div>");

        if( MacroUtilities.getBooleanParameter(params, PARAM_SHOWBOX, true)) {
          return super.execute(params, macroBody.toString(), conversionContext);              
        }else {
          return macroBody.toString();
        }
      } else {
        // The message receives minVersion and then currentVersion as its two arguments, under the
        // macro's label as heading.
        return ThemeUtils.formatHTMLError( xhtmlContent, i18nResolver.getText("net.renveno.confluence.skin.core.bv-recently-worked-macro.label"), i18nResolver.getText("net.renveno.confluence.skin.core.bv-recently-worked-macro.require.newer.confluence", new String[] {minVersion.getVersion(), currentVersion.getVersion()}  ));
      }
  }

  @Override
  public boolean hasBody() {
      return false; 
  }

  @Override
  public BodyType getBodyType() {
      return BodyType.NONE;
  }  
  
  /**
   * Writes " data-<name>='<value>' " with the value XML-escaped, so quotes and angle brackets
   * become entities. For example, cql set to type = page gives " data-cql='type = page' ". The
   * default is used when the parameter is absent.
   */
  @SuppressWarnings("deprecation")
private static String getStringParameterAsAttribute(Map<String, String> params, String name, String defaultValue){
      
      StringBuilder attribute = new StringBuilder(" data-");
      attribute.append(name);
      attribute.append("='");
      attribute.append( StringEscapeUtils.escapeXml(MacroUtilities.getStringParameter(params, name, defaultValue)));
      attribute.append("' ");
      return attribute.toString();
  }    
  
}
