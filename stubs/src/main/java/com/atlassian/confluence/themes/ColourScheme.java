// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Colours of the site's look, by key. */
public interface ColourScheme {
    /** All colour keys, in the order the colour scheme screen lists them. */
    List<String> ORDERED_KEYS = Collections.unmodifiableList(Arrays.asList(
            "property.style.topbarcolour",
            "property.style.breadcrumbstextcolour",
            "property.style.topbarmenuselectedbgcolour",
            "property.style.topbarmenuselectedtextcolour",
            "property.style.topbarmenuitemtextcolour",
            "property.style.menuselectedbgcolour",
            "property.style.menuitemselectedbgcolour",
            "property.style.menuitemtextcolour",
            "property.style.searchfieldbgcolour",
            "property.style.searchfieldtextcolour",
            "property.style.headerbuttonbasebgcolour",
            "property.style.headerbuttontextcolour",
            "property.style.spacenamecolour",
            "property.style.headingtextcolour",
            "property.style.linkcolour",
            "property.style.bordercolour",
            "property.style.navbgcolour",
            "property.style.navtextcolour",
            "property.style.navselectedbgcolour",
            "property.style.navselectedtextcolour"));

    /** The colour ("#rrggbb") of the key, or null when the scheme doesn't set it. */
    String get(String key);
}
