/*
 * Serves GET /languages, open to anonymous users, which lists every installed Confluence language
 * as JSON models for a language picker. Each model takes the language's name as key, its flag URL
 * as logo and an empty href. The label shown depends on a dark feature.
 */
package net.renveno.confluence.skin.core.rest;

import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.features.DarkFeatureManager;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.renveno.confluence.skin.core.darkfeature.DarkFeatureKeys;
import net.renveno.confluence.skin.core.models.LanguageModel;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/languages")
public class LanguageRestResource {
    private final LanguageManager languageManager;
    private final DarkFeatureManager darkFeatureManager;



    @Autowired
    public LanguageRestResource(@ComponentImport LanguageManager languageManager,
                                @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.languageManager = languageManager;
        this.darkFeatureManager = darkFeatureManager;
    }

    @GET
    @AnonymousAllowed
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLanguages() {
        final ArrayList<LanguageModel> languageModels = new ArrayList<>();
        List<Language> languages = this.languageManager.getLanguages();

        // The dark feature is checked once for each language, and each result picks the label for
        // that entry.
        for (Language language : languages) {
            LanguageModel languageModel = new LanguageModel();
            // The key is the language name from LanguageManager, not the display text.
            languageModel.setKey(language.getName());
            // With SHORT_LANGUAGE_DROPDOWN on for the current user, the label comes from
            // getCapitalDisplayLanguage; otherwise it is the full display name.
            if (darkFeatureManager.isFeatureEnabledForCurrentUser(DarkFeatureKeys.SHORT_LANGUAGE_DROPDOWN)) {
                languageModel.setName(language.getCapitalDisplayLanguage());
            } else {
                languageModel.setName(language.getDisplayName());
            }
            languageModel.setLogo(language.getFlagUrl());
            languageModel.setHref("");

            languageModels.add(languageModel);
        }

        return Response.ok(languageModels).build();
    }
}
