package com.telralix.nexus.tags;

import java.util.Map;

/**
 * A named tag with its attributes, as the tag store keeps it.
 */
public record Tag(int id, String name, Map<String, Object> attributes)
{
}
