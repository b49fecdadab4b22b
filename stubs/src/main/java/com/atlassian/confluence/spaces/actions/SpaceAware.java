// Stand-in for the wiki server's API.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

/** An action that works on one space (request parameter "key"). */
public interface SpaceAware {

    Space getSpace();

    void setSpace(Space space);

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
