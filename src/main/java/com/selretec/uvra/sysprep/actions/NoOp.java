package com.selretec.uvra.sysprep.actions;

import com.selretec.common.utils.SysprepException;
import com.selretec.uvra.sysprep.JobCommand;

/**
 * A minimal sysprep job that just returns without doing anything.
 * 
 */
public final class NoOp implements JobCommand
{
	/**
	 * One shared instance; doIt keeps no state and does nothing, so callers can reuse it.
	 */
	private static final NoOp instance = new NoOp();
	
	
	
	@Override
	public void doIt() throws SysprepException
	{
	}
	
	
	
	public static NoOp getInstance()
	{
		return instance;
	}
}
