/*
 * Indexes VMDK properties by their bus number and unit number so a disk can be found from that
 * pair. addAll fills the map and get looks entries up, both through IntPair, whose equals and
 * hashCode compare and combine exactly those two numbers.
 */
package com.selretec.uvra.job;

import com.google.common.collect.Maps;
import com.selretec.vimwrapper.VimVmdkProperties;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class VmdkMatcher
{
	// use (bus,unit) as the key.
	private Map<IntPair, VimVmdkProperties> vmdkMap;
	
	public VmdkMatcher()
	{
		vmdkMap = Maps.newHashMap();
	}
	
	public void addAll(Iterable<VimVmdkProperties> vmdks)
	{
		for(VimVmdkProperties vmdk : vmdks)
		{
			IntPair pair = new IntPair(vmdk.getBusNumber(), vmdk.getUnitNumber());
			// A later VMDK with the same (bus,unit) replaces the earlier one.
			vmdkMap.put(pair, vmdk);
		}
	}
	
	public VimVmdkProperties get(int bus, int unit)
	{
		IntPair pair = new IntPair(bus, unit);
		// Returns null when no VMDK was added for that pair.
		return vmdkMap.get(pair);
	}

	/**
	 * A pair must not be changed through its setters while it is a key in the map, since its hash
	 * would then no longer match where it was stored.
	 */
	public static class IntPair
	{
		int bus;
		int unit;
		
		public IntPair(int bus, int unit)
		{
			this.bus = bus;
			this.unit = unit;
		}
		
		public int getBus()
		{
			return bus;
		}
		
		public void setBus(int bus)
		{
			this.bus = bus;
		}
		
		public int getUnit()
		{
			return unit;
		}
		
		public void setUnit(int unit)
		{
			this.unit = unit;
		}
		
		@Override
		public int hashCode()
		{
			return new HashCodeBuilder()
				.append(getBus())
				.append(getUnit())
				.toHashCode();
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if(obj instanceof IntPair)
			{
				IntPair otherPair = (IntPair)obj;
				return new EqualsBuilder()
					.append(getBus(), otherPair.getBus())
					.append(getUnit(), otherPair.getUnit())
					.isEquals();
			}
			else
			{
				return false;
			}
		}
		
		@Override
		public String toString()
		{
			return "(" + bus + "," + unit + ")";
		}
	}
}
