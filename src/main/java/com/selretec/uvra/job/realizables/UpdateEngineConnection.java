/*
 * Pushes changed job options to an existing source-engine connection named by a GUID. build() acts
 * only on the option groups whose flags are set, in a fixed order: compression level first, then
 * the connection schedule, which covers both bandwidth and orphan changes, then the mirror
 * settings, which are reduced to one numeric "AutoRemirror" option. A failure stops the remaining
 * steps, but steps already sent stay applied on the engine. destroy() does nothing, so a build is
 * never undone.
 */
package com.selretec.uvra.job.realizables;

import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_common.ArrayOfNameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.NameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfBandwidthScheduleEntry;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.BandwidthScheduleEntry;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorParameters;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs_contract.BandwidthOptions;

/**
 * Update the job options on source engine's connection
 */
public class UpdateEngineConnection implements Realizable {

	private Guid connectionGuid;
	private JobOptions jobOptions;
	private Log log;
	/**
	 * Each of these four flags decides whether build() sends its matching group; when all are
	 * false, build() makes no engine calls.
	 */
	private boolean compressionLevelSettingsChanged;
	private boolean bandwidthOptionsChanged;
	private boolean mirrorOptionsChanged;
	private boolean orphanOptionsChanged;
	private CoreEngine srcCoreEngine;

	public UpdateEngineConnection(Guid connectionGuid, JobOptions jobOptions, CoreEngine srcCoreEngine, Log log, boolean compressionLevelSettingsChanged, boolean bandwidthOptionsChanged, boolean mirrorOptionsChanged,
			boolean orphanOptionsChanged) {
		super();
		this.connectionGuid = connectionGuid;
		this.jobOptions = jobOptions;
		this.srcCoreEngine = srcCoreEngine;
		this.log = log;
		this.compressionLevelSettingsChanged = compressionLevelSettingsChanged;
		this.bandwidthOptionsChanged = bandwidthOptionsChanged;
		this.mirrorOptionsChanged = mirrorOptionsChanged;
		this.orphanOptionsChanged = orphanOptionsChanged;
	}

	@Override
	public void build() throws Exception {

		if (compressionLevelSettingsChanged) {
			try {
				log.info("communicating compression level settings to source engine");
				srcCoreEngine.setCompressionLevel(connectionGuid, jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getCompressionLevel());
			} catch (Throwable t) {
				log.error("Error in setting compression level settings on source connection");
				// Throwables.propagate rethrows unchecked exceptions and errors as they are and
				// wraps checked ones in a RuntimeException, so the schedule and mirror steps are
				// skipped.
				throw Throwables.propagate(t);
			}
		}

		// Bandwidth and orphan settings both live in the connection schedule, so one call sends
		// them both. When both flags are set, the error message names bandwidth.
		if (bandwidthOptionsChanged || orphanOptionsChanged) {
			try {
				log.info("communicating connection schedule option changes to source engine");
				srcCoreEngine.setConnectionSchedule(connectionGuid, jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getSchedule());
			} catch (Throwable t) {
				if (bandwidthOptionsChanged)
					log.error("Error in setting bandwidth options on source connection");
				else
					log.error("Error in setting orphan options on source connection");
				throw Throwables.propagate(t);
			}
		}

		if (mirrorOptionsChanged) {
			MirrorParameters mirrorParameters = jobOptions.getCoreConnectionOptions().getConnectionStartParameters().getMirrorParameters();
			// A missing element or value becomes an empty list, so the searches below return false
			// instead of throwing.
			List<String> comparisonCriteria = mirrorParameters.getComparisonCriteria() != null && mirrorParameters.getComparisonCriteria().getValue() != null ? mirrorParameters.getComparisonCriteria().getValue() : new ArrayList<String>();
			List<String> mirrorOptionsValues = mirrorParameters.getOptions() != null && mirrorParameters.getOptions().getValue() != null ? mirrorParameters.getOptions().getValue() : new ArrayList<String>();
			log.info("communicating mirror option changes to source engine");
			sendMirrorOptionChanges(mirrorOptionsValues, comparisonCriteria);
		}
	}

	/**
	 * Maps the mirror options and comparison criteria to one "AutoRemirror" value. Option "None"
	 * wins and sends 0. Otherwise "Synchronize" with criterion "None" sends 2. "Synchronize" plus
	 * "CalculateDifferences" sends 1 with "Checksum" (even if "Newer" is also present), or 3 with
	 * "Newer" alone. For example, options ["synchronize", "CalculateDifferences"] with criteria
	 * ["Newer"] sends 3. Any other combination sends nothing.
	 */
	private void sendMirrorOptionChanges(List<String> mirrorOptionsValues, List<String> comparisonCriteria) {
		boolean isCalculateDifferences = listSearchCaseInsensitive("CalculateDifferences", mirrorOptionsValues);
		listSearchCaseInsensitive("CalculateSize", mirrorOptionsValues);
		boolean isSynchronize = listSearchCaseInsensitive("Synchronize", mirrorOptionsValues);
		boolean isNone = listSearchCaseInsensitive("None", mirrorOptionsValues);

		boolean isNewer = listSearchCaseInsensitive("Newer", comparisonCriteria);
		boolean isCheckSum = listSearchCaseInsensitive("Checksum", comparisonCriteria);
		boolean isCriteriaNone = listSearchCaseInsensitive("None", comparisonCriteria);

		if (isNone) {
			setNumericOption("AutoRemirror", 0);
		} else if (isSynchronize) {
			if (isCriteriaNone) {
				setNumericOption("AutoRemirror", 2);
			} else if (isCalculateDifferences) {
				if (isCheckSum) {
					setNumericOption("AutoRemirror", 1);
				} else if (isNewer) {
					setNumericOption("AutoRemirror", 3);
				}
			}
		}

	}

	/**
	 * Matching ignores case and skips null elements. A null name or list throws
	 * NullPointerException through Preconditions.
	 */
	private boolean listSearchCaseInsensitive(String name, List<String> list) {
		Preconditions.checkNotNull(name, "Name cannot be null");
		Preconditions.checkNotNull(list, "list cannot be null");

		for (String option : list) {
			if (option != null && option.equalsIgnoreCase(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Wraps a single name/value pair in a new property bag and sends it with setOptions. No
	 * connection GUID goes with it, and any failure is rethrown as a RuntimeException naming the
	 * option and value.
	 */
	public void setNumericOption(String optionName, long optionValue) {
		PropertyBag options = new PropertyBag();
		ArrayOfNameValuePair nameValueArray = new ArrayOfNameValuePair();
		options.setNameValuePairs(nameValueArray);
		List<NameValuePair> optionList = options.getNameValuePairs().getNameValuePair();
		NameValuePair integerOption = new NameValuePair();
		integerOption.setName(optionName);
		integerOption.setValue(optionValue);

		optionList.add(integerOption);

		try {
			srcCoreEngine.setOptions(options);
		} catch (Exception e) {
			throw new RuntimeException("Error setting option " + optionName + " to " + optionValue, e);
		}
	}

	@SuppressWarnings("unused")
	private BandwidthSchedule convertBandwidthOptionsToBandwidthSchedule(BandwidthOptions newBandwidthOptions) {
		BandwidthScheduleEntry currentBandwidthScheduleEntry;

		BandwidthSchedule bandwidthSchedule = new BandwidthSchedule();
		bandwidthSchedule.setMode(newBandwidthOptions.getMode());

		currentBandwidthScheduleEntry = new BandwidthScheduleEntry();
		switch (newBandwidthOptions.getMode()) {
		case FIXED:
			currentBandwidthScheduleEntry.setIsUnlimited(false);
			break;
		case NOT_LIMITED:
			currentBandwidthScheduleEntry.setIsUnlimited(true);
			break;
		default:
			currentBandwidthScheduleEntry.setIsUnlimited(true); // assume no limit
			break;
		}

		bandwidthSchedule.setCurrent(currentBandwidthScheduleEntry);
		bandwidthSchedule.setEntries(new ArrayOfBandwidthScheduleEntry());

		return bandwidthSchedule;
	}

	/**
	 * Nothing is rolled back; the options already sent to the engine stay in effect.
	 */
	@Override
	public void destroy() throws Exception {

	}

	@Override
	public List<Verifier> getVerifiers(VerificationActivity activity) {
		return Lists.newArrayList();
	}

	@Override
	public String getBuildText() {
		return "updating source connection";
	}

	@Override
	public String getDestroyText() {
		return null;
	}

	@Override
	public Log getLog() {
		return log;
	}

	/**
	 * These hooks do nothing; this class keeps no low-level state.
	 */
	@Override
	public void addLowLevelStateForRealizable(String extendedLowLevelState) {
	}

	@Override
	public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
	}

	@Override
	public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
	}

}
