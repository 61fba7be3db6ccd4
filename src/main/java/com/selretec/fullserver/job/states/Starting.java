/*
 * Sets up the starting phase of a full-server job. It configures system state on the target,
 * merges the user's replication rules with generated ones, and queues work on the sequencer. The
 * forward repset and forward connection are always queued. When a backup connection is requested,
 * a reverse repset and a target-to-source connection are also queued, unless the backup's initial
 * mirror already finished. The reserved address manipulator and a license restriction copy follow
 * only when the job is not restoring. The job's restoring flag is reset on both early returns and
 * in the finally block after the license step.
 */
package com.selretec.fullserver.job.states;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.common.utils.SortedPhysicalRuleSet;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.fullserver.realizables.FullServerRepset;
import com.selretec.fullserver.realizables.FullServerReverseRepset;
import com.selretec.fullserver.realizables.FullServerSourceToTargetConn;
import com.selretec.job.IJob;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.serviceproviders.JobConnectionProvider;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.serviceproviders.RealizableLevelExtendedLowLevelStateProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.realizables.CheckableRealizable;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.realizables.ReservedAddressManipulator;
import com.selretec.uvra.job.realizables.TargetToSourceConnectionForReverse;
import com.selretec.uvra.job.states.RealizableWorkState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_common.ArrayOfNameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.NameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationAttribute;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.InclusionMode;
import org.datacontract.schemas._2004._07.doubletake_core.PhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.RecursionMode;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LogicalVolume;
import org.datacontract.schemas._2004._07.doubletake_core_contract.LvmOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.VolumeGroup;
import org.datacontract.schemas._2004._07.doubletake_jobs.CoreConnectionPersistedState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;

public class Starting extends RealizableWorkState {

	public Starting(FullServerJob pJob, JobStateBase pNextTransition,
			JobStateBase pFailedTransition) {
		super(pJob, pNextTransition, pFailedTransition);
	}

	@Override
	public boolean isTransitionAllowed(JobStateBase pPreviousState) {
		// Entry into this state is decided entirely by the previous state's canStart answer.
		return pPreviousState.canStart();
	}

	@Override
	protected void setupRealizables(IJob pJob) throws Exception {
		FullServerJob job = (FullServerJob) pJob;
		// This provider and the persistent provider are shared by every realizable built below, so
		// all of them report into the same low-level state list.
		RealizableLevelExtendedLowLevelStateProvider realizableLowLevelprovider = new RealizableLevelExtendedLowLevelStateProvider(
				getLowLevelStates());
		JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(
				(FullServerJob) pJob);
		CoreEngineProvider coreEngineProvider;
		/*
		 * Check whether we are to create the backup connection
		 * Create Core engine based on the reverse connection if create backup connection is enabled
		 */
		if (job.getJobInfo().getOptions().getFullServerFailoverOptions()
				.isCreateBackupConnection()) {
			coreEngineProvider = new CoreEngineProvider(
					job.getDao().getServiceGateway(), job.getDao()
							.getLocalCoreEngine(), job.getId(), job.getJobInfo()
							.getOptions().getSystemStateOptions()
							.getSourceReservedAddress(), job.getJobInfo()
							.getOptions().getSystemStateOptions()
							.getTargetReservedAddress());
		} else {
			coreEngineProvider = new CoreEngineProvider(
					job.getDao().getServiceGateway(),
					job.getDao().getLocalCoreEngine(), job.getId(), job
							.getInfo().getSourceAddress(), job.getInfo()
							.getJobOptions().getCoreConnectionOptions()
							.getTargetAddress());

		}

		// get the system state definition of the source
		String sourceSystemStateDefinition;
		// Any failure here is rethrown unchecked with the cause folded into the message, which
		// aborts setup before any realizable is queued.
		try {
			sourceSystemStateDefinition = job.getSourceCoreSystemState()
					.getSystemStateDefinition();
		} catch (Exception e) {
			throw new RuntimeException(
					"Could not get source SystemState Definition : " + e);
		}

		/*
		 * Get the target SSM config file
		 */
		String targetSystemStateConfiguration = job.getDao().getSSMModule()
				.systemStateDefinition(job.getJobLog());

		/*
		 * Add Source and target SSM configs to target machine
		 */
		job.getDao()
				.getSSMModule()
				.buildSSMConfiguration(job.getJobLog(),
						sourceSystemStateDefinition,
						targetSystemStateConfiguration);
		// Exclusions must reach the SSM module before getRepsetRules is called, so that generated
		// rules can take excluded volumes into account.
		job.getDao()
				.getSSMModule()
				.setExcludedVolumes(job.getJobLog(),
						getVolumeNamesWhichAreExcluded(job));
		job.getDao()
				.getSSMModule()
				.setSystemStateOptions(job.getJobLog(),
						job.getInfo().getJobOptions().getSystemStateOptions());

		/*
		 * Getting from SSM the rules for the forward repset
		 */
		ArrayOfPhysicalRule repsetRules = job.getDao().getSSMModule()
				.getRepsetRules(job.getJobLog());

		// The user rule list is changed in place by the merge below, because generated rules with
		// unmatched paths are appended to it.
		ArrayOfPhysicalRule userRepsetRules = job.getInfo().getJobOptions()
				.getWorkload().getPhysicalRules();

		// Merge the job repset rules with SSM generated rules
		ArrayOfPhysicalRule finalRepsetRule = mergeUserWithSSMRules(
				repsetRules, userRepsetRules);

		// Sort the rules
		sortFinalSetOfPhysicalRule(userRepsetRules, finalRepsetRule);

		// These target-side transform paths go only to the forward connection; the reverse
		// connection gets the source's own list, fetched later.
		ArrayOfPathTransformation transformPathForProtectionConnection = job.getDao().getSSMModule().getTransformPaths(job.getJobLog());

		Realizable repsetCreator = new FullServerRepset(job.getJobLog(),
				job.getId(), jobPersistentProvider, coreEngineProvider,
				finalRepsetRule, job.getInfo().getJobType(),
				realizableLowLevelprovider);

		// Job connection provider to provide the actual connection
		JobConnectionProvider jobConnectionProvider = new JobConnectionProvider(
				coreEngineProvider);
		/*
		 * If we are to create backup connection
		 */
		CheckableRealizable connectionCreator;
		if (job.getJobInfo().getOptions().getFullServerFailoverOptions()
				.isCreateBackupConnection()) {
			// In backup mode the forward connection targets the appliance address and receives the
			// target reserved address. Otherwise it targets the core connection target address and
			// gets null in that slot.
			connectionCreator = new FullServerSourceToTargetConn(
					job.getJobLog(), job.getInfo().getApplianceAddress(), job
							.getInfo().getSourceAddress(), job.getInfo()
							.getJobOptions().getClusterOptions(), job.getInfo()
							.getConnectionStartParameters(),
					coreEngineProvider, jobPersistentProvider, job.getInfo()
							.getJobOptions().getBandwidthOptions().getMode(),
					job.getInfo().getJobOptions().getBandwidthOptions()
							.getLimit(), realizableLowLevelprovider, job
							.getInfo().getJobOptions().getSystemStateOptions()
							.getTargetReservedAddress(),transformPathForProtectionConnection,
							jobConnectionProvider, job.getInfo().getJobType());
		} else {
			connectionCreator = new FullServerSourceToTargetConn(
					job.getJobLog(), job.getInfo().getJobOptions()
							.getCoreConnectionOptions().getTargetAddress(), job
							.getInfo().getSourceAddress(), job.getInfo()
							.getJobOptions().getClusterOptions(), job.getInfo()
							.getConnectionStartParameters(),
					coreEngineProvider, jobPersistentProvider, job.getInfo()
							.getJobOptions().getBandwidthOptions().getMode(),
					job.getInfo().getJobOptions().getBandwidthOptions()
							.getLimit(), realizableLowLevelprovider,null, transformPathForProtectionConnection,
							jobConnectionProvider, job.getInfo().getJobType());
		}

		// Clearing first means a repeated setup does not stack realizables from an earlier run.
		// The repset is queued ahead of its connection.
		getSequencer().clear();
		getSequencer().build(repsetCreator);
		getSequencer().buildIfNeeded(connectionCreator);

		ArrayOfPhysicalRule arrayOfPhysicalRule = null;
		ArrayOfstring transformPathList = null;
		/*
		 * Build the reverse connection if it is requested
		 */
		if (job.getJobInfo().getOptions().getFullServerFailoverOptions()
				.isCreateBackupConnection()) {
			CoreConnectionPersistedState backupConnectionPersistedState = job
					.getJobInfo().getJobPersistedState()
					.getFullServerPersistedState()
					.getBackupConnectionPersistedState();
			// If the backup's initial mirror is already complete, the reverse SSM configuration,
			// reverse repset and reverse connection are not rebuilt. Only the reserved address
			// manipulator is added, and only when the job is not restoring.
			if (backupConnectionPersistedState != null
					&& backupConnectionPersistedState
							.isInitialMirrorComplete()) {
				job.getJobLog()
						.info("Reverse Connection already completed. Skipping creating Reverse Connection");
				if (!job.isRestoring()) {
					Realizable reservedAddressManipulator = new ReservedAddressManipulator(
							coreEngineProvider, job.getJobLog());
					getSequencer().build(reservedAddressManipulator);
				}
				// This early return also skips the license handling further down.
				job.setRestoring(false);
				return;
			}

			/*
			 * Create SSM config on source
			 */
			try {
				// The source is given the target's configuration plus its own definition,
				// mirroring what was done on the target above. The reserved addresses are then
				// swapped for the reverse direction.
				job.getSourceCoreSystemState().buildSystemStateConfiguration(
						targetSystemStateConfiguration,
						job.getSourceCoreSystemState()
								.getSystemStateDefinition());
				reverseSystemStateOptions(job);
			} catch (Exception e) {
				throw new RuntimeException(
						"Could not create SSM configuration on source : " + e);
			}

			/*
			 * Get the transform paths from source
			 */
			try {
				transformPathList = job.getSourceCoreSystemState().getTransformPaths();
			} 
			catch(Exception e)
			{
				throw new RuntimeException("Unable to get transform paths on reverse connection", e);
			}

			/*
			 * Get SSM rules from source
			 */
			try {
				arrayOfPhysicalRule = job.getSourceCoreSystemState()
						.getSystemStateRules();
				/*
				 * Add the DTMU Path Also
				 */
				PhysicalRule includeDTMUData = new PhysicalRule();
				includeDTMUData.setInclusion(InclusionMode.INCLUDE);
				includeDTMUData.setRecursion(RecursionMode.NON_RECURSIVE);
				includeDTMUData.setPath("/opt/dbtk/var/lib/dtmuData");
				includeDTMUData.setIsReadOnly(true);
				arrayOfPhysicalRule.getPhysicalRule().add(includeDTMUData);

				PhysicalRule includeDTMU = new PhysicalRule();
				includeDTMU.setInclusion(InclusionMode.INCLUDE);
				includeDTMU.setRecursion(RecursionMode.NON_RECURSIVE);
				includeDTMU.setPath("/opt/dbtk/var/lib/.dtmu");
				includeDTMU.setIsReadOnly(true);
				arrayOfPhysicalRule.getPhysicalRule().add(includeDTMU);
			} catch (Exception e) {
				throw new RuntimeException(
						"Unable to get system state rules for reverse connection",
						e);
			}

			/*
			 * Create Repset on source
			 */

			Realizable reverseRepsetCreator = new FullServerReverseRepset(
					coreEngineProvider, arrayOfPhysicalRule,
					jobPersistentProvider, job.getJobLog(), job.getInfo()
							.getJobType(), job.getId(), realizableLowLevelprovider, job
							.getBackupRepsetName());

			CheckableRealizable reverseConnectionCreator = new TargetToSourceConnectionForReverse(
					job.getJobLog(), job.getInfo().getJobOptions()
							.getSystemStateOptions().getSourceReservedAddress(),
					job.getInfo().getJobOptions().getSystemStateOptions()
							.getTargetReservedAddress(), job.getInfo()
							.getJobOptions().getClusterOptions(),
					job.getInfo().getConnectionStartParameters(),
					coreEngineProvider, jobPersistentProvider, job.getInfo()
							.getJobOptions().getBandwidthOptions().getMode(),
					job.getInfo().getJobOptions().getBandwidthOptions()
							.getLimit(), realizableLowLevelprovider,transformPathList);
			
			// Reverse work is queued after the forward repset and connection, so the final order
			// is forward repset, forward connection, reverse repset, reverse connection.
			getSequencer().build(reverseRepsetCreator);
			getSequencer().buildIfNeeded(reverseConnectionCreator);
		}
		// At this position complete the Full-server failover restore
		
		if (!job.isRestoring()) {

			// Without a backup connection, the reserved address and license steps don't apply, so
			// the flag is reset and setup ends.
			if (!job.getJobInfo().getOptions().getFullServerFailoverOptions()
					.isCreateBackupConnection()) {
				job.setRestoring(false);
				return;
			}

			Realizable reservedAddressManipulator = new ReservedAddressManipulator(
					coreEngineProvider, job.getJobLog());
			getSequencer().build(reservedAddressManipulator);

			// Every exception in this block, including one from an empty activation code list at
			// get(0), is only logged, and the finally block still resets the restoring flag.
			try {
				ServerInfo sourceServerInfo = job
						.getSourceManagementServiceUsingReverseAddress()
						.getServerInfo();
				// The source counts as virtually hosted if its server info reports any one of the
				// three hypervisors.
				boolean isSourceVirtuallyHosted = sourceServerInfo
						.isIsHostedByHyperV()
						|| sourceServerInfo.isIsHostedByVMware()
						|| sourceServerInfo.isIsHostedByXen();
				final List<String> virtualLicenseAllowedOnTarget = Arrays
						.asList("VirtualGuest");
				List<ActivationCode> activationCodes = coreEngineProvider
						.getLocalCoreEngine().getProductInfo()
						.getActivationStatus().getCodes().getActivationCode();
				final ActivationCode sourceActivationCode = activationCodes
						.get(0);
				// The answer is true when the local engine's first activation code has an
				// attribute whose name is in the list, which currently holds only "VirtualGuest".
				boolean isTargetVirtuallyLicensed = Iterables.any(
						virtualLicenseAllowedOnTarget,
						new Predicate<String>() {
							@Override
							/*
							 * returns true if the activation code has an
							 * attribute with the passed name
							 */
							public boolean apply(String input) {
								for (ActivationAttribute activationAttrs : sourceActivationCode
										.getAttributes()
										.getActivationAttribute()) {
									if (activationAttrs.getName().equals(input)) {
										return true;
									}
								}
								return false;
							}
						});
				// The rewrite runs only when a physical source pairs with a virtually licensed
				// target. The source's LicenseRestrictionKeyName value becomes the option name,
				// and the LicenseRestriction value becomes that option's value.
				if (!isSourceVirtuallyHosted && isTargetVirtuallyLicensed) {
					ArrayOfstring optionNames = new ArrayOfstring();
					optionNames.getString()
							.add("LicenseRestrictionKeyName");
					optionNames.getString().add("LicenseRestriction");
					String licenseRestrictioKeyName = null;
					Object licenseRestriction = null;
					PropertyBag licenseRestrictionPropBag = job
							.getSourceCoreEngine().getOptions(optionNames);
					for (NameValuePair nameValue : licenseRestrictionPropBag
							.getNameValuePairs().getNameValuePair()) {
						// If either option is missing from the returned bag, its local stays null
						// and is written back as null.
						if (nameValue.getName().equals(
								"LicenseRestrictionKeyName")) {
							licenseRestrictioKeyName = (String) nameValue
									.getValue();
						} else if (nameValue.getName().equals(
								"LicenseRestriction")) {
							licenseRestriction = nameValue.getValue();
						}
					}
					PropertyBag prop = new PropertyBag();
					NameValuePair nameValuePair = new NameValuePair();
					nameValuePair.setName(licenseRestrictioKeyName);
					nameValuePair.setValue(licenseRestriction);
					ArrayOfNameValuePair arrayOfNameValuePair = new ArrayOfNameValuePair();
					arrayOfNameValuePair.getNameValuePair()
							.add(nameValuePair);
					prop.setNameValuePairs(arrayOfNameValuePair);
					job.getSourceCoreEngine().setOptions(prop);
				}
			} catch (Exception e) {
				log.error("Unable to get the license restriction key name : "
						+ e);
			} finally {
				job.setRestoring(false);
			}
		}
	}

	/**
	 * Returns each source volume name and LVM logical volume name that matches a user rule exactly
	 * on path, with EXCLUDE and RECURSIVE. For example, volume "/data" with rule {"/data",
	 * EXCLUDE, RECURSIVE} is returned, but with NON_RECURSIVE it is not.
	 */
	private List<String> getVolumeNamesWhichAreExcluded(FullServerJob pJob) {

		List<String> volumesToBeExcluded = Lists.newArrayList();
		ServerInfo sourceServerInfo = null;
		try {
			sourceServerInfo = pJob.getSourceManagementService().getServerInfo();
		} catch (Exception e) {
			pJob.getJobLog().error(
					"Unable to get source serverInfo. May cause issue with repset rule generation : ", e);
			// If server info can't be read, an empty list is returned after logging, so the SSM
			// module is told that no volumes are excluded.
			return Lists.newArrayList();
		}
		List<String> volumeNames = Lists.newArrayList();
		for (Volume volOptions : sourceServerInfo.getVolumes().getVolume()) {
			volumeNames.add(volOptions.getName());
		}

		LvmOptions sourceLvmOptions = sourceServerInfo.getLvmOptions();

		// Logical volumes are considered only when the source reports LVM options.
		if (sourceLvmOptions != null) {
			List<VolumeGroup> volumeGroups = sourceLvmOptions
					.getVolumeGroup().getVolumeGroup();

			for (VolumeGroup volumeGroup : volumeGroups) {
				for (LogicalVolume logicalVolume : volumeGroup
						.getLogicalVolume().getLogicalVolume()) {
					volumeNames.add(logicalVolume.getName());
				}
			}
		}

		List<PhysicalRule> physicalRuleList = pJob.getInfo().getJobOptions()
				.getWorkload().getPhysicalRules().getPhysicalRule();
		// A volume matched by two qualifying rules is added twice, because the loop does not stop
		// after the first match.
		for (String volumeName : volumeNames) {
			for (PhysicalRule physicalRule : physicalRuleList) {
				if (physicalRule.getPath().equals(volumeName)
						&& physicalRule.getInclusion().equals(
								InclusionMode.EXCLUDE)
						&& physicalRule.getRecursion().equals(
								RecursionMode.RECURSIVE))
					volumesToBeExcluded.add(volumeName);
			}
		}
		return volumesToBeExcluded;
	}

	/*
	 * Re-use the system state option and set source target reserved address in reverse order
	 */
	private void reverseSystemStateOptions(FullServerJob pJob) throws Exception {
		String targetReservedAddress = pJob.getJobInfo().getOptions().getSystemStateOptions().getTargetReservedAddress();
		String sourceReservedAddress = pJob.getJobInfo().getOptions().getSystemStateOptions().getSourceReservedAddress();
		// Round-tripping through Java serialization yields an independent copy, so swapping
		// addresses does not alter the job's own options, which are still used for the forward
		// side. This requires SystemStateOptions to be serializable.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream);
		out.writeObject(pJob.getJobInfo().getOptions().getSystemStateOptions());
		byte[] bytes = byteArrayOutputStream.toByteArray();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		SystemStateOptions systemStateReverseCopy = (SystemStateOptions)in.readObject();
		// The source reserved address goes into the target slot and the target reserved address
		// goes into the source slot, because the source is the receiving side of the backup
		// connection.
		systemStateReverseCopy.setSourceReservedAddress(targetReservedAddress);
		systemStateReverseCopy.setTargetReservedAddress(sourceReservedAddress);
		try {
			pJob.getSourceCoreSystemState().setSystemStateOptions(systemStateReverseCopy);
		} catch (Exception e) {
			throw new RuntimeException("Unable to set the system state options"+ e);
		}
	}

	/*
	 * Sort the final set of Physical Rules
	 */
	private void sortFinalSetOfPhysicalRule(
			ArrayOfPhysicalRule userRepsetRules,
			ArrayOfPhysicalRule finalRepsetRule) {
		// Only path, inclusion and recursion are copied into each new rule. Other fields of the
		// user rules, such as the read-only flag, are not carried into finalRepsetRule.
		SortedPhysicalRuleSet sortedRules = new SortedPhysicalRuleSet();

		// A null user list adds nothing, which leaves finalRepsetRule empty since the merge
		// returns an empty array.
		if (null != userRepsetRules) {
			for (PhysicalRule rule : userRepsetRules.getPhysicalRule()) {
				PhysicalRule p = new PhysicalRule();
				p.setPath(rule.getPath());
				p.setInclusion(rule.getInclusion());
				p.setRecursion(rule.getRecursion());
				sortedRules.put(p);
			}
		}

		// The rules are appended in whatever order SortedPhysicalRuleSet produces, after anything
		// finalRepsetRule already holds.
		finalRepsetRule.getPhysicalRule().addAll(sortedRules.getSortedRules());
	}

	/*
	 * Merge the user input repset rules with SSM repset rules. User provided
	 * rules will have precedence over SSM generated rules
	 */
	private ArrayOfPhysicalRule mergeUserWithSSMRules(
			ArrayOfPhysicalRule repsetRules,
			ArrayOfPhysicalRule userRepsetRules) {
		ArrayOfPhysicalRule finalRepsetRule = new ArrayOfPhysicalRule();
		// The check is by path only. For example, an SSM rule on "/etc" is dropped if the user has
		// any rule on "/etc", whatever its inclusion or recursion.
		for (PhysicalRule ssmRepsetRules : repsetRules.getPhysicalRule()) {
			boolean found = false;
			for (Iterator<PhysicalRule> iterator = userRepsetRules
					.getPhysicalRule().iterator(); iterator.hasNext();) {
				PhysicalRule userRepsetRule = iterator.next();
				if (userRepsetRule.getPath().equals(ssmRepsetRules.getPath())) {
					found = true;
					break;
				}
			}
			if (!found) {
				userRepsetRules.getPhysicalRule().add(ssmRepsetRules);
			}
		}

		// The returned array is always empty. The merged rules live in userRepsetRules, which the
		// caller passes on to the sort step.
		return finalRepsetRule;
	}

	/**
	 * While starting, the job reports WARNING health and allows delete, failover and stop.
	 */
	@Override
	public Health getHealth() {
		return Health.WARNING;
	}

	@Override
	public String getHighLevelState() {
		return HighLevelState.Starting.toString();
	}

	@Override
	public boolean canDelete() {
		return true;
	}

	@Override
	public boolean canFailover() {
		return true;
	}

	@Override
	public boolean canStop() {
		return true;
	}
}
