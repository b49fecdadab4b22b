package net.renveno.confluence.skin.core.designs;

/**
 * Marker interface for theme designs.
 */
public interface Design
{

}
