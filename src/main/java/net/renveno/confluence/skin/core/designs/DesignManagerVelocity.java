/*
 * Exposes part of DesignManager to Velocity templates. Each method passes its argument straight to
 * the injected manager and returns the result unchanged, so any behaviour, including null
 * handling, is the manager's.
 */
package net.renveno.confluence.skin.core.designs;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DesignManagerVelocity {

	private final DesignManager designManager;

	@Autowired
	public DesignManagerVelocity(DesignManager designManager) {
		this.designManager = designManager;
	}

	public void requireDesignResources(String spaceKey) {
		designManager.requireDesignResources(spaceKey);
	}

	public DesignModuleDescriptor getSpaceOrGlobalDesignDescriptor(String spaceKey) {
		return designManager.getSpaceOrGlobalDesignDescriptor(spaceKey);
	}

	public List<DesignModuleDescriptor> getDesigns() {
		return designManager.getDesigns();
	}

	public boolean hasIcon(DesignModuleDescriptor design) {
		return designManager.hasIcon(design);
	}

	public boolean hasPreview(DesignModuleDescriptor design) {
		return designManager.hasPreview(design);
	}

}
