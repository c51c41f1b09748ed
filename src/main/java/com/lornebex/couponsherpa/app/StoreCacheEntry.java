/*
 * An immutable pair holding a Store as its value and its creation time as its key.
 */
package com.lornebex.couponsherpa.app;

import java.util.AbstractMap.SimpleImmutableEntry;

import com.lornebex.couponsherpa.model.Store;

public class StoreCacheEntry extends SimpleImmutableEntry<Long, Store>
{
	private static final long serialVersionUID = 356430L;

	public StoreCacheEntry(Long creationTime, Store store)
	{
		super(creationTime, store);
	}
}
