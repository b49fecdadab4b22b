/*
 * Stores and looks up alias entities through Active Objects. Each entity ties an alias text to a
 * content id and to that content's space key. Lookups return arrays sorted by alias. Writes go
 * through getAlias(id), so a null or unknown id means create rather than update. setAlias does not
 * check uniqueness itself; isAliasUnique is a separate query.
 */
package net.renveno.confluence.skin.core.alias;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.renveno.confluence.skin.core.alias.dao.AliasEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("aliasService")
public class AliasServiceImpl implements AliasService {

	private final ActiveObjects ao;

	@Autowired
	public AliasServiceImpl(@ComponentImport ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public AliasEntity getAlias(Long id) {
		// A null id skips the query and yields an empty array. The method therefore returns null
		// both for a null id and for an id that has no row.
		AliasEntity[] entities = id == null ? new AliasEntity[0] : ao.find(AliasEntity.class, "ID = ?", id);
		return entities.length > 0 ? entities[0] : null;
	}

	@Override
	public AliasEntity[] getAliases() {
		return ao.find(AliasEntity.class, Query.select().order("ALIAS"));
	}

	@Override
	public AliasEntity[] getAliases(AbstractPage page) {
		return ao.find(AliasEntity.class, Query.select().where("CONTENT_ID = ?", page.getId()).order("ALIAS"));
	}

	@Override
	public AliasEntity[] getAliases(Space space) {
		return ao.find(AliasEntity.class, Query.select().where("SPACE_KEY = ?", space.getKey()).order("ALIAS"));
	}

	@Override
	public boolean isAliasUnique(Long id, String alias) {
		// Any row with the same alias, other than the one being edited, makes the alias taken.
		// With id null, every match counts. Example: editing row 5 with alias "docs" is unique
		// when row 5 owns "docs", but not when row 7 does.
		for (AliasEntity entity : ao.find(AliasEntity.class, Query.select().where("ALIAS = ?", alias))) {
			if (id == null || entity.getID() != id) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void setAlias(Long id, AbstractPage page, String alias) {
		AliasEntity entity = getAlias(id);
		// A null or unknown id falls through to creating a row. The update path overwrites all
		// three columns before saving.
		if (entity == null) {
			ao.create(AliasEntity.class, new DBParam("CONTENT_ID", page.getId()), new DBParam("ALIAS", alias),
					new DBParam("SPACE_KEY", page.getSpaceKey()));
		} else {
			entity.setContentId(page.getId());
			entity.setAlias(alias);
			entity.setSpaceKey(page.getSpaceKey());
			entity.save();
		}
	}

	@Override
	public void removeAlias(Long id) {
		AliasEntity entity = getAlias(id);
		if (entity != null) {
			ao.delete(entity);
		}
	}

	@Override
	public void removeAlias(Page page) {
		// Deletes every alias whose content id is the page's id, and nothing when there are none.
		ao.delete(getAliases(page));
	}
}
