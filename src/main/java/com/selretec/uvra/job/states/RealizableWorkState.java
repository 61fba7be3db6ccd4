/*
 * Base for states whose work is a sequence of realizable steps: the final doRun refreshes the
 * job's source unique id, lets the subclass fill the sequencer through setupRealizables, then runs
 * it.
 */
package com.selretec.uvra.job.states;

import com.selretec.job.IJob;
import com.selretec.job.Sequencer;
import com.selretec.job.states.JobStateBase;

public abstract class RealizableWorkState extends JobStateBase {
	private final Sequencer seq;
	
	abstract protected void setupRealizables( IJob job ) throws Exception;

	protected Sequencer getSequencer(){
		return seq;
	}
	
	@Override
	public final void doRun() throws Exception {
		IJob job = getJob();
		job.updateSourceUniqueId();
		setupRealizables( job );
		seq.run();		
	}
		
	public <T extends JobStateBase> RealizableWorkState(IJob job,  JobStateBase nextStateTransition, JobStateBase failToState){
		super(job, nextStateTransition, failToState);
		seq = new Sequencer();
	}
	
}
