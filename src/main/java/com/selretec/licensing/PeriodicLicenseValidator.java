package com.selretec.licensing;

import com.selretec.annotations.ManagementLicense;
import com.selretec.common.licensing.LicensingService;
import com.selretec.job.IJob;
import com.selretec.job.JobCache;
import com.selretec.utils.logging.LoggingManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;

/**
 * This class just periodically runs the validateActivationParameters method of
 * the LicensingService class to ensure that the license is still valid.
 */
public class PeriodicLicenseValidator {

	/**
	 * A single thread, so the startup run and the daily runs never overlap.
	 */
	private ScheduledExecutorService background = Executors.newScheduledThreadPool(1);
	private static Log log = LoggingManager.getStaticLogger(PeriodicLicenseValidator.class);

	private LicensingService licensingService;
	private final JobCache jobCache;
	
	@Inject
	PeriodicLicenseValidator(@ManagementLicense LicensingService licensingService, JobCache jobCache) {
		this.licensingService = licensingService;
		this.jobCache = jobCache;
	}

	@PostConstruct
	public void init() {
		startValidating();
	}

	/*
	 * This will run at the coming midnight and every 24 hours there on,
	 * plus once 30 seconds after start.
	 * The first run time comes from getTomorrowMorning12am.
	 * Since this is a background thread this won't disturb the user.
	 */
	public void startValidating() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				log.info("Validating the activation license.");
				ActivationStatus activationstatus = licensingService.validateActivationParameters(null, null);
				if (!activationstatus.isIsValid()) {
					stopAllJobs_ActivationCodeNotValid();
				}
			}
		};

		// Milliseconds until the next midnight. At 18:00 that is 6 h, or 21,600,000 ms.
		long initialDelay = getTomorrowMorning12am().getTime() - new Date().getTime();
		// 24 h = 86,400,000 ms. With a fixed delay, each run starts 24 h after the previous one
		// ends.
		long period = 24 * 60 * 60 * 1000;
		background.scheduleWithFixedDelay(run, initialDelay, period, TimeUnit.MILLISECONDS);
		// Also validate once shortly after startup.
		background.schedule(run, 30, TimeUnit.SECONDS);
	}

	/**
	 * Stop all the jobs in the system if the
	 * license is not valid.
	 */
	public void stopAllJobs_ActivationCodeNotValid() {
		List<IJob> jobList = this.jobCache.getAllJobs();
		for (IJob job : jobList) {
			try {
				log.info("Stopping all job because of invalid activation code on the target");
				// skip jobs that are only in the Created state.
				if (!job.getCurrentState().equals("Created")) {
					job.getJobLog().info("Stopping All jobs because Appliance License is invalid");
					job.stopJob();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/* Midnight at the start of tomorrow: hour 24 of today's date
	* rolls over to 12.00 a.m. of the next day.
	*/
	private Date getTomorrowMorning12am() {
		Calendar tomorrow = new GregorianCalendar();
		// Adding 0 days keeps today's date.
		tomorrow.add(Calendar.DATE, 0);

		// The lenient GregorianCalendar rolls hour 24 into the next day. At 18:00 on the 5th, the
		// result is 00:00 on the 6th.
		Calendar result = new GregorianCalendar(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DATE), 24, 0);
		return result.getTime();
	}

}
