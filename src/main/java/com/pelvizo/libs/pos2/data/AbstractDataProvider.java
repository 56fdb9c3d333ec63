package com.pelvizo.libs.pos2.data;

/**
 * The data behind the reorder demo, as its data fragment keeps it.
 */
public abstract class AbstractDataProvider {
}
