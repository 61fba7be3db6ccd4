package com.selretec.job.states;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.utils.CommandExecutor;
import com.selretec.common.utils.CommandExecutorFactory;
import com.selretec.common.utils.DefaultCommandExecutorFactory;
import com.selretec.job.IJob;
import com.selretec.job.serviceproviders.JobPersistentProvider;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobStatus;
import org.datacontract.schemas._2004._07.doubletake_virtualization.JobState;

/**
 * Base for one state of a job's state machine. Subclasses supply health and the high-level state
 * name, opt into user actions by overriding the can* methods (all false here), and put their work
 * in doRun. The success and fail states link states into a chain, and a null next transition marks
 * the last state of a chain.
 */
public abstract class JobStateBase {

    /**
     * Log instance for logging.
     */
    protected Log log;
    /**
     * Job this state belongs to.
     */
    private IJob job;
    /**
     * Default error state of target job state.
     * <p/>
     * By default it is false.
     */
    private boolean inError = false;
    /**
     * Transition of the state.
     * <p/>
     * By default, it is set to null.
     */
    private JobStateBase nextStateTransition = null;
    /**
     * Highlights whether action is U/S user action or S/W initiated action.
     */
    private boolean isUserAction = false;
    /**
     * Extended Low level state specific to the target state.
     */
    ArrayOfExtendedLowLevelState lowLevelStates = new ArrayOfExtendedLowLevelState();

    /**
     * The driver puts this state at the front of its queue when this state's work throws. Null
     * means no automatic fallback.
     */
    private JobStateBase failToState = null;

    /**
     * Gets the low-level state for target job state.
     * @return low-level state
     */
    public ArrayOfExtendedLowLevelState getLowLevelStates() {
        return lowLevelStates;
    }

    /**
     * Constructor with job instance.
     * @param job job instance
     */
    public JobStateBase(IJob job) {
        this.job = job;
        this.log = job.getJobLog();
    }

    /**
     * Constructor with job instance and success state.
     *
     * @param job          job instance
     * @param successState success state
     */
    public JobStateBase(IJob job, JobStateBase successState) {
        this.job = job;
        this.log = job.getJobLog();
        this.setNextStateTransition(successState);
    }

    /**
     * Constructor with job instance, success state and fail state.
     *
     * @param job job instance
     * @param successState success state
     * @param failToState fail state
     *
     */
    public JobStateBase(IJob job, JobStateBase successState, JobStateBase failToState) {
        this.job = job;
        this.log = job.getJobLog();
        this.setNextStateTransition(successState);
        this.setFailToState(failToState);
    }

    /**
     * @return true if can delete else false.
     */
    public boolean canDelete() {
        return false;
    }

    /**
     *
     * @return true if can edit else false.
     */
    public boolean canEdit() {
        return false;
    }

    /**
     *
     * @return true if can failback else false.
     */
    public boolean canFailback() {
        return false;
    }

    /**
     *
     * @return true if can failover else false.
     */
    public boolean canFailover() {
        return false;
    }

    /**
     *
     * @return true if can pause else false.
     */
    public boolean canPause() {
        return false;
    }

    /**
     *
     * @return true if can restore else false.
     */
    public boolean canRestore() {
        return false;
    }

    /**
     *
     * @return true if can reverse else false.
     */
    public boolean canReverse() {
        return false;
    }

    /**
     *
     * @return true if can start else false.
     */
    public boolean canStart() {
        return false;
    }

    /**
     *
     * @return true if can stop else false.
     */
    public boolean canStop() {
        return false;
    }

    /**
     *
     * @return true if can undo failover else false.
     */
    public boolean canUndoFailover() {
        return false;
    }

    /**
     * important hook for persisting state in relationship to transition from one state to another.
     */
    public void prepareForTransition() {
        // If nothing has been persisted yet, a fresh JobState is used so the high-level state and
        // error flag are still stored. Only these two fields are set here.
        JobState jobState = job.getPersistedState();
        if (null == jobState) {
            jobState = new JobState();
        }
        jobState.setHighLevel(getHighLevelState());
        jobState.setHasError(inError);
        JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);
        jobPersistentProvider.setState(jobState);
    }

    /**
     *
     * @return Health Provided by the state
     */
    abstract public Health getHealth();

    /**
     * Injects health provided by state into job status.
     * @param jobStatus job status
     */
    public void injectHealthIntoJobStatus(JobStatus jobStatus) {
        jobStatus.setHealth(getHealth());
    }

    /**
     *
     * @return High level state provided by state
     */
    abstract public String getHighLevelState();

    /**
     * Injects high level state into job status provided by state.
     * @param jobStatus job status
     */
    public void injectHighLevelStateIntoJobStatus(JobStatus jobStatus) {
        jobStatus.setHighLevelState(getHighLevelState());
    }

    /**
     * @return the job
     */
    public IJob getJob() {
        return job;
    }

    /**
     *
     * @return If in error or not
     */
    public boolean isInError() {
        return inError;
    }

    /**
     * Set if current job action is user based action.
     * @param isUserAction
     */
    public void setIsUserAction(boolean isUserAction) {
        this.isUserAction = isUserAction;
        // The flag is pushed down the whole success chain by recursion, so every later state of a
        // user-started sequence reports isUserAction. The driver relies on this to report the
        // action completed on entering the chain's last state. The chain must end in null; a chain
        // that loops back would recurse until the stack overflows.
        if (null != nextStateTransition)
            nextStateTransition.setIsUserAction(isUserAction);
    }

    /**
     *
     * @return true if user action else false.
     */
    public boolean isUserAction() {
        return isUserAction;
    }

    /**
     * Fired when getting job status from this "JobStateBase".
     *
     * @param jobStatus job status
     */
    public void injectExtendedLowLevelStateIntoJobStatus(JobStatus jobStatus) {
        // Default behavior is doing nothing.
    }

    /**
     * Injects low level information into job status
     * @param jobStatus job status.
     */
    public void injectIntoJobStatus(JobStatus jobStatus) {
        injectAllowedFunctionalityIntoJobStatus(jobStatus);
        // The merge first replaces the status's extended list, so earlier entries are dropped. The
        // result is ordered: subclass entries, then job-level, then product-info, then this
        // state's own. Nothing is deduplicated across these sources.
        mergeLowLevelStatesIntoJobStatus(jobStatus);
    }

    /**
     * Stuffs high level state and health for provided job status.
     * <p/>
     *
     * @param jobStatus job status
     */
    public void injectStateHealthIntoJobStatus(JobStatus jobStatus) {
        injectHealthIntoJobStatus(jobStatus);
        injectHighLevelStateIntoJobStatus(jobStatus);
    }

    /**
     * Injects the job actions i.e delete, edit etc. to provided job status.
     * @param jobStatus job status
     */

    public void injectAllowedFunctionalityIntoJobStatus(JobStatus jobStatus) {
        jobStatus.setCanDelete(canDelete());
        jobStatus.setCanEdit(canEdit());
        jobStatus.setCanFailback(canFailback());
        jobStatus.setCanFailover(canFailover());
        jobStatus.setCanPause(canPause());
        jobStatus.setCanRestore(canRestore());
        jobStatus.setCanReverse(canReverse());
        jobStatus.setCanStart(canStart());
        jobStatus.setCanStop(canStop());
        jobStatus.setCanUndoFailover(canUndoFailover());

    }

    /**
     * Merges the low level information (extended low level) into job status
     * @param jobStatus job status
     */
    public void mergeLowLevelStatesIntoJobStatus(JobStatus jobStatus) {
        // Clear any state retained in JobStatus instance.
        jobStatus.setExtendedLowLevelStates(new ArrayOfExtendedLowLevelState());
        // Inject new Extended Low level collected off JobStateBase.
        injectExtendedLowLevelStateIntoJobStatus(jobStatus);

        // Merge Extended low-level at job level in job status
        jobStatus.getExtendedLowLevelStates().getExtendedLowLevelState().addAll(getJob().getJobLevelExtendedlowLevelStates());
        // Merge Extended low-level at product info specific in job status
        jobStatus.getExtendedLowLevelStates().getExtendedLowLevelState().addAll(getJob().getProductInfoLowLevelStates());
        // Merge Extended low-level collected by this JobStateBase in job status
        jobStatus.getExtendedLowLevelStates().getExtendedLowLevelState().addAll(lowLevelStates.getExtendedLowLevelState());
    }

    /**
     * based on previous state, determines if transition is allowed.
     *
     * @param previousState previous state
     * @return <code>true</code> if transition allowed <code>false</code> if disallowed.
     */
    public boolean isTransitionAllowed(JobStateBase previousState) {
        return true;
    }

    /**
     * Wrapper on any work that should be done by this state.
     */
    final public void run() {

        // Free-to-override window for state, prior to running any work for state.
        onBeforeDoRun();
        IJob job = getJob();
        String beginMessage = getMessageRunBeginning();
        // A null or empty message suppresses the log line, as the getters' contract allows.
        if ((beginMessage != null) && (!beginMessage.isEmpty())) {
            job.getJobLog().info(beginMessage);
        }
        // This runs before the forced-failure check and the skip check, so it happens even when
        // the state is made to fail or its work is skipped.
        job.updateSourceUniqueId();
        try {
            RuntimeTestConfiguration rtc = job.getRuntimeTestConfiguration();
            String sn = getSimpleName();
            
            // A RuntimeTestConfiguration can name a state by its simple class name and force it to
            // fail. The exception goes through the same catch as a real failure, so it exercises
            // the fail-to-state handling.
            boolean shouldFail = rtc.shouldFailThisState(sn);
            if (shouldFail) {
                throw new RuntimeException(
                    "Failing " + getSimpleName() + ".run per " + job.getRuntimeTestConfiguration().getConfigFilePath());
            }

            // Typical behavior is *not* to skip the state.  However, for testing purposes one may want to skip
            //  a state that would normally be done.
            if (!job.getRuntimeTestConfiguration().shouldSkipStateDoRun()) {
                // The skip flag suppresses only doRun. onBeforeDoRun, onAfterDoRun and the log
                // messages still run.
                doRun();
            }
        } catch (Exception e) {
            String exceptionMessage = getMessageRunException();
            if ((exceptionMessage != null) && (!exceptionMessage.isEmpty())) {
                job.getJobLog().error(getMessageRunException(), e);
            }
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in RuntimeException. Either way, onAfterDoRun and the completed message never
            // run after a failure, and the driver's catch decides what happens next.
            Throwables.propagate(e);
        }
        // Free-to-override window for state, after running doRun.
        onAfterDoRun();
        String completedMessage = getMessageRunCompleted();
        if ((completedMessage != null) && (!completedMessage.isEmpty())) {
            job.getJobLog().info(completedMessage);
        }
    }


    /**
     * Logger message executed preceding periodic state run.
     * <p>Override to change the message.</p>
     * <p>Return null or empty string to suppress by design.</p>
     *
     * @return given message otherwise default message containing state name.
     */
    public String getMessageRunBeginning() {
        return "Job is executing work for the " + getSimpleName() + " state";
    }

    /**
     * Logger message executed upon exception during state run.
     * <p>Override to change the message.</p>
     * <p>Return null or empty string to suppress by design.</p>
     *
     * @return given message otherwise default message containing state name.
     */
    public String getMessageRunException() {
        return "Job encountered exception while doing work for " + getSimpleName() + " state";
    }

    /**
     * Logger message executed following completion of state run.
     * <p>Override to change the message.</p>
     * <p>Return null or empty string to suppress by design.</p>
     *
     * @return given message otherwise default message containing state name.
     */
    public String getMessageRunCompleted() {
        return "Job completed work for the " + getSimpleName() + " state";
    }


    /**
     * Override this method to provide fail or success logic to occur *before* doing the state's work.
     */
    public void onBeforeDoRun() {
    }

    /**
     * Override this method to invoke the active logic for your state.
     *
     * @throws Exception
     */
    public void doRun() throws Exception {
    }

    /**
     * Override this method to provide fail or success logic to occur *after* doing the state's work.
     */
    public void onAfterDoRun() {
    }

    /**
     * @return class name WITHOUT the fully qualified name
     */
    public String getSimpleName() {
        // The runtime subclass name is used in log messages, as the key for test failure
        // configuration, and in the driver's fault reports.
        return getClass().getSimpleName();
    }

    /**
     * @param inError the inError flag to set
     */
    public void setInError(boolean inError) {
        this.inError = inError;
    }


    /**
     * Sets the next state transition of JobStateBase.
     * @param nextStateTransition next state
     */
    public void setNextStateTransition(JobStateBase nextStateTransition) {
        this.nextStateTransition = nextStateTransition;
    }

    /**
     * @return the nextStateTransition
     */
    public JobStateBase getNextStateTransition() {
        return nextStateTransition;
    }

    /**
     * Appends extended LowLevel State onto job set for specific job state.
     * @param jobELL extended low level state to append
     */
    public void appendExtendedLowLevelState(ExtendedLowLevelState jobELL) {
        // Entries are deduplicated by message id. A later entry with the same id is ignored even
        // if its health or parameters differ.
        if (!extendedLowLevelStateAlreadyAdded(jobELL.getMessageId()))
            lowLevelStates.getExtendedLowLevelState().add(jobELL);
    }

    /**
     * Gets all low level states
     * @return low-level states
     */
    public List<String> getAllLowLevelStates() {
        List<String> lowLevelStateNames = Lists.newArrayList();
        for (ExtendedLowLevelState extendedLowLevelState : lowLevelStates.getExtendedLowLevelState()) {
            lowLevelStateNames.add(extendedLowLevelState.getMessageId());
        }

        return lowLevelStateNames;
    }


    /**
     * Check if a specific extended low level state has already been added.
     * @param extendedLowLevelMessage extended low level state message
     * @return true if already added else false.
     */
    private boolean extendedLowLevelStateAlreadyAdded(String extendedLowLevelMessage) {
        for (ExtendedLowLevelState extendedLowLevelState : lowLevelStates.getExtendedLowLevelState()) {
            if (extendedLowLevelState.getMessageId().equals(extendedLowLevelMessage)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Appends extended LowLevel State onto job set for specific job state.
     * @param jobELL extended low level state to append
     */
    public void appendExtendedLowLevelState(String jobELL) {

        // Unlike the overload above, this one does not skip an id that is already present. The
        // entry starts with UNKNOWN health and no format parameters.
        ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
        extendedLowLevel.setHealth(Health.UNKNOWN);
        extendedLowLevel.setMessageId(jobELL);
        extendedLowLevel.setMessageIdFormatParameters(null);
        lowLevelStates.getExtendedLowLevelState().add(extendedLowLevel);
    }

    /**
     * Updates extended low level state
     * @param name name to update
     * @param health health to use
     */
    public void updateExtendedLowLevelStateHealth(String name, Health health) {
        // Only the first entry with a matching id is updated. If no entry matches, nothing
        // happens.
        for (ExtendedLowLevelState iELL : lowLevelStates.getExtendedLowLevelState()) {
            if (iELL.getMessageId().equals(name)) {
                iELL.setHealth(health);
                break;
            }
        }
    }

    /**
     * Removes extended low-level state from job state.
     * @param name state to remove.
     */
    public void removeExtendedLowLevelState(String name) {
        for (ExtendedLowLevelState iELL : lowLevelStates.getExtendedLowLevelState()) {
            if (iELL.getMessageId().equals(name)) {
                // The break right after remove matters. Continuing a for-each after removing from
                // the list would throw ConcurrentModificationException on a fail-fast list. Only
                // the first entry with the id is removed.
                lowLevelStates.getExtendedLowLevelState().remove(iELL);
                break;
            }
        }
    }

    /**
     * Checks whether filesystem specified filesystem is mounted or not
     * @param fullMountPoint filesystem to check
     * @return true if mounted else false
     * @throws Exception -
     */
    public boolean isMounted(String fullMountPoint) throws Exception {
        // A missing path or a non-directory is reported as not mounted without running any
        // command.
        File fullMountPointFile = new File(fullMountPoint);
        if (!fullMountPointFile.exists()) {
            return false;
        }
        if (!fullMountPointFile.isDirectory()) {
            return false;
        }

        // A mount point lives on a different device than its parent directory, so compare their device ids.
        CommandExecutorFactory commandExecutorFactory = new DefaultCommandExecutorFactory();
        CommandExecutor executor = commandExecutorFactory.createCommandExecutor();
        // stat -c %d prints the device number of each path on its own line, first the path and
        // then its parent. For example, 2049 and 2050 differ, so the path is mounted; 2049 twice
        // means it is not.
        List<String> command = Lists.newArrayList("stat", "-c", "%d", fullMountPoint, fullMountPoint + "/..");
        int result = executor.exec(command, null);

        // A non-zero exit, for example when stat fails on the path, is reported as not mounted
        // rather than thrown.
        if (result != 0) {
            return false;
        }
        /**
         * Input and predicates to trim, filter, and accept lines from executor output.
         */
        Function<String, String> trim = new Function<String, String>() {
            @Override
            public String apply(@Nullable String input) {
                if (input == null) {
                    return "";
                }
                return input.trim();
            }
        };

        Predicate<String> isNotBlank = new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                return !Strings.isNullOrEmpty(input);
            }
        };


        // Blank lines are trimmed and dropped so a trailing newline or stray spaces do not change
        // the line count or the comparison. Exactly one line per path is expected; any other count
        // gives false.
        List<String> lines = Lists.newArrayList(
                Iterables.filter(
                        Iterables.transform(executor.getOutput(), trim),
                        isNotBlank)
        );

        if (lines.size() != 2) {
            return false;
        }

        // If the path shares its parent's device, it sits on the parent's filesystem. This also
        // makes "/" report false, because its parent is itself.
        if (lines.get(0).equals(lines.get(1))) {
            return false;
        }

        return true;
    }

    public JobStateBase getFailToState() {
        return failToState;
    }

    public void setFailToState(JobStateBase failToState) {
        this.failToState = failToState;
    }
}
