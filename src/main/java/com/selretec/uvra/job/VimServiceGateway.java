/*
 * Looks up a virtual machine through a VimService by UUID or by display name, wrapping each lookup
 * in a Callable and running it through a Retry built by RetryFactory with the SOFT7DAY limit.
 */
package com.selretec.uvra.job;

import com.selretec.utils.retry.Retry;
import com.selretec.utils.retry.RetryFactory;
import com.selretec.vimwrapper.IVimVm;
import com.selretec.vimwrapper.VimService;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

public class VimServiceGateway
{
	public IVimVm retrieveVmByUuid(final VimService vimSvc, 
			final String uuid) throws Exception 
	{
		Callable<IVimVm> retrieveVmByUuid = new Callable<IVimVm>()
		{
			@Override
			public IVimVm call() throws Exception
			{
				return vimSvc.retrieveVmByUuid(uuid);
			}
		};
		
		// These exception classes are the ones this retry is built with; the name lookup below
		// passes only NullPointerException.
		Retry retry = RetryFactory.build(RetryFactory.Limit.SOFT7DAY, 
				new Class[]{NullPointerException.class, NoSuchElementException.class});
		return retry.run(retrieveVmByUuid);
	}
	
	public IVimVm retrieveVmByName(final VimService vimSvc, 
			final String id, final String vimAddress, 
			final String displayName) throws Exception
	{
		Callable<IVimVm> retrieveVmByName = new Callable<IVimVm>()
		{
			@Override
			public IVimVm call() throws Exception
			{
				IVimVm vmByDisplayName = vimSvc.retrieveVmByName(displayName);
				return vmByDisplayName;
			}
		};
		
		Retry retry = RetryFactory.build(RetryFactory.Limit.SOFT7DAY, 
				new Class[]{NullPointerException.class});
		return retry.run(retrieveVmByName);
	}
}
