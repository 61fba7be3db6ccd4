/*
 * Shared utilities for the snapshot classes: finding the log of the job an operation belongs to,
 * making random ids and the Guid and ActivityToken wrappers around them, comparing Guids with
 * blank values treated alike, and deep-copying option and cache records by a JAXB round trip. Only
 * the job lookup uses injected state, the JobCache.
 */
package com.selretec.uvra.snapshot;

import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.job.IJob;
import com.selretec.job.JobCache;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.UUID;

import javax.inject.Inject;
import javax.xml.bind.JAXB;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotCreateOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotDeleteOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotListOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotMountOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotOptions;
import org.datacontract.schemas._2004._07.doubletake_core_contract.SnapshotRevertOptions;

import tasks.common.doubletake.ActivityToken;

public class SnapshotHelper {

	private final JobCache jobCache;

	@Inject
	SnapshotHelper(JobCache jobCache) {
		this.jobCache = jobCache;
	}

	// returns the job's log, or defaultLog if the job or its log is unavailable
	Log getJobLog(SnapshotOptions options, Log defaultLog) {

		// Any failure in the lookup, such as a null job id, lands in the catch, and the finally
		// also covers a job whose log is null, so both cases return defaultLog.
		Log jobLog = null;
		try {
			IJob job = jobCache.getJobFromCache(options.getJobId().getValue());
			jobLog = job.getJobLog();
		} catch (Exception e) {
			// fall back to the default log
		} finally {
			jobLog = (jobLog != null) ? jobLog : defaultLog;
		}
		return jobLog;
	}

	/**
	 * Random UUID string; SnapshotManagerLocal uses it as the action id and status-cache key.
	 */
	String newId() {
		return UUID.randomUUID().toString();
	}

	Guid newGuid(String id) {
		Guid guid = new Guid();
		guid.setValue(id);
		return guid;
	}

	/**
	 * The token carries only the id; its name id is empty and its format parameter list is empty
	 * but not null.
	 */
	ActivityToken newActivityToken(String id) {
		ActivityToken token = new ActivityToken();
		token.setId(newGuid(id));
		token.setActivityNameId("");
		token.setActivityNameFormatParameters(new ArrayOfstring());
		return token;
	}

	// Guid blank (null or empty) rules:
	// both blank -> true
	// one blank, other not -> false
	// both not blank -> value equality
	boolean isEquals(Guid g1, Guid g2) {
		// Blank means a null Guid, a null value or an empty value. Example: null against a Guid
		// with an empty value gives true, null against "x" gives false, and "x" against "x" gives
		// true by string equality.
		boolean blank1 = g1 == null || g1.getValue() == null || g1.getValue().isEmpty();
		boolean blank2 = g2 == null || g2.getValue() == null || g2.getValue().isEmpty();
		if (blank1 != blank2) {
			return false;
		}
		if (blank1) {
			return true;
		}
		return g1.getValue().equals(g2.getValue());
	}
	
	
	SnapshotOptions clone(SnapshotOptions opts)  {
		if (opts == null) {
			return null;
		}
		// Marshals the object to XML text and unmarshals it into a new instance, so the copy is
		// deep and built from the bound fields only; every overload below repeats this pattern.
		StringWriter strWriter = new StringWriter();
		JAXB.marshal(opts, strWriter);
		return JAXB.unmarshal(new StringReader( strWriter.toString()), SnapshotOptions.class); 
	}
	
	SnapshotCreateOptions clone(SnapshotCreateOptions opts)  {
		if (opts == null) {
			return null;
		}
		StringWriter strWriter = new StringWriter();
		JAXB.marshal(opts, strWriter);
		return JAXB.unmarshal(new StringReader( strWriter.toString()), SnapshotCreateOptions.class); 
	}
	
	SnapshotRevertOptions clone(SnapshotRevertOptions opts)  {
		if (opts == null) {
			return null;
		}
		StringWriter strWriter = new StringWriter();
		JAXB.marshal(opts, strWriter);
		return JAXB.unmarshal(new StringReader( strWriter.toString()), SnapshotRevertOptions.class); 
	}
	SnapshotListOptions clone(SnapshotListOptions opts)  {
		if (opts == null) {
			return null;
		}
		StringWriter strWriter = new StringWriter();
		JAXB.marshal(opts, strWriter);
		return JAXB.unmarshal(new StringReader( strWriter.toString()), SnapshotListOptions.class); 
	}
	SnapshotDeleteOptions clone(SnapshotDeleteOptions opts)  {
		if (opts == null) {
			return null;
		}
		StringWriter strWriter = new StringWriter();
		JAXB.marshal(opts, strWriter);
		return JAXB.unmarshal(new StringReader( strWriter.toString()), SnapshotDeleteOptions.class); 
	}
	SnapshotMountOptions clone(SnapshotMountOptions opts)  {
		if (opts == null) {
			return null;
		}
		StringWriter strWriter = new StringWriter();
		JAXB.marshal(opts, strWriter);
		return JAXB.unmarshal(new StringReader( strWriter.toString()), SnapshotMountOptions.class); 
	}
	/**
	 * The public overload copies whole cache records the same way and is usable outside the
	 * package; null input returns null.
	 */
	public CachedSnap clone(CachedSnap snap)  {
		if (snap == null) {
			return null;
		}
		StringWriter strWriter = new StringWriter();
		 JAXB.marshal(snap, strWriter);
		return JAXB.unmarshal(new StringReader( strWriter.toString()), CachedSnap.class); 
	}
	

}
