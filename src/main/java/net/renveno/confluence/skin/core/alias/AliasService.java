package net.renveno.confluence.skin.core.alias;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import net.renveno.confluence.skin.core.alias.dao.AliasEntity;

/**
 * Aliases (short names) of pages.
 */
@Transactional
public interface AliasService {

	AliasEntity getAlias(Long id);

	AliasEntity[] getAliases();

	AliasEntity[] getAliases(AbstractPage page);

	AliasEntity[] getAliases(Space space);

	/**
	 * True when no alias other than the one with this id has that name.
	 */
	boolean isAliasUnique(Long id, String alias);

	/**
	 * Updates the alias with this id, or creates one when the id is null, 0 or unknown.
	 */
	void setAlias(Long id, AbstractPage page, String alias);

	void removeAlias(Long id);

	/**
	 * Removes every alias of the page.
	 */
	void removeAlias(Page page);

}
