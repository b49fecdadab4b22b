/*
 * Emits an empty placeholder element that names a starting blog post and space, for a web resource
 * to build a blog tree from. The space comes from the "spaces" parameter, defaulting to the
 * current space, and only the first key is used. If the page being rendered is itself a blog post
 * its id is used; otherwise a CQL search fetches the newest blog post of that space. No spaces, or
 * no blog post, yield an empty string.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.macros.params.SpaceKeyParameter;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.params.ParameterException;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stateless apart from its two imported services, so one instance can serve concurrent renders.
 */
@Component
public class BlogTreeMacro implements Macro {

   private final PageBuilderService pageBuilderService;
   private final CQLSearchService cqlSearchService;

   @Autowired
   public BlogTreeMacro(@ComponentImport PageBuilderService pageBuilderService,
         @ComponentImport CQLSearchService cqlSearchService) {
      this.pageBuilderService = pageBuilderService;
      this.cqlSearchService = cqlSearchService;
   }

   @Override
   public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
      // "@self" is the default the parameter falls back to when the author gives no space.
      final SpaceKeyParameter spaceKeyParameter = new SpaceKeyParameter("@self");

      final Set<String> spaces;
      try {
         // findValue returns an untyped result; it is treated as a set of space keys here.
         spaces = (Set<String>) spaceKeyParameter.findValue(new MacroExecutionContext(parameters, body, context.getPageContext()));
      } catch (ParameterException ex) {
         throw new MacroExecutionException(ex);
      }

      if (!spaces.isEmpty()) {
         // With several spaces, which key counts as first depends on the set's iteration order.
         final String spaceKey = (String) spaces.toArray()[0];

         // The web resource is requested as soon as a space is known, even if no blog post is
         // found afterwards.
         pageBuilderService.assembler()
               .resources().requireWebResource("net.renveno.confluence.skin.core:bv-blogtree-macro-web-resource");

         final ContentId blogPostId = getBlogPost(context, spaceKey);

         if (blogPostId != null) {
            // The space key is HTML-escaped for the attribute; the id is a number and needs no
            // escaping.
            return "<div class=\"bv-blogtree-macro\" data-newestblogid=\"" + blogPostId.asLong() +
                  "\" data-spacekey=\"" + StringEscapeUtils.escapeHtml(String.valueOf(spaces.toArray()[0])) + "\" ></div>";
         }

      }
      return "";
   }

   //get the current blog post, or the newest blog post of the space
   private ContentId getBlogPost(final ConversionContext context, final String spaceKey) {
      ContentId blogPostId = null;
      // The current post wins over the search even if it belongs to a space other than the one
      // named by the parameter.
      if (context.getEntity() instanceof BlogPost) {
         blogPostId = context.getEntity().getContentId();
      } else {
         // escape the space key for use inside a quoted CQL string
         final String escapedSpaceKey = spaceKey.replace("\\", "\\\\").replace("\"", "\\\"");
         final String cql = "space = \"" + escapedSpaceKey + "\" and type = \"blogpost\" order by created desc";
         final SearchContext searchContext = SearchContext.builder().build();
         // Start 0, limit 1: only the first hit of the newest-first ordering is fetched.
         final SimplePageRequest pageRequest = new SimplePageRequest(0, 1);
         // No expansions are requested; only the id of the result is read.
         final PageResponse<Content> response = cqlSearchService.searchContent(cql, searchContext, pageRequest, new Expansion[0]);
         final List<Content> results = response.getResults();

         // An empty space leaves the id null, which makes execute return an empty string.
         if (!results.isEmpty()) {
            blogPostId = results.get(0).getId();
         }
      }
      return blogPostId;
   }

   @Override
   public BodyType getBodyType() {
      return BodyType.NONE;
   }

   @Override
   public OutputType getOutputType() {
      return OutputType.INLINE;
   }
}
