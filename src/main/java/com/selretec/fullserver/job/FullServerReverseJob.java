/*
 * Holds a reverse full-server job's data in a PersistedInformation and exposes it through the
 * JobBase contract. The id, network addresses and JobInfo all live in that one object. Setters
 * that change the id or an address call save, which hands the job to the DAO only in PUBLISH mode.
 * State and license queries go through a JobStateDriver, and log queries through a
 * LogMessageCollector; each must be set before those methods run.
 */
package com.selretec.fullserver.job;

import com.doubletake.common.contract.ArrayOfLogMessage;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.common.configuration.RuntimeTestConfiguration;
import com.selretec.common.utils.logreader.LogMessageCollector;
import com.selretec.fullserver.domain.FullServerReverseDaoImpl;
import com.selretec.job.JobActionHelper;
import com.selretec.job.JobBase;
import com.selretec.job.states.JobStateBase;
import com.selretec.job.states.JobStateDriver;
import com.selretec.job.states.SourceInvalidLicenseError;
import com.selretec.job.states.TargetActivationCodeExpiredError;
import com.selretec.uvra.job.ConnectionIdentifiers;
import com.selretec.uvra.job.PersistedInformation;

import java.util.List;
import java.util.UUID;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobQualificationResults;
import org.datacontract.schemas._2004._07.doubletake_jobs.RecommendedFailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_virtualization.JobState;

/**
 * Reverse full server job created through the FullServerReverseDaoImpl. Most job operations are not implemented.
 */
public class FullServerReverseJob extends JobBase 
{
	// the persisted job info
	private PersistedInformation jobInfo;
	
	private FullServerReverseDaoImpl dao;	
	/**
	 * Starts as NO_PUBLISH, so any save made before setCreationMode(PUBLISH) persists nothing.
	 */
	private FullServerReverseDaoImpl.CreationMode creationMode = FullServerReverseDaoImpl.CreationMode.NO_PUBLISH;
	private LogMessageCollector collector;
    private Log log;
    private String applianceUuid;
    private JobStateDriver stateDriver;
    private String mountRoot;
    private String jobLogName;
    private JobStateBase failToState = null;

    public String getName(){
    	return getInfo().getOptions().getName();
    }

    public void setStateDriver(JobStateDriver stateDriver) {
        this.stateDriver = stateDriver;
    }

    public void setJobLogName(String logFileName) {
    	this.jobLogName = logFileName;
    }

    public String getJobLogName() {
    	return this.jobLogName;
    }
    
    public JobStateDriver getStateDriver() {return stateDriver; }

    /**
     * Field initializers run after super returns, so creationMode is already NO_PUBLISH when setId
     * calls save. The random id is therefore not persisted here, and the still-unset dao is never
     * touched. jobInfo must be assigned before setJobInfo and setId, because both write through
     * getInfo.
     */
    public FullServerReverseJob(final RuntimeTestConfiguration runtimeTestConfiguration, PersistedInformation jobInfo) 
    {
        super(runtimeTestConfiguration);
        this.jobInfo = jobInfo;
        this.setJobInfo(FullServerReverseDaoImpl.blankJobInfo());
        this.setId(UUID.randomUUID().toString());
    }

    public String getMountsRoot() {
        return mountRoot;
    }

    public void setMountsRoot(String mountRoot) {
        this.mountRoot = mountRoot;
    }
    
    public String getApplianceUuid() {
        return applianceUuid;
    }

    public void setApplianceUuid(String applianceUuid) {
        this.applianceUuid = applianceUuid;
    }
    
    public void setDao(FullServerReverseDaoImpl dao) {
        this.dao = dao;
    }
    
    public FullServerReverseDaoImpl.CreationMode getCreationMode() {
        return creationMode;
    }
    
    public FullServerReverseDaoImpl getDao() {
        return dao;
    }
    
    public void setLog(Log log) {
        this.log = log;
    }

    public void setSourceAddress(String address) {
        this.getInfo().setSourceNetworkId(address);
        save();
    }

    public void setApplianceAddress(String address) {
        this.getInfo().setTargetNetworkId(address);
        save();
    }
    
    public void setVimAddress(String address) {
    	// Replaces the first entry of the other-server network id list. The list must already hold
    	// at least one entry, or List.set throws IndexOutOfBoundsException.
    	this.getInfo().getOtherServerNetworkIds().getString().set(0, address);
        save();
    }
    
    /**
     * Writes into the PersistedInformation without calling save, unlike the address setters.
     */
    public void setJobInfo( JobInfo jobInfo ) {
    	this.getInfo().setJobInfo(jobInfo);
    }
    
    private void setId( String id ) {
        Guid guid = new Guid();
        guid.setValue(id);
        this.getInfo().setId(guid);
        save();
    }
    
    
    
    public void setCreationMode(FullServerReverseDaoImpl.CreationMode creationMode) {
        this.creationMode = creationMode;
    }
    
    @Override
    public String getId() {  
        return getInfo().getId();
    }

    @Override
    public JobInfo getJobInfo() {
        return this.jobInfo.getJobInfo();
    }

    /**
     * Wraps the string id in a new Guid on every call, so each caller gets its own object.
     */
    @Override
    public Guid getIdAsGuid() {
        Guid guid = new Guid();
        guid.setValue(getId());
        return guid;  
    }  

    //////// Methods below here are not implemented ////////////
    
    @Override
    public void startJob() throws Exception {}
    @Override
    public void resumeJob() throws Exception {}
    @Override
    public void stopJob() throws Exception {}
    @Override
    public void pauseJob() throws Exception {}
    @Override
    public void failoverJob(FailoverOptions parameters) throws Exception {}
    @Override
    public void deleteJob(DeleteOptions deleteOptions) throws Exception {}

    @Override
    public void createJob() throws Exception {} 
    @Override
    public void editJob(JobOptions newJobOptions) throws Exception {}
    @Override
    public void renameJob(String newJobName) {}
    @Override
    public void reverseJob(JobCredentials jobCredentials) throws Exception {}
    
    @Override
    public Log getJobLog() {
        return log;
    }
    
    /**
     * In PUBLISH mode getDao must return a dao, so setDao has to come before
     * setCreationMode(PUBLISH) when a saving setter will be used.
     */
    @Override
    public void save() {
        if (FullServerReverseDaoImpl.CreationMode.PUBLISH ==  this.creationMode) {
            getDao().persistJob(this);
        }
    }
    
    
    @Override
    public PersistedInformation getInfo() 
    {
        return this.jobInfo;
    }

  @Override
  public void setConnectionIdentifiers(ConnectionInfo connectionInfo, String machine) {}

  @Override
  public ConnectionIdentifiers getConnectionIdentifiersProbingIfNotValid() 
  {
    return null;
  }

  @Override
  public void updateValidCredentials(boolean areCredentialValid){}

  /**
   * Needs setStateDriver first. Returns the simple class name of the current runner's state class.
   */
  @Override
  public String getCurrentState() 
  {
    return getStateDriver().getCurrentRunner().getState().getSimpleName();
  }
  
  @Override
  public List<ExtendedLowLevelState> getJobLevelExtendedlowLevelStates()
  {
      return getStateDriver().getJobLevelExtendedlowLevelStates().getExtendedLowLevelState();
  }
  
  @Override
  public List<ExtendedLowLevelState> getProductInfoLowLevelStates()
  {
      return getStateDriver().getProductInfoLowLevelStates();
  }

  @Override
  public JobActionHelper getJobActionHelper() 
  {
    return getStateDriver().getJobActionHelper();
  }

  /**
   * Changes only the in-memory UVRA persisted state. save is not called, so the DAO sees the
   * change only at the next save.
   */
  @Override
  public void setPersistedJobState(JobState jobState)
  {
    jobInfo.getJobInfo().getJobPersistedState().getUVRAPersistedState().setState(jobState);
  }

  @Override
  public JobState getPersistedState()
  {
      return this.getInfo().getJobInfo().getJobPersistedState().getUVRAPersistedState().getState();
  }

  @Override
  public ConnectionIdentifiers getReverseConnectionIdentifiersProbingNotValid() {
	return null;
  }
  
  @Override
  public boolean jobInNonRecoverableError()
  {
    return false;
  }

  @Override
  public void setCutoverStatus(Integer ssmStage, Integer ssmPercentageComplete)
  {
  }

  @Override
  public void moveJob() throws Exception {/* DO NOTHING */}

  @Override
  public void restoreJob() throws Exception {/* DO NOTHING */}
  
  @Override
  public JobQualificationResults prepareQualificationResults() throws Exception 
  {
      return null;
  }

    /**
     * Needs setCollector first. Returns a new ArrayOfLogMessage holding whatever the collector
     * yields for lastTimestamp, hash and chunkSize.
     */
    @Override
    public ArrayOfLogMessage getLogMessages(Integer chunkSize, Integer hash, XMLGregorianCalendar lastTimestamp)
            throws Exception {
        ArrayOfLogMessage result = new ArrayOfLogMessage();
        result.getLogMessage().addAll(collector.messagesAfter(lastTimestamp, hash, chunkSize));
        return result;
    }
    
    @Override
    public void setCollector(LogMessageCollector collector) {
        this.collector = collector;
    }
  
    /**
     * isAssignableFrom on the overlay fault state's class means subclasses of the error count too.
     * The overlay fault state must be non-null for this check to work.
     */
    public boolean stateIsTargetEngineActivationCodeError()
    {
        return TargetActivationCodeExpiredError.class.isAssignableFrom(this.getStateDriver().getOverlayFaultState().getClass());
    }

    public boolean isSourceLicenseError()
    {
        return SourceInvalidLicenseError.class.isAssignableFrom(this.getStateDriver().getOverlayFaultState().getClass());
    }
    
    /**
     * True when the overlay fault is either a target activation-code expiry or a source license
     * error, each test including subclasses.
     */
    @Override
    public boolean jobLicenseError() {
        return stateIsTargetEngineActivationCodeError() || isSourceLicenseError();
    }

	@Override
	public void updateTargetImage() throws Exception {
	}

	@Override
	public void updateSourceUniqueId() {  
		  // Unlike the empty overrides, this one fails at once, naming the concrete class in the
		  // message.
		  throw new RuntimeException("Not implemented for " + getClass().getSimpleName());
	}

	/**
	 * Only stored and returned here; no method in this class reads it.
	 */
	public JobStateBase getFailToState() {
		return failToState;
	}

	public void setFailToState(JobStateBase failToState) {
		this.failToState = failToState;
	}

	@Override
	public RecommendedFailoverOptions getRecommendedFailoverOptions() {
		return null;
	}
  


}
