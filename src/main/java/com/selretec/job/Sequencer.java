/*
 * Queues build, build-if-needed and delete steps for Realizable objects and runs them in the order
 * they were added. run stops at the first step that throws. Running does not empty the queue, so a
 * second run repeats every step unless clear is called first.
 */
package com.selretec.job;

import com.google.common.collect.Lists;
import com.selretec.uvra.job.VerifyResult;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.Realizable;

import java.util.List;

public class Sequencer {
	private List<StepRunner> steps = Lists.newArrayList();
	
	public void run() throws Exception {
		for (StepRunner step : steps) {
			step.reactToResult();
		}
	}
	
	abstract class StepRunner {
		private VerifyResult result;
		public VerifyResult getResult() {return result;}
		abstract void reactToResult() throws Exception;
	}
	
	public void build( final Realizable realizable ) {
		StepRunner run = new StepRunner() {
			@Override void reactToResult() throws Exception {
				final String txt = realizable.getBuildText();
				// A null build text turns off the log lines but not the build itself.
				if( txt != null ) realizable.getLog().info("Begin " + txt + ".");
				realizable.build();
				if( txt != null ) realizable.getLog().info("Finished " + txt + ".");
			}
		};
		steps.add( run );
	}

	public void buildIfNeeded( final CheckableRealizable realizable ) {
		StepRunner run = new StepRunner() {
			@Override void reactToResult() throws Exception {
				final String txt = realizable.getBuildText();
				if( txt != null ) realizable.getLog().info("Check " +   txt + ".");
				boolean isBuilt = realizable.check();
				// When check returns true the object counts as built, so build is skipped and the
				// skip is only logged.
				if( !isBuilt ) {
					if( txt != null ) realizable.getLog().info("Not built yet. Begin " +   txt + ".");
					realizable.build();
					if( txt != null ) realizable.getLog().info("Finished " +   txt + ".");
				} else if( txt != null ) realizable.getLog().info("Already built. Skipping "   +   txt + ".");
			}
		};
		steps.add( run );
	}
	
	public void delete( final Realizable realizable ) {
		StepRunner run = new StepRunner() {
			@Override void reactToResult() throws Exception {
				final String txt = realizable.getDestroyText();
				if( txt != null ) realizable.getLog().info("Begin " + txt + ".");
				// Delete steps take their log text from getDestroyText and log "End" instead of
				// "Finished".
				realizable.destroy();
				if( txt != null ) realizable.getLog().info("End " + txt + ".");
			}
		};
		steps.add( run );
	}
		
	/**
	 * Counts queued steps, including ones already run, until clear is called.
	 */
	public int numberOfSteps() {return steps.size();}
	public void clear() {steps.clear();}
	
}
