/*
 * Holds a serializable set of page ids that are marked as landing-page views, and adds, removes
 * and checks ids in that set. Adding an id twice or removing an id that is absent leaves the set
 * unchanged.
 */
package net.renveno.confluence.skin.core.config;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class LandingPageViewConfiguration implements Serializable
{
    /**
     * The key is the fully qualified class name, so it stays unique as long as the class keeps its
     * package and name.
     */
    public static final String PLUGIN_ID_KEY = LandingPageViewConfiguration.class.getName();

    private Set<Long> landingPageViews;

    public LandingPageViewConfiguration()
    {
        landingPageViews = new HashSet<Long>();
    }

    public Set<Long> getLandingPageViews()
    {
        return landingPageViews;
    }

    public void setLandingPageViews(Set<Long> landingPageViews)
    {
        this.landingPageViews = landingPageViews;
    }

    /**
     * Answers through HashSet.contains, so the result depends on Long.equals and not on object
     * identity.
     */
    public Boolean hasLandingPageView(Long pageId){
        return landingPageViews.contains(pageId);
    }

    public void addLandingPageView(Long pageId){
        landingPageViews.add(pageId);
    }

    public void removeLandingPageView(Long pageId){
        landingPageViews.remove(pageId);
    }
}
